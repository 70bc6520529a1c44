/*
 * Adapts a partner SOAP connection to the session interface: limit and key queries are answered
 * from the parameters and session key given to the constructor, and describe calls are turned into
 * table lists and table metadata. Each describe result goes through createTableColumnResult, which
 * builds one column per field and attaches child relationship info from getChildRelationshipInfo.
 * getTablesMetadata runs every result of a batch describe through the same builder and keys them
 * by object name. Unexpected-error faults are rethrown as SForceAPIException carrying only their
 * message, while invalid-object faults are wrapped whole.
 */
package com.norbevia.cdms.ds.sforce.request.session.soap.axis2;

import com.norbevia.cdms.ds.sforce.introspect.objects.SForceChildRelationShipInfo;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTable;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableColumn;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableInfo;
import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceResultSet;
import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResult;
import com.norbevia.cdms.ds.sforce.request.session.ISForceSession;
import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;
import com.norbevia.cdms.ds.sforce.request.session.SForceSessionKey;
import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;

import java.util.HashMap;

/**
 * This is the Axis2 SOAP stub.
 */


public class SForceAxis2SOAPAPISession implements ISForceSession {
    /**
     * The connection, parameters and key are set only by the constructor and never reassigned;
     * nothing here logs in, so the connection must already be able to make describe calls.
     */
    private PartnerConnection connection;
    private SForceConnectionParams connectionParams;
    private SForceSessionKey sessionKey;

    public SForceAxis2SOAPAPISession(PartnerConnection connection,
            SForceConnectionParams connectionParams, SForceSessionKey sessionKey) {
        this.connection = connection;
        this.connectionParams = connectionParams;
        this.sessionKey = sessionKey;
    }

    @Override
    /**
     * @inheritDoc
     */
    public int getConcurrentCallsLimit() {
        // Both limits come from the connection parameters rather than from the server.
        return connectionParams.getConcurrentCallsLimit();
    }
    
    @Override
    public int getUserConcurrentCallsLimit() {
        return connectionParams.getUserConcurrentCallsLimit();
    }

    @Override
    /**
     * @inheritDoc
     */
    public String getConnectionKey() {
        return sessionKey.getConnectionKey();         
    }

    @Override
    /**
     * @inheritDoc
     */
    public String getOrganizationKey() {
        // Joins the organization id from the session key and the data source id with a colon, so
        // one organization reached through two data sources gets two distinct keys; organization
        // "00DA" with data source id 7 gives "00DA:7".
        return sessionKey.getOrganizationId() + ":"
        	+ connectionParams.getDataSourceId();
                
    }

    @Override
    /**
     * @inheritDoc
     */
    public SForceSessionKey getSessionkey() {
        return sessionKey;
    }
    
    private SessionHeader_element getSessionHeader(String sessionId) {
        SessionHeader_element headerDoc = new SessionHeader_element();
        headerDoc.setSessionId(sessionId);
        return headerDoc;
    }

    @Override
    /**
     * @inheritDoc
     * @throws ConnectionException 
     */
    public SForceTable[] getTables() throws SForceAPIException, ConnectionException {
    	
    	SForceTable tables[];
    	try{
    			
    	// One describeGlobal call lists every object; the array is sized from its result, so
    	// tables keep the server's order and each records its name and whether it can be queried.
    	DescribeGlobalResult globalRes = connection.describeGlobal();
    	DescribeGlobalSObjectResult[] sobjs = globalRes.getSobjects();
    	tables = new SForceTable[sobjs.length];
    	for (int i=0; i< sobjs.length; i++) {
    		tables[i] = new SForceTable(sobjs[i].getName(), sobjs[i].getQueryable());
    	}
    } catch( UnexpectedErrorFault e){
    	
    	 // Only the fault's message is carried over; any other ConnectionException leaves the
    	 // method unchanged.
    	 throw new SForceAPIException(e.getExceptionMessage());
    	
    }
        return tables;
    }

    @Override
    /**
     * @inheritDoc
     */
    public ISForceQueryResult queryMore(String queryLocator) throws SForceAPIException {
        throw new UnsupportedOperationException();
    }

    @Override
    /**
     * @inheritDoc
     */
    public SForceResultSet query(String sql, boolean retrieveAllBatches) throws SForceAPIException {
        throw new UnsupportedOperationException();
    }

	@Override
	
	/**
     * @inheritDoc
     * @throws ConnectionException 
     */
	public SForceTableInfo getTableMetadata(String objectName)  throws SForceAPIException, ConnectionException {
		DescribeSObjectResult res;
		try {
			res = connection.describeSObject(objectName);
			
		} catch (InvalidSObjectFault e) {
			// Invalid-object faults are wrapped with the fault itself as the cause, unlike
			// unexpected errors below, which keep only the message.
			throw new SForceAPIException(e);
		}
		catch( UnexpectedErrorFault e){
	    	 throw new SForceAPIException(e.getExceptionMessage());
	    }
		return createTableColumnResult(res) ;
	}

	@Override

	/**
     * @inheritDoc
     * @throws ConnectionException 
     */
	public HashMap<String, SForceTableInfo> getTablesMetadata(
			String[] objectNames) throws SForceAPIException, ConnectionException {

		try {
			// All names go in one describe call, so a fault for the batch surfaces as a single
			// exception and the caller gets either every result or none.
			DescribeSObjectResult[] descSobjsResult = connection.describeSObjects(objectNames);
			return createMultipleTableColumnResult(descSobjsResult);
			
		}
		catch( UnexpectedErrorFault ue){
	    	 throw new SForceAPIException(ue.getExceptionMessage());
	    }
		catch (InvalidSObjectFault e) {
			
			throw new SForceAPIException(e);
		}
	
	}
	
	private HashMap<String, SForceTableInfo> createMultipleTableColumnResult(DescribeSObjectResult[] descSobjsResult){
		HashMap<String, SForceTableInfo> multipleTabColResult = new HashMap<String, SForceTableInfo>();
		for(DescribeSObjectResult sobjResult : descSobjsResult){
			// Entries are keyed by the name in each describe result; if two results share a name,
			// only the last one is kept, and the HashMap gives no order.
			multipleTabColResult.put(sobjResult.getName(), createTableColumnResult(sobjResult));
		}
		
		return multipleTabColResult;
	}
	
	private SForceTableInfo createTableColumnResult(DescribeSObjectResult sobjResult){
		Field[] fields = sobjResult.getFields();
		SForceTableColumn[] columns = new SForceTableColumn[fields.length]; 
		for( int index =0; index <columns.length; index++)
		{
			// Columns follow the describe result's field order one to one; the field type enum is
			// stored as its string form, alongside nullability, id lookup, reference targets,
			// relationship name and the size attributes.
			columns[index] = new SForceTableColumn(fields[index].getName(), fields[index].getType().toString(), 
					fields[index].getNillable(), fields[index].getIdLookup(),
					fields[index].getReferenceTo(), fields[index].getRelationshipName(),
					fields[index].getLength(),fields[index].getScale(),
					fields[index].getPrecision(),fields[index].getDigits());
		}
		return new SForceTableInfo(sobjResult.getName(), columns,getChildRelationshipInfo(sobjResult));
	}
	
	
	/** This method is used to populate the child relation ship information of 
	 * an object.
	 * @param sobjResult describe result of the object
	 * @return SForceChildRelationShipInfo
	 *
	 */
	private SForceChildRelationShipInfo[] getChildRelationshipInfo(DescribeSObjectResult sobjResult)
	{
		ChildRelationship[] rels = sobjResult.getChildRelationships();
		// Stays null when the describe result carries no relationship array, so callers receive
		// null rather than an empty array.
		SForceChildRelationShipInfo[] childInfo =null;
		if(rels != null){
		childInfo = new SForceChildRelationShipInfo[rels.length];
		// Fills the array in the order the relationships are returned.
		int index =0;
		for(ChildRelationship rel : rels)
		{
			SForceChildRelationShipInfo info = new SForceChildRelationShipInfo(rel.getChildSObject(),rel.getDeprecatedAndHidden(),
					rel.getField(),rel.getRelationshipName());
			childInfo[index]=info;
			index++;
		}
		}
		return childInfo;
	}

}
