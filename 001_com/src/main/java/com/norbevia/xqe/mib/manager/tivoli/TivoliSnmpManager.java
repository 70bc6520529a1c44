/*
 * Implements ISnmpManager over one SnmpSession, with MIB metadata loaded from two bundled files to
 * resolve names and value types. initialize loads the MIBs and opens the session, and the create
 * methods build OIDs, bindings and lists tied to that metadata. sendRequest and walkTree send PDUs
 * on the session and restart it when a request times out. Every method that uses the session holds
 * the write lock of sessionLock, so requests, walks and reinitialization run one at a time.
 * Responses replace lastError, which getLastError returns.
 */
package com.norbevia.xqe.mib.manager.tivoli;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.manager.ISnmpError;
import com.norbevia.xqe.mib.manager.ISnmpManager;
import com.norbevia.xqe.mib.manager.ISnmpOid;
import com.norbevia.xqe.mib.manager.ISnmpVarBind;
import com.norbevia.xqe.mib.manager.ISnmpVarBindList;
import com.syrerio.snmp.SnmpAPI;
import com.syrerio.snmp.SnmpPDU;
import com.syrerio.snmp.SnmpSession;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.metadata.EBCDICorASCII_CharStream;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibParser;
import com.syrerio.virtagent.common.MibTranslator;

import java.io.InputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TivoliSnmpManager implements ISnmpManager 
{
	private static final int SNMP_PORT = 8097;

	private SnmpSession session = null;
	/**
	 * Fair lock of which only the write side is used, so all access to session and requestId is
	 * serialized.
	 */
	private ReadWriteLock sessionLock = new ReentrantReadWriteLock(true);
	private MibMetadata metadata = null;
	
	public static final String XQE_MIB_FILE = "/com/norbevia/xqe/mib/xqe-mib.txt";
	public static final String SNMPV2_TC_FILE = "/com/norbevia/xqe/mib/SNMPv2-TC.txt";
	private static final int DEFAULT_TIMEOUT = 1000;

	public TivoliSnmpManager() 
	{
		initialize("localhost", SNMP_PORT, DEFAULT_TIMEOUT);
	}
	
	public TivoliSnmpManager(String host, int port, int timeout) 
	{
		initialize(host, port, timeout);
	}
	
	public void initialize(String host, int port, int timeout)
	{
		try {
			sessionLock.writeLock().lockInterruptibly();
			MibParser parser = new MibParser(new EBCDICorASCII_CharStream(System.in, 0, 0));
	
	        InputStream snmpv2Mib = getClass().getResourceAsStream(SNMPV2_TC_FILE);
	        InputStream xqeMib = getClass().getResourceAsStream(XQE_MIB_FILE);
	
	        parser.parseStream(snmpv2Mib);
	        parser.parseStream(xqeMib);
	
	        // Metadata is taken only after both files have been parsed, and imports are then
	        // resolved across them.
	        metadata = parser.getMetadata();
	        metadata.resolveImports();
	
	        SnmpAPI.initialize(-1);
	
			// restartSession later reads these community names, together with the host, port and
			// timeout, back from the session to reopen it.
			session = SnmpSession.open(host, "public", "private", 3, timeout, port);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
		finally {
			sessionLock.writeLock().unlock();
		}
	}
	
	public void finalize()
	{
		session.close();
	}
	
	public ISnmpVarBind createVarBind() 
	{
		return new TivoliSnmpVarBind(metadata);
	}

	public ISnmpVarBind createVarBind(String var) 
	{
		return new TivoliSnmpVarBind(metadata, var);
	}

	public ISnmpVarBind createVarBind(ISnmpOid oid) 
	{
		return new TivoliSnmpVarBind(metadata, oid);
	}

	public ISnmpVarBind createVarBind(ISnmpOid oid, String value)
	{
		// The OID is set before the value because setValue looks up the MIB type from the
		// binding's OID.
		ISnmpVarBind var = createVarBind(oid);
		var.setValue(value);
		return var;
	}
	
	public ISnmpVarBind createVarBind(ISnmpOid oid, Integer value)
	{
		ISnmpVarBind var = createVarBind(oid);
		// An Integer argument binds to setValue(Object), which converts the value through its
		// string form.
		var.setValue(value);
		return var;
	}

	public ISnmpVarBindList createVarBindList() 
	{
		return new TivoliSnmpVarBindList(metadata);
	}

	public ISnmpOid createOid() 
	{
		return new TivoliSnmpOid();
	}

	public ISnmpOid createOid(String varName) 
	{
		OID oid = null;
		// Text that is not a numeric OID raises NumberFormatException and is then resolved as a
		// MIB name through the metadata.
		try {
			oid = new OID(varName);
		}
		catch (NumberFormatException nfe)
		{
			oid = MibTranslator.getOidFromName(metadata, varName);
		}

		return new TivoliSnmpOid(oid);
	}
	
	public ISnmpOid createOid(long[] oidArray) 
	{
		return new TivoliSnmpOid(new OID(oidArray));		
	}

	/**
	 * Advanced on every PDU sent, retries included, and changed only while the write lock is held.
	 */
	private int requestId = 0;
	/**
	 * Sends vars as one PDU of the given type, trying up to three times. A timeout restarts the
	 * session and tries again, and any other nonzero status returns null. Success returns a new
	 * list wrapping each response binding. Three timeouts in a row also return null. Each element
	 * of vars must be a TivoliSnmpVarBind, because its raw binding is added to the PDU.
	 */
	private ISnmpVarBindList sendRequest(ISnmpVarBindList vars, int pduType)
	{
		try {
			sessionLock.writeLock().lockInterruptibly();
		
			for (int retry = 0; retry < 3; retry++)
			{
				SnmpPDU pdu = session.makePDU();
				pdu.operation = pduType;
				pdu.set_request_id(requestId++);
	
				// add the vars to the PDU
				for (int i = 0; i < vars.size(); i++)
					pdu.addVarBind(((TivoliSnmpVarBind)vars.get(i)).var);
	
				SnmpPDU rsp = session.send(pdu);
				// Set before the status is checked, so after a success getLastError gives an error
				// whose getErrorOid is null.
				lastError = new TivoliSnmpError(rsp);
	
				if (rsp.errorStatus == SnmpAPI.SNMP_ERR_TIMEOUT) {
					restartSession();
					continue;
				}
				else if (rsp.errorStatus != 0)
					return null;
	
				TivoliSnmpVarBindList vbl = new TivoliSnmpVarBindList(metadata);
				for (int i = 0; i < rsp.varBindListSize(); i++)
					vbl.addVarBind(new TivoliSnmpVarBind(metadata, rsp.varBindAt(i)));
	
				return vbl;
			}
	
			// At this point just give up
			return null;
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
		finally {
			sessionLock.writeLock().unlock();
		}
	}

	public ISnmpVarBindList sendGetRequest(ISnmpVarBindList vars) 
	{
		return sendRequest(vars, 0);
	}

	public ISnmpVarBindList sendGetNextRequest(ISnmpVarBindList vars) 
	{
		return sendRequest(vars, 1);
	}

	public ISnmpVarBindList sendSetRequest(ISnmpVarBindList vars) 
	{
		return sendRequest(vars, 3);
	}

	/**
	 * Reopens the session with the settings read from the old one, reinitializing SnmpAPI as
	 * initialize does. If that fails, it throws a RuntimeException that names the host and port.
	 */
	private void restartSession()
	{
		String host = session.getIpAddress();
        int timeout = session.getTimeout();
		int port = session.getRemotePort();
		String getCommunity = session.getCommName();
		String setCommunity = session.getSetCommName();
		
		session.close();
		session = null;
		System.gc();

		try
		{
			SnmpAPI.initialize(-1);
			session = SnmpSession.open(host, getCommunity, setCommunity, 3, timeout, port);
		}
		catch (Exception e)
		{
			String errorString = "host=" + host + " port=" +  port;
			throw new RuntimeException(errorString, e);
		}
	}
	
    /**
     * Collects the bindings under oid through chained GETNEXT requests. Example: starting from
     * 1.3.6.1.4, a reply of 1.3.6.1.4.1.2 is kept and becomes the next request, while a reply of
     * 1.3.6.1.5 is dropped and ends the walk. An error status stops the walk early and returns
     * what was gathered so far.
     */
    public ISnmpVarBindList walkTree(ISnmpOid oid)
    {
		try {
			sessionLock.writeLock().lockInterruptibly();
		
			OID startOid = ((TivoliSnmpOid)oid).oid;
	
	        TivoliSnmpVarBindList vblRsp = new TivoliSnmpVarBindList(metadata);
	
	        SnmpPDU get = session.makePDU();
	        get.operation = SnmpPDU.GETNEXT;
	        get.set_request_id(requestId++);
	        get.addVarBind(startOid);
	
	        boolean done = false;
	        // Counts timeouts over the whole walk and is never reset after a successful reply.
	        int retry = 0;
	
	        while (!done) 
	        {
	            SnmpPDU rsp = session.send(get);
	            if (rsp.errorStatus == SnmpAPI.SNMP_ERR_TIMEOUT)
	            {
	            	retry++;
	            	// The same get PDU is resent on the new session, keeping its existing request
	            	// id.
	            	restartSession();
	            	// On the third timeout, control falls through to the error record and the
	            	// status check below.
	            	if (retry < 3)
	            		continue;
	            }
	                
	            lastError = new TivoliSnmpError(rsp);
	            if (rsp.errorStatus != 0)
	                break;
	
	            for (int i = 0; i < rsp.varBindListSize(); i++)
	                if (rsp.varBindAt(i).getOID().startsWith(startOid))
	                    vblRsp.addVarBind(new TivoliSnmpVarBind(metadata, rsp.varBindAt(i)));
	
	            // continue the walk...
	            OID rspOID = rsp.varBindAt(0).getOID();
	            // Stops once the returned OID leaves the subtree; that last binding is not
	            // added to the result.
	            if(rspOID.startsWith(startOid))  
	            {
	                // Reusing the response as the next request makes GETNEXT continue from the
	                // OIDs just returned.
	                get = rsp;
	                get.operation = SnmpPDU.GETNEXT;
	            }
	            else
	                done = true;
	        }
	
	        return vblRsp;
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
		finally {
			sessionLock.writeLock().unlock();
		}
    }
    
    public ISnmpVarBindList walkTree(ISnmpVarBindList vars, ISnmpOid endOid)
    {
    	return null;
    }

    private ISnmpError lastError = null;
    
	public ISnmpError getLastError()
	{
		return lastError;
	}
}
