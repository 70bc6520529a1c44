package com.norbevia.mfwa4j.adaptorPhysicalMD;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.CheckString;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.FmCclDataTypes;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysID;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysMDLog;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.QueryPhysMDCache;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.QueryRelMDResultHandler;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.QueryRelmdGateway;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.StringUtils;
import com.norbevia.mfwa4j.adaptorPhysicalMDFM.MFWPhysMDIDGenerator;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Builds the dynamic node tree in the order physical source, catalog, schema, table, columns, on
 * demand from relational metadata queries. Each level is created at most once under its parent's
 * expand write lock.
 */
final class MFWPhysMDLoaderDatabase {
       private static MFWModelRes mPhysMDRes = MFWModelRes.getInstance();
       private MFWPhysMDLog mDbgTrace = MFWPhysMDLog.getInstance();
       private MFWPhysMDAdaptorConnection mPhysMDAdapterConnection;
       private QueryRelmdGateway mGw;
       private MFWPhysMDIDGenerator mIDGenerator;

       MFWPhysMDLoaderDatabase(MFWRequestContextUser aRequestContextUser, MFWPhysMDAdaptorConnection aPhysMDAdapterConnection, MFWPhysMDIDGenerator aIDGenerator) {
              mPhysMDAdapterConnection = aPhysMDAdapterConnection;
              mGw = new QueryRelmdGateway(aRequestContextUser, MFWPhysMDAdaptor.capability_UseXQEConnectionPool());
              MFWException.ASSERT(aIDGenerator != null, "Null id generator for physical metadata database loader");
              mIDGenerator = aIDGenerator;
       }

       public void destroy() {
              mGw = null;
             mIDGenerator = null;
             mPhysMDAdapterConnection = null;
       }

       /**
        * This method ensures that the dynamic objects representing the target are available.
        * The tree is constructed from top-level objects to the bottom as follows:
        *   physical source (or connection)
        *   ...catalog
        *         ...schema
        *               ...table
        *                     ...column
        * 
        * If a dynamic object already exists for the target, it is returned...otherwise
        * a new dynamic page is extracted.  
        * 
        * @param objPhysID the parsed id of the target (cm datasource, catalog, schema and table)
        * @return null if the target isn't found in RelationalMetaData, otherwise the target resource
        */
       public MFWNodeObject load(MFWPhysID objPhysID) {
              
              // Only the table name must be non-empty. Catalog and schema may be empty strings but
              // not null, which the findOrAdd helpers check.
              MFWException.ASSERT(CheckString.exists(objPhysID.getTable()), "Missing target name for database lookup");

              mDbgTrace.logStart();
              mDbgTrace.log("DBLoader(id=%d) search:  [%s].[%s].[%s].[%s]", this.hashCode(), objPhysID.getCmDatasource(), objPhysID.getCatalog(),
                     objPhysID.getSchema(), objPhysID.getTable());
              
              // This is a fast path without locking. It is repeated under the parent lock in
              // loadTargetTable, because another thread may create the table in between.
              MFWNodeObject objTarget = mPhysMDAdapterConnection.getDynamicObject(objPhysID.getID());
              if (objTarget != null) {
                     // This early return skips logEnd, so the logStart above has no matching end
                     // entry on a cache hit.
                     return objTarget;
              }
              
              //...key not found, find the table's parent node and create the model object if necessary
              MFWNodeObject objTargetParent = this.findOrAddTargetParent(objPhysID);
              
              //...find/create the requested table in the target parent node
              objTarget = this.loadTargetTable(objTargetParent, objPhysID);
              
              //...log obj created/found
              if(objTarget != null) {
                     mDbgTrace.log("loaded object definition:");
                     mDbgTrace.log(objTarget);
              }
              
              //..search stats
              mDbgTrace.log("DBLoader(id=%d) search for '%s':  %s", this.hashCode(), objPhysID.getTable(), objTarget != null?"Success":"No match found!");
              mDbgTrace.logEnd();
              return objTarget;
           }


       
       /**
        * Ensures that the complete subtree of a specific table has been created off of the parent node,
        * if the table exists in the database (returns null if the table isn't found in relational metadata).  
        * Once called, the table's columns are created/added.
        * 
        * This routine is threadsafe and dead-lock free by obtaining and releasing table and parent locks in 
        * a stack-fashion (lowest-most locks released first up to the highest lock seeked).  
        * Races are avoided explicitly by avoiding regions of code that seek higher locks while holding 
        * any lower-most locks.
        * 
        * @param objTableParent the parent object on which the table is to be added as an expandable reference
        * @param objPhysID the parsed id of the table
        * @return the top-level table node
        */
       private MFWNodeObject loadTargetTable(MFWNodeObject objTableParent, MFWPhysID objPhysID) {

              MFWNodeObject objTable = null;

              //...get the locks to protect concurrent expand requests
              ReadWriteLock parentLock = (ReadWriteLock) objTableParent.getExpandLock();
              MFWException.ASSERT(parentLock!=null, "Expecting a valid expand lock when adding table:", objPhysID.getTable());
            
              //...lock the parent while the table is looked up and created
              parentLock.writeLock().lock();
              try {
                     //...check if the table was created after obtaining the parents lock
                     objTable = mPhysMDAdapterConnection.getDynamicObject(objPhysID.getID());
                     if (objTable != null) {
                            return objTable;
                     }
                     
                     //...use the search path elements to query/find the referenced table within RELMD. 
                     QueryRelMDResultHandler targetMDResults = this.queryRelMD( objPhysID );

                     //...obj still isn't available?...check if there's no extraction match in relational metadata
                     if (!targetMDResults.targetExists())
                            return objTable;

                     //...dynamic page for the table doesn't exist yet, need to create/add it
                     mDbgTrace.log("DBLoader(id=%d) creating table:  [%s]", this.hashCode(), objPhysID.getTable());
                     // The table node is added before its properties and columns. Readers that do
                     // not take this parent's lock could see it partly built.
                     objTable = objTableParent.addExpandableObjectNode(mPhysMDRes.RID_table);

                     //...add the basic properties that are required of this table node
                     this.setBasicProperties(objTable, objPhysID.getTable());

                     //...mark the node as a view or a table
                     objTable.addProperty(mPhysMDRes.RID_type, targetMDResults.isTargetView() ? "view" : "table");

                     //...add the physical tables columns
                     this.loadColumns(objTable, objPhysID, targetMDResults);

                     //...indicate that the parent can / has been fully expanded
                     objTableParent.setExpandStatus(mPhysMDRes.RID_table, (byte) 3);
              } finally {
                     parentLock.writeLock().unlock();
              }

              return objTable;
       }
       
       /**
        * Queries relational metadata for the target on its Content Manager data source connection.
        * 
        * @param objPhysID the parsed id of the target
        * @return the query results
        */
       private QueryRelMDResultHandler queryRelMD(MFWPhysID objPhysID) {
              QueryRelMDResultHandler targetMDResults=null;
              try {
                     // The connection is closed even if opening or querying throws. On an
                     // exception nothing is returned, and the exception propagates.
                     mGw.openConnection(objPhysID.getCmDatasource());
                     targetMDResults = mGw.queryTarget(objPhysID);
              } finally {
                     // If openConnection itself throws, closeConnection is still called.
                     mGw.closeConnection();
              }
              return targetMDResults;
       }
       
       private MFWNodeObject findOrAddTargetParent(MFWPhysID objPhysID) {
              MFWNodeObject objDataSrc = findOrAddPhysicalSource(mPhysMDAdapterConnection.getPhysicalSources(), objPhysID.getCmDatasource());
              MFWNodeObject objCatalog = findOrAddCatalog(objDataSrc, objPhysID.getCatalog());
              return findOrAddSchema(objCatalog, objPhysID.getSchema());
       }

       private MFWNodeObject findOrAddPhysicalSource(MFWNodeObject physParent, String sCmDatasourceName) {
              MFWException.ASSERT(CheckString.exists(sCmDatasourceName), "Missing cm datasource name for database lookup");

              //...get the locks to protect concurrent expand requests
              ReadWriteLock parentLock = (ReadWriteLock) physParent.getExpandLock();
              MFWException.ASSERT(parentLock!=null, "Expecting a valid expand lock when adding data source:", sCmDatasourceName);

              //...avoid a write lock when the physical source is already loaded
              MFWNodeObject loadedObject = null;
              // Physical sources are looked up by name rather than by ID, so a read lock protects
              // the scan of the parent's children. The common already-loaded case then avoids a
              // write lock.
              parentLock.readLock().lock();
              try {
                     loadedObject = lookupPhysicalDataSource(physParent, sCmDatasourceName);
                     if (loadedObject!=null) {
                            return loadedObject;
                     }
              } finally {
                     parentLock.readLock().unlock();
              }

              // The read lock is released before the write lock is taken, because
              // ReentrantReadWriteLock-style locks cannot be upgraded and would deadlock.
              parentLock.writeLock().lock();
              try {
                     //...check again...the physical source could have been created after acquiring the write lock
                     loadedObject = lookupPhysicalDataSource(physParent, sCmDatasourceName);
                     if (loadedObject==null) {
                            //...dynamic object doesn't exist yet, need to create/add it
                            mDbgTrace.log("DBLoader(id=%d) creating physical source for CM connection:  [%s]", this.hashCode(), sCmDatasourceName);
                            loadedObject = physParent.addExpandableObjectNode(mPhysMDRes.RID_physicalSource);
                            
                                       //...add the basic properties that are required of this physicalSource node
                            this.setBasicProperties(loadedObject, sCmDatasourceName);

                                       //...indicate that the parent can / has been fully expanded
                            physParent.setExpandStatus(mPhysMDRes.RID_physicalSource, (byte) 3);
                     }
              } finally {
                     parentLock.writeLock().unlock();
              }

              return loadedObject;
       }

       private MFWNodeObject lookupPhysicalDataSource(MFWNodeObject physParent, String sCmDatasourceName){
              //...there should be only 1 physical source of a given name
              MFWNodeObject physSource = null;
              // The trailing false is passed through to QueryPhysMDCache. The warning below shows
              // that a name match can differ in case, so more than one match would be ambiguous
              // and is asserted against.
              ArrayList<MFWNodeObject> listCachedPhysicalSource = QueryPhysMDCache.findObjectNodes(physParent, mPhysMDRes.RID_physicalSource, mPhysMDRes.RID_name, sCmDatasourceName, false);
              MFWException.ASSERT(listCachedPhysicalSource.size()<=1, "Ambiguous Physical Sources named '" + sCmDatasourceName + "'");
              if (listCachedPhysicalSource.size()>0) {
                     mDbgTrace.log("DBLoader(id=%d) found cached CM connection:  [%s]", this.hashCode(), sCmDatasourceName);
                     physSource = listCachedPhysicalSource.get(0);

                     //...warn that the case of the referenced connection name doesn't match the physical source
                     //...node encountered
                     String sCacheName = physSource.getPropertyValue(mPhysMDRes.RID_name);
                     // A case-only difference reuses the cached node and logs a warning. No second
                     // node is created.
                     if (!sCmDatasourceName.equals(sCacheName)) {
                            mDbgTrace.log("Warning! Loading physical source with different case:   cmDatasource Loading[%s] != Cached[%s]", sCmDatasourceName, sCacheName);
                     }
              }
              return physSource;
       }
       
       private MFWNodeObject findOrAddCatalog(MFWNodeObject physParent, String sCatalogName) {
              MFWException.ASSERT(sCatalogName != null, "Missing catalog name for database lookup");

              //...check if a dynamic object already exists in the cache
              String sCatalogID = MFWCrnIDHelper.addEntryToID(physParent.getPropertyValue(mPhysMDRes.RID_ID), sCatalogName);
              // This unlocked lookup is checked again under the write lock below.
              MFWNodeObject loadedObject = mPhysMDAdapterConnection.getDynamicObject(sCatalogID);
              if (loadedObject!=null) {
                     return loadedObject;
              }

              //...get the locks to protect concurrent expand requests
              ReadWriteLock parentLock = (ReadWriteLock) physParent.getExpandLock();
              MFWException.ASSERT(parentLock!=null, "Expecting a valid expand lock when adding catalog:", sCatalogName);

              parentLock.writeLock().lock();
              try {

                     //...after acquiring the parents write lock, check again that the page doesn't exist yet
                     loadedObject = mPhysMDAdapterConnection.getDynamicObject(sCatalogID);
                     if (loadedObject==null) {
                            //...dynamic page for the catalog doesn't exist yet, need to create/add it
                            mDbgTrace.log("DBLoader(id=%d) creating catalog:  [%s]", this.hashCode(), sCatalogName);
                            loadedObject = physParent.addExpandableObjectNode(mPhysMDRes.RID_catalog);

                            //...add the basic properties that are required of this catalog node
                            this.setBasicProperties(loadedObject, sCatalogName);

                            //...indicate that the parent can / has been fully expanded
                            physParent.setExpandStatus(mPhysMDRes.RID_catalog, (byte) 3);
                     }
              } finally {
                     parentLock.writeLock().unlock();
              }


              return loadedObject;
       }


       private MFWNodeObject findOrAddSchema(MFWNodeObject physParent, String sSchemaName) {
              MFWException.ASSERT(sSchemaName != null, "Missing schema name for database lookup");

              //...check if a dynamic object already exists in the cache
              String sSchemaID = MFWCrnIDHelper.addEntryToID(physParent.getPropertyValue(mPhysMDRes.RID_ID), sSchemaName);
              MFWNodeObject loadedObject = mPhysMDAdapterConnection.getDynamicObject(sSchemaID);
              if (loadedObject!=null) {
                     return loadedObject;
              }

              //...get the locks to protect concurrent expand requests
              ReadWriteLock parentLock = (ReadWriteLock) physParent.getExpandLock();
              MFWException.ASSERT(parentLock!=null, "Expecting a valid expand lock when adding schema:", sSchemaName);

              parentLock.writeLock().lock();
              try {

                     //...after acquiring the parents write lock, check again that the page doesn't exist yet
                     loadedObject = mPhysMDAdapterConnection.getDynamicObject(sSchemaID);
                     if (loadedObject==null) {
                            //...dynamic page for the schema doesn't exist yet, need to create/add it
                            mDbgTrace.log("DBLoader(id=%d) creating schema:  [%s]", this.hashCode(), sSchemaName);
                            loadedObject = physParent.addExpandableObjectNode(mPhysMDRes.RID_schema);

                            //...add the basic properties that are required of this schema node
                            this.setBasicProperties(loadedObject, sSchemaName);

                            //...indicate that the parent can / has been fully expanded
                            physParent.setExpandStatus(mPhysMDRes.RID_schema, (byte) 3);
                     }
              } finally {
                     parentLock.writeLock().unlock();
              }

              return loadedObject;
       }
       
       /**
        * Creates all of the columns located in the relational md results set by adding them as children to the
        * supplied table's dynamic object. 
        * 
        * This routine is threadsafe by obtaining and releasing the "table" dynamic page's lock.
        * 
        * @param objTable source table provides an expand lock for thread safety, and owns the columns
        * @param objPhysID the parsed id of the table, used in error messages only
        * @param targetMDResults the relational metadata results holding the table's columns
        */
       private void loadColumns(MFWNodeObject objTable, MFWPhysID objPhysID, QueryRelMDResultHandler targetMDResults) {
              ReadWriteLock tableLock = (ReadWriteLock) objTable.getExpandLock();
              MFWException.ASSERT(tableLock!=null, "Expecting a valid expand lock for new table:", objPhysID.getTable());
              
              // The table node is new and still hidden under the parent's write lock. The table
              // lock guards it against anyone reaching it directly by reference.
              tableLock.writeLock().lock();
              try {
                     for (Column aCol : targetMDResults.getTargetColumns())  {
                            
                            //...use the data type mapping toolkit of the gateway to translate the column 
                            //...element type to the appropriate sql column property type.
                            SqlColumn sqlCol = mGw.getDataTypeMappingToolkit().fmColumn(aCol, targetMDResults.getColumnConversionRules());

                            this.addColumn(objTable,
                                     aCol.objectName(),
                                     aCol.description(),
                                     sqlCol.datatype(),
                                     sqlCol.hasSize().booleanValue()?sqlCol.size():null,
                                     sqlCol.hasPrecision().booleanValue()?sqlCol.precision():null,
                                     sqlCol.hasScale().booleanValue()?sqlCol.scale():null,
                                     sqlCol.hasIsNullable().booleanValue()?sqlCol.isNullable():null
                            );
                     }

              } finally {
                     tableLock.writeLock().unlock();
              }
       }

       /**
        * Helper for creating physical metadata column node elements from & of the generic MFWNodeObject 
        * services
        * @param objParent where the new column is to be added
        * @param sColumnName column name
        * @param sColumnDescription column description
        * @param sFmDataType FM datatype
        * @param size type size for things like char/binary types
        * @param precision identifies total number of digits, including integral and decimal, for numeric types
        * @param scale identifies total number of post-decimal digits
        * @param isNullable whether the column accepts nulls
        * @return the new MFWNodeObject for the column
        */
       private MFWNodeObject addColumn(MFWNodeObject objParent, String sColumnName, String sColumnDescription, String sFmDataType, Integer size, Integer precision, Integer scale, Boolean isNullable) {
                     mDbgTrace.log("RELMD column [%s] attributes:", sColumnName);

                     //...add the column node to store the column info that's required to represent a table entity
                     MFWNodeObject objColumn = objParent.addObjectNode(mPhysMDRes.RID_column);

                     //...add the basic properties that are required of this column node
                     this.setBasicProperties(objColumn, sColumnName);

                     //...add the 1:1 properties for the column
                     this.loadColumnProperties(objColumn, sColumnName, sColumnDescription, sFmDataType, size, precision, scale, isNullable);

                     //...update the parent's expand status for its columns
                     objParent.setExpandStatus(mPhysMDRes.RID_column, (byte) 1);
                     
                     return objColumn;
              }


       /**
        * Converts a database metadata column into metadata properties and adds them to the supplied column node.
        * 
        * This routine is not synchronized, so all calling methods must provide a level of threadsafety
        * 
        * @param objColumn a placeholder node for the column's properties
        * @param sDbColumnName should match the nodes display name, passed in only to simplify column details in log entries
        * @param sDbColumnDescription not used
        * @param sFmDataType FM datatype of the column
        * @param size type size, or null
        * @param precision numeric precision, or null
        * @param scale numeric scale, or null
        * @param isNullable nullability, or null
        */
       private void loadColumnProperties(MFWNodeObject objColumn, String sDbColumnName, String sDbColumnDescription, String sFmDataType, Integer size, Integer precision, Integer scale, Boolean isNullable) {

              mDbgTrace.log("  ID=%s", objColumn.getPropertyValue(mPhysMDRes.RID_ID));
              
              //...set the appropriate CCL datatype string value depending upon the FM type
              String sCclDataType;
              
              MFWException.ASSERT(CheckString.exists(sFmDataType), "Missing FM data type attribute for column and datatype: ", sDbColumnName, sFmDataType);
              mDbgTrace.log("  FM  datatype=%s", StringUtils.null2null(sFmDataType));            
              
              //...lookup the CCL datatype...if it isn't known, the assertion below fails
              sCclDataType = FmCclDataTypes.convertToCCL(sFmDataType);
              mDbgTrace.log("  CCL datatype=%s", StringUtils.null2null(sCclDataType));            
              
              MFWException.ASSERT(CheckString.exists(sCclDataType), "Missing CCL data type for DB column and datatype: ", sDbColumnName, sFmDataType);
              
              objColumn.addProperty(mPhysMDRes.RID_datatype, sCclDataType);
              
              if (size != null) {
                  String sSize = String.valueOf(size);
                     objColumn.addProperty(mPhysMDRes.RID_size, sSize);
                     mDbgTrace.log("  size=%s", sSize);            
              }
              
              if (precision != null) {
                     String sPrecision = String.valueOf(precision);
                     objColumn.addProperty(mPhysMDRes.RID_precision, sPrecision);
                     mDbgTrace.log("  precision=%s", sPrecision);            
              }
              
              if (scale != null) {
                     String sScale = String.valueOf(scale);
                     objColumn.addProperty(mPhysMDRes.RID_scale, sScale);
                     mDbgTrace.log("  scale=%s", sScale);            
              }
              
              if (isNullable != null) {
            	  String sNullable = String.valueOf(isNullable);
            	  // Only a true value is stored. A non-nullable column simply has no nullable
            	  // property, though its value is still logged.
            	  if (!sNullable.equals("false"))
            		  objColumn.addProperty(mPhysMDRes.RID_nullable, sNullable);
            	  mDbgTrace.log("  nullable=%s", sNullable);            
              }
       }

       /**
        * Sets the name property and generates the id properties that are required of the different types of nodes
        * created during the DB interrogation.
        * 
        * @param physObject the node to set up
        * @param sName the node's name
        */
       private void setBasicProperties(MFWNodeObject physObject, String sName) {
              // The name must be set before generate, because IDs derived from it are what the
              // cache lookups by ID depend on.
              physObject.addProperty(mPhysMDRes.RID_name, sName);
              mIDGenerator.generate(physObject, sName);
       }

}
