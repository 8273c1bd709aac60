package app.activity.result;

import android.content.Intent;

public interface ActivityResultCallback {
    /**
     * 当Activity结果返回时触发
     * @param resultCode 结果状态码
     * @param data 回调数据
     */
    void onResult(int resultCode, Intent data);
}
