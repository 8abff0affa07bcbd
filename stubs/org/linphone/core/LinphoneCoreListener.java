// Stand-in for the SIP engine: the callbacks a core delivers, all from inside LinphoneCore.iterate().
package org.linphone.core;

import java.nio.ByteBuffer;

public interface LinphoneCoreListener {

    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
                           LinphoneCore.RegistrationState state, String smessage);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);

    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);

    void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);

    void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

    void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);

    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);

    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);

    void displayStatus(LinphoneCore lc, String message);

    void displayMessage(LinphoneCore lc, String message);

    void displayWarning(LinphoneCore lc, String message);

    void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message,
                                        LinphoneContent content, int progress);

    void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content,
                          byte[] buffer, int size);

    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content,
                         ByteBuffer buffer, int size);

    void show(LinphoneCore lc);

    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms,
                             Object data);

    void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State new_call_state);

    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);

    void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);

    void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);

    void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);

    void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr,
                                          LinphoneChatMessage message);

    void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted,
                               String authenticationToken);

    void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);

    void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);

    void friendListCreated(LinphoneCore lc, LinphoneFriendList list);

    void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);

    void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo,
                                 LinphoneCore.AuthMethod method);

    void networkReachableChanged(LinphoneCore lc, boolean enable);

    void uploadProgressIndication(LinphoneCore lc, int offset, int total);

    void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);
}
