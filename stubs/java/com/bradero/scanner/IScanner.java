// Stand-in for the scanner library: a recogniser of preview frames set by the screen.
package com.bradero.scanner;

public interface IScanner {
    Result scan(byte[] data, int width, int height) throws Exception;
}
