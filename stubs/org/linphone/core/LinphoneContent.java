// Stand-in for the SIP engine: a body carried by events and INFO requests; this engine never produces one.
package org.linphone.core;

/**
 * Only three getters here; liblinphone's has more.
 */
public interface LinphoneContent {

    String getType();

    String getSubtype();

    String getDataAsString();
}
