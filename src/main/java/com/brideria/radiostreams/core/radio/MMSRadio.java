/*
 * Plays MMS streams. The constructor accepts mms or mmsh URIs and rewrites mms to mmst, so connect
 * can try mmst and then fall back to mmsh. play works in two passes. When not connected, it calls
 * connect, which on success sets connected and calls play again. The second pass sizes the buffer
 * from native stream info and starts decoding. pause and shutdown tear playback down, and pause
 * turns a pending decode or connection error into an error state.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

public class MMSRadio extends Radio {

	public MMSRadio(URI uri) throws ProtocolException {
		if (uri.getScheme().equalsIgnoreCase("mms") || uri.getScheme().equalsIgnoreCase("mmsh") ) {
			
			if (uri.getScheme().equalsIgnoreCase("mmsh")) {
				initWithURI(uri);
			} else {
				try {
					initWithURI(new URI(uri.toString().replaceFirst("mms://", "mmst://")));
				} catch (URISyntaxException e) {
					e.printStackTrace();
					initWithURI(null);
				}
			}
					
		} else {
			throw new ProtocolException("Not a valid mms or mmsh URI");
		}
	}
	
	@Override
	public void play() {
		// Error flags and counters start fresh on each play, so an earlier failure is not reported
		// again.
		decodeError = false;
		connectionError = false;
		bufferFailures = 0;
		waitingForReconnection = false;
		
		if (!connected) {
			setState(RadioState.RADIO_STATE_CONNECTING);
			connect();
		} else {
			
			// shutdown sets this flag; a reconnect that succeeds afterwards stops here instead of
			// resuming playback.
			if (shutdown_) {
				Log.i("RadioStreams", "Shutting down");
				return;
			}
			
			setState(RadioState.RADIO_STATE_BUFFERING);
			
			playerState.paused = false;
			playerState.playing = true;
			
			decoder.avGetStreamInfo(playerState.streamInfo);
			
			// The result is about half a second of audio. For example, 44100 / 1024 = 43 packets
			// per second, halved to 21; at 4096 bytes per packet the buffer is 86016 bytes.
			int numBufferPackets = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket) / 2;
			playerState.bufferSize = numBufferPackets * playerState.streamInfo.bytesPerPacket;
			
			setupQueue();			
			super.play();
			
			startDecoding();
		}
	}
	
	private void connect() {
				
		// A negative id means the stream could not be opened.
		audioStreamID = decoder.connectStream(uri.toString());
				
		if (audioStreamID >= 0) {
			connected = true;
			// Now connected, this re-entered play takes the buffering branch.
			play();
		} else {
			if (uri.getScheme().equalsIgnoreCase("mmst")) {
				URI mmshURI = null;
				try {
					mmshURI = new URI(uri.toString().replaceFirst("mmst://", "mmsh://"));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				
				audioStreamID = decoder.connectStream(mmshURI.toString());
				
				if (audioStreamID >= 0) {
					connected = true;
					play();
				} else {
					radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
					setState(RadioState.RADIO_STATE_ERROR);					
				}
			} else {
				Log.i("RadioStreams", "Failed to open stream");
				radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
				setState(RadioState.RADIO_STATE_ERROR);
			}
		}
	}
	
	@Override
	public void pause() {
		if (!playerState.paused) {
			
			super.pause();
			
			playerState.playing = false;
			// Clearing connected makes the next play reconnect from scratch.
			connected = false;
			
			if (playerState.started) {
				playerState.started = false;
				playerState.totalBytes = 0;
			}

			stopBufferTimer();
			stopReconnectTimer();

			// A decode error takes precedence when both flags are set.
			if (decodeError) {
				radioError = RadioError.RADIO_ERROR_DECODING;
				setState(RadioState.RADIO_STATE_ERROR);
			} else if (connectionError) {
				radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
				setState(RadioState.RADIO_STATE_ERROR);
			}
		}
	}

	private void stopReconnectTimer() {
	}

	private void stopBufferTimer() {
	}
	
	public void shutdown() {		
		// The flag is set before pause, so any later play is stopped by the check in play.
		shutdown_ = true;		
		if (!playerState.paused) {
			pause();
		}
	}
}
