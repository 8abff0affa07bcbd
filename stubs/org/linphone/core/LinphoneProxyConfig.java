// Stand-in for the SIP engine: an account (identity) the core registers on the network.
package org.linphone.core;

import java.util.Objects;

public class LinphoneProxyConfig {

    private final LinphoneAddress identity;
    private boolean registerEnabled;
    private String contactUriParameters;
    private boolean changed;
    /** The core this config was added to, or null. */
    LinphoneCore core;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    /** Bumped by every REGISTER or unregister, so a stale registrar answer is dropped. */
    int registerAttempt;

    LinphoneProxyConfig(LinphoneAddress identity, boolean registerEnabled) {
        this.identity = identity;
        this.registerEnabled = registerEnabled;
    }

    /** The identity, e.g. sip:user@domain. */
    public LinphoneAddress getAddress() {
        return identity;
    }

    public String getIdentity() {
        return identity.asString();
    }

    /** Starts a change; done() applies it. */
    public LinphoneProxyConfig edit() {
        return this;
    }

    /** Applies the changes made since edit(): registers again, or unregisters. */
    public void done() {
        if (changed && core != null) {
            core.proxyConfigChanged(this);
        }
        changed = false;
    }

    public LinphoneProxyConfig enableRegister(boolean enable) {
        if (enable != registerEnabled) {
            registerEnabled = enable;
            changed = true;
        }
        return this;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    /** Parameters of the REGISTER Contact; a change makes done() register again. */
    public void setContactUriParameters(String parameters) {
        if (!Objects.equals(parameters, contactUriParameters)) {
            contactUriParameters = parameters;
            changed = true;
        }
    }

    void clearChanges() {
        changed = false;
    }
}
