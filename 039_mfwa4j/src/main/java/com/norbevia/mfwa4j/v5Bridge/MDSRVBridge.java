/*
 * Builds metadata-service XML commands as strings and sends them either to a content helper
 * (imposter mode) or through the request context's RequestInvoker inside a bus envelope. One
 * temporary model is kept open: initialize creates it under a time-stamped name, doV5Request and
 * getDataSourceConnection run execute actions against it, and terminate closes it. A fault with
 * the missing-process code becomes MFWModelCloseException; callers then clear the open flag and
 * the stored conversation context and retry, which opens a new model. The conversation context
 * taken from the create-model exchange is added to the tracking header of every later request.
 */
package com.norbevia.mfwa4j.v5Bridge;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.framework.log.MFWLogMDSRVBridge;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.reportservice.RequestInvoker;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;

/**
 * This is a V5 Bridge that invokes commands via the RequestInvoker interface
 * 
 */
public final class MDSRVBridge extends MFWV5Bridge {
	/**
	 * Finishes the mdprovider start tag with seq and namespace declarations and ends with ">", so
	 * it must be appended after the model, type and action attributes.
	 */
	private static final String MDSERVICE = " seq=\"1\" xmlns:xtsext=\"xalan://com.norbevia.xts.ext.XTSExt\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:md1=\"http://developer.norbevia.com/schemas/metadataService/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";
	private static final String OPEN_MDPROVIDER = "<mdprovider model=\"";
	private static final String CLOSE_MDPROVIDER = "</mdprovider>";
	/**
	 * These fragments begin with a quote that closes the model attribute value, so each must come
	 * right after m_modelName.
	 */
	private static final String ACTION_EXECUTE = "\" type=\"action\" action=\"execute\"";
	private static final String GENERIC_CREATE_MODEL = "\" type=\"generic\" action=\"createModel\"";
	private static final String GENERIC_CLOSE_MODEL = "\" type=\"generic\" action=\"closeModel\"";	
	/**
	 * The V5 request is placed inside the CDATA section between this fragment and
	 * CLOSE_QFW_TRANSACTION.
	 */
	private static final String OPEN_QFW_TRANSACTION  = "<transaction saved=\"false\" seq=\"1\"><action seq=\"1\" type=\"DoQueryServicesRequest4MFWA4J\"><inputparams><param seq=\"1\" type=\"cclnode\"><value><![CDATA[";
	private static final String CLOSE_QFW_TRANSACTION = "]]></value></param></inputparams><domchanges/><result success=\"t\"><outputparams><param seq=\"1\" type=\"cclnode\"><value><output/></value></param></outputparams></result></action></transaction>";
	/**
	 * Each connection parameter is built by appendParam and placed between this fragment and
	 * CLOSE_QE_TRANSACTION.
	 */
	private static final String OPEN_QE_TRANSACTION  = "<transaction saved=\"false\" seq=\"1\"><action seq=\"1\" type=\"GetConnectionInfoFromCM\"><inputparams>";
	private static final String OPEN_PARAM_QE_TRANSACTION  = "<param seq=\"";
	private static final String PARAM_QE_TRANSACTION  = "\" type=\"i18nstring\"><value>";
	private static final String CLOSE_PARAM_QE_TRANSACTION  = "</value></param>";
	private static final String CLOSE_QE_TRANSACTION  =  "</inputparams><domchanges/><result success=\"t\"><outputparams><param seq=\"1\" type=\"cclnode\"><value><output/></value></param></outputparams></result></action></transaction>";

	/** provides models with unique name */
	private String m_modelName = null; 
	

	/**
	 * Set by initialize after the create-model request. Cleared by terminate, by the model-close
	 * handlers and by runtime or parse failures in invokeRequest, so the next initialize creates a
	 * new model.
	 */
	private boolean m_bModelOpen = false;

	//Content helper to use when running in imposter mode
	private MFWContentHelper m_ContentHelper = null;
	
	// the context associated with the bridge, useful because  context has RequestInvoker
	private MFWRequestContext m_context;
	
	/**
	 * Copy of the conversationContext element kept after the create-model exchange and added to
	 * the tracking of each later request; set to null when the model is found closed.
	 */
	private Element m_conversationContext;

	/**
	 * Constructor to create the SOAP bridge
	 * 
	 * @param context the Request context to create the bridge with
	 */
	MDSRVBridge(MFWRequestContext context) {		
		// The helper is created only in imposter mode, the only mode in which invokeRequest uses
		// it.
		if ( MFWContentHelper.isImposterAround() ) {
			m_ContentHelper = MFWContentHelper.create(context.getUserPassport(), context.getContentLocale(), context.getProductLocale(), null);		
		}
		
		// The context must be set before initialize, because invokeRequest reads the invoker, the
		// original envelope and the passport from it.
		m_context = context;
		initialize();
		
	}

	/**
	 * implemented abstract method in base class. 
	 * 
	 * @param requestID identify for the request
	 * @param v5Request the V5 request
	 * @return the root element of the response
	 */
	@Override
	public Element doV5Request( String requestID, String v5Request ) {
		// Does nothing when a model is already open; otherwise creates one, so m_modelName is set
		// before it is appended.
		initialize();
		// The result has the form <mdprovider model="NAME" type="action" action="execute" seq="1"
		// ...><transaction ...>REQUEST</transaction></mdprovider>.
		StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
		commandStr.append(m_modelName);
		commandStr.append(ACTION_EXECUTE);
		commandStr.append(MDSERVICE);
		commandStr.append(OPEN_QFW_TRANSACTION);
		commandStr.append(v5Request);
		commandStr.append(CLOSE_QFW_TRANSACTION);
		commandStr.append(CLOSE_MDPROVIDER);
		
		try {
			String res = invokeRequest(requestID, commandStr.toString(), true);
			SAXReader reader = new SAXReader();
			Document resultsDoc = reader.read(new StringReader(res));
			return resultsDoc.getRootElement();	
		} catch (DocumentException de ) {
			throw new RuntimeException(de.getMessage(), de);
		} catch ( MFWModelCloseException mc ) {
			// The model was closed on the server side. Resetting both fields makes the retried
			// call's initialize open a fresh model and capture a new conversation context.
			m_bModelOpen = false;
			m_conversationContext = null;
			return doV5Request(requestID, v5Request);
		}
	}

	
	/**
	 * implemented abstract method in base class.
	 * 
	 * @param datasourceSpec the mfw datasource specification
	 *        
	 * @return a connection specificiation object containing the connection criteria
	 */	
	@Override
	public MFWDSConnectionSpec getDataSourceConnection(MFWDSSelectionCriteria datasourceSpec) {
		initialize();
		StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
		commandStr.append(m_modelName);
		commandStr.append(ACTION_EXECUTE);
		commandStr.append(MDSERVICE);
		commandStr.append(OPEN_QE_TRANSACTION);
		// The pre-increment numbers the nine parameters 1 to 9 in this fixed order: the data
		// source name is seq 1 and the cube authentication namespace is seq 9.
		int seqNum = 0;
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCMDataSourceName()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCMConnectionName()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCMConnectionPath()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCMSignonName()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCMSignonPath()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getSignonUserID()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getSignonPassword()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCubeAutnenticationPassword()));
		commandStr.append(appendParam(++seqNum, datasourceSpec.getCubeAuthenticationNamespace()));
		
		commandStr.append(CLOSE_QE_TRANSACTION);
		commandStr.append(CLOSE_MDPROVIDER);
		
		Element responseNode = null;
		try {
			// For a data source named "sales" the id is "DataSourceConnection_sales". It is used
			// only for logging and for the imposter helper.
			StringBuffer reqID  = new StringBuffer("DataSourceConnection_");
			reqID.append(datasourceSpec.getCMDataSourceName());
			String res = invokeRequest(reqID.toString(), commandStr.toString(), true);
			SAXReader reader = new SAXReader();
			Document resultsDoc = reader.read(new StringReader(res));
			responseNode = resultsDoc.getRootElement();	
		} catch (DocumentException de ) {
			throw new RuntimeException(de.getMessage(), de);
		} catch ( MFWModelCloseException mc ) {
			// Same recovery as in doV5Request: mark the model closed, drop the old conversation
			// context and rebuild the whole request against a new model.
			m_bModelOpen = false;
			m_conversationContext = null;
			return getDataSourceConnection(datasourceSpec);
		}
		
		// now we unpack the connection info
		Element outputParam = (Element)responseNode.getDocument().selectSingleNode("//outputparams");
		Element param       = outputParam.element("param");
		Element cclnode     = param.element("cclnode");
		
		// The spec is named after the requested data source, not after anything in the response.
		MFWDSConnectionSpec spec = new MFWDSConnectionSpec(datasourceSpec.getCMDataSourceName());
		// Each attribute is copied only when present and non-empty, so an absent attribute leaves
		// the spec's own value in place.
		String temp = cclnode.attributeValue("databaseType");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setDataSourceType(temp);
		}
		temp = cclnode.attributeValue("connectionString");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setConnectionString(temp);
		}		
		temp = cclnode.attributeValue("username");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setSignonUID(temp);
		}			
		temp = cclnode.attributeValue("password");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setSignonPWD(temp);
		}		
		temp = cclnode.attributeValue("namespace");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setCubeAuthenicationNamespace(temp);
		}			
		temp = cclnode.attributeValue("connectionSearchPath");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setConnectionSearchPath(temp);
		}			
		temp = cclnode.attributeValue("cryptoHandle");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setCryptoHandle(temp);
		}			
		temp = cclnode.attributeValue("cubePassword");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setCubeAuthenticationPassword(temp);
		}			
		temp = cclnode.attributeValue("SAPTicket");
		if ( ( (temp != null) ) && ( temp.length() > 0) ){
			spec.setTicket(temp);
		}			
		
		
		return spec;
		
	}	
	
	/**
	 * Called internally to set the model
	 * 
	 */	
	private void initialize() {
		if ( !m_bModelOpen ) {
			String tempRepos = getTempRepository();
			long nTime = System.currentTimeMillis();
			StringBuffer modelName = new StringBuffer(tempRepos);
			modelName.append(nTime);
			modelName.append(".cpf");
			m_modelName = modelName.toString();
			StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
			commandStr.append(m_modelName);
			commandStr.append(GENERIC_CREATE_MODEL);
			commandStr.append(MDSERVICE);
			commandStr.append(CLOSE_MDPROVIDER);
			try {
				// false keeps invokeRequest from calling initialize again. It also marks this as
				// the exchange that uses the "bibustkServer" action and stores the conversation
				// context.
				invokeRequest("Initialize", commandStr.toString(), false);
			} catch ( MFWModelCloseException mc ) {
				// Retries with a new time-stamped name. m_bModelOpen is set only after a create
				// request returns normally; a runtime failure skips that line and propagates.
				initialize();
			}
		}
		m_bModelOpen = true;
	}	

	/**
	 * Terminates the bridge.
	 * 
	 */
	@Override
	public void terminate() {
		// The close command is sent only while a model is open, but the flag is cleared either
		// way.
		if ( m_bModelOpen ) {
			StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
			commandStr.append(m_modelName);
			commandStr.append(GENERIC_CLOSE_MODEL);
			commandStr.append(MDSERVICE);
			commandStr.append(CLOSE_MDPROVIDER);
			try {
				// if we are in imposter mode there is no model to close
				if ( !MFWContentHelper.isImposterAround() ) {
					// Passing true calls initialize, which does nothing here because the flag is
					// still set.
					invokeRequest("Terminate", commandStr.toString(),true);
				}
			} catch ( MFWModelCloseException mc ) {
				// no op
			}
		}
		m_bModelOpen = false;
	}
	
	/**
	 * Method to actually make the SOAP V5 request. The request ID is no longer used in the SOAP request.
	 * 
	 * @param requestId not used in SOAP requests
	 * @param commandStr the V5 xml command to send
	 * @return a String of the V5 return envelope
	 */
	@SuppressWarnings("deprecation")
	private String invokeRequest(String requestId, String commandStr, boolean initIfNecessary ) throws MFWModelCloseException {		
		try {
			if ( initIfNecessary ) {
				initialize();
			}
			MFWLogMDSRVBridge log = new MFWLogMDSRVBridge(requestId,commandStr);
			// In imposter mode the command goes straight to the content helper, with no envelope
			// and no conversation context.
			if ( MFWContentHelper.isImposterAround()  ) {
				String outResponse = m_ContentHelper.updateMetadata(requestId, commandStr);
				log.logResult(requestId, outResponse);
				log.destroy();				
				return outResponse;
			} 
			RequestInvoker invoker = m_context.getInvoker();
			if ( invoker != null ) {
				MessageContextImpl msgContext =  new  MessageContextImpl();
				// start createSOAPEnvelope
				BIBusEnvelope requestEnvelope =  new BIBusEnvelope();
				// The original request's header is cloned and detached, so that envelope is not
				// changed. Without one, the passport is added under the CAM element instead.
				BIBusEnvelope originalRequest = m_context.getBiBusEnvelope();
				if ( originalRequest != null ) {
					Element header = originalRequest.getBIBusHeader();
					header = (Element)header.clone();
					header.detach();
					requestEnvelope.setBIBusHeader(header);
				} else {
					// the CAM element is always present, add the passport to it
					Element cam = requestEnvelope.getCAM();
					Element passport = cam.addElement("CAMPassport");
					Element id = passport.addElement("id");
					id.setText(m_context.getUserPassport());
				}
				Element soapBody = requestEnvelope.getBody();
				// A command that is not well-formed XML throws DocumentException, which clears the
				// model flag and is rethrown as RuntimeException.
				Document request = DocumentHelper.parseText(commandStr);
				Element requestBody = request.getRootElement();
				requestBody.detach();
				
				soapBody.add(requestBody);			
				
				// end createSOAPEnvelope
				((MessageContext)msgContext).setProperty("request.envelope", requestEnvelope);		
				
				Element tracking = requestEnvelope.getTracking();
				Namespace theNameSpace =  null;
				String typeName = "";
				// An xsi:type such as "bus:tracking" gives prefix "bus" and typeName "tracking".
				// The namespace is looked up before clearContent empties the element.
				String type = tracking.attributeValue(SOAPEnvelope.XSI_TYPE);
				if (type != null) {
					int colonPos = type.indexOf(':');
					if (colonPos != -1) {
						String prefix = type.substring(0, colonPos);
						typeName= type.substring(colonPos + 1);
						theNameSpace = tracking.getNamespaceForPrefix(prefix);
					}
				}
				tracking.clearContent();
				@SuppressWarnings("unchecked")
				List<Namespace> headerNamespaces = (List<Namespace>)requestEnvelope.getBIBusHeader().declaredNamespaces();
				// The type's namespace is added back only when the header does not already declare
				// it and the type name is "tracking", ignoring case.
				if (theNameSpace != null && !headerNamespaces.contains(theNameSpace) && "tracking".equalsIgnoreCase(typeName)) {
					tracking.add(theNameSpace);
				}								
				Element context = tracking.addElement(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName());
				context.setText("bibustkServer");			
				// initIfNecessary also marks the request kind. false means the create-model
				// request with the plain action. true means the absolute action plus the stored
				// conversation context.
				if ( !initIfNecessary ) {
					((MessageContext)msgContext).setProperty("request.soapaction", "bibustkServer");
				} else {
					// restore the conversationContext because we are in a persistent connection
					((MessageContext)msgContext).setProperty("request.soapaction", "bibustkServer.absolute");
					// Detaching lets the one stored element be moved into this request's tracking.
					m_conversationContext.detach();
					tracking.add(m_conversationContext);
				}
				((MessageContext)msgContext).setProperty("request.headers", new InternetHeaders());
				// The invoker may add objects to this list; after the call each Cleanable in it is
				// cleaned with the same message context.
				ArrayList<Object> toClean =  new ArrayList<Object>();
				((MessageContext)msgContext).setProperty("cleanup", toClean);
				try {
					invoker.invoke((MessageContext)msgContext);
				} catch (IOException | RuntimeException e) {
					throw e;
				} catch (Exception e) {
					// Any other failure of the invoker is handled as a runtime failure below.
					throw new RuntimeException(e.getMessage(), e);
				}
				for (int i=0;i<toClean.size();++i) {
					Object cleanable = toClean.get(i);
					if (cleanable instanceof Cleanable) {
						((Cleanable)cleanable).clean((MessageContext)msgContext);
					}
				}
				Fault f = ((MessageContext)msgContext).getFault();			
				if (f != null) {
					// a missing process means the model was closed
					if ("MDSRVHandler.missingProcess".equals(f.getMessageCode())) {
						throw new MFWModelCloseException();
					} else {
						throw new RuntimeException(f.getMessageCode());
					}
				}
				BIBusEnvelope envelope = (BIBusEnvelope)((MessageContext)msgContext).getProperty("response.envelope");			
				Element responseBody = envelope.getBody();
				// The serialized body element is what callers parse with SAXReader and take the
				// root of.
				String outResponse = responseBody.asXML();
				checkQF(envelope.getEnvelope());
				if ( !initIfNecessary ) {
					// keep the conversation context from the tracking element
					Element convo = (Element)tracking.selectSingleNode("*[local-name()='conversationContext']");
					m_conversationContext = (Element)convo.clone();
					m_conversationContext.detach(); 
					
				}
				log.logResult(requestId, outResponse);
				log.destroy();		
			
				return outResponse;
			} else {
				// If the assertion returns instead of throwing, the method falls through and
				// returns null.
				MFWException.ASSERT(false, "Request context is not associated with a request invoker, specify request invoker, or configure for XQE useage");
			}
			
			return null;
		} 
		catch (RuntimeException rt) {
			// After any runtime failure the next call creates a new model. An IOException is
			// wrapped without clearing the flag.
			m_bModelOpen = false;
			throw rt;
		}
		catch ( DocumentException de ) {
			m_bModelOpen = false;
			throw new RuntimeException(de.getMessage(), de);
		} catch ( IOException io ) {
			throw new RuntimeException(io.getMessage(), io);
		}
	}

	
	private String getTempRepository() {
        try {
        	ICCLConfiguration icclConfig = CCLConfigurationFactory.getInstance();
        	String bmtConfigFile = "../configuration/bmt.ini";
    		bmtConfigFile = icclConfig.resolveEffectivePath(bmtConfigFile);
    		BufferedInputStream is = new BufferedInputStream( new FileInputStream( bmtConfigFile ) );
    		
        	SAXReader reader = new SAXReader();
        	Document document = reader.read( is );
    		Element preference = (Element) document.selectSingleNode( "/Preferences/Section[@Name='TempDriver']/Preference[@Name='RepositoryID']" );
    		
    		if ( preference != null ) {
    			is.close();
    			return preference.getText();
    			
    		}
    		is.close();
    		return "h://";

        } catch (DocumentException de) {
        	throw new RuntimeException(de.getMessage(), de );
        } catch (IOException io) {
        	throw new RuntimeException(io.getMessage(), io );
        }
	}
	
	/**
	 * For seqNum 3 and value "x" it returns <param seq="3"
	 * type="i18nstring"><value>x</value></param>. A null value gives an empty value element, and
	 * the value is appended as is.
	 */
	private String appendParam(int seqNum, String valueStr) {
		StringBuffer commandStr = new StringBuffer(OPEN_PARAM_QE_TRANSACTION);
		commandStr.append(seqNum);
		commandStr.append(PARAM_QE_TRANSACTION);	
		if ( valueStr != null ) {
			commandStr.append(valueStr);
		}
		commandStr.append(CLOSE_PARAM_QE_TRANSACTION);
		
		return commandStr.toString();
	}	
	
}
