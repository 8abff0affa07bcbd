// Stand-in for the SIP engine: credentials the core answers registrar challenges with.
package org.linphone.core;

/**
 * No getters or setters here, unlike liblinphone.
 */
public class LinphoneAuthInfo {

    final String username;
    final String password;
    final String realm;
    final String domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }
}
