package com.norbevia.xqe.cubingservices;

import com.norbevia.xqe.util.io.ByteBufferOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes reads through unchanged and keeps a copy of every byte read, so that a plan key can later
 * be built from the XML consumed so far.
 */
public class V5QueryPlanKeyBuilder extends FilterInputStream {
	
	private static final String ENCODING_NAME = "UTF-8";
	private static final String GT = ">";
	
	private static final String LT = "<";
	
	private static final String LT_END = "</";
	
	private static final String QUERY_SET_BEGIN = LT + "querySet";

	private static final String QUERY_SET_END = LT_END + "querySet" + GT;

	private static final String PROPERTY_BEGIN = LT + "property";
	
	private static final String RETRIEVEDATASET_BEGIN = LT + "retrieveDataset";


	private static final String ELEMENT_END = "/" + GT;

	

	

	private ByteBufferOutputStream buff 
							= new ByteBufferOutputStream();
	
	private String planKeyString = null;
	
	public V5QueryPlanKeyBuilder(InputStream bis){
		super(bis);
	}
	
	/**
	 * Get the query plan key.
	 * If one cannot be built (incomplete xml, etc.) null is returned.
	 */
	public String getPlanKey(){
		
		// The key is built once and cached. Bytes read after the first call are not reflected in
		// it, and "" is cached too, so the method returns null from then on.
		if(planKeyString==null){
			planKeyString = buildPlanKey();
		}
		
		if(planKeyString.length()>0){
			return planKeyString;
		}
		
		return null;
		
	}

	
	
	/**
	 * builds the plan key from the bytes read so far. The querySet section,
	 * all property elements and all retrieveDataset elements are copied
	 * into the key. "" is returned if no complete querySet is found.
	 */
	private String buildPlanKey() {
		
		StringBuffer planKeyBuff = new StringBuffer();
		try {
			// The whole captured buffer is decoded as UTF-8. A multi-byte character cut off at the
			// end of the captured bytes decodes to a replacement character.
			planKeyBuff.append(new String(buff.getBuf(), ENCODING_NAME));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		
		//locate the querySet component and strip it off
		int querySetStart = planKeyBuff.indexOf(QUERY_SET_BEGIN);
		if(querySetStart < 0){
			return "";
		}
		int querySetEnd = planKeyBuff.indexOf(QUERY_SET_END,
				querySetStart + QUERY_SET_BEGIN.length());
		if(querySetEnd<0){
			return "";
		}
		
		StringBuffer key = new StringBuffer();
		
		key.append(planKeyBuff.subSequence(querySetStart,
				querySetEnd + QUERY_SET_END.length()));
		// The querySet is deleted from the working copy so that property or retrieveDataset
		// elements nested inside it are not copied a second time.
		planKeyBuff.delete(querySetStart,
				querySetEnd + QUERY_SET_END.length());
		
		//strip out all property elements
		int propertyStart = planKeyBuff.indexOf(PROPERTY_BEGIN);
		while(propertyStart>=0){
			// The element is assumed to end at the next "/>". If none follows, the index is -1 and
			// no key can be built.
			int propertyEnd = planKeyBuff.indexOf(ELEMENT_END,
					propertyStart + PROPERTY_BEGIN.length());
			if(propertyEnd<0){
				return "";
			}
			key.append(planKeyBuff.subSequence(
					propertyStart, propertyEnd + ELEMENT_END.length()));
			planKeyBuff.delete(propertyStart, 
					propertyEnd + ELEMENT_END.length());
			// Searching again from the start is correct because the previous match was deleted, so
			// the loop always ends.
			propertyStart = planKeyBuff.indexOf(PROPERTY_BEGIN);
		}
		
		//strip out all retrieveDataset elements
		int retrieveStart = planKeyBuff.indexOf(RETRIEVEDATASET_BEGIN);
		while(retrieveStart>=0){
			int retrieveEnd = planKeyBuff.indexOf(ELEMENT_END,
					retrieveStart + RETRIEVEDATASET_BEGIN.length());
			if(retrieveEnd<0){
				return "";
			}
			key.append(planKeyBuff.subSequence(
					retrieveStart, retrieveEnd + ELEMENT_END.length()));
			planKeyBuff.delete(retrieveStart, 
					retrieveEnd + ELEMENT_END.length());
			retrieveStart = planKeyBuff.indexOf(RETRIEVEDATASET_BEGIN);
		}
		
		
		// The key order is always the querySet first, then properties, then retrieveDataset
		// elements, each group in document order.
		return key.toString();
	}

	@Override 
	public int read() throws IOException {
		
		int i = in.read();
		// An end-of-stream result of -1 is also written into the buffer.
		buff.write(i);
		return i;
	}

	@Override 
	public int read(byte[] b, int off, int len) throws IOException {
		
		int lenRead = in.read(b, off, len);
		if(lenRead>-1){
			// b will contain lenRead number of bytes from off to (off+lenRead-1)
			buff.write(b, off, lenRead);
		}
		return lenRead;
		
	}
	

	@Override 
	public int read(byte[] b) throws IOException {
		
		int lenRead = in.read(b);
		if(lenRead>-1){
			// b will contain lenRead number of bytes from 0 to (lenRead-1)
			buff.write(b, 0, lenRead);
		}
		return lenRead;

	}
}
