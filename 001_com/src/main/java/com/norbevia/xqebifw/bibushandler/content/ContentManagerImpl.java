/*
 * Implements the content-manager facade through which callers reach content store objects: data
 * sources, connections, users, session identities, packages, model views and capabilities. Most
 * lookups resolve an entity from the shared CMEntityPool, keyed by a passport taken from the
 * request environment, and delegate to it. Identity lists, default identity names and capabilities
 * are stored on the request environment after their first load, so later calls in the same request
 * reuse them. The other methods build a BIBusEnvelope, detach its header, attach it to a query or
 * command, execute it, and either return the response or wrap CommandExecutionException in
 * CMException.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieImpl;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerEmptyCommand;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.CMException;
import com.norbevia.xqe.bibushandler.content.CMModelViewSearchKey;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.bibushandler.content.ICMDataSource;
import com.norbevia.xqe.bibushandler.content.ICMModelViewSearchKey;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.bibushandler.content.ICMUser;
import com.norbevia.xqe.bibushandler.content.IContentManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ContentManagerImpl
	implements IContentManager
{


	/**
	 * Process ID stamped on the conversation context of the header that createBiBusHeader returns
	 * when the content manager answers.
	 */
	private static final int CONTEXT_PROCESS_ID=1234;
	/**
	 * Search path queried by isRunning and logonToAccessAccount.
	 */
	private static final String SEARCH_PATH = "~";
	private static final String LOGOFF_ACTION = "logoff";
	private static final String LOGON_ACTION = "logon";
	private static final String LOGONAS_ACTION = "logonAs";
	private static final String CAMPASSPORT_ELEMENT_NAME = "CAMPassport";
	private static final String ID_ELEMENT_NAME = "id";
	private static final String CREDENTIAL_STEP = "/credential";
	private static final String CAM_ELEMENT_NAME = "CAM";
	private static final String ACTION_ELEMENT_NAME = "action";
	private static final String CAMCREDENTIALPATH_ELEMENT_NAME = "CAMCredentialPath";
	/**
	 * Pool of entities keyed by passport; most lookups go through this field, though isRunning,
	 * logonToAccessAccount and one branch of getPackageUserCapabilitiesfromCM call
	 * CMEntityPool.instance() directly.
	 */
	private CMEntityPool entityPool = CMEntityPool.instance();

	@Override
	public void initialize(){
		// Dummy logon at startup; a runtime failure is only logged.
        try
        {
            // Only XQERuntimeException is caught, so any other runtime exception from the logon
            // still propagates out of initialize.
            LogonCommand logonCmd = new LogonCommand("\"aValue1\"", "aValue2", "aValue3");
            logonCmd.logon();
        }
        catch (XQERuntimeException ex)
        {
            // The caught exception itself is not printed; only this fixed line reaches the debug
            // log.
            XQEDebugLog.out.println("Loading Axis at initialization.");
        }

	}


	@Override
	public BiBusHeader buildBiBusHeader(IRequestEnvironment reqEnv) {
		return CMUtils.buildBiBusHeader(reqEnv);
	}


	@Override
	public ICMDataSource getDataSource(IRequestEnvironment reqEnv, String dsName) {
		// Resolve the pooled entity for the request's CAM passport, then let that entity look up
		// the named data source in the context of this request.
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getDataSource(dsName, reqEnv);
	}

	@Override
	public ICMConnection getConnection(IRequestEnvironment reqEnv, String dsName, String connectionName) {
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		// The connection is found in two steps: the entity supplies the data source, and the data
		// source supplies the named connection.
		return entity.getDataSource(dsName, reqEnv).getConnection(connectionName);
	}

	@Override
	public Collection<ICMConnection> getConnections(IRequestEnvironment reqEnv, String dsName) {
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		CMDataSource ds = entity.getDataSource(dsName, reqEnv);
		return ds.getConnections();
	}

	@Override
	public ICMUser getUser(IRequestEnvironment reqEnv){
        CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getUser(reqEnv);
	}

	@Override
	public String getUserClassIDs(IRequestEnvironment reqEnv, List<String> filter, boolean useSeries7Security){
		// The cast means reqEnv must be a RequestEnvironment instance; any other
		// IRequestEnvironment implementation fails here with ClassCastException.
		BIBusEnvelope envelope = ((RequestEnvironment)reqEnv).getRequestEnvelope();
		// The header comes from the caller's own request envelope, not from the entity, so the
		// session command runs with the header of this request.
		BiBusHeader header = BaseCMCommand.buildBiBusHeaderFrom(envelope);
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getSessionCommand().getUserClassIDs(header, filter, useSeries7Security);
	}

	@Override
	public String getUserClassIDs(IRequestEnvironment reqEnv, String namespace, List<String> filter, boolean useSeries7Security){
		// Same path as the overload above, with the namespace passed through to the session
		// command as well.
		BIBusEnvelope envelope = ((RequestEnvironment)reqEnv).getRequestEnvelope();
		BiBusHeader header = BaseCMCommand.buildBiBusHeaderFrom(envelope);
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getSessionCommand().getUserClassIDs(header, namespace, filter, useSeries7Security);
	}

	@Override
	public List<ICMSessionIdentity> getIdentitiesList(IRequestEnvironment reqEnv) {
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getSession(reqEnv).getIdentitiesList();
	}

	@Override
	public List<ICMSessionIdentity> getUserIdentitiesList(IRequestEnvironment reqEnv)
	{
		// Only null triggers a load; an empty list is non-null, so it is kept and returned as is
		// on later calls.
		if (reqEnv.getIdentities() == null) {
			reqEnv.setIdentities(loadIdentitiesfromCM(reqEnv));
		}
		return reqEnv.getIdentities();
	}

	@Override
	public String getUserName(IRequestEnvironment reqEnv){
	    CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
        return entity.getUser(reqEnv).getName();
	}

	@Override
	public Set<String> getModelViews(IRequestEnvironment reqEnv, String dsName, ICMModelViewSearchKey searchKey) {
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		CMDataSource ds = entity.getDataSource(dsName, reqEnv);
		CMModel model = ds.getModel();
        return model.getModelViews(searchKey, reqEnv);
	}

	@Override
	public boolean isDataSourceCached(IRequestEnvironment reqEnv, String name){
        CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.isDataSourceCached(reqEnv, name);
    }

	@Override
	public Map<String, ArrayList<String>> getParameterMap(IRequestEnvironment reqEnv) {
		// Unlike the other lookups in this class, the pool is called with a second argument of
		// false.
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport(),false);
		return entity.getUser(reqEnv).getParameterMap();
	}

	@Override
	public String getSearchPathPropName(IRequestEnvironment reqEnv, String searchPath, String property)
	{
		return CMQuery.getSearchPathPropName(searchPath, property);
	}


	@Override
	public ICMModelViewSearchKey createModelViewSearchKey(IRequestEnvironment reqEnv, String modelPath, String predicate) {
		return new CMModelViewSearchKey(modelPath, predicate);
	}

	/**
	 * Keyed by the CAM user passport, whereas getIdentitiesList uses the CAM passport, so the two
	 * can resolve different entities.
	 */
	public List<ICMSessionIdentity> loadIdentitiesfromCM(IRequestEnvironment reqEnv) {
	    CMEntity entity = entityPool.get(reqEnv.getCAMUserPassport());
		return entity.getSession(reqEnv).getIdentitiesList();
	}

	public List<ICMSessionIdentity> loadIdentityDefaultNamesFromCM(IRequestEnvironment reqEnv){

	    CMEntity entity = entityPool.get(reqEnv.getCAMUserPassport());
        return entity.getSession(reqEnv).loadIdentityDefaultNamesFromCM(reqEnv);

	}

	@Override
	public List<ICMSessionIdentity> getUserDefaultIdentityNames(IRequestEnvironment reqEnv){
		// Same memoization as getUserIdentitiesList: the list is loaded through the user passport
		// once and kept on the request environment.
		if(reqEnv.getDefaultIdentityNames() == null){
			reqEnv.setDefaultIdentityNames(loadIdentityDefaultNamesFromCM(reqEnv));
		}
		return reqEnv.getDefaultIdentityNames();
	}


	public String prettyPrintUserIdentities(IRequestEnvironment reqEnv){

		// Shares the identity list cached on the request environment with getUserIdentitiesList,
		// filling it when it is still null.
		List<ICMSessionIdentity> identities = reqEnv.getIdentities();
		if(identities == null){
			identities = loadIdentitiesfromCM(reqEnv);
			reqEnv.setIdentities(identities);
		}

		StringBuilder strBuf = new StringBuilder();
		for(ICMSessionIdentity cmIdentity : identities){
			// Only identities of type group or role are kept; for identities of types account,
			// group named G1 and role named R1, the result is "G1, R1".
			if(!cmIdentity.getType().equals("group") && !cmIdentity.getType().equals("role"))
				continue;
			// The separator goes before every kept entry except the first; with no matching
			// identities the result is an empty string.
			if(strBuf.length() > 0)
				strBuf.append(", ");
			strBuf.append(cmIdentity.getDefaultName());
		}
		return strBuf.toString();

	}

	@Override
	public Set<String> getUserCapabilities(IRequestEnvironment reqEnv){
		// The load works by side effect, storing the set on the request environment; if that set
		// is null, the next call loads again.
		if(reqEnv.getUserCapabilities() == null)
			loadCapabilitiesfromCM(reqEnv);
		return reqEnv.getUserCapabilities();
	}




	@Override
	public Element createBiBusHeader() {
		// Queries the root path with a logon action and, on success, returns the response header
		// with a conversation context ID from the response's request context, a fixed node ID and
		// CONTEXT_PROCESS_ID.
		ContentManagerQueryCommand queryCommand = new CMQuery("/");
		Element busElement = null;
		try {
			BIBusEnvelope queryEnvelope = new BIBusEnvelope();
			queryEnvelope.setCAMaction("logon");
			Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
			// The header is removed from its envelope's document before being handed to the
			// command, because dom4j refuses to add an element that still has a parent.
			queryBIBusHeader.detach();
			queryCommand.setBIBusHeader(queryBIBusHeader);

			queryCommand.execute();
			BIBusEnvelope responseEnvelope = queryCommand.getResponseEnvelope();
			//create context
			String conversationContextID = responseEnvelope.getRequestContext();
			responseEnvelope.setConversationContextID(conversationContextID);
			responseEnvelope.setConversationContextNodeID("TestEnvironment.getOrCreateBiBusHeader()" + "FakeNodeId");
			responseEnvelope.setConversationContextProcessID(CONTEXT_PROCESS_ID);
			busElement = responseEnvelope.getBIBusHeader();
			busElement.detach();
		} catch (SoapFaultException sfe)
		{
			// A SOAP fault is rethrown carrying the response envelope, so the fault details reach
			// the caller.
			BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope();
			throw new XQESOAPFaultException(faultEnvelope);
		} catch (Exception ex) {
			// Any other failure falls back to the header of a new empty envelope instead of
			// throwing.
			XQELog.logConsole("TestEnvironment: CM is not running. Creating dummy BiBusHeader.");
			BIBusEnvelope env = new BIBusEnvelope();
		    busElement = env.getBIBusHeader();
			busElement.detach();
		}


		// Callers get a detached copy, so later changes to it do not touch the envelope-derived
		// element.
		return (Element)busElement.clone();
	}


	@Override
	public BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope envelope){
		return BaseCMCommand.buildBiBusHeaderFrom(envelope);
	}

	@Override
	public BiBusHeader buildBiBusHeader(String nameSpace, String userName, String password)
	{
		// The header comes from a LogonCommand built with the given namespace, user name and
		// password.
		LogonCommand logonCommand = new LogonCommand(nameSpace ,userName, password);
		return logonCommand.buildHeader();
	}


	public Set<String> getPackageUserCapabilitiesfromCM(IRequestEnvironment reqEnv, String modelPath){

		Element biBusHeader = reqEnv.getBibusHeader();
		String cookiePassport = reqEnv.getCAMCapabilityPassport();
		CMPackage cmPackage = null;
		if(cookiePassport != null){
			// A capability passport cookie is present: query with its passport.
			CAMCookie camCookie = CAMCookieImpl.createCookie(cookiePassport);
			// The passport ID held in the cookie becomes the pool key for the package lookup on
			// this branch.
			String capabilityPassport = camCookie.getPassportID();
						BIBusEnvelope queryEnvelope = new BIBusEnvelope();
			// The request's header is cloned and the clone detached, so setting the CAM element
			// below leaves the request's own header unchanged.
			queryEnvelope.setBIBusHeader((Element)((Element) biBusHeader.clone()).detach());
			Element camCookieXML = null;
			try
			{
				camCookieXML = camCookie.asXML();
			} catch (DocumentException de)
			{
				// DocumentException is checked; it is wrapped so the method keeps no throws
				// clause.
				throw new XQERuntimeException(de);
			}
			queryEnvelope.setCAM(camCookieXML);
			Element queryBiBusHeader = queryEnvelope.getBIBusHeader();
			// A second detached copy of the header, now carrying the cookie's CAM element, backs a
			// new RequestEnvironment used only for this package lookup.
			Element localBiBusHeader = (Element)((Element)queryBiBusHeader.clone()).detach();


			CMEntity e = entityPool.get(capabilityPassport);
			cmPackage = e.getPackage(modelPath, new RequestEnvironment(localBiBusHeader));
		}else{
			// Without a capability cookie, the user passport and the original request environment
			// are used.
			CMEntity e = CMEntityPool.instance().get(reqEnv.getCAMUserPassport());
			cmPackage = e.getPackage(modelPath, reqEnv);
		}
		// Both branches assign cmPackage before this point, so the capabilities come from
		// whichever entity was chosen.
		return cmPackage.getPackageCapabilities();
	}

	private void loadCapabilitiesfromCM(IRequestEnvironment reqEnv){
		// The package is identified by the model path already held on the request environment.
		reqEnv.setUserCapabilities(getPackageUserCapabilitiesfromCM(reqEnv, reqEnv.getModelPath()));
	}

	@Override
	public List<CMClass> getProperties(String queryObject, String... properties)
			throws CMException{
		BIBusEnvelope queryEnvelope = new BIBusEnvelope();
		Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
		queryBIBusHeader.detach();
		// The query is created by the pool and sent as a trusted request tagged XQE, with a header
		// from a fresh envelope rather than from any user request.
		ContentManagerQueryCommand query = entityPool.createCMQuery();
		query.setQueryObject(queryObject);
		query.setDoTrustedRequest(true, "XQE");
		query.setBIBusHeader(queryBIBusHeader);
		// Each requested property name is added to the query; with no names given, the query runs
		// with none added.
		for (String property : properties) {
		    query.addQueryPropertyName(property);
		}
		try
		{
	  		query.execute();
		}
		catch (CommandExecutionException cee)
		{
            throw new CMException(cee);
		}
		return query.getResultList();
	}

	@Override
	public boolean isRunning() {
		// Probe query on the search path; the result is true only when execute returns without
		// throwing, and any exception gives false.
		BIBusEnvelope queryEnvelope = new BIBusEnvelope();
		Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
		queryBIBusHeader.detach();
		ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();
		query.setQueryObject(SEARCH_PATH);
		query.setBIBusHeader(queryBIBusHeader);
		boolean cmRunning = true;
		try {
		query.execute();

		} catch(Exception e) {
			cmRunning = false;
		}

		return cmRunning;
	}


	@Override
	public BIBusEnvelope logonToAccessAccount(String accessAccount)
		throws CMException {
		BIBusEnvelope envelop = new BIBusEnvelope();
		ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();
		query.setQueryObject(SEARCH_PATH);

		// With an account, the CAM element asks for logonAs with credential path account plus
		// /credential (account A gives A/credential) and the query is trusted; with null, a plain
		// logon action is set instead.
		if(accessAccount != null)
		{
            Element camElement = DocumentHelper.createElement(CAM_ELEMENT_NAME);
            Element action = DocumentHelper.createElement(ACTION_ELEMENT_NAME);
            action.addText(LOGONAS_ACTION);
            Element camCredentialPath = DocumentHelper.createElement(CAMCREDENTIALPATH_ELEMENT_NAME);
            camCredentialPath.addText(accessAccount + CREDENTIAL_STEP);
            camElement.add(action);
            camElement.add(camCredentialPath);
            envelop.setCAM(camElement);
            query.setDoTrustedRequest(true, "XQE");
        }
		else
		{
            envelop.setCAMaction(LOGON_ACTION);
        }

		Element header = envelop.getBIBusHeader();
		header.detach();
		query.setBIBusHeader(header);
		try
		{
        	query.execute();
		}
		catch (CommandExecutionException cee)
		{
            throw new CMException(cee);
        }
		// The whole response envelope is returned, so the caller can read the header produced by
		// the logon.
		BIBusEnvelope responseEnvelope = query.getResponseEnvelope();
        return responseEnvelope;
	}



	@Override
	public void logOffAccessAccount(Element validBiBusHeader) throws CMException
	{
		BIBusEnvelope envelop = new BIBusEnvelope();

		Element action;
        Element camElement = DocumentHelper.createElement(CAM_ELEMENT_NAME);
        Element camPassportElement = DocumentHelper.createElement(CAMPASSPORT_ELEMENT_NAME);
        Element idElement = DocumentHelper.createElement(ID_ELEMENT_NAME);
        // Precondition: the given header must contain CAM, then CAMPassport, then id, because
        // dom4j element() returns null for a missing child and the chained call would then throw.
        idElement.addText(validBiBusHeader.element(CAM_ELEMENT_NAME).element(CAMPASSPORT_ELEMENT_NAME).elementText(ID_ELEMENT_NAME));
        camPassportElement.add(idElement);
        action = DocumentHelper.createElement(ACTION_ELEMENT_NAME);
        action.addText(LOGOFF_ACTION);

        camElement.add(action);
        camElement.add(camPassportElement);

        envelop.setCAM(camElement);
		// An empty command sends only the header, whose CAM element carries the logoff action and
		// the passport ID copied above.
		ContentManagerEmptyCommand query = new ContentManagerEmptyCommand();

		Element header = envelop.getBIBusHeader();
		header.detach();
		query.setBIBusHeader(header);
		try
		{
        	query.execute();
		}
		catch (CommandExecutionException cee)
		{
            throw new CMException(cee);
        }
	}


	@Override
	public void updateInMemoryAggregateXML(String dataSourceSearchPath
										   ,String inMemoryAggregateXML)
		throws CMException
	{
	    // The update runs as a trusted request tagged XQE, with a header from a fresh envelope and
	    // the data source search path and aggregate XML as its payload.
	    UpdateAggregatesCommand updateCommand = new UpdateAggregatesCommand();
	    BIBusEnvelope biBusEnvelope = new BIBusEnvelope();
	    Element biBusHeaderElement = biBusEnvelope.getBIBusHeader();
	    biBusHeaderElement.detach();
	    updateCommand.setBIBusHeader(biBusHeaderElement);
	    updateCommand.setDataSourceSearchPath(dataSourceSearchPath);
	    updateCommand.setInMemoryAggregateXML(inMemoryAggregateXML);
	    updateCommand.setDoTrustedRequest(true, "XQE");
	    try
        {
            updateCommand.execute();
        }
        catch (CommandExecutionException cee)
        {
            throw new CMException(cee);
        }
	}

	@Override
	public List<String> getModelViewSearchPaths(IRequestEnvironment reqEnv, String modelView) {
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		// The package comes from the request's model path, not from a parameter, and then resolves
		// the search paths for the named model view.
		CMPackage pkg = entity.getPackage(reqEnv.getModelPath(), reqEnv);
		return pkg.getModelViewSearchPaths(reqEnv, modelView);
	}


	@Override
	public Set<String> getModelViews(IRequestEnvironment reqEnv, String modelPath)
	{
		// Unlike the data source overload, this one takes the model path directly and lets the
		// entity list that package's views.
		CMEntity entity = entityPool.get(reqEnv.getCAMPassport());
		return entity.getPackageViews(reqEnv, modelPath);
	}
}
