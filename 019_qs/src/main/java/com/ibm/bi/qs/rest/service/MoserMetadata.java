/*
 * Holds one module's metadata: the JSON module, entity tag and routing keyword are fixed at
 * construction, while the data set, initialized flag and sign-on error message are set later by
 * callers.
 */
package com.ibm.bi.qs.rest.service;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.qs.model.api.DataSet;

public class MoserMetadata {

	private JsonObject module;
	private DataSet dataSet;
	private String eTag;
	private String routingKeyword;
	private Boolean isInit;
	private String signonErrorMsg;

	public MoserMetadata(JsonObject inModule, String inETag, String inRoute) {
		this.module = inModule;
		this.eTag = inETag;
		this.routingKeyword = inRoute;
		// The flag starts false, and setInitialized can only move it to true, never back.
		this.isInit = Boolean.FALSE;
	}

	public JsonObject getModule() {
		return this.module;
	}

	public DataSet getDataSet() {
		return this.dataSet;
	}

	public void setDataSet(DataSet inDataSet) {
		this.dataSet = inDataSet;
	}

	public String getETag() {
		return eTag;
	}

	public String getRoutingKeyword() {
		return routingKeyword;
	}

	public Boolean isInitialized() {
		return isInit;
	}

	public void setInitialized() {
		this.isInit = Boolean.TRUE;
	}
	
	public void setSignonErrorMessage(String error)
	{
		this.signonErrorMsg = error;
	}
	
	public String getSignonErrorMessage()
	{
		return signonErrorMsg;
	}
}
