package it.norbero.callforwarding_sdk.core;

/**
 * Available states for LinphoneCall class.
 */
public enum ECallStatus {
    /**
     * Initial state
     */
    Idle,

    /**
     * Incoming call received
     */
    IncomingReceived,

    /**
     * Outgoing call is about to be sent
     */
    OutgoingInit,

    /**
     * Outgoing call is in progress
     */
    OutgoingProgress,

    /**
     * Outgoing call is ringing at remote party
     */
    OutgoingRinging,

    /**
     * Outgoing call is proposed early media
     */
    OutgoingEarlyMedia,

    /**
     * Connected, call is answered
     */
    Connected,

    /**
     * The media streams are established and running
     */
    StreamsRunning,

    /**
     * Pausing the current call
     */
    Pausing,

    /**
     * The current call is paused
     */
    Paused,

    /**
     * Resuming the current call
     */
    Resuming,

    /**
     * The call is being refered
     */
    Refered,

    /**
     * An error occurred on the current call
     */
    Error,

    /**
     * The call has ended
     */
    CallEnd,

    /**
     * The call is paused remotely
     */
    PausedByRemote,

    /**
     * The call's parameters are updated for example when video is asked by remote
     */
    UpdatedByRemote,

    /**
     * We are proposing early media to an incoming call
     */
    IncomingEarlyMedia,

    /**
     * We have initiated a call update
     */
    Updating,

    /**
     * The call object is now released
     */
    Released,

    /**
     * The call is updated by remote while not yet answered (SIP UPDATE in early dialog received)
     */
    EarlyUpdatedByRemote,

    /**
     * We are updating the call while not yet answered (SIP UPDATE in early dialog sent)
     */
    EarlyUpdating;
}
