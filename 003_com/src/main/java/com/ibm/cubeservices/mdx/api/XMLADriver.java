package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.xmla.api.XMLAConnection;

/**
 * Opens XMLA connections to cube servers: the data source (from csdatasources.xml) names the
 * server's host and its XMLA HTTP port.
 */
public class XMLADriver {

	public IDataSource[] getDataSources() throws MDXException {
		return DataSources.read();
	}

	public IConnection getConnection(String dataSourceName) throws Exception {
		return getConnection(DataSources.lookup(dataSourceName));
	}

	public IConnection getConnection(IDataSource dataSource) throws Exception {
		// Each call creates a new XMLAConnection; nothing is shared between calls.
		return new XMLAConnection(dataSource);
	}
}
