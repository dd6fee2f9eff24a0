/*
 * Callback contract for an HTTP download: response, data chunks, completion or failure.
 */
package com.brideria.http;

import org.apache.http.HttpResponse;

public interface DownloadListener {

	void onReceiveResponse(HttpResponse httpresponse);
	void onReceiveData(byte [] data, int size);
	void onFinishLoading();
	void onFailWithError(Throwable e);
}
