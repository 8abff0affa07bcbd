/*
 * Models one call-forwarding service: which device it is bound to, which SIP credentials it holds,
 * and which contacts, missed calls and alarms belong to it. The constructor fixes the identity
 * fields, builds the device from the device-type string, and then seeds default contacts chosen by
 * the service type. The nested Type enum sorts services into cloud, active-cloud and two-voice
 * groups, and the instance checks delegate to it. Channel flags are a bit mask. The contact
 * queries filter, sort or merge the one shared contact list.
 */
package it.norbero.callforwarding_sdk.models;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UCFService {
    /**
     * Single-bit masks, so several can be combined in channelFlags with bitwise OR, for example
     * 1|4 = 5.
     */
    public static final int CHF_MAIN_POWER_SUPPLY_DOWN = 1<<0;
    public static final int CHF_JOIN_BY_TOKEN_ONLY = 1<<1;
    public static final int CHF_JOIN_DISABLED = 1<<2;

    private String id;
    private Type type;
    private String name;
    private String deviceUID;
    private String deviceMacAddress;
    /**
     * Copied to the device only inside the constructor; the setters below change this field and
     * not the device.
     */
    private int channelNumber = 0;
    private int channelFlags = 0;
    private UCFDevice device;
    private boolean shareable;
    private String extras;

    private UCFSipCredentials inSipCredentials;
    private UCFSipCredentials outSipCredentials;
    private UCFSipCredentials controlSipCredentials;

    private List<UCFMissedCall> missedCalls;
    private List<UCFAlarm> alarms;
    private List<UCFServiceContact> contacts;

    public static final String SIP_ID_SERVICE_ID = "sipid";
    public static final String EMPTY_NAME_PREFIX = "Apt-";

    public enum Type {
        UNDEFINED,
        SER_PHASE_A,
        SER_PHASE_B,
        SER_1083_83,
        SER_1060,
        SER_1760_16,
        SER_1760_31,
        SER_MAINTENANCE;

        /**
         * Only UNDEFINED, SER_PHASE_A and SER_PHASE_B are non-cloud, so this holds for
         * SER_1083_83, SER_1060, the two SER_1760 types and SER_MAINTENANCE.
         */
        static boolean isCloud(Type type) {
            return (type != UNDEFINED && type != SER_PHASE_A && type != SER_PHASE_B);
        }

        static boolean isActiveCloud(Type type) {
            // Narrows the cloud group by removing maintenance services.
            return isCloud(type) && type != SER_MAINTENANCE;
        }

        static boolean is2VoiceActiveCloud(Type type) {
            // Leaves SER_1083_83, SER_1760_16 and SER_1760_31, which are the types that get both a
            // calling-station and a smartphone contact.
            return isActiveCloud(type) && type != SER_1060;
        }
    }

    public UCFService(String devType, String id, Type type, String name, String address, String deviceUID, int channelNumber, int channelFlags, UCFSipCredentials inSipCredentials, UCFSipCredentials outSipCredentials, UCFSipCredentials controlSipCredentials, boolean shareable) {
        // All fields, including channelFlags, must be assigned before initDeviceInfo runs, because
        // it copies them into the device.
        this.type = type;
        this.id = id;
        this.name = name;
        // A null MAC or UID becomes "", so the replace call below and the device setters get a
        // string rather than null.
        this.deviceMacAddress = address != null ? address : "";
        this.deviceUID = deviceUID != null ? deviceUID : "";
        this.channelNumber = channelNumber;
        this.inSipCredentials = inSipCredentials;
        this.outSipCredentials = outSipCredentials;
        this.controlSipCredentials = controlSipCredentials;
        this.shareable = shareable;
        this.channelFlags = channelFlags;

        initDeviceInfo(devType);

        this.contacts = new ArrayList<>();

        // SER_PHASE_B replaces any outSipCredentials passed in: the MAC has colons swapped for
        // underscores, so "AA:BB" becomes "AA_BB", and the result is paired with the configured
        // SIP server. UNDEFINED, SER_PHASE_A and SER_1060 fall through every branch and start with
        // no contacts.
        if(type == Type.SER_PHASE_B){
            String aux = deviceMacAddress.replace(":", "_");
            this.outSipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), aux,"");

            UCFServiceContact sc = new UCFServiceContact();
            sc.setServiceId(this.id);
            sc.setName(this.name);
            sc.setCallType(UCFServiceContact.CallType.CALLING_STATION);
            contacts.add(sc);

        }else if(Type.is2VoiceActiveCloud(type)){

            //Calling station
            UCFServiceContact sc = new UCFServiceContact();
            sc.setServiceId(this.id);
            sc.setName(this.name);
            sc.setCallType(UCFServiceContact.CallType.CALLING_STATION);
            contacts.add(sc);

            //Smartphone
            sc = new UCFServiceContact();
            sc.setServiceId(this.id);
            sc.setName(this.name);
            sc.setCallType(UCFServiceContact.CallType.SMARTPHONE);
            contacts.add(sc);

        }else if(type == Type.SER_MAINTENANCE){

            //Calling station
            UCFServiceContact sc = new UCFServiceContact();
            sc.setServiceId(this.id);
            sc.setName(this.name);
            sc.setCallType(UCFServiceContact.CallType.CALLING_STATION);
            contacts.add(sc);

        }
    }

    /**
     * The device is configured and has its persistent data loaded only when the conversion returns
     * a valid device; otherwise the field may stay null or invalid, so callers null-check it.
     */
    private void initDeviceInfo(String devType){
        device = UCFDevice.convertToDevice(EDeviceType.fromString(devType));
        if(device != null && device.isValid()){
            device.setDeviceUID(deviceUID);
            device.setMacAddress(deviceMacAddress);
            device.setChannel(channelNumber);
            device.setChannelFlags(channelFlags);

            device.loadPersistentData(UCFCustoms.getInstance().mContext.getApplicationContext());
        }
    }

    public UCFService(String devType, Type type, String name, String address, String deviceUID){
        // The address serves as both the service id and the MAC. Channel and flags are 0, there
        // are no credentials, and the service is not shareable.
        this(devType, address, type, name, address, deviceUID, 0, 0,null, null, null, false);
    }

    public boolean isCloud() {
        return Type.isCloud(type);
    }

    public boolean isActiveCloud() { return Type.isActiveCloud(type); }

    public boolean is2VoiceActiveCloud() { return Type.is2VoiceActiveCloud(type); }

    public UCFDevice getDevice() {
        return device;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        // Changing the type afterwards does not reseed the contacts created by the constructor.
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setServiceState(int state, Long from, Long to){
        // Forwarded only when a device exists; otherwise the state is dropped.
        if(device != null){
            device.setServiceState(state, from, to);
        }
    }

    public boolean areInSipCredentialsAvailable() {
        return inSipCredentials != null;
    }

    public UCFSipCredentials getInSipCredentials() {
        return inSipCredentials;
    }

    public void setInSipCredentials(UCFSipCredentials inSipCredentials) {
        this.inSipCredentials = inSipCredentials;
    }

    public boolean areOutSipCredentialsAvailable() {
        return outSipCredentials != null;
    }

    public UCFSipCredentials getOutSipCredentials() {
        return outSipCredentials;
    }

    public void setOutSipCredentials(UCFSipCredentials outSipCredentials) {
        this.outSipCredentials = outSipCredentials;
    }

    public boolean areControlSipCredentialsAvailable() {
        return controlSipCredentials != null;
    }

    public UCFSipCredentials getControlSipCredentials() {
        return controlSipCredentials;
    }

    public void setControlSipCredentials(UCFSipCredentials controlSipCredentials) {
        this.controlSipCredentials = controlSipCredentials;
    }

    public List<UCFMissedCall> getMissedCalls() {
        return missedCalls;
    }

    public void setMissedCalls(List<UCFMissedCall> missedCalls) {
        this.missedCalls = missedCalls;
    }

    public boolean hasMissedCalls() {
        return missedCalls != null && !missedCalls.isEmpty();
    }

    public void clearMissedCalls() {
        if(missedCalls != null) {
            missedCalls.clear();
        }
    }

    /**
     * Returns the element at index 0, so "last" depends on the order the caller stored; null when
     * the list is missing or empty.
     */
    public UCFMissedCall getLastMissedCall() {
        if(missedCalls != null && !missedCalls.isEmpty()) {
            return missedCalls.get(0);
        }
        return null;
    }

    public List<UCFAlarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<UCFAlarm> alarms) {
        this.alarms = alarms;
    }

    public boolean hasAlarms() {
        return alarms != null && !alarms.isEmpty();
    }

    public void clearAlarms() {
        if(alarms != null) {
            alarms.clear();
        }
    }

    /**
     * Linear scan that returns the first alarm whose id equals alarmId, or null when none matches
     * or no list is set.
     */
    public UCFAlarm getAlarmById(String alarmId) {
        if(alarms != null) {
            for(UCFAlarm a : alarms) {
                if(a.getId().equals(alarmId)) {
                    return a;
                }
            }
        }
        return null;
    }

    public UCFAlarm getLastAlarm() {
        if(alarms != null && !alarms.isEmpty()) {
            return alarms.get(0);
        }
        return null;
    }

    public boolean hasContacts(){
        return contacts != null && !contacts.isEmpty();
    }

    public boolean hasCallingStationContacts(){
        if(contacts != null && !contacts.isEmpty()){
            for (UCFServiceContact c : contacts) {
                if(c.isCallTypeCallingStation()){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasIntercomContacts(){
        if(contacts != null && !contacts.isEmpty()){
            for (UCFServiceContact c : contacts) {
                if(c.isCallTypeIntercom()){
                    return true;
                }
            }
        }
        return false;
    }


    public void clearContacts(){
        if(contacts != null){
            contacts.clear();
        }
    }

    /**
     * Matches each contact's call-type string against the given list and removes it through the
     * iterator, which allows removal during the loop.
     */
    public void clearContactsForCallTypes(List<String> callTypes){
        if(contacts != null){
            Iterator<UCFServiceContact> iterator = contacts.iterator();
            while (iterator.hasNext()){
                UCFServiceContact contact = iterator.next();
                if(callTypes.contains(contact.callType)){
                    iterator.remove();
                }
            }
        }
    }

    public List<UCFServiceContact> getContacts(){
        // Sorts the live field in place by name and returns it, so every call reorders the stored
        // list; every contact needs a non-null name.
        Collections.sort(contacts,(contact1,contact2)->contact1.getName().compareTo(contact2.getName()));
                return contacts;
    }

    /**
     * Builds a new list, so the stored order is untouched; contacts with a null call type never
     * match.
     */
    public List<UCFServiceContact> getContactsByCallType(String callType){
        List<UCFServiceContact> contacts = new ArrayList<>();
        for (UCFServiceContact c : this.contacts) {
            if(c.callType != null && c.callType.equals(callType)) {
                contacts.add(c);
        }
        }
        Collections.sort(contacts,(contact1,contact2)->contact1.getName().compareTo(contact2.getName()));

        return contacts;
    }

    /**
     * Returns calling stations first, then the auto-insertion entries that no calling station
     * already covers. Example: stations [S(code 1, types A)] and entries [E1(1, A), E2(2, A)] give
     * [S, E2].
     */
    public List<UCFServiceContact> getCameraCycleContacts(){
        List<UCFServiceContact> contacts = new ArrayList<>();
        List<UCFServiceContact> callingStationUnits = getContactsByCallType(UCFServiceContact.CallType.CALLING_STATION);
        List<UCFServiceContact> videoDoorEntries = getContactsByCallType(UCFServiceContact.CallType.EMERGENCY_AUTO_INSERTION);

        // Drop auto-insertion contacts already covered by a calling station with the same code and types
        for (int i = videoDoorEntries.size()-1; i >= 0; i--) {
            for (UCFServiceContact callingStationUnit : callingStationUnits) {
                    if(videoDoorEntries.get(i).getTopologicalCode().equals(callingStationUnit.getTopologicalCode()) &&
                        videoDoorEntries.get(i).getUptkTypes().equals(callingStationUnit.getUptkTypes())){
                        videoDoorEntries.remove(i);
                        break;
                    }
            }
        }

        contacts.addAll(callingStationUnits);
        contacts.addAll(videoDoorEntries);

        return contacts;
    }

    /**
     * Compares against the composite id built by UCFServiceContact.getId, which joins service id,
     * name, topological code and call type.
     */
    public UCFServiceContact getContactById(String contactId){
        for (UCFServiceContact c : contacts) {
            if(c.getId().equals(contactId)){
                return c;
            }
        }
        return null;
    }

    public UCFServiceContact getContactByCallTypeAndTopologicalCode(String callType, String topologicalCode){
        if(contacts != null){
            for (UCFServiceContact c : contacts) {
                if(c.getCallType() != null && c.getCallType().equals(callType) && c.getTopologicalCode() != null && c.getTopologicalCode().equals(topologicalCode)) {
                    // For an auto-insertion match, a calling station with the same code is
                    // returned in preference. The nested call asks for CALLING_STATION, so it
                    // never recurses again.
                    if(callType.equals(UCFServiceContact.CallType.EMERGENCY_AUTO_INSERTION)){
                        UCFServiceContact cc = getContactByCallTypeAndTopologicalCode(UCFServiceContact.CallType.CALLING_STATION, topologicalCode);
                        if(cc != null){
                            return cc;
                        }
                    }
                    return c;
                }
            }
        }
        return null;
    }

    public void setContacts(List<UCFServiceContact> contacts) {
        this.contacts = contacts;
    }

    public void addContact(UCFServiceContact contact){
        // The list may have been set to null through setContacts, so it is created on demand.
        if(contacts == null){
            contacts = new ArrayList<>();
        }
        contacts.add(contact);
    }

    public void addContacts(List<UCFServiceContact> contacts){
        if(this.contacts == null){
            this.contacts = new ArrayList<>();
        }
        this.contacts.addAll(contacts);
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setChannelFlags(int channelFlags) {
        this.channelFlags = channelFlags;
    }
    /**
     * True only when all bits of flag are set. With flags 5, flag 1 gives true and flag 3 gives
     * false, because 5&3 = 1.
     */
    public boolean hasChannelFlag(int flag) {
        return hasChannelFlag(this.channelFlags, flag);
    }
    public int addChannelFlag(int flag){
        // Changes only this field; the device keeps the flags it was given at construction.
        this.channelFlags = (this.channelFlags | flag);
        return this.channelFlags;
    }
    public int removeChannelFlag(int flag){
        this.channelFlags = (this.channelFlags & (~flag));
        return this.channelFlags;
    }

    public static boolean hasChannelFlag(int channelFlags, int flag) {
        return (channelFlags & flag) == flag;
    }
}
