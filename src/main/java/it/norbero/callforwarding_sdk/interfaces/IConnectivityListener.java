/*
 * Single callback signalling a connectivity change, with no detail about the new state.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IConnectivityListener {

	void connectionChanged();

}
