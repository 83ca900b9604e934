/*
 * Checks CommonUtils' two toast helpers under Robolectric. toast shows its text centred, and
 * toastThread given true uses Toast.LENGTH_LONG.
 */
package com.seldato.chaoyang.utils;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void toastsShowCentredWithTheirLength() {
        CommonUtils.toast(RuntimeEnvironment.getApplication(), "上传成功");
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        // The toast is read right after toastThread returns on this thread, so by then it must
        // already be shown.
        CommonUtils.toastThread(RuntimeEnvironment.getApplication(), "网络错误", true);
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
