package it.norbero.callforwarding_sdk;

/**
 * Interface for a generic listener. To be implemented by any class that need to subscribe to 
 * specific state changes.
 */
public interface IListenerBase {}
