/*
 * Decoder operations: open a URL as a stream id, decode it, and receive audio, metadata and
 * errors.
 */
package com.brideria.radiostreams.core.radio;

public interface IDecoder {

	void initialize();
	int connectStream(String url);
	void startDecoding(int audioStreamID);
	void stopDecoding();
	
	void handleAudioData(byte [] data, int length);
	void handleMetadata(IcyMetadata metadata);
	void handleDecodeError();
	
	
}
