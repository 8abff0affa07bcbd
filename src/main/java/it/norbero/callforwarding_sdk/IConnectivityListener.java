/*
 * Connection-change callback with no arguments, so it carries no details.
 */
package it.norbero.callforwarding_sdk;

public interface IConnectivityListener {
	public void connectionChanged();
}
