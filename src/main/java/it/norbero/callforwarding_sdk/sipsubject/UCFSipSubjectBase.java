/*
 * Models the subject of a SIP call as a type label plus optional from and to contacts, converted
 * to and from JSON with Gson. createGSONObject builds a Gson whose RuntimeTypeAdapterFactory reads
 * the "type" field to choose the class to build. fromJson and toJson each build a new Gson through
 * it, so the result of fromJson can be an emergency-call subclass. Only fields marked @Expose are
 * read or written.
 */
package it.norbero.callforwarding_sdk.sipsubject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.Serializable;

public class UCFSipSubjectBase implements Serializable {
    public enum Type {
        @SerializedName("standard")
        STANDARD("standard"),
        @SerializedName("autoins")
        AUTOINS("autoins"),
        @SerializedName("intercom")
        INTERCOM("intercom"),
        @SerializedName("emergency")
        EMERGENCY("emergency");

        private final String name;

        Type(String name) {
            this.name = name;
        }
    }

    @Expose
    @SerializedName("type")
    private Type type;

    @Expose
    @SerializedName("from")
    private UCFSipSubjectContact from;

    @Expose
    @SerializedName("to")
    private UCFSipSubjectContact to;

    public static Gson createGSONObject() {
        // The subtype is chosen from the "type" JSON field: the emergency label maps to
        // UCFSipSubjectEmergencyCall, the other labels to this class.
        RuntimeTypeAdapterFactory<UCFSipSubjectBase> runtimeTypeAdapterFactory =
                RuntimeTypeAdapterFactory
                        .of(UCFSipSubjectBase.class, "type")
                        .registerSubtype(UCFSipSubjectBase.class, Type.STANDARD.name)
                        .registerSubtype(UCFSipSubjectBase.class, Type.AUTOINS.name)
                        .registerSubtype(UCFSipSubjectBase.class, Type.INTERCOM.name)
                        .registerSubtype(UCFSipSubjectEmergencyCall.class, UCFSipSubjectEmergencyCall.TYPE.name);

        // With excludeFieldsWithoutExposeAnnotation, a field added without @Expose is left out of
        // JSON in both directions.
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapterFactory(runtimeTypeAdapterFactory).excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        return gson;
    }

    /**
     * The runtime class of the returned object follows the JSON "type" label, so callers can test
     * for UCFSipSubjectEmergencyCall with instanceof.
     */
    public static UCFSipSubjectBase fromJson(String json) {
        return createGSONObject().fromJson(json, UCFSipSubjectBase.class);
    }

    public String toJson() {
        return createGSONObject().toJson(this);
    }

    /**
     * Leaves from and to null; they are set later through the setters or the three-argument
     * constructor.
     */
    public UCFSipSubjectBase(Type type) {
        this.type = type;
    }

    public UCFSipSubjectBase(Type type, UCFSipSubjectContact from, UCFSipSubjectContact to) {
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public UCFSipSubjectContact getFrom() {
        return from;
    }

    public void setFrom(UCFSipSubjectContact from) {
        this.from = from;
    }

    public UCFSipSubjectContact getTo() {
        return to;
    }

    public void setTo(UCFSipSubjectContact to) {
        this.to = to;
    }
}
