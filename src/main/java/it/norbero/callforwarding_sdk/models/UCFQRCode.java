/*
 * Turns a scanned QR string into device and service fields, then answers whether it is valid,
 * expired and what it is for. The constructor accepts two formats. The first is a 14-character
 * string between "#" marks, whose prefix sets the device type and whose middle holds a MAC
 * address. The second is a JSON object whose "d" key gives one or more type codes and whose other
 * keys fill the fields. The app origin can then change the device type or clear a UID with the
 * wrong prefix, and failures reset the fields through invalidateQRCode. The isFor* queries and
 * isValid all read the shared types list, which replaceQrCodeType can rewrite afterwards.
 */
package it.norbero.callforwarding_sdk.models;

import android.text.TextUtils;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Instances are built only from a string; after construction only the types list can still change,
 * through replaceQrCodeType.
 */
public class UCFQRCode {

    /**
     * Type codes as they appear under the JSON "d" key. A single code may list several of them, so
     * they are kept in a list rather than a single field.
     */
    public static final long QRCODE_OLD_INSTALLATION = 0;                /* To convert in COMPLETE_INSTALLATION */
    public static final long QRCODE_SHARING = 1;
    public static final long QRCODE_INSTALLATION = 2;                   /* Complete configuration */
    public static final long QRCODE_CLOUD_ACTIVATION = 3;
    public static final long QRCODE_REMOTE_CONFIGURATION = 4;           /* Remote configuration */
    public static final long QRCODE_NETWORK_CONFIGURATION = 5;          /* Network configuration */

    /*
     * Wrong QR Code String in this format: {“d”:0,“m”:“1083/83”,“M”:“001EE0...
     */
    private static final String WRONG_108383_QRCODE_START = "{“d”:0,“m”:“1083/83”,“M”:“001EE0";

    /*
     * Wrong QR Code String in this format: {“d”:2,“m”:“12078360”,“M”:“001EE0...
     */
    public static final String WRONG_12078360_QRCODE_START = "{“d”:2,“m”:“12078360”,“M”:“001EE0";

    /* Old QR Code prefixes */
    private static final String QRC_1XXX_58A_PREFIX = "#001EE0";
    /**
     * Compared against the start of a 14-character string, so each prefix includes the leading "#"
     * plus the first six hex digits of the MAC.
     */
    private static final String QRC_7540X_PREFIX = "#28B77C";

    /* Old QR Code length */
    private static final int QRC_OLD_LENGTH = 14;

    /* Old QR Code start and end symbol */
    private static final String QRC_OLD_START_END = "#";

    /* QR CODE Expiration time in seconds */
    private static final int QRC_EXPIRATION_TIME = 5 * 60;  /* 5 minutes */

    /**
     * Starts empty, so an old-format string with an unknown prefix leaves no types and isValid
     * returns false. The JSON path replaces this list; replaceQrCodeType edits it in place.
     */
    private List<Long> types = new ArrayList<>();

    private EDeviceType deviceType;
    private String deviceUID;
    private String deviceMACAddress;
    private String from;
    private Boolean fromAdmin;
    private String serviceName;
    private Integer channelNumber;
    private String token;
    private Long par;
    /**
     * Set only when the types include cloud activation and "par" is present; isExpired treats null
     * as expired for that type.
     */
    private Date expirationDate;
    private Boolean lowPowerEnabled;
    private Boolean cfwAllowed;

    /**
     * A null string throws inside the try and ends up in invalidateQRCode, so construction itself
     * never throws from the parsing here.
     */
    public UCFQRCode(String codeString) {
        try {
            Log.d("[UCFQRCode] Creating QR Code object from the following string:", codeString);

            // These two known inputs use typographic quotes instead of ASCII ones; both kinds are
            // replaced with straight double quotes so the JSON parser can read the string.
            if (codeString.startsWith(WRONG_108383_QRCODE_START) || codeString.startsWith(WRONG_12078360_QRCODE_START)) {
                codeString = codeString.replace("“", "\"");
                codeString = codeString.replace("”", "\"");
            }

            // Old format: "#" + 12 hex characters + "#" is exactly 14 characters, so only strings
            // that start and end with "#" at that length take this branch.
            if (codeString.length() == QRC_OLD_LENGTH && codeString.startsWith(QRC_OLD_START_END) && codeString.endsWith(QRC_OLD_START_END)) {
                if (codeString.startsWith(QRC_1XXX_58A_PREFIX)) {
                    deviceType = EDeviceType.CFW_1XXX_58A;
                } else if (codeString.startsWith(QRC_7540X_PREFIX)) {
                    deviceType = EDeviceType.CFW_7540X;
                } else {
                    // Returns without invalidateQRCode, leaving deviceType null and types empty,
                    // which isValid rejects.
                    Log.d("[UCFQRCode] Unable to create UCFQRCode object, because first part is not valid");
                    return;
                }
                types.add(QRCODE_INSTALLATION);

                // Indices 1 to 13 keep the 12 characters between the two "#" marks and drop the
                // delimiters.
                String subcodeString = codeString.substring(1, 13);
                deviceMACAddress = UCFUtils.extractMacAddressFromCompactString(subcodeString);
                Log.d("[UCFQRCode] Device MAC Address is", deviceMACAddress);
            } else {
                // A string that does not parse as a JSON object gives null here and is handled by
                // the final else.
                JSONObject jsonObj = WebCloudClient.createJSONObject(codeString);

                if (jsonObj != null) {
                    // An empty result means "d" was missing, was not a number, or held no usable
                    // entries; that case invalidates the object.
                    types = getDestinationTypes(jsonObj);

                    if (types.size() > 0) {
                        expirationDate = null;
                        if (types.contains(QRCODE_CLOUD_ACTIVATION) && jsonObj.containsKey("par")) {
                            // The cast assumes the JSON parser returned "par" as a Long, as
                            // json-simple does for integer literals; any other type throws into
                            // the catch below.
                            expirationDate = calculateExpirationDate((Long)jsonObj.get("par"));
                        }

                        // "m" is tried first and "s" only when "m" gives no known type, so a code
                        // can name the model under either key.
                        deviceType = EDeviceType.fromString((String)jsonObj.get("m"));
                        if (deviceType == null || deviceType == EDeviceType.UNDEFINED)
                            deviceType = EDeviceType.fromString((String)jsonObj.get("s"));
                        // Only the exact string "admin" gives true; a missing key gives false
                        // rather than null, so the sharing check in isValid sees a non-null value.
                        fromAdmin = jsonObj.containsKey("role") && jsonObj.get("role").equals("admin");
                        deviceUID = jsonObj.containsKey("u") ? (String)jsonObj.get("u") : null;
                        deviceMACAddress = jsonObj.containsKey("M") ? (String)jsonObj.get("M") : null;
                        from = jsonObj.containsKey("from") ? (String)jsonObj.get("from") : null;
                        serviceName = jsonObj.containsKey("n") ? (String)jsonObj.get("n") : null;
                        // For these device types a missing "ch" defaults to channel 1. For all
                        // others it stays null, which fails the channel-dependent cloud-activation
                        // checks in isValid.
                        if (deviceType == EDeviceType.CFW_7540X || deviceType == EDeviceType.CFW_75401
                                || deviceType == EDeviceType.CFW_75402 || deviceType == EDeviceType.CFW_75403
                                || deviceType == EDeviceType.CFW_75404 || deviceType == EDeviceType.CFW_75405
                                || deviceType == EDeviceType.CFW_75406 || deviceType == EDeviceType.CFW_1720_1
                        )
                            channelNumber = jsonObj.containsKey("ch") ? ((Long)jsonObj.get("ch")).intValue(): 1;
                        else
                            channelNumber = jsonObj.containsKey("ch") ? ((Long)jsonObj.get("ch")).intValue() : null;
                        token = jsonObj.containsKey("token") ? (String)jsonObj.get("token") : null;
                        par = jsonObj.containsKey("par") ? (Long)jsonObj.get("par") : null;

                        // A missing key means allowed/enabled; a present key must hold a JSON
                        // boolean, otherwise the cast throws and the object is invalidated.
                        cfwAllowed = !jsonObj.containsKey("cfw") || ((Boolean)jsonObj.get("cfw"));
                        lowPowerEnabled= !jsonObj.containsKey("lpe") || ((Boolean)jsonObj.get("lpe"));
                        String origin = UCFCustoms.getOrigin(UCFManager.getInstance().getContext());
                        // GCALL: a UID without the "GLM" prefix is cleared. A null or "GLM" UID
                        // instead turns every type except CFW_12050250 into CFW_1083_83.
                        if (origin.equals("GCALL")) {
                            if (deviceUID != null && !deviceUID.startsWith("GLM")) {
                                Log.d("[UCFQRCode] QR Code with invalid device UID prefix");
                                deviceUID = null;
                            } else {
                                if (deviceType != EDeviceType.CFW_12050250) {
                                    Log.d("[UCFQRCode] Recognized GCALL-MU/GTWIN device. Convert it to 1083/83 device");
                                    deviceType = EDeviceType.CFW_1083_83;
                                }
                            }
                        } else if (origin.equals("CALLME")) {
                            // CALLME: only UID prefixes are checked, "GRO" for the 7540x family
                            // and "URM" for CFW_1720_1; the device type is left unchanged.
                            if (deviceUID != null) {
                                if ((deviceType == EDeviceType.CFW_7540X || deviceType == EDeviceType.CFW_75401 ||
                                        deviceType == EDeviceType.CFW_75402 || deviceType == EDeviceType.CFW_75403 || deviceType == EDeviceType.CFW_75404
                                    || deviceType == EDeviceType.CFW_75405 || deviceType == EDeviceType.CFW_75406
                                )
                                        && !deviceUID.startsWith("GRO")) {
                                    Log.d("[UCFQRCode] QR Code with invalid device UID prefix");
                                    deviceUID = null;
                                }
                                else if (deviceType == EDeviceType.CFW_1720_1 && !deviceUID.startsWith("URM")) {
                                        Log.d("[UCFQRCode] QR Code with invalid device UID prefix");
                                        deviceUID = null;
                                }
                            }
                        }
                    } else {
                        Log.d("[UCFQRCode] Unable to create UCFQRCode object, because destination is not valid");
                        invalidateQRCode();
                    }
                } else {
                    Log.d("[UCFQRCode] Unable to create UCFQRCode object, because QR Code is not a json");
                    invalidateQRCode();
                }
            }
        } catch (Exception e) {
            // Any cast or parse failure lands here. Types assigned before the failure are kept,
            // while every other field is reset.
            e.printStackTrace();
            invalidateQRCode();
        }
    }

    /**
     * Accepts either a single number or an array of numbers under "d". Null array entries are
     * skipped, and a non-Long array entry throws to the constructor's catch.
     */
    private List<Long> getDestinationTypes(JSONObject jsonObj) {

        List<Long> result = new ArrayList<>();

        Object destination =  jsonObj.get("d");

        if(destination instanceof JSONArray) {

            JSONArray lang = (JSONArray)destination;

            for (int i = 0; i < lang.size(); i++) {
                Long t =  (Long) lang.get(i);
                if(t != null) result.add(t);
            }

        } else {
            // Here a non-numeric scalar is caught locally and yields an empty list, which the
            // constructor then reports as an invalid destination.
            try {
                Long d = (Long) jsonObj.get("d");
                if (d != null) result.add(d);
            }
            catch(Exception ie){
                ie.printStackTrace();
            }

        }

        return result;

    }

    /**
     * Combines three checks that must all pass: UID or MAC presence for installation codes,
     * service fields for cloud activation, and sharing fields for sharing. Each check passes
     * automatically when its type is absent.
     */
    public boolean isValid() {

        /* Check if device MAC Address is valid */
        boolean deviceMACAddressValid = UCFUtils.isMacAddressValid(deviceMACAddress);

        if (types.size() == 0 || deviceType == null)
            return false;

        boolean deviceUIDValid;

        if (!types.contains(QRCODE_INSTALLATION) && !types.contains(QRCODE_OLD_INSTALLATION)) {
            deviceUIDValid = true;
        } else {
            // For these device types an installation code is identified by its MAC address, so a
            // valid MAC stands in for the UID; other types need a non-null UID.
            if (deviceType == EDeviceType.CFW_1XXX_58A || deviceType == EDeviceType.CFW_7540X 
                || deviceType == EDeviceType.CFW_75401 || deviceType == EDeviceType.CFW_75402 
                || deviceType == EDeviceType.CFW_75403 || deviceType == EDeviceType.CFW_75404 || deviceType == EDeviceType.CFW_75405 
                || deviceType == EDeviceType.CFW_75406
                || deviceType == EDeviceType.CFW_1720_1
            ) {
                deviceUIDValid = deviceMACAddressValid;
            } else {
                if (deviceUID == null) {
                    deviceUIDValid = false;
                } else {
                    deviceUIDValid = true;
                }
            }
        }

        boolean serviceItemsExists;

        // Cloud activation requirements depend on the device family. These types need UID, channel
        // and a valid MAC, the 7540x family and CFW_1720_1 need UID and MAC, and the rest need
        // UID, service name, channel and a decoded expiration date.
        if (types.contains(QRCODE_CLOUD_ACTIVATION)) {
            if (deviceType == EDeviceType.CFW_1760_15 || deviceType == EDeviceType.CFW_1760_16 ||
                    deviceType == EDeviceType.CFW_1760_18 || deviceType == EDeviceType.CFW_1760_19 ||
                    deviceType == EDeviceType.CFW_1760_15U || deviceType == EDeviceType.CFW_1760_16U ||
                    deviceType == EDeviceType.CFW_1760_941 || deviceType == EDeviceType.CFW_12050250||
                    deviceType == EDeviceType.CFW_1760_31 || deviceType == EDeviceType.CFW_1760_32 ||
                    deviceType == EDeviceType.CFW_1760_33 || deviceType == EDeviceType.CFW_1760_31U ||
                    deviceType == EDeviceType.CFW_1760_33U
                ) {
                /* For these devices the channelNumber is required. */
                serviceItemsExists = deviceUID != null && channelNumber != null && deviceMACAddressValid;
            } else if (deviceType == EDeviceType.CFW_7540X || deviceType == EDeviceType.CFW_75401
                    || deviceType == EDeviceType.CFW_75402
                    || deviceType == EDeviceType.CFW_75403
                    || deviceType == EDeviceType.CFW_75404
                    || deviceType == EDeviceType.CFW_75405
                    || deviceType == EDeviceType.CFW_75406
                    || deviceType == EDeviceType.CFW_1720_1
            ) {
                /* For these devices the channelNumber is not required. */
                serviceItemsExists = deviceUID != null && deviceMACAddressValid;
            } else {
                serviceItemsExists = deviceUID != null && serviceName != null && channelNumber != null && expirationDate != null;
            }
        } else {
            serviceItemsExists = true;
        }

        boolean sharingItemsExists;
        // fromAdmin is never null after the JSON path, so in practice this requires a token and a
        // "from" value.
        if (types.contains(QRCODE_SHARING)) {
            sharingItemsExists = token != null && from != null && fromAdmin != null;
        } else {
            sharingItemsExists = true;
        }

        return deviceUIDValid && serviceItemsExists && sharingItemsExists;
    }

    /**
     * Only cloud activation codes can expire; all other types return false before the date is
     * checked.
     */
    public boolean isExpired() {
        if (!types.contains(QRCODE_CLOUD_ACTIVATION)) {
            return false;
        }

        if (expirationDate == null) {
            Log.d("[UCFQRCode] expirationDate is not set.");
            return true;
        }

        Calendar currentDateMinus5MinutesCal = Calendar.getInstance();

        /* As a margin for clock differences, the QR Code is considered expired
         * only if the current date minus 5 minutes (value of QRC_EXPIRATION_TIME)
         * is after the expiration date.
         */
        currentDateMinus5MinutesCal.add(Calendar.SECOND, -QRC_EXPIRATION_TIME);

        boolean result = currentDateMinus5MinutesCal.getTime().after(expirationDate);

        if (result) {
            Log.d("[UCFQRCode] QR Code is expired. Expiration date: ", expirationDate, " Current date minus 5 minutes: ", currentDateMinus5MinutesCal.getTime());
        } else {
            Log.d("[UCFQRCode] QR Code is not expired yet. Expiration date: ", expirationDate, " Current date minus 5 minutes: ", currentDateMinus5MinutesCal.getTime());
        }

        return result;
    }

    /**
     * Defines to know if QR Code is for generic configuration
     */
    public boolean isForGenericConfiguration() {
        return isForLocalConfiguration() || isForRemoteConfiguration();
    }

    /**
     * Defines to know if QR Code is for local configuration
     */
    public boolean isForLocalConfiguration() {
        // For CFW_1760_16 and CFW_1760_31 only the network configuration type counts as local
        // configuration; every other device type needs one of the two installation codes.
        if (deviceType == EDeviceType.CFW_1760_16 || deviceType == EDeviceType.CFW_1760_31) {
            return isForLocalNetworkConfiguration();
        } else {
            return isForLocalCompleteConfiguration();
        }
    }

    /**
     * Defines to know if QR Code is for local network configuration
     */
    public boolean isForLocalNetworkConfiguration() {
        return types.contains(QRCODE_NETWORK_CONFIGURATION);
    }

    /**
     * Defines to know if QR Code is for local complete configuration
     */
    public boolean isForLocalCompleteConfiguration() {
        return types.contains(QRCODE_OLD_INSTALLATION) || types.contains(QRCODE_INSTALLATION);
    }

    /**
     * Defines to know if QR Code is for remote configuration
     */
    public boolean isForRemoteConfiguration() {
        return types.contains(QRCODE_REMOTE_CONFIGURATION);
    }

    /**
     * Defines to know if QR Code is for service activation
     */
    public boolean isForServiceActivation() {
        return types.contains(QRCODE_SHARING);
    }

    /**
     * Defines to know if QR Code is for service creation and activation
     */
    public boolean isForServiceCreationAndActivation() {
        return types.contains(QRCODE_CLOUD_ACTIVATION);
    }

    /**
     * Replace a specific QR Code type with another
     */
    public void replaceQrCodeType(long typeToReplace, long withType) {

        // Every matching entry is replaced, not just the first; the element is unboxed for the
        // comparison, so values are compared numerically.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == typeToReplace)
                types.set(i, withType);
        }
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public String getDeviceMACAddress() {
        return deviceMACAddress;
    }

    public String getFrom() {
        return from;
    }

    public Boolean isFromAdmin() {
        return fromAdmin;
    }

    public Boolean isFromIPerComAdmin() {
        return (fromAdmin && deviceType == EDeviceType.CFW_1060);
    }

    public String getServiceName() {
        return serviceName;
    }

    public Integer getChannelNumber() {
        return channelNumber;
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        // TextUtils.isEmpty covers null and "", and the trim check also rejects a token that
        // contains only whitespace.
        return !TextUtils.isEmpty(token) && !token.trim().isEmpty();
    }

    public Long getPar() {
        return par;
    }

    public Boolean getLowPowerEnabled() {
        return lowPowerEnabled;
    }

    public Boolean getCfwAllowed() {
        return cfwAllowed;
    }

    /**
     * Converts the encoded "par" value to a Date by XOR with one constant, multiplication by
     * another, reduction modulo 2^32, and treating the result as seconds since the Unix epoch.
     */
    private Date calculateExpirationDate(Long originalPar) {
        long multiplicand = Long.parseLong("c0affcfd", 16);
        long b = Long.parseLong("6b88c4f1", 16);
        long modulus = Double.valueOf(Math.pow(2, 32)).longValue();
        long sourcePar = originalPar;
        // The product can overflow and go negative, and Java's % keeps the sign of the dividend,
        // so the remainder lies strictly between -2^32 and 2^32.
        long decodedPar = (sourcePar ^ b) * multiplicand % modulus;

        // Adding the modulus once brings a negative remainder into 0 to 2^32 - 1, the range a
        // 32-bit seconds value can take.
        if (decodedPar < 0) {
            decodedPar += modulus;
        }

        // Date takes milliseconds, so the decoded seconds are multiplied by 1000 in long
        // arithmetic.
        long expiringUnixTimestamp = decodedPar * (long)1000;

        return new Date(expiringUnixTimestamp);
    }

    /**
     * Produces the sharing JSON that the constructor parses back: "d" is the sharing type, and
     * "token", "from" and a "role" of "user" satisfy the sharing check in isValid, with fromAdmin
     * false.
     */
    public static String createServiceSharingQRCode(EDeviceType deviceType, String token) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("d", QRCODE_SHARING);
        String origin = UCFCustoms.getOrigin(UCFManager.getInstance().getContext());
        String m;
        // GCALL builds use a fixed "m" value instead of the passed device type; on parsing, the
        // GCALL branch of the constructor converts the type again.
        if (origin.equals("GCALL")){
            m = "12078360";
        } else {
            m = deviceType.toString();
        }
        jsonObject.put("m", m);
        jsonObject.put("token", token);
        jsonObject.put("from", UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getCurrentUser().getFullName());
        jsonObject.put("role","user");

        return jsonObject.toJSONString();
    }

    /**
     * Resets every field except types to its "no data" value, with deviceType UNDEFINED rather
     * than null.
     */
    private void invalidateQRCode() {
        deviceType = EDeviceType.UNDEFINED;
        deviceUID = null;
        deviceMACAddress = null;
        from = null;
        fromAdmin = null;
        serviceName = null;
        channelNumber = null;
        token = null;
        par = null;
        // These two flags go back to true, the same default that a missing "cfw" or "lpe" key
        // gives.
        lowPowerEnabled= cfwAllowed=true;
        expirationDate = null;
    }
}
