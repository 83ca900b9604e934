/*
 * Hosts the React Native runtime. It builds a ReactNativeHost with developer support off, a fixed
 * package list and the JS entry module "index". onCreate initialises SoLoader, stores the instance
 * for static access and starts a system-parameters request. Two mutable values, a float threshold
 * and an address string, are kept here for other code to set and read.
 */
package com.seldato.chaoyang;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.seldato.chaoyang.module.OpenNativePackage;
import com.seldato.chaoyang.request.ParametersRequest;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  /**
   * Assigned in onCreate; getMainApplication returns null until then.
   */
  private static MainApplication instance; // 全局的上下文环境
  private  float THRESHOLD_VALUE;
  private String ADDRESS = "";


  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Only modules and views from these packages are reachable from the JS bundle.
          return Arrays.<ReactPackage>asList(
              new MainReactPackage(),
                new AsyncStoragePackage(), new RNGestureHandlerPackage(), new OpenNativePackage()
          );
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before React Native loads its native libraries.
    SoLoader.init(this, /* native exopackage */ false);
    instance = this;
    this.getApplicationContext();
    // Runs on the main thread, whose looper takes the retries.
    new ParametersRequest(this).getSystemParameters();
  }
  public void setTHRESHOLD_VALUE(String thresholdValue){
    // Parses the text, for example "0.8" gives 0.8f; text that is not a number makes
    // Float.parseFloat throw NumberFormatException.
    this.THRESHOLD_VALUE = Float.parseFloat(thresholdValue);
  }
  public float getTHRESHOLD_VALUE(){
    return THRESHOLD_VALUE;
  }
  public void setAddress(String address){
    this.ADDRESS = address;
  }
  public String getAddress(){
    return ADDRESS;
  }
  public static Context getMainApplication(){
    return instance;
  }
}
