// Stand-in for the SIP engine: the NAT traversal settings (stored only: the in-memory network has no NAT).
package org.linphone.core;

public class LinphoneNatPolicy {

    private boolean stun;
    private boolean ice;
    private boolean turn;
    private boolean upnp;
    private String stunServer;

    LinphoneNatPolicy() {
    }

    public void enableStun(boolean enable) {
        stun = enable;
    }

    public boolean stunEnabled() {
        return stun;
    }

    public void enableIce(boolean enable) {
        ice = enable;
    }

    public boolean iceEnabled() {
        return ice;
    }

    public void enableTurn(boolean enable) {
        turn = enable;
    }

    public boolean turnEnabled() {
        return turn;
    }

    public void enableUpnp(boolean enable) {
        upnp = enable;
    }

    public boolean upnpEnabled() {
        return upnp;
    }

    public void setStunServer(String server) {
        stunServer = server;
    }

    public String getStunServer() {
        return stunServer;
    }
}
