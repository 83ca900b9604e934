/*
 * Tests ScannerActivity as opened by OpenNative.openScanner. Preview frames are fed straight to
 * the view at R.id.sv as UTF-8 text, which the recogniser searches for an 18-character ID number.
 * A frame holding a valid number resolves the promise with status true and idNum, and closes the
 * screen. Otherwise the screen stays open until a timeout between 29 and 31 seconds, then resolves
 * status false. The back button closes the screen without settling the promise.
 */
package com.seldato.chaoyang;

import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    private static void frame(Device device, String text) throws Exception {
        ((Camera.PreviewCallback) device.top().findViewById(R.id.sv)).onPreviewFrame(text.getBytes(StandardCharsets.UTF_8), null);
        // Runs the due main-looper tasks after the frame, so the result and the finish happen
        // before the asserts.
        device.run(0);
    }

    @Test
    public void frameWithIdNumberResolvesAndCloses() throws Exception {
        Device device = new Device();
        Device.JsPromise promise = device.call("OpenNative", "openScanner");
        ScannerActivity scanner = (ScannerActivity) device.top();
        assertEquals("请将身份证放置到取景框内", ((TextView) scanner.findViewById(R.id.tv_hint)).getText().toString());
        frame(device, "公民身份号码 11010519491231002X");
        assertEquals("{\"status\":true,\"idNum\":\"11010519491231002X\"}", promise.value.toString());
        assertTrue(scanner.isDestroyed());
    }

    @Test
    public void frameWithoutNumberKeepsOpenUntilTimeout() throws Exception {
        Device device = new Device();
        Device.JsPromise promise = device.call("OpenNative", "openScanner");
        // a wrong check character is no ID number
        frame(device, "no card 110105194912310021");
        // 29000 ms is short of the timeout, so the promise is still open; the 2000 ms that follow
        // pass it.
        device.run(29000);
        assertFalse(promise.settled);
        assertTrue(device.top() instanceof ScannerActivity);
        device.run(2000);
        assertEquals("{\"status\":false}", promise.value.toString());
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void backClosesWithoutResolving() throws Exception {
        Device device = new Device();
        Device.JsPromise promise = device.call("OpenNative", "openScanner");
        device.top().findViewById(R.id.backIv).performClick();
        // Running past 31 seconds checks that the timeout does not settle the promise once back
        // has closed the screen.
        device.run(31000);
        assertTrue(device.top() instanceof MainActivity);
        assertFalse(promise.settled);
        assertNull(promise.value);
    }
}
