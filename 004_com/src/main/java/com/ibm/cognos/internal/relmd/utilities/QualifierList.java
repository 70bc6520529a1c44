/*
 * Builds the catalog/schema qualifiers configured on an adaptor data source connection. Each
 * configured entry is split on "." and its parts are assigned to catalog or schema according to
 * the session's catalog support and whether the driver reports a schema term. getQualifierList
 * reads the stored connection and rebuilds the list on every call, returning null when no list is
 * configured.
 */
package com.ibm.cognos.internal.relmd.utilities;

import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QualifierList {

	VendorAccessConnection m_relmdConnection = null;
	ArrayList<CatalogSchemaPath> m_qualifierList = null;

	public QualifierList(VendorAccessConnection  relmdConnection) {
		m_relmdConnection = relmdConnection;
	}

	/* check if adaptor connection and catalog/schema pairs specified in Data Source Connection
	 * 'catalog/schema pairs' is optional in the Data Source Connection
	 * 
	 * @param relmdConnection
	 * @return true if there are catalog/schema path in the Data Source Connection
	 */
	public boolean hasQualifierListInConnection(VendorAccessConnection  relmdConnection) {
		// Tests the connection passed in, not the one stored by the constructor, and only when
		// that object itself implements the adaptor interface.
		if (relmdConnection instanceof IAdaptorConnection) 
			if ((((IAdaptorConnection)relmdConnection).getQualifierList()) != null)
				return true;

		return false;
	}


	public static class CatalogSchemaPath {

		private String catalog = null;
		private String schema = null;

		public CatalogSchemaPath(String catalog, String schema) {
			this.catalog = catalog;
			this.schema = schema;
		}

		public String getCatalog() {
			return this.catalog;
		}

		public String getSchema() {
			return this.schema;
		}

		public void setCatalog(String catalog) {
			this.catalog = catalog;
		}

		public void setSchema(String schema) {
			this.schema = schema;
		}
	}


	public ArrayList<CatalogSchemaPath> getQualifierList() {

		Connection jdbcConnection = m_relmdConnection.jdbcConnection();
		if (jdbcConnection instanceof IAdaptorConnection) 
			if (((IAdaptorConnection)jdbcConnection).getQualifierList() != null) {
				boolean schemaSupport = true;

				try	{
					DatabaseMetaData md = m_relmdConnection.jdbcConnection().getMetaData();
					String schemaTerm = md.getSchemaTerm();
					// A null or empty schema term means entries are read as catalog names only; if
					// the metadata call fails, schemas are still assumed.
					if ((schemaTerm == null) || schemaTerm.isEmpty())
						schemaSupport = false;
				} catch (SQLException e) {
					// keep assuming schema support
				}

				ArrayList<CatalogSchemaPath> qualifierList = new ArrayList<CatalogSchemaPath>();
				Database.ECatalogSupport catalogSupport = m_relmdConnection.sessionQueryRules().catalogSupport();
				List<String> qualifierStringList = ((IAdaptorConnection)jdbcConnection).getQualifierList();
				if (null == qualifierStringList) return null; // cannot tokenize, abort

				for (int i=0; i<qualifierStringList.size(); i++) {
					String schemaName = null;
					String catalogName = null;
					// Regex split on a literal dot; only the first two tokens are used, so "A.B.C"
					// is read like "A.B".
					String[] token = qualifierStringList.get(i).split("\\."); //$NON-NLS-1$

					// Catalogs and schemas supported: "A.B" gives catalog A and schema B, "B"
					// gives schema B. Catalogs not supported: "A.B" gives schema B and A is
					// dropped. Any other combination: token 0 becomes the catalog and there is no
					// schema.
					if ((Database.ECatalogSupport.catalogsSupported == catalogSupport) && (schemaSupport)) {
						if (token.length > 1) { //backward compatibility to support lone schema
							catalogName = token [0];
							schemaName = token [1];
						} else
							schemaName = token [0];
					} else
						if (Database.ECatalogSupport.catalogsNotSupported == catalogSupport) {
							if (token.length > 1) { //backward compatibility to support lone schema
								schemaName = token [1];
							} else
								schemaName = token [0];
						} else
							catalogName = token [0];


					CatalogSchemaPath aQualifier = new CatalogSchemaPath(catalogName, schemaName);
					qualifierList.add(aQualifier);
				}
				return qualifierList;
			}


		return null; // no configured qualifier list
	}

}
