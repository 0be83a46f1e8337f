/*
 * Sets a printer's weblink server address. configure opens the connection, reads the two weblink
 * locations (weblink.ip.conn1/conn2.location), picks one by the address strategy and writes the
 * address there. A changed location takes effect only
 * after a restart, so the printer is then reset (device.reset) and the connection opened again.
 * Last it waits until the printer reports a connection to the server on that location
 * (weblink.ip.connN.num_connections above 0). Each step is reported to the updater; steps that
 * wait are reported again on every try. The waits can be changed with the system properties
 * weblink.reconnectTimeoutMs and weblink.verifyTimeoutMs.
 */
package com.zebra.sdk.weblink;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.util.internal.Sleeper;

public class WeblinkConfigurator {

	private static final long POLL_INTERVAL_MS = 1000;

	private static final long RECONNECT_TIMEOUT_MS = Long.getLong("weblink.reconnectTimeoutMs", 120000);

	private static final long VERIFY_TIMEOUT_MS = Long.getLong("weblink.verifyTimeoutMs", 120000);

	private Connection connection;

	private ConfigurationStatus status = ConfigurationStatus.IN_PROCESS;

	public WeblinkConfigurator(Connection connection) {
		this.connection = connection;
	}

	public ConfigurationStatus getStatus() {
		return status;
	}

	public void configure(String weblinkAddress, WeblinkAddressStrategy strategy, WeblinkConfigurationStateUpdater updater) throws ConnectionException, ZebraWeblinkException {
		status = ConfigurationStatus.IN_PROCESS;
		try {
			updater.updateState(WeblinkConfigurationState.ConnectToPrinter);
			connection.open();

			updater.updateState(WeblinkConfigurationState.GetSettings);
			String location1 = SGD.GET(locationSetting(1), connection).trim();
			String location2 = SGD.GET(locationSetting(2), connection).trim();
			int location = selectLocation(strategy, weblinkAddress, location1, location2);
			String current = location == 1 ? location1 : location2;
			updater.progressUpdate(String.format("Using weblink location %d (currently \"%s\")", location, current));

			// The printer uses a new location only after it restarts.
			if (!weblinkAddress.equals(current)) {
				updater.updateState(WeblinkConfigurationState.ConfigureWeblink);
				SGD.SET(locationSetting(location), weblinkAddress, connection);

				updater.updateState(WeblinkConfigurationState.RestartPrinter);
				SGD.DO("device.reset", "", connection);
				connection.close();
				reconnect(updater);
			}

			verifyConnection(location, weblinkAddress, updater);

			status = ConfigurationStatus.SUCCESSFULLY_COMPLETED;
			updater.updateState(WeblinkConfigurationState.VerifyWeblinkConnection);
		} finally {
			if (status != ConfigurationStatus.SUCCESSFULLY_COMPLETED) {
				status = ConfigurationStatus.FAILED;
			}
			connection.close();
		}
	}

	private static String locationSetting(int location) {
		return "weblink.ip.conn" + location + ".location";
	}

	private static int selectLocation(WeblinkAddressStrategy strategy, String weblinkAddress, String location1, String location2) throws ZebraWeblinkException {
		if (strategy == WeblinkAddressStrategy.FORCE_CONNECTION_1) {
			return 1;
		}
		if (strategy == WeblinkAddressStrategy.FORCE_CONNECTION_2) {
			return 2;
		}
		// Auto-select keeps a location that already holds the address, else takes the first free one.
		if (weblinkAddress.equals(location1)) {
			return 1;
		}
		if (weblinkAddress.equals(location2)) {
			return 2;
		}
		if (location1.isEmpty()) {
			return 1;
		}
		if (location2.isEmpty()) {
			return 2;
		}
		throw new ZebraWeblinkException(String.format("Both weblink locations are in use (1: %s, 2: %s); force location 1 or 2 to replace one", location1, location2));
	}

	private void reconnect(WeblinkConfigurationStateUpdater updater) throws ConnectionException {
		long end = System.currentTimeMillis() + RECONNECT_TIMEOUT_MS;
		while (true) {
			updater.updateState(WeblinkConfigurationState.ReconnectToPrinter);
			Sleeper.sleep(POLL_INTERVAL_MS);
			try {
				connection.open();
				return;
			} catch (ConnectionException e) {
				if (System.currentTimeMillis() > end) {
					throw new ConnectionException("Could not reconnect to the printer after its restart: " + e.getMessage(), e);
				}
			}
		}
	}

	private void verifyConnection(int location, String weblinkAddress, WeblinkConfigurationStateUpdater updater) throws ConnectionException, ZebraWeblinkException {
		String setting = "weblink.ip.conn" + location + ".num_connections";
		long end = System.currentTimeMillis() + VERIFY_TIMEOUT_MS;
		while (true) {
			updater.updateState(WeblinkConfigurationState.VerifyWeblinkConnection);
			String connections = SGD.GET(setting, connection).trim();
			updater.progressUpdate(setting + " = " + connections);
			if (connections.matches("\\d+") && Integer.parseInt(connections) > 0) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new ZebraWeblinkException(String.format("The printer did not connect to the weblink server %s within %d seconds", weblinkAddress, VERIFY_TIMEOUT_MS / 1000));
			}
			Sleeper.sleep(POLL_INTERVAL_MS);
		}
	}
}
