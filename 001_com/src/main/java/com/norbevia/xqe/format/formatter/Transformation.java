/*
 * Abstract base for formatting steps that keeps the format service, a description, an always-apply
 * flag and a pass number, all set by the package-private constructor, while subclasses supply
 * apply and toString.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatService;

public abstract class Transformation {

	private final FormatService mService;
	private String desc = null;
	private boolean alwApply = false;
	private Integer passNum = null;

	Transformation(final FormatService service, String description, boolean alwaysApply,	Integer passNumber)
	{
		mService = service;
		
		// Storing an empty string for a null description means getDescription never returns null.
		if (null == description) {
			desc = "";
		} else {
			desc = description;
		}
		alwApply = alwaysApply;		
		passNum = passNumber;
	}

	
	public final FormatService getService() {
		return mService;
	}

	public abstract String toString();

	public abstract boolean apply() throws ResultFormattingException;

	public String getDescription() {
		return desc;
	}

	public boolean getAlwaysApply() {
		return alwApply;
	}

	public Integer getPassNumber() {
		return passNum;
	}
}
