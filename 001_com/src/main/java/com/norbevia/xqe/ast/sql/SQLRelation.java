/*
 * Models a base table or a by-name reference to a WITH-clause query; its columns, data source,
 * indexes and flags sit in the inherited property map. For a WITH-clause reference, data-source
 * collection and support checks look for the entry with the same name among the children of an
 * enclosing WITH node and defer to it. Otherwise they use the relation's own data source.
 * Cardinality and column count fall back to defaults of 1000 rows and -1 columns when unset. Two
 * relations of the same node type count as the same expression when their names match.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IPhysicalIndex;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * a SQL table or base relation (not including columns).
 *   
 * <pre>
 * Property
 *     PROP_OBJECT_QUERYITEMS - (SQLQueryItemList) the initial list of query 
 *                              items: these are the columns of the table.
 * </pre>
 */
public class SQLRelation extends SQLIdentifier {

	/**
	 * Keys into the inherited property map used by the accessors below.
	 */
	public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
	public static final String PROP_OBJECT_INDEXES = "indexes";
	public static final String PROP_OBJECT_DATASOURCE = "dataSource";
	public static final String PROP_STRING_QUEUE_NAME = "queueName";
	public static final String PROP_BOOLEAN_ISRECURSIVE = "isRecursive";
	public static final String PROP_BOOLEAN_ISWITHCLAUSEQUERYREF = "isWithClauseQueryRef";
	public static final String PROP_DOUBLE_CARDINALITY = "cardinality";
	public static final String PROP_STRING_EXTERNAL_NAME = "externalName";
    public static final String PROP_MAP_METADATA_PROPERTIES = "properties";
    public static final String PROP_PROJECTED_ITEMS = "projectedItems";
    public static final String PROP_FULL_QS_NAME = "fullQSName"; //$NON-NLS-1$
	
    
    /**
     * Parser factory hook: builds the node through the shared create helper, tagged with the
     * SQLRELATION type code.
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p,id, SQLNodeTypeEnum.SQLRELATION);
    }


	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCapabilities) {
		visitor.visit(this, dsCapabilities);
	}

	
	public void setDataSource(IDataSource ds) {
		setPropertyValue(PROP_OBJECT_DATASOURCE, ds);
	}
	
	@Override
	public IDataSource getDataSource() {
		return (IDataSource) getPropertyValue(PROP_OBJECT_DATASOURCE);
	}
	
	
	@Override
	public void getDataSourceList(Collection<IDataSource> noDuplicateList, ArrayList<IDataSource> dataSourceList)	{
		IDataSource ds = getDataSource();
		if (isWithClauseQueryRef()) {
			// the data source is coming from the corresponding block in the with clause
			SQLQueryBlock qBlock = null;
			// Only the nearest enclosing WITH is searched here; if there is none, nothing is
			// added, even when a data source was set directly on this node.
			IXQEQueryNode ancestor = getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
			if (ancestor != null) {
				// The last child of the WITH node is skipped. If no name matches, qBlock stays null.
				for (int i=0; i < ancestor.getNumberChildren()-1; i++) {
					IXQEQueryNode e = ancestor.getChild(i);
					// Children that are not query blocks are passed over, and the first block
					// whose name equals this relation's name ends the search.
					if (e.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && ((SQLQueryBlock) e).getName().equals(getName())) {
						qBlock = (SQLQueryBlock) e;
						break;
					}
				}
				
				if (qBlock != null) {
					Collection<IDataSource> dsList = qBlock.getDataSourceList();
					// A block that returns no data-source list leaves dataSourceList unchanged.
					if (dsList == null)
						return;
					
					for (IDataSource tds : dsList) {
						addDatasource(dataSourceList, tds);
					}	
				}
				return;
			}
		}
		else if (ds != null) {
			addDatasource(dataSourceList, ds);		
		}
	}


	@Override
	public Collection<IDataSource> getDataSourceList(ArrayList<IDataSource> dataSourceList)
	{
		// Passes null for the no-duplicate collection and returns the same list it was given, now
		// extended.
		getDataSourceList(null, dataSourceList);
		return dataSourceList;
	}
	
	
	// Meta information

	
	@Override
    public int getType() {
		return SQLNodeTypeEnum.SQLRELATION;
	}


	/*
	 * Get the number of columns for this query node.
	 */
	@Override
	public int getNumberColumns()
	{
		// -1 means no query item list has been set, while an empty list gives 0.
		int nColumns = -1;

		SQLQueryItemList queryItems = getQueryItemList();
		if(queryItems != null)
		{
			nColumns = queryItems.size();
		}
		return nColumns;
	}


	@Override
    public void setQueryItemList(SQLQueryItemList queryItems) {
		setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItems);
	}
	

	@Override
    public SQLQueryItemList getQueryItemList() {
		return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
	}

	
	@Override
	public SQLQueryItemList getBaseQueryItemList() {
		// For a base relation the base items and its own query items are the same list.
		return getQueryItemList(); 
	}
	
	public void setIndexes(List<IPhysicalIndex> indexes) {
		setPropertyValue(PROP_OBJECT_INDEXES, indexes);
	}
	
        @SuppressWarnings("unchecked")
	public List<IPhysicalIndex> getIndexes() {
		return (List<IPhysicalIndex>) getPropertyValue(PROP_OBJECT_INDEXES);
	}
	
	public void setRecursive(boolean isRecursive){
		setPropertyValue(PROP_BOOLEAN_ISRECURSIVE, isRecursive);
	}
	
	public boolean isRecursive() {
		return (getPropertyValue(PROP_BOOLEAN_ISRECURSIVE) == Boolean.TRUE) ? true
				: false;
	}
	
	public void setQueueName(String name) {
		setPropertyValue(PROP_STRING_QUEUE_NAME, name);
	}
	
	public String getQueueName() {
		return (String) getPropertyValue(PROP_STRING_QUEUE_NAME);
		
	}
	
	public void setWithClauseQueryRef(boolean is){
		setPropertyValue(PROP_BOOLEAN_ISWITHCLAUSEQUERYREF, is);
	}
	
	public boolean isWithClauseQueryRef() {
		return (getPropertyValue(PROP_BOOLEAN_ISWITHCLAUSEQUERYREF) == Boolean.TRUE) ? true
				: false;
	}


	// validation

	
	@Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> unsupportedReasons) {

		// Recursive references are decided only by the data source's recursive-WITH capability,
		// and the checks below are skipped.
		if (isRecursive()){
			return (dataSource.getCapabilities().getBooleanValue("supports.recursiveWithClause"));
		}
		
		boolean isSupported = true;
		if (isWithClauseQueryRef()) {
			// the support is decided by the corresponding block in the with clause
			boolean all_done = false;
			// Walks outward through nested WITH nodes until a child with the same name is found;
			// each level skips its last child, as getDataSourceList does.
			IXQEQueryNode ancestor = getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
			while ((ancestor != null) && (!all_done)) {
				for (int i=0; i < ancestor.getNumberChildren()-1 && !all_done; i++) {
					IXQEQueryNode e = ancestor.getChild(i);
					if (e.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK){
						SQLQueryBlock qBlock = (SQLQueryBlock)e;
						// A matching query block is checked against its own data source, with its
						// reasons collected into the same list.
						if (this.getName().equals(qBlock.getName())){
							IDataSource ds = qBlock.getDataSource();
							isSupported = qBlock.isSupported(ds, unsupportedReasons);
							all_done = true;
						}						
					} else if (e.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
						SQLRangeVar rangeVarChild = (SQLRangeVar)e;
						// A matching range var is checked against this relation's data source
						// instead.
						if (this.getName().equals(rangeVarChild.getName())){
							isSupported = e.isSupported(dataSource);
							all_done = true;
						}						
					}
				}
				ancestor = ancestor.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);				
			}		
			// With no WITH ancestor or no matching name, isSupported stays true; an unsupported
			// match adds one more reason naming the common query expression.
			if (! isSupported) {
				addUnsupportedReason(unsupportedReasons, "Unsupported common query expression", this);								
			}
		}
		return isSupported;
	}

	
	@Override
    public int isValidPlannedQuery(){
		// Every base relation reports -1 here.
		return -1;
	}

	public void setCardinality(double nRows) {
		setPropertyValue(PROP_DOUBLE_CARDINALITY, nRows);
	}
	
	@Override
    public double getCardinality() {
		// An unset cardinality falls back to 1000 rows; a stored 0.0 is returned as 0.0, not
		// replaced.
		Double cardinality = (Double)getPropertyValue(PROP_DOUBLE_CARDINALITY);
		if(cardinality != null)
		{
		    return (double)cardinality;
		}
		return 1000;
	}

	public void setExternalName(String externalName) {
		setPropertyValue(PROP_STRING_EXTERNAL_NAME, externalName);
	}
	
	public String getExternalName(){
		return (String) this.getPropertyValue(PROP_STRING_EXTERNAL_NAME); 
	}
	
	
	public void setMetadataProperties(Map<String, Object> properties){
		setPropertyValue(PROP_MAP_METADATA_PROPERTIES, properties);
	}
	
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMetadataProperties() {
		return (Map <String, Object>) getPropertyValue(PROP_MAP_METADATA_PROPERTIES);
	}

	@SuppressWarnings("unchecked")
	public Map <String, String> getProjectedItems() {
		return (Map <String, String>) getPropertyValue(PROP_PROJECTED_ITEMS);
	}

	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		
		if (this == node) {
			return true;
		}
		
		// The same node type plus equal names is enough; for example, two SQLRelation nodes both
		// named ORDERS match whatever their data sources. This relation's name must be non-null.
		if (node.getType() == this.getType()) {
			SQLRelation candidate = (SQLRelation) node;
			if(this.getName().equals(candidate.getName())) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDatabaseTable() {
		// True when either a database name or an external name is set.
		if(this.getDatabaseName() != null ||  this.getExternalName() != null) {
			return true;
		}
		return false;
	}
	
    public boolean isEligibleForRenaming(IXQEQueryNode node) {
        String thisFullQSName = (String) this
                .getPropertyValue(PROP_FULL_QS_NAME);
        String nodeFullQSName = (String) node
                .getPropertyValue(PROP_FULL_QS_NAME);
        // Both unset means eligible; if this name is set, eligibility needs an equal name on the
        // other node; if this is unset but the other is set, the result is false, so "A" against
        // null gives false.
        if (thisFullQSName == null && nodeFullQSName == null)
            return true;
        if (thisFullQSName != null)
            return thisFullQSName.equals(nodeFullQSName);
        return false;
    }	
   
}
