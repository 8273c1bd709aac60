/* Stand-in for OkGo's Response (see com.lzy.okgo.OkGo): the body and the raw okhttp3 response. */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final okhttp3.Response rawResponse;

    public Response(T body, okhttp3.Response rawResponse) {
        this.body = body;
        this.rawResponse = rawResponse;
    }

    public T body() {
        return body;
    }

    /** null when no answer came. */
    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
