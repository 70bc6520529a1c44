/*
 * Runtime-node exception that always reports the same fixed fault code and wraps itself in a bus
 * fault envelope built from that code and the inherited fault string. The constructors only pass
 * message keys, parameters and causes to the superclass.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.IMessageKey;

import java.io.IOException;

public class MAObjectNotExistException extends MAXNodeRuntimeException 
{

	private static final long serialVersionUID = 0L;
	
	public MAObjectNotExistException()
	{
		super();
	}
	
	public MAObjectNotExistException( IMessageKey.Param0 key )
	{
		super( key );
	}
	
	public MAObjectNotExistException( IMessageKey.Param0 key, Throwable cause )
	{
		super( key, cause );
	}
	
	public MAObjectNotExistException( IMessageKey.Param1 key, String p1)
	{
		super( key, p1 );
	}
	
	public MAObjectNotExistException( IMessageKey.Param1 key, Throwable cause, String p1 )
	{
		super( key, cause, p1 );
	}

	public String getFaultCode() 
	{
		return "QF-6000029";
	}

	public BIBusEnvelope getFaultEnvelope() 
	{
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        faultEnvelope.createFaultElement(this.getFaultCode(), this.getFaultString());
        return faultEnvelope;
	}

	public Fault getFault() {
		return getFaultFromEnvelope();
	}

	public String getResult() {
		
		// Each call builds a fresh envelope. If serializing it fails with an IOException, the
		// result becomes an empty string rather than the error being passed on.
		BIBusEnvelope envelope = getFaultEnvelope();
		String sResult = new String();
		try {
			sResult = envelope.getAsString();
		} catch (IOException e) {
			sResult = "";
		}
		return sResult;
	}
}
