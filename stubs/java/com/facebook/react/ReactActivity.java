// Stand-in for React Native's activity: it starts the host's modules and, while resumed, is the
// current activity that native modules see. The component is logged, as there is no JS to run it.
package com.facebook.react;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class ReactActivity extends AppCompatActivity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactContext();
        Log.i("ReactActivity", "Running application " + getMainComponentName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactContext().setCurrentActivity(this);
    }
}
