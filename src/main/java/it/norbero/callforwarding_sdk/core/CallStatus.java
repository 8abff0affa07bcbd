/*
 * Translates a Linphone call state into the SDK's ECallStatus by comparing it with each known
 * state in turn. Most states map to the constant of the same name, while CallUpdatedByRemote,
 * CallIncomingEarlyMedia, CallUpdating and CallReleased drop their Call prefix. Because no state
 * maps to them, EarlyUpdatedByRemote and EarlyUpdating are never returned.
 */
package it.norbero.callforwarding_sdk.core;

import org.linphone.core.LinphoneCall;

/**
 * Maps Linphone call states to ECallStatus.
 */
public class CallStatus {
    public static ECallStatus valueOf(LinphoneCall.State state) {
        if (state == LinphoneCall.State.Idle) return ECallStatus.Idle;
        if (state == LinphoneCall.State.IncomingReceived) return ECallStatus.IncomingReceived;
        if (state == LinphoneCall.State.OutgoingInit) return ECallStatus.OutgoingInit;
        if (state == LinphoneCall.State.OutgoingProgress) return ECallStatus.OutgoingProgress;
        if (state == LinphoneCall.State.OutgoingRinging) return ECallStatus.OutgoingRinging;
        if (state == LinphoneCall.State.OutgoingEarlyMedia) return ECallStatus.OutgoingEarlyMedia;
        if (state == LinphoneCall.State.Connected) return ECallStatus.Connected;
        if (state == LinphoneCall.State.StreamsRunning) return ECallStatus.StreamsRunning;
        if (state == LinphoneCall.State.Pausing) return ECallStatus.Pausing;
        if (state == LinphoneCall.State.Paused) return ECallStatus.Paused;
        if (state == LinphoneCall.State.Resuming) return ECallStatus.Resuming;
        if (state == LinphoneCall.State.Refered) return ECallStatus.Refered;
        if (state == LinphoneCall.State.Error) return ECallStatus.Error;
        if (state == LinphoneCall.State.CallEnd) return ECallStatus.CallEnd;
        if (state == LinphoneCall.State.PausedByRemote) return ECallStatus.PausedByRemote;
        if (state == LinphoneCall.State.CallUpdatedByRemote) return ECallStatus.UpdatedByRemote;
        if (state == LinphoneCall.State.CallIncomingEarlyMedia) return ECallStatus.IncomingEarlyMedia;
        if (state == LinphoneCall.State.CallUpdating) return ECallStatus.Updating;
        if (state == LinphoneCall.State.CallReleased) return ECallStatus.Released;
        // Reached for null and for any Linphone state without a branch above; callers cannot tell
        // this from a real Idle state.
        return ECallStatus.Idle;
    }
}
