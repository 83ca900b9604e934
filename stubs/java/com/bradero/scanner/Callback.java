// Stand-in for the scanner library: told of each recognised frame.
package com.bradero.scanner;

public interface Callback {
    void result(Result result);
}
