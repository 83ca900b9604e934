// Stand-in for the AsyncStorage package: its module serves JavaScript that isn't in this project.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
