package com.velrorio.sakura;

import android.app.Application;

import b.d.a.a_2;

public class Ultra extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        a_2.b_2.a.a_4 = this;
    }
}
