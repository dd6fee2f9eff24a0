/*
 * Plays an HTTP or HTTPS radio stream, first resolving a playlist to its stream address when the
 * path ends in .m3u, .pls or .xspf. In that case play() downloads the playlist with this object as
 * the download listener. The callbacks buffer the body, and onFinishLoading parses it, replaces
 * uri, switches httpState to streaming and calls doPlay(). doPlay() connects through the decoder,
 * then sizes the buffer and starts decoding.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import com.brideria.http.DownloadListener;
import com.brideria.http.HttpDownloadTask;
import com.brideria.radiostreams.core.parsers.IParser;
import com.brideria.radiostreams.core.parsers.M3UParser;
import com.brideria.radiostreams.core.parsers.PLSParser;
import com.brideria.radiostreams.core.parsers.XSPFParser;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;

public class HTTPRadio extends Radio implements DownloadListener {

	/**
	 * Parsing means uri still names a playlist; streaming means uri names the audio itself.
	 */
	public enum HTTPState {
		HTTP_PLAYLIST_PARSING_STATE,
		HTTP_AUDIO_STREAMING_STATE
	}
	
	private HTTPState httpState;
	private int httpTimeout = 30000;
	private String httpUserAgent;
	
	/**
	 * Collects the playlist body across onReceiveData calls; cleared on each response.
	 */
	private ByteArrayOutputStream playListData = new ByteArrayOutputStream(4096);
		
	private IParser playListParser;
	
	@Override
	public void play() {
		// Until the playlist is resolved, playback waits on the download, and onFinishLoading
		// continues it.
		if (httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
			Log.i("RadioStreams", "Parsing State: " + uri.getPath());
			requestPlayList();
		} else {
			doPlay();
		}
	}

	@Override
	public void pause() {
		// Runs only when not already paused; dropping connected makes the next doPlay() reconnect
		// through the decoder.
		if (!playerState.paused) {
			super.pause();
			
			playerState.playing = false;
			connected = false;
			
			if (playerState.started) {
				playerState.started = false;
				playerState.totalBytes = 0;
			}
		}
	}
	
	public HTTPRadio(URI uri) throws ProtocolException {
		// Other schemes are rejected; the path suffix picks the parser, so /live.pls gets
		// PLSParser, and any other suffix means the URI is streamed directly.
		if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") ) {
			initWithURI(uri);
			httpState = HTTPState.HTTP_PLAYLIST_PARSING_STATE;
			
			if (uri.getPath().endsWith(".m3u")) {
				playListParser = new M3UParser();
			} else if (uri.getPath().endsWith(".pls")) {
				playListParser = new PLSParser();
			} else if (uri.getPath().endsWith(".xspf")) {
				playListParser = new XSPFParser();
			} else {
				httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
			}
			
			this.uri = uri;
		} else {
			throw new ProtocolException("Not a valid http or https URI");
		}
	}
	
	public void requestPlayList() {
		HttpDownloadTask downloadTask = new HttpDownloadTask(this);
		downloadTask.setTimeout(httpTimeout);
		downloadTask.setUserAgent(httpUserAgent);
		
		try {
			downloadTask.execute(new URL[]{uri.toURL()});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private void connect() {
		
		audioStreamID = decoder.connectStream(uri.toString());
		
		if (audioStreamID >= 0) {
			connected = true;
			doPlay();
		} else {
			radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
			setState(RadioState.RADIO_STATE_ERROR);
		}
	}
	
	/**
	 * Clears error flags from an earlier attempt, then either connects (which calls back here on
	 * success) or buffers and decodes the open stream.
	 */
	public void doPlay() {
		decodeError = false;
		connectionError = false;
		bufferFailures = 0;
		waitingForReconnection = false;
		
		if (!connected) {
			setState(RadioState.RADIO_STATE_CONNECTING);
			connect();
		} else {
			
			if (shutdown_) {
				Log.i("RadioStreams", "Shutting down");
				return;
			}
			
			setState(RadioState.RADIO_STATE_BUFFERING);
			
			playerState.paused = false;
			playerState.playing = true;
			
			decoder.avGetStreamInfo(playerState.streamInfo);
			
			// sampleRate / framesPerPacket is packets per second, so the buffer holds about half a
			// second: 44100 / 1152 = 38, halved to 19 packets, times 417 bytes gives 7923.
			int numBufferPackets = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket) / 2;
			playerState.bufferSize = numBufferPackets * playerState.streamInfo.bytesPerPacket;
			
			setupQueue();			
			super.play();
			
			startDecoding();
		}
	}
	
	public int getHttpTimeout() {
		return httpTimeout;
	}
	
	public void setHttpTimeout(int httpTimeout) {
		this.httpTimeout = httpTimeout;
	}
	
	public String getHttpUserAgent() {
		return httpUserAgent;
	}
	
	public void setHttpUserAgent(String userAgent) {
		httpUserAgent = userAgent;
	}
	
	@Override
	public void onReceiveResponse(HttpResponse httpresponse) {
		// For a playlist download, old data is dropped so only this response's body is parsed.
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			setState(RadioState.RADIO_STATE_BUFFERING);
		} else {
			setState(RadioState.RADIO_STATE_CONNECTING);
			playListData.reset();
		}
	}

	@Override
	public void onReceiveData(byte[] data, int size) {
		if (httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
			playListData.write(data, 0, size);
		}
	}

	@Override
	public void onFinishLoading() {
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			if (isPlaying()) {
				pause();
			}
		} else {
			URL url = null;
			// The local uri shadows the field, which is replaced only after a successful parse.
			URI uri = null;
			try {
				// A null parser result makes toURI() throw NullPointerException; it is caught, so
				// both failures end in the playlist error below.
				url = playListParser.parseStreamUrl(playListData.toString());
				uri = url.toURI();
			} catch (URISyntaxException e) {
			} catch (NullPointerException e) {		
			}
			
			if (uri != null) {
				this.uri = uri;
				httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
				doPlay();
			} else {
				radioError = RadioError.RADIO_ERROR_PLAYLIST_PARSING;
				setState(RadioState.RADIO_STATE_ERROR);				
			}
		}
	}

	@Override
	public void onFailWithError(Throwable e) {
		// While streaming, a failure marks a connection error and pauses; while fetching the
		// playlist it ends in a network error.
		if (httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
			if (isPlaying()) {
				connectionError = true;
				pause();
			}
		} else {			
			radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
			setState(RadioState.RADIO_STATE_ERROR);
		}
	}
}
