// Stand-in for the SIP network: one SIP MESSAGE (text body plus headers) on the in-memory SipNetwork.
package standin.sip;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A SIP MESSAGE. Addresses are SIP address texts such as {@code sip:user@domain} or
 * {@code "Name" <sip:user@domain>}. Header names are case-insensitive. A Call-ID header is always
 * present: the one given, or a new unique one.
 */
public final class SipMessage {

    private final String from;
    private final String to;
    private final String text;
    private final Map<String, String> headers;

    /**
     * @param headers extra headers (may be null); give "Call-ID" to choose the Call-ID
     */
    public SipMessage(String from, String to, String text, Map<String, String> headers) {
        this.from = from;
        this.to = to;
        this.text = text;
        Map<String, String> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            all.putAll(headers);
        }
        if (!all.containsKey("Call-ID")) {
            all.put("Call-ID", UUID.randomUUID().toString());
        }
        this.headers = Collections.unmodifiableMap(all);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    /** The header's value, or null. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /** All headers (read-only, case-insensitive names), Call-ID included. */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
