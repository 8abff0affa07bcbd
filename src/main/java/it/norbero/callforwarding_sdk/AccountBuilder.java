package it.norbero.callforwarding_sdk;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Fluent builder for one SIP account. saveNewAccount() adds to the core the credentials and an
 * account with the identity sip:username@domain, register enabled, appended at the end of the
 * core's proxy config list.
 */
public class AccountBuilder {

    private LinphoneCore lc;
    private String tempUsername;
    private String tempDomain;
    private String tempPassword;
    private String tempProxy;
    private boolean tempOutboundProxy;

    public AccountBuilder(LinphoneCore lc) {
        this.lc = lc;
    }

    public AccountBuilder setUsername(String username) {
        tempUsername = username;
        return this;
    }

    public AccountBuilder setDomain(String domain) {
        tempDomain = domain;
        return this;
    }

    public AccountBuilder setPassword(String password) {
        tempPassword = password;
        return this;
    }

    /**
     * The server to register with, e.g. "<sip:host;transport=tls>". Without one, sip:domain is
     * used.
     */
    public AccountBuilder setProxy(String proxy) {
        tempProxy = proxy;
        return this;
    }

    /**
     * When enabled, the proxy is also the route of every request of the account.
     */
    public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
        tempOutboundProxy = enabled;
        return this;
    }

    /**
     * The credentials are added before the account, so they are in place for its first REGISTER.
     * They hold no realm, so they answer a challenge of any realm of the domain. Throws when the
     * identity cannot be parsed; nothing is added to the core then.
     */
    public void saveNewAccount() throws LinphoneCoreException {
        String identity = "sip:" + tempUsername + "@" + tempDomain;
        String proxy = (tempProxy != null) ? tempProxy : "sip:" + tempDomain;
        String route = tempOutboundProxy ? proxy : null;

        LinphoneProxyConfig prxCfg = lc.createProxyConfig(identity, proxy, route, true);
        LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(tempUsername, tempPassword, null, tempDomain);

        lc.addAuthInfo(authInfo);
        lc.addProxyConfig(prxCfg);
    }
}
