/*
 * Streams 5000 known bytes through ProgressRequestBody into an okio Buffer. It checks that the
 * bytes arrive unchanged and which running totals the listener receives.
 */
package com.iflytek.hydra.framework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ProgressRequestBodyTest {

    @Test
    public void streamsItsInputAndReportsTheRunningCount() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        final List<Long> counts = new ArrayList<Long>();
        ProgressRequestBody body = new ProgressRequestBody(new ByteArrayInputStream(data), null, 100,
                new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void transferred(long bytes) {
                        counts.add(bytes);
                    }
                });
        // available() is not the stream's size (a network stream tells less): the length is unknown
        assertEquals(-1, body.contentLength());
        Buffer sink = new Buffer();
        body.writeTo(sink);
        assertArrayEquals(data, sink.readByteArray());
        // Each total is 100 plus the bytes written so far, and the steps fit 2048-byte reads:
        // 100+2048=2148, 2148+2048=4196, then 4196+904=5100 for the last partial read.
        assertEquals("[2148, 4196, 5100]", counts.toString());
    }
}
