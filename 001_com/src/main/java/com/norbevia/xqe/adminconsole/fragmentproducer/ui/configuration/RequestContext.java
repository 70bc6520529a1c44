/*
 * A read-only view of one request: product locale, bus header, named parameters with an optional
 * default, and the full list of request parameters.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;

import java.util.List;
import java.util.Locale;

public interface RequestContext {
    public Locale getProductLocale();
	public BiBusHeader getBiBusHeader();
	public String getParameter(String sName);
	public String getParameter(String sName, String sDefaultValue);
	public List<Parameter> getRequestParameters(); 
}
