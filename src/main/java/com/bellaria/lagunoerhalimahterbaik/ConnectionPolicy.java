package com.bellaria.lagunoerhalimahterbaik;

/**
 * Whether the network lets a download start.
 */
public class ConnectionPolicy {
    public static boolean canDownload() {
        return ConnectivityUtils.isConnected();
    }
}
