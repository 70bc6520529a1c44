package com.ibm.norbevia.internal.ombridge.schema;

import java.util.HashMap;
import java.util.List;

public class UserCapabilityBitEncoder {
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	private int maxBitIndex = -1;
	
	public UserCapabilityBitEncoder() {
	}
	
	/**
	 * A repeated capability takes the new index, but maxBitIndex never shrinks, so the word count
	 * can stay larger than the mapping needs.
	 */
	public void addCapability(String capability, Integer bitIndex) {
		map.put( capability, bitIndex );
		maxBitIndex = Math.max( maxBitIndex, bitIndex.intValue() );
	}
	
	public int getMaxBitIndex() {
		return maxBitIndex;
	}
	
	public String encode( List<String> capabilities, String separator ) {
		// Result is a string of hex words joined by the separator.
		
		if( capabilities.size() == 0 || maxBitIndex == -1 )
			return "0";
		
		// Turn on the bits
		int wordCount = (maxBitIndex >> 5) + 1;
		int[] words = new int[ wordCount ];
		for( String capability : capabilities ) {
			Integer bit = map.get( capability );
			if( bit == null )
				continue;
			final int ibit = bit;
			// The shift uses only the low 5 bits of ibit. Bit 37 goes to words[1] as 1 << 5.
			words[ ibit >> 5 ] |= 1 << ibit;
		}
		
		// Figure out how many words we actually need
		for( --wordCount; wordCount != 0 && words[wordCount] == 0; --wordCount );
		
		StringBuilder buf = new StringBuilder();
		// Concatenate the hex representation of the words, starting with high words
		for( ; wordCount != 0; --wordCount ) {
			buf.append( Integer.toHexString( words[wordCount] ) );
			buf.append( separator );
		}
		buf.append( Integer.toHexString( words[0] ) );
		
		return buf.toString();
	}
}
