/*
 * Stand-in for OkGo's base Request (see com.lzy.okgo.OkGo): sends the request through okhttp3,
 * tries again up to retryCount times when no answer comes, and calls back on the main thread.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    private final String url;
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;
    private OkHttpClient client;
    /**
     * This field starts at 0, so a request that never calls retryCount is sent only once; OkGo
     * itself starts each request at OkGo.getInstance().getRetryCount(), which is 3 unless changed.
     */
    private int retryCount;
    private String cacheKey;

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    public R headers(String name, String value) {
        headers.set(name, value);
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder method(okhttp3.Request.Builder builder);

    public void execute(final StringCallback callback) {
        okhttp3.Request request = method(new okhttp3.Request.Builder()
                .url(url).headers(headers.build()).tag(tag)).build();
        final Handler main = new Handler(Looper.getMainLooper());
        OkHttpClient http = client != null ? client : OkGo.getInstance().getOkHttpClient();
        http.newCall(request).enqueue(new Callback() {
            private int retried;

            @Override
            public void onFailure(Call call, IOException e) {
                if (retried++ < retryCount) {
                    call.clone().enqueue(this);
                    return;
                }
                main.post(() -> callback.onError(new Response<String>(null, null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try {
                    final Response<String> response = new Response<>(raw.body().string(), raw);
                    // Any status code reaches onSuccess here, whereas OkGo sends 404 and 5xx
                    // answers to onError.
                    main.post(() -> callback.onSuccess(response));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
