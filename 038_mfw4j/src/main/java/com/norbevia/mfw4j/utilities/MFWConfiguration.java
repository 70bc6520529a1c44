package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The installed static configuration of the metadata framework, read once from
 * <code>../configuration/MFW4JConfig.xml</code> (resolved against the configuration location).
 * <pre>
 * &lt;MFW4JConfig&gt;
 *   &lt;general&gt;
 *     &lt;PMCDirectory&gt;../data/mfw4j&lt;/PMCDirectory&gt;
 *     &lt;gatewayLogging&gt;false&lt;/gatewayLogging&gt;
 *     &lt;userPool maxSize="1000" maxIdleTime="600"/&gt;          (maxIdleTime in seconds)
 *     &lt;genericPool maxSize="1000"/&gt;
 *     &lt;capability name="useSDK4CMQueries"&gt;true&lt;/capability&gt;
 *   &lt;/general&gt;
 *   &lt;knownErrorCodes&gt;&lt;errorCode&gt;CM-REQ-4011&lt;/errorCode&gt;&lt;/knownErrorCodes&gt;
 *   &lt;connectionManager&gt; ... read by MFWConnectionManager ... &lt;/connectionManager&gt;
 *   &lt;sources&gt;
 *     &lt;source type="modelFM" adaptor="com.norbevia.mfwa4j.adaptorFM.MFWFmAdaptor" provider="..."&gt;
 *       &lt;capability name="modelInfoRetainPeriod"&gt;30&lt;/capability&gt;
 *       &lt;connectionItem name="DSN" mapTo="dataSource"/&gt;
 *     &lt;/source&gt;
 *   &lt;/sources&gt;
 * &lt;/MFW4JConfig&gt;
 * </pre>
 */
public class MFWConfiguration {

	public static final String CONFIG_FILE = "../configuration/MFW4JConfig.xml";

	private static final int DEFAULT_POOL_SIZE = 1000;
	private static final int DEFAULT_MAX_IDLE_SECONDS = 600;

	private static MFWConfiguration gSingleton = null;

	/**
	 * The configuration of one metadata source type: the adaptor that serves it, its capabilities
	 * and the connection items it passes on.
	 */
	public static class MFWConfigSource {
		private String mSourceType;
		private String mAdaptorClassName;
		private String mQFWProviderName;
		private Map<String, String> mCapabilities = new HashMap<String, String>();
		// connection string item name -> name it is passed on under (empty: the same name)
		private Map<String, String> mConnectionItems = new LinkedHashMap<String, String>();

		MFWConfigSource(Element elmSource) {
			mSourceType = elmSource.getAttribute("type");
			mAdaptorClassName = elmSource.getAttribute("adaptor");
			mQFWProviderName = elmSource.getAttribute("provider");
			// Child elements other than capability and connectionItem are ignored here, unlike at
			// the top level.
			for (Node aNode = elmSource.getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
				if (aNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element elem = (Element) aNode;
				if ("capability".equals(elem.getNodeName())) {
					// If a capability name repeats, the last value wins.
					mCapabilities.put(elem.getAttribute("name"), elem.getTextContent().trim());
				}
				else if ("connectionItem".equals(elem.getNodeName())) {
					// The LinkedHashMap keeps the items in document order. A repeated name keeps
					// its first position but takes the last mapTo.
					mConnectionItems.put(elem.getAttribute("name"), elem.getAttribute("mapTo"));
				}
			}
		}

		public String getSourceType() {
			return mSourceType;
		}

		public String getAdaptorClassName() {
			return mAdaptorClassName;
		}

		public String getQFWProviderName() {
			return mQFWProviderName;
		}

		/**
		 * @return the value of the capability, or null when the source does not set it
		 */
		public String getCapability(String sName) {
			return mCapabilities.get(sName);
		}

		public Map<String, String> getConnectionItems() {
			// Callers get a read-only view of the map.
			return Collections.unmodifiableMap(mConnectionItems);
		}
	}

	private Map<String, MFWConfigSource> mSources = new HashMap<String, MFWConfigSource>();
	private Map<String, String> mGeneralCapabilities = new HashMap<String, String>();
	private List<String> mKnownErrorCodes = new ArrayList<String>();
	private Element mConnectionManagerConfig = null;
	private String mPMCDirectoryPath = null;
	private boolean mGatewayLogging = false;
	private int mUserPoolMaxSize = DEFAULT_POOL_SIZE;
	private int mGenericPoolMaxSize = DEFAULT_POOL_SIZE;
	/**
	 * Stored in milliseconds: the default 600 seconds gives 600000.
	 */
	private int mUserEntryMaxIdleTime = DEFAULT_MAX_IDLE_SECONDS * 1000;

	/**
	 * The first call reads and parses the file. If reading fails, the exception leaves gSingleton
	 * null, so the next call tries again.
	 */
	public static synchronized MFWConfiguration getInstance() {
		if (gSingleton == null) {
			gSingleton = new MFWConfiguration();
		}
		return gSingleton;
	}

	private MFWConfiguration() {
		ReadConfiguration();
	}

	/**
	 * Drops the loaded configuration; the next getInstance() reads the file again.
	 */
	public void destroy() {
		// This locks the same monitor as the static synchronized getInstance. The identity check
		// keeps an older instance from clearing a newer one.
		synchronized (MFWConfiguration.class) {
			if (gSingleton == this) {
				gSingleton = null;
			}
		}
	}

	private void ReadConfiguration() {
		try {
			ICCLConfiguration icclConfig = CCLConfigurationFactory.getInstance();
			String sConfigFile = icclConfig.resolveEffectivePath(CONFIG_FILE);
			Document docConfig;
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(sConfigFile));
			try {
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities while parsing the configuration file
				myFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				docConfig = myBuilder.parse(is);
			}
			finally {
				// The stream is closed even when parsing throws.
				is.close();
			}
			// Only direct child elements of the root count; text and comment nodes are skipped.
			for (Node aNode = docConfig.getDocumentElement().getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
				if (aNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element elem = (Element) aNode;
				String sName = elem.getNodeName();
				if ("general".equals(sName)) {
					readGeneral(elem, icclConfig);
				}
				else if ("knownErrorCodes".equals(sName)) {
					for (Node aCode = elem.getFirstChild(); aCode != null; aCode = aCode.getNextSibling()) {
						if (aCode.getNodeType() == Node.ELEMENT_NODE && "errorCode".equals(aCode.getNodeName())) {
							mKnownErrorCodes.add(aCode.getTextContent().trim());
						}
					}
				}
				else if ("connectionManager".equals(sName)) {
					// The DOM element itself is kept, so its whole document stays reachable for as
					// long as this configuration lives.
					mConnectionManagerConfig = elem;
				}
				else if ("sources".equals(sName)) {
					for (Node aSrc = elem.getFirstChild(); aSrc != null; aSrc = aSrc.getNextSibling()) {
						if (aSrc.getNodeType() == Node.ELEMENT_NODE && "source".equals(aSrc.getNodeName())) {
							MFWConfigSource aSrcConfig = new MFWConfigSource((Element) aSrc);
							// Sources are keyed by their type attribute, and a later source with
							// the same type replaces the earlier one.
							mSources.put(aSrcConfig.getSourceType(), aSrcConfig);
						}
					}
				}
				else {
					// Besides the four known sections, any other top-level element is passed to
					// MFWException.ASSERT with its name.
					MFWException.ASSERT(false, "Unexpected element in the configuration document:", sName);
				}
			}
			// These checks come after the loop because the sections may appear in any order, and
			// readGeneral sets the PMC directory.
			MFWException.ASSERT(mConnectionManagerConfig != null, "Missing connectionManager section in the configuration document");
			MFWException.ASSERT(mPMCDirectoryPath != null, "Missing PMCDirectory in the configuration document");
		}
		catch (Exception e) {
			// Convert all the exceptions to run time ones
			throw new CCLRuntimeException(e, e.getMessage());
		}
	}

	private void readGeneral(Element elmGeneral, ICCLConfiguration icclConfig) {
		for (Node aNode = elmGeneral.getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
			if (aNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element elem = (Element) aNode;
			String sName = elem.getNodeName();
			if ("PMCDirectory".equals(sName)) {
				// The path is resolved against the configuration location, the same way the file
				// itself is.
				mPMCDirectoryPath = icclConfig.resolveEffectivePath(elem.getTextContent().trim());
			}
			else if ("gatewayLogging".equals(sName)) {
				// Any text other than "true", in any letter case, turns logging off.
				mGatewayLogging = "true".equalsIgnoreCase(elem.getTextContent().trim());
			}
			else if ("userPool".equals(sName)) {
				mUserPoolMaxSize = intAttribute(elem, "maxSize", DEFAULT_POOL_SIZE);
				// The file gives seconds and the getter returns milliseconds, so maxIdleTime="600"
				// becomes 600000.
				mUserEntryMaxIdleTime = intAttribute(elem, "maxIdleTime", DEFAULT_MAX_IDLE_SECONDS) * 1000;
			}
			else if ("genericPool".equals(sName)) {
				mGenericPoolMaxSize = intAttribute(elem, "maxSize", DEFAULT_POOL_SIZE);
			}
			else if ("capability".equals(sName)) {
				mGeneralCapabilities.put(elem.getAttribute("name"), elem.getTextContent().trim());
			}
		}
	}

	private static int intAttribute(Element elem, String sName, int defaultValue) {
		String sValue = elem.getAttribute(sName);
		// Only an absent or empty attribute takes the default. Any other text must parse as an
		// int, or loading fails with a CCLRuntimeException.
		return "".equals(sValue) ? defaultValue : Integer.parseInt(sValue.trim());
	}

	/**
	 * @return the configuration of the source type, or null when none is installed
	 */
	public MFWConfigSource getConfigInfoFor(String sSourceType) {
		return mSources.get(sSourceType);
	}

	public String getGeneralCapability(String sName) {
		return mGeneralCapabilities.get(sName);
	}

	/**
	 * A known error code is one that callers may skip over: the message starts with one of the
	 * configured codes.
	 */
	public boolean isKnownErrorCode(String sMessage) {
		if (sMessage == null)
			return false;
		for (String sCode : mKnownErrorCodes) {
			// This is a prefix match, so the code CM-REQ-4011 matches the message "CM-REQ-4011
			// request failed".
			if (sMessage.startsWith(sCode))
				return true;
		}
		return false;
	}

	public Element getConnectionManagerConfiguration() {
		return mConnectionManagerConfig;
	}

	public String getPMCDirectoryPath() {
		return mPMCDirectoryPath;
	}

	public boolean isGatewayLoggingenabled() {
		return mGatewayLogging;
	}

	public int getUserPoolMaxSize() {
		return mUserPoolMaxSize;
	}

	public int getGenericPoolMaxSize() {
		return mGenericPoolMaxSize;
	}

	/**
	 * @return the idle time, in milliseconds, after which an unused user entry may be dropped
	 */
	public int getUserEntryMaxIdleTime() {
		return mUserEntryMaxIdleTime;
	}
}
