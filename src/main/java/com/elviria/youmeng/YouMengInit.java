/*
 * Exposes a React Native method that stores a true "data" flag in the private "YouMengInit"
 * preferences and then initializes the Umeng SDK for a phone device.
 */
package com.elviria.youmeng;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.commonsdk.UMConfigure;
import com.elviria.MainApplication;

public class YouMengInit extends ReactContextBaseJavaModule {
    public YouMengInit(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setYouMengInit(){
        // Throws ClassCastException if the application context is not a MainApplication.
        MainApplication application = (MainApplication)getReactApplicationContext().getApplicationContext();
        SharedPreferences pref = application.getSharedPreferences("YouMengInit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("data", true);
        // commit writes to disk synchronously, so the flag is saved before Umeng initialization
        // runs, even if that call fails.
        editor.commit();

        Log.i("111111111111--2---","----1");
        UMConfigure.init(application,"YOUR_UMENG_APP_KEY","Umeng",UMConfigure.DEVICE_TYPE_PHONE,null);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this name.
        return "YouMengInit";
    }
}
