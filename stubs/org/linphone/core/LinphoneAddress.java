// Stand-in for the SIP engine: a SIP address (display name, user, domain).
package org.linphone.core;

import standin.sip.SipNetwork;

public class LinphoneAddress {

    private String displayName;
    private final String userName;
    private String domain;

    LinphoneAddress(String displayName, String userName, String domain) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
    }

    /** Parses a SIP address text; null when it has no domain. */
    static LinphoneAddress parse(String address) {
        if (address == null || SipNetwork.domainOf(address) == null) return null;
        return new LinphoneAddress(SipNetwork.displayNameOf(address), SipNetwork.userOf(address),
                SipNetwork.domainOf(address));
    }

    LinphoneAddress copy() {
        return new LinphoneAddress(displayName, userName, domain);
    }

    /** {@code "Name" <sip:user@domain>}, or {@code sip:user@domain} without a display name. */
    public String asString() {
        if (displayName == null) return asStringUriOnly();
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    /**
     * No port, transport or URI parameters are kept, so none appear here, unlike liblinphone
     * addresses.
     */
    public String asStringUriOnly() {
        return "sip:" + (userName != null ? userName + "@" : "") + domain;
    }

    @Override
    public String toString() {
        return asString();
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
