/*
 * Collects a request's BiBus header variables into three maps keyed by name (form fields,
 * environment and user preferences) and derives display settings into a WebKit. readWebParameter
 * drives loading. It builds the header from the StageContext, fills the maps and copies skin and
 * locales from the preferences. Last, it computes the CGI URL and web content root from the
 * environment map, so that map must be filled first. getVar and getParameter search the maps in
 * the order form, environment, preference. getWebKit returns the live WebKit that the setters
 * write to.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.xqe.adminconsole.fragmentproducer.c8.C8GlobalVars;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.FragmentUtils;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Parameter;

/**
 * Web parameter container
 */
public class WebParameters
{
	private static final String STR_COLON               = ":";

	/**
	 * Kept private because addEnvironmentVars overrides whatever value the header sends under this
	 * name, and getCGIUrl takes the URL scheme from it.
	 */
	private static final String SERVER_PROTOCOL         = "SERVER_PROTOCOL"; 

	public static final String REQUEST_METHOD = "REQUEST_METHOD";

	public static final String FRAGMENT_PATH_INFO       = "PATH_INFO";

	public static final String HOST_SCRIPT_NAME         = "SCRIPT_NAME";

	public static final String HOST_SERVER_NAME         = "SERVER_NAME";

    public static final String HTTP_HOST                = "HTTP_HOST";

    public static final String HTTP_SERVER_PORT         = "SERVER_PORT";

    public static final String HTTP_USER_AGENT          = "HTTP_USER_AGENT";
	
	public static final String WEB_CONTENT_ROOT			= "WEB_CONTENT_ROOT";

	public static final String USER_DEFAULT_LINE_PER_PAGE = "linesPerPage";
	
	public static final String ADVANCED_TOOLKIT_TOGGLED   = "uiRendererAdvancedSearchDivToggled";
	
	public static final String SUMBIT_MULTIPLE_FILTERS    = "uiRendererSubmitMultipleFiltersFlag";
	
	public static final String REFINEMENT_VIEWER_MORE_NAV_FLAG = "isRefinementMoreFlag"; 
	
	/**
	 * Each map holds one Parameter per name; a later put with the same name replaces the entry,
	 * except in addFormFieldVars, which mostly keeps the first value.
	 */
	private HashMap<String, Parameter> mmapUserPreferenceVars = new HashMap<String, Parameter>();
	private HashMap<String, Parameter> mmapFormFieldVars      = new HashMap<String, Parameter>();
	private HashMap<String, Parameter> mmapEnvironmentVars    = new HashMap<String, Parameter>();

	/**
	 * Set from the frag-agent request parameter only when there is no HTTP_USER_AGENT environment
	 * variable; otherwise it stays null unless setFragmentAgent is called.
	 */
	private String                     mfragmentAgent;

	
	/**
	 * Receives the skin, locales, CGI URL, web content root and header XML; the getters and
	 * setters below delegate to it rather than keeping their own copies.
	 */
	private WebKit mwebKit;
    private BiBusHeader	mbiBusHeader;
    
    // Set to true once the parameters have been read from the stage context
    private boolean misLoaded;
    
    /**
     * UIDS_SPLITTER_PATTERN splits on a tab and UIDS_BLOCS_SPLITTER_PATTERN on the sequence ##;
     * both are compiled once for reuse.
     */
    public static final String UIDS_SPLITTER = "\t";
    public static final Pattern UIDS_SPLITTER_PATTERN = Pattern.compile(UIDS_SPLITTER);
    public static final Pattern UIDS_BLOCS_SPLITTER_PATTERN = Pattern.compile("##");

	/**
	 * Standard constructor
	 */
	public WebParameters()
	{
		// The WebKit must exist before setLocale, which writes into it; until loading, both the
		// content and product locale are the JVM default.
		mwebKit = new WebKit();
		setLocale(Locale.getDefault());
	}

	public WebParameters(StageContext context)
	{
		this();
		loadParameters(context);
	}
	
	
	/**
	 * Loads the user preference variables (BiBus header)
	 * 
	 * @param userPreferenceVars The user preference variables to load
	 */
	 public void addUserPreferenceVars(UserPreferenceVar[] userPreferenceVars)
	 {
	     if (userPreferenceVars == null)
	     {
	         return;
	     }
	
	     for (int i = 0; i < userPreferenceVars.length; i++)
	     {
             // A later variable with the same name overwrites the earlier one.
             String name = userPreferenceVars[i].getName(); 
	         String value = userPreferenceVars[i].getValue();
			 Parameter param = new Parameter(name, value); 
			 mmapUserPreferenceVars.put(name, param);
	     }
	 }


	/**
	 * Returns a user preference variable value from web parameters
	 * 
	 * @param varName the variable name
	 * @return The variable value
	 */
	 public String getUserPreferenceVar(String varName)
	 {
		Parameter param = mmapUserPreferenceVars.get(varName);
		if (param == null)
		{
			return null;
		}
		else 
		{
			return param.getValue();
		}
	 }

	
	/**
	 * Loads the form parameters (BiBus header)
	 * 
	 * @param formFieldVars The form parameters to add
	 */
	 public void addFormFieldVars(FormFieldVar[] formFieldVars)
	 {
	     if (formFieldVars == null)
	     {
	         return;
	     }
	
	     for (int i = 0; i < formFieldVars.length; i++)
	     {
    		 String name         = formFieldVars[i].getName(); 
    		 String value        = formFieldVars[i].getValue();
	    	 Parameter param = new Parameter(name, value); 
	    	 // put returns the previous entry. When a name repeats with a different value, the
	    	 // first value is put back, so a=1 followed by a=2 leaves 1. The one exception is an
	    	 // earlier value of exactly "backURL": a non-empty later value replaces it, and an
	    	 // empty one does not.
	    	 Parameter oldParam  = mmapFormFieldVars.put(name, param);
	    	 if (oldParam != null)
	    	 {
	    		 String oldValue = oldParam.getValue();
	    		 if (!value.equals(oldValue))
	    		 {
    				 if ("backURL".equals(oldValue))
    				 {
    					 // Handle the search dialog specific case
    					 // Re-insertion of the good value when we find the silly HTML pattern <input name='backURL' value=''/>
    		    		 if (value.length() == 0)
    		    		 {
    		    	    	 mmapFormFieldVars.put(name, oldParam);
    		    		 }
    				 }
    				 else
    				 {
    			    	 mmapFormFieldVars.put(name, oldParam);
    				 }
	    		 }
	    	 }
	     }
	 }

	/**
	 * Get a from field value from web parameters
	 * 
	 * @param varName the variable name
	 * @return The variable value
	 */
	 public String getFormFieldVar(String varName)
	 {
		 Parameter param = mmapFormFieldVars.get(varName);
	     if (param == null)
	     {
	    	 return null;
	     }
	     else
	     {
	    	 return param.getValue();
	     }
	 }


	/**
	 * Loads the environment parameter in Web Parameters
	 * 
	 * @param environmentVars The environment parameter to add
	 */
	 private void addEnvironmentVars(EnvironmentVar[] environmentVars)
	 {
	     if (environmentVars == null)
	     {
	         return;
	     }
	
	     for (int i = 0; i < environmentVars.length; i++)
	     {
    		 String name = environmentVars[i].getName(); 
    		 String value = null; 
    		 if (SERVER_PROTOCOL.equals(name))
    		 {
        		 // For SERVER_PROTOCOL, the header's own value is discarded and the gateway
        		 // protocol from C8GlobalVars is used instead.
        		 value = C8GlobalVars.getGatewayProtocol(); 
        	 }
    		 else
    		 {
        		 value = environmentVars[i].getValue();
    		 }
	    	 Parameter param = new Parameter(name, value); 
	    	 mmapEnvironmentVars.put(name, param);
	     }
	 }

	 public String getEnvironmentVar(String varName)
	 {
		 Parameter param = mmapEnvironmentVars.get(varName);
	     if (param == null)
	     {
	    	 return null;
	     }
	     else
	     {
	    	 return param.getValue();
	     }
	 }

	/**
	 * Defines the fragment's triggering agent (For server side like JSP)
	 * @param fragmentAgent The triggering agent
	 */
	 public void setFragmentAgent(String fragmentAgent)
	 {
		 this.mfragmentAgent = fragmentAgent;
	 }
	/**
	 * Returns the fragment's triggering agent (For server side like JSP)
	 * @return The triggering agent
	 */
	 public String getFragmentAgent()
	 {
		 return mfragmentAgent;
	 }
	    
	 
	 public void setSkin(String skin)
	 {
		 mwebKit.setSkin(skin);
	 }
	 public String getSkin()
	 {
		return mwebKit.getSkin();
	 }

	 public void setContentLocale(Locale contentLocale)
	 {
		 mwebKit.setContentLocale(contentLocale);
	 }
	 public Locale getContentLocale()
	 {
		return mwebKit.getContentLocale();
	 }

	 public Locale getProductLocale()
	 {
		 return mwebKit.getProductLocale();
	 }

	public void setProductLocale(Locale productLocale)
	 {
		 this.mwebKit.setProductLocale(productLocale);
	 }
	 /**
	  * Sets the content and product locale together; readWebParameter later sets them separately
	  * from the preferences.
	  */
	 public void setLocale(Locale locale)
	 {
		 mwebKit.setContentLocale(locale);
		 mwebKit.setProductLocale(locale);
	 }
	 public BiBusHeader getBiBusHeader()
	 {
		return mbiBusHeader;
	 }

	 public void setBiBusHeader(BiBusHeader biBusHeader)
	 {
		this.mbiBusHeader = biBusHeader;
	 }
	
	 public String getVar(String varName)
	{
		Parameter param = getParameter(varName);
	     if (param == null)
	     {
	    	 return null;
	     }
	     else
	     {
	    	 return param.getValue();
	     }
	}
		
	public Parameter getParameter(String varName)
	{
		// Form fields shadow environment variables, which in turn shadow user preferences; if all
		// three maps hold "skin", the form field's value is returned.
		Parameter param = null;
		param = mmapFormFieldVars.get(varName);
		if (param == null)
		{
			param = mmapEnvironmentVars.get(varName);
		}
		if (param == null) 
		{
			param = mmapUserPreferenceVars.get(varName);
		}

		return param;
	}
	
	public Parameter[] getHtmlFormVars(String namePrefix)
	{
	   ArrayList<Parameter> vParams = new ArrayList<Parameter>();

	   Iterator<Map.Entry<String, Parameter>> iterator = mmapFormFieldVars.entrySet().iterator();
	   while (iterator.hasNext())
	   {
			Map.Entry<String, Parameter> entry = iterator.next();
			Parameter param = entry.getValue();
			 // Matches on the parameter name, so an empty prefix returns every form field; the
			 // array order follows HashMap iteration and is not stable.
			 if (param.getName().startsWith(namePrefix))
	         {
				 vParams.add(param);
	         }
	   }

	   return vParams.toArray(new Parameter[vParams.size()]);
	}

	/**
	 * Takes the leading word characters, so "HTTP/1.1" yields "HTTP"; a value with no leading word
	 * character is used whole.
	 */
	protected static final Pattern PROTOCOL_PATTERN = Pattern.compile("^\\w+");

	public URL getCGIUrl() throws MalformedURLException
	{
		// Null is returned only when SERVER_PROTOCOL is absent. Once it is present, entries for
		// SCRIPT_NAME, HTTP_HOST and SERVER_PORT must exist, because their Parameter objects are
		// read without a null check.
		Parameter param = mmapEnvironmentVars.get(SERVER_PROTOCOL);
		if (param == null)
		{
			return null;
		}
		String protocol = param.getValue();
		Matcher mather = PROTOCOL_PATTERN.matcher(protocol);
		if (mather.find(0)) 
		{
			protocol = mather.group();
		}
		param = mmapEnvironmentVars.get(HOST_SCRIPT_NAME);
		String script = param.getValue();
		param = mmapEnvironmentVars.get(HTTP_HOST);
		String host = param.getValue();
		// Any port in HTTP_HOST is cut off, so "portal:9300" becomes "portal"; the port comes only
		// from SERVER_PORT.
		int pos = host.indexOf(STR_COLON);
		if (pos != -1)
		{
			host = host.substring(0, pos);
		}
		URL url = null;
		param = mmapEnvironmentVars.get(HTTP_SERVER_PORT);
		String portIn = param.getValue();
		if (portIn == null)
		{
			url = new URL(protocol, host, script);
		}
		else
		{
			try
			{
				int port = Integer.parseInt(portIn);
				url = new URL(protocol, host, port, script);
		    }
			catch (NumberFormatException e)
		    {
				url  = new URL(protocol, host, script);
		    }
		}
		return url;
	}

	public String getWebContentRoot()
	{
		// Null when the header sent no WEB_CONTENT_ROOT variable; template filling then falls back
		// to DEFAULT_WEB_ROOT.
		Parameter param = mmapEnvironmentVars.get(WEB_CONTENT_ROOT);
	     if (param == null)
	     {
	    	return null;
	     }
	     else
	     {
	    	return param.getValue();
	     }
	}

	 /**
	 * Return the WebKit version of webParameters
	 * 
	 * @return The {@link WebKit} representing the C8 meta data
	 */	
	 public WebKit getWebKit()
   {
    // Returns the same instance on every call, so changes made through it or through this class's
    // setters are visible to both.
    return mwebKit;
   }
	 
	/**
	 * True only after loadParameters completes; calling readWebParameter directly does not set it.
	 */
	public boolean isLoaded() { return misLoaded;}
	
	public void loadParameters(StageContext context)
	{
		readWebParameter(context, this);
		// Reached only when readWebParameter returns normally, since it rethrows any failure.
		misLoaded = true;
	}
	
	public static void readWebParameter(StageContext context, WebParameters targetWebParameters)
	{
		try
		{						
			BiBusHeader biBusHeader = FragmentUtils.constructBiBusHeader(context);
			targetWebParameters.setBiBusHeader(biBusHeader);

			// The raw bus header's string form is kept alongside the constructed BiBusHeader
			// object.
			String xmlFullBiBusHeader = context.getBusHeader().toString();
			targetWebParameters.setFullBiBusHeaderXML(xmlFullBiBusHeader);

			UserPreferenceVar[] userPreferenceVars = biBusHeader.getUserPreferenceVars();
			targetWebParameters.addUserPreferenceVars(userPreferenceVars);
			HdrSession hdrSession = biBusHeader.getHdrSession();
			// getHdrSession must return a session here; its form-field and environment arrays may
			// be null, which the add methods skip.
			FormFieldVar[] formFieldVars = hdrSession.getFormFieldVars();
			targetWebParameters.addFormFieldVars(formFieldVars);
			EnvironmentVar[] environmentVars = hdrSession.getEnvironmentVars();
			targetWebParameters.addEnvironmentVars(environmentVars);
			 
			Preferences preferences = context.getPreferences();
			String skin = preferences.getSkin();
			targetWebParameters.setSkin(skin);
			Locale locale = StringUtils.parseLocale(preferences.getContentLocale());
			targetWebParameters.setContentLocale(locale);			
			locale = StringUtils.parseLocale(preferences.getProductLocale());
			targetWebParameters.setProductLocale(locale);        
			// Checked after addEnvironmentVars, so only a request whose header carries no
			// HTTP_USER_AGENT takes the frag-agent request parameter as its agent.
			if (targetWebParameters.getEnvironmentVar(HTTP_USER_AGENT) == null) 
			{
				Parameters parameters = context.getRequestParameters();
				String fragmentAgent = parameters.getValue("frag-agent");    
				targetWebParameters.mfragmentAgent = fragmentAgent;
			}
			// These steps run last because getCGIUrl and getWebContentRoot read the environment
			// map filled above; their results go into the WebKit, where template filling reads
			// them for $CGI$ and $WEB$.
			URL url = targetWebParameters.getCGIUrl();
			targetWebParameters.mwebKit.setCGIUrl(url);
			String webContentRoot =  targetWebParameters.getWebContentRoot();
			targetWebParameters.mwebKit.setWebContentRoot(webContentRoot);
		}
		catch (Exception e)
		{
			// Checked and unchecked failures alike are wrapped, and whatever was set on the target
			// before the failure stays set.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Private bridge that lets readWebParameter store the header XML in the WebKit.
	 */
	private void setFullBiBusHeaderXML(String xmlFullBiBusHeader)
	{
		mwebKit.setFullBiBusHeaderXML(xmlFullBiBusHeader);
	}
}
