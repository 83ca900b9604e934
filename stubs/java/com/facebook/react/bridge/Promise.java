// Stand-in for React Native's promise: what it is given goes back to the JavaScript caller.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
