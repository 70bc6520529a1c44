/*
 * Wraps a query command from the entity pool behind ICMQueryCommand with a fresh header of its
 * own; callers set the trust flag, query object and property names, then call execute, which runs
 * the wrapped query.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.content.ICMQueryCommand;

import org.dom4j.Element;

public class CMQueryCommand implements ICMQueryCommand {
	
	/** The query. */
	private ContentManagerQueryCommand query = null;
	
	public CMQueryCommand() {
		this.query = CMEntityPool.instance().createCMQuery();
		
		BIBusEnvelope queryEnvelope = new BIBusEnvelope();
		Element queryBIBusHeader = queryEnvelope.getBIBusHeader();
		// dom4j detach removes the header from its new envelope, so the query gets it with no
		// parent.
		queryBIBusHeader.detach();
		this.query.setBIBusHeader(queryBIBusHeader);
		
	}

	@Override
	public void setDoTrustedRequest(boolean doTrustedRequest, String serviceID) {
		this.query.setDoTrustedRequest(doTrustedRequest, serviceID);
	}

	@Override
	public void setQueryObject(String queryObjectName) {
		this.query.setQueryObject(queryObjectName);
	}

	@Override
	public void addQueryPropertyName(String propertyName) {
		this.query.addQueryPropertyName(propertyName);
	}

	@Override
	public void execute() throws CommandExecutionException {
		this.query.execute();
		
	}

}
