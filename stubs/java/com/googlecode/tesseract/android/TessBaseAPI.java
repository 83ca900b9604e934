// Stand-in for tess-two's TessBaseAPI (its OCR engine is native and doesn't load on the JVM);
// only its constructor is called.
package com.googlecode.tesseract.android;

public class TessBaseAPI {
}
