package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is for collecting nags. Nags are messages which may not create the exception, but they could
 * be valuable to log
 */
public class NagCollector {
	
	private List<Nag> mNags;
	private boolean isIPFLoggingEnabled;
	XQELogger nagLogger;

	public NagCollector () {
		mNags = new ArrayList<Nag>();
		isIPFLoggingEnabled = false;
		nagLogger = null;
		// The logger is kept only when it is on, so nagLogger is non-null exactly when
		// isIPFLoggingEnabled is true.
		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Nag", LogLevel.INFO); 
		if(logger != null ) {
			isIPFLoggingEnabled = logger.isOn();
			if (isIPFLoggingEnabled) {
				nagLogger = logger;
			}
		}
	}
	
	/**	
	 * Add 	nag to the collector. Subquery nags are always added; other nags
	 * 		only if no nag with the same message exists in the collector.
	 * 
	 * @param Nag nag - the Nag to add
	 * @return boolean - true if added successfully else false
	 */
	public boolean addNag(Nag nag) {

		// Subquery nags skip the duplicate check, so several with identical messages can be
		// collected and each is logged.
		if (nag.getType() == Nag.NagType.SUBQUERY) {
			mNags.add(nag);
			if (isIPFLoggingEnabled){
				nagLogger.log(nag.getMessage());
			}
			return true;
		}
		
		boolean found = false;
		
		// Duplicates are detected by message text alone, regardless of type; a nag without
		// message text, such as an exception nag, is never taken for a duplicate.
		for(Nag iNag : mNags) {
			if(nag.getMessage() != null && nag.getMessage().equals(iNag.getMessage())) {
				found = true;
				break;
			}
		}
			
		if(!found ) {
			mNags.add(nag);
			if (isIPFLoggingEnabled){
				nagLogger.log(nag.getMessage());
			}
		}

		// True means the nag was stored (and logged if enabled); false means an equal message was
		// already present.
		return !found;
	}
	
	/**
	 * @return a list of ALL the nag messages in the NagCollector including subquery types
	 */
	public List<Nag> getNagMessages() {
		// Returns the live internal list, so changes by the caller alter the collector's contents.
		return mNags;
	}
	
	/**
	 * Get only those nag of a specified type
	 * @param NagType type - the requested type to filter by
	 * @return List<Nag> list of Nags filtered only by that type
	 */
	public List<Nag> getNagOfType(Nag.NagType type) {
		
		List<Nag> listOfNagOfType = new ArrayList<Nag>();
		
		for(Nag nag : mNags) {
			if (nag.getType() == type) {
				listOfNagOfType.add(nag);
			}
		}
		
		return listOfNagOfType;
	}
	
	/*
	 * 
	 * @return a list of Nags of a specified subquery type
	 */
	public List<Nag> getNagOfSubqueryType(NagSubquery.NagSubqueryType type) {
		
		List<Nag> listOfNagOfType = new ArrayList<Nag>();
		
		for(Nag nag : mNags) {
			// The cast relies on every SUBQUERY-typed nag being a NagSubquery; checking the type
			// first keeps other nags from reaching it.
			if ((nag.getType() == Nag.NagType.SUBQUERY) && (((NagSubquery)nag).getNagSubQueryType().equals(type))) {
				listOfNagOfType.add(nag);
			}
		}
		
		return listOfNagOfType;
	}
	

	public boolean isIPFLoggingEnabled(){
		return isIPFLoggingEnabled;
	}
}
