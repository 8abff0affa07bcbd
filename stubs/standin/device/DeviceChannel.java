// Stand-in for the intercom device: one channel (apartment line) with its SIP accounts, alarms and missed calls.
package standin.device;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel of the intercom. It has two SIP accounts on the same domain:
 * <ul>
 * <li>the device's own account, which the device registers; the app knows it as the service's
 * "out" username and sends its requests and calls there;</li>
 * <li>the app's account for this channel (the service's "in" credentials, e.g. the cloud's
 * channel id and password): the device rings it and pushes alarms and missed calls to it, and
 * checks each request's {@code token} against its password.</li>
 * </ul>
 * Optionally a control account, registered too, that answers {@code get_gateway_sip_address_req}.
 * The channel keeps its alarms and missed calls; the device changes them under its own lock.
 */
public final class DeviceChannel {

    private final int number;
    private final String deviceUser;
    private final String devicePassword;
    private final String appUser;
    private final String appPassword;
    private String controlUser;
    private String controlPassword;
    final List<Alarm> alarms = new ArrayList<>();
    final List<MissedCall> missedCalls = new ArrayList<>();

    /**
     * @param number the channel number the app sends in {@code channel}
     * @param deviceUser the device's SIP user for this channel (the app's out username)
     * @param devicePassword its password, checked by the registrar when the account is known
     * @param appUser the app's SIP user for this channel (the in username)
     * @param appPassword its password, the key of the requests' token
     */
    public DeviceChannel(int number, String deviceUser, String devicePassword, String appUser,
                         String appPassword) {
        this.number = number;
        this.deviceUser = deviceUser;
        this.devicePassword = devicePassword;
        this.appUser = appUser;
        this.appPassword = appPassword;
    }

    /** Adds a control account that the device registers as well; returns this. */
    public DeviceChannel control(String user, String password) {
        this.controlUser = user;
        this.controlPassword = password;
        return this;
    }

    public int getNumber() {
        return number;
    }

    public String getDeviceUser() {
        return deviceUser;
    }

    String getDevicePassword() {
        return devicePassword;
    }

    public String getAppUser() {
        return appUser;
    }

    String getAppPassword() {
        return appPassword;
    }

    public String getControlUser() {
        return controlUser;
    }

    String getControlPassword() {
        return controlPassword;
    }

    /** Whether user is one of the device's accounts on this channel. */
    boolean owns(String user) {
        return user != null && (user.equals(deviceUser) || user.equals(controlUser));
    }
}
