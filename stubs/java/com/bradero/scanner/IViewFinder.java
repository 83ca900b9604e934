// Stand-in for the scanner library: the view drawn over the preview.
package com.bradero.scanner;

import android.graphics.Rect;

public interface IViewFinder {
    Rect getFramingRect();
}
