// Stand-in for the SIP engine: one SIP MESSAGE, sent or received, with its delivery state.
package org.linphone.core;

import java.util.Map;

public class LinphoneChatMessage {

    public enum State {
        Idle,
        InProgress,
        Delivered,
        NotDelivered
    }

    public interface LinphoneChatMessageListener {

        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);

        /**
         * Only the state callback is ever called here; these file-transfer callbacks never are,
         * unlike liblinphone.
         */
        void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage msg, LinphoneContent content,
                                                       LinphoneBuffer buffer);

        void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage msg, LinphoneContent content,
                                                   int offset, int size, LinphoneBuffer bufferToFill);

        void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage msg,
                                                              LinphoneContent content, int progress,
                                                              int total);
    }

    private final String text;
    LinphoneAddress from;
    private final LinphoneAddress to;
    /** The MESSAGE headers (Call-ID, ...); null until sent for an outgoing message. */
    Map<String, String> headers;
    private final long time;
    State state = State.Idle;
    LinphoneChatMessageListener listener;

    LinphoneChatMessage(String text, LinphoneAddress from, LinphoneAddress to,
                        Map<String, String> headers, long time) {
        this.text = text;
        this.from = from;
        this.to = to;
        this.headers = headers;
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    /** A header of the MESSAGE, e.g. "Call-ID", or null. */
    public String getCustomHeader(String name) {
        return headers != null ? headers.get(name) : null;
    }

    /** Epoch milliseconds: reception for a received message, creation for a sent one. */
    public long getTime() {
        return time;
    }

    public State getStatus() {
        return state;
    }

    public void setListener(LinphoneChatMessageListener listener) {
        this.listener = listener;
    }
}
