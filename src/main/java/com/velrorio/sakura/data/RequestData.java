/*
 * Request the page builds as JSON and the bridge reads field by field; method stays GET when the
 * JSON omits it.
 */
package com.velrorio.sakura.data;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * 页面通过 JsBridge.request 传入的请求参数
 */
public class RequestData {
    public String url;
    public String method = "GET";
    public Map<String, String> header;
    public JsonElement data;
    public long timeout;    // 毫秒, 0 为不限
    public int retry;
}
