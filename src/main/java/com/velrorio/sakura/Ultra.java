/*
 * Initializes the OkGo HTTP client once when the application process starts.
 */
package com.velrorio.sakura;

import android.app.Application;

import com.lzy.okgo.OkGo;

public class Ultra extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OkGo.getInstance().init(this);
    }
}
