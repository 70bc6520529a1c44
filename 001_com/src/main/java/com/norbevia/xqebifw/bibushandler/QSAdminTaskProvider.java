package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;

import org.dom4j.Element;

/**
 * Represents a basic QS Admintask.
 * 
 * 
 */
public abstract class QSAdminTaskProvider
{
	/**
	 * Options of the command.
	 */
	protected Element options;
	

	/**
	 * Constructor
	 * 
	 * @param opt the task options
	 */
	public QSAdminTaskProvider(Element opt)
	{
		// The options element is kept by reference, so subclasses see any later changes made to
		// it.
		this.options = opt;
	}
	
	/**
	 * Execute the task, encapsulated in a BITask object.
	 * 
	 * @param request the BIBusEnvelope with the BITask details
	 * @return the response BI Bus Envelope
	 */
	public abstract ResponseAdapter execute(BIBusEnvelope request) throws XQEException;
}
