package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.data.providers.relational.erp.sap.SAPTabularResultSet;
import com.norbevia.xqe.data.providers.relational.erp.sfdc.SFDCTabularResult;
import com.norbevia.xqe.data.providers.relational.erp.siebel.SiebelTabularResult;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.trace.LogLevel;

/**
 * Cancels the request behind one result set by setting the cancel flag on the SAP, Siebel or SFDC
 * result; any other result type is left untouched.
 */
public class ERPCancelHandler implements ICancelable {
	private ITabularResultSet resultSet;

	/**
	 * Construct an instance of the cancel handler 
	 * 
	 * @param result the result set that the query handler has created to process the current request
	 */
	public ERPCancelHandler(ITabularResultSet result) {
		resultSet = result;
	}

	/**
	 * Method to cancel the request represented by the current result set. 
	 */
	public void cancel() {
		ERPLog.getLogger(LogLevel.ERROR).log("ERP CancelHandler called");
		// Each result class is checked and flagged only when not already canceled, so calling
		// cancel twice does nothing more.
		if(resultSet instanceof SAPTabularResultSet){
			if (!((SAPTabularResultSet)resultSet).isCanceled())	{
				((SAPTabularResultSet)resultSet).setCanceled(true);
			}
		}else if(resultSet instanceof SiebelTabularResult){
			if (!((SiebelTabularResult)resultSet).isCanceled())	{
				((SiebelTabularResult)resultSet).setCanceled(true);
			}
		}else if(resultSet instanceof SFDCTabularResult){
			if (!((SFDCTabularResult)resultSet).isCanceled())	{
				((SFDCTabularResult)resultSet).setCanceled(true);
			}
		}
	}

	
	/**
	 * Every source-specific cancel request is refused with an exception, even when a plain cancel
	 * would succeed.
	 */
	@Override
	public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException { 
	  // Cancelling by request source is not supported
	  throw new CancelUnsuccessfulException();
	}
}
