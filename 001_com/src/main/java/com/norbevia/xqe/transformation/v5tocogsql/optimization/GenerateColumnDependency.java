/*
 * Computes, for each projected column that has an "RSAPIRefDataItem" property, the names of the
 * grouping columns it depends on, and stores that list on the RSAPI data item. apply makes two
 * passes over the same projection list. The first pass maps each column to the bound model
 * identifiers its expression reaches (its scope), and maps each identifier to the grouping columns
 * that reach it. The second pass combines both maps with the fact manager's data item
 * dependencies. Both maps are keyed by column name, so a later column with the same name replaces
 * the scope of an earlier one.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.InitializeRelationalDataItemDependency;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GenerateColumnDependency extends RQPTransformation
{

	public GenerateColumnDependency()
	{
		mName = "Generate column dependency";
		mPassNumbers = new int[]{94} ;
		mTypes = new int[]{RQPNodeTypeEnum.RQPQUERY};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
		mMode = QTEAbstractTransformation.Mode.INDEXED;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		RQPQuery query = (RQPQuery)node;
		
		RQPProjectionList projection = query.getProjectionList();
		
		RQPFactManager factManager = query.getFactManager();
		
		Map<String, Set<IMetadata>> columnToScope = new HashMap<String, Set<IMetadata>>();
		
		Map<IMetadata, Set<String>> scopeToColumns = new HashMap<IMetadata, Set<String>>();
		
		// This must run before determineColumnDependency, which only reads the two maps built
		// here. Both passes skip the same columns, so every column handled in the second pass
		// already has a scope.
		getColumnScope(projection, columnToScope, scopeToColumns);
		
		Map<IMetadata, Set<IMetadata>> dataItemDependencies = factManager.getDataItemDependency();
		
		determineColumnDependency( projection, dataItemDependencies, columnToScope, scopeToColumns);
				
		// The tree is marked modified every time, even when no dependency list changed.
		environment.setTreeHasBeenModified();
	}
	
	//Get column scopes
	private void getColumnScope( RQPProjectionList projection, Map<String, Set<IMetadata>> columnToScope, Map<IMetadata, Set<String>> scopeToColumns)
	{		
		for( IXQEQueryNode proj : projection.getChildren())
		{
			RQPDataItem column = (RQPDataItem) proj;
			
			boolean isGroupingItem = column.isGroupingItem();
			
			String columnName = column.getName();
		
	    	RSAPIDataItem rsapiDataItem = (RSAPIDataItem) column.getPropertyValue("RSAPIRefDataItem");
	    	
	    	// A column without an RSAPI item gets no scope entry, and the second pass skips it
	    	// too.
	    	if( rsapiDataItem != null)
	    	{
				Set<IMetadata> scope = new LinkedHashSet<IMetadata>();
				
				columnToScope.put(columnName, scope);
				
				Set<IMetadata> bIds = new LinkedHashSet<IMetadata>();
				
				//get bound identifiers in the column's scope
				getBoundIDInScope( column, bIds);
				
				for( IMetadata bId : bIds)
				{
					scope.add(bId);
					
					// Only grouping columns are registered per identifier, so a dependency list
					// can only ever name grouping columns. Example: grouping column Year reaches
					// identifier Y, and Revenue reaches Y and R. That gives Revenue the scope {Y,
					// R} and gives scopeToColumns the entry {Y: [Year]}.
					if( isGroupingItem)
					{
						Set<String> columns = scopeToColumns.get( bId );
						
						if( columns == null)
						{
							columns = new LinkedHashSet<String>();
							scopeToColumns.put( bId, columns);
						}
						
						columns.add(columnName);
					}
					
				}				
	    	}
		}	
	}


	//collect bound model identifiers, following data item references into their referenced items
	private void getBoundIDInScope( RQPDataItem dataItem, Set<IMetadata> references)
	{
		int[] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPDATAITEMREF };

		// The search looks for both node types together, so one walk finds direct identifiers and
		// references that still have to be followed.
		IXQEQueryNode[] nodes  = dataItem.getDescendantsOfTypes(types, false, SQLNodeTypeEnum.SQLAGGREGATE);
		
		for( IXQEQueryNode node : nodes)
		{
			if( node.getType() ==  V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				V5BoundModelIdentifier modelId = (V5BoundModelIdentifier)node;

				references.add(modelId.getMetadata());				
			}
			else
			{
				RQPDataItemRef dataItemRef = (RQPDataItemRef)node;
				
				// Recursion follows the reference into the item it points to, so identifiers
				// reached through chains of references also enter the scope. The set drops
				// identifiers that are reached more than once.
				getBoundIDInScope(dataItemRef.getReferencedItem(), references);
			}			
		}
	}
	

	//set the column dependencies on each RSAPI data item
	private void determineColumnDependency( RQPProjectionList projection, Map<IMetadata, Set<IMetadata>> dataItemDependencies, Map<String, Set<IMetadata>> columnToScope,
			Map<IMetadata, Set<String>> scopeToColumns)
	{
		for( IXQEQueryNode proj : projection.getChildren())
		{			
			RQPDataItem column = (RQPDataItem) proj;
			
			boolean isGroupingItem = column.isGroupingItem();
			
			String columnName = column.getName();
		
	    	RSAPIDataItem rsapiDataItem = (RSAPIDataItem) column.getPropertyValue("RSAPIRefDataItem");
	    	
	    	if( rsapiDataItem != null)
	    	{
	    		Set<IMetadata> scope = columnToScope.get(columnName);
	    			    		
	    		Set<String> dependencies = new LinkedHashSet<String>();
	    		
	    		for( IMetadata scopeItem : scope)
	    		{
	    			// A grouping column skips this step, so it is never listed as depending on
	    			// itself or on its peers through a shared identifier. Continuing the example,
	    			// Revenue gets [Year] here.
	    			if( !isGroupingItem)
	    			{
		    			//add the grouping columns that share this scope item
		    			Set<String> columns = scopeToColumns.get( scopeItem );
		    					    			
		    			if( columns != null)
		    			{
		    				dependencies.addAll(columns);		    				
		    			}
	    			}
	    			
	    			//check to see if any other columns are in the dependency set of columnName scope
	    			Set<IMetadata> scopeDependencies = dataItemDependencies.get(scopeItem);
	    			
	    			// This step applies to grouping and non-grouping columns alike. Example: if
	    			// the fact manager maps Y to {Q}, and grouping column Quarter reaches Q, then
	    			// Year's list becomes [Quarter].
	    			if( scopeDependencies != null)
	    			{
	    				for( IMetadata scopeDependency : scopeDependencies)
	    				{
			    			Set<String> columns = scopeToColumns.get(scopeDependency );
			    			
			    			if( columns != null)
			    			{
			    				dependencies.addAll(columns);		    				
			    			}	    					
	    				}
	    			}
	    		}
	    		
	    		// The linked set keeps first-seen order without duplicates. A column with no
	    		// dependencies still receives an empty list.
	    		rsapiDataItem.setDependency(new ArrayList<String>(dependencies));	    		
	    	}	    	
		}		
	}
	
	

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Super class says this is a valid query.
		if(!super.passesNodeCondition(node, environment))
		{
			return false;
		}

		XQETrace xqeTrace = environment.getTrace();
		
		String msg = InitializeRelationalDataItemDependency.columnDependencyCondition(node);
		
		// A non-null message means the query is not eligible, and that message is traced as the
		// reason.
		if( msg != null)
		{
			traceNodeCondition(false, msg, xqeTrace);
			
			return false;
		}

		traceNodeCondition(true, "Generate the column dependency", xqeTrace);

		return true;
	}

}
