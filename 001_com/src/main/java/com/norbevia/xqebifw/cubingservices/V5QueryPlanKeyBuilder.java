package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.util.io.ByteBufferOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * V5QueryPlanKeyBuilder builds a unique key based on the values found in specific XML tags. That is
 * <property/>, <querySet/> or <retrieveDataset/>. That re-usable query plan key is returned via a call to 
 * getPlanKey(). 
 * V5QueryPlanKeyBuilder is a filtered input stream, that keeps the XML bytes read from the wrapped input stream
 * so the plan key can be built from them.
 *
 */
public class V5QueryPlanKeyBuilder extends FilterInputStream 
{
    private static final String ENCODING_NAME = "UTF-8";

	private static final String GT = ">";

	private static final String LT = "<";
	private static final String LT_END = "</";
	private static final String QUERY_SET_BEGIN = "<querySet";
	private static final String QUERY_SET_END = "</querySet>";
	private static final String PROPERTY_BEGIN = "<property";
	private static final String RETRIEVEDATASET_BEGIN = "<retrieveDataset";
	private static final String ELEMENT_END = "/>";
	
	private ByteBufferOutputStream buff = new ByteBufferOutputStream();
	private String planKeyString = null;

	public V5QueryPlanKeyBuilder(InputStream bis) 
    {
		super(bis);
	}
	
	  	/** 
	  	 * Get the information in the XML representing the plan key
	  	 * @return the plan key. Null if there is no key 
	  	 */
		public String getPlanKey()
		{
		   	// The key is built once from the bytes read so far; bytes read after the first call do
		   	// not change it.
		   	if ( planKeyString == null)
		    {
		       	planKeyString = buildPlanKey();
		    }
			// An empty key means no complete querySet element was found, and callers get null.
			if (planKeyString.length()>0)
			{
				return planKeyString;
			}
			return null;
			
		}

		private String buildPlanKey()
		{
			StringBuilder planKeyBuff = new StringBuilder();
			try 
	      	{
	    		// Decodes the whole captured byte buffer as UTF-8 text.
	    		planKeyBuff.append(new String(buff.getBuf(),ENCODING_NAME));
	      	} catch (UnsupportedEncodingException e) {
	    	  return "";
			}
	      	// The key is the querySet element, then each property element, then each
	      	// retrieveDataset element, in document order within each group.
	      	int querySetStart  = planKeyBuff.indexOf(QUERY_SET_BEGIN);
	      	if (querySetStart < 0 ) 
	      	{
	      		return "";
	      	}
	      	
	      	int querySetEnd  = planKeyBuff.indexOf(QUERY_SET_END,querySetStart + QUERY_SET_BEGIN.length());
	      	if (querySetEnd < 0 )
	      	{
	      		return "";
	      	}

	      	StringBuilder key = new StringBuilder();
	      	key.append(planKeyBuff.subSequence(querySetStart, querySetEnd + QUERY_SET_END.length()));
	      	// The querySet text is removed so that property or retrieveDataset tags nested inside
	      	// it are not counted twice.
	      	planKeyBuff.delete(querySetStart,querySetEnd + QUERY_SET_END.length());
	      	
	      	int propertyStart  = planKeyBuff.indexOf(PROPERTY_BEGIN);
	      	while ( propertyStart >= 0)
	      	{
	      		int propertyEnd = planKeyBuff.indexOf(ELEMENT_END, propertyStart + PROPERTY_BEGIN.length());
	      		if (propertyEnd < 0)
	      		{
	      			return "";
	      		}
	      		// Assumes each property tag closes with "/>"; the element is removed so the next
	      		// search finds the following one.
	      		key.append(planKeyBuff.subSequence(propertyStart, propertyEnd + ELEMENT_END.length()));
	          	planKeyBuff.delete(propertyStart,propertyEnd + ELEMENT_END.length());
	          	propertyStart  = planKeyBuff.indexOf(PROPERTY_BEGIN);
	      	}
	      	
			
	      	int retrieveStart  = planKeyBuff.indexOf(RETRIEVEDATASET_BEGIN);
	      	while ( retrieveStart >= 0)
	      	{

	      		int retrieveEnd = planKeyBuff.indexOf(ELEMENT_END, retrieveStart + RETRIEVEDATASET_BEGIN.length());
	      		if (retrieveEnd < 0)
	      		{
	      			return "";
	      		}
	      		key.append(planKeyBuff.subSequence(retrieveStart, retrieveEnd + ELEMENT_END.length()));
	          	planKeyBuff.delete(retrieveStart,retrieveEnd + ELEMENT_END.length());
	          	retrieveStart  = planKeyBuff.indexOf(RETRIEVEDATASET_BEGIN);
	      	}	      	
	      	
	    	return key.toString();
		}
    	/* (non-Javadoc)
    	 * @see java.io.FilterInputStream#read()
    	 */
    	@Override
    	public int read()throws IOException
    	{
    		int i=in.read();
    		// The byte is captured even when read returns -1 at end of stream.
    		buff.write(i);
    		return i;
    	}
    	/* (non-Javadoc)
    	 * @see java.io.FilterInputStream#read(byte[], int, int)
    	 */
    	@Override
    	public int read(byte[] b, int off, int len) throws IOException
    	{
    		int lenRead=in.read(b,off,len);
    		if (lenRead > -1)
    		{
    			// Only bytes actually read are captured; end of stream adds nothing.
    			buff.write(b,off,lenRead);
    		}
    		return lenRead;
    	}
    	
    	/* (non-Javadoc)
    	 * @see java.io.FilterInputStream#read(byte[])
    	 */
    	@Override
    	public int read(byte[] b) throws IOException 
    	{
    		int lenRead=in.read(b);
    		if (lenRead > -1)
    		{
    			buff.write(b,0,lenRead);
    		}
    		return lenRead;
    	}

}
