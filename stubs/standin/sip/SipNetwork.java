// Stand-in for the SIP network: an in-memory registrar and router between app cores and device stand-ins.
package standin.sip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-memory SIP network (one per process): a registrar that binds {@code user@domain} to the
 * {@link SipPeer}s that registered it (an account may be shared), an optional account table used
 * to check REGISTER passwords, and a router: INVITEs go to the peer that registered last,
 * MESSAGEs are forked to every other peer bound to the account. Domains compare
 * case-insensitively, users exactly. All methods are thread-safe; peers are called outside any lock.
 *
 * <p>Addresses are SIP address texts: {@code sip:user@domain}, {@code user@domain},
 * {@code "Name" <sip:user@domain;param>}. {@link #userOf}, {@link #domainOf} and
 * {@link #displayNameOf} take them apart.
 */
public final class SipNetwork {

    private static final SipNetwork INSTANCE = new SipNetwork();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<SipPeer>> bindings = new HashMap<>();

    private SipNetwork() {
    }

    public static SipNetwork get() {
        return INSTANCE;
    }

    /** Forgets every account and every registration. */
    public synchronized void reset() {
        passwords.clear();
        bindings.clear();
    }

    /** Adds or replaces a known account: from now on REGISTER for it needs this password. */
    public synchronized void setAccount(String user, String domain, String password) {
        passwords.put(key(user, domain), password);
    }

    /**
     * REGISTER. Refused (false, the registrar answers 403 Forbidden) when the account is known and
     * the password differs; otherwise user@domain is bound to peer too, as its newest binding.
     */
    public synchronized boolean register(String user, String domain, String password, SipPeer peer) {
        String key = key(user, domain);
        if (passwords.containsKey(key) && !passwords.get(key).equals(password)) {
            return false;
        }
        List<SipPeer> peers = bindings.computeIfAbsent(key, k -> new ArrayList<>());
        peers.remove(peer);
        peers.add(peer);
        return true;
    }

    /** Un-REGISTER: removes peer's binding of user@domain, if it has one. */
    public synchronized void unregister(String user, String domain, SipPeer peer) {
        String key = key(user, domain);
        List<SipPeer> peers = bindings.get(key);
        if (peers != null && peers.remove(peer) && peers.isEmpty()) {
            bindings.remove(key);
        }
    }

    public synchronized boolean isRegistered(String user, String domain) {
        return bindings.containsKey(key(user, domain));
    }

    /**
     * Sends a MESSAGE to every peer registered for its To address. Returns false (nothing
     * delivered) when nobody is registered there.
     */
    public boolean sendMessage(SipMessage message) {
        return sendMessage(null, message);
    }

    /**
     * Sends a MESSAGE from sender (may be null) to every other peer registered for its To address:
     * the network does not return a request to the binding it came from. Returns false (nothing
     * delivered) when no such peer is registered there.
     */
    public boolean sendMessage(SipPeer sender, SipMessage message) {
        List<SipPeer> targets = lookupAll(message.getTo());
        targets.remove(sender);
        for (SipPeer target : targets) target.onMessage(message);
        return !targets.isEmpty();
    }

    /**
     * Sends an INVITE from caller to the peer registered for to; that peer gets
     * {@link SipPeer#onInvite} before this returns. headers are extra INVITE headers (may be null;
     * e.g. "User-Agent", "subject", or "Call-ID" to choose it); From and To are set from the
     * arguments. Returns the ringing call, or null (404 Not Found) when nobody is registered at to.
     *
     * @param from the caller's address, e.g. {@code "Gate" <sip:gate01@domain>}
     * @param video whether the caller offers video
     */
    public SipCall invite(SipPeer caller, String from, String to, Map<String, String> headers,
                          boolean video) {
        SipPeer callee = lookup(to);
        if (callee == null) return null;
        SipCall call = new SipCall(caller, callee, from, to, headers, video);
        callee.onInvite(call);
        return call;
    }

    /** The user part of an address, or null (none, e.g. {@code sip:domain}). A bare word is a user. */
    public static String userOf(String address) {
        String uri = uriOf(address);
        int at = uri.indexOf('@');
        if (at >= 0) {
            return at > 0 ? uri.substring(0, at) : null;
        }
        return hasScheme(address) || uri.isEmpty() ? null : uri;
    }

    /** The domain (host[:port]) of an address, or null when it has none (a bare user name). */
    public static String domainOf(String address) {
        String uri = uriOf(address);
        int at = uri.indexOf('@');
        if (at >= 0) {
            return at < uri.length() - 1 ? uri.substring(at + 1) : null;
        }
        return hasScheme(address) && !uri.isEmpty() ? uri : null;
    }

    /** The display name before {@code <...>}, without quotes, or null when there is none. */
    public static String displayNameOf(String address) {
        int lt = address.indexOf('<');
        if (lt <= 0) return null;
        String name = address.substring(0, lt).trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.isEmpty() ? null : name;
    }

    private SipPeer lookup(String address) {
        List<SipPeer> peers = lookupAll(address);
        return peers.isEmpty() ? null : peers.get(peers.size() - 1);
    }

    private List<SipPeer> lookupAll(String address) {
        String user = userOf(address);
        String domain = domainOf(address);
        if (user == null || domain == null) return new ArrayList<>();
        synchronized (this) {
            List<SipPeer> peers = bindings.get(key(user, domain));
            return peers == null ? new ArrayList<>() : new ArrayList<>(peers);
        }
    }

    private static String key(String user, String domain) {
        return user + "@" + domain.toLowerCase(Locale.ROOT);
    }

    /** The URI inside {@code <...>} (or the whole text), without scheme, parameters and headers. */
    private static String uriOf(String address) {
        String uri = address.trim();
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            int gt = uri.indexOf('>', lt);
            uri = uri.substring(lt + 1, gt < 0 ? uri.length() : gt).trim();
        }
        if (hasScheme(uri)) {
            uri = uri.substring(uri.indexOf(':') + 1);
        }
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == ';' || c == '?') return uri.substring(0, i);
        }
        return uri;
    }

    private static boolean hasScheme(String address) {
        String uri = address.trim();
        int lt = uri.indexOf('<');
        if (lt >= 0) uri = uri.substring(lt + 1).trim();
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("sip:") || lower.startsWith("sips:");
    }
}
