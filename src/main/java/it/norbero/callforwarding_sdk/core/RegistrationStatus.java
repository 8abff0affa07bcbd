/*
 * Translates a Linphone registration state into ERegistrationStatus. The four listed states map by
 * name without their Registration prefix; any other state, including null, gives None, so
 * IncomingDisabled is never produced here.
 */
package it.norbero.callforwarding_sdk.core;

import org.linphone.core.LinphoneCore;

/**
 * Maps Linphone registration states to ERegistrationStatus.
 */
public class RegistrationStatus {
    public static ERegistrationStatus valueOf(LinphoneCore.RegistrationState state) {
        if (state == LinphoneCore.RegistrationState.RegistrationCleared) return ERegistrationStatus.Cleared;
        if (state == LinphoneCore.RegistrationState.RegistrationFailed) return ERegistrationStatus.Failed;
        if (state == LinphoneCore.RegistrationState.RegistrationProgress) return ERegistrationStatus.Progress;
        if (state == LinphoneCore.RegistrationState.RegistrationOk) return ERegistrationStatus.Ok;
        return ERegistrationStatus.None;
    }
}
