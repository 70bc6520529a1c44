/*
 * Wraps an SAPClient as a JDBC connection whose metadata is assembled from five SAP object
 * handlers, each given an introspector bean made by a factory built over that client.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.jdbc.driver.AbstractJdbcConnection;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPIntrospectorBeanFactory;

import java.sql.DatabaseMetaData;

public class SAPJdbcConnection extends AbstractJdbcConnection {

	/**
	 * Client supplied when the connection is created; getMetaData hands it to every introspector
	 * factory it builds.
	 */
	private SAPClient mSAPClient = null;
	
	public SAPJdbcConnection(SAPClient client){
		mSAPClient = client;
	}

	/**
	 * Each call builds a new SAPJdbcMetadata and factory and registers handlers in a fixed order:
	 * ABAP queries, infosets, BAPIs, RFCs, tables; nothing is cached between calls.
	 */
	public DatabaseMetaData getMetaData(){
		SAPJdbcMetadata metadata = new SAPJdbcMetadata();
		
		SAPIntrospectorBeanFactory factory = new SAPIntrospectorBeanFactory(mSAPClient);
		
		/* SAPObjectHandler: ABAP Query */
		SAPABAPQueryHandler abapQueryHandler = new SAPABAPQueryHandler(factory.getSAPABAPQueryIntrospectorBean());
		metadata.addObjectHandler(abapQueryHandler);
		
		
		/* SAPObjectHandler: Infosets */
		SAPObjectHandler infosetHandler = new SAPInfosetHandler(factory.getSAPABAPQueryIntrospectorBean());
		metadata.addObjectHandler(infosetHandler);
		
		
		/* SAPObjectHandler: BAPIs */
		SAPObjectHandler bapiHandler = new SAPBAPIHandler(factory.getSAPBAPIIntrospectorBean());
		metadata.addObjectHandler(bapiHandler);
		
		/* SAPObjectHandler: RFCs */
		SAPObjectHandler rfcHandler = new SAPRFCHandler(factory.getSAPRFCIntrpspectorBean());
		metadata.addObjectHandler(rfcHandler);
		
		/* SAPObjectHandler: Tables */
		SAPObjectHandler tablesHandler = new SAPTableHandler(factory.getSAPTableIntrospectorBean());
		metadata.addObjectHandler(tablesHandler);
		
		return metadata;
	}
}
