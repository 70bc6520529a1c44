/*
 * Gives one logical connection to a Siebel server, backed by a session checked out from
 * SDBSessionPool, to run business-component queries and business-service methods and to read
 * metadata from the repository business objects. connect must run before any data method, since
 * each public query method calls assertConnected; close returns the session to the pool. Metadata
 * lookups query "Repository ..." business components through the shared session and release the
 * components and objects they open. getFields joins three lookups: the component's field rows, its
 * multi-value link properties from getMVLProps, and the destination field properties from
 * getDestFieldProps.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.beans.SiebelFieldBean;
import com.norbevia.cdms.ds.siebel.beans.SiebelMethodParamBean;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBConnection;
import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.norbevia.cdms.ds.siebel.sdb.SDBProcedure;
import com.norbevia.cdms.ds.siebel.sdb.SDBResultSet;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDBConnectionImpl implements SDBConnection
{
	private static final Logger logger = SDBLoggerModule.getLoggerFactory().getLogger(SDBConnectionImpl.class);;
	/**
	 * Live pooled session shared by every method here; null means not connected, which
	 * assertConnected rejects. connect sets it and close sets it back to null.
	 */
	private SDBSession mSDBSession = null;
	/**
	 * Credentials and connect string are kept so that connect can check out a session from the
	 * pool on every attempt.
	 */
	private String mConnectStr = null;
	private String mUserName = null;
	private String mPassword = null;
	
	public SDBConnectionImpl(String connectStr, String userName, String password)
	{
		mConnectStr = connectStr;
		mUserName = userName;
		mPassword = password;
	}
	
	/**
	 * Package-private constructor that starts with an already open session, so the instance can be
	 * used without calling connect.
	 */
	SDBConnectionImpl(String connectStr, String userName, String password, SDBSession session)
	{
		this(connectStr, userName, password);
		mSDBSession = session;
	}
	
	/**
	 * Wraps the value in double quotes and doubles any embedded double quote, giving an
	 * exact-match search spec; ab"c becomes "ab""c". Through String.valueOf a null input becomes
	 * the quoted text "null" rather than an exception.
	 */
	protected static String escapeSplChars(String str) {
	    return "\""+String.valueOf(str).replace("\"", "\"\"")+"\"";
	}
	
	/**
	 * Single-quotes a literal for search expressions and LIKE specs and doubles embedded single
	 * quotes, so O'Neil becomes 'O''Neil'; a null input becomes 'null'.
	 */
	private static String quoteLiteral(String str) {
	    return "'"+String.valueOf(str).replace("'", "''")+"'";
	}
	
	
	/**
	 * Appends four required audit fields in pair order: Created, Created By, Updated, Updated By.
	 * The dates get DTYPE_DATETIME and the user ids get DTYPE_ID. The loop walks both two-element
	 * arrays with the same index, so they must stay the same length.
	 */
	private void addAuditFields(List<SiebelFieldBean> fields) {
		String[] dateFields = new String[]{"Created", "Updated"};
		String[] userIDFields = new String[]{"Created By", "Updated By"};
		for(int i=0; i<userIDFields.length; i++) {
			String dateField = dateFields[i];
			SiebelFieldBean field = new SiebelFieldBean(dateField, true);
			field.setNativeDataType("DTYPE_DATETIME");
			fields.add(field);
			
			String userID = userIDFields[i];
			field = new SiebelFieldBean(userID, true);
			field.setNativeDataType("DTYPE_ID");
			fields.add(field);		
		}		
	}

	/**
	 * Adds the row Id as a required DTYPE_ID field whose destination name is also Id; getFields
	 * calls this first, so Id is always the first field in its list.
	 */
	private void addIdField(List<SiebelFieldBean> fields) {
		SiebelFieldBean field = new SiebelFieldBean("Id", true);
		field.setNativeDataType("DTYPE_ID");
		field.setDestFieldName("Id");
		fields.add(field);		
	}
	
	/**
	 * Runs the query and passes any SiebelException on unchanged after logging it at debug level,
	 * so callers still decide how to wrap it.
	 */
	private void executeQuery(SiebelBusComp busComp, boolean forwardOnlyCursor) throws SiebelException {
		try {
			busComp.executeQuery(forwardOnlyCursor);
		 } catch(SiebelException se){
			 if(logger.isDebug()) {
				 logger.debug("Exception while invoking executeQuery on Business Component", se);
			 }
			 throw se;
		 }
	}
	
	
	/**
	 * Opens the named business object and component, activates the requested fields, applies the
	 * optional search expression and sort spec, then runs a forward-only query. On success the
	 * component is left open and handed to the result set, which then holds it. On any
	 * SiebelException both handles are released and the error is wrapped as SDBException code 1.
	 */
	public SDBResultSet executeQuery(SiebelQueryBean queryBean) throws SDBException
	{
		assertConnected();
		
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		
		try {
			busObj = mSDBSession.getBusObject(queryBean.getBusinessObject());
			busComp = busObj.getBusComp(queryBean.getBusinessComponent());
			// clearToQuery resets any earlier search and sort state on the component before the
			// new query is set up; the view mode is applied right after it.
			busComp.clearToQuery();
			busComp.setViewMode(queryBean.getViewMode());

			List<String> fields = queryBean.getFields();
			Iterator<String> iter = fields.iterator();
			while(iter.hasNext()) {
				String fieldName = iter.next();
				// A requested field named "1" is activated as Id, so a select list such as [1,
				// Name] activates Id and Name.
				if(fieldName.equals("1")) {
					fieldName = "Id";
				}				
				busComp.activateField(fieldName);
			}
			
			String searchExpr = queryBean.getSearchExpression();
			// A null or whitespace-only search expression or sort spec is skipped, so the
			// component is queried with no filter or with its own default order.
			if(searchExpr != null && searchExpr.trim().length()>0) {
				if(logger.isDebug()) {
					logger.debug("Pushing WHERE clause : " + searchExpr);
				}
				busComp.setSearchExpr(searchExpr);
			}			
			String sortSpec = queryBean.getSortSpecification();
			if(sortSpec != null && sortSpec.trim().length()>0)
			{
				if(logger.isDebug()) {
					logger.debug("Pushing ORDER BY clause : " + sortSpec);
				}
				busComp.setSortSpec(sortSpec);
			}
			executeQuery(busComp, true);
			// The result set gets a clone of the query bean instead of the caller's instance,
			// together with the open component positioned by the forward-only query.
			return new SDBResultSetImpl(busComp, queryBean.clone());
		} catch(SiebelException e) {
			 if(busComp != null) {
				 busComp.release();
			 }
			 if(busObj != null){
				 busObj.release();
			 }
			 		 
			 if(logger.isDebug()){
				 logger.debug("Unable to execute Query " + queryBean.getSql());
				 logger.log(e);				 
			 }
			 throw new SDBException(1, "Query Execution failed", e);
		 }		
	}
	

    /**
     * Returns destination component name → field name → property map holding Type, Text Length,
     * Precision, Scale and Required. For {Contact, Account} in repository R the outer expression
     * is ( [Name] = 'Contact' OR [Name] = 'Account' ) AND ([Repository Name] = 'R' ). Each
     * matching component record then gets its own Repository Field query built from its requested
     * field names.
     */
    private Map<String, Map<String,Map<String,String>>> getDestFieldProps(Map<String, Set<String>> destBCToFieldsMap, String repositoryName) throws SiebelException {
        Map<String, Map<String, Map<String,String>>> destFieldProps = new HashMap<String, Map<String, Map<String,String>>>();
        
        Set<String> destBCNames = destBCToFieldsMap.keySet();
        // An empty input returns an empty map at once; otherwise the loop below would emit "( "
        // with no closing parenthesis and no names.
        if(destBCNames.size() == 0) {
            return destFieldProps;
        }
        Iterator<String> bcIter = destBCNames.iterator();
        StringBuilder searchExpr = new StringBuilder("( ");
        while(bcIter.hasNext()) {
            String bcName = bcIter.next();
            searchExpr.append("[Name] = "+quoteLiteral(bcName));
            if(bcIter.hasNext()) {
                searchExpr.append(" OR ");
            } else {
                searchExpr.append(" )");
            }
        }
        searchExpr.append(" AND ([Repository Name] = "+quoteLiteral(repositoryName)+" )");
        SiebelBusObject busCompBO = mSDBSession.getBusObject("Repository Business Component");
        SiebelBusComp busCompBC = busCompBO.getBusComp("Repository Business Component");
        try
        {
            busCompBC.clearToQuery();
            busCompBC.setSearchExpr(searchExpr.toString());
            
            busCompBC.executeQuery(true);
            boolean loop = busCompBC.firstRecord();
            while(loop) {
                String bcName = busCompBC.getFieldValue("Name");
                // The field component comes from the same business object while the outer
                // component record is current, and it is released at the end of each pass so a
                // fresh one is used for the next component.
                SiebelBusComp fieldBC = busCompBO.getBusComp("Repository Field");
                Set<String> fieldSet = destBCToFieldsMap.get(bcName);
                Iterator<String> fieldIter = fieldSet.iterator();
                StringBuilder fieldSearchExpr = new StringBuilder("( ");
                while(fieldIter.hasNext()) {
                    String fieldName = fieldIter.next();
                    fieldSearchExpr.append("[Name] = "+quoteLiteral(fieldName));
                    if(fieldIter.hasNext()) {
                        fieldSearchExpr.append(" OR ");
                    } else {
                        fieldSearchExpr.append(" ) ");
                    }
                }
                fieldBC.clearToQuery();
                fieldBC.setSearchExpr(fieldSearchExpr.toString());
                fieldBC.activateField("Type");
                fieldBC.activateField("Text Length");
                fieldBC.activateField("Precision");
                fieldBC.activateField("Scale");
                fieldBC.activateField("Required");
                fieldBC.executeQuery(true);
                boolean loopInner = fieldBC.firstRecord();
                Map<String,Map<String,String>> fieldMap = new HashMap<String,Map<String,String>>();
                // The component's entry is added before its fields are read, so a component with
                // no matching field rows still appears with an empty inner map.
                destFieldProps.put(bcName, fieldMap);
                while(loopInner) {
                    String fieldName = fieldBC.getFieldValue("Name");
                    Map<String,String> fieldPropMap = new HashMap<String,String>();
                    fieldPropMap.put("Type", fieldBC.getFieldValue("Type"));
                    fieldPropMap.put("Text Length", fieldBC.getFieldValue("Text Length"));
                    fieldPropMap.put("Precision", fieldBC.getFieldValue("Precision"));
                    fieldPropMap.put("Scale", fieldBC.getFieldValue("Scale"));
                    fieldPropMap.put("Required", fieldBC.getFieldValue("Required"));
                    fieldMap.put(fieldName, fieldPropMap);
                    loopInner = fieldBC.nextRecord();
                }
                fieldBC.release();
                loop = busCompBC.nextRecord();
            }
            return destFieldProps;
        } finally {
            if(busCompBC != null){ busCompBC.release();}
            if(busCompBO != null){busCompBO.release();}
        }
    }

	
	
	/**
	 * Returns null when the business component is not in the repository. Otherwise it returns
	 * multi-value link name → properties: No Associate, Destination Business Component, Link
	 * Source Field, Link Destination Field, Primary Id Field and Use Primary Join. The link's
	 * source and destination fields come from a separate Repository Link lookup by the link's
	 * Destination Link name.
	 */
	private Map<String,Map<String,String>> getMVLProps(String busCompName, String repositoryName) throws SiebelException {
		SiebelBusObject busCompBO = null;
		SiebelBusComp busCompBC = null;
		
		try {
			busCompBO = mSDBSession.getBusObject("Repository Business Component");
			busCompBC = busCompBO.getBusComp("Repository Business Component");
			busCompBC.clearToQuery();
			busCompBC.setSearchSpec("Name", escapeSplChars(busCompName));
			busCompBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busCompBC.executeQuery(true);
			boolean found = busCompBC.firstRecord();
			if(found)
			{
				// The link component is taken from the same business object once the component
				// record is current, and its rows are read after that.
				SiebelBusComp mvlBC = busCompBO.getBusComp("Repository Multi Value Link");
				mvlBC.clearToQuery();
				mvlBC.activateField("No Associate");	
				mvlBC.activateField("Destination Business Component");
				mvlBC.activateField("Destination Link");				
				mvlBC.activateField("Primary Id Field");
				mvlBC.activateField("Use Primary Join");				
				mvlBC.executeQuery(true);
				boolean loop = mvlBC.firstRecord();
				Map<String,Map<String,String>> map= new HashMap<String,Map<String,String>>();
				while(loop)
				{
					String mvlName = mvlBC.getFieldValue("Name");					
					String noAssocValue = mvlBC.getFieldValue("No Associate");
					String destBusCompName = mvlBC.getFieldValue("Destination Business Component");
					String destLink = mvlBC.getFieldValue("Destination Link");
					String primaryIdField = mvlBC.getFieldValue("Primary Id Field");
					String usePrimaryJoin = mvlBC.getFieldValue("Use Primary Join");
					
					// A fresh Repository Link business object is opened and released for every
					// link row; if no link record matches, both link field values stay null in the
					// property map.
					SiebelBusObject linkBO = mSDBSession.getBusObject("Repository Link");
					SiebelBusComp linkBC = linkBO.getBusComp("Repository Link");
					linkBC.clearToQuery();
					
					destLink = escapeSplChars(destLink);
					linkBC.setSearchSpec("Name", destLink);
					linkBC.activateField("Source Field");
					linkBC.activateField("Destination Field");
					linkBC.executeQuery(true);
					String linkSourceField = null;
					String linkDestField = null;
					if(linkBC.firstRecord()) {
						linkSourceField = linkBC.getFieldValue("Source Field");	
						linkDestField = linkBC.getFieldValue("Destination Field");	
					}	
					linkBC.release();
					linkBO.release();
					
					Map<String,String> propMap = new HashMap<String,String>();
					propMap.put("No Associate", noAssocValue);
					propMap.put("Destination Business Component", destBusCompName);
					propMap.put("Link Source Field", linkSourceField);
					propMap.put("Link Destination Field", linkDestField);
					propMap.put("Primary Id Field", primaryIdField);
					propMap.put("Use Primary Join", usePrimaryJoin);					
					map.put(mvlName, propMap);
					loop = mvlBC.nextRecord();
				}
				mvlBC.release();		
				return map;
			}
			return null;
		} finally {
			if(busCompBC != null) {
				busCompBC.release();
			}
			
			if(busCompBO != null)
			{
				busCompBO.release();
			}
		}
		
		
	}
	
	/**
	 * Runs the business-service method named by the procedure, with the schema name used as the
	 * service and the procedure name as the method. Inputs are converted into a new property set
	 * and the filled output set is returned. The procedure must be an SDBProcedureImpl or the cast
	 * fails. A false return from invokeMethod and any SiebelException both become SDBException
	 * code 2. The service is released in finally, but the returned output set is not.
	 */
	SiebelPropertySet executeProcedure(SDBProcedure proc) throws SDBException
	{
		SDBProcedureImpl procImpl = (SDBProcedureImpl) proc;
		SiebelService busService = null;
		
		String busServiceName = proc.getSchemaName();
		String busMethodName = proc.getProcedureName();
		
		String errorMsg = "Failed to execute the Business Method " + busServiceName + "." + busMethodName;
		try
		{
			busService = mSDBSession.getService(busServiceName);
			SiebelPropertySet ipPS = mSDBSession.newPropertySet();
			SiebelPropertySet opPS = mSDBSession.newPropertySet();
			
			boolean success = 
				busService.invokeMethod(
						busMethodName, 
						SDBParamsHelper.getInputParamsAsPropertySet(procImpl.getInputParams(), ipPS), 
						opPS); 
			
			if(!success)
			{
				if(logger.isDebug()){
					logger.debug(errorMsg);
				 }
				throw new SDBException(2, errorMsg, null);
			}	
			return opPS;
		} catch (SiebelException se) {
			 if(logger.isDebug()){
				 logger.debug("Exception while executing Business Method " + busServiceName + "." + busMethodName, se);
			 }
			 throw new SDBException(2, errorMsg, se);
		} finally {
			if(busService != null) {
				busService.release();
			}
		}		
	}
	
	/**
	 * Drops any current session, then tries the pool checkout up to retryCount+1 times, sleeping
	 * retryDelay seconds between attempts but not after the last. With retryCount 2 and retryDelay
	 * 5 that is three attempts and at most 10 seconds of sleep before SDBException code 0. A
	 * retryCount below -1 runs zero attempts and returns without a session and without throwing.
	 */
	public void connect(int retryCount, int retryDelay, String codePage) throws SDBException
	{
		if(mSDBSession != null)
		{
			close();
		}
		retryCount++; // to account for the initial connection attempt as well
		for(int i=0; i<retryCount; i++)
		{			
			try {
				// Sets the JVM-wide system property to 0 before each checkout, so the retries are
				// counted only by this loop; this affects every other user of the property in the
				// process.
				System.setProperty("siebel.conmgr.retry", String.valueOf(0));
				mSDBSession = SDBSessionPool.getInstance().checkOut(mConnectStr, mUserName, mPassword, codePage);
				break;
			} catch(SDBException sdbException) {
				if(logger.isDebug()){
					logger.debug("Login attempt no. " + (i+1) + " failed .");
				}
				if(i<retryCount-1) {
					if(logger.isDebug()){
						logger.debug(" Will try login again after " + retryDelay + " seconds.");
					}					
					try{
						// An interrupt during the wait is only logged; the loop goes on to the
						// next attempt and the thread's interrupt status is not restored.
						Thread.sleep(retryDelay*1000);
					} catch(InterruptedException ie) {
						logger.log(ie);
					}
				} else {
					
					if(logger.isDebug()){
						logger.debug("Failed to login after " + retryCount + "attempts. ");
					}				
					throw new SDBException(0, "Failed to login after " + retryCount + "attempts. ");	
				}
			}				
		}
	}
	
	
	/**
	 * Returns the session to the pool and clears the field, so a second close, or a finalize after
	 * close, does nothing.
	 */
	public void close()
	{
		if(mSDBSession != null)
		{
			SDBSessionPool.getInstance().checkIn(mSDBSession);
			mSDBSession = null;
		}
	}
	
	/**
	 * Returns a still checked-out session to the pool when the object is garbage-collected; this
	 * only happens if close was not called first.
	 */
	@Override
	public void finalize()
	{
		close();
	}
	
	
	/**
	 * Lists the names of the active components of a business object, found through Repository
	 * Business Object Component. If the object is not in the repository the list is empty. A
	 * non-empty filter is applied as a LIKE pattern, and a null or empty filter matches all. Any
	 * SiebelException gives null instead of a list.
	 */
	public List<String> getBusinessComponentNames(String busObjName, String busCompFilter, String repositoryName)
	{
		assertConnected();
		
		try {
			List<String> bcNames = new ArrayList<String>();
			
			SiebelBusObject busObjBO = mSDBSession.getBusObject("Repository Business Object");
			SiebelBusComp busObjBC = busObjBO.getBusComp("Repository Business Object");
			busObjBC.clearToQuery();
			busObjBC.setSearchSpec("Name", escapeSplChars(busObjName));
			busObjBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busObjBC.activateField("Name");
			busObjBC.executeQuery(true);
			
			boolean found = busObjBC.firstRecord();
			// The child component is taken from the same business object after the parent record
			// is found, and its rows are read only in that case.
			if(found) {	
				SiebelBusComp busObjCompBC = busObjBO.getBusComp("Repository Business Object Component");
				busObjCompBC.clearToQuery();
				if((busCompFilter != null) && (!"".equals(busCompFilter))) {
					busObjCompBC.setSearchSpec("BusComp", "LIKE " + quoteLiteral(busCompFilter));
				}
				busObjCompBC.setSearchSpec("Inactive", "N");
				busObjCompBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
				busObjCompBC.activateField("BusComp");
				busObjCompBC.executeQuery(true);
				boolean loop = busObjCompBC.firstRecord();
				while(loop) {
					String busCompName = busObjCompBC.getFieldValue("BusComp");
					bcNames.add(busCompName);
					loop = busObjCompBC.nextRecord();
				}
				busObjCompBC.release();				
			}
			busObjBC.release();
			busObjBO.release();
			
			return bcNames;
		} catch(SiebelException e) {
			 if(logger.isDebug()) {
				 logger.debug("Exception while fetching Business Components for Business Object = " + busObjName + 
						 		"and filter = " + busCompFilter, e);
			 }
			 return null;
		}
	}
	
	
	
	/**
	 * Lists the active method names of an active business service; an unknown or inactive service
	 * gives an empty list. A non-empty filter becomes a LIKE pattern, and any SiebelException
	 * gives null. The service component and object are released in finally.
	 */
	public List<String> getBusinessMethodNames(String busServiceName, String busMethodFilter, String repositoryName)
	{
		assertConnected();
		
		SiebelBusObject busServBO = null;
		SiebelBusComp busServBC = null;
		
		try {
			List<String> busMethodNames = new ArrayList<String>(); 		
			busServBO = mSDBSession.getBusObject("Repository Business Service");
			busServBC = busServBO.getBusComp("Repository Business Service");
			busServBC.clearToQuery();
			busServBC.setSearchSpec("Name", escapeSplChars(busServiceName));
			busServBC.setSearchSpec("Inactive", "N");
			busServBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busServBC.executeQuery(true);			
			boolean found = busServBC.firstRecord();
			if(found) {	
				// The method component comes from the same business object once the service record
				// is current.
				SiebelBusComp busMethodBC = busServBO.getBusComp("Repository Business Service Method");
				busMethodBC.clearToQuery();
				if(busMethodFilter != null && !"".equals(busMethodFilter)) {
					busMethodBC.setSearchSpec("Name", "LIKE " + quoteLiteral(busMethodFilter));
				}
				busMethodBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
				busMethodBC.setSearchSpec("Inactive", "N");
				busMethodBC.activateField("Name");
				busMethodBC.executeQuery(true);
				boolean loop = busMethodBC.firstRecord();
				while(loop) {
					String name = busMethodBC.getFieldValue("Name");
					busMethodNames.add(name);
					loop = busMethodBC.nextRecord();
				}									
				busMethodBC.release();
			} 
			return busMethodNames;
		} catch(SiebelException e) {
			 if(logger.isDebug()){
				 logger.debug("Exception while fetching Business methods for Business Service = " + 
						 busServiceName + " with filter = "+ busMethodFilter, e);
			 }
			 return null;
		} finally {
			if(busServBC != null) {
				busServBC.release();
			}
			if(busServBO != null) {
				busServBO.release();
			}
		}
	}
	
	
	/**
	 * Lists business object names in a repository, optionally narrowed by a LIKE filter. Unlike
	 * the service and component lookups it sets no Inactive restriction. It returns null on
	 * SiebelException.
	 */
	public List<String> getBusinessObjectNames(String busObjFilter, String repositoryName)
	{
		assertConnected();
		SiebelBusObject busObjBO = null;
		SiebelBusComp busObjBC = null;
		try {
			List<String> boNames = new ArrayList<String>();
			
			busObjBO = mSDBSession.getBusObject("Repository Business Object");
			busObjBC = busObjBO.getBusComp("Repository Business Object");
			busObjBC.clearToQuery();
			if(busObjFilter != null && !"".equals(busObjFilter)) {
				busObjBC.setSearchSpec("Name", "LIKE " + quoteLiteral(busObjFilter));
			}
			busObjBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busObjBC.activateField("Name");
			busObjBC.executeQuery(true);
			boolean loop = busObjBC.firstRecord();
			while(loop)
			{
				String name = busObjBC.getFieldValue("Name");
				boNames.add(name);
				loop = busObjBC.nextRecord();
			}			
			return boNames;
			
		} catch(SiebelException e) {
			 if(logger.isDebug()){
				 logger.debug("Exception while fetching Business Objects with filter = " + busObjFilter +
						 		" in Repository = " + repositoryName, e);
			 }
			 return null;
		} finally {
			if(busObjBC != null) {
				busObjBC.release();
			}
			if(busObjBO != null) {
				busObjBO.release();
			}
		}
	}
	
	
	/**
	 * Lists the active business service names in a repository, with an optional LIKE filter; a
	 * null or empty filter returns every active service. It returns null on SiebelException.
	 */
	public List<String> getBusinessServiceNames(String busServiceFilter, String repositoryName)
	{
		assertConnected();
		SiebelBusObject busServBO = null;
		SiebelBusComp busServBC = null;
		try {
			List<String> bsNames = new ArrayList<String>();
			
			busServBO = mSDBSession.getBusObject("Repository Business Service");
			busServBC = busServBO.getBusComp("Repository Business Service");
			busServBC.clearToQuery();
			if(busServiceFilter != null && !"".equals(busServiceFilter)) {
				busServBC.setSearchSpec("Name", "LIKE " + quoteLiteral(busServiceFilter));
			}
			busServBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busServBC.setSearchSpec("Inactive", "N");
			busServBC.activateField("Name");
			busServBC.executeQuery(true);
			boolean loop = busServBC.firstRecord();
			while(loop)
			{
				String name = busServBC.getFieldValue("Name");
				bsNames.add(name);
				loop = busServBC.nextRecord();
			}			
			return bsNames;
		} catch(SiebelException e) {
			 if(logger.isDebug()){
				 logger.debug("Exception while fetching Business Services  with search filter = " + busServiceFilter , e);
			 }
			 return null;
		} finally {
			if(busServBC != null) {
				busServBC.release();
			}
			if(busServBO != null) {
				busServBO.release();
			}
		}
	}
	
	
	
	/**
	 * Builds the field list of a business component: Id first, then every active repository field,
	 * then the four audit fields. It returns null when the component is not found or any
	 * SiebelException occurs. Multi-valued fields are then filled in from their link properties,
	 * and their type, length, precision, scale and required flag are taken from the destination
	 * field.
	 */
	public List<SiebelFieldBean> getFields(String busCompName, String repositoryName)
    {
    	assertConnected();
    	
    	SiebelBusObject busCompBO = null;
    	SiebelBusComp busCompBC = null;
    	    	
    	try{
    		busCompBO = mSDBSession.getBusObject("Repository Business Component");
    		busCompBC = busCompBO.getBusComp("Repository Business Component");
    		busCompBC.clearToQuery();
    		busCompBC.setSearchSpec("Name", escapeSplChars(busCompName));
    		busCompBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
    		busCompBC.executeQuery(true);
			boolean found = busCompBC.firstRecord();
			if(!found) 
			{
				return null;
			} 

			List<SiebelFieldBean> fields = new ArrayList<SiebelFieldBean>();
	    	addIdField(fields);
	    	
			// The field component comes from the same business object after the component record
			// is current.
			SiebelBusComp fieldBC = busCompBO.getBusComp("Repository Field");
			fieldBC.clearToQuery();
			fieldBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
		
			fieldBC.setSearchSpec("Inactive", "N");
			fieldBC.activateField("Required");
			fieldBC.activateField("Link Specification");
			fieldBC.activateField("Text Length");
			fieldBC.activateField("Scale");
			fieldBC.activateField("Read Only");
						
			fieldBC.executeQuery(true);
			boolean loop = fieldBC.firstRecord();
			while(loop)
			{
				String name = fieldBC.getFieldValue("Name");
				String required = fieldBC.getFieldValue("Required");
				String nativeDataType = fieldBC.getFieldValue("Type");
				String mvLinkName = fieldBC.getFieldValue("Multi Value Link");
				String destField = fieldBC.getFieldValue("Dest Field");
				String textLength = fieldBC.getFieldValue("Text Length");
				String precision = fieldBC.getFieldValue("Precision");
				String scale = fieldBC.getFieldValue("Scale");
				String readOnly = fieldBC.getFieldValue("Read Only");
				String linkSpec = fieldBC.getFieldValue("Link Specification");
				
				SiebelFieldBean field = new SiebelFieldBean(name, "Y".equals(required));
				// Only fields with a non-empty Multi Value Link get the link name and destination
				// field name; the rest keep their own repository properties.
				if(mvLinkName != null && mvLinkName.length()>0)
				{
					field.setMVLinkName(mvLinkName);
					field.setDestFieldName(destField);
				}
				field.setNativeDataType(nativeDataType);
				field.setTextLength(textLength);
				field.setPrecision(precision);
				field.setScale(scale);
				field.setLinkSpec("Y".equals(linkSpec));
				field.setReadOnly("Y".equals(readOnly));
				fields.add(field);
				loop = fieldBC.nextRecord();
			}
			
			fieldBC.release();
			
			// getMVLProps cannot return null here, because the same component lookup has already
			// succeeded above.
			Map<String,Map<String,String>> mvlPropMap = getMVLProps(busCompName, repositoryName);
			Iterator<SiebelFieldBean> iter = fields.iterator();
			// Build a map of the destination business components of all multi-valued link fields
			// and their destination fields. We use this to get the information relating to the
			// fields to which a multi-valued link field is linked.
			Map<String, Set<String>> destBCToFieldsMap = new HashMap<String, Set<String>>();
			while(iter.hasNext()){
				SiebelFieldBean field = iter.next();
				String mvlName = field.getMVLinkName();
				// For a field with no link name the lookup key is null; HashMap accepts that and
				// returns null, so those fields are skipped.
				Map<String,String> props = mvlPropMap.get(mvlName);
				if(field.isMultiValued() && props != null)
				{
					field.setNoAssociate("Y".equals(props.get("No Associate")));					
					field.setDestBusCompName(props.get("Destination Business Component"));
					
					field.setLinkSourceField(props.get("Link Source Field"));
					field.setLinkDestField(props.get("Link Destination Field"));
					String primaryIdField = props.get("Primary Id Field");				
					// Primary join is used only when a non-blank Primary Id Field is present and
					// Use Primary Join is "Y"; a "Y" with a blank id field gives false.
					field.setUsePrimaryJoin( primaryIdField != null && 
							primaryIdField.trim().length() >0 && 
							"Y".equals(props.get("Use Primary Join")));					
					// Destination field names are grouped per destination component, so each
					// component is looked up once even when several links point at it.
					Set<String> fieldSet = destBCToFieldsMap.get(field.getDestBusCompName());
					if(fieldSet == null) {
					    fieldSet = new HashSet<String>();
					    destBCToFieldsMap.put(field.getDestBusCompName(), fieldSet);
					}
					fieldSet.add(field.getDestFieldName());
				} 
            } // end of while loop
            Map<String, Map<String,Map<String,String>>> destFieldProps = getDestFieldProps(destBCToFieldsMap, repositoryName);
            Iterator<SiebelFieldBean> iter2 = fields.iterator();
            while(iter2.hasNext()) {
                SiebelFieldBean field = iter2.next();
                if(field.isMultiValued()) {
                    String destBCName = field.getDestBusCompName();
                    Map<String, Map<String,String>> fieldProps = destFieldProps.get(destBCName);
                    if(fieldProps != null) {
                        String destFieldName = field.getDestFieldName();
                        Map<String,String> props = fieldProps.get(destFieldName);
                        if(props != null) {
                            // The destination field's properties replace the ones read from this
                            // component's own field row, including the required flag.
                            field.setNativeDataType(props.get("Type"));
                            field.setTextLength(props.get("Text Length"));
                            field.setPrecision(props.get("Precision"));
                            field.setScale(props.get("Scale"));
                            field.setRequired("Y".equals(props.get("Required")));
                        } else {    // not found, probably because {Updated By, Created By, Updated, Created, Id} field of the associated bc was referenced
                            // When a destination field is missing from the repository rows and is
                            // one of Id, Created, Created By, Updated or Updated By, its type
                            // falls back to DTYPE_TEXT; any other missing field keeps its own
                            // values.
                            if("Id".equals(destFieldName) || 
                                    "Updated By".equals(destFieldName) ||
                                        "Created By".equals(destFieldName) ||
                                            "Updated".equals(destFieldName) ||
                                                "Created".equals(destFieldName) ) {
                                field.setNativeDataType("DTYPE_TEXT");
                            }
                        }
                    }
                }
            }

	    	// Audit fields are added after the join step, so they never go through the link
	    	// handling.
	    	addAuditFields(fields);			
			return fields;
		} catch(SiebelException e){
			 if(logger.isDebug()){
				 logger.debug("Exception while fetching field information for Business Component " + busCompName , e);
			 }
			 return null;
		} finally {
			if(busCompBC != null) {
				busCompBC.release();
			}
			if(busCompBO != null) {
				busCompBO.release();
			}
		}
    }
    
    
    /**
     * Returns the active arguments of a business-service method: name, data type, direction from
     * the Type column, and required when Optional is "N". An unknown service or method gives an
     * empty list. On SiebelException it returns whatever arguments were collected before the
     * failure, not null.
     */
    public List<SiebelMethodParamBean> getMethodParams(String busServiceName, String methodName, String repositoryName)
    {
    	assertConnected();
    	
    	List<SiebelMethodParamBean> list = new ArrayList<SiebelMethodParamBean>();
    	
    	SiebelBusObject busServiceBO = null;
    	SiebelBusComp busServiceBC = null;
    	
    	try {
			busServiceBO = mSDBSession.getBusObject("Repository Business Service");    			
			busServiceBC = busServiceBO.getBusComp("Repository Business Service");
			busServiceBC.clearToQuery();
			busServiceBC.setSearchSpec("Name", escapeSplChars(busServiceName));
			busServiceBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
			busServiceBC.setSearchSpec("Inactive", "N");			
			busServiceBC.executeQuery(true);
			
			if(busServiceBC.firstRecord())
			{
				SiebelBusComp busMethodBC = busServiceBO.getBusComp("Repository Business Service Method");
				busMethodBC.clearToQuery();
				busMethodBC.setSearchSpec("Name", escapeSplChars(methodName));
				busMethodBC.setSearchSpec("Repository Name", escapeSplChars(repositoryName));
				busMethodBC.setSearchSpec("Inactive", "N");				
				busMethodBC.executeQuery(true);
				
				if(busMethodBC.firstRecord())
				{
					// The argument component comes from the same business object while the method
					// record is current; its rows are read right after the query.
					SiebelBusComp argBC = busServiceBO.getBusComp("Repository Business Service Method Arg");
					argBC.clearToQuery();
					argBC.activateField("Data Type");
					argBC.activateField("Type");
					argBC.activateField("Optional");					
					argBC.executeQuery(true);
					argBC.setSearchSpec("Inactive", "N");
					boolean loop = argBC.firstRecord();
					while(loop)
					{
						String name = argBC.getFieldValue("Name");
						String dataType = argBC.getFieldValue("Data Type");
						String direction = argBC.getFieldValue("Type");
						String optional = argBC.getFieldValue("Optional");
						SiebelMethodParamBean param = new SiebelMethodParamBean();
						param.setName(name);
						param.setNativeDataType(dataType);
						param.setDirection(direction);
						param.setRequired("N".equals(optional));
						list.add(param);
						loop = argBC.nextRecord();
					}
					argBC.release();										
				}
				busMethodBC.release();
			}				
		} catch(SiebelException e) {
			 if(logger.isDebug()){
				 logger.debug("Exception while fetching  Method Parameter information for Business Method = " + methodName , e);
			 }
			 return list;
		} finally {
			if(busServiceBC != null) {
				busServiceBC.release();
			}
			if(busServiceBO != null) {
				busServiceBO.release();
			}
		}
		return list;
    }
	
	
    /**
     * Creates the procedure handle without checking the session; the connection is only needed
     * when the procedure later runs through executeProcedure.
     */
    public SDBProcedure getProcedure(String busServiceName, String busMethodName)
    {
    	return new SDBProcedureImpl(busServiceName, busMethodName, this);
    }	
	
	
	/**
	 * Throws an unchecked RuntimeException, not SDBException, so callers that catch only the
	 * checked exception will not catch it.
	 */
	protected void assertConnected( )
	{
		if(mSDBSession == null)
		{
			throw new RuntimeException("Connection not established.");
		}
	}

	/**
	 * Checks the given credentials on a separate, fresh data bean, independent of mSDBSession and
	 * the pool. Login success gives true and a SiebelException gives false. The logoff in finally
	 * runs in both cases, and its failure is only logged.
	 */
	public boolean testConnection(String connectStr, String username, String password) {
	    SiebelDataBean dataBean = null;
        try {
	        dataBean = new SiebelDataBean();
	        dataBean.login(connectStr, username, password);
		    return true;
	    } catch (SiebelException e) {
	        if (logger.isDebug()) {
	            logger.debug("Exception while logging in.", e);
	         }
	    }
	    finally {
	        try {
	            dataBean.logoff(); 
	        } catch (SiebelException se) {
	             if(logger.isDebug()){
	                 logger.debug("Exception while logging off.", se);
	             }
	        }
	    }
        return false;
	}
}
