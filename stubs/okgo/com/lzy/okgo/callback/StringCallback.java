/* Stand-in for OkGo's StringCallback (see com.lzy.okgo.OkGo): called on the main thread. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    /** An answer came, whatever its status code. */
    public abstract void onSuccess(Response<String> response);

    /** No answer came. */
    public void onError(Response<String> response) {
    }

    /** An answer kept under the request's cache key; this stand-in keeps none, so it is not called. */
    public void onCacheSuccess(Response<String> response) {
    }
}
