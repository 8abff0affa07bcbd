// Stand-in for the SIP engine: a conversation with one peer address, through which MESSAGEs are sent.
package org.linphone.core;

/**
 * Keeps no message history here, unlike liblinphone's chat rooms.
 */
public class LinphoneChatRoom {

    private final LinphoneCore core;
    private final LinphoneAddress peer;

    LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
        this.core = core;
        this.peer = peer;
    }

    public LinphoneAddress getPeerAddress() {
        return peer;
    }

    public LinphoneChatMessage createLinphoneChatMessage(String text) {
        return new LinphoneChatMessage(text, null, peer, null, System.currentTimeMillis());
    }

    /** From is the default proxy config's identity; the state changes reach the message listener. */
    public void sendChatMessage(LinphoneChatMessage message) {
        core.sendChatMessage(message);
    }
}
