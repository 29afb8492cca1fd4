/*
 * Supplies the React Native host for the app: developer support is off, the packages are the stock
 * MainReactPackage followed by ShinePackage, and the JavaScript entry module is named "index".
 */
package com.zenritor.shine;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.zenritor.shine.audioplayer.ShinePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Host.module searches this list for the ShinePackage to build the app's modules in tests.
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new ShinePackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
