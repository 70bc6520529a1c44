/*
 * Builds a SOAP fault from a localizable message, adding diagnostic detail lines and a combined
 * message that folds in each cause in the chain. The constructor keeps the localizable and decides
 * once how error codes feed a search URL: all codes, only the last configured one, or none.
 * prepareMessage walks the cause chain, collects error codes into a set held on the fault, and
 * appends a search URL message built from them. loadDetails lists other exceptions recorded as
 * nags in the current execution environment, followed by the stack trace. Both add chain, nag and
 * stack detail only when the localizable is a Throwable.
 */
package com.norbevia.xqe.exception;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.config.SearchableURLEnumeration;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.NagCollector;
import com.norbevia.xqe.query.engine.NagExceptionWithNorbeviaSQL;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Class respresenting an XQE fault. Defines what streams are reported as for
 * internal errors
 * 
 * 
 */
public class XQEFault extends Fault
{
    /**
     * The base fault's message is fixed here from getMessage. errorCodes is shared by every later
     * prepareMessage call, so in ALL mode codes gathered for one locale are still present on the
     * next call.
     */
    public XQEFault(ILocalizable localizable)
    {
        super(localizable.getMessage());
        mLocalizable = localizable;
        errorCodes = new HashSet<String>();
        searchURLScenario = this.includeSearchURL();
    }

    public void loadDetails()
    {
       if (mLocalizable instanceof Throwable )
       {
       	// What is the current execution environment?
        ExecutionEnvironment execEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

        // What exceptions have occurred during NAGs?
        NagCollector nagCollector = execEnvironment.getNagCollector();
        List<Nag> nagExceptions = nagCollector.getNagOfType(Nag.NagType.EXCEPTION_NORBEVIA_SQL);

        // If nagExcpetions exist ...

        if (nagExceptions.size() > 0)
        {
            // Setup a list of filtered exceptions
            List<Nag> filterNagExceptions = new ArrayList<Nag>();

            // For each Nag of EXCEPTION
            for (Nag nag : nagExceptions)
            {
                NagExceptionWithNorbeviaSQL nagException = (NagExceptionWithNorbeviaSQL) nag;
                XQERuntimeException runtimeException = nagException.getException();

                 // The fault's own exception is skipped by identity so it is not listed twice; its
                 // stack trace follows below anyway.
                 if (mLocalizable != runtimeException)
                {
                    filterNagExceptions.add(nag);
                }
            }

            if (filterNagExceptions.size() > 0)
            {
                // Add a message referencing these messages
                addDetail("=== Exception Messages ===");
                for (Nag filterNag : filterNagExceptions)
                {
                    NagExceptionWithNorbeviaSQL nagException = (NagExceptionWithNorbeviaSQL) filterNag;
                    XQERuntimeException runtimeException = nagException.getException();

                    // Each remaining nag exception contributes its toString as one detail line
                    // between the marker lines.
                    addDetail(runtimeException.toString());
                }
                addDetail("=== End of Exception Messages ===");
            }
        }

    	StringWriter sw = new StringWriter();
       	PrintWriter w = new PrintWriter(sw);
       	((Throwable) mLocalizable).printStackTrace(w);
       	w.close();
       	addDetail("=== JAVA STACK TRACE ===");
       	// Splits the trace on newlines so each frame becomes its own detail entry; StringTokenizer
       	// skips consecutive delimiters, so no empty entries appear.
       	StringTokenizer st = new StringTokenizer(sw.toString(), "\n");
       	while (st.hasMoreTokens()) {
       		addDetail((String) st.nextElement());
       	}
       	addDetail("=== END OF JAVA STACK TRACE ===");
       }   	
    }
    
    public String prepareMessage(Locale locale)
    {
        // Starts from the localizable's text for the requested locale, trimmed.
        StringBuilder localizedMessage = new StringBuilder(mLocalizable.getLocalizedMessage(locale).trim());
        if (mLocalizable instanceof Throwable )
        {
	        Throwable t = ((Throwable) mLocalizable).getCause();
	        // Without a cause, use the error code of this message
	        if (t == null)
	        {
	        	// ALL mode keeps every code. LAST mode clears the set and re-adds the code only if
	        	// it is a configured code, so the set ends with at most the last code seen. For
	        	// example, with codes A then B and B not configured, the set ends empty. NONE adds
	        	// nothing.
	        	String errorCode = XQEMessages.getErrorCode(localizedMessage.toString());
	        	if (searchURLScenario.equals(SearchableURLEnumeration.ALL))
					errorCodes.add(errorCode);
	        	else if (searchURLScenario.equals(SearchableURLEnumeration.LAST))
	        	{
	        		errorCodes.clear();
	        		if (XQEErrorCodeConfigurationManager.getInstance().getErrorCodes().contains(errorCode))
	        			errorCodes.add(errorCode);
	        	}
	        }
	        
	        while (t != null)
	        {
	            // A cause with no message text is represented by its toString instead.
	            String subMessage = t.getLocalizedMessage();
	            if (null == subMessage || 0 == subMessage.length())
	            {
	                subMessage = t.toString();
	            }
	            subMessage = subMessage.trim();
	            String errorCode = XQEMessages.getErrorCode(subMessage);
	        	if (searchURLScenario.equals(SearchableURLEnumeration.ALL))
					errorCodes.add(errorCode);
	        	else if (searchURLScenario.equals(SearchableURLEnumeration.LAST))
	        	{
	        		errorCodes.clear();
	        		if (XQEErrorCodeConfigurationManager.getInstance().getErrorCodes().contains(errorCode))
	        			errorCodes.add(errorCode);
	        	}
	            // A cause whose text already appears in the message is not repeated. Otherwise a
	            // trailing period is dropped, a colon is ensured and the cause is added on a new
	            // line; for example, "Query failed." plus "Timeout" gives "Query
	            // failed:\nTimeout".
	            if (localizedMessage.indexOf(subMessage) == -1)
	            {
	                if (localizedMessage.charAt(localizedMessage.length() - 1) == '.')
	                {
	                    localizedMessage.deleteCharAt(localizedMessage.length() - 1);
	                }
	                if (localizedMessage.charAt(localizedMessage.length() - 1) != ':')
	                {
	                    localizedMessage.append(':');
	                }
	                localizedMessage.append('\n').append(subMessage);
	            }
	            t = t.getCause();
	        }
        }   
        // Codes are joined with " OR " and appended to the configured search URL to fill the URL
        // message; for example, codes X and Y give the URL followed by "X OR Y", in set iteration
        // order.
        String searchURL = "";
        //Only add the search URL when there are error codes to search for
    	String searchInformation = StringUtils.join(errorCodes, " OR ");
    	if (searchInformation.length() > 0)
    	{
            searchURL = XQEMessages.getMessage(XQEMessageKeys.URL_SearchableURL, locale, 
	    			XQEErrorCodeConfigurationManager.getInstance().getSearchURL() + searchInformation);
    	}
        return localizedMessage.toString()+searchURL;    
        }
    
	//Returns information on how to add the Searchable URL
	private SearchableURLEnumeration includeSearchURL ()
	{
		// LAST is the default. An empty configured code list gives ALL if the configuration's
		// codes have not been consumed, and NONE if they have. The field is assigned here as well
		// as returned.
		searchURLScenario = SearchableURLEnumeration.LAST;
		HashSet<String> errorcodes = XQEErrorCodeConfigurationManager.getInstance().getErrorCodes();
		if (errorcodes.isEmpty())
    	{
    		if (!XQEErrorCodeConfigurationManager.getInstance().getErrorCodesConsumed())
    			searchURLScenario = SearchableURLEnumeration.ALL;
    		else
    			searchURLScenario = SearchableURLEnumeration.NONE;
    	}
		return searchURLScenario;
	}
	
    private final ILocalizable mLocalizable;
    private HashSet<String> errorCodes = null;
    private SearchableURLEnumeration searchURLScenario;
}
