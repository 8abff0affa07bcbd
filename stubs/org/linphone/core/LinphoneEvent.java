// Stand-in for the SIP engine: a SUBSCRIBE/PUBLISH event; this engine never produces one.
package org.linphone.core;

public interface LinphoneEvent {

    String getEventName();
}
