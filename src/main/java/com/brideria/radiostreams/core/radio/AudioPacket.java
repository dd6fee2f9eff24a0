/*
 * Holds its own copy of the first length bytes of a buffer, and adds each packet's length to a
 * static total shared by every instance until resetTotalBytes() is called.
 */
package com.brideria.radiostreams.core.radio;

public class AudioPacket {
	public AudioPacket(byte [] data, int length) {
		m_totalBytes += length;
		m_data = new byte[length];
		System.arraycopy(data, 0, m_data, 0, length);
	}
	
	public byte [] getSamples() {
		return m_data;
	}
	
	public int getLength() {
		return m_data.length;
	}
	
	private byte [] m_data = null;
	
	private static int m_totalBytes = 0;	
	
	public static int getTotalBytes() {
		return m_totalBytes;
	}
	
	public static void resetTotalBytes() {
		m_totalBytes = 0;
	}
}
