// Stand-in for the SIP engine's media library: the media filter factory (no media filters exist in this stand-in).
package org.linphone.mediastream;

public class Factory {

    /** No filters to switch: does nothing. */
    public void enableFilterFromName(String name, boolean enable) {
    }
}
