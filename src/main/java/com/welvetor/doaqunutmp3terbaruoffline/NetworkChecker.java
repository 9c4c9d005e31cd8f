package com.welvetor.doaqunutmp3terbaruoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkChecker {

    private NetworkChecker() {

    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // Only an interface that is up and not loopback counts. This says nothing about
            // whether any remote host can be reached.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read: treated as no network
        }
        // Also the answer when the list of interfaces is empty.
        return false;
    }
}
