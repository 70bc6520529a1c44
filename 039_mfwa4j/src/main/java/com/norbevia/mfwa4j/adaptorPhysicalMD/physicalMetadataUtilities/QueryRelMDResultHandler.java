/*
 * Collects the callbacks RELMD sends while it looks up one physical object, checking each reported
 * name against the expected MFWPhysID. Every factory method returns an anonymous Handler that
 * reads and writes the enclosing instance's shared state: the synonym list, the column list and
 * the target and view flags. Catalog and schema events only validate names. Synonyms accumulate in
 * order. A table or view event marks the target as found, and column events are accepted only
 * after that. A conflict event logs the ambiguous matches, cancels the query and throws, and the
 * caller reads the results through the accessors.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;
import com.norbevia.mfwa4j.adaptorPhysicalMD.MFWPhysMDAdaptor;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 *  Collects the RELMD results of looking up a single physical object.
 */
public class QueryRelMDResultHandler implements SqlObjectColumnsResults {
	
	private MFWPhysMDLog						mDbgTrace = MFWPhysMDLog.getInstance();
	private QueryRelmdGateway 					mQueryRelmdGW;
	private MFWPhysID							mPhysID;
	private SqlColumnConversionRules			mDataTypeRules;
	
	private ArrayList<Synonym>					mSynonymsList	= new ArrayList<Synonym>();
	private ArrayList<Column>					mColumnList		= new ArrayList<Column>();
	/**
	 * Stays false until the table or view handler runs; the column handler asserts it before
	 * adding any column.
	 */
	private boolean								mTargetFound	= false;
	/**
	 * Defaults to false and is set only by the table and view handlers.
	 */
	private boolean								mIsView;
	
	QueryRelMDResultHandler(QueryRelmdGateway qgw,
							MFWPhysID objPhysID,
							SqlColumnConversionRules dataTypeRules) {
		mQueryRelmdGW	= qgw;
		mPhysID			= objPhysID;
		mDataTypeRules	= dataTypeRules;
	}
	
	public boolean targetExists() {
		return mTargetFound;
	}
	
	public boolean isTargetView() {
		return mIsView;
	}
	
	public List<Column> getTargetColumns() {
		// Returns the internal list itself, so columns added later show up in it.
		return mColumnList;
	}
	
	public SqlColumnConversionRules getColumnConversionRules() {
		return mDataTypeRules;
	}
	
	public Handler<Column> columnHandler() {
		return new Handler<Column>() {
	
			public void handle(Column column) {
				MFWException.ASSERT(null != column,
									"RELMD passed null column when looking for: ",
									mPhysID.getID()) ;
				// Columns that arrive before any table or view fail here, so RELMD must report the
				// target before its columns.
				MFWException.ASSERT(mTargetFound,
									"Columns are being added without finding a target first while looking for: ",
									mPhysID.getID());
				mColumnList.add(column);
			}
		};
	}
	
	public Handler<Catalog> catalogHandler() {
		return new Handler<Catalog>() {

			public void handle(Catalog catalog) {
				MFWException.ASSERT(null != catalog,
						"RELMD passed null catalog when looking for: ",
						mPhysID.getID()) ;

				// An empty catalog in the ID accepts any catalog; otherwise the names must match
				// ignoring case, e.g. "sales" accepts "SALES".
				if (!"".equals(mPhysID.getCatalog())) {
					MFWException.ASSERT(0==mPhysID.getCatalog().compareToIgnoreCase(catalog.objectName()),

					"Unexpected catalog '" + catalog.objectName() + "'");
				}
			}
		};
	}
	public Handler<Schema> schemaHandler() {
		return new Handler<Schema>() {

			public void handle(final Schema schema) {
				MFWException.ASSERT(null != schema,
									"RELMD passed null schema when looking for: ",
									mPhysID.getID()) ;
				// Like the catalog check, an empty schema accepts anything; the null check runs
				// first because compareToIgnoreCase would fail on a null argument.
				if (!"".equals(mPhysID.getSchema())) {
					MFWException.ASSERT(null != schema.objectName(),
							"RELMD passed null schema when looking for: ",
							mPhysID.getID()) ;

					MFWException.ASSERT(0==mPhysID.getSchema().compareToIgnoreCase(schema.objectName()),
										"Unexpected schema '" + schema.objectName() + "'");
				}
			}
		};
	}
	
	/* 
	 * A conflict means the query matched multiple objects.  The conflicting
	 * objects are logged, the query is cancelled so RELMD doesn't send any
	 * further events, and an error is thrown.
	 * */
	
	public Handler<SqlObjectConflict> sqlObjectConflictHandler() {

		return new Handler<SqlObjectConflict>() {
		
			public void handle(SqlObjectConflict obj) {
				StringBuffer sMsg = new StringBuffer("Ambiguous SQL query!  The query has matched multiple objects...");

				// Each conflicting object path adds one line giving its catalog, schema and object
				// name.
				for (SqlObjectPath path : obj.sqlObjectPathCollection()){
					sMsg.append(String.format("\nAmbiguous:  catalog:[%s] schema:[%s] object:[%s]", path.schemaPath().parentCatalogName(), path.schemaPath().parentSchemaName(), path.objectName()));
				}

				mDbgTrace.log(sMsg.toString());
				// The query is cancelled before throwing so RELMD stops sending events to this
				// handler.
				mQueryRelmdGW.cancelQuery();
				MFWMessage m = new MFWMessage("mfw4j", "MFW_UT_INTERNAL_ERROR_DETAIL", new String[] {sMsg.toString()});
				MFWException e = new MFWException() ;
				e.addMessage(m);
				throw e ;
			}
		};
	}

	public Handler<Synonym> synonymHandler() {
		return new Handler<Synonym>() {

			public void handle(final Synonym synonym) {

				/* Synonyms are collected in order; the query is cancelled once
				 * the chain exceeds the maximum number of traversals. */
				MFWException.ASSERT(synonym != null,
									"RELMD passed null synonym") ;
				mSynonymsList.add(synonym);

				// The first synonym is the object named in the ID; any later ones are further
				// links in the synonym chain.
				if (mSynonymsList.size() == 1) {
					mDbgTrace.log("DBLoader(id=%d) matched a synonym", hashCode());

				} else {
					mDbgTrace.log("DBLoader(id=%d) synonym target resolved to a synonym", hashCode());
					int nMaxSynonymTraversals = MFWPhysMDAdaptor.capability_MaxSynonymTraversals();
					// -1 means no limit. With a limit of 2, the third synonym makes the size 3,
					// which is greater than 2, so the query is cancelled; no exception is thrown
					// here.
					if (-1 != nMaxSynonymTraversals &&
						mSynonymsList.size() > nMaxSynonymTraversals) {
						mDbgTrace.log("Maximum number of traversals(%d) exceeded",nMaxSynonymTraversals);
						mDbgTrace.log("RELMD query cancelled.");
						mQueryRelmdGW.cancelQuery();
					}
				}

			}
		};
	}
	
	public Handler<Table> tableHandler() {
		return new Handler<Table>() {

			public void handle(final Table table) {

				MFWException.ASSERT(table != null,
						"RELMD passed null table") ;

				// With no synonym, the table's own name must match the ID. Otherwise the first
				// synonym's name must match, because the ID names the synonym rather than its
				// final target.
				if (mSynonymsList.size() == 0) {
					mDbgTrace.log("DBLoader(id=%d) matched a table", hashCode());
					MFWException.ASSERT(0==mPhysID.getTable().compareToIgnoreCase(table.objectName()),"Unexpected table '" + table.objectName() + "'");
				} else {
					mDbgTrace.log("DBLoader(id=%d) synonym target resolved to a table", hashCode());

					String sTargetSynonym = mSynonymsList.get(0).objectName();
					MFWException.ASSERT(0==mPhysID.getTable().compareToIgnoreCase(sTargetSynonym),"Unexpected table '" + table.objectName() + "'");
				}

				// A table, whether reached directly or through synonyms, is recorded as not a
				// view.
				mIsView			= false;
				mTargetFound	= true;	// now that we have a target we can add columns without worry.
			}
		};
	}

	public Handler<View> viewHandler() {
		return new Handler<View>() {

			public void handle(final View view) {

				MFWException.ASSERT(null != view,
						"RELMD passed null view") ;

				if (mSynonymsList.size() == 0) {
					mDbgTrace.log("DBLoader(id=%d) matched a view", hashCode());
					MFWException.ASSERT(0==mPhysID.getTable().compareToIgnoreCase(view.objectName()),
										"Unexpected table name");
					// Only a view matched directly sets the view flag.
					mIsView	= true; // This is a view

				} else {
					mDbgTrace.log("DBLoader(id=%d) synonym target resolved to a view", hashCode());
					String sTargetSynonym = mSynonymsList.get(0).objectName();
					MFWException.ASSERT(0==mPhysID.getTable().compareToIgnoreCase(sTargetSynonym),
										"Unexpected synonym '" + view.objectName() + "'");
					// A view reached through a synonym is recorded with the view flag false.
					mIsView = false;
				}

				// Marking the target found here lets later column events pass their assertion.
				mTargetFound = true;
			}
		};
	}
	
}
