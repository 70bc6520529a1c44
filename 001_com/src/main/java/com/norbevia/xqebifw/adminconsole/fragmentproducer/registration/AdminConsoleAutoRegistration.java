/*
 * Registers an administration-console pagelet, and a portlet instance inside it, in the content
 * store through AdminConsoleContentManagerAddCommand objects. execute adds the pagelet under the
 * Configuration pagelet folder and passes the search path returned for it as the parent of a
 * portlet instance that points at the V5QueryService portlet, so the second step depends on the
 * first. Each add method builds a command with createCommand, sets the new object's properties and
 * runs it through executeCommand, which returns the search path from the response. Pagelet names
 * are multilingual strings built from string resources for each product locale. A separate static
 * method registers a JMX MBean.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.registration;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.autoregistration.IAutoRegistrationPlugin;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.StringResources;
import com.norbevia.xqebifw.management.XqeJMXURLHolder;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.dom4j.Element;
import com.norbevia.xqe.adminconsole.fragmentproducer.registration.AdminConsoleContentManagerAddCommand;
import com.norbevia.xqe.adminconsole.fragmentproducer.registration.MLString;

public class AdminConsoleAutoRegistration implements IAutoRegistrationPlugin
{
	private static final String PAGELET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']" + 
													  "/pageletFolder[@name='Pagelets']" + 
													  "/pageletFolder[@name='Console']" +
													  "/pageletFolder[@name='Configuration']";
	private static final String LOCALE_EN = "en";
	
	static final String V5QS_SEARCH_PATH = "/portal/portalPackage[@name='Administration']" + 
										   "/pageletFolder[@name='Pagelets']" + 
										   "/pageletFolder[@name='Console']";
	
	static final String V5QS_PORTLET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']" + 
												   "/portletFolder[@name='Portlets']" + 
												   "/portletProducer[@name='V5QueryService']" + 
										           "/portlet[@name='V5QueryService']";

	/**
	 * Returns false after logging when either add fails with a SOAP fault or command exception;
	 * any other exception, such as the RuntimeException from createMLString, propagates to the
	 * caller.
	 */
	public boolean execute(ServiceLogger serviceLogger)
	{
		boolean success = true;

		try
		{
			// The portlet instance is added only if this call succeeds, because its parent is the
			// search path that this call returns.
			String pageletSearchPath = addPagelet(PAGELET_SEARCH_PATH, "XQE_UI_xqePortletName", "icon_query_service_caching.gif");   
			addPorletInstance(pageletSearchPath, V5QS_PORTLET_SEARCH_PATH);
		} 
		catch(SoapFaultException e)
		{
			serviceLogger.error("Unable to add folder to CM. SOAPFault, " + e.getMessage() + " -- " + e.getDetail(), e);
			success = false;
		} 
		catch(CommandExecutionException e)
		{
			serviceLogger.error("Unable to add folder to CM. " + e.getMessage(), e);
			success = false;
		}

		return success;
	}

	/**
	 * Builds one entry per product locale, creating and initializing a configuration when the
	 * factory has no instance yet; a configuration failure is rethrown as a RuntimeException that
	 * carries only the original message.
	 */
	protected MLString createMLString(String strID)
	{
		MLString mlString = new MLString();

		Map supportedLocales = null;
		try
		{
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			if (config==null){
				config = CCLConfigurationFactory.createConfiguration();
				config.init();
			}
			supportedLocales = config.getProductLocaleList(null);
		} catch (CCLConfigurationException e)
		{
			throw new RuntimeException (e.getMessage());
		}
		
		Set localKeys = supportedLocales.keySet();
		for (Object key : localKeys)
		{
			// Each key is passed to Locale as a single string, so a key such as "fr" gives
			// Locale("fr"), and the entry is stored under that locale's language.
			Locale locale = new Locale( (String) key);
			String localizedValue = StringResources.getString(locale, strID, null);
			mlString.add(localizedValue, LocaleConverter.getLanguage(locale));
		}

		return mlString;
	}
	
	/**
	 * The search path from the response lets callers chain further additions under the object that
	 * was just created.
	 */
	protected String executeCommand(AdminConsoleContentManagerAddCommand addCmd) throws CommandExecutionException	{
		addCmd.execute();		
		String searchPath = addCmd.getResponseSearchPath();
		return searchPath;
	}
	
	/**
	 * Every add method starts here, so all of them share the same update action and
	 * trusted-request setting.
	 */
	protected AdminConsoleContentManagerAddCommand createCommand(String parentSearchPath)	{
		AdminConsoleContentManagerAddCommand addCmd = new AdminConsoleContentManagerAddCommand();
		addCmd.setSearch(parentSearchPath);
		addCmd.setUpdateAction("update");
		addCmd.setDoTrustedRequest(true, "CPS");
		return addCmd;
	}
	
	/**
	 * Unlike addPagelet, the name is stored only in English and is used as given, not as a
	 * resource key.
	 */
	public String addPageletFolder(String parentSearchPath, String objName) throws CommandExecutionException {
		AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);
		Element currentObject = addCmd.addObject("pageletFolder");
		
		MLString name = new MLString();
		name.add( objName, LOCALE_EN );
		addCmd.setName(currentObject, name);
		
		addCmd.setDisabled(currentObject, false);
		
		String searchPath = executeCommand(addCmd);		
		return searchPath;
	}
	
	/**
	 * objName is a resource key that createMLString looks up for each locale, not a display name.
	 */
	public String addPagelet(String parentSearchPath, String objName, String iconName) throws CommandExecutionException {
		AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);
		Element currentObject = addCmd.addObject("pagelet");

		MLString name = createMLString(objName);
		addCmd.setName(currentObject, name);
		
		addCmd.setDisabled(currentObject, false);
		
		// The single full-width column holds a portlet with id "content", which is the default
		// name addPorletInstance gives the instance placed in this pagelet.
		String layout = "<layout version=\"1\">" +
				"<portletOptions hideBorders=\"true\" hideTitleBars=\"true\" hideEditMode=\"true\"/>" +
				"<column width=\"100\">" +
				"<portlet id=\"content\"/>" +
				"</column>" +
				"</layout>";
		addCmd.setLayout(currentObject, layout);
		addCmd.setIconURI(currentObject, iconName);

		// Restrict the pagelet to users with the query service tool capability
		String metadata = "<meta><requiredCapabilities>canUseQueryServiceTool</requiredCapabilities></meta>";
		addCmd.setMetadata(currentObject, metadata);
		
		String searchPath = executeCommand(addCmd);		
		return searchPath;
	}
	
	/**
	 * The default name "content" matches the portlet id in the layout that addPagelet sets.
	 */
	public String addPorletInstance(String parentSearchPath, String portletSearchPath) throws CommandExecutionException {
		AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);
		Element currentObject = addCmd.addObject("portletInstance");

		addCmd.setDefaultName(currentObject, "content");

		addCmd.setDisabled(currentObject, false);

		addCmd.setPortlet(currentObject, portletSearchPath);
		
		String searchPath = executeCommand(addCmd);		
		return searchPath;
	}
	
	/**
	 * Registers the same holder object under one ObjectName on both servers; if the second
	 * registration throws, the first one stays in place, and a repeated call fails with
	 * InstanceAlreadyExistsException wrapped in a RuntimeException.
	 */
	public static void addXqeJMXMBean()	{
		try {
			XqeJMXURLHolder xqeJmx = new XqeJMXURLHolder();
			ObjectName obName = new ObjectName("com.norbevia:type=config,service=XqeJMXConfigMBean");
			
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
