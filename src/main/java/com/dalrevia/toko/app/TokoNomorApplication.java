/*
 * Records the running application in a static field for later lookup, then turns logging on only
 * for debuggable builds. It then initialises the app-wide helpers in a fixed order before any
 * screen starts.
 */
package com.dalrevia.toko.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.HttpHelper;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.ScreenUtil;

public class TokoNomorApplication extends Application {
    // a static context variable
    private static Context instance;
    private static final String logTag = TokoNomorApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug(logTag, "onCreate()");
        instance = this;
        // The debug log above runs before this assignment, so it follows the Logger's earlier
        // enabled state.
        Logger.enabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        AppUtil.init(this);
        HttpHelper.initRequestQueue();
        ScreenUtil.initScreenInfo(this);
    }

    public static Context getInstance() {
        return instance;
    }
}
