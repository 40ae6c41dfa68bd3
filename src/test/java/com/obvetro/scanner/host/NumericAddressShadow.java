package com.obvetro.scanner.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * android.net.InetAddresses.isNumericAddress as on a device: true only for an IP literal. Robolectric's own shadow
 * resolves the name, so every host of the stand-in hosts file counted as "numeric", and the Aliyun OSS SDK refused
 * its https endpoint ("endpoint should not be format with https://ip"). Registered in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
public class NumericAddressShadow {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (address == null || !(address.matches("[0-9.]+") || address.contains(":"))) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
