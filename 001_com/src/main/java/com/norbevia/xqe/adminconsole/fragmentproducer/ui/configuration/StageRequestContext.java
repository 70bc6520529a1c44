/*
 * Implements RequestContext over a StageContext. Header construction and parameter lookup go to
 * FragmentUtils, and the locale is read from the stage preferences. The stage context is kept for
 * the object's life and read again on every call, so nothing is cached here.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.Parameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StageRequestContext implements RequestContext {
    protected StageContext stageContext;

    public StageRequestContext(StageContext stgContext) {
        stageContext = stgContext;
    }

    public BiBusHeader getBiBusHeader() {
        // Builds a new header on each call rather than keeping one.
        BiBusHeader biBusHeader = FragmentUtils.constructBiBusHeader(this.stageContext);
        return biBusHeader;
    }

    public String getParameter(String parameterName) {

        String parameterValue = getFragmentStringParameter(parameterName);

        return parameterValue;
    }

    public String getParameter(String parameterName, String sDefaultValue)
    {
        String parameterValue = getFragmentStringParameter(parameterName, sDefaultValue);

        return parameterValue;
    }

    public Locale getProductLocale() {
        String locale = stageContext.getPreferences().getProductLocale();
        // Keeps only the part before the first hyphen, so a preference of "en-us" gives a Locale
        // with language "en" and no country.
        int idx = locale.indexOf('-');
        if (idx != -1)
            locale = locale.substring(0, idx);
        Locale productLocale = new Locale(locale);
        return productLocale;
    }	    

    private String getFragmentStringParameter(String parameterName) {
        String result =
                FragmentUtils.getFragmentStringParameter(this.stageContext, parameterName, null);
        return result;
    }
    
    protected String getFragmentStringParameter(String sName, String sDefaultValue) {
    	String sValue = getFragmentStringParameter(sName);

        // An empty value counts as missing, so both null and "" fall back to the default.
        if (sValue == null || sValue.length() == 0)
            sValue = sDefaultValue;
        
        return sValue;
    }	    

    public List<Parameter> getRequestParameters() {
        // Copies each name/value pair into a new list in the iterator's order, keeping any
        // repeated names as separate entries.
        List<Parameter> list = new ArrayList<Parameter>();
        Parameters parameters = this.stageContext.getRequestParameters();
        Iterator<Parameters.NameValuePair> it = parameters.iterator();
        while (it.hasNext()) {
            Parameters.NameValuePair nameValuePair = it.next();
            list.add(new Parameter(nameValuePair.getName(), nameValuePair.getValue()));
        }
        return list;
    }

}
