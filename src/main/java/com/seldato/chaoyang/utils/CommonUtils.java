/*
 * Shows text messages as toasts centred on the screen; each method builds the toast, centres it
 * with no offset and shows it.
 */
package com.seldato.chaoyang.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CommonUtils {
    public static void toast(Context ctx, String str){
        Toast toast = Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public static void toast(Context ctx, String str, boolean isLong){
        Toast toast = isLong ? Toast.makeText(ctx, str, Toast.LENGTH_LONG) : Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Runs the same steps as the three-argument toast on the calling thread; nothing here posts to
     * the main thread.
     */
    public static void toastThread(Context ctx, String str, boolean isLong){
        Toast toast = isLong ? Toast.makeText(ctx, str, Toast.LENGTH_LONG) : Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
