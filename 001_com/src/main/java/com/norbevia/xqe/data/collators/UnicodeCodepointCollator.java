package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.CollationKey;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RawCollationKey;
import com.ibm.icu.util.VersionInfo;

import java.io.UnsupportedEncodingException;

/**
 * Collator that orders strings by plain Java string comparison.
 */
public class UnicodeCodepointCollator extends Collator {

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#compare(java.lang.String, java.lang.String)
	 */
	public int compare(String source, String target) {
		return source.compareTo(target);
	}

	
	/*
	 * The following methods are from the Collator class.
	 */
	
	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#setStrength(int)
	 */
	public void setStrength(int strengthLevel) {
		// no-op
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getStrength()
	 */
	public int getStrength() {
		return 15;
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getCollationKey(java.lang.String)
	 */
	public CollationKey getCollationKey(String string) {
		if (string == null) return null;
		byte[] bytes = null;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// everybody should support UTF-8!!
		}
        // UTF-8 bytes followed by a terminating zero byte
        byte[] allbytes = new byte[bytes.length+1];
        for (int i = 0; i < bytes.length; i++) allbytes[i] = bytes[i];
		return new CollationKey(string, allbytes);
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getRawCollationKey(java.lang.String, com.ibm.icu.text.RawCollationKey)
	 */
	public RawCollationKey getRawCollationKey(String string,
			RawCollationKey rkin) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getUCAVersion()
	 */
	public VersionInfo getUCAVersion() {
		return null;
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getVariableTop()
	 */
	public int getVariableTop() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#getVersion()
	 */
	public VersionInfo getVersion() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#setVariableTop(java.lang.String)
	 */
	public int setVariableTop(String value) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#setVariableTop(int)
	 */
	public void setVariableTop(int value) {
		// no-op
	}

	/* (non-Javadoc)
	 * @see com.ibm.icu.text.Collator#freeze()
	 */
	public Collator freeze() {
		return this;
	}
}
