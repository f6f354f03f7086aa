/*
 * Whether this machine can reach a network, read from its network interfaces, since the callers
 * pass no Context. The loopback interface counts: tracks may be served by this machine itself.
 */
package com.mivorio.dev872461.app1001551;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /** An interface is up. */
    static boolean isAvailable() {
        return hasInterface(false, "");
    }

    /** An interface is up and has an address. */
    static boolean isConnected() {
        return hasInterface(true, "");
    }

    /** A wireless interface (named wl..., as wlan0) is up and has an address. */
    static boolean isOnWifi() {
        return hasInterface(true, "wl");
    }

    private static boolean hasInterface(boolean withAddress, String namePrefix) {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface network = all.nextElement();
                if (network.isUp() && network.getName().startsWith(namePrefix)
                        && (!withAddress || network.getInetAddresses().hasMoreElements())) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
