/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a Windows (SMB) session
 * (port 445); only this machine can be reached (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class WindowsProtocol extends BaseProtocol {

	public WindowsProtocol(String user, byte[] password, String host) {
		super(user, password, host, 445);
	}

	private SMBTransportType smbTransportType = SMBTransportType.WINDOWS_NATIVE_SMB;

	public void setSMBTransportType(SMBTransportType type) {
		smbTransportType = type;
	}

	public SMBTransportType getSMBTransportType() {
		return smbTransportType;
	}
}
