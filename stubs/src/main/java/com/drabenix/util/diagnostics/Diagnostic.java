// Stand-in for the product's diagnostics helper (outside library): the name of the local host.
package com.drabenix.util.diagnostics;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Diagnostic {
    private Diagnostic() {
    }

    /** The local host name, or "localhost" when it cannot be found. */
    public static String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
