// Stand-in for the SIP engine: a type that only appears in listener callback signatures; this engine never produces one.
package org.linphone.core;

public interface LinphoneFriendList {
}
