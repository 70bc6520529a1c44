package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.AttributeJoin;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.DimensionInfo;
import com.ibm.cubeservices.metadata.api.Facts;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Join;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.cubeservices.metadata.api.UniqueVector2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds SQL text from a cube query. Alias maps and the reference flags in them are instance
 * state, so each generate call reuses whatever the previous mapping calls left behind.
 */
public class SqlGen {
	private static final int MAX_CORR_NAME_LENGTH = 128;

    private HashMap<String,String> mFactAliasMap = new HashMap<String,String>();
    /**
     * Maps each dimension table to its alias and a referenced flag. A null value means the
     * dimension has no facts-to-dimension join.
     */
    private HashMap<DimKey,DimVal> mDimAliasMap = new HashMap<DimKey,DimVal>();

	private boolean mTablesample = false;
	private double mSampRate = 0;
	
	private boolean mRecordTables = false;
	private boolean mEstimateFactRows = false;  // for estimation queries only!
	/**
	 * When true, the FROM list and the dimension joins cover only tables marked as referenced.
	 * When false, they cover every mapped table.
	 */
	private boolean minimumJoin = true; // least possible joins (fast);  false -> all joins (slow)
	
	private int mMaxColNameLength;
    
    /**
     * Constructor.
     * @param pVMCMaxLenName
	 */
    public SqlGen(int pVMCMaxLenName) {
    	mMaxColNameLength = pVMCMaxLenName;
    }

    class DimVal {
    	    	
    	String mDimName;
    	String mTabAlias;
    	boolean isRefd;
    	
    	public DimVal(String pDimName, String pTabAlias) {
    		mDimName = pDimName;
    		mTabAlias = pTabAlias;
    		isRefd = false;
    	}
    	
    	public String getDimName() {
    		return mDimName;
    	}
    	
    	public String getTabAlias() {
    		return mTabAlias;
    	}
    	
    	public boolean refd() {
    		return isRefd;
    	}
    	
    	public void tabIsRefd() {
    		isRefd = true;
    	}
    	
		public boolean equals(Object that)  {
			if (!(that instanceof DimVal)) return false;
			DimVal thatDV = (DimVal) that;
			return this.getDimName().equals(thatDV.getDimName())
				&& this.getTabAlias().equals(thatDV.getTabAlias());
		}
    }
    
    /**
     * Identifies one table within one dimension. The same table name under another dimension or
     * category is a different key.
     */
    class DimKey {
    	
    	String mDimName;
    	String mTabName;
    	String mDimCategory;
    	
    	public DimKey(String pDimName, String pTabName, String pDimCategory) {
    		mDimName = pDimName;
    		mTabName = pTabName;
    		mDimCategory = pDimCategory;
    	}
    	    	
    	public String getDimName() {
    		return mDimName;
    	}
    	
    	public String getTabName() {
    		return mTabName;
    	}
    	
    	public String getDimCategory() {
    		return mDimCategory;
    	}
    	
    	/**
    	 * Every key hashes to the same bucket, so map lookups depend entirely on equals over all
    	 * three fields.
    	 */
    	public int hashCode() {
    		return 1;
    	}
    	
		public boolean equals(Object that)  {
			if (!(that instanceof DimKey)) return false;
			DimKey thatDK = (DimKey) that;
			return this.getDimName().equals(thatDK.getDimName())
				&& this.getTabName().equals(thatDK.getTabName())
				&& this.getDimCategory().equals(thatDK.getDimCategory());
		}
    }
    
    HashMap getFactAliasMap() {
    	return mFactAliasMap;
    }
    
    HashMap getDimAliasMap() {
    	return mDimAliasMap;
    }
    
    void joinAllTables() { // for size estimations
    	minimumJoin = false;
    }
    
	// TODO factor out these methods to FullyQualifiedTableName class
    private String wrapName(String name)
	{
		return ("\"" + name + "\"");
	}
    /**
     * Expects a "schema.table" name and quotes each part separately, e.g. s.t becomes "s"."t". The
     * schema is cut at the first dot.
     */
    private String wrapTableName(String name)
	{
		int dot = name.indexOf('.');
		String schema = name.substring(0, dot);
		String table_name =
			name.substring(dot + 1, name.length());
		return ("\"" + schema + "\"" + "." + "\"" + table_name + "\"");
	}
	/**
	 * With no dot, indexOf gives -1 and the whole name is kept. The result is upper-cased, e.g.
	 * s.sales becomes SALES.
	 */
	private String stripSchemaName(String tableName)
	{
		int dot = tableName.indexOf('.');
		String table_name =
			tableName.substring(dot + 1, tableName.length());
		return table_name.toUpperCase();
	}
	
	/**
	 * utility method for formatting results
	 * 
	 * @param inList
	 * @param delim
	 * @return
	 */
	private String formatDelimitedList(ArrayList<String> inList, String delim) {
		// An empty list gives "", and a single item is returned without a delimiter.
		String result = "";
		if (inList.size() > 0) result = inList.get(0);
		for (int i = 1; i < inList.size(); i++) {
			result = result + delim + inList.get(i);
		}
		return result;
	}

	
	//TODO DB2 workaround
	/**
	 * ensure correlation name is below DB2's limit
	 */
	private String checkCorrelationName(String pCorrName) {
		if (pCorrName.length() > MAX_CORR_NAME_LENGTH)
			pCorrName = pCorrName.substring(0, MAX_CORR_NAME_LENGTH);
		return pCorrName;
	}
	
    /**
	 * this method appends some integers to choosen alias
	 * to fix repeated table alias problem
	 * @param pAlias
	 * @param pList
	 * @return String
	 */	 
	private String transformAlias(String pAlias, ArrayList<String> pList) {
		int i = 1;
		// Truncates to 126 characters first so that "_" plus a digit stays near the 128 limit. A
		// suffix of two digits or more goes past it.
		if (pAlias.length()>=MAX_CORR_NAME_LENGTH-2)	// 2 digits
			pAlias = pAlias.substring(0, MAX_CORR_NAME_LENGTH-2);
		String alteredName = pAlias + "_" + i;
		while(pList.contains(alteredName)) {
			i++;
			alteredName = pAlias + "_" + i;
		}
		return alteredName;
	}
    
	/**
	 * generate aliases for all of the fact tables (should be 1 or 2)
	 * 
	 * @param pCubeModel
	 */
    void mapFactTables(CubeModel pCubeModel) {
		Facts aFacts = pCubeModel.getFacts();
			
		UniqueVector2 factTables = aFacts.getTables();
		for (int tabIdx = 0; tabIdx < factTables.size(); tabIdx++) {
			
			String fullName = (String) factTables.get(tabIdx);
			// The alias is "F" plus the 1-based position plus the table name without its schema,
			// e.g. the first table s.sales becomes F1_SALES.
			String corrName = "F" + (tabIdx+1) + "_" + stripSchemaName(fullName);
			

			mFactAliasMap.put(fullName, checkCorrelationName(corrName));
		}				
    }

	/**
	 * generate aliases for all of the dimension tables
	 * @param pCubeModel
	 */
    void mapDimTables(CubeModel pCubeModel) {

		int numDI = pCubeModel.getDimensionInfoCol().size();
		ArrayList<String> tempAliasList = new ArrayList<String>();
		for (int diIdx = 0; diIdx < numDI; diIdx++) {
			DimensionInfo aDI = (DimensionInfo) pCubeModel.getDimensionInfoCol().get(diIdx);
			Dimension aDim = aDI.getDimension();			
			Vector dimTables = aDim.getTables();
			
			for (int tabIdx = 0; tabIdx < dimTables.size(); tabIdx++) {	
				
				// A key is stored for every dimension table, with a null value when no facts join
				// exists. Other code uses that null to decide that a column belongs to a fact
				// table.
				DimKey aKey = new DimKey(aDim.getName(), dimTables.get(tabIdx).toString(), aDim.getCategory());
				
				// skip if no factToDim Join is specified
				if (aDI.getFactsToDimJoin() != null) {
					
	                // The prefix uses the 1-based index of the dimension info, so the same table
	                // in two dimensions gets different aliases, e.g. D1_CUST and D2_CUST.
	                String alias = "D" + (diIdx+1) + "_" +
	                				stripSchemaName(dimTables.get(tabIdx).toString());
	                alias = checkCorrelationName(alias);

					// should not repeat alias
					if (tempAliasList.contains(alias))
						alias = transformAlias(alias, tempAliasList);
					tempAliasList.add(alias);
					
	                DimVal aVal = new DimVal(aDim.getName(), alias);
					mDimAliasMap.put(aKey, aVal);

				} else {
					
					mDimAliasMap.put(aKey, null);
				}
			}
		}
    }

    /**
     * Uses only the first attribute join and the first column of its left attribute to name the
     * table.
     */
    private String getLeftTableFromJoin(Join pJoin) {
		AttributeJoin aAJ = (AttributeJoin) pJoin.getAttributeJoinCol().get(0); // presumes 1 attrJoin
		Attribute leftAttr = aAJ.getLeftJoinAttribute();
		ArrayList<Column> colList = getColumnsFromAttribute(leftAttr); // presumes Attribute is simple (1 column)
		Column aCol = colList.get(0);
		return aCol.getSchema() + "." + aCol.getTableName();
    }
    private String getRightTableFromJoin(Join pJoin) {
		AttributeJoin aAJ = (AttributeJoin) pJoin.getAttributeJoinCol().get(0); // presumes 1 attrJoin
		Attribute rightAttr = aAJ.getRightJoinAttribute();
		ArrayList<Column> colList = getColumnsFromAttribute(rightAttr); // presumes Attribute is simple (1 column)		
		Column aCol = colList.get(0);
		return aCol.getSchema() + "." + aCol.getTableName();
		
    }
    /**
     * Walks nested attributes recursively and collects every column in parameter order. Parameters
     * that are neither a column nor an attribute are skipped.
     */
    private ArrayList<Column> getColumnsFromAttribute(Attribute pAttr) {

    	ArrayList<Column> colList = new ArrayList<Column>();
		SQLExpression attrSql = pAttr.getSQLExpression();
		for (int i = 0; i<attrSql.getParameterCol().size(); i++) {
			if (attrSql.getParameterCol().get(i) instanceof Column) {
				colList.add((Column) attrSql.getParameterCol().get(i));
			} else if (attrSql.getParameterCol().get(i) instanceof Attribute) {
				colList.addAll(getColumnsFromAttribute(((Attribute) attrSql.getParameterCol().get(i))));
			}			
		}
		return colList;
    }    
    /**
     * In minimum-join mode, a join is kept only if every dimension-side column's table is
     * referenced. For "d:f" only the left side is checked, and for "f:d" only the right side. Any
     * other category skips both checks and keeps the join.
     */
    private boolean  includeJoin(AttributeJoin pAJ, String joinCategory){ 
		Attribute left = pAJ.getLeftJoinAttribute();
		Attribute right = pAJ.getRightJoinAttribute();
				
		if (joinCategory.equals("d:d") || joinCategory.equals("d:f")) {
			ArrayList<Column> colList = getColumnsFromAttribute(left);
			for (int i = 0; i < colList.size(); i++) {
				Column aCol = colList.get(i);
				String fullName = aCol.getSchema() + "." + aCol.getTableName();
				SQLExpression sqlEx = (SQLExpression) aCol.getParent();
				Dimension colDim = (Dimension) sqlEx.getParent().getParent();
				DimKey aKey = new DimKey(colDim.getName(), fullName, colDim.getCategory());
				// A dimension without a facts join has null here; its tables are not in the FROM
				// list, so the join is left out.
				DimVal aVal = mDimAliasMap.get(aKey);
				if (aVal == null || (!aVal.refd() && minimumJoin))  return false;
			}
		}
		if (joinCategory.equals("d:d")  || joinCategory.equals("f:d")) {
			ArrayList<Column> colList =getColumnsFromAttribute(right);
			for (int i = 0; i < colList.size(); i++) {
				Column aCol = colList.get(i);
				String fullName = aCol.getSchema() + "." + aCol.getTableName();
				SQLExpression sqlEx = (SQLExpression) aCol.getParent();
				Dimension colDim = (Dimension) sqlEx.getParent().getParent();
				DimKey aKey = new DimKey(colDim.getName(), fullName, colDim.getCategory());
				DimVal aVal = mDimAliasMap.get(aKey);
				if (aVal == null || (!aVal.refd() && minimumJoin))   return false;
			}
		}
		return true;
    }
    
    /**
     * Starting from the dimension table reached by the facts join, each dimension's join graph is
     * searched. Unreferenced tables that lie on a path to a referenced table get marked, so the
     * FROM list and WHERE joins stay connected.
     */
    private void addIntermediateTables(CubeModel pCubeModel) {
    	
    	for(int diIdx = 0; diIdx < pCubeModel.getDimensionInfoCol().size(); diIdx++) {
    		DimensionInfo aDI = (DimensionInfo) pCubeModel.getDimensionInfoCol().get(diIdx);
    		Dimension aDim = aDI.getDimension();
    		// tempTables stores list of names awaiting reachability
    		ArrayList<DimKey> tempTables = new ArrayList<DimKey>();
    		// initialize array for DFS visited book-keeping
    		boolean[] visited = new boolean[aDim.getJoinCol().size()];     		
			
    		Join aJoin = aDI.getFactsToDimJoin();
			if (aJoin != null) { // TODO handle situation where no f2d join
//				check factToDimJoin category to determine which table is 
//				the dimension table
	    		String firstDimTable="";
	    		// The category decides which side of the facts join is the dimension table. If it
	    		// is neither "d:f" nor "f:d", the start table stays "".
	    		if (aJoin.getCategory().equals("d:f")){
	    			firstDimTable = getLeftTableFromJoin(aJoin);
	    		} else if (aJoin.getCategory().equals("f:d")){
	    			firstDimTable = getRightTableFromJoin(aJoin);
	    		}
	    		DimKey aKey = new DimKey(aDim.getName(), firstDimTable, aDim.getCategory());
	    		// do not count first table if referenced
	    		if (!(mDimAliasMap.get(aKey)).refd()) {
	    			tempTables.add(aKey);
	    		}
	    		searchJoins(aDim, firstDimTable, visited, tempTables);
	    	}

    	}
    	
    }
	/**
	 * Depth-first walk over the dimension's joins in either direction. tempTables holds the
	 * unreferenced tables on the current path. When a referenced table is reached, all of them are
	 * marked referenced.
	 */
	private void searchJoins(Dimension pDim, String currTable, boolean[] visited, ArrayList<DimKey> tempTables) {
		// tempTables must be copied for recursive iterations to restore list after failed branch search
		ArrayList<DimKey> tempList = new ArrayList<DimKey>();
		// Working on a copy keeps tables added in one branch out of sibling branches, because the
		// caller's list is never changed.
		tempList.addAll(tempTables); 
		for(int jIdx = 0; jIdx < pDim.getJoinCol().size(); jIdx++){
			Join aJoin = (Join) pDim.getJoinCol().get(jIdx);
			if(currTable.equals(getLeftTableFromJoin(aJoin))) { // move right
				if (!visited[jIdx])  { // if join not already traversed in cur call stack
					visited[jIdx] = true;
					String nextTable = getRightTableFromJoin(aJoin);
					DimKey aKey = new DimKey(pDim.getName(), nextTable, pDim.getCategory());
	    			// mark all intermediate tables as referenced
					if ((mDimAliasMap.get(aKey)).refd()) {
//	    						 linear scan of tempTables list to set contents as referenced
						Iterator iter = tempList.iterator();
	    				while(iter.hasNext()) {   	    				    					
	    					mDimAliasMap.get((DimKey) iter.next()).tabIsRefd();
	    				}
	    			} else { // if not referenced add to running visited iterator      				
	    				tempList.add(aKey);
	    			}
	    			searchJoins(pDim, nextTable, visited, tempList);    				
	    		}
    		} else if(currTable.equals(getRightTableFromJoin(aJoin))) { // move left
    			if (!visited[jIdx]) { // if join not already traversed in cur call stack
    				visited[jIdx] = true;
    				String nextTable = getLeftTableFromJoin(aJoin);
    				DimKey aKey = new DimKey(pDim.getName(), nextTable, pDim.getCategory());	
    				// mark all intermediate tables as referenced
    				if ((mDimAliasMap.get(aKey)).refd()) {
//							 linear scan of tempTables list to set contents as referenced
    					Iterator iter = tempList.iterator();
    					while(iter.hasNext()){						
    						mDimAliasMap.get((DimKey) iter.next()).tabIsRefd();
	    				} 
	    			} else { // if not referenced add to running visited iterator
	    				tempList.add(aKey);
	    			}
					searchJoins(pDim, nextTable, visited, tempList);
    		}
    	}
    }
}
    
    /**
     * Returns "alias"."column". The column's table is looked up as a dimension table only when the
     * expression's grandparent is a Dimension. Otherwise, or when that dimension's value is null,
     * the fact alias is used.
     */
    private String generateParameter_Column(Column pCol) {
		String alias = "";
    	String fullName = pCol.getSchema() + "." + pCol.getTableName();
	
		SQLExpression sqlEx = (SQLExpression) pCol.getParent();
		if (sqlEx.getParent().getParent() instanceof Dimension) {
			Dimension colDim = (Dimension) sqlEx.getParent().getParent();			
			DimKey aKey = new DimKey(colDim.getName(), fullName, colDim.getCategory());
			
			
			if (mDimAliasMap.get(aKey) == null) { // column maybe a member of a fact table
				alias = (mFactAliasMap.get(fullName)).toString();			
			} else {
			  	// Only during the pre-scan in generateSql does touching a column mark its
			  	// dimension table as referenced.
			  	if (mRecordTables) mDimAliasMap.get(aKey).tabIsRefd();
				alias = mDimAliasMap.get(aKey).getTabAlias();
			}
		} else { // column must be a member of a fact table
			alias = (mFactAliasMap.get(fullName)).toString();
		}
		
		return wrapName(alias) + "." + wrapName(pCol.getColumnName());
	}
    
    String generateParameter_Attribute(Attribute pAttr) {
		return generateSQLExpression(pAttr.getSQLExpression(), true);
	}
    
    /**
     * The result is always wrapped in parentheses. With an aggregation, only the first
     * aggregation's function and the first SQL expression are used, e.g. (SUM(expr)). Inner
     * expressions are then generated without aggregation.
     */
    private String generateParameter_Measure(Measure pMeasure, boolean useAggregation) {
		StringBuffer result = new StringBuffer("(");
		// aggregation requested but none defined: just use the first SQL expression
		if (useAggregation && pMeasure.getAggregationCol().size() == 0) {
			result.append(generateSQLExpression((SQLExpression) pMeasure.getSQLExpressionCol().get(0), useAggregation));
		} else if(useAggregation && pMeasure.getAggregationCol().size() >= 1){
			// use the function name defined by users
			Aggregation anAggregation =(Aggregation) pMeasure.getAggregationCol().get(0);
			result.append(anAggregation.getFunctionName() + "(");
			result.append(generateSQLExpression((SQLExpression)pMeasure.getSQLExpressionCol().get(0), false));
			result.append(")");
		}else { //  !useAggregation
			/*
			 *  WHERE SQL has no aggregation
			 *  there is one SQLExpression in SQLExprCol defined for each Measure
			 */
			result.append(generateSQLExpression((SQLExpression) pMeasure.getSQLExpressionCol().get(0), useAggregation));
		}
		result.append(")");
		return result.toString();
	}

    
    private String generateSQLExpression(SQLExpression psql, boolean useAggregation){

	String temp = psql.getTemplate();
	
	// workaround for COUNT(*) problem
	if (temp.compareTo("*") == 0) return "*";
	
	String result = new String(temp);

	// Matches placeholders of the form {$$n} with a single digit n, e.g. {$$0}. Parameters are
	// consumed in match order, not by the digit.
	String paramRegEx = "\\Q{$$\\E\\d}";
	Pattern pattern = Pattern.compile(paramRegEx);
	Matcher matcher = pattern.matcher(temp);
	
	String paramStr = new String();
	int numParams = psql.getParameterCol().size();
	int i=0;
	
	while (matcher.find()) {
		String old = matcher.group();
		// Once every parameter is used, any remaining placeholders are left in the text.
		if (i==numParams) break;
		MetaObjectBase param = psql.getParameterCol().get(i++);
		
		// object types: 13 = column, 0 = attribute, 5 = measure
		if (param.getObjectType() == MetaObjectBase.OBJECT_TYPE_COLUMN) {
			paramStr = generateParameter_Column(((Column) param));
		} else if (param.getObjectType() == MetaObjectBase.OBJECT_TYPE_ATTRIBUTE) {
			paramStr = generateParameter_Attribute(((Attribute)param));
		} else if (param.getObjectType() == MetaObjectBase.OBJECT_TYPE_MEASURE){
			paramStr = generateParameter_Measure(((Measure) param), useAggregation);
		}  
		
		// problem with regex and passed-in backslashes ... DO NOT REMOVE!!!!
		if (paramStr.indexOf('$') != -1) {
			paramStr = paramStr.substring(0, paramStr.indexOf('$')) + "\\" + paramStr.substring(paramStr.indexOf('$'), paramStr.length());
		}
		
		// Every occurrence of the same placeholder text is replaced at once. For example,
		// "{$$0}+{$$0}" uses parameter 0 for both, and the next find sees only what is left.
		result = result.replaceAll("\\Q" + old + "\\E", paramStr);
		
		// when replacing we have to redo the matcher
		matcher.reset(result);
		
	}
	return result;
    }

    ArrayList<String> generateSelectList(CubeQuery pCubeQuery) {
    	
    	ArrayList<String> resultSet = new ArrayList<String>();
    	
    	// Estimate queries select every column and skip attributes and measures.
    	if (mEstimateFactRows) {
    		resultSet.add("*");
    		return resultSet;
    	}

		// add SELECT ATTR to extract data for display
	    ArrayList<Attribute> selectAttrs = pCubeQuery.getSelectAttrCol();
	    
	    ArrayList<String> selectAttrAlias = pCubeQuery.getSelectAttrAlias();

		for (int attrIdx = 0; attrIdx < selectAttrs.size(); attrIdx++) {
			Attribute myAttr = selectAttrs.get(attrIdx);
			// The alias list is read by the same index as the attributes, so both lists must have
			// the same length.
			resultSet.add(generateSQLExpression(myAttr.getSQLExpression(), true) + " AS \"" + selectAttrAlias.get(attrIdx) +	"\"");
		}
		
		// add MEASURES to extract data for display
		
		/*
		 * This method will generate a select clause with Measures and is WITH aggregation
		 * - Get all measures
		 * - For each measure
		 *-- for each SQLExpressions in the measure
		 *---- appended the aggregation of the SQLExpression to the result
		 */
		List<Measure> selectMeasures = pCubeQuery.getMeasureCol();
		ArrayList<String> measureAlias = pCubeQuery.getMeasureAlias();
		String tempResult = "";
		for (int measureIdx = 0; measureIdx < selectMeasures.size(); measureIdx++) {
			Measure aMeasure = selectMeasures.get(measureIdx);
			for(int sqlExprIdx = 0; sqlExprIdx < aMeasure.getSQLExpressionCol().size(); sqlExprIdx++){
				SQLExpression asql = (SQLExpression)aMeasure.getSQLExpressionCol().get(sqlExprIdx);
				
				// Without an aggregation, expressions are joined as "(e1, e2)". With one, the
				// first function wraps them all, e.g. SUM(e1, e2). Both forms get the alias after
				// the closing parenthesis.
				if(aMeasure.getAggregationCol().size() == 0){
					if(sqlExprIdx == 0){
						tempResult += "(";
					}else if (sqlExprIdx > 0 ){
						tempResult += ", ";
					}
					tempResult += generateSQLExpression(asql, true);
				}else if(aMeasure.getAggregationCol().size() >= 1){
					if(sqlExprIdx == 0){
						// use the function name defined by users
						Aggregation anAggregation =(Aggregation) aMeasure.getAggregationCol().get(0);
						tempResult += anAggregation.getFunctionName() + "(";
					}else if (sqlExprIdx > 0 ){
						tempResult += ", ";
					}
					tempResult += generateSQLExpression(asql, false);
				}
			}
			tempResult += (") AS \"" + measureAlias.get(measureIdx) + "\"") ;

			resultSet.add(tempResult);
			tempResult = "";
		}

    	return resultSet;
    }
    
    ArrayList<String> generateFromList(CubeModel pCubeModel) {		
    	
    	ArrayList<String> resultSet = new ArrayList<String>();
    	
    	Facts aFacts = pCubeModel.getFacts();
	    UniqueVector2 factTables = aFacts.getTables();
	    for (int tabIdx = 0; tabIdx < factTables.size(); tabIdx++ ) {
	    	String fullName = (String) factTables.get(tabIdx);
	    	String factTab = wrapTableName(fullName) + 
									" AS " + 
									wrapName(mFactAliasMap.get(fullName));
	    	// Sampling applies only to the first fact table, e.g. ... TABLESAMPLE SYSTEM (10.0).
	    	if (mTablesample && (tabIdx==0)) 
	    		factTab += " TABLESAMPLE SYSTEM (" + mSampRate + ")";
	    	resultSet.add(factTab);
	    }
	    // Estimate queries list only fact tables.
	    if (mEstimateFactRows) return resultSet;
	    
		int numDI = pCubeModel.getDimensionInfoCol().size();
		for (int diIdx = 0; diIdx < numDI; diIdx++) {
			DimensionInfo aDI = (DimensionInfo) pCubeModel.getDimensionInfoCol().get(diIdx);
			Dimension aDim = aDI.getDimension();			
			Vector dimTables = aDim.getTables();
			for (int tabIdx = 0; tabIdx < dimTables.size(); tabIdx++) {
				String fullName = (String) dimTables.get(tabIdx);
				
				DimKey aKey = new DimKey(aDim.getName(), fullName, aDim.getCategory());
				if (mDimAliasMap.get(aKey) != null ) {
				
					// check to see if table is to be included in FROM list
					DimVal aVal = mDimAliasMap.get(aKey);
					
					// A dimension table is included only if it is referenced or all joins are
					// requested, and only if it has a facts join.
					if (aVal != null && (aVal.refd() || !minimumJoin)) {
						resultSet.add(wrapTableName(fullName) + " AS " + wrapName(aVal.getTabAlias()));
					}
				}				
			}
		}
		return resultSet;
    }
    
    ArrayList<String> generateWhereList(CubeModel pCubeModel, ArrayList<SQLExpression> pPredicateCol) {
    	
    	ArrayList<String> resultSet = new ArrayList<String>();

	    // add F2F WHERE clause based on JOIN
		Facts aFacts = pCubeModel.getFacts();
		// Fact-to-fact joins are always emitted, one condition per attribute join, e.g.
		// "F1_A"."K"="F2_B"."K".
		for (int joinIdx = 0; joinIdx < aFacts.getJoinCol().size(); joinIdx++) {
		    Join ffJoin = (Join) aFacts.getJoinCol().get(joinIdx);
	    	for (int ajIdx = 0; ajIdx < ffJoin.getAttributeJoinCol().size(); ajIdx++) {
	    		AttributeJoin joinPair = (AttributeJoin) ffJoin.getAttributeJoinCol().get(ajIdx);
	    		resultSet.add(generateParameter_Attribute(joinPair.getLeftJoinAttribute()) + 
	    							joinPair.getJoinOperator() +
	    							generateParameter_Attribute(joinPair.getRightJoinAttribute()));
	    	}
		}
		// obtain F2D and D2D JOIN clauses
		// add JOIN filter predicates
		if (mEstimateFactRows) return resultSet;
	    for (int diIdx = 0; diIdx < pCubeModel.getDimensionInfoCol().size(); diIdx++) {
	    	DimensionInfo aDI = (DimensionInfo) pCubeModel.getDimensionInfoCol().get(diIdx);
	    	Dimension aDim = aDI.getDimension();
				Join fdJoin = aDI.getFactsToDimJoin();
			
				if (fdJoin != null) // F2D join may be null
					for (int ajIdx = 0; ajIdx < fdJoin.getAttributeJoinCol().size(); ajIdx++) {
						AttributeJoin joinPair = (AttributeJoin) fdJoin.getAttributeJoinCol().get(ajIdx);
						if (includeJoin(joinPair, fdJoin.getCategory()))
							resultSet.add(generateParameter_Attribute(joinPair.getLeftJoinAttribute()) + 
															joinPair.getJoinOperator() +
															generateParameter_Attribute(joinPair.getRightJoinAttribute()));
					}
					// The dimension-to-dimension joins run even when the dimension has no facts
					// join.
					for (int joinIdx = 0; joinIdx < aDim.getJoinCol().size(); joinIdx++) {
						Join ddJoin = (Join) aDim.getJoinCol().get(joinIdx);
						for (int ajIdx = 0; ajIdx < ddJoin.getAttributeJoinCol().size(); ajIdx++) {
		    			AttributeJoin joinPair = (AttributeJoin) ddJoin.getAttributeJoinCol().get(ajIdx);
		    			if (includeJoin(joinPair, ddJoin.getCategory()))
		    					resultSet.add(generateParameter_Attribute(joinPair.getLeftJoinAttribute()) + 
		    												 joinPair.getJoinOperator() +
		    												 generateParameter_Attribute(joinPair.getRightJoinAttribute()));
		    }
		}
	}

		// User predicates come last and are joined with AND to the join conditions.
		for (SQLExpression aSQL : pPredicateCol) {
			resultSet.add(generateSQLExpression(aSQL, true));
		}

		return resultSet;
    }
    
    ArrayList<String> generateGroupByList(CubeQuery pCubeQuery) {
    		
    	ArrayList<String> resultSet = new ArrayList<String>();

		// obtain the group attributes that extract data for display
		ArrayList<Attribute> groupAttrs = pCubeQuery.getGroupAttrCol();
		
	// 	if query is an estimate query then return 			
		if (mEstimateFactRows) return resultSet;
				
		// Without rollup, this is a plain list of group expressions in attribute order.
		if (!pCubeQuery.isRollup()) {			
		    for (int attrIdx = 0; attrIdx < groupAttrs.size(); attrIdx++) {
		    	Attribute myAttr = groupAttrs.get(attrIdx); 
		    	resultSet.add(generateSQLExpression(myAttr.getSQLExpression(), true));
		    }
		} else {

	/*		get cube 	   
			setup generate group List with ROLLUP formatting
			
			for each attribute in groupAttr		
				combines keyGroups via levels and appends parenthesis for each hierarchy change
	    */
			Cube myCube = pCubeQuery.getCube();
			
			// The string "ROLLUP(" is 7 characters long, so length > 7 means at least one group
			// was already added.
			String currRollup = "ROLLUP(";
			String currKeyGroup = "";
			
			// Tracking starts at the cube's first hierarchy and its first level. An attribute in
			// that same hierarchy does not close a rollup.
			Hierarchy currHier = (Hierarchy) myCube.getHierarchyCol().get(0);
			Level currLvl = (Level) currHier.getLevelCol().get(0);
						
		    for (int attrIdx = 0; attrIdx < groupAttrs.size(); attrIdx++) {
		    	Attribute myAttr = groupAttrs.get(attrIdx); 
		    	for (int hierIdx = 0; hierIdx < myCube.getHierarchyCol().size(); hierIdx++) {
		    		Hierarchy myHier = (Hierarchy) myCube.getHierarchyCol().get(hierIdx);
		    		Dimension myDim = (Dimension) myHier.getParent();
		    		// An attribute counts under the first hierarchy whose dimension contains it.
		    		// Attributes that are in no hierarchy's dimension are dropped.
		    		if (myDim.getAttributeCol().contains(myAttr)) {
		    			// A change of hierarchy closes the open level group and the rollup, then
		    			// starts a new one. Each hierarchy becomes one ROLLUP((a,b),(c)) entry.
		    			if (!myHier.equals(currHier)) {
		    				if (currKeyGroup.length() > 0){
			    				if (currRollup.length() > 7) currRollup += ",";
			    				currRollup += currKeyGroup + ")";
		    				}
		    				if (currRollup.length() > 7) {
		    					currRollup += ")";
			    				resultSet.add(currRollup);
		    				}
		    				currRollup = "ROLLUP(";
		    				currKeyGroup = "";
		    				currHier = myHier;
		    			}
		    			
		    			for (int lvlIdx = 0; lvlIdx < myHier.getLevelCol().size(); lvlIdx++) {
		    				Level myLvl = (Level) myHier.getLevelCol().get(lvlIdx);
		    				if (myLvl.getLevelKeyCol().contains(myAttr)) {
		    					// A change of level closes the current group. Key attributes of
		    					// the same level share one parenthesised group.
		    					if (!myLvl.equals(currLvl)) {
		    						if (currKeyGroup.length() > 0) {
		    							if (currRollup.length() > 7) currRollup += ",";
		    							currRollup += currKeyGroup + ")";		    
		    						}
		    						currKeyGroup = "";	    						
		    						currLvl = myLvl;
		    					}
		    					if (currKeyGroup.length() > 0) {
		    						currKeyGroup += ",";
		    					} else {
		    						currKeyGroup += "(";
		    					}
	    						currKeyGroup += generateSQLExpression(myAttr.getSQLExpression(), true);
		    					break;
		    				}
		    			}
		    			break;
		    		}
		    	}
		    }
		    
		    // Flushes the last open group and rollup after the loop.
		    if (currKeyGroup.length() > 0) {
		    	if (currRollup.length() > 7) currRollup += ",";
		    	currRollup += currKeyGroup + ")";
		    }
		    if (currRollup.length() > 7) {
		    	currRollup += ")";
		    	resultSet.add(currRollup);
		    }
		}
		return resultSet;
    }

	/**
	 * generate SQL with TABLESAMPLE on the first fact table
	 * 
	 * @param pCubeQuery
	 * @param sampRate
	 * @return
	 */
	public String generateTablesampleSql(CubeQuery pCubeQuery, double sampRate) {
		// The flag is only for this call and is cleared afterwards. If generateSql throws, the
		// flag stays set.
		mTablesample = true;
		mSampRate = sampRate;
		String resultSql = generateSql(pCubeQuery);
		mTablesample = false;
		return resultSql;
	}

	/**
	 * generate SQL with a sampling predicate on the given key
	 * 
	 * @param pCubeQuery
	 * @param pSamplingKey
	 * @param pSamplingPredicate
	 * @return
	 */
	public String generatePseudoSampleSql(CubeQuery pCubeQuery,
			Attribute pSamplingKey, String pSamplingPredicate) {
		/*
		 *  append sampling predicate to CubeQuery
		 */
		SQLExpression aSQL = new SQLExpression();
		aSQL.setTemplate(pSamplingPredicate); // e.g. "mod({$$0}, 100) = 0"
		aSQL.addParameter(pSamplingKey);
		ArrayList<SQLExpression> predicate = new ArrayList();
		predicate.add(aSQL);
		// This replaces the query's predicate collection with the sampling predicate alone, then
		// empties it after use. Earlier predicates are not restored.
		pCubeQuery.setPredicateCol(predicate);

		String result = generateSql(pCubeQuery);
		pCubeQuery.getPredicateCol().clear();
		return result;
	}

	/**
	 * generate SQL for estimating size of facts in result set
	 * 
	 * @param pCubeQuery
	 * @return
	 */
	public String generateFactRowEstimateSql(CubeQuery pCubeQuery) {
		// Estimate mode selects "*" over fact tables only, with fact joins and predicates. Both
		// flags are restored at the end.
		mEstimateFactRows = true;
		minimumJoin = false;
		CubeModel currModel = (CubeModel)pCubeQuery.getCube().getParent();
		mapFactTables(currModel);

		StringBuffer result = new StringBuffer("SELECT \n");
		
		result.append(formatDelimitedList(generateSelectList(pCubeQuery), ",\n"));
		result.append(" \n\nFROM \n");
		result.append(formatDelimitedList(generateFromList(currModel), ",\n"));
		ArrayList<String> whereClauses = generateWhereList(currModel, pCubeQuery.getPredicateCol());
		if (whereClauses.size() > 0) {
			result.append(" \n\nWHERE \n");
			result.append(formatDelimitedList(whereClauses, " AND \n"));
		}
		mEstimateFactRows = false;
		minimumJoin =  true;
		return result.toString();
	}
	
	/**
	 * generate SQL from CubeQuery object
	 * @param pCubeQuery
	 * @return
	 */
	public String generateSql(CubeQuery pCubeQuery) {
		
		// TODO check for circular joins
		
		if (pCubeQuery.getMeasureCol().size() == 0)
			throw new IllegalArgumentException("No measures in CubeQuery!");

//	      check if Slice is not null
		else if ((pCubeQuery.getSlice() != null) &&
//	          check if # hierRefs in Cube is equal to # levelRefs in CubeSlice
				(pCubeQuery.getCube().getHierarchyCol().size() !=
						pCubeQuery.getSlice().getLevelCol().size()))
			throw new IllegalArgumentException
				("# hierRefs in Cube not in sync with # levelRefs in CubeSlice");

		// Later steps work on the transformed query, not on the one passed in.
		QueryTransformer QT = new QueryTransformer(pCubeQuery, mMaxColNameLength);
		pCubeQuery = QT.transformLogicalQuery();
		
		CubeModel currModel = (CubeModel) pCubeQuery.getCube().getParent();
		mapFactTables(currModel);
		mapDimTables(currModel);

		// pre-scan SELECT list and GROUP list to determine what dimension tables
		// to complete join correlations
		mRecordTables = true;
		generateSelectList(pCubeQuery);
		generateGroupByList(pCubeQuery);
		mRecordTables = false;
		
		StringBuffer result = new StringBuffer("SELECT \n");

		result.append(formatDelimitedList(generateSelectList(pCubeQuery), ",\n"));

		// mark intermediate dimension tables on join paths as referenced
		if (minimumJoin) addIntermediateTables(currModel);
		result.append(" \n\nFROM \n");
	    
		result.append(formatDelimitedList(generateFromList(currModel), ",\n"));

  
		ArrayList<String> whereClauses = generateWhereList(currModel, pCubeQuery.getPredicateCol());
		if (whereClauses.size() > 0) {
			result.append(" \n\nWHERE \n");
			result.append(formatDelimitedList(whereClauses, " AND \n"));
		}
		
		//generate group by list
		ArrayList<String> groupClauses = generateGroupByList(pCubeQuery);
		if (groupClauses.size() > 0) {
			result.append(" \n\nGROUP BY \n");
			result.append(formatDelimitedList(groupClauses, ",\n"));			
		}
		result.append("\n");
		return result.toString();
	}
}
