/*
 * Stand-in for ExoPlayer's extension-okhttp OkHttpDataSourceFactory (not served for ExoPlayer 2.19.1):
 * a DataSource.Factory whose data sources do their HTTP requests through okhttp3.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hands out data sources that each fetch one HTTP response through the given Call.Factory, adding
 * the listener to each one when it is not null.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        OkHttpDataSource dataSource = new OkHttpDataSource();
        if (listener != null) dataSource.addTransferListener(listener);
        return dataSource;
    }

    /** A data source reading one HTTP response through okhttp3. */
    private final class OkHttpDataSource extends BaseDataSource {

        private Uri uri;
        private Response response;
        private InputStream stream;
        private long bytesRemaining;

        OkHttpDataSource() {
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            // The request is always a GET here, unlike ExoPlayer's OkHttpDataSource, which sends
            // the DataSpec's HTTP method and body.
            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            if (userAgent != null) request.header("User-Agent", userAgent);
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
                request.header(header.getKey(), header.getValue());
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
                request.header("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != C.LENGTH_UNSET ? Long.toString(dataSpec.position + dataSpec.length - 1) : ""));
            try {
                response = callFactory.newCall(request.build()).execute();
            } catch (IOException e) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(e, dataSpec,
                        HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            }
            // A 416 reply always fails here, while ExoPlayer's source opens with zero bytes when
            // the position equals the content length.
            if (!response.isSuccessful()) {
                int code = response.code();
                String message = response.message();
                Map<String, java.util.List<String>> headers = response.headers().toMultimap();
                closeResponse();
                // The error body is passed as empty here, unlike ExoPlayer, which reads the
                // response body into the exception.
                throw new HttpDataSource.InvalidResponseCodeException(code, message, null, headers, dataSpec, new byte[0]);
            }
            stream = response.body().byteStream();
            // A server ignoring the Range header sends the whole content: skip to the position.
            long skip = response.code() == 200 ? dataSpec.position : 0;
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) throw new HttpDataSource.HttpDataSourceException(dataSpec,
                        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
                skip -= skipped;
            }
            long contentLength = response.body().contentLength();
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                    : contentLength != -1 ? contentLength - (response.code() == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
            int read = stream.read(buffer, offset,
                    bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining));
            if (read == -1) return C.RESULT_END_OF_INPUT;
            if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (response != null) {
                closeResponse();
                transferEnded();
            }
            uri = null;
        }

        private void closeResponse() {
            response.close();
            response = null;
            stream = null;
        }
    }

}
