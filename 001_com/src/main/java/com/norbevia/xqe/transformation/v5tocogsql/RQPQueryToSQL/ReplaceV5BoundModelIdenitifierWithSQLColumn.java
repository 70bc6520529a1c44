package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReplaceV5BoundModelIdenitifierWithSQLColumn extends RQPTransformation
{

	public ReplaceV5BoundModelIdenitifierWithSQLColumn()
	{
		mPassNumbers = new int[] {
			44
		};
		mTypes = new int[] { 
			V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER
		};
		mName = "Replace V5BoundModelIdentifier with SQLColumn";
	}
	
	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
	{
		// Rewrites a bound model identifier as a SQL column qualified by the correlation name of
		// the query or subquery that provides it.
		V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)node;
		
		RMQueryList rmList = RQPUtilities.getRMQueryList(identifier);

		/* For Extensions, when reference a non regular item, a chain of columns is required to defined it.
		 * Keep this chain in a list here to further define the column 
		 */	
		List<String> chain=null;
		
		// The query directly containing the metadata referenced by the MI or, if MI directly references Query, that Query.
		String correlationName=null;
		RMQuery rmQuery = null;
		
		String columnName=null;
		IMetadata metadata = identifier.getMetadata();
		/*
		 * For items other than query (e.g. DMI folder), this identifier contains a chain of
		 * columns in its column name (e.g. [P_LANGUAGE].[ID].[TRANSLATION_VALUE])
		 * In this case, the column specified (TRANSLATION_VALUE) alone can not disambiguate the column,
		 * and hence we have to resort to the full chain to define the column.
		 */
		if(metadata instanceof IQueryItem)
		{
			IQueryItem qi=(IQueryItem) identifier.getMetadata();
			IQuerySubject qs = qi.getQuerySubject();
			if (qs==null)
			{
				// A query item without a query subject cannot be placed in any RM query, so this
				// case is rejected outright.
				throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "No query subject associated with query item. Probably DMR.");
			}
			rmQuery=rmList.getRMQuery(qs);
			if(qs!=null)
			{
				IQuerySubject.QuerySubjectTypeEnum qsType = qs.getQuerySubjectType();
				if (qsType == IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION )
				{
					// For items of a query operation, the caption or, for a MoserQueryItem, the
					// name is the key used to look up the projection alias, rather than the
					// identifier's column name.
					columnName = qi.getCaption();
					/*
					 * use the name instead of the caption when we have a Moser Query item;
					 * it will be used later to find the alias
					 */					
					if(qi instanceof MoserQueryItem)
						columnName = qi.getName();
				}
				
				if (qsType ==IQuerySubject. QuerySubjectTypeEnum.DBQSASVIEW)
				{
					chain = getIdentifierChain(qi);

				}
			}
		}
		else
		{
			rmQuery=rmList.getRMQuery(identifier);
		}

		String[] nameparts = identifier.getNameParts();
		// If the list of multiset items is not empty, then the item was pushed past the sub query.
		List<IMetadata> multisetItems = RQPUtilities.getListOfMultisetItems(metadata); 
		// Multiset items take precedence over the RM query when choosing the correlation name. The
		// last one is the outermost query in the chain.
		if(multisetItems.size() > 0){
			// Set the correlation name to the last multiset item. Thus the last query in the equivalent MDX chain of queries.
			correlationName = multisetItems.get(multisetItems.size()-1).getName();
		}
		// If query subject is a Query then we can get the query name from the RMQuery. The correlation name may need to be overridden.
		if(rmQuery != null && correlationName == null){
			correlationName = rmQuery.getCorrelationName();
		}			
		
		// Query name is also the subquery name. 
		String subQueryName = null;
		if(correlationName == null){
			// With no correlation name found, the second name part stands in as the subquery name,
			// so the identifier must have at least two name parts.
			subQueryName = nameparts[1];
		}else{
			subQueryName = correlationName;
		}
		
		// Finds the correct projection alias for the column.
		if(columnName == null)
		{
			columnName = RQPUtilities.findProjectionAlias(subQueryName,identifier.getColumnName(), identifier);
		}
		else
		{
			columnName = RQPUtilities.findProjectionAlias(subQueryName, columnName, identifier);
		}
		// When no projection alias is found, the raw column name of the identifier is used.
		if(columnName == null){
			columnName = identifier.getColumnName();
		}

		SQLRangeVar parentRangeVar = (SQLRangeVar) node.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
		// A correlation name that no range var under the nearest enclosing range var uses is
		// replaced with the second name part.
		if(parentRangeVar != null && !existsRangeVarWithCorrelationName(correlationName, parentRangeVar)){
			correlationName = nameparts[1];
		}
		SQLColumn sqlColumn = RQPUtilities.createSQLColumn(environment.getNodeFactory(), correlationName, columnName);
		sqlColumn.setDataType(identifier.getDataType());
		if(chain!=null)
		{
			//Add the last chain item (column name) to end of list and set it on the SQLColumn.
			chain.add(columnName);			
			sqlColumn.setIdentifierChain(chain);
		}
		if(node.getPropertyValue("manySideRQPQuery")!= null){
			sqlColumn.setPropertyValue("manySideRQPQuery", Boolean.TRUE);
		}
		
		// For RM queries of type 801027 or 801028, the underlying table name is recorded, looking
		// through a table sample node when one is present.
		if (rmQuery != null  && (rmQuery.getType() == RQPNodeTypeEnum.RMSQLCALCFILTER || rmQuery.getType() == RQPNodeTypeEnum.RMSQLASVIEW))
		{
			IXQEQueryNode sqlRangeVar = rmQuery.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
			if (sqlRangeVar != null) {
				IXQEQueryNode sqlRelation = sqlRangeVar.getFirstChildByType(SQLNodeTypeEnum.SQLRELATION);
				if(sqlRelation == null)
				{
					IXQEQueryNode tableSample = sqlRangeVar.getFirstChildByType(SQLNodeTypeEnum.SQLTABLESAMPLE);
					if(tableSample!=null)
					{
						sqlRelation= tableSample.getChild(0);

					}
				}
				if(sqlRelation!=null)
				{
					sqlColumn.setPropertyValue("orginalTableName", ((SQLRelation)sqlRelation).getPropertyValue("name") );
				}
			}
		}
		node.exchange(sqlColumn);
	}
	
	
	
	
	/*
	 * For items, other than direct references to Query Items, we have a chain of names to help us disambiguate this item.
	 * This Utility will go up the parent folder chain of the given query item.
	 * @param qi - any IQueryItem in a hierarchy, that has not been mapped to a direct query subject
	 * @return a list of the names of the identifier chain, in order from top to bottom. Caller will add the qi name
	 * to the end of the list.
	 */
	private List<String> getIdentifierChain(IQueryItem qi)
	{
		// Returns null when the parent is not a struct-typed folder and the loop stops at once, or
		// when any folder in the chain has no ID. Otherwise it returns folder names ordered
		// top-down.
		ArrayList<String> chain=null;
		IMetadata parent= qi.getParentObject();
		while(parent!=null && parent instanceof IQueryItemFolder)
		{
			IDataType dt = parent.getDataType();
			if(! StructType.STRUCTTYPE.equals(dt))
			{
				break;
			}
			if(chain ==null)
			{
				chain = new ArrayList<String>();
			}
			String id = parent.getID();
			if(id==null)
			{
				return null;
			}
			// add natural name of the item 
			
			String name = UniqueNameParser.parseLastIdentifier(id);
				chain.add(name);			
			parent=parent.getParentObject();
		}
		if(chain!=null)
		{
			Collections.reverse(chain);
		}

		return chain;
	}
    private boolean existsRangeVarWithCorrelationName(String correlationName, IXQEQueryNode parent){
    	IXQEQueryNode[] rangeVars = parent.getDescendantsOfType(SQLNodeTypeEnum.SQLRANGEVAR, false);
    	for(IXQEQueryNode rv : rangeVars){
    		// getName is assumed to be non-null on every range var, because a null name would
    		// throw here.
    		if(((SQLRangeVar)rv).getName().equals(correlationName)){
    			return true;
    		}
    	}
  		return false;
  	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		if(!super.passesNodeCondition(node, environment))
		{
			return false;
		}
		
		// Identifiers whose parent is of type 801033 are left unconverted.
		if(node.getParent().getNodeType() == RQPNodeTypeEnum.RMQUERYITEM)
		{
			return false;
		}
		return true;
	}
}
