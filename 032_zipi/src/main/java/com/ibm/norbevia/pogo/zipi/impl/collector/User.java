/*
 * Holds the first non-null username and passport seen across events; once either is set,
 * updateIdentity never overwrites it.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.ZipiEvent;

public class User {
													
	private String username;
	
	private String passport;

	public boolean hasUsername() {
		return username != null;
	}
	
	public boolean hasPassport() {
		return passport != null;
	}
	/**
	 * A null value from the event leaves the field unset, so a later event can still fill it.
	 */
	public void updateIdentity(ZipiEvent event) {		
		if(!hasUsername()) {
			username = event.getUsername();
		}
		
		if(!hasPassport()) {
			passport = event.getPassport();
		}		
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassport() {
		return passport;
	}	
}
