/*
 * Streams an InputStream as an OkHttp request body of unknown length. It copies at most 2 KB per
 * read straight into the sink's buffer, flushes each chunk and reports the running byte total to
 * an optional listener. The count starts from lastCompletedBytes, so progress for a resumed upload
 * includes bytes sent earlier.
 */
package com.iflytek.hydra.framework.http;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

@SuppressWarnings("unused")
public class ProgressRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2 * 1024;

    private final InputStream mInputStream;
    private final ProgressListener mListener;
    private final MediaType mContentType;
    /**
     * Example: a body created with 1000 that then reads 2048 and 512 bytes reports 3048, then
     * 3560.
     */
    private long mBytesRead;

    public ProgressRequestBody(InputStream inputStream, MediaType contentType, long lastCompletedBytes, ProgressListener listener) {
        mInputStream = inputStream;
        mContentType = contentType;
        mBytesRead = lastCompletedBytes;
        mListener = listener;
    }

    @Override
    public long contentLength() {
        // available() gives only the bytes readable without blocking, not the stream's full size,
        // so the length is unknown (-1) and the body goes out chunked.
        return -1;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mInputStream);
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                mBytesRead += read;
                sink.flush();
                if (mListener != null) mListener.transferred(mBytesRead);
            }
        } finally {
            // Closing the source also closes mInputStream, so the body can be written only once.
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void transferred(long bytes);
    }

}
