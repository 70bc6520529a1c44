/*
 * Implements RequestContext on top of a portal StageContext, so request data comes from the
 * stage's preferences, environment and request parameters. Each getter reads the wrapped context
 * again on every call. Nothing is cached, so getBiBusHeader builds a new header through
 * FragmentUtils each time.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.FragmentUtils;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Parameter;

public class StageRequestContext implements RequestContext
{
	protected StageContext stageContext;
	
	public StageRequestContext(StageContext stgContext)
	{
		stageContext = stgContext;
	}
	public BiBusHeader getBiBusHeader()
	{
		BiBusHeader biBusHeader = FragmentUtils.constructBiBusHeader(stageContext);
		return biBusHeader;
	}
	
	
	public String getParameter(String parameterName)
	{
		String parameterValue = getFragmentStringParameter(parameterName);
		return parameterValue;
	}
	
	
	public String getParameter(String parameterName, String sDefaultValue)
	{
		String parameterValue = getFragmentStringParameter(parameterName, sDefaultValue);
		return parameterValue;
	}
	public Locale getProductLocale()
	{
		String locale = stageContext.getPreferences().getProductLocale();
		Locale productLocale = LocaleConverter.strToLocale(locale);
		return productLocale;
	}

	private String getFragmentStringParameter(String parameterName)
	{
		// Asks FragmentUtils for the value with a null default; callers that need a fallback use
		// the two-argument overload.
		String result =  FragmentUtils.getFragmentStringParameter(stageContext, parameterName, null);
		return result;
	}
	   protected String getFragmentStringParameter(String sName, String sDefaultValue)
	   {
	      String sValue = getFragmentStringParameter(sName);
	      // An empty string counts as absent, so getParameter("x", "y") returns "y" both when the
	      // lookup yields null and when it yields "".
	      if (sValue == null || sValue.length() == 0)
	      {
	         sValue = sDefaultValue;
	      }
	      return sValue;
	   }
	   
	public List<Parameter> getRequestParameters()
	{
		// Copies each pair into a new Parameter list in iteration order, so changes to the
		// returned list do not reach the stage context.
		List<Parameter> list = new ArrayList<Parameter>();
		Parameters parameters = stageContext.getRequestParameters();
		Iterator<Parameters.NameValuePair> it = parameters.iterator();
		while (it.hasNext())
		{
			Parameters.NameValuePair nameValuePair = it.next();
			list.add(new Parameter(nameValuePair.getName(), nameValuePair.getValue()));
		}
		return list;
	}
	
	@Override
	public String getCAMPassport()
	{
		return this.stageContext.getEnv().getPassportCookie();
	}
}
