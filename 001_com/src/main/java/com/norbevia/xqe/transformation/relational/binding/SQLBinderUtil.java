/*
 * Static helpers for the relational binding phase resolve SQL column identifiers, struct field
 * references and user-defined function calls against described query item lists, and they find,
 * create or choose the data sources those queries run on. getQueryItemList links the item lists of
 * enclosing scopes into a parent chain. bindColumns walks that chain through bindIdentifierChain,
 * and makeFid turns a matched item into a SQLFid or, for an outer reference, a SQLXID node.
 * getMetaData fills a node's item list by describing SQL on a pooled connection, while
 * makeQueryItems builds one from metadata objects. Every findOrCreateDataSource overload funnels
 * into the seven-argument variant.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFieldRef;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.udf.IUDSQLFunction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindAmbiguousColumnException;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindColumnNotFoundException;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindInvalidArrayReferenceException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.MapCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;

/**
 * Holds only static members and keeps no state of its own; every result is written into the passed
 * nodes, item lists or environments.
 */
public final class SQLBinderUtil {

    /**
     * Metadata property key under which findOrCreateDataSource records the CM data source name of
     * a newly created data source.
     */
    private static final String PROP_CM_DATA_SOURCE = "cmDataSource";
    /**
     * Node property key under which getMetaData stores the described SQLQueryItemList.
     */
    private static final String PROP_OBJECT_QUERYITEMS = "queryItems";
    /**
     * This key is used in more than one way: getMetaData stores an IDataSource under it,
     * bindIdentifierChain copies its value from a column node to the replacing fid, and
     * getDatasource and getDataSources read it from a V5 SQL query as a String database name.
     */
    public static final String PROP_OBJECT_DATASOURCE = "dataSource";

    public static final String DOT_OPEN_SQUARE_BRACKET = ".["; //$NON-NLS-1$
    public static final String OPEN_SQUARE_BRACKET = "["; //$NON-NLS-1$
    public static final String CLOSE_SQUARE_BRACKET = "]"; //$NON-NLS-1$
    public static final String CLOSE_OPEN_SQUARE_BRACKET = "].["; //$NON-NLS-1$

    /**
     * Binds column identifiers with the appropriate column. This includes the creation of an FId for fieldrefs. 
     * 
     * @param environment
     * @param parent
     * @param itemList
     * @return the number of columns bound
     */
    public static int bindColumns(IPlanningEnvironment environment, IXQEQueryNode parent, SQLQueryItemList itemList) {
        // The factory is fetched once and reused for every struct field fid created below.
        XQENodeFactory factory = environment.getNodeFactory();
        
        // Columns are bound before field refs, so when a field ref's child 0 was a column it has
        // already been exchanged for a typed fid by the time the struct check reads its data type.
        List<SQLColumn> columnList = CollectionCast.downcast(
                parent.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOLUMN, SQLNodeTypeEnum.SQLQUERYBLOCK),
                IXQEQueryNode.class, SQLColumn.class);

        for (SQLColumn node : columnList) {    
        	// Pseudo columns are left as they are, but they are still counted in the returned
        	// total.
        	if  (node.isPseudoColumn()) {
        		// don't bind pseudo columns
        		continue;
        	}
            
            // Replaces the column node in the tree with a fid, or throws when no item at any scope
            // matches or when the match is ambiguous.
            bindIdentifierChain(environment, node, itemList);
        }

        List<SQLFieldRef> fieldList = CollectionCast.downcast(
                parent.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFIELDREF, SQLNodeTypeEnum.SQLQUERYBLOCK),
        		IXQEQueryNode.class, SQLFieldRef.class);
        
        for (SQLFieldRef fieldRef : fieldList) {
            
            // fix up struct types: replace the field reference with an FId of the struct field
            String fieldName = fieldRef.getName();
            
            // The struct value being dereferenced is child 0, and its data type decides which
            // fields exist.
            IDataType dType = ((SQLQueryNode)fieldRef.getChild(0)).getDataType();
            
            // 104: struct type
            if  (dType.getCCLTypeCode() != DataTypeCode.CCLDTYPESTRUCT) {
                // A non-struct base, for example an integer column followed by .x, is reported as
                // a missing column named after the field.
                throw new BindColumnNotFoundException(fieldName);
            }

            StructType sType = (StructType) dType;
            SQLFid fid = null;
            
            // Field names match case-insensitively and the first match wins; the virtual column
            // number is the field's position, so for a struct (a, b, c) a reference to B gives
            // virtual column 1.
            for (int j = 0; j < sType.getNumberColumns(); j++) {
                if (sType.getFieldName(j).equalsIgnoreCase(fieldName)) {

                    fid = (SQLFid) factory.createNode(SQLNodeTypeEnum.SQLFID);
                    fid.setVirtualColumnNo(j);
                    fid.setName(fieldName);
                    fid.setDataType(sType.getFieldDataType(j));
                    // The fid takes the field ref's place in the tree, so later passes see a
                    // typed, positional field access instead of a name.
                    fieldRef.exchange(fid, true);
                    break;
                }
            }
            
            // fid stays null only when the loop found no field with that name.
            if (fid == null) {
                throw new BindColumnNotFoundException(fieldRef.getName());
            }
        }
        
        // Counts every column found, including skipped pseudo columns, not only those actually
        // bound.
        return columnList.size();
    }

    /**
     * Finds column identifiers referenced in the item list and its ancestors (outer references)
     *   
     * @param environment
     * @param node
     * @param itemList
     * @throws BindAmbiguousColumnException
     */
    private static void bindIdentifierChain(IPlanningEnvironment environment, SQLColumn node, SQLQueryItemList itemList) throws BindAmbiguousColumnException, BindColumnNotFoundException {
        
        // The identifier as written, split into parts; for example, CAT.SCH.T.C gives four parts.
        String[] nameParts = node.getIdentifierChain();        
        String catalogName = null, schemaName = null, tableName = null, columnName = null;
        // fieldNo is the index of the matching item within the item list of the scope where it was
        // found, and -1 means no match yet.
        int fieldNo = -1, columnNameIdx = -1;
        // Set once the search has climbed to a parent item list, which makes the result an outer
        // reference.
        boolean outerRef = false;
        // Attribute fids for the name parts after the column part, in order from the column
        // outward; the list is cleared for each candidate item.
        List<SQLFid> fieldList = new ArrayList<SQLFid>();

        // Each pass searches one item list; when nothing matches, it moves to the parent list
        // linked by getQueryItemList, and the loop ends on a match or an exception.
        while (true) {

            for (int i = 0; i < itemList.size(); i++) {

                SQLQueryItem queryItem = itemList.get(i);

                String tName = queryItem.getTableName();
                String cName = queryItem.getName();
                
                // Items without a name can never be referenced by an identifier.
                if (cName == null) {
                	continue;
                }

                String name = null;                
                // The parts are scanned from the right, so the rightmost part equal to the item
                // name is taken as the column, and any parts after it are treated as struct
                // attribute names.
                for (int j = nameParts.length - 1; j >= 0; j--) {
                    if (compareIdentifiers(cName, nameParts[j], queryItem.isCaseSensitive())) {
                    	name = nameParts[j];
                        columnNameIdx = j;
                        break;
                    }
                }
                
                if (name != null) {

                    // Worked example: for CAT.SCH.T.C matched at index 3, the catalog is CAT, the
                    // schema SCH and the table T; for T.C matched at index 1, only the table T is
                    // set.
                    if (columnNameIdx > 2) {
                        catalogName = nameParts[0];
                    }
                    
                    if (columnNameIdx > 1) {
                        schemaName = nameParts[columnNameIdx - 2];
                    }
                    
                    // A table name already on the column node takes precedence over one taken from
                    // the identifier.
                    if (node.getTableName() != null) {
                    	tableName = node.getTableName();
                    }
                    else if (columnNameIdx > 0) {
                        tableName = nameParts[columnNameIdx - 1];
                    }
                                        
                    // A qualified reference skips items whose table differs or that have no table
                    // name; an unqualified one, with tableName null, accepts items of any table.
                    if (tName == null && tableName != null || 
                            tName != null && tableName != null &&
                            !compareIdentifiers(tName, tableName, queryItem.isCaseSensitive())) {
                        continue;
                    }
                    
                    fieldList.clear();
                    boolean match = true;
                    
                    // Parts remain after the column, as in T.C.F; each one must name an attribute
                    // of the previous level, walking down nested attribute lists.
                    if (columnNameIdx < nameParts.length - 1) {
                        
                        // see if any of the remaining parts are struct fields or if we
                        // have a mismatch and should move to the next level.
                        if (queryItem.getDataType().isMultiset()) {
                            // A multiset item cannot be dereferenced by a field name, so it is not
                            // a candidate when trailing parts exist.
                            continue;
                        }
                        
                        SQLQueryItemList attributes = queryItem.getAttributeList();
                        
                        for (int j = columnNameIdx + 1; j < nameParts.length; j++) {
                            
                            match = false;
                            
                            // With no attributes left, the remaining part cannot be resolved, so
                            // this item does not match and the search goes on with the next item.
                            if (attributes == null) {
                                break;
                            }
                            
                            for (int k = 0; k < attributes.size(); k++) {
                                
                                SQLQueryItem attribute = attributes.get(k);
                                if (compareIdentifiers(attribute.getName(), nameParts[j], attribute.isCaseSensitive())) {
                                    
                                    // The attribute's position k in its list becomes the fid's
                                    // virtual column number, and the attribute's own list is
                                    // searched for the next name part.
                                    SQLFid fid = (SQLFid) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFID);
                                    fid.setVirtualColumnNo(k);
                                    fid.setName(attribute.getName());
                                    fid.setDataType(attribute.getDataType());
                                    fid.setIsNullable(attribute.isNullable());
                                    fieldList.add(fid);
                                    attributes = attribute.getAttributeList();
                                    
                                    match = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    // match stays true when there were no trailing parts, or when every trailing
                    // part was found.
                    if (match) {
                        // A second match in the same scope, such as an unqualified C present in
                        // two joined tables, is ambiguous; outer scopes are never searched once a
                        // match is found here.
                        if (fieldNo >= 0) {
                            throw new BindAmbiguousColumnException(name);
                        }
                        
                        fieldNo = i;
                        columnName = name;
                    }
                }                       
            }
        
            if (fieldNo < 0) {
                // With no match in this scope, the enclosing scope's list is tried; running out of
                // scopes reports the column, with its original table name when one is known.
                itemList = itemList.getParent();
                
                if  (itemList == null) {
                    if (node.getOriginalTableName() != null) {
                        throw new BindColumnNotFoundException(node.getName(), node.getOriginalTableName());
                    }
                    else {
                        throw new BindColumnNotFoundException(node.getName());
                    }
                }
                
                outerRef = true;
            }
            else {
                break;
            }
        }

        // Read while node is still in the tree, before the exchange below.
        boolean isArrayElementRef = (node.getParent().getType() == SQLNodeTypeEnum.SQLELEMENTREF);
        // itemList is now the list in which the match was found, so the fid's context number comes
        // from that scope.
        SQLFid fid = makeFid(environment, outerRef, itemList, fieldNo);
        fid.setCatalogName(catalogName);
        fid.setSchemaName(schemaName);
        fid.setTableName(tableName);
        fid.setName(columnName);
        // The data source property is carried from the column node to the fid that replaces it.
        fid.setPropertyValue(SQLBinderUtil.PROP_OBJECT_DATASOURCE, node.getPropertyValue(SQLBinderUtil.PROP_OBJECT_DATASOURCE));
        
        node.getParent().exchangeChildNode(node, fid, false);

        if (fieldList.size() > 0) {

            // Each attribute fid is inserted as the parent of the previous one, so for T.C.F.G the
            // tree becomes G(F(C)), and fid ends as the outermost field access.
            for (SQLFid field : fieldList) {
                fid.insertParent(field);
                fid = field;
            }
        }
        
        // An element reference needs the final type, after any struct fields, to be an array or a
        // map; any other type is rejected.
        if (isArrayElementRef) {
            int cclType = fid.getDataType().getCCLTypeCode();
            if (cclType != DataTypeCode.CCLDTYPEARRAY && cclType != DataTypeCode.CCLDTYPEMAP) {
                throw new BindInvalidArrayReferenceException(columnName, tableName);
            }
        }
        
        return;
    }
    
	/**
	 * Attempt to bind user defined functions, this includes dll and sql functions.
     * 
	 * @param environment
	 * @param qBlock
	 */
    public static void bindUserDefinedFunctions(IPlanningEnvironment environment, SQLQueryBlock qBlock) {
    	
    	environment.getExecutionEnvironment();
        // Collects all function nodes under the query block in order; the list is then narrowed to
        // UDFs only, and an empty result returns early.
        List<SQLFunction> fList = CollectionCast.downcast(qBlock.getDescendantsOfTypeOrdered(
                SQLNodeTypeEnum.SQLFUNCTION, SQLNodeTypeEnum.SQLQUERYBLOCK),
                IXQEQueryNode.class, SQLFunction.class);
        
        // need to return only UDFs
        Iterator<SQLFunction> fIterator = fList.iterator();
        while (fIterator.hasNext()) {
        	SQLFunction sqlFunction = fIterator.next();
        	if (!sqlFunction.isUdf()) {
        		fIterator.remove();
        	}        	
        }
        
        if (fList.size() == 0) {
        	return;
        }
        
        // Functions are processed from the last in document order to the first.
        for (int i = fList.size() - 1; i >= 0; i--) {
            
            SQLFunction fNode = fList.get(i);			
            String fName = fNode.getFunctionName();            
            IDataType[] pTypes = fNode.getParameterTypes();        
            
            /*
             * Default udf return set to variant.
             */
			IDataType resultType = DataTypeFactory.getVariantType();
            // The result type is variant unless the strict-return-type setting, which defaults to
            // false, or the node's isColumn property makes the node's own data type usable; a
            // registered function's result type overrides both.
            MultiRequestContext mrcEnv = environment.getMultiRequestContext();
            // use return type from fNode if strict db function return types are enabled or the fNode returns from
            // a column where we can look up its datatype from metadata.
            if (mrcEnv.fetchBooleanConfiguration("queryPlanning.strictDBFunctionReturnType[@enabled]", false)
                    || fNode.getPropertyValue("isColumn") != null) {
                resultType = fNode.getDataType();
			}
			
			// Stays true when no function is registered under this name and parameter types, so an
			// unknown UDF is marked database only and keeps a null function.
			boolean isDbOnly = true;
			IFunction function = FunctionManager.getUserDefinedFunction(fName, pTypes);
			
			if (function != null) {
				// A SQL-bodied function replaces the node with its AST and skips the settings
				// below.
				if (function.isSQLFunction()) {
                    // replace a SQL function with its AST.
                    ReplaceSQLFunction.replaceFunctionWithAst(environment, fNode, (IUDSQLFunction) function);
					continue;
				}
				
				// Outside BigSQL, a registered function is database only exactly when isDbFunction
				// says so.
				if (environment.isBigSQL()) {
					// always mark UDFs as database only for BigSQL
					isDbOnly = true;
				}
				else {
					if (!function.isDbFunction()) {
						isDbOnly = false;
					}
				}
					
				// The registered function computes its result type from the actual parameter
				// types.
				resultType = function.getResultDataType(pTypes);
			}
			
			fNode.setDBOnly(isDbOnly);
			fNode.setDataType(resultType);
			fNode.setFunction(function);
		}
	}	
    
	/**
	 * Makes an FId node out of an item list and an index on that item list.
	 * @param environment
	 * @param outerRef
	 * @param itemList
	 * @param fieldNo
	 * @return a valid SQLFid object
	 */
    public static SQLFid makeFid(IPlanningEnvironment environment, boolean outerRef, SQLQueryItemList itemList, int fieldNo) {
        
        // Precondition: fieldNo is a valid index into itemList. The item is marked as referenced,
        // and also as a parameter when it is reached from an inner scope.
        SQLQueryItem queryItem = itemList.get(fieldNo);
        queryItem.setReferenced(true);
        queryItem.setIsParameter(outerRef);
        SQLFid fid;
        
        // An outer reference gets an SQLXID node, cast to SQLFid like the local case, so both
        // carry the same positional fields.
        if  (outerRef) {
            fid = (SQLFid) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLXID);            
        }
        else {
            fid = (SQLFid) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFID);            
        }
        
        fid.setName(queryItem.getName());
        fid.setDataType(queryItem.getDataType());
        // The context number identifies the scope the column comes from; the source and column
        // numbers come from the item, and the virtual column number is its index in that list.
        fid.setContextNo(itemList.getContextNo());
        fid.setSourceNo(queryItem.getSourceNo());
        fid.setColumnNo(queryItem.getColumnNo());
        fid.setVirtualColumnNo(fieldNo);
        fid.setIsNullable(queryItem.isNullable());
        fid.setIsUnique(queryItem.isUnique());
        return fid;
    }
    
    /**
     * Make a request to obtain the metadata for the given SQL statement
     * 
     * @param environment
     * @param node
     * @param dataSource
     */
	public static boolean getMetaData(IPlanningEnvironment environment,
			IXQEQueryNode node, IDataSource dataSource, String sql) {
		
		// A pooled connection is borrowed for the describe call and returned in the finally block,
		// whether or not getMetaData throws.
		IExecutionEnvironment execEnv = environment.getExecutionEnvironment();
		// The database's and the connection's collation sequences are registered with the
		// execution environment before the describe call.
		IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(execEnv, dataSource);
		AbstractConnection connection = (AbstractConnection) pooledConnection.getConnection();
		
		// register the data source and connection collation sequences
		
		execEnv.registerDataSourceCollationInformation(
				connection.getDatabaseCollationSequence(), connection.getConnectionCollationSequence());
		
		SQLQueryItemList qItems = null;
		
		try {			
			// A null result means nothing was described; then no properties are set and the method
			// returns false.
			qItems = connection.getMetaData(execEnv, pooledConnection, sql);
						
			if (qItems != null) {
				node.setPropertyValue(PROP_OBJECT_QUERYITEMS, qItems);
				node.setPropertyValue(PROP_OBJECT_DATASOURCE, dataSource);
                
                // keep a copy of the described query items
                node.setPropertyValue("describedQueryItems", qItems.copy());
			}
		}
		finally {
            pooledConnection.returnConnection();
        }

		return qItems != null;
	}			
	
    public static SQLQueryItemList makeQueryItems(List<IMetadata> mdObjects) {
        return makeQueryItems(mdObjects, null, null);
    }
    
    public static SQLQueryItemList makeQueryItems(List<IMetadata> mdObjects, String schemaName, String tableName) {
        
        // The first pass counts the items that will be kept, to size the list; the second pass
        // applies the same filter, so the two counts agree.
        int count = 0;
        for (int i = 0; i < mdObjects.size(); i++) {
            if  (!(mdObjects.get(i) instanceof IQueryItem)) {
                continue;
            }
            
            IQueryItem qItem = (IQueryItem) mdObjects.get(i);
            if (qItem.getUniqueName() == null) {
                continue;
            }
            else {
                count++;
            }
        }
        
        SQLQueryItemList queryItems = new SQLQueryItemList(count);
        int columnNo = 0;
                    
        for (int i = 0; i < mdObjects.size(); i++) {
            if  (!(mdObjects.get(i) instanceof IQueryItem)) {
                continue;
            }
            
            IQueryItem qItem = (IQueryItem) mdObjects.get(i);
            if (qItem.getUniqueName() == null) {
                continue;
            }
            
            // Worked example: for [item A, a non-item, an item with a null unique name, item B],
            // the count is 2, A gets column 0 and B column 1, and every item gets source 0.
            SQLQueryItem itemDesc = new SQLQueryItem();
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(columnNo++);
            itemDesc.setSchemaName(schemaName);
            itemDesc.setTableName(tableName);
            itemDesc.setBaseTableName(tableName);
            // The unique name serves as both the base column name and the item name that binding
            // compares against.
            itemDesc.setBaseColumnName(qItem.getUniqueName());
            itemDesc.setName(qItem.getUniqueName());
            itemDesc.setDataType(qItem.getDataType());
            itemDesc.setNullable(qItem.isNullable());
            queryItems.add(itemDesc);
        }
        
        return queryItems;
	}    

  /**
   * compares two identifiers using a different method depending on isCaseSensitive flag.
   * 
   * @param s1
   * @param s2
   * @param isCaseSensitive
   * @return if isCaseSensitive is true, with do a .equals comparison, otherwise a .equalsIgnoreCase comparison.
   */
  public static boolean compareIdentifiers(String s1, String s2, boolean isCaseSensitive) {
        // Precondition: s1 is not null, since its equals or equalsIgnoreCase is called; a null s2
        // simply gives false.
        return (isCaseSensitive ? s1.equals(s2) : s1.equalsIgnoreCase(s2));
    }
    
    /**
     * Returns false only when mixed-case identifiers are unsupported and quoted mixed case cannot
     * be used, either because it is unsupported or because there is no quote string; for example,
     * quoted support with a null quote string gives false.
     */
    public static boolean determineCaseSensitivity(IDataSourceCapabilities capabilities) {
       
        // identifiers are case sensitive if the data source supports mixed case identifiers,
        // or mixed case quoted identifiers together with an identifier quote string.
       
        if (!capabilities.isSupported("supports.mixedCaseIdentifiers") &&
          (!capabilities.isSupported("supports.mixedCaseQuotedIdentifiers") || 
           capabilities.getIdentifierQuoteString() == null)) {
        		  	
            return false;
            
        }
        
        return true;
    }
        
    public static RowType makeRowTypeFromQueryItems(SQLQueryItemList queryItemList) {
                
        // Adds one row field per query item, in list order, named and typed as the item.
        RowType rowType = DataTypeFactory.getRowType();
        
        for (SQLQueryItem queryItem : queryItemList) {
            rowType.addField(queryItem.getName(), queryItem.getDataType());
        }
                
        return rowType;
    }
    
    public static IDataSource findOrCreateDataSource(IPlanningEnvironment planningEnv, SQLIdentifier identifier) {
        // The identifier's own name parts are passed on; the CM name is null and partial matches
        // are allowed.
        String modelDatasourceName = identifier.getModelDatasourceName();
        String databaseName = identifier.getDatabaseName();
        String catalogName = identifier.getCatalogName();
        String schemaName = identifier.getSchemaName();
        return findOrCreateDataSource(planningEnv, modelDatasourceName, databaseName, catalogName, schemaName);
    }
    
    
    public static IDataSource findOrCreateDataSource(IPlanningEnvironment planningEnv, String databaseName, String catalogName, String schemaName) {
        // No model name is given; because the full variant compares names with equals, a null
        // model name matches no existing data source and a new one is requested from
        // getOrAddDataSource.
        return findOrCreateDataSource(planningEnv, null, databaseName, catalogName, schemaName, null);
    }
    
    public static IDataSource findOrCreateDataSource(IPlanningEnvironment planningEnv, String modelDatasourceName, String databaseName, String catalogName, String schemaName) {
        return findOrCreateDataSource(planningEnv, modelDatasourceName, databaseName, catalogName, schemaName, null);
    }

    public static void expandDataSourceCMDataSourceNameWithMacro(IPlanningEnvironment planningEnv, IDataSource datasource) {
        // A null data source, as returned by a failed lookup by model name, is ignored.
        if  (datasource == null ) {
            return;
        }
        // Expand macros in the data source name
        if  (!MacroExpander.isMacro(datasource.getCMDataSourceName())) {
            // short circuit macro expansion when the source name is not a macro
            return;
        }
        // Only macro names reach this point, and the expanded result overwrites the data source's
        // CM name in place.
        MacroExpander expander = new MacroExpander();
        String cmDataSourceName = expander.expand(null, planningEnv, datasource.getCMDataSourceName());
        datasource.setCMDataSourceName(cmDataSourceName);
    }

    public static IDataSource resolveDataSource(IExecutionEnvironment execEnv, IDataSource dataSource,
          String modelDatasourceName, String databaseName, String subType) 
    {
        // The metadata properties are copied into a new Flat3Map, so setting subType leaves the
        // data source's own properties untouched.
        Map<String, Object> metadataProps = MapCast.uncheckedCast(new Flat3Map(dataSource.getMetadataProperties()));
        metadataProps.put("subType", subType);
        
        // The database name serves as both the name and the CM data source name of the resolved
        // data source.
        return execEnv.getOrAddDataSource(databaseName,
          databaseName, null, metadataProps);        
    }
    
    
    public static IDataSource findOrCreateDataSource(IPlanningEnvironment planningEnv, String modelDatasourceName, String databaseName, String catalogName, String schemaName, String cmName) {
        // Partial matches are allowed by default.
        return findOrCreateDataSource(planningEnv, modelDatasourceName, databaseName, catalogName, schemaName, cmName, true);
    }
    
    
    /**
     * Find or create the data source. This method will attempt to search for a data source 
     * whose 
     *  Model Name equals modelDataSourceName AND
     *  whose physical name equals databaseName AND
     *  whose Metadata catalog property equals catalogName, unless catalogName is null AND
     *  whose Metadata schema property equals schemaName, unless schemaName is null 
     * A data source matching only the names is returned if allowPartialMatch is set,
     * otherwise a new data source is created.
     * 
     * @param planningEnv
     * @param modelDatasourceName - the model name.
     * @param databaseName - the physical name
     * @param catalogName - the catalog property, can be null.
     * @param schemaName - the schema property, can be null.
     * @param cmName  - physical name of the Content Manager data source, can be null.
     * @param allowPartialMatch  - allow partially matched
     * @return
     */
    public static IDataSource findOrCreateDataSource(IPlanningEnvironment planningEnv, String modelDatasourceName, String databaseName, String catalogName, String schemaName, String cmName, boolean allowPartialMatch) {
        IDataSource partialMatch = null;
        IExecutionEnvironment execEnv = planningEnv.getExecutionEnvironment();

        // expand macros in the data source found by the model name, if any
        IDataSource dsByModelName = execEnv.getDataSourceByModelNameNoThrow(modelDatasourceName);
        // Expanded first, so that a macro CM name on the model's data source is compared with
        // databaseName in its expanded form.
        expandDataSourceCMDataSourceNameWithMacro(planningEnv, dsByModelName);

        for (IDataSource ds : execEnv.getDataSources()) {
            
            Map<String, Object> metaProps = ds.getMetadataProperties();
            
            // Both the model name and the CM name must match exactly; the catalog and schema are
            // then checked only when they are given.
            if  (null != ds.getName() && ds.getName().equals(modelDatasourceName) &&
                    null != ds.getCMDataSourceName() && ds.getCMDataSourceName().equals(databaseName)) {
                // Worked example: if catalog C1 is requested and a candidate's catalog property is
                // C2, that candidate becomes a partial match and the loop goes on, while a later
                // candidate with C1 and a matching schema is returned at once; among several
                // partial matches, the last one seen is kept.
                if ((null != catalogName) && (!catalogName.equals(metaProps.get("catalog")))) {
                    partialMatch = ds;
                }
                else if ((null != schemaName) && (!schemaName.equals(metaProps.get("schema")))) {
                    partialMatch = ds;
                }
                else {
                    return ds;
                }
            }        
        }
        
        // Without partial matching, a name-only match is ignored and a new data source is
        // requested with the given catalog and schema.
        if (null != partialMatch && allowPartialMatch) {
            return partialMatch;
        }
           
        String cmDataSourceName = cmName;
        
        // With no CM name given, the database name doubles as the CM data source name.
        if  (cmDataSourceName == null) {
            
            cmDataSourceName = databaseName;
        }

        Map<String, Object> metadataProps = MapCast.uncheckedCast(new Flat3Map());
        metadataProps.put(PROP_CM_DATA_SOURCE, cmDataSourceName);
        metadataProps.put("name", databaseName);
        metadataProps.put("queryType", "relational");
        if(null != schemaName) {
            metadataProps.put("schema", schemaName);
        }
        if(null != catalogName) {
            metadataProps.put("catalog", catalogName);
        }        
        
        return execEnv.getOrAddDataSource(databaseName, cmDataSourceName, null, metadataProps);        
    }

    /**
     * Returns the first data source of a node, or of the execution environment if the node has none.  
     * 
     * @param executionEnv
     * @param node
     * @return
     */
    public static IDataSource getDataSource(IExecutionEnvironment executionEnv, IXQEQueryNode node) {
        
    	// The node must be a SQLQueryNode; its data sources are collected into a new list.
    	Collection<IDataSource> dsList = ((SQLQueryNode)node).getDataSourceList(new ArrayList<IDataSource>());
    	
    	if (dsList.size() == 0) {
    		dsList = executionEnv.getDataSources();
    	}
    	
    	// Returns the first element in the collection's iteration order; at least one data source
    	// must exist, since next() on an empty iterator throws NoSuchElementException.
    	return dsList.iterator().next();
    }
        
    /**
     * returns the table datasource, create one if not present
     * @param node
     * @return IDataSource
     */
    public static IDataSource getDatasource(IPlanningEnvironment planningEnv, SQLRelation node) {

        IDataSource dataSource = null;
        
        // A data source already attached to the relation is returned as is.
        if (node.getDataSource() != null) {
            return node.getDataSource();
        }
        
        String databaseName = node.getDatabaseName();
        String catalogName = node.getCatalogName();
        String schemaName = node.getSchemaName();
        
        // An unqualified table takes the database name stored on its enclosing V5 SQL query, if
        // there is one.
        if (databaseName == null) {
            V5SqlQuery sqlQuery = (V5SqlQuery) node.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
            
            if (sqlQuery != null) {
                databaseName = (String) sqlQuery.getPropertyValue(PROP_OBJECT_DATASOURCE);
            }
        }
    
        // the table is not qualified with a database name    
        if (databaseName == null) {
            // only allowed when all data sources share the same CM data source name
            Collection<IDataSource> dataSources = planningEnv.getExecutionEnvironment().getDataSources();
            // Collects the distinct CM data source names across all data sources; only a single
            // distinct name lets the first data source be used.
            HashSet<String> cmDsList = new HashSet<String>();
            for (IDataSource ds: dataSources) {
                cmDsList.add(ds.getCMDataSourceName());
            }
            
            if (cmDsList.size() > 1) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnqualifiedNativeSQL);            
            }
            
            dataSource = dataSources.iterator().next();
        }
        else {
            // Partial matches are allowed here, and the CM name defaults to the database name.
            dataSource = SQLBinderUtil.findOrCreateDataSource(planningEnv, 
                                                             null, 
                                                             databaseName,  
                                                             catalogName, 
                                                             schemaName);
            if  (dataSource == null) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_DataSourceNotFound, databaseName);
            }
        }
        
        return dataSource;
    }


    /*
     * 
     * get the query items in a query block scope
     * 
     */
    public static SQLQueryItemList getQueryItemList(
            SQLQueryNode node) {

        // Precondition: child 0 of node is a SQLQueryNode with an item list; that list is
        // returned, and parent links are added to it and to the lists it leads to.
        SQLQueryItemList queryItems = ((SQLQueryNode) node.getChild(0))
                .getQueryItemList();
        SQLQueryItemList result = queryItems;
        boolean addQueryItems = false;

        IXQEQueryNode parent = node;
        
        // Walks up to a WITH node or the root; crossing a subquery sets the context number on the
        // current list and marks the next enclosing query block's list as its parent, which lets
        // bindIdentifierChain resolve outer references.
        while ((parent != null) 
                && (parent.getType() != SQLNodeTypeEnum.SQLWITH)) {
            
            if(parent.getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
                addQueryItems = true;
                queryItems.setContextNo(((SQLQueryNode) parent).getContextNo());
            }
            
            if (parent.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                SQLQueryBlock qBlock = (SQLQueryBlock) parent;

                if (addQueryItems) {
                    SQLQueryItemList qItemList = ((SQLQueryNode) qBlock
                            .getChild(0)).getQueryItemList();
                    queryItems.setParent(qItemList);
                    queryItems = qItemList;
                    addQueryItems = false;
                }
                
                // A lateral derived table also sees its earlier siblings: the item list of each
                // child before it is appended to the chain in order, so with siblings A and B
                // before it, the chain continues with A, then B.
                if((qBlock).isLateralDerivedTable()) {
                    IXQEQueryNode pNode = qBlock.getParent();
                    
                    for(int i=0; i<pNode.getPositionOfChild(qBlock); i++) {
                        SQLQueryItemList qItemList = ((SQLQueryNode) pNode.getChild(i)).getQueryItemList();
                        queryItems.setParent(qItemList);
                        queryItems = qItemList;
                    }
                }
                else {
                    // A non-lateral derived table ends the walk, so no outer scope beyond it is
                    // linked.
                    if (qBlock.isDerivedTable()) {
                        break;
                    }
                }
            }
            parent = parent.getParent();
        }
        return result;
    }

    public static Collection<IDataSource> getDataSources(
            IRequestEnvironment requestEnv, IXQEQueryNode node) {

        // A set is used, so a data source reached through several query blocks is counted once.
        Collection<IDataSource> dataSources = new HashSet<IDataSource>();
        
        V5SqlQuery sqlQuery = (V5SqlQuery) node.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
        
        if  (sqlQuery != null) {
            
            // The SQL query's dataSource property holds a database name, and a name with no
            // matching data source is an error.
            String databaseName = (String) sqlQuery.getPropertyValue(PROP_OBJECT_DATASOURCE);

            if (databaseName != null) {
                IDataSource dataSource = requestEnv.getExecutionEnvironment().getDataSource(databaseName);
                if (dataSource == null) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_DataSourceNotFound, databaseName);
                }
                else {
                    dataSources.add(dataSource);
                }
            }
            
            if (dataSources.isEmpty()) {
                // no data source is specified. Use the environment's data sources if there is exactly one.
                dataSources = requestEnv.getExecutionEnvironment().getDataSources();
                
                // When the environment does not hold exactly one data source, the data sources of
                // the query blocks under the SQL query are gathered instead.
                if (dataSources.size() != 1) {
                    // collect the data sources of all query blocks
                    dataSources = new HashSet<IDataSource>();
                    
                    for (IXQEQueryNode qnode : sqlQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLQUERYBLOCK, false)) {
                        dataSources.add(((SQLQueryNode) qnode).getDataSource());
                    }
                    
                }
            }
        }
        else {
            // can we identify the parent query block. 
            IXQEQueryNode ancestorQBlock = null;
            IXQEQueryNode parent = node.getParent();
            
            // Outside a V5 SQL query, each ancestor is checked for a query block child, and the
            // nearest one with a non-empty data source list supplies the result.
            while (parent != null && (dataSources == null || dataSources.isEmpty())) {
               
                ancestorQBlock = parent.getFirstChildByType(SQLNodeTypeEnum.SQLQUERYBLOCK);
                
                if  (ancestorQBlock != null) {
                    dataSources = ((SQLQueryBlock)ancestorQBlock).getDataSourceList();                
                }
                
                parent = parent.getParent();
            }
            
            // As a last resort, a node inside a query set uses all of the environment's data
            // sources; otherwise whatever the ancestor search produced is returned.
            if  (dataSources == null || dataSources.isEmpty()) {
                V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                if (querySet != null) {
                    dataSources = requestEnv.getExecutionEnvironment().getDataSources();
                }
            }
        }
        
        
        return dataSources;
    }
    
}
