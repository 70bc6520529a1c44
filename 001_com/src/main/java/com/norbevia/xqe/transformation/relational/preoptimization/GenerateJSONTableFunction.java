/*
 * Rewrites a JSON-backed SQLRelation into a JSON_TABLE SQLTableFunction held by a query block. It
 * also folds the lateral query blocks of the enclosing product into nested JSON_TABLE functions.
 * apply picks or creates the holding block, removes the relation and hands off to addParameters.
 * addParameters adds the parameter literals and the column path literals, then builds nested
 * functions depth-first and resolves their row types innermost first. It then rewrites the block's
 * projection list, renumbers SQLFid nodes and detaches the absorbed lateral blocks.
 * passesNodeCondition decides which relations get the rewrite.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * This transformation replaces a JSON SQLRelation node with a JSON_TABLE table function (with nested
 * JSON_TABLE functions for its lateral query blocks) held by a query block.
 */
public class GenerateJSONTableFunction extends RQETransformation 
{
	/**
	 * Connection-string separators: the string is split into tokens on SEMICOLON, and each token
	 * is split into key and value at its first EQUALS.
	 */
	private final static String EQUALS = "=";
	private final static String SEMICOLON = ";";
	private final static String DOLLAR = "$";
	private final static String DOT = ".";
	/**
	 * String.split takes a regular expression, so splitting identifier chains and paths on a
	 * literal dot needs the escaped form.
	 */
	private final static String DOT_REGEX = "\\.";
	private final static String LEFT_BRACKET = "[";
	private final static String RIGHT_BRACKET = "]";
	
    /**
     * Public constructor.
     */
    public GenerateJSONTableFunction()
    {
    	mName      = "Generate JSONTable function specification.";
    	mMode      = QTEAbstractTransformation.Mode.BOTTOM_UP;
    	mPassNumbers = new int[] {0};
    	// Limits the rewrite to SQLRELATION nodes, which matches the unconditional casts to
    	// SQLRelation in apply and passesNodeCondition.
    	mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
    	IXQENodeFactory factory = environment.getNodeFactory();

		// Create a Table Function
		IDataSource dataSource = ((SQLQueryNode)node).getDataSource();
		SQLTableFunction tblFunc = (SQLTableFunction)factory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
	
		tblFunc.setSubType(SQLTableFunction.SubType.JSON_TABLE);
		tblFunc.setDataSource(dataSource);
		// JSON_TABLE currently doesn't take any schema name
    	
    	// Add configuration parameters to the table function (connection string, alias, etc.)		
		SQLRelation relation = (SQLRelation)node;
		SQLQueryBlock qBlock;
		// If the parent of node is query block, then it is a from item
		// and the query block has inline view name
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLQUERYBLOCK) {
			// Create a query block to hold the relation
			qBlock = (SQLQueryBlock)factory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
			// The new block takes the relation's name, and later steps depend on it: it becomes
			// the root identifier chain "[name]" and is compared with SQLFid table names in
			// updateFids.
			qBlock.setName(relation.getName());
			
			// The block takes the relation's place in the tree, so the relation now hangs under
			// it, just as it does in the existing-block case.
			relation.insertParent(qBlock);	
		} else {
			qBlock = (SQLQueryBlock)node.getParent();
		}
		
		qBlock.setForeign(false);
		// Removes the relation node from the tree. Its connection string, metadata properties and
		// query items are still read from the removed object in addParameters.
		relation.extract();
		
		addParameters(factory, tblFunc, qBlock, relation);
    }

    // Extract parameters from retrieved information
	protected void addParameters(IXQENodeFactory factory, SQLTableFunction tblFunc, SQLQueryBlock tblFuncQBlock, SQLRelation relation) 
	{
		// Add the connection parameters, etc.
		String connectionString = relation.getConnectionString(); 
		// Create a JSON Object from all the connection string parameters
		String[] tokens = connectionString.split(SEMICOLON);
		Map<String,Object> properties = new HashMap<String,Object>();
		for (String token : tokens) {
			if (token.contains(EQUALS)) {			
				// Only the first '=' separates key from value, so a token "k=a=b" stores key "k"
				// with value "a=b". Tokens without '=' are ignored, and a repeated key keeps its
				// last value.
				String key = token.substring(0, token.indexOf(EQUALS));
				String value = token.substring(key.length() + 1);
				properties.put(key, value);				
			}
		}
		
		Map<String,Object> metadataProps = relation.getMetadataProperties();
		
		// A PATH from the metadata properties overrides the one from the connection string
		String pathExpr = (String) metadataProps.get("PATH");
		if (pathExpr != null){
			properties.put("PATH", pathExpr);
		}
		
		// With no PATH from either source, the root path defaults to "$".
		if (properties.get("PATH") == null) {
			properties.put("PATH", DOLLAR);			
		}
		
		// Create a json object to contain all the properties
		JSONObject jObject = new JSONObject(properties);
		SQLLiteral literal = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setValue(DataValueFactory.createObjectValue(jObject));
		
		// Child 0 is the JSON object of properties and child 1 is the root path literal.
		// generateRowTypeAndProjectionList skips these two leading children of a root function.
		tblFunc.addChild(literal);
		
		// createLiteral of path
		tblFunc.addChild(createLiteral(factory, (String) properties.get("PATH")));
		
		// One path literal per projection entry of the block follows the two parameters. Their
		// order fixes the column order of the row type.
		generatePathLiterals(tblFunc, tblFuncQBlock, factory);
		
		Map<String, SQLQueryBlock> lateralQBlocks = gatherLateralQBlocks(tblFuncQBlock);
		
		// generate nested JSON_TABLE functions
		LinkedList<Pair> nestedSqlTableFunctions = new LinkedList<>();
		// Nested functions are appended after the path literals. The list is filled in pre-order,
		// so each parent comes before its nested functions.
		generateNestedJSONTableFunctions(factory, tblFunc, tblFuncQBlock, lateralQBlocks, nestedSqlTableFunctions);

		// Nested row types must exist before the root's row type is built, because the root copies
		// the fields of each nested child.
		generateRowTypesAndProjectionListsNestedJSONTableFuncs(nestedSqlTableFunctions, lateralQBlocks);
		
		generateRowTypeAndProjectionList(tblFunc, SQLBinderUtil.makeRowTypeFromQueryItems(relation.getQueryItemList()), relation.getQueryItemList());
		
		tblFunc.setIdentifierChain1(LEFT_BRACKET + tblFuncQBlock.getName() + RIGHT_BRACKET);
		// The block's lateral list is replaced by the names of every absorbed block, in pre-order
		// and including deeper levels. updateFids reads this list.
		ArrayList<String> updatedListOfLateralQBlocks = new ArrayList<>();
		for (Pair p : nestedSqlTableFunctions){
			updatedListOfLateralQBlocks.add(p.getFirst().toString());
		}
		
		tblFuncQBlock.setLateralSQLQueryBlocks(updatedListOfLateralQBlocks);
		ArrayList<String> updatedProjectionList = new ArrayList<>();
		String rootId = tblFunc.getIdentifierChain1();
		// Each projection entry of the root function is prefixed with "[name]." so it forms a full
		// identifier chain.
		for (String pjId : tblFunc.getProjectionList()){
			updatedProjectionList.add(rootId+DOT+pjId);
		}
		tblFuncQBlock.setProjectionList(updatedProjectionList);
		tblFuncQBlock.setQueryItemList(tblFunc.getQueryItemList());
		// Must run after the projection and lateral lists are rewritten and before
		// cleanUpQueryBlocksAndProduct. It reads product child positions while the lateral blocks
		// are still attached.
		updateFids(tblFuncQBlock);
		cleanUpQueryBlocksAndProduct(tblFuncQBlock, nestedSqlTableFunctions, lateralQBlocks);
		// The function is attached only after cleanup, so it becomes the block's last child.
		tblFuncQBlock.addChild(tblFunc);
	}
	
	/**
	 * Maps every child of the nearest SQLPRODUCT ancestor by name, including the table function's
	 * own block. Each child is cast to SQLQueryBlock, a repeated name keeps the last block, and
	 * the map is empty when there is no product.
	 */
	private Map<String, SQLQueryBlock> gatherLateralQBlocks(SQLQueryBlock tblFuncQBlock){
		Map<String, SQLQueryBlock> lateralQBlocks = new HashMap<>();
		IXQEQueryNode node = tblFuncQBlock.getAncestorOfType(SQLNodeTypeEnum.SQLPRODUCT);
		if (node != null && node instanceof SQLProduct) {
			SQLProduct sqlProdNode = (SQLProduct)node;
			for (IXQEQueryNode lateralQBlock : sqlProdNode.getChildren()){
				SQLQueryBlock current = (SQLQueryBlock)lateralQBlock;
				lateralQBlocks.put(current.getName(),current);
			}
		}
		return lateralQBlocks;
	}
	
	/**
	 * Recursive depth-first walk over the lateral names of a block. Each named block becomes a
	 * nested function whose child 0 is its initial array path and whose next children are its
	 * column paths. The function is attached to its parent and recorded as (block name, function)
	 * before its own laterals are visited.
	 */
	private void generateNestedJSONTableFunctions(IXQENodeFactory factory, SQLTableFunction rootSQLTblFun, 
			SQLQueryBlock rootSQLTblFunQB, Map<String,SQLQueryBlock> lateralQBlocks, List<Pair> sqlTableFunctions){
		ArrayList<String> lateralSQLQueryBlockNames = rootSQLTblFunQB.getLateralSQLQueryBlocks();
		if (lateralSQLQueryBlockNames != null){			
			for (String lateralQBName : lateralSQLQueryBlockNames){						
				SQLQueryBlock qb = lateralQBlocks.get(lateralQBName);
				SQLTableFunction nestedTblFun = (SQLTableFunction)factory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
				nestedTblFun.setIsNested(true);
				nestedTblFun.setSubType(SQLTableFunction.SubType.JSON_TABLE);
				nestedTblFun.addChild(generateInitialPathLiteralForNestedTblFns(nestedTblFun, qb, factory));
				generatePathLiterals(nestedTblFun, qb, factory);
				
				rootSQLTblFun.addChild(nestedTblFun);
				// Set on every iteration to the block's query items.
				// generateRowTypeAndProjectionList later replaces it.
				rootSQLTblFun.setQueryItemList(rootSQLTblFunQB.getQueryItemList());
				sqlTableFunctions.add(new Pair(qb.getName(), nestedTblFun));
				generateNestedJSONTableFunctions(factory, nestedTblFun, qb, lateralQBlocks, sqlTableFunctions);
			}	
		}
	}
	
	/**
	 * Reversing the pre-order list visits every nested function after all of its descendants. Each
	 * one therefore finds its nested children's row types and projection lists ready.
	 */
	private void generateRowTypesAndProjectionListsNestedJSONTableFuncs(LinkedList<Pair> sqlTableFunctions, Map<String, SQLQueryBlock> lateralQBlocks){
		// innermost nested functions first, so their row types are ready for their parents
		Iterator<Pair> descIt = sqlTableFunctions.descendingIterator();
		while (descIt.hasNext()){
			Pair qbNameSQLTableFun = descIt.next();
			SQLQueryBlock qb = lateralQBlocks.get(qbNameSQLTableFun.getFirst());
			// The source row type comes from the lateral block's first child, which is cast to
			// SQLTableFunction.
			RowType rowType = (RowType)((SQLTableFunction)qb.getChild(0)).getDataType();
			generateRowTypeAndProjectionList((SQLTableFunction)qbNameSQLTableFun.getSecond(), rowType, qb.getQueryItemList());
		}
	}
	
	/**
	 * Builds the function's row type, query items and projection list from its children in order.
	 * Path literals are resolved against rowType and sqlQIList, and the results of nested
	 * functions are copied in.
	 */
	private void generateRowTypeAndProjectionList(SQLTableFunction tblFun, RowType rowType, SQLQueryItemList sqlQIList){
		// skip the leading parameter literals of the table function
		int offset=0;
		if (tblFun.isNested()){
			offset = 1;
		}else{
			offset = 2;
		}
		
		RowType generatedRowType = DataTypeFactory.getRowType();
		SQLQueryItemList updatedQIList = new SQLQueryItemList();
		IXQEQueryNode[] children = tblFun.getChildren();
		// Example: literal "$.a.b" splits to ["$","a","b"] and drops "$" to give ["a","b"]. The
		// walk takes field a, then field b within it, and adds column "b" with b's type. It takes
		// top-level item a, then b from a's attribute list.
		for (int i=offset; i < children.length; ++i){
			if (children[i] instanceof SQLLiteral){
				SQLQueryItem sqlQIPointer = null;
				DataType dataTypePointer = rowType;
				String[] nameParts = ((SQLLiteral)children[i]).getValue().getString().split(DOT_REGEX);
				nameParts = Arrays.copyOfRange(nameParts, 1, nameParts.length);
				Boolean isVeryFirst = true;
				for (int j=0; j < nameParts.length; ++j){
					String currentNamePart = nameParts[j];
					dataTypePointer = (DataType)((RowType)dataTypePointer).getFieldDataType(currentNamePart);
					if (! isVeryFirst)
						sqlQIPointer = sqlQIPointer.getAttributeList().getQueryItem(currentNamePart);
					else
						sqlQIPointer = sqlQIList.getQueryItem(currentNamePart);
					isVeryFirst = false;
				}
				generatedRowType.addField(nameParts[nameParts.length-1],dataTypePointer);
				updatedQIList.add(sqlQIPointer);
				tblFun.addToProjectionList(UniqueNameGenerator.createUniqueName(
						nameParts));
			}else{
				// A nested function contributes all of its columns and query items. Its projection
				// entries are prefixed with its own identifier chain plus a dot.
				RowType nestedRowType = (RowType)((SQLTableFunction)children[i]).getDataType();
				for (int j = 0; j<nestedRowType.getNumberColumns(); ++j){
					generatedRowType.addField(nestedRowType.getFieldName(j), nestedRowType.getFieldDataType(j));
				}
				updatedQIList.addAll(((SQLTableFunction)children[i]).getQueryItemList());
				List<String> nestedProjectionList = ((SQLTableFunction)children[i]).getProjectionList();
				String rootIdChain = ((SQLTableFunction)children[i]).getIdentifierChain1();
				for (String pjId : nestedProjectionList){
					tblFun.addToProjectionList(rootIdChain+DOT+pjId);
				}
			}
		}
		
		tblFun.setDataType(generatedRowType);
		tblFun.setQueryItemList(updatedQIList);		
	}
	
    private SQLLiteral createLiteral(IXQENodeFactory factory, String value)
    {
    	SQLLiteral literal = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setValue(DataValueFactory.createCharValue(value));
		return literal;
    }
    
    /**
     * Only the first SQLXID descendant of the block is used. Its name comes first, then the names
     * of the SQLFid parents going upward. For example, xid "items" under fid "tags" gives
     * "$.items.tags[*]".
     */
    private SQLLiteral generateInitialPathLiteralForNestedTblFns(SQLTableFunction tblFun, SQLQueryBlock qb, IXQENodeFactory factory){
		LinkedList<String> pathExpressionParts = new LinkedList<>(); 
		IXQEQueryNode[] xids = qb.getDescendantsOfType(SQLNodeTypeEnum.SQLXID, false);
		// only the first xid of the query block is used
		SQLXid xid = (SQLXid)xids[0];
		pathExpressionParts.add(xid.getName());
		IXQEQueryNode potentialFid = xid.getParent();
		while ( potentialFid != null && potentialFid instanceof SQLFid){
			SQLFid currentFid = (SQLFid)potentialFid;
			// add the name of each enclosing SQLFid as a step of the path
			String fidName = currentFid.getName();
			pathExpressionParts.add(fidName);
			potentialFid = potentialFid.getParent();
		}	
		StringBuilder sb = new StringBuilder(DOLLAR);
		for (String name : pathExpressionParts){
			sb.append(DOT).append(name);
		}
		// The identifier chain comes from the same parts, without "$" and "[*]".
		tblFun.setIdentifierChain1(UniqueNameGenerator.createUniqueName(pathExpressionParts.toArray(new String[pathExpressionParts.size()])));
		// Make this always an array
		sb.append(LEFT_BRACKET + "*" + RIGHT_BRACKET);
		return createLiteral(factory, sb.toString());
    }
    
	private void generatePathLiterals(SQLTableFunction tblFun, SQLQueryBlock qb, IXQENodeFactory factory){
		// for each projectionList item in the query block, add a new path literal
		// built from its bracketed name parts, e.g. [a].[b] becomes $.a.b
		ArrayList<String> pjList = qb.getProjectionList();
		if(pjList == null)
			return;
		StringBuilder sb = new StringBuilder();
		
		for (String chainIdentifier : pjList){
			sb.append(DOLLAR);
			String[] nameParts = chainIdentifier.split(DOT_REGEX);
			for (String name : nameParts){
				// The first and last character of every part are dropped, so each dot-separated
				// part must carry one bracket at each end.
				sb.append(DOT).append(name.substring(1, name.length()-1));
			}
			tblFun.addChild(createLiteral(factory, sb.toString()));
			// Clears the builder so the next entry starts empty.
			sb.setLength(0);
		}
	}

	// indiscriminately detaches each query block that was set as nested in the current sqltablefunction,
	// then removes the enclosing product if only one child is left
	private void cleanUpQueryBlocksAndProduct(SQLQueryBlock rootTblFuncQBlock, List<Pair> nestedSQLTableFunctions
			, Map<String,SQLQueryBlock> lateralQBlocks){

		ArrayList<String> updatedListOfLateralQBlocks  = new ArrayList<>();
		
		for (Pair pair : nestedSQLTableFunctions){
			String qbName = pair.getFirst().toString();
			
			SQLQueryBlock qb = lateralQBlocks.get(qbName);
			// Every absorbed lateral block is detached, including deeper-level ones, since the
			// pair list holds all of them.
			qb.detach();
			updatedListOfLateralQBlocks.add(qbName);
		}
		
		IXQEQueryNode potentialSQLProductNode = rootTblFuncQBlock.getParent();

		// If only the root block is left under the product, the product is extracted.
		if(potentialSQLProductNode instanceof SQLProduct){
			SQLProduct sqlProduct = (SQLProduct)potentialSQLProductNode;
			if(sqlProduct.getNumberChildren() == 1)
				sqlProduct.extract();
		}
	}
	
	/**
	 * Renumbers every top-level SQLFid found under the nearest enclosing query block. Columns that
	 * now come from the table function point at its source and projection index. All other sources
	 * are shifted down past the lateral blocks that are about to be detached.
	 */
	private void updateFids(SQLQueryBlock tblFuncQBlock){
		SQLQueryBlock cteQB = (SQLQueryBlock)tblFuncQBlock.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
		ArrayList<String> lateralQBlocksTBD = tblFuncQBlock.getLateralSQLQueryBlocks();
		int qbSourceNo = 0;
		ArrayList<Integer> lateralQBlocksTBDSourceNos = new ArrayList<>();
		
		IXQEQueryNode potentialSQLProduct = tblFuncQBlock.getParent();
		
		if (potentialSQLProduct instanceof SQLProduct){
			// Records the product positions of the root block and of each lateral block being
			// absorbed. With no product, qbSourceNo stays 0 and no positions are recorded.
			qbSourceNo = potentialSQLProduct.getPositionOfChild(tblFuncQBlock);
			for (String lateralQBName : lateralQBlocksTBD){
				int index = 0;
				for (IXQEQueryNode qbChild : potentialSQLProduct.getChildren()){
					if (((SQLQueryBlock)qbChild).getName().equals(lateralQBName)){
						lateralQBlocksTBDSourceNos.add(index);
						break;
					}
					++index;
				}
			}
		}
		
		IXQEQueryNode[] fids = cteQB.getDescendantsOfType( SQLNodeTypeEnum.SQLFID , false , SQLNodeTypeEnum.SQLQUERYBLOCK);
		
		for(IXQEQueryNode fid : fids){
			SQLFid current = (SQLFid)fid;
			// top level fid
			if(current.getParent() != null && current.getParent().getType()!= SQLNodeTypeEnum.SQLFID ){
				// Holds the top-level fid's name followed by its descendants' names, which is the
				// reverse of the path order in a projection entry.
				LinkedList<String> currentNamePartsRv = new LinkedList<>();
				currentNamePartsRv.add(current.getName());
				List<IXQEQueryNode> currentDescendants = fid.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
				for(IXQEQueryNode descendant : currentDescendants){
					currentNamePartsRv.add(((SQLFid)descendant).getName());
				}
				String currentTblName = current.getTableName();
				// Without its own table name, the fid takes the table name of the last descendant
				// in the ordered list.
				if (currentTblName == null)
					currentTblName  = ((SQLFid)currentDescendants.get(currentDescendants.size()-1)).getTableName();
				int currentSourceNo = current.getSourceNo();
				if (lateralQBlocksTBD.contains(currentTblName) || currentTblName.equals(tblFuncQBlock.getName())){
					current.setSourceNo(qbSourceNo);
					ArrayList<String> pjList = tblFuncQBlock.getProjectionList();
					// traverse in reverse to match the lowest level (end part of parts of the name) first
					for (int i = pjList.size() - 1; i>=0; --i){
						boolean totalMatch = true;
						String[] partNames = pjList.get(i).split(DOT_REGEX);
						Iterator<String> it = currentNamePartsRv.iterator();
						// Compares the entry from its last part backward against the names from
						// the front. For example, "[T].[a].[b]" matches fid "b" with descendant
						// "a". The check stops when either side runs out, so a suffix match
						// counts, and the last matching entry wins.
						for (int j=partNames.length-1; (j >=0 && it.hasNext()) ; --j){
							// remove [ and ] from the item
							String pName = partNames[j];
							pName = pName.substring(1, pName.length()-1);
							if(! pName.equals(it.next())){
								totalMatch = false;
								break;
							}
						}
						if (totalMatch) {
							current.setColumnNo(i);
							current.setVirtualColumnNo(i);
							break;
						}
					}
				} else{
					// shift the source number past the lateral query blocks that are removed before it
					int offset = 0;
					// Example: root at 0, laterals at 1 and 2, another source at 3. The other
					// source has two removed positions below it and becomes 1.
					for (int lateralQBTBDSourceNo : lateralQBlocksTBDSourceNos){
						if (lateralQBTBDSourceNo < currentSourceNo)
							++offset;
					}
					current.setSourceNo(currentSourceNo-offset);
				}
				
				// retain top level fid, put value of last one in virtual column
				if (currentDescendants.isEmpty())
					continue;
				// Detaches the first descendant fid, leaving only the top-level fid. Its virtual
				// column number is then taken from the last descendant.
				currentDescendants.get(0).detach();
				current.setVirtualColumnNo(((SQLFid)currentDescendants.get(currentDescendants.size()-1)).getVirtualColumnNo());
			}
		}
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment){
		XQETrace trace = environment.getTrace();

        IDataSource dataSource = ((SQLQueryNode)node).getDataSource();
        
		// Rewrites only relations with a JSON data source, excluding the two JSON source kinds
		// tested by the isCouchDB and isCloudant checks, and not references to WITH-clause
		// queries.
		boolean status =
            (dataSource != null && DataSourceTypeEnum.isJSON(dataSource.getType()) && ! DataSourceTypeEnum.isCouchDB(dataSource.getType()) && ! DataSourceTypeEnum.isCloudant(dataSource.getType()))
            && ! ((SQLRelation)node).isWithClauseQueryRef();

		if (status){
			traceQueryCondition(status, "JSONTable function needs to be generated.", trace);			
		}
		else{
			traceQueryCondition(status, "JSONTable function does not need to be generated.", trace);						
		}
		
		return status;
	}
}
