// Stand-in for the SIP engine: the reason given when declining a call, with its SIP reason phrase.
package org.linphone.core;

import standin.sip.SipCall;

public enum Reason {
    /**
     * Only these two reasons exist here; liblinphone defines many more, such as Declined.
     */
    Busy(SipCall.BUSY_HERE),
    NotAcceptable(SipCall.NOT_ACCEPTABLE_HERE);

    final String phrase;

    Reason(String phrase) {
        this.phrase = phrase;
    }
}
