/*
 * Describes the request data a configuration page can read: the BiBus header, named parameters
 * with or without a fallback, the full parameter list, the product locale and the CAM passport.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;

import java.util.List;
import java.util.Locale;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Parameter;

public interface RequestContext
{
   public abstract BiBusHeader getBiBusHeader(); 
   public abstract String getParameter(String parameterName);
   public abstract String getParameter(String parameterName, String defaultValue);
   public abstract List<Parameter> getRequestParameters();
   public abstract Locale getProductLocale();
   public abstract String getCAMPassport();
}
