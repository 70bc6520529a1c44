/*
 * Handles one bus request from start to finish. invokeRequest wraps the request envelope in a
 * fresh RelmdRequestEnvironment. executeRequest takes the command element from the SOAP body,
 * unwrapping XML carried as text inside a runSpecification, wait, cancel or release call.
 * buildRequest then pairs an import or browse command with the rules for the data source's vendor
 * type. A successful result is written back as a completed conversation, and any thrown error
 * becomes a Fault set on the message context. The environment also serves as the service callback
 * handed to the running request, and the six asynchronous control methods at the end each return
 * false without acting.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLogger;
import com.ibm.norbevia.internal.relmd.dataSource.ConnectionParametersQuery;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataRequest;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataRequest;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.xmlapi.IWriteableAsXml;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RelmdServiceConnection implements IConnection {

	/**
	 * Filled in by the constructor from the shared logger accessor and used only by invokeRequest
	 * to log failures together with the request envelope.
	 */
	private RelmdLogger       m_logUtil             = null;
	private final ICCLConfiguration m_config;
	private final ValueDecryption m_valueDecrypter;
	private final VendorAccessHandler m_vendorAccessHandler;

	public RelmdServiceConnection(ICCLConfiguration config,
			ValueDecryption valueDecrypter, VendorAccessHandler databaseAccessEventHandler)
	{
		m_config = config;
		m_valueDecrypter = valueDecrypter;
		m_vendorAccessHandler = databaseAccessEventHandler;
		m_logUtil        = RelmdLogger.GetLogUtilInstance();
	}

	/**
	 * Per-request state: invokeRequest builds a new instance for each call, so the cached header
	 * and port below live only as long as one request.
	 */
	public static class RelmdRequestEnvironment implements IRequestEnvironment
	{
		private BIBusEnvelope requestEnvelope;
		private ContentManagerService_PortType m_port;
		private BiBusHeader m_axisHeader;
		private ICCLConfiguration config;
		private VendorAccessHandler vendorAccessHandler;
		private ValueDecryption valueDecrypter;

		public RelmdRequestEnvironment(BIBusEnvelope m_requestEnvelope,
				ICCLConfiguration m_config, VendorAccessHandler theVendorAccessHandler,
				ValueDecryption theValueDecrypter)
		{
			this.requestEnvelope = m_requestEnvelope;
			config = m_config;
			vendorAccessHandler = theVendorAccessHandler;
			valueDecrypter = theValueDecrypter;
		}

		public BiBusHeader getAxisHeader() {
			// Built on first use and then reused; getPort calls this, so asking for the port also
			// builds the header.
			if (m_axisHeader == null) {
				AxisRequestHeaderBuilder axisHeaderBuilder = new AxisRequestHeaderBuilder(
						requestEnvelope);
				m_axisHeader = axisHeaderBuilder.getAxisHeader();
			}
			return m_axisHeader;
		}

		// The BI-Bus port to Content Manager
		public ContentManagerService_PortType getPort()
				throws CCLConfigurationException, MalformedURLException,
				ServiceException {
			// The port is located once per environment with both product and content locale fixed
			// to "en", using the same header that getAxisHeader caches.
			if (m_port == null) {
				String productLocale = "en";
				String contentLocale = "en";
				RelmdCmServiceLocator relmdCmServiceLocator = new RelmdCmServiceLocator(
						productLocale, contentLocale, getAxisHeader(), config);
				m_port = relmdCmServiceLocator.getcontentManagerService();
			}
			return m_port;
		}

		// The command element of the SOAP request body, as a DOM element
		public Element getCommandElem() throws DocumentException {
			Element requestElementBody = requestEnvelope.getBody();
			Element commandElem = null;
			List<Element> elements = requestElementBody.elements();
			// Only the first child of the body is treated as the command; an empty body yields
			// null, which executeRequest rejects as a client error.
			if (elements.size() > 0)
			{
				commandElem = elements.get(0);
			}
			if(commandElem == null)
				return null;
			// Clients may pass the command element in through the bi-bus
			// runSpecification call. Here we must check to extract the commandElem again.

			String commandElemName = commandElem.getName();

			// These four call names mark the wrapped form, where the real command is XML text
			// inside specification/value rather than a direct child of the body.
			boolean m_isAsync = commandElemName.equals("runSpecification") ||
			commandElemName.equals ("wait") ||
			commandElemName.equals("cancel")||
			commandElemName.equals("release");

			if(m_isAsync)
			{
				Element specificationElem = commandElem.element("specification");
				if(specificationElem != null)
				{
					Element valueElem = specificationElem.element("value");
					if(valueElem != null)
					{
						String value = valueElem.getText();

						// Convert the string into a DOM element
						SAXReader saxReader = new SAXReader();
						try {
							// Parsing then fails on any text that declares a DOCTYPE; if the
							// parser cannot take the feature, the SAXException surfaces as a
							// DocumentException.
							saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (SAXException e) {
							throw new DocumentException(e);
						}
						StringReader valueReader = new StringReader(value);
						Document requestDoc = saxReader.read(valueReader);
						// If specification or value is missing, the wrapper element itself is
						// returned, so a bare "wait" falls through to executeRequest and is
						// rejected as an unknown command.
						commandElem = requestDoc.getRootElement();
					}
				}
			}
			return commandElem;
		}

		public BIBusEnvelope getRequestEnvelope()
		{
			return requestEnvelope;
		}

		public boolean currentUserHasImportCapability() {

			boolean bRelmdImportCapabilityFound = false;

			// Asks Content Manager for a single property, userCapabilities, on the fixed search
			// path, and expects a Session as the first result.
			SearchPathMultipleObject smo = new SearchPathMultipleObject("~~");
			PropEnum[] props = new PropEnum[1];
			props[0] = PropEnum.userCapabilities;

			BaseClass[] res = null;
			try {
				res = getPort().query(smo, props, null, null);
			} catch (Exception e) {
				// Any failure to reach the port or run the query is rethrown unchecked, so callers
				// never see a checked exception here.
				throw new RuntimeException(e);
			}

			// With no results, or a first result whose class is not exactly Session (subclasses
			// fail the equals test), the method returns false without throwing.
			if (1 <= res.length) {
				final BaseClass baseClass = res[0];

				if( null != baseClass &&  Session.class.equals(baseClass.getClass())) {

					Session session = (Session) baseClass;

					UserCapabilityEnumArrayProp capabilitiesProp = session
							.getUserCapabilities();

					UserCapabilityEnum[] capabilities = capabilitiesProp
							.getValue();

					// The loop stops at the first matching capability, so duplicates in the array
					// make no difference.
					for (int j = 0; !bRelmdImportCapabilityFound
							&& j < capabilities.length; j++) {
						final UserCapabilityEnum userCapabilityEnum = capabilities[j];
						if (UserCapabilityEnum.canImportRelationalMetadata
								.equals(userCapabilityEnum)) {
							bRelmdImportCapabilityFound = true;
						}
					}

					// When a Session is found, the result is either true or a client exception;
					// false comes back only when no Session was found.
					if (!bRelmdImportCapabilityFound)
						throw new RelmdException(
								RelmdException.EErrorType.client,
								RelmdException.EErrorCode.capabilityCheckFailed);

				}
			}

			return bRelmdImportCapabilityFound;
		}

		public ConnectionParameters connectionParameters(MetadataSource dataSource) throws Exception
		{
			// Builds a new query object on each call, and passing getPort() and getAxisHeader()
			// forces the lazy port and header to be created.
			return new ConnectionParametersQuery(dataSource, getPort(), getValueDecryption(), getAxisHeader());
		}

		// Service callbacks implementation

		public VendorAccessHandler vendorAccessHandler()
		{
			return vendorAccessHandler;
		}

		public ValueDecryption getValueDecryption() {
			return valueDecrypter;
		}
	}

	public boolean invokeRequest(MessageContext mc) {

		Fault fault = null;

		// The envelope is read from the "request.envelope" property; the environment and every
		// fault log entry depend on it.
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
		IRequestEnvironment re = new RelmdRequestEnvironment(requestEnvelope, m_config, m_vendorAccessHandler, m_valueDecrypter);

		try
		{
			// On success the whole answer is written at once with conversationComplete status,
			// matching the no-op asynchronous methods below.
			final IWriteableAsXml result = executeRequest(re);
			AsyncResponseHelper asyncXmlHelper = new AsyncResponseHelper();
			asyncXmlHelper.writeResponse(mc, AsynchReplyStatusEnum.conversationComplete, result);
		}
		catch (RelmdException e)
		{
			// Known service errors become a RelmdFault whose detail is the exception message.
			m_logUtil.runtimeError(e, re.getRequestEnvelope());
			fault = new RelmdFault(e);
			fault.addDetail(e.getMessage());
		}
		catch (Throwable th)
		{
			m_logUtil.runtimeError(th, re.getRequestEnvelope());
			String messageCode = th.getMessage();
			// A missing or empty message falls back to toString(); for example, a
			// NullPointerException with no message gives the fault code
			// "java.lang.NullPointerException".
			if (messageCode== null || messageCode.length() == 0)
				messageCode= th.toString();
			fault = new Fault(messageCode);
			fault.addDetail(messageCode);
		}

		// If we have a fault, attach it to the message context
		boolean bFaultOccurred = null != fault;
		if (bFaultOccurred)
			mc.setFault(fault);

		// Returns true exactly when a fault was attached to the message context, and false when a
		// response was written.
		return bFaultOccurred;
	}

	public IWriteableAsXml executeRequest( IRequestEnvironment reqEnv)
			throws DocumentException, RelmdException,
			Exception, SAXException, IOException,
			ParserConfigurationException
			{
		Element commandElem = reqEnv.getCommandElem();
		if (commandElem == null)
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.x);

		String commandName = commandElem.getName();

		// Only these two command names pass; any other name is rejected with the name carried in
		// the exception, which lets buildRequest assume one of the two.
		if (!"importMetadataRequest".equals(commandName)
				&& !"browseMetadataRequest".equals(commandName)) {
			throw new RelmdException(
					RelmdException.EErrorType.client,
					RelmdException.EErrorCode.commandNotFound,
					commandName);
		}

		final IMetadataRequest buildRequest = buildRequest(commandElem,
				reqEnv);

		final IWriteableAsXml result = buildRequest.execute();

		return result;

			}

	/**
	 * Holds a parsed request together with its callback and vendor rules so that execute() can run
	 * it later in one call.
	 */
	static class RelmdImportRequest implements IMetadataRequest
	{
		I_ServiceCallback callback;
		MetadataImportRules rules;
		ImportMetadataRequest request;

		RelmdImportRequest(ImportMetadataRequest theRequest, I_ServiceCallback theCallback, MetadataImportRules theRules)
		{
			callback = theCallback;
			rules = theRules;
			request = theRequest;
		}

		public IWriteableAsXml execute() throws Exception {
			return request.run(callback, rules);
		}
	}

	static class RelmdBrowseRequest implements IMetadataRequest {

		I_ServiceCallback callback;
		MetadataBrowseRules rules;
		BrowseMetadataRequest request;

		RelmdBrowseRequest(BrowseMetadataRequest theRequest, I_ServiceCallback theCallback, MetadataBrowseRules theRules)
		{
			callback = theCallback;
			rules = theRules;
			request = theRequest;
		}

		public IWriteableAsXml execute() throws Exception {
			return request.run(callback, rules);
		}
	}

	/**
	 * Any name other than importMetadataRequest takes the browse branch, which relies on
	 * executeRequest having already filtered the names.
	 */
	protected IMetadataRequest buildRequest(Element commandElem,
		IRequestEnvironment reqEnv) throws Exception,
			SAXException,
			IOException,
			ParserConfigurationException {

		final Relmd gateway = RelmdGateway.relmd();
		final XmlApiToolkit serviceToolkit = gateway.xmlApiToolkit();
		final VendorToolkit vendorToolkit = gateway.vendorToolkit();

		if ("importMetadataRequest".equals(commandElem.getName())) {
			ImportMetadataRequest m_request = serviceToolkit
					.importMetadataRequest(commandElem);

			MetadataSource dataSource = m_request.metadataSource();
			// The vendor type comes from connection parameters resolved through Content Manager
			// for the request's data source, and that type chooses the vendor rules.
			ConnectionParameters queryConnectionParameters = reqEnv.connectionParameters(dataSource);
			Database.EVendorType vendorType = queryConnectionParameters.vendorType();

			final VendorRules vendorRules = vendorToolkit.vendorRules(vendorType);
			final MetadataImportRules metadataImportRules = vendorRules.metadataImportRules();

			// The request environment itself is passed as the callback, which the
			// IRequestEnvironment interface allows by extending I_ServiceCallback.
			return new RelmdImportRequest(m_request, reqEnv, metadataImportRules);
		} else {
			final BrowseMetadataRequest m_request = serviceToolkit
					.browseMetadataRequest(commandElem);

			MetadataSource dataSource = m_request.metadataSource();
			ConnectionParameters queryConnectionParameters = reqEnv.connectionParameters(dataSource);
			Database.EVendorType vendorType = queryConnectionParameters.vendorType();

			final VendorRules vendorRules = vendorToolkit.vendorRules(vendorType);
			final MetadataBrowseRules metadataBrowseRules = vendorRules.metadataBrowseRules();

			return new RelmdBrowseRequest(m_request, reqEnv, metadataBrowseRules);
		}
	}

    /**
     * None of the asynchronous control calls is handled: this method and the five after it each
     * return false.
     */
    public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac) {
		return false;
    }

    public boolean abandonRequest(MessageContext mc, AsyncContext ac) {
		return false;
    }

    public boolean cancelRequest(MessageContext mc, AsyncContext ac) {
		return false;
    }

    public boolean release() {
		return false;
    }

    public boolean getOutputForRequest(MessageContext mc) {
		return false;
    }

    public boolean releaseRequest(MessageContext mc) {
		return false;
    }

	/**
	 * Extends the service callback so one object supplies both request data (envelope, header,
	 * port, command) and the callbacks the metadata requests use while running.
	 */
	public interface IRequestEnvironment extends I_ServiceCallback
	{
		BIBusEnvelope getRequestEnvelope();

		boolean currentUserHasImportCapability();

		BiBusHeader getAxisHeader();

		ContentManagerService_PortType getPort() throws CCLConfigurationException, MalformedURLException, ServiceException;

		Element getCommandElem() throws DocumentException;

		ValueDecryption getValueDecryption();
	}
}
