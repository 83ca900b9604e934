// Stand-in for React Native's core package: its modules serve JavaScript that isn't in this project.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
