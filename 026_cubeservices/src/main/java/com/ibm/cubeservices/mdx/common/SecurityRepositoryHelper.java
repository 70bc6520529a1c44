package com.ibm.cubeservices.mdx.common;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.api.ApiCodes;
import com.ibm.datatools.dwe.security.api.CSSecRepoFactory;
import com.ibm.datatools.dwe.security.api.ReqCodes;
import com.ibm.datatools.dwe.security.api.SecMdRequest;

import java.util.Locale;

/**
 * Thin wrapper around the security API. It turns request, API and not-found status codes into
 * AdminException subclasses that carry the caller's locale.
 */
public class SecurityRepositoryHelper {
    
    private Locale mClientLocale = null;
    private JNDIProvider 	mDWERepository = null;
    
    
    
    /**
     * SecurityRepositoryHelper - constructor
     * 
     * Initialize access to a Data-Web Security Repository
     * 
     * @param client_locale - locale of the caller
     * @param ExistingProvider - JNDI provider of the DWe repository
     *  
     * @throws AdminException
     */
    public SecurityRepositoryHelper(Locale client_locale, JNDIProvider ExistingProvider, String AuditUID ) 
    throws AdminException {
        
        mClientLocale = client_locale;
        // A null locale falls back to en_US so that exception messages can still be localized.
        if (mClientLocale == null)
            mClientLocale = new Locale("en", "US");

        if (ExistingProvider == null ) {
    		throw new AdminException.SecurityNullParam(mClientLocale, "JNDI Provider"); 
        }
        
        mDWERepository = ExistingProvider;

    	// Initializes the shared repository factory. CSSecRepoFactory.getRequest depends on it
    	// having been called first.
    	CSSecRepoFactory.getInstance(ExistingProvider, AuditUID);
    }

    
    /**
     * openGlobalRequest
     * 
     * <li> create and open a security API request.    
     * 
     * @return the opened security API request object
     * @throws AdminException 
     */
    public SecMdRequest openGlobalRequest()
    throws AdminException {
    	SecMdRequest	GlobalRequest = CSSecRepoFactory.getRequest();
    	if (GlobalRequest.open() == false) {
    		throw new AdminException.SecurityDataLoadFailed(mClientLocale); 
    	}
    	return GlobalRequest;
    }

    
    /**
     * saveGlobalRequest
     * 
     * <li> Save requests made to the Security API
     * 
     * @param GlobalRequest - GlobalRequest
     * @throws AdminException 
     * 
     */
    public void saveGlobalRequest (SecMdRequest GlobalRequest)
    throws AdminException {
    	GlobalRequest.save();
    	// save() returns no status, so success is judged only from the last request error code.
    	if (GlobalRequest.getLastRequestError() != ReqCodes.FLAG_OK)
    		throw new AdminException.SecurityDataSaveFailed(mClientLocale, GlobalRequest.getLastRequestError().getErText());
    }
    
    
    /**
     * closeGlobalRequest
     * 
     * Placeholder for closing a request to the data-web security API; currently does nothing.
     * 
     * @param GlobalRequest - GlobalRequest or null
     * 
     */
    public void closeGlobalRequest (SecMdRequest GlobalRequest) {
    	
    	if (GlobalRequest == null)
    		return;
    }
    
    
    /**
     * getSecurityTableHandle
     * 
     * <li> call the data web repository and return a handle to a table   
     * 
     * @param GlobalRequest - a GlobalRequest object of the security API
     * @param TableName - the requested table's name
     * 
     * @return the requested table's API handle
     * @throws AdminException 
     * 
     */
    public SecMdRequest getSecurityTableHandle(SecMdRequest GlobalRequest, String TableName)
    throws AdminException {
    	// getRequest returns null for an unknown table, and that is turned into a typed exception
    	// here.
    	SecMdRequest	SecurityTableRequest	= GlobalRequest.getRequest(TableName);
    	if (SecurityTableRequest == null) {
    		throw new AdminException.SecurityTableNotFound(mClientLocale, TableName);
    	}
    	return SecurityTableRequest;
    }

    
    /**
     * fetchData
     * 
     * <li> use the data-web security API to execute a query   
     * 
     * @param SecurityTableRequest - handle to a table
     * @param Query - query string array
     * 
     * @return result set of fetch query
     * @throws AdminException 
     * 
     */
    public String[][] fetchData(SecMdRequest SecurityTableRequest, String[] Query)
    throws AdminException {
    	 // -1 turns off both row-count checks.
    	 return fetchData(SecurityTableRequest, Query, -1, -1);
     }
    
    /**
     * fetchData
     * 
     * <li> use the data-web security API to execute a query   
     * 
     * @param SecurityTableRequest - handle to a table
     * @param Query - query string array
     * @param min_rows - minimal number of returned rows
     * @param max_rows - maximal number of returned rows
     * 
     * @return result set of fetch query
     * @throws AdminException 
     * 
     */
     public String[][] fetchData(SecMdRequest SecurityTableRequest, String[] Query, int min_rows, int max_rows)
    throws AdminException {
    	 String[][]			RequestResultSet =		SecurityTableRequest.get(Query);
    	 if (SecurityTableRequest.getLastRequestError() != ReqCodes.FLAG_OK) {
    		 // A NOT_FOUND API failure counts as an empty result. Any other error raises
    		 // SecurityQueryFailed.
    		 if (SecurityTableRequest.getLastRequestError() != ReqCodes.FLAG_API_FAILURE || SecurityTableRequest.getLastAPIError() != ApiCodes.NOT_FOUND)
    			 throw new AdminException.SecurityQueryFailed(mClientLocale);
    		 RequestResultSet = null;
    	 }

    	 int  result_set_row_count = 0;
    	 if (RequestResultSet != null)
    		 result_set_row_count = RequestResultSet.length;
    	 
    	 
    	 // The bounds are checked after not-found has become zero rows, so min_rows 1 turns "not
    	 // found" into SecurityUnexpectedResults.
    	 if ((min_rows != -1) && (result_set_row_count < min_rows))
    		 throw new AdminException.SecurityUnexpectedResults(mClientLocale);
    	 if ((max_rows != -1) && (result_set_row_count > max_rows))
    		 throw new AdminException.SecurityUnexpectedResults(mClientLocale);
    	 
    	 if (RequestResultSet == null)
    		RequestResultSet = new String[0][];
    	 return RequestResultSet;
     }
     
     
     /**
      * fetchData
      * 
      * <li> use the data-web security API to execute a query   
      * 
      * @param SecurityTableRequest - handle to a table
      * @param RowID - row identifier
      * 
      * @return result set of fetch query
      * @throws AdminException 
      * 
      */
      public String[] fetchData(SecMdRequest SecurityTableRequest, String RowID)
     throws AdminException {

    	 int				row_id					= 0;
    	 try {
             // Row IDs are handled as strings, but the API's get-by-row takes an int. Non-numeric
             // IDs raise SecurityQueryFailed.
             row_id							= Integer.parseInt(RowID);
     	} catch (NumberFormatException NFEx) {
     		throw new AdminException.SecurityQueryFailed(mClientLocale);
     	}

     	String[]				RequestResultSet					= SecurityTableRequest.get(row_id);
     	 if (SecurityTableRequest.getLastRequestError() != ReqCodes.FLAG_OK) {
     		throw new AdminException.SecurityQueryFailed(mClientLocale);
     	 }
     	
     	return RequestResultSet;
      }
     
     
     
     /**
      * getRowID
      * 
      * <li>get an id for a table row based on the user query.
      * <li>if row doesn't exist, create it with the insert query.
      * <li>if row does exist, just retrieved it.
      * 
      * 
      * @param SecurityTableRequest - SecurityTableRequest
      * @param TestQuery - fetch query string array 
      * @param InsertQuery - query string array of inserted values. Must include all columns.
      * 
      * @return row identifier
      * @throws AdminException 
      * 
      */
      public String getRowID(SecMdRequest SecurityTableRequest, 
     		String[] TestQuery, String[] InsertQuery)
     throws AdminException {
      
	      String						RowID				= null;
	      // The limit of 0 to 1 rows means more than one match counts as an inconsistent
	      // repository.
	      String[][]				RequestResultSet 	= fetchData(SecurityTableRequest, TestQuery, 0, 1);
	      if (RequestResultSet.length == 0) {
	      	   // After a successful add, the row is fetched again with exactly one row required,
	      	   // so the surrogate ID comes from the stored row.
	      	   if (SecurityTableRequest.add(InsertQuery) == true)
	       	   		RequestResultSet = fetchData(SecurityTableRequest, TestQuery, 1, 1);
	      	   else
	      	   	   throw new AdminException.SecurityQueryFailed(mClientLocale);
	      }
	      // The row ID is read from the column the API reports as the surrogate key, not from a
	      // fixed position.
	      RowID				= RequestResultSet[0][SecurityTableRequest.getSurrogateColumnIdx()];
	      return RowID;
      }
      
      
      /**
       * getRowID
       * 
       * <li>get an id for a table row based on the user query.
       * <li>if row doesn't exist, do nothing
       * <li>if row does exist, retrieve id.
       * 
       * 
       * @param SecurityTableRequest - SecurityTableRequest
       * @param TestQuery - fetch query string array 
       * 
       * @return row identifier
       * @throws AdminException 
       * 
       */
       public String getRowID(SecMdRequest SecurityTableRequest, 
      		String[] TestQuery)
      throws AdminException {
       
 	      String						RowID				= null;
 	      // Unlike the insert variant, this one creates nothing and returns null when there is no
 	      // match.
 	      String[][]				RequestResultSet 	= fetchData(SecurityTableRequest, TestQuery, 0, 1);
 	      if (RequestResultSet.length > 0) {
 	      	   RowID				= RequestResultSet[0][SecurityTableRequest.getSurrogateColumnIdx()];
 	      }
 	      
 	      return RowID;
       }
      
       
       
      /**
       * removeRow
       * 
       * <li> removes rows that are compatible with the query
       * 
       * @param SecurityTableRequest - SecurityTableRequest
       * @param RemoveQuery - remove query
       * 
       * @return boolean - true if at least one row was removed.
       * @throws AdminException - if a parameter is null or the removal fails
       * 
       */
       public boolean removeRow (SecMdRequest SecurityTableRequest, String[] RemoveQuery)
       throws AdminException  {
    	   
    	  if (SecurityTableRequest == null)
    		  throw new AdminException.SecurityNullParam(mClientLocale, "SecurityTableRequest");

    	  if (RemoveQuery == null)
    		  throw new AdminException.SecurityNullParam(mClientLocale, "RemoveQuery");
    	  
    	  boolean   was_row_removed 	= true;
    	  // A delete that matches nothing (NOT_FOUND) returns false and does not throw. Every
    	  // other failure throws with the table name and the query.
    	  if (SecurityTableRequest.delete(RemoveQuery) == false)	{
 	       	if (SecurityTableRequest.getLastRequestError() == ReqCodes.FLAG_API_FAILURE && SecurityTableRequest.getLastAPIError() == ApiCodes.NOT_FOUND)
 	       		was_row_removed = false;
 	       	else  
 	       		throw new AdminException.SecurityRemoveFailed(mClientLocale, SecurityTableRequest.getName(), SecurityConfigurations.rowToString(RemoveQuery));
    	  }
    	  return was_row_removed;
      }

       
       /**
        * removeRow
        * 
        * <li> removes a row via its row id
        * 
        * @param SecurityTableRequest - SecurityTableRequest
        * @param RowID - row ID
        * 
        * @return boolean - true if row was removed.
        * @throws AdminException - if a parameter is null or the removal fails
        * 
        */
        public boolean removeRow (SecMdRequest SecurityTableRequest, String RowID)
        throws AdminException  {
     	   
     	  if (SecurityTableRequest == null)
     		  throw new AdminException.SecurityNullParam(mClientLocale, "SecurityTableRequest");

     	  if (RowID == null)
     		  throw new AdminException.SecurityNullParam(mClientLocale, "RowID");

     	  boolean   was_row_removed 	= true;
     	  // A missing row ID returns false. Callers that ignore the result treat a missing row as
     	  // already removed.
     	  if (SecurityTableRequest.delete(RowID) == false)	{
  	       	if (SecurityTableRequest.getLastRequestError() == ReqCodes.FLAG_API_FAILURE && SecurityTableRequest.getLastAPIError() == ApiCodes.NOT_FOUND)
  	       		was_row_removed = false;
  	       	else  
  	       		throw new AdminException.SecurityRemoveFailed(mClientLocale, SecurityTableRequest.getName(), RowID);
     	  }
     	  return was_row_removed;
       }

       
      /**
       * addRow
       * 
       * <li> adds a row to the security table; an already existing row is not an error
       * 
       * @param SecurityTableRequest - SecurityTableRequest
       * @param InsertQuery
       * 
       * @throws AdminException - if the add fails
       * 
       */
       public void addRow (SecMdRequest SecurityTableRequest, String[] InsertQuery)
       throws AdminException  {
    	  	// An error is raised only for an API failure that is not a duplicate key. A failed add
    	  	// with any other request error code is ignored silently.
    	  	if (SecurityTableRequest.add(InsertQuery) == false && SecurityTableRequest.getLastRequestError() == ReqCodes.FLAG_API_FAILURE && SecurityTableRequest.getLastAPIError() != ApiCodes.DUP_KEY)
    	  		throw new AdminException.SecurityQueryFailed(mClientLocale);
       }

}
