/*
 * Marked deprecated; names a case storage mode, none, upper or lower, under its tag.
 */
package com.ibm.cognos.relmd.vendor.access.rules;

@Deprecated
public interface CaseSensitivity
{
	public final static String TAGNAME = "caseSentivity";
	
	public enum EStorage {none, upper, lower};

	public EStorage storage();
}
