/*
 * Collects messages in insertion order and prefixes each with a severity label and a running
 * number per severity, such as "Warn 2: ". Text already held is dropped. Each accepted message can
 * also be forwarded, without its label, to an optional DWELogger. The filtered getters pick
 * messages back out by their label prefix, and the print methods write them to standard output.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.util.Vector;

public class MetadataMessage {
	/**
	 * All messages, labelled or not, in the order they were accepted.
	 */
	Vector<String> mMessageCol;
    /**
     * These per-severity counters supply the numbers in the labels, and only
     * clearMessageCollection resets them.
     */
    private int mErrorCount;
    private int mWarningCount;
    private int mInfoCount;
    
	private DWELogger mCommonLogger;

    /**
     * Each label is used both as the stored prefix and as the filter key in the getters.
     */
    private static final String errorLabel = "Error";
    private static final String warningLabel = "Warn";
    private static final String infoLabel = "Info";
    
    public MetadataMessage() {
		initialize();
	}
    public MetadataMessage(DWELogger logger) {
		initialize();
		// initialize sets the logger to null, so the assignment has to come after it.
		mCommonLogger = logger;
	}

	void initialize() {
		// Initial capacity 4, growing by 4 elements at a time.
		mMessageCol = new Vector<String>(4, 4);
        mErrorCount = 0;
        mWarningCount = 0;
        mInfoCount = 0;
        mCommonLogger = null;
	}

	/**
	 * Stores the text as given, with no label, so it may not show up in any of the filtered views.
	 */
	void addMessage(String message) {
		if(this.containsMessage(message)){
			return;
		}
		
		this.mMessageCol.addElement(message);
	}

	/**
	 * Returns the live Vector, so a caller's changes alter this object's contents.
	 */
	public Vector<String> getMessageCollection() {
		return mMessageCol;
	}

    public void clearMessageCollection(){
        mMessageCol.removeAllElements();
        mErrorCount = 0;
        mWarningCount = 0;
        mInfoCount = 0;
    }
    
	public DWELogger getCommonLoggner() {
		return this.mCommonLogger;
	}
    
	public void setCommonLoggner(DWELogger logger) {
		 this.mCommonLogger = logger;
	}

    public void addErrorMessage(String message) {
		// The duplicate check runs before counting, so a repeated message uses up no number and is
		// not logged again. After "Error 1: X missing" is stored, adding "X missing" returns here.
		if(this.containsMessage(message)){
			return;
		}
		
        mErrorCount++;
        String label = errorLabel + " " + mErrorCount + ": ";
        this.addMessage(label + message);
        
		if (mCommonLogger != null){
			mCommonLogger.clError(message);
		}
    }

    public void addWarningMessage(String message) {
		if(this.containsMessage(message)){
			return;
		}
		
        mWarningCount++;
        String label = warningLabel + " " + mWarningCount + ": ";
        this.addMessage(label + message);
        
		if (mCommonLogger != null){
			mCommonLogger.clWarn(message);
		}
    }

    public void addInfoMessage(String message) {
		if(this.containsMessage(message)){
			return;
		}
		
        mInfoCount++;
        String label = infoLabel + " " + mInfoCount + ": ";
        this.addMessage(label + message);
        
		if (mCommonLogger != null){
			mCommonLogger.clInfo(message);
		}
    }
	
	public Vector<String> getErrorMessageCol(){
		Vector<String> array = new Vector<String>(4, 4);
		int size = mMessageCol.size();
		
		for(int i=0;i<size;i++){
			// indexOf equal to 0 means the message starts with the label, so "Error 3: ..."
			// matches. Unlabelled text that happens to begin with "Error" also matches.
			if(mMessageCol.get(i).indexOf(errorLabel) == 0)
				array.addElement(mMessageCol.get(i));
		}
		
		return array;
	}
	
	public Vector<String> getWarningMessageCol(){
		Vector<String> array = new Vector<String>(4, 4);
		int size = mMessageCol.size();
		
		for(int i=0;i<size;i++){
			if(mMessageCol.get(i).indexOf(warningLabel) == 0)
				array.addElement(mMessageCol.get(i));
		}
		
		return array;
	}

	public Vector<String> getInfoMessageCol(){
		Vector<String> array = new Vector<String>(4, 4);
		int size = mMessageCol.size();
		
		for(int i=0;i<size;i++){
			if(mMessageCol.get(i).indexOf(infoLabel) == 0)
				array.addElement(mMessageCol.get(i));
		}
		
		return array;
	}
	
	public Vector<String> getErrorAndWarningMessageCol(){
		Vector<String> array = new Vector<String>(4, 4);
		int size = mMessageCol.size();
		
		for(int i=0;i<size;i++){
			// Keeps errors and warnings interleaved in their original order, unlike
			// printMetadataMessage2, which prints them grouped.
			if(mMessageCol.get(i).indexOf(errorLabel) == 0
			   || mMessageCol.get(i).indexOf(warningLabel) == 0)
				array.addElement(mMessageCol.get(i));
		}
		
		return array;
	}

    public void printMetadataMessage() {
        String msg;
        Vector<String> list = this.getMessageCollection();

        int size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = list.get(i);
            
            System.out.println(msg);
        }
    }
    
    public void printMetadataErrorMessage() {
        String msg;
        Vector<String> list = this.getErrorMessageCol();
        
        int size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = list.get(i);

            System.out.println(msg);
        }
    }
    
    public void printMetadataErrorAndWarningMessage() {
        String msg;
        Vector list = this.getErrorAndWarningMessageCol();
        
        int size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = (String)list.get(i);

            System.out.println(msg);
        }
    } 
    
    void printMetadataMessage2() {
        String msg;
        Vector list = this.getErrorMessageCol();
        
        int size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = (String)list.get(i);

            System.out.println(msg);
        }
        
        list = this.getWarningMessageCol();
        
        size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = (String)list.get(i);

            System.out.println(msg);
        }
        
        list = this.getInfoMessageCol();
        
        size = list.size();
        
        for (int i = 0; i < size; i++) {
            msg = (String)list.get(i);

            System.out.println(msg);
        }
        
        return;
    }
    
    private boolean containsMessage(String msg){
    	for(int i = 0; i < mMessageCol.size(); i++){
    		String message = mMessageCol.get(i);
    		
    		// This is a substring test, so any stored message that contains msg counts as a match.
    		// Adding "X" after "Error 1: X missing" is therefore dropped.
    		if(message.contains(msg))
    			return true;
    	}
    	
    	return false;
    }
}
