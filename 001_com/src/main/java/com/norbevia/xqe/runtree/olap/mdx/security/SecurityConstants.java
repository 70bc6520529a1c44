/*
 * Holds the shared constants for the security code: key strings that match the restriction
 * settings (TopLevel, BottomLevel, DefaultMember, IncludeMembers, ExcludeMembers, Hidden, Name), a
 * lowercase "true", an asterisk, a charset name and labels for debug text; its private constructor
 * means it is never instantiated.
 */
package com.norbevia.xqe.runtree.olap.mdx.security;

/**
 * Constants used by the Security Manager
 *
 */
public final class SecurityConstants
{
	public static final int FIVE_NINES = 99999;
	
	public static final String TOPLEVEL_STR ="TopLevel";
	public static final String BOTTOMLEVEL_STR ="BottomLevel";
	public static final String DEFAULTMEMBER_STR ="DefaultMember";
	public static final String INCLUDE_MEMBERS_STR  ="IncludeMembers";
	public static final String EXCLUDE_MEMBERS_STR  ="ExcludeMembers";
	public static final String LOWER_TRUE_STR  ="true";
	public static final String HIDDEN_STR = "Hidden";
	public static final String NAME_STR ="Name";
	/**
	 * The debug labels begin with runs of spaces, so any text built from them comes out indented.
	 */
	public static final String DEBUG_TOPLEVEL_STR = "       TopLevel ";
	public static final String DEBUG_BOTTOMLEVEL_STR = "       BottomLevel ";
	public static final String DEBUG_EXCLUDE_STR = "       Exclude ";
	public static final String DEBUG_INCLUDE_STR = "       Include ";
	public static final String DEBUG_LEVEL_RES_STR = "  Level Restrictions on ";
	public static final String DEBUG_FOR_USER_STR = " for user ";
	public static final String DEBUG_SECURITYROLE_STR = "Security Role ";
	public static final String ASTERISK = "*";
	public static final String UTF_8_STR = "UTF-8";
			
	// This class should never be instantiated.
	private SecurityConstants() {}
	
}
