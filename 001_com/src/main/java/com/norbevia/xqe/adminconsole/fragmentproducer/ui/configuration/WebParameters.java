/*
 * Collects a request's web data from a stage context into three name-keyed maps (user preferences,
 * form fields, environment variables), plus a bus header and a WebKit. readWebParameter fills the
 * maps first, then copies skin and locales from the preferences. Last, it derives the CGI URL and
 * web content root from the environment map into the WebKit, so those values depend on the maps
 * being loaded already. Lookup by name checks form fields, then environment variables, then user
 * preferences.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.xqe.adminconsole.fragmentproducer.c8.C8GlobalVars;
import com.norbevia.xqe.adminconsole.fragmentproducer.utilities.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebParameters {

	private static final String STR_COLON = ":";
	private static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
	public static final String REQUEST_METHOD = "REQUEST_METHOD";
	public static final String FRAGMENT_PATH_INFO = "PATH_INFO";
	public static final String HOST_SCRIPT_NAME = "SCRIPT_NAME";
	public static final String HOST_SERVER_NAME = "SERVER_NAME";
	public static final String HTTP_HOST = "HTTP_HOST";
	public static final String HTTP_SERVER_PORT = "SERVER_PORT";
	public static final String HTTP_USER_AGENT = "HTTP_USER_AGENT";
	public static final String WEB_CONTENT_ROOT = "WEB_CONTENT_ROOT";

	public static final String USER_DEFAULT_LINE_PER_PAGE = "linesPerPage";
	public static final String ADVANCED_TOOLKIT_TOGGLED = "uiRendererAdvancedSearchDivToggled";
	public static final String SUMBIT_MULTIPLE_FILTERS = "uiRendererSubmitMultipleFiltersFlag";
	public static final String REFINEMENT_VIEWER_MORE_NAV_FLAG = "isRefinementMoreFlag";
	
	/**
	 * Matches the leading run of word characters, so "HTTP/1.1" gives "HTTP".
	 */
	protected static final Pattern PROTOCOL_PATTERN = Pattern.compile("^\\w+");
	
	public static final String UIDS_SPLITTER = "\t"; // TAB Character
	public static final Pattern UIDS_SPLITTER_PATTERN = Pattern.compile(UIDS_SPLITTER);
	// easier representation: it's not a tab anymore
	public static final Pattern UIDS_BLOCS_SPLITTER_PATTERN = Pattern.compile("##"); 

	/**
	 * Each map is keyed by parameter name. A later entry with the same name replaces an earlier
	 * one, except where addFormFieldVars restores the old entry.
	 */
	private HashMap<String, Parameter> mmapUserPreferenceVars = new HashMap<String, Parameter>();

	private HashMap<String, Parameter> mmapFormFieldVars = new HashMap<String, Parameter>();

	private HashMap<String, Parameter> mmapEnvironmentVars = new HashMap<String, Parameter>();

	private String mfragmentAgent; // HTTP_USER_AGENT for each fragment Request.

	/**
	 * Set only by loadParameters, after readWebParameter returns without throwing.
	 */
	private boolean misLoaded;

	private BiBusHeader mbiBusHeader;

	/**
	 * Created with the object and returned by reference from getWebKit, so callers see later
	 * setter changes.
	 */
	private WebKit mwebKit = new WebKit();

	/**
	 * Starts with both content and product locale set to the JVM default until loading replaces
	 * them.
	 */
	public WebParameters() {
		// Set Fragment default locale...
		setLocale(Locale.getDefault());
	}

	public WebParameters(StageContext context) {
		this();
		loadParameters(context);
	}

	public void addUserPreferenceVars(UserPreferenceVar[] userPreferenceVars) {
		if (userPreferenceVars == null) {
			return;
		}
		for (int i = 0; i < userPreferenceVars.length; i++) {
			String name = userPreferenceVars[i].getName();
			String value = userPreferenceVars[i].getValue();
			Parameter param = new Parameter(name, value);
			this.mmapUserPreferenceVars.put(name, param);
		}
	}

	public String getUserPreferenceVar(String varName) {
		Parameter param = (Parameter) this.mmapUserPreferenceVars.get(varName);
		if (param == null) {
			return null;
		}
		return param.getValue();
	}

	public void addFormFieldVars(FormFieldVar[] formFieldVars) {
		if (formFieldVars == null) {
			return;
		}
		for (int i = 0; i < formFieldVars.length; i++) {
			String name = formFieldVars[i].getName();
			String value = formFieldVars[i].getValue();
			Parameter param = new Parameter(name, value);
			// put returns the previous entry, so a repeated name can be detected and the old entry
			// put back below.
			Parameter oldParam = (Parameter) this.mmapFormFieldVars.put(name,
					param);

			if (oldParam != null) {
				String oldValue = oldParam.getValue();
				// Equal repeated values need no action. For example, values "a" then "b" keep "a";
				// an old "backURL" followed by "" keeps "backURL", but followed by "u" keeps "u".
				if (value.equals(oldValue) == false) {
					// Formfield var always chose first definition.
					if ("backURL".equals(oldValue)) {
						// If old value is backURL, SV will first
						// use the last occur of backURL
						if (value.length() == 0) {
							// SV will only use non-empty backURL
							// So if the current one is empty, roll back to old.
							this.mmapFormFieldVars.put(name, oldParam);
						}
					} else {
						// If old value is not backURL, SV will first use the
						// first occur
						// So always roll back to old.
						this.mmapFormFieldVars.put(name, oldParam);
					}
				}
			}
		}
	}

	public String getFormFieldVar(String varName) {
		Parameter param = (Parameter) this.mmapFormFieldVars.get(varName);
		if (param == null) {
			return null;
		}
		return param.getValue();
	}

	private void addEnvironmentVars(EnvironmentVar[] environmentVars) {
		if (environmentVars == null) {
			return;
		}
		for (int i = 0; i < environmentVars.length; i++) {
			String name = environmentVars[i].getName();
			String value = null;
			// SERVER_PROTOCOL is taken from C8GlobalVars instead of the header value, and
			// getCGIUrl builds on that.
			if (SERVER_PROTOCOL.equals(name)) {
				value = C8GlobalVars.getGatewayProtocol();
			} else {
				value = environmentVars[i].getValue();
			}
			Parameter param = new Parameter(name, value);
			this.mmapEnvironmentVars.put(name, param);
		}
	}

	public String getEnvironmentVar(String varName) {
		Parameter param = (Parameter) this.mmapEnvironmentVars.get(varName);
		if (param == null) {
			return null;
		}
		return param.getValue();
	}

	public void setFragmentAgent(String fragmentAgent) {
		this.mfragmentAgent = fragmentAgent;
	}

	public String getFragmentAgent() {
		return this.mfragmentAgent;
	}

	public void setSkin(String skin) {
		this.mwebKit.setSkin(skin);
	}

	public String getSkin() {
		return this.mwebKit.getSkin();
	}

	public void setContentLocale(Locale contentLocale) {
		this.mwebKit.setContentLocale(contentLocale);
	}

	public Locale getContentLocale() {
		return this.mwebKit.getContentLocale();
	}

	public Locale getProductLocale() {
		return this.mwebKit.getProductLocale();
	}

	public void setProductLocale(Locale productLocale) {
		this.mwebKit.setProductLocale(productLocale);
	}
	public void setLocale(Locale locale) {
		this.mwebKit.setContentLocale(locale);
		this.mwebKit.setProductLocale(locale);
	}

	public BiBusHeader getBiBusHeader() {
		return this.mbiBusHeader;
	}

	public void setBiBusHeader(BiBusHeader biBusHeader) {
		this.mbiBusHeader = biBusHeader;
	}

	/**
	 * Uses the same lookup order as getParameter; it returns null both when no entry exists and
	 * when the entry's value is null.
	 */
	public String getVar(String varName) {
		Parameter param = getParameter(varName);
		if (param == null) {
			return null;
		}
		return param.getValue();
	}

	/**
	 * A name present in several maps returns the form-field entry first, then the environment
	 * entry, then the user preference.
	 */
	public Parameter getParameter(String varName) {
		Parameter param = (Parameter) this.mmapFormFieldVars.get(varName);
		if (param == null) {
			param = (Parameter) this.mmapEnvironmentVars.get(varName);

		}
		if (param == null) {
			param = (Parameter) this.mmapUserPreferenceVars.get(varName);
		}
		return param;
	}

	/**
	 * Results follow HashMap order, which is unspecified; an empty prefix matches every form
	 * field.
	 */
	public Parameter[] getHtmlFormVars(String namePrefix) {

		ArrayList<Parameter> vParams = new ArrayList<Parameter>();

		Parameter param = null;
		Iterator<Map.Entry<String, Parameter>> iterator = this.mmapFormFieldVars.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, Parameter> entry = iterator.next();
			param = entry.getValue();
			if (param.getName().startsWith(namePrefix)) {
				vParams.add(param);
			}
		}

		return (Parameter[]) vParams.toArray(new Parameter[vParams.size()]);
	}

	public URL getCGIUrl() throws MalformedURLException {
		//
		// Get and trim the protocol http:// or https://
		//
		Parameter param = (Parameter) this.mmapEnvironmentVars
				.get(SERVER_PROTOCOL);
		// Without SERVER_PROTOCOL no URL is built. Once it is present, entries for SCRIPT_NAME,
		// HTTP_HOST and SERVER_PORT are expected in the map.
		if (param == null) {
			return null;
		}
		String protocol = param.getValue();
		Matcher mather = PROTOCOL_PATTERN.matcher(protocol);
		// find(0) searches from the start; if nothing matches, the whole protocol value is used as
		// it is.
		if (mather.find(0)) {
			protocol = mather.group();
		}

		param = (Parameter) this.mmapEnvironmentVars.get(HOST_SCRIPT_NAME);
		String script = param.getValue();

		param = (Parameter) this.mmapEnvironmentVars.get(HTTP_HOST);
		String host = param.getValue();
		//
		// Host name cannot contain ':' nor port number
		//
		int pos = host.indexOf(":");
		// Drops any port after the colon, so "host:9300" becomes "host"; the port comes from
		// SERVER_PORT instead.
		if (pos != -1) {
			host = host.substring(0, pos);
		}

		URL url = null;

		//
		// Port number (may or may not be present)
		//
		param = (Parameter) this.mmapEnvironmentVars.get(HTTP_SERVER_PORT);
		String portIn = param.getValue();
		// For example, "9300" gives port 9300, while "abc" throws NumberFormatException and the
		// URL is built without a port, so the protocol's default port applies.
		if (portIn == null) {
			// port number is not specified, handle default port
			url = new URL(protocol, host, script);
		} else {
			// for all other cases, use port number as specified
			try {
				int port = Integer.parseInt(portIn);

				url = new URL(protocol, host, port, script);

			} catch (NumberFormatException e) {
				url = new URL(protocol, host, script);
			}
		}

		return url;
	}

	/**
	 * Null when WEB_CONTENT_ROOT is absent; template replacement then falls back to
	 * DEFAULT_WEB_ROOT.
	 */
	public String getWebContentRoot() {
		Parameter param = (Parameter) this.mmapEnvironmentVars
				.get(WEB_CONTENT_ROOT);
		if (param == null) {
			return null;
		}
		return param.getValue();
	}

	public WebKit getWebKit() {
		return this.mwebKit;
	}

	public boolean isLoaded() {
		return this.misLoaded;
	}

	/**
	 * A failure while reading comes out as a RuntimeException and leaves misLoaded unchanged.
	 */
	public void loadParameters(StageContext context) {
		readWebParameter(context, this);
		this.misLoaded = true;
	}

	// Reads the information necessary to form the Response.
	// This is not shared for multiple requests in the same
	// fragment Session. Stage Context provides all the Info.
	public static void readWebParameter(StageContext context,WebParameters targetWebParameters) {

		// Any checked or unchecked failure below is wrapped in a RuntimeException, so callers see
		// a single exception type.
		try {
			BiBusHeader biBusHeader = FragmentUtils.constructBiBusHeader(context);
			targetWebParameters.setBiBusHeader(biBusHeader);

			// Keeps the header's string form, stored in the WebKit, alongside the object built by
			// FragmentUtils.
			String xmlFullBiBusHeader = context.getBusHeader().toString();
			targetWebParameters.setFullBiBusHeaderXML(xmlFullBiBusHeader);

			UserPreferenceVar[] userPreferenceVars = biBusHeader
					.getUserPreferenceVars();
			targetWebParameters.addUserPreferenceVars(userPreferenceVars);

			HdrSession hdrSession = biBusHeader.getHdrSession();
			FormFieldVar[] formFieldVars = hdrSession.getFormFieldVars();
			targetWebParameters.addFormFieldVars(formFieldVars);

			EnvironmentVar[] environmentVars = hdrSession.getEnvironmentVars();
			targetWebParameters.addEnvironmentVars(environmentVars);

			Preferences preferences = context.getPreferences();

			String skin = preferences.getSkin();
			targetWebParameters.setSkin(skin);

			// Locales are parsed from preference strings by StringUtils.parseLocale and replace
			// the defaults set by the constructor.
			Locale locale = StringUtils.parseLocale(preferences.getContentLocale());
			targetWebParameters.setContentLocale(locale);
			locale = StringUtils.parseLocale(preferences.getProductLocale());
			targetWebParameters.setProductLocale(locale);

//optional parameters frag-agent and user-agent
			if (targetWebParameters.getEnvironmentVar(HTTP_USER_AGENT) == null) {
				// The frag-agent request parameter is read only when the header has no
				// HTTP_USER_AGENT environment variable; otherwise mfragmentAgent is left as it
				// was.
				Parameters parameters = context.getRequestParameters();
				String fragmentAgent = parameters.getValue("frag-agent");
				targetWebParameters.mfragmentAgent = fragmentAgent;
			}

			// Must run after addEnvironmentVars, since both the CGI URL and the web content root
			// come from the environment map; a null result is stored as null.
			URL url = targetWebParameters.getCGIUrl();
			targetWebParameters.mwebKit.setCGIUrl(url);

			String webContentRoot = targetWebParameters.getWebContentRoot();
			targetWebParameters.mwebKit.setWebContentRoot(webContentRoot);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private void setFullBiBusHeaderXML(String xmlFullBiBusHeader) {
		this.mwebKit.setFullBiBusHeaderXML(xmlFullBiBusHeader);
	}
}
