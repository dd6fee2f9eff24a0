/*
 * Plain holder for station title, genre, URL and name from stream metadata.
 */
package com.brideria.radiostreams.core.radio;

public class IcyMetadata {
	public String radioTitle;
	public String radioGenre;
	public String radioUrl;
	public String radioName;
}
