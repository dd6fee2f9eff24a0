/*
 * Takes the first line beginning with File (such as File1=...) and returns the trimmed text after
 * its first '=' as a URL, or null if no line matches or that text is malformed.
 */
package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

public class PLSParser implements IParser {

	@Override
	public URL parseStreamUrl(String playListString) {
		
		String [] lines = playListString.split("\n");
		
		for(String line : lines) {
			if (line.trim().startsWith("File")) {
				String url = line.substring(line.indexOf('=') + 1).trim();
				URL urlObject = null;
				try {
					urlObject = new URL(url);
				} catch (MalformedURLException e) {}
				return urlObject;
			}
		}
		
		return null;
	}
	
}
