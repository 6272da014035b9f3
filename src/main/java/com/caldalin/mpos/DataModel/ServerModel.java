package com.caldalin.mpos.DataModel;

/**
 * A POS server found on the LAN: the name it announces and the address the app loads.
 */
public class ServerModel {
	private String serverName;
	private String serverAddress;

	public ServerModel(String serverName, String serverAddress) {
		this.serverName = serverName;
		this.serverAddress = serverAddress;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerAddress() {
		return serverAddress;
	}
}
