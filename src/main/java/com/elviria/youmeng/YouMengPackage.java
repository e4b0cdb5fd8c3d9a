/*
 * Makes one native module, "YouMengInit", available to React Native. getModule builds it only for
 * that exact name and returns null for any other name, and the info provider lists the same name
 * and class.
 */
package com.elviria.youmeng;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class YouMengPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return name.equals("YouMengInit") ? new YouMengInit(reactContext) : null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> infos = new HashMap<>();
            // The name here must match the one checked in getModule.
            infos.put("YouMengInit", new ReactModuleInfo("YouMengInit", YouMengInit.class.getName(), false, false, false, false));
            return infos;
        };
    }
}
