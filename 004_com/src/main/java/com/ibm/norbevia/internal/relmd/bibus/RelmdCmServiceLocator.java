/*
 * Wraps a generated Content Manager service locator so that every port it hands out carries one
 * prepared bibus SOAP header. The constructors read the internal dispatcher URL from
 * configuration, then either build a logon header or take one from the caller, and write the
 * content and product locales into it as user preferences. getcontentManagerService attaches that
 * header to the Axis stub before returning it. The other Service methods delegate unchanged to the
 * wrapped locator.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_Service;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.axis.client.Stub;

/**
 * 
 * Implementation of the bibus Content Manager service that allows SOAP requests
 * to be enriched with productLocale and contentLocale.
 */
public class RelmdCmServiceLocator implements
		ContentManagerService_Service {
	/**
	 * The single header given to every stub created by this instance; both constructors write the
	 * locale preferences into it.
	 */
	private BiBusHeader m_bibusHeader = null;
	private ContentManagerService_ServiceLocator m_serviceLocator;
	private URL m_dispatcherURL;

	public RelmdCmServiceLocator(final String contentLocale,
			final String productLocale, final String namespace,
			final String user, final String password, final ICCLConfiguration cclConfig)
			throws MalformedURLException, ServiceException,
			CCLConfigurationException {
		cclConfig.init();
		// init() runs before any value is read; the configured value must be an absolute URL, or
		// the next line throws MalformedURLException.
		String siteContainer = cclConfig.getValue("internalDispatcher", false);
		m_dispatcherURL = new URL(siteContainer);

		m_bibusHeader = new BiBusHeader();
		CAM cam = new CAM();
		// Credentials are used only when namespace, user and password are all non-null and
		// non-empty; if user is "" and the others are set, the header gets a plain "logon" action
		// with no session fields.
		if (namespace != null && !"".equals(namespace) && user != null
				&& !"".equals(user) && password != null && !"".equals(password)) {
			cam.setAction("logonAs");
			HdrSession hdrSession = new HdrSession();
			// Three session form fields carry namespace, user name and password in that order,
			// each marked not_encrypted.
			FormFieldVar[] formFieldVars = new FormFieldVar[3];
			formFieldVars[0] = new FormFieldVar();
			formFieldVars[0].setName("CAMNamespace");
			formFieldVars[0].setFormat(FormatEnum.not_encrypted);
			formFieldVars[0].setValue(namespace);
			formFieldVars[1] = new FormFieldVar();
			formFieldVars[1].setName("CAMUsername");
			formFieldVars[1].setValue(user);
			formFieldVars[1].setFormat(FormatEnum.not_encrypted);
			formFieldVars[2] = new FormFieldVar();
			formFieldVars[2].setName("CAMPassword");
			formFieldVars[2].setValue(password);
			formFieldVars[2].setFormat(FormatEnum.not_encrypted);
			hdrSession.setFormFieldVars(formFieldVars);
			m_bibusHeader.setHdrSession(hdrSession);
		} else {
			cam.setAction("logon");
		}
		m_bibusHeader.setCAM(cam);
		// always ensure contentLocale and productLocale are set.
		this.addUserPreferences(m_bibusHeader, productLocale, contentLocale);
		m_serviceLocator = new ContentManagerService_ServiceLocator();
	}

	/**
	 * Uses the caller's header instead of building one; its user preference vars are overwritten
	 * by the two locale entries, so the passed object is modified.
	 */
	public RelmdCmServiceLocator(final String contentLocale,
			final String productLocale, final BiBusHeader passedHeader,
			final ICCLConfiguration cclConfig)
			throws MalformedURLException, ServiceException,
			CCLConfigurationException {
		cclConfig.init();
		this.m_bibusHeader = passedHeader;
		String siteContainer = cclConfig.getValue("internalDispatcher", false);
		m_dispatcherURL = new URL(siteContainer);
		this.addUserPreferences(m_bibusHeader, productLocale, contentLocale);
		m_serviceLocator = new ContentManagerService_ServiceLocator();
	}

	/**
	 * Always sets exactly two preferences, contentLocale first and productLocale second. Null
	 * locale values are stored as given. The new array replaces whatever preferences the header
	 * held.
	 */
	private void addUserPreferences(final BiBusHeader bibusHeader,
			final String productLocale, final String contentLocale) {
		// create userpreferences
		UserPreferenceVar[] userPrefs = new UserPreferenceVar[2];
		// create contentlocale
		userPrefs[0] = new UserPreferenceVar();
		userPrefs[0].setName("contentLocale");
		userPrefs[0].setValue(contentLocale);
		// create productLocale
		userPrefs[1] = new UserPreferenceVar();
		userPrefs[1].setName("productLocale");
		userPrefs[1].setValue(productLocale);
		// add userpreferences to header
		bibusHeader.setUserPreferenceVars(userPrefs);
	}

	@Override
	public ContentManagerService_PortType getcontentManagerService()
			throws ServiceException {
		// Targets the configured dispatcher URL rather than the default address held by the
		// generated locator.
		return getcontentManagerService(this.m_dispatcherURL);
	}

	@Override
	public ContentManagerService_PortType getcontentManagerService(
			final URL portAddress) throws ServiceException {

		// The port is cast to an Axis Stub, so a non-Axis port would throw ClassCastException. The
		// header is added under the bibus namespace with element name "biBusHeader". Turning
		// sendMultiRefs off makes Axis serialize repeated objects inline instead of as multi-ref
		// references.
		ContentManagerService_PortType soapMethod = m_serviceLocator
				.getcontentManagerService(portAddress);
		((Stub) soapMethod).setHeader(
				"http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader",
				m_bibusHeader);
		// force no multi references explicitly
		((Stub) soapMethod)._setProperty("sendMultiRefs", Boolean.FALSE);
		return soapMethod;
	}

	@Override
	public String getcontentManagerServiceAddress() {
		// Reports the generated locator's default address, which can differ from the dispatcher
		// URL that getcontentManagerService() uses.
		return this.m_serviceLocator.getcontentManagerServiceAddress();
	}

	/**
	 * Calls created here come straight from the wrapped locator and do not get the bibus header.
	 */
	@Override
	public Call createCall() throws ServiceException {
		return m_serviceLocator.createCall();
	}

	@Override
	public Call createCall(final QName parm1) throws ServiceException {
		return m_serviceLocator.createCall(parm1);
	}

	@Override
	public Call createCall(final QName parm1, final QName parm2)
			throws ServiceException {
		return m_serviceLocator.createCall(parm1, parm2);
	}

	@Override
	public Call createCall(final QName parm1, final String parm2)
			throws ServiceException {
		return m_serviceLocator.createCall(parm1, parm2);
	}

	@Override
	public Call[] getCalls(final QName parm1) throws ServiceException {
		return m_serviceLocator.getCalls(parm1);
	}

	@Override
	public HandlerRegistry getHandlerRegistry() {
		return m_serviceLocator.getHandlerRegistry();
	}

	/**
	 * Ports obtained here also skip the header and sendMultiRefs setup done in
	 * getcontentManagerService.
	 */
	@Override
	public Remote getPort(final Class parm1) throws ServiceException {
		return m_serviceLocator.getPort(parm1);
	}

	@Override
	public Remote getPort(final QName parm1, final Class parm2)
			throws ServiceException {
		return m_serviceLocator.getPort(parm1, parm2);
	}

	@Override
	public Iterator getPorts() throws ServiceException {
		return m_serviceLocator.getPorts();
	}

	@Override
	public QName getServiceName() {
		return m_serviceLocator.getServiceName();
	}

	@Override
	public TypeMappingRegistry getTypeMappingRegistry() {
		return m_serviceLocator.getTypeMappingRegistry();
	}

	@Override
	public URL getWSDLDocumentLocation() {
		return m_serviceLocator.getWSDLDocumentLocation();
	}
}
