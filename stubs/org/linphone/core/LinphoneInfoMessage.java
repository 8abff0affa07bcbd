// Stand-in for the SIP engine: a received SIP INFO; this engine never produces one.
package org.linphone.core;

public interface LinphoneInfoMessage {

    LinphoneContent getContent();
}
