/* Stand-in for OkGo's PostRequest (see com.lzy.okgo.OkGo): a JSON or text body, or form parameters. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private final FormBody.Builder form = new FormBody.Builder();
    private RequestBody body;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(String json) {
        return upString(json, MediaType.parse("application/json;charset=utf-8"));
    }

    public PostRequest<T> upString(String string) {
        return upString(string, MediaType.parse("text/plain;charset=utf-8"));
    }

    public PostRequest<T> upString(String string, MediaType type) {
        body = RequestBody.create(type, string);
        return this;
    }

    /**
     * A repeated key adds a second form field in this stub, unlike OkGo, which by default replaces
     * the key's earlier value.
     */
    public PostRequest<T> params(String key, String value) {
        form.add(key, value);
        return this;
    }

    @Override
    protected okhttp3.Request.Builder method(okhttp3.Request.Builder builder) {
        return builder.post(body != null ? body : form.build());
    }
}
