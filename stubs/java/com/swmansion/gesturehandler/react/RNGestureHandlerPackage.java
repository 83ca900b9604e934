// Stand-in for the gesture handler package: its modules serve JavaScript that isn't in this project.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
