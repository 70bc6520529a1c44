/*
 * Queries the content manager at a connection path for data source signons and turns each into a
 * MFWContentHelper.SignonRecord with name, search path and credentials. queryForSignon builds a
 * header and port, requests those three properties, and keeps each DataSourceSignon result that
 * has at least one of them. It returns the records as an array, or null when none qualify. Every
 * throwable raised along the way, runtime ones included, is wrapped in a CCLRuntimeException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DataSourceSignon;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.mfw4j.utilities.MFWContentHelper;

import java.util.ArrayList;
import java.util.List;

public class RetrieveConnectionSignonCommand extends AxisSoapCommand 
{
	public RetrieveConnectionSignonCommand(
		String passport, 
		String contentLocale,
		String productLocale, 
		BiBusHeader bibusHeader)
	{
		super (contentLocale, productLocale, passport, bibusHeader);
	}
    
	public MFWContentHelper.SignonRecord[] queryForSignon(String cmConnectionPath)
	{       	
	    try
	    {        			
			BiBusHeader header = buildSimpleHeader();
			ContentManagerService_PortType port = getContentManagerServicePort(header);
			
			SearchPathMultipleObject	smo = new SearchPathMultipleObject(cmConnectionPath);
	        // These three properties are the ones copied into each record below.
	        PropEnum props[] = new PropEnum[3];
	        props[0] = PropEnum.defaultName;
	        props[1] = PropEnum.searchPath;
	        props[2] = PropEnum.credentials;
	                
			BaseClass[]	results = 
							port.query(smo,props, null, null);
	    
			List<MFWContentHelper.SignonRecord>	res = new ArrayList<MFWContentHelper.SignonRecord>();
			
			for (int idx=0; idx<results.length; idx++)
			{
			    // Results that are null or of another type are skipped.
			    if ((results[idx] != null) && (results[idx] instanceof DataSourceSignon))
			    {
				    DataSourceSignon aSignon = (DataSourceSignon)results[idx];
				    // A signon is kept when at least one property is present; missing ones become
				    // null fields in the record, so callers must handle partial records.
				    if ((aSignon != null) && 
				        (aSignon.getDefaultName() != null || aSignon.getCredentials() != null || aSignon.getSearchPath() != null))
				    {
				    	    String signonName = (aSignon.getDefaultName() != null ? aSignon.getDefaultName().getValue() : null);
						String signonPath = (aSignon.getSearchPath() != null ? aSignon.getSearchPath().getValue() : null);
						String signonCred = (aSignon.getCredentials() != null ? aSignon.getCredentials().getValue() : null);
						res.add(new MFWContentHelper.SignonRecord(signonName, signonPath, signonCred));
				    }
			    }
			}
			
			// An empty result gives null rather than a zero-length array.
			if (res.size() > 0)
			{
					MFWContentHelper.SignonRecord[] out = new MFWContentHelper.SignonRecord[res.size()];
					return res.toArray(out); 
			}
	    }
	    catch(Throwable se)
	    {
			throw new CCLRuntimeException(se, se.getMessage()); 
	    }
      
	    return null;
	}
}
