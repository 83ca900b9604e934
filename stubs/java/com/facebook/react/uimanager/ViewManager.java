// Stand-in for React Native's view manager type; no package here has one.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
