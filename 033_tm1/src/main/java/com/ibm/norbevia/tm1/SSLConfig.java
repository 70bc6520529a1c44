/*
 * Native SSL settings built by createSSLConfig from a certificate, a key and a server address;
 * every getter reads from native code.
 */
package com.ibm.norbevia.tm1;

public class SSLConfig extends Peer
{
	protected SSLConfig(long nHandle)
	{
		super(nHandle);
	}

	static public native SSLConfig createSSLConfig(String strCert, String strKey, String strServerAddress);

	public native String getCertificateAuthority();

	public native String getCertificateID();

	public native String getCertificateRevocationList();
}
