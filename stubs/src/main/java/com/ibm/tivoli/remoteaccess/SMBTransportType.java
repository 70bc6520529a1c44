/*
 * Stand-in for IBM's remote access library (not served by Maven Central): how a Windows session
 * reaches the host's file shares.
 */
package com.ibm.tivoli.remoteaccess;

public enum SMBTransportType {
	WINDOWS_NATIVE_SMB, JCIFS
}
