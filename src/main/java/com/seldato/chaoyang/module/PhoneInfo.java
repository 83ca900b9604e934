/*
 * Reads two identifiers of the device: the Android ID from secure settings, through the Context
 * given at construction, and a local IPv4 address from the network interfaces.
 */
package com.seldato.chaoyang.module;

import android.content.Context;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机设备号与 IP 地址
 */
public class PhoneInfo {
    private Context ctx;

    public PhoneInfo(Context ctx) {
        this.ctx = ctx;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address that is not a loopback address; "" when there is none.
     */
    public String getIPAddress() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so with Wi-Fi
            // and mobile data both up the result is whichever comes first; IPv6 addresses are
            // skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SocketException while listing interfaces, falls through to
            // the empty result.
            e.printStackTrace();
        }
        return "";
    }
}
