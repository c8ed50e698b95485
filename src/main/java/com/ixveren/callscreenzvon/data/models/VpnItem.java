/*
 * Holds connection details for one VPN server: address, username, password, port and id. The
 * strings start empty and the port at 0, and the class offers getters only.
 */
package com.ixveren.callscreenzvon.data.models;

/** A value type to hold VPN server connection details */
public final class VpnItem {

    private final String address;
    private final String username;
    private final String password;
    private int port;
    private final String id;

    public VpnItem() {
        address = "";
        username = "";
        password = "";
        id = "";
    }

    public final String getAddress() {
        return address;
    }

    public final String getId() {
        return id;
    }

    public final String getPassword() {
        return password;
    }

    public final int getPort() {
        return port;
    }

    public final String getUsername() {
        return username;
    }
}
