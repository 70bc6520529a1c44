package com.norbevia.xqe.data.providers.olap.rolap;

import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;
import java.util.Properties;

/**
 * ROLAP interface cannot be used at this time.  Only the skeleton of the interface
 * remains; querying is not implemented.
 */
public final class ROLAPDataProvider extends OLAPDataProviderBase
{

	private final static String DATAMEMBER_SUFFIX = ".DATAMEMBER]";
    private final static String AMPERSAND_SEPARATOR = "].&[";
	    
	/**
	 * @param instanceName Name of the provider/data source instance
	 * @param properties Provider data source custom properties
	 */
	public ROLAPDataProvider(String instanceName, Properties properties)
	{
		super(instanceName, properties);		
	}

	/**
	 * Nothing is held by this provider, so there is nothing to release.
	 */
	public void releaseImpl()
	{
	}	

	@Override
	public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments)
	{
	    // Both query overloads always throw, so no cube result set is ever produced.
	    throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "com.norbevia.xqe.data.providers.olap.rolap.ROLAPDataProvider.query(XDataContext, MDXQueryArguments)");
	}	
	
    /**
     * Returns a ROLAP metadata provider wrapped for tracing.
     */
    @Override
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments)
    {
    	IOLAPMetadataProvider metadataProvider = new ROLAPMetadataProvider(this, theQueryArguments);
    	// The ROLAP metadata provider is wrapped, so callers only receive the tracing decorator.
    	metadataProvider = new TracingOLAPMetadataProvider(metadataProvider, "ROLAP");
    	return metadataProvider;
    }

    public ICubeResultSet query(MDXQueryArguments theQueryArguments)
    {	
	    throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
					  "com.norbevia.xqe.data.providers.olap.rolap.ROLAPDataProvider.query(MDXQueryArguments)");
    }	


    /**
     * Not applicable; always returns null.
     */
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
            IExecutionEnvironment executionEnvironment)
    {
    	return null;
    }

    /**
     * Not applicable; always returns null.
     */
    public IConnectionFactory getConnectionFactory()
    {
    	return null;
    }

	@Override
	public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
	{
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public ConnectionParameters createConnectionParameters(IExecutionEnvironment env,
			MDXQueryArguments queryArgs) 
	{
		// Returns null, matching borrowConnection and getConnectionFactory, so no connection is
		// ever made.
		return null;
	}

    @Override 
	public String norbeviaUNToNativeUN(String providerType, IHierarchy hierarchy, 
			String norbeviaUN)
	{
        // only names ending with .DATAMEMBER] or containing ].&[ need conversion
    	if (!norbeviaUN.endsWith(DATAMEMBER_SUFFIX) && norbeviaUN.indexOf(AMPERSAND_SEPARATOR)<0)
    	{
    		return norbeviaUN;
    	}
		StringBuilder strBuf = new StringBuilder(norbeviaUN);
		// Drops the trailing ] and then the leading [, assuming the name is enclosed in brackets;
		// a name shorter than two characters would make the second delete fail.
		strBuf.deleteCharAt(strBuf.length()-1);				// delete the enclosing [ ]
        strBuf.deleteCharAt(0);
        // change ]] to ]
        int index = strBuf.indexOf("]]");        
        // Each ]] collapses to one ], and the search resumes at that same index so the kept ] is
        // not paired again. Example: "[a]]]]b.DATAMEMBER]" becomes "a]]b.DATAMEMBER".
        while (index != -1) {
        	strBuf.deleteCharAt(index);
        	
        	// After a delete at the final position there is nothing left to scan.
        	if (index >= strBuf.length()) {
        		break;
        	}
        	
        	index = strBuf.indexOf("]]", index);
        }
		
		return strBuf.toString();
	}
	
    @Override
	public String nativeUNToNorbeviaUN(String providerType, String nativeUN) 
	{		
    	if (nativeUN == null)
    	{
    		return null;
    	}   
    	String norbeviaMun = null;
    	int ampIndex = nativeUN.indexOf(AMPERSAND_SEPARATOR);
		// A name with no ].&[ that already ends in ] is taken as being in Norbevia form and is
		// returned unchanged.
		if (ampIndex<0	&& nativeUN.endsWith("]")) 
		{    		
			norbeviaMun = nativeUN;   // already norbevia format e.g. could be a leveluniquename
		}
		else
		{
			// enclose in [ ] and escape ] as ]]
	    	StringBuilder newUN = new StringBuilder();
			newUN.append("[");
			int len = nativeUN.length();
			// Every ] is doubled so the enclosing brackets stay unambiguous. Example: "a]b"
			// becomes "[a]]b]", which norbeviaUNToNativeUN turns back into "a]b" when it qualifies
			// for conversion.
			for (int i=0; i < len; i++)
			{
				char ch = nativeUN.charAt(i);
				newUN.append(ch);
				if (ch == "]".charAt(0))
				{
					newUN.append("]");
				}
			}
	 		newUN.append("]");
			norbeviaMun = newUN.toString();
		}
    	return norbeviaMun;
	}
}
