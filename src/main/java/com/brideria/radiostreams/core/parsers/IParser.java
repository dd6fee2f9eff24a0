/*
 * Extracts the audio stream URL from a playlist's text.
 */
package com.brideria.radiostreams.core.parsers;

import java.net.URL;

public interface IParser {

	URL parseStreamUrl(String playListString);
}
