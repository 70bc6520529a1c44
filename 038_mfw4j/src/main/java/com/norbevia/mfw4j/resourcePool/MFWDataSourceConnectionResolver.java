package com.norbevia.mfw4j.resourcePool;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper.ConnectionRecord;
import com.norbevia.mfw4j.utilities.MFWContentHelper.SignonRecord;
import com.norbevia.mfw4j.utilities.QFException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class is responsible for resolving a MFWDSConnectionSpec
 * for a given MFWDSSelectionCriteria.
 * 
 */
final class MFWDataSourceConnectionResolver
{
    /**
     * Resolves connection for the given entry and criteria. The
     * resolved connection spec is returned.
     *  
     * @param reqContext request context used to perform resolution
     * @param dsSelectionCriteria selection criteria used to resolve  
     * @param aUserEntry entry from which connection will be selected
     * @return MFWDSConnectionSpec resolved connection and signon
     */
    static MFWDSConnectionSpec resolve(MFWRequestContext reqContext, MFWDSSelectionCriteria dsSelectionCriteria, MFWUserEntry aUserEntry)
    {
        MFWDSConnectionSpec outConnSpec = null;
        
        // Retrieve all the connections of the data source for the current entry
        ConnectionRecord[] dsConnections = aUserEntry.getDataSourceConnections(reqContext, dsSelectionCriteria.getCMDataSourceName());
        // This throws, so the code after it always has at least one connection.
        if (dsConnections == null || dsConnections.length == 0) {
            throwInvalidConnectionFault(dsSelectionCriteria.getCMDataSourceName());            
        }
        
        // If a connection name has been set match it
        if (dsSelectionCriteria.getCMConnectionName() != null && dsSelectionCriteria.getCMConnectionName().length() > 0) {
            // Try to find the connection matching the input name        
            ConnectionRecord selectedConn = findConnectionByName(dsConnections, dsSelectionCriteria.getCMConnectionName());
            // Only the first connection whose name matches is used. Duplicates are not reported.
            if (selectedConn == null) {
                throwInvalidConnectionFault(dsSelectionCriteria.getCMDataSourceName());
            }
            
            // Select the signon for the named connection
            outConnSpec = resolveSignon(reqContext, dsSelectionCriteria, aUserEntry, selectedConn);
        }
        else  {
            // OK so we don't have an explicit connection
            // If more than one found, this is ambiguous
            if (dsConnections.length > 1) {
                throwAmbiguousConnectionFault(aUserEntry, reqContext, dsSelectionCriteria.getCMDataSourceName(), dsConnections);
            }            
            
            // Select the signon
            outConnSpec = resolveSignon(reqContext, dsSelectionCriteria, aUserEntry, dsConnections[0]);            
        }
        
        // All done - give it back
        return outConnSpec;
    }

    
    /**
     * Helper to resolve the signon once the connection has
     * been selected.   
     * 
     * @param reqContext request context used to perform resolution
     * @param dsSelectionCriteria selection criteria used to resolve  
     * @param aUserEntry entry from which connection will be selected
     * @param selectedConn connection selected from being possible
     * @return MFWDSConnectionSpec resolved connection and signon spec
     */
    private static MFWDSConnectionSpec resolveSignon(MFWRequestContext reqContext, MFWDSSelectionCriteria dsSelectionCriteria, MFWUserEntry aUserEntry, ConnectionRecord selectedConn)
    {        
        // OK - we have found the conection to use - determine the sign on
        // If one was explictitly named then use it - otherwise look for
        // a default.
        MFWDSConnectionSpec outConnSpec = null;
        // This may be null; the unnamed-signon branch allows for that.
        SignonRecord[] dsSignons = aUserEntry.getDataSourceSignons(reqContext, selectedConn.getSearchPath());
        // If the signon was explicitly specified - try and find it.
        if (dsSelectionCriteria.getCMSignonName() != null && dsSelectionCriteria.getCMSignonName().length() > 0)
        {
            // If dsSignons is null here, no signon matches and the signon fault is thrown.
            SignonRecord selectedSignon = dsSignons == null ? null : findSignonByName(dsSignons, dsSelectionCriteria.getCMSignonName());
            if (selectedSignon == null) {
                throwInvalidSignonFault(aUserEntry, reqContext, dsSelectionCriteria.getCMDataSourceName(), selectedConn);
            }
            
            // OK - we have been able to resolve the concrete MFWDSConnectionSpec that we will use
            outConnSpec = makeConnectionSpec(dsSelectionCriteria, selectedConn, selectedSignon);
        }
        else {
            // If the ConnSelection criteria did not have either signon name set
            // use the first signon element (default).
            if (dsSignons != null && dsSignons.length > 1) {
                
                // If there are multiple signons this is ambiguous, so throw an exception
                throwAmbiguousSignonFault(dsSelectionCriteria.getCMDataSourceName(), selectedConn, dsSignons);
            }
            // With no signon, the spec carries only connection fields and the signon values stay
            // null.
            outConnSpec = makeConnectionSpec(dsSelectionCriteria, selectedConn, dsSignons != null && dsSignons.length > 0 ? dsSignons[0] : null);
        }

        
        // Allow the cube authentication namespace associated with the connection to override
        // the one taken from the signon.
        if (selectedConn.getCredentialNamespace() != null)
        {
            outConnSpec.setCubeAuthenicationNamespace(selectedConn.getCredentialNamespace());
        }

        return outConnSpec;
    }

    
    /**
     * Helper method to build an output connection spec object
     * from a concrete connection and signon object.
     * 
     * @param dsSelectionCriteria selection criteria driving the selection
     * @param recordConnection connection selected
     * @param recordSignon signon selected
     * @return MFWDSConnectionSpec connection spec
     */
    private static MFWDSConnectionSpec makeConnectionSpec(MFWDSSelectionCriteria dsSelectionCriteria, ConnectionRecord recordConnection, SignonRecord recordSignon)
    {
        MFWDSConnectionSpec outDSConn = new MFWDSConnectionSpec(dsSelectionCriteria.getCMDataSourceName());
        
        // Set the common data source parts
        outDSConn.setConnectionName(recordConnection.getName());
        outDSConn.setConnectionSearchPath(recordConnection.getSearchPath());
        outDSConn.setConnectionString(recordConnection.getConnectionString());
        // If we have found no signon then it's too bad
        if (recordSignon != null)
        { 
            // Set signon values from the signon record
            outDSConn.setSignonUID(recordSignon.getUserName());
            outDSConn.setSignonPWD(recordSignon.getPassword());
            outDSConn.setCubeAuthenicationNamespace(recordSignon.getNamespace());
            outDSConn.setCubeAuthenticationPassword(recordSignon.getCubePassword());
            outDSConn.setTicket(recordSignon.getTicket());
        }
        
        // All done!
        return outDSConn;
    }
    
    /**
     * Internal helper method to build up and throw an exception when 
     * no valid connection could be found
     * 
     * @param cmDataSourceName name of data source
     * @throws QFException Invalid connection fault
     */
    private static void throwInvalidConnectionFault(String cmDataSourceName)
    {
        // The numeric code and the CQE identifier are paired per fault kind; change them together.
        QFException e = new QFException(QFException.QFS_ERROR_FAULT_CONNECTION_NOT_FOUND);
        Element faultElement = QFException.createFaultElement("CQE-804", "Connection not found");
        faultElement.add(dataSourceAsXML(cmDataSourceName));
        e.setDOM(faultElement);
        throw e;
    }
    
    /**
     * Internal helper to construct and throw exception when
     * the connection specified in the selection criteria 
     * matched too many connections.
     * 
     * @param cmDataSourceName Norbevia Content data source canonical name
     * @param recordConnections array of connections found
     * @throws QFException Ambiguous connection fault
     */
    private static void throwAmbiguousConnectionFault(MFWUserEntry aUserEntry, MFWRequestContext reqContext, String cmDataSourceName, ConnectionRecord[] recordConnections)
    {
        QFException e = new QFException(QFException.QFS_ERROR_FAULT_AMBIGUOUS_CONNECTION);
        Element faultElement = QFException.createFaultElement("CQE-801", "Ambiguous connection");
        Element elmDataSrc = dataSourceAsXML(cmDataSourceName);
        for (int idx = 0; idx < recordConnections.length; idx++)
        {
            Element elmConn = connectionAsXML(recordConnections[idx]);
            // The signon lookup runs for each connection, so every connection's signons go into
            // the fault.
            SignonRecord[] vSignons = aUserEntry.getDataSourceSignons(reqContext, recordConnections[idx].getSearchPath());
            if (vSignons != null)
            {
                for (int ii = 0; ii < vSignons.length; ii++)
                {
                    elmConn.add(signonAsXML(vSignons[ii]));
                }
            }
            elmDataSrc.add(elmConn);
        }
        
        faultElement.add(elmDataSrc);
        e.setDOM(faultElement);
        throw e;
    }

    
    /**
     * Internal helper to construct and throw an exception when
     * no signon matches the name in the selection criteria.
     * 
     * @param cmDataSourceName Norbevia Content store data source canonical name
     * @param recordConnection connection whose signons were searched
     * @throws QFException Invalid signon fault
     */
    private static void throwInvalidSignonFault(MFWUserEntry aUserEntry, MFWRequestContext reqContext, String cmDataSourceName, ConnectionRecord recordConnection)
    {
        QFException e = new QFException(QFException.QFS_ERROR_FAULT_SIGNON_NOT_FOUND);
        Element faultElement = QFException.createFaultElement("CQE-805", "Signon not found");
        Element elmDataSrc = dataSourceAsXML(cmDataSourceName);
        Element elmConn = connectionAsXML(recordConnection);
        SignonRecord[] recordSignons = aUserEntry.getDataSourceSignons(reqContext, recordConnection.getSearchPath());
        // As in the ambiguous-connection fault, a null recordSignons adds no signons.
        for (int ii = 0; recordSignons != null && ii < recordSignons.length; ii++)
        {
            elmConn.add(signonAsXML(recordSignons[ii]));
        }
        
        elmDataSrc.add(elmConn);
        faultElement.add(elmDataSrc);
        e.setDOM(faultElement);
        throw e;
    }

    
    /**
     * Internal helper to construct and throw an exception when 
     * a set of possible choices of signons could not be 
     * disambiguated.
     * 
     * @param cmDataSourceName Norbevia Content store data source canonical name
     * @param selectedConn connection selected
     * @param recordSignons array of signons found
     * @throws QFException Ambiguous signon fault
     */
    private static void throwAmbiguousSignonFault(String cmDataSourceName,
    											  ConnectionRecord selectedConn,
    											  SignonRecord[] recordSignons)
    {
		QFException e = new QFException(QFException.QFS_ERROR_FAULT_AMBIGUOUS_SIGNON);
		Element faultElement = QFException.createFaultElement("CQE-802", "Ambiguous signon");
		Element elmDataSrc = dataSourceAsXML(cmDataSourceName);
		Element elmConn = connectionAsXML(selectedConn);
		for (int ii = 0; ii < recordSignons.length; ii++)
		{
			elmConn.add(signonAsXML(recordSignons[ii]));
		}
		
		elmDataSrc.add(elmConn);
        faultElement.add(elmDataSrc);
        e.setDOM(faultElement);
        throw e;
    }

    	
    /*
     * Internal helper method to build Element for dataSource info as XML 
     */
    private static Element dataSourceAsXML(String cmDataSourceName)
    {
        Element dataSourceElement = DocumentHelper.createElement("dataSource");
        Element nameElement = dataSourceElement.addElement("name");
        nameElement.addAttribute("value", cmDataSourceName);
        return dataSourceElement;
    }

    
    /*
     * Internal helper method to build Element for connection info as XML
     */
    private static Element connectionAsXML(ConnectionRecord aConn)
    {
        // The connection element is named "dataSource", the same as the outer element. Consumers
        // of the fault XML see that name.
        Element connectionElement = DocumentHelper.createElement("dataSource");

        Element nameElement = connectionElement.addElement("name");
        nameElement.addAttribute("value", aConn.getName());
        
        Element searchPathElement = connectionElement.addElement("searchPath");
        searchPathElement.addAttribute("value", aConn.getSearchPath());
                
        return connectionElement;
    }

    
    /*
     * Internal helper method to build Element for signon info as XML
     */
    private static Element signonAsXML(SignonRecord aSignon)
    {
        Element signonElement = DocumentHelper.createElement("signon");

        Element nameElement = signonElement.addElement("name");
        nameElement.addAttribute("value", aSignon.getName());
        
        Element searchPathElement = signonElement.addElement("searchPath");
        searchPathElement.addAttribute("value", aSignon.getSearchPath());
                
        return signonElement;
    }

    
    /*
     * Internal helper method - looks for a specified connection name
     */
    private static ConnectionRecord findConnectionByName(ConnectionRecord[] vConnections, String cmConnectionName)
    {
        for (int idx = 0; idx < vConnections.length; idx++)
        {
            // The comparison is case-sensitive and is made on the requested name, so a record with
            // a null name simply does not match.
            if (cmConnectionName.equals(vConnections[idx].getName()))
            {
                return vConnections[idx];
            }
        }
        
        return null;
    }
    
    
    /*
     * Internal helper method - looks for a specified signon name
     */
    private static SignonRecord findSignonByName(SignonRecord[] vSignons, String cmSignonName)
    {
        for (int idx = 0; idx < vSignons.length; idx++)
        {
            if (cmSignonName.equals(vSignons[idx].getName()))
            {
                return vSignons[idx];
            }
        }
        
        return null;
    }
}
