package com.norbevia.xqe.adminconsole.fragmentproducer.registration;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.autoregistration.IAutoRegistrationPlugin;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.StringResources;
import com.norbevia.xqe.adminconsole.mib.XqeJMXURLHolder;

import java.util.Locale;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.dom4j.Element;

/**
 * XQE Administration Console Auto Registration Implementation Class
 */
public class AdminConsoleAutoRegistration implements IAutoRegistrationPlugin {

	/**
	 * Identifies where in Content Manager to add the pagelets.
	 */
	private static final String PAGELET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/pageletFolder[@name='Pagelets']/pageletFolder[@name='Console']/pageletFolder[@name='Configuration']";


	/**
	 * Locale Codes
	 */
	private static final String LOCALE_EN = "en";
	private static final String LOCALE_FR = "fr";
	private static final String LOCALE_DE = "de";
	private static final String LOCALE_JA = "ja";
	private static final String LOCALE_CS = "cs";
	private static final String LOCALE_ES = "es";
	private static final String LOCALE_FI = "fi";
	private static final String LOCALE_HU = "hu";
	private static final String LOCALE_IT = "it";
	private static final String LOCALE_KO = "ko";
	private static final String LOCALE_NL = "nl";
	private static final String LOCALE_PL = "pl";
	private static final String LOCALE_PT = "pt";
	private static final String LOCALE_RO = "ro";
	private static final String LOCALE_RU = "ru";
	private static final String LOCALE_SV = "sv";
	private static final String LOCALE_TR = "tr";
	/**
	 * These codes are passed to the single-argument Locale constructor, so "zh_CN" becomes a
	 * language code, not language plus country.
	 */
	private static final String LOCALE_ZH_CN = "zh_CN";
	private static final String LOCALE_ZH_TW = "zh_TW";


	static final String V5QS_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/pageletFolder[@name='Pagelets']/pageletFolder[@name='Console']";
    static final String V5QS_PORTLET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/portletFolder[@name='Portlets']/portletProducer[@name='V5QueryService']/portlet[@name='V5QueryService']";

    /**
	 * Supported Locales
	 */
	static final Locale[] SUPPORTED_LOCALES = {	new Locale(LOCALE_EN),
												new Locale(LOCALE_FR),
												new Locale(LOCALE_DE),
												new Locale(LOCALE_JA),
												new Locale(LOCALE_CS),
												new Locale(LOCALE_ES),
												new Locale(LOCALE_FI),
												new Locale(LOCALE_HU),
												new Locale(LOCALE_IT),
												new Locale(LOCALE_KO),
												new Locale(LOCALE_NL),
												new Locale(LOCALE_PL),
												new Locale(LOCALE_PT),
												new Locale(LOCALE_RO),
												new Locale(LOCALE_RU),
												new Locale(LOCALE_SV),
												new Locale(LOCALE_TR),
												new Locale(LOCALE_ZH_CN),
												new Locale(LOCALE_ZH_TW)};

	/**
	 * The constructor.
	 */
	public AdminConsoleAutoRegistration() {
		super();
	}

	/**
	 * Implements Auto Registration
	 *
	 * @param serviceLogger
	 *		The service logger.
	 */
	public boolean execute(ServiceLogger serviceLogger) {
		boolean success = true;

		try {
			// Add the Pagelets
			String pageletSearchPath = addPagelet(PAGELET_SEARCH_PATH, "XQE_UI_xqePortletName", "icon_query_service_caching.gif");
            // If pagelet creation throws, this step never runs; if this step fails, the pagelet is
            // left in place.
            addPorletInstance(pageletSearchPath, V5QS_PORTLET_SEARCH_PATH);
		} catch (SoapFaultException sfe) {
			serviceLogger.error("Unable to add folder to CM. SOAPFault, " + sfe.getMessage() + " -- " + sfe.getDetail(), sfe);
			success = false;
		} catch (CommandExecutionException cme) {
			serviceLogger.error("Unable to add folder to CM. " + cme.getMessage(), cme);
			success = false;
		}

		return success;
	}

	/**
	 * Builds an MLString object given a string ID.
	 */
	protected MLString createMLString(String strID) {
		MLString mlString = new MLString();
		// Adds one entry per supported locale. Each entry is keyed by the language only, so the
		// zh_CN and zh_TW entries share a key with each other.
		for(int i = 0; i < SUPPORTED_LOCALES.length; i++) {
			Locale locale = SUPPORTED_LOCALES[i];
			String localizedValue = StringResources.getString(locale, strID, null);
			mlString.add(localizedValue, locale.getLanguage());
		}

		return mlString;
	}

	protected String executeCommand( AdminConsoleContentManagerAddCommand addCmd ) throws CommandExecutionException {
    	addCmd.execute();
		String searchPath = addCmd.getResponseSearchPath();

		return searchPath;
	}

	protected AdminConsoleContentManagerAddCommand createCommand( String parentSearchPath ) {
		AdminConsoleContentManagerAddCommand addCmd = new AdminConsoleContentManagerAddCommand();
		addCmd.setSearch(parentSearchPath);
		// The "update" action is applied to every add command built here.
		addCmd.setUpdateAction( "update" );

		// Every command built here is sent as a trusted request with "CPS".
		addCmd.setDoTrustedRequest( true, "CPS" );

		return addCmd;
	}

	/**
	 *    Creates the named pagelet folder at the location in the content store
	 *    specified by the parentSearchPath.  If creation is successful, returns
	 *    the search path of the new object.
	 */
	public String addPageletFolder( String parentSearchPath, String objName ) throws CommandExecutionException {

		AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);

		Element currentObject = addCmd.addObject("pageletFolder");

		MLString name = new MLString();
		// Folder names are given only an "en" entry, not localized like pagelet names.
		name.add(objName, "en");
		addCmd.setName(currentObject, name);

		addCmd.setDisabled(currentObject, false);

		String searchPath = executeCommand(addCmd);

		return searchPath;
	}

	/**
	 * Creates the named pagelet at the location in the content store specified
	 * by the parentSearchPath.  If creation is successful, returns the search
	 * path of the new object.
	 */
	public String addPagelet( String parentSearchPath, String objName, String iconName ) throws CommandExecutionException {

		AdminConsoleContentManagerAddCommand addCmd = createCommand( parentSearchPath );

		Element currentObject = addCmd.addObject("pagelet");

		/* add name to object */
		MLString name = createMLString(objName);
		addCmd.setName(currentObject, name);

		/* too keep things simple, set all objects as enabled (not disabled) */
		addCmd.setDisabled(currentObject, false);

		// The layout has a single full-width column referencing the portlet id "content", which
		// matches the default name given in addPorletInstance.
		String layout = "<layout version=\"1\"><portletOptions hideBorders=\"true\" hideTitleBars=\"true\" hideEditMode=\"true\"/><column width=\"100\"><portlet id=\"content\"/></column></layout>";
		addCmd.setLayout(currentObject, layout);

        addCmd.setIconURI(currentObject, iconName);

        // Only users with the canUseQueryServiceTool capability can see the pagelet.
        String metadata = "<meta><requiredCapabilities>canUseQueryServiceTool</requiredCapabilities></meta>";
        addCmd.setMetadata(currentObject, metadata);

        String searchPath = executeCommand(addCmd);

		return searchPath;
	}

	/**
	 *    Creates a portlet instance referencing the given portlet at the location
	 *    in the content store specified by the parentSearchPath.  If creation
	 *    is successful, returns the search path of the new object.
	 */
	public String addPorletInstance( String parentSearchPath, String portletSearchPath ) throws CommandExecutionException {

		AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);

        Element currentObject = addCmd.addObject("portletInstance");

        // The name "content" is what the pagelet layout's portlet id refers to.
        addCmd.setDefaultName(currentObject, "content");

        // enable the object
        addCmd.setDisabled(currentObject, false);

        // Set the path to the portlet as the object to reference.
        addCmd.setPortlet(currentObject, portletSearchPath);

        String searchPath = executeCommand(addCmd);

		return searchPath;
	}

	/**
	 * Registers the XQE JMX configuration MBean.
	 */
	public static void addXqeJMXMBean() {
		try {
			XqeJMXURLHolder xqeJmx = new XqeJMXURLHolder();
			ObjectName obName = new ObjectName("com.norbevia:type=config,service=XqeJMXConfigMBean");
			// The same instance is registered with both the server and the proxy server under one
			// name. A second call, or a failure on the proxy after the first registration
			// succeeds, raises InstanceAlreadyExistsException.
			PogoMBeanServer.getInstance().getServer().registerMBean(xqeJmx, obName);
			PogoMBeanServer.getInstance().getProxyMBeanServer().registerMBean(xqeJmx, obName);
		} catch (MBeanException e) {
            throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
		} catch (NotCompliantMBeanException e) {
            throw new RuntimeException(e);
		} catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException(e);
		}
	}

}
