/*
 * Returns the first line that starts with http, trimmed, as a URL; if that first match is
 * malformed the result is null and later lines are not tried.
 */
package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

public class M3UParser implements IParser {

	@Override
	public URL parseStreamUrl(String playListString) {
		
		String [] lines = playListString.split("\n");
		
		for(String line : lines) {
			if (line.trim().startsWith("http")) {
				URL url = null;
				try {
					url = new URL(line.trim());
				} catch (MalformedURLException e) {}
				return url;
			}
		}
		
		return null;
	}
	
}
