// Stand-in for the SIP engine: the basic presence status.
package org.linphone.core;

public enum PresenceBasicStatus {
    Open,
    Closed
}
