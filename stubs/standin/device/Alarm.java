// Stand-in for the intercom device: one alarm event the device keeps and reports to the app.
package standin.device;

import com.google.gson.JsonObject;

/**
 * An alarm event of a channel, as sent in {@code get_alarms_resp}: a type such as
 * {@code panic_alarm}, a state ({@code active} or {@code reset}), the time in epoch seconds, and
 * optionally the sender, the call the app may place back ({@code emergency_call} or
 * {@code emergency_auto_insertion}) and the sender's topological code. The
 * setters return this, so an alarm is built in one expression.
 */
public final class Alarm {

    private final String type;
    private final String state;
    private long ts;
    private String sender;
    private String callType;
    private String topologicalCode;

    /**
     * @param type e.g. "panic_alarm", "fire_alarm", "door_forced"
     * @param state "active" or "reset"
     */
    public Alarm(String type, String state) {
        this.type = type;
        this.state = state;
    }

    /** The time in epoch seconds; when not set the device stamps the alarm when it is raised. */
    public Alarm ts(long epochSeconds) {
        this.ts = epochSeconds;
        return this;
    }

    public Alarm sender(String sender) {
        this.sender = sender;
        return this;
    }

    public Alarm callType(String callType) {
        this.callType = callType;
        return this;
    }

    public Alarm topologicalCode(String topologicalCode) {
        this.topologicalCode = topologicalCode;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public long getTs() {
        return ts;
    }

    public String getCallType() {
        return callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ts", ts);
        json.addProperty("sender", sender);
        json.addProperty("state", state);
        json.addProperty("type", type);
        json.addProperty("call_type", callType);
        json.addProperty("topological_code", topologicalCode);
        return json;
    }
}
