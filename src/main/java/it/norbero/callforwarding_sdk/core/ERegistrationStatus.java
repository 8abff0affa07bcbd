package it.norbero.callforwarding_sdk.core;

/**
 * NONE             = initial state for registrations.
 * IN_PROGRESS      = Registration is in progress.
 * OK               = Registration is successful.
 * CLEARED          = Unregistration succeeded.
 * FAILED           = Registration failed.
 * IncomingDisabled = Registration is reported with error, and CFWBEX is out of services. Caller will get busy tone as CFWBEX is out of services.
 */
public enum ERegistrationStatus {
    /**
     * Initial state for registrations.
     */
    None,

    /**
     * 	Registration is in progress.
     */
    Progress,

    /**
     * 	Registration is successful.
     */
    Ok,

    /**
     * Unregistration succeeded.
     */
    Cleared,

    /**
     * 	Registration failed.
     */
    Failed,

    /**
     * Registration is reported with error, and CFWBEX is out of services. Caller will get busy tone as CFWBEX is out of services.
     */
    IncomingDisabled
}
