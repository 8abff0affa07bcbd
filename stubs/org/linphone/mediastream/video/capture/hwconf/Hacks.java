// Stand-in for the SIP engine's media library: device-specific audio workarounds.
package org.linphone.mediastream.video.capture.hwconf;

/** No media runs in this stand-in, so no device needs an audio workaround. */
public final class Hacks {

    private Hacks() {
    }

    public static boolean needSoftvolume() {
        return false;
    }

    public static boolean needGalaxySAudioHack() {
        return false;
    }
}
