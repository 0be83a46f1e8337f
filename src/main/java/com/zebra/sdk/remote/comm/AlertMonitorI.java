/*
 * Callback the portal calls over RMI when a printer raises an alert the caller registered for.
 */
package com.zebra.sdk.remote.comm;

import com.zebra.sdk.settings.AlertCondition;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AlertMonitorI extends Remote {

	/** Called with the printer id and the alert condition it raised. */
	void alertReceived(String printerId, AlertCondition condition) throws RemoteException;
}
