/*
 * Starts the app through Device and checks four things. The top screen is MainActivity, and the
 * application is the one MainApplication hands out. OpenNative is registered with the React
 * context, and WxPay's isSupported resolves false when no WeChat package has been installed.
 */
package com.seldato.chaoyang;

import com.seldato.chaoyang.module.OpenNativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithBothModulesReachable() throws Exception {
        Device device = new Device();
        assertTrue(device.top() instanceof MainActivity);
        assertSame(device.app, MainApplication.getMainApplication());
        assertTrue(device.react.getNativeModules().get("OpenNative") instanceof OpenNativeModule);
        assertEquals(false, device.await(device.call("WxPay", "isSupported")));
    }
}
