// Stand-in for the SIP engine: the core's own presence (kept, never published: the network has no presence).
package org.linphone.core;

public class PresenceModel {

    private PresenceBasicStatus basicStatus = PresenceBasicStatus.Open;

    PresenceModel() {
    }

    /** Null: this engine never sets a presence activity. */
    public Object getActivity() {
        return null;
    }

    public void setBasicStatus(PresenceBasicStatus status) {
        basicStatus = status;
    }
}
