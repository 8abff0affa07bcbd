/*
 * Holds one contact of a service, identified by name, call type and topological code. The first
 * four fields are mapped to JSON keys through Gson annotations, and serviceId is set by the owning
 * service. The CallType constants are the accepted call-type strings, and the isCallType checks
 * compare against them while treating a null call type as no match.
 */
package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UCFServiceContact implements Serializable {
    /**
     * Plain string constants rather than an enum, so callType can hold any string read from JSON.
     */
    public static class CallType{
        public static final String CALLING_STATION = "calling_station";
        public static final String INTERCOM = "intercom";
        public static final String SMARTPHONE = "smartphone";
        public static final String EMERGENCY_CALL = "emergency_call";

        public static final String EMERGENCY_AUTO_INSERTION = "emergency_auto_insertion";
    }

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("call_type")
    String callType;

    @Expose
    @SerializedName("topological_code")
    String topologicalCode;

    @Expose
    @SerializedName("vds_types")
    String uptkTypes;


    String serviceId;


    public UCFServiceContact() {

    }

    /**
     * Concatenates service id, name, then topological code and call type when present. For
     * example, "s1" + "Door" + "intercom" gives "s1Doorintercom". A null service id or name is
     * appended by Java as "null".
     */
    public String getId(){
        String id = serviceId + name;
        if(topologicalCode != null){
            id += topologicalCode;
        }
        if(callType != null){
            id += callType;
        }
        return id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    public void setTopologicalCode(String topologicalCode) {
        this.topologicalCode = topologicalCode;
    }

    public String getUptkTypes() {
        return uptkTypes;
    }

    public void setUptkTypes(String uptkTypes) {
        this.uptkTypes = uptkTypes;
    }

    public boolean isCallTypeCallingStation() {
        return (callType != null && callType.equals(CallType.CALLING_STATION));
    }

    public boolean isCallTypeIntercom() {
        return (callType != null && callType.equals(CallType.INTERCOM));
    }

    public boolean isCallTypeSmartphone() {
        return (callType != null && callType.equals(CallType.SMARTPHONE));
    }

    public boolean isCallTypeEmergencyCall() {
        return (callType != null && callType.equals(CallType.EMERGENCY_CALL));
    }

    public boolean isCallTypeEmergencyAutoInsertion() {
        return (callType != null && callType.equals(CallType.EMERGENCY_AUTO_INSERTION));
    }

    public boolean isCallTypeIntercomOrEmergencyCall() {
        return (callType != null && (callType.equals(CallType.INTERCOM) || callType.equals(CallType.EMERGENCY_CALL)));
    }

    /**
     * Groups the two door-station kinds that getCameraCycleContacts in UCFService merges.
     */
    public boolean isCallTypeCallingStationOrEmergencyAutoInsertion() {
        return (callType != null && (callType.equals(CallType.CALLING_STATION) || callType.equals(CallType.EMERGENCY_AUTO_INSERTION)));
    }
}
