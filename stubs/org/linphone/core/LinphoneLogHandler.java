// Stand-in for the SIP engine: receiver of the engine's log lines (see LinphoneCoreFactory.setLogHandler).
package org.linphone.core;

public interface LinphoneLogHandler {

    /** level: 1 debug, 2 trace, 4 message, 8 warning, 16 error, 32 fatal. */
    void log(String domain, int level, String tag, String message, Throwable e);
}
