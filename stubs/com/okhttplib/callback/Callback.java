// Small working stand-in for com.okhttplib's callback.Callback (no registry serves okhttplib): the answer of OkHttpUtil.doAsync.
package com.okhttplib.callback;

import com.okhttplib.HttpInfo;

import java.io.IOException;

/**
 * Answer of an asynchronous request, delivered on the main thread.
 */
public interface Callback {

    /** The server answered 2xx; getRetDetail() holds the body. */
    void onSuccess(HttpInfo info) throws IOException;

    /** No answer, or an error status; getRetDetail() holds the reason. */
    void onFailure(HttpInfo info) throws IOException;
}
