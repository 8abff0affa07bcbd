// Stand-in for the SIP engine's media library: Android version and CPU checks.
package org.linphone.mediastream;

import android.os.Build;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Version {

    public static final int API05_ECLAIR_20 = 5;
    public static final int API16_JELLY_BEAN_41 = 16;
    public static final int API29_ANDROID_10 = 29;

    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }

    public static boolean sdkStrictlyBelow(int value) {
        return Build.VERSION.SDK_INT < value;
    }

    /** The device's ABIs, preferred first; never empty. */
    public static List<String> getCpuAbis() {
        List<String> abis = new ArrayList<>(Arrays.asList(Build.SUPPORTED_ABIS));
        if (abis.isEmpty()) abis.add(Build.CPU_ABI);
        return abis;
    }

    /** Video needs a camera. */
    public static boolean isVideoCapable() {
        return sdkAboveOrEqual(API05_ECLAIR_20) && AndroidCameraConfiguration.retrieveCameras().length > 0;
    }
}
