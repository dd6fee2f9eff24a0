/*
 * Runs an HTTP GET on an AsyncTask background thread and streams the result to a DownloadListener.
 * The listener receives the response, then the body in 4 KB chunks, then a finish call on the UI
 * thread. Timeout and user agent are read inside download, so they must be set before the task is
 * executed. The failed flag is written on the background thread and read in onPostExecute, where
 * it suppresses the finish call once an error has been reported.
 */
package com.brideria.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpDownloadTask extends AsyncTask {

	private String userAgent;
	
	private DownloadListener listener = null;
	private int timeout = 30000;
	private boolean failed = false;
	
	public HttpDownloadTask(DownloadListener _listener) {
		listener = _listener;
	}
	
	public void setTimeout(int _timeout) {
		timeout = _timeout;
	}
	
	public void setUserAgent(String _userAgent) {
		userAgent = _userAgent;
	}
	
	@Override
	protected Object doInBackground(Object ... params) {		
		// Only the first parameter is used, and it must be a URL or the cast throws.
		return download((URL) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// After a caught exception, onFailWithError has already run, so onFinishLoading is
		// skipped.
		if (!failed) {
			notifyFinished((Void)result);
		}
	}
	
	protected Void download(URL... url) {
				
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		// The same value, in milliseconds, limits both connecting and each socket read; the
		// default of 30000 is 30 seconds.
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		
		try {
			HttpGet httpget = new HttpGet(url[0].toURI());
			httpget.addHeader("Cache-Control", "no-cache");
			if (userAgent != null) {
				httpget.addHeader("User-Agent", userAgent);
			}
			
			HttpResponse httpresponse = httpclient.execute(httpget);
			// This is delivered before the body is read, so the listener can inspect status and
			// headers first.
			listener.onReceiveResponse(httpresponse);
			InputStream inputStream = httpresponse.getEntity().getContent();
			
			int read = 0;			
			byte data[] = new byte[1024 * 4];
			
			while((read = inputStream.read(data)) != -1) {
				// One buffer is reused for every read, so only the first read bytes are valid and
				// they are overwritten next pass; a listener that keeps data must copy it.
				listener.onReceiveData(data, read);
			}

			
		} catch (URISyntaxException e) {
			failed = true;
			listener.onFailWithError(e);
		} catch (ClientProtocolException e) {
			failed = true;
			listener.onFailWithError(e);
		} catch (IOException e) {
			failed = true;
			listener.onFailWithError(e);
		} finally {
			// This runs on success and on every caught error, releasing the connection either way.
			httpclient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	protected void notifyFinished(Void result) {
		listener.onFinishLoading();
	}
	
}
