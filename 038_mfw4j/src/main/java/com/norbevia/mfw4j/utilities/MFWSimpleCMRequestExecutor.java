/*
 * Holds an envelope and a passport for content manager commands and runs each Runnable directly on
 * the calling thread. Results set inside are therefore visible as soon as execute returns.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

public class MFWSimpleCMRequestExecutor implements IMFWCMRequestExecutor {

	private BIBusEnvelope mEnvelope;
	private String mPassport;
	
	public MFWSimpleCMRequestExecutor(BIBusEnvelope envelope, String passport) {
		mEnvelope = envelope;
		mPassport = passport;
	}
	
	@Override
	public BIBusEnvelope getEnvelope() {
		return mEnvelope;
	}
	
	@Override
	public Element getHeader() {
		return mEnvelope.getHeader();
	}
	
	@Override
	public String getPassport() {
		return mPassport;
	}

	@Override
	public void setPassport(String passport) {
		mPassport = passport;
	}

	@Override
	public void execute(Runnable operations) {
		operations.run();
	}
}
