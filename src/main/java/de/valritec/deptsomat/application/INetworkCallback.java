/*
 * Receives a Message once a network task has finished.
 */
package de.valritec.deptsomat.application;

public interface INetworkCallback {

	void onTaskReceived(Message message);
}
