package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;

/**
 * Removes the "scope" and "relationalCrossTab" markers; for a result definition the latter also
 * sets suppression and whether the result is cached or returned straight from the cube.
 */
public final class CleanScopeProperty extends Transformation
{

	public CleanScopeProperty()
	{
		mName        = "Remove scope property.";
		mPassNumbers = new int[] { 13 };
		mTypes       = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION
								, V5NodeTypeEnum.EDGE
								, V5NodeTypeEnum.VALUESET
								, V5NodeTypeEnum.DATAITEM
								, V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE
								, V5NodeTypeEnum.SELECTION };
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		Object prop = node.getPropertyValue( "scope" );
		if( prop != null )
		{
			node.removeProperty( "scope" );
		}
		prop = node.getPropertyValue( "relationalCrossTab" );
		if( prop != null )
		{
			node.removeProperty( "relationalCrossTab" );
			// Only result definitions act on this; the call returns at once for the other node
			// types.
			setSimpleQRDWithoutStorage( environment, node );
		}
	}
	
	public boolean passesNodeCondition(final IXQEQueryNode node
			, final PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		Object flag = node.getPropertyValue( "scope" );
		if( flag == null )
		{
			flag = node.getPropertyValue( "relationalCrossTab" );
		}
		if( flag != null )
		{
			super.traceNodeCondition( true, "need to remove the property.", trace );
			return true;
		}
		super.traceNodeCondition( false, "no property.", trace );
		return false;
	}

	/*
	 * use v5 structure to detect if the QRD is a simple one. if true
	 * 1. suppress is none or nulls
	 * 2. there is no slicers
	 * 3. each edge is a simple dataitem reference and is not a sibling.
	 * 
	 * The typical simple one is from tabquery_crosstab spec. If it is simple, skip DataRep-DMRHelper to avoid
	 * joining with a temp cube to return values. Note, calculation in the item expression changes the default suppression 
	 * behavior. The scenario depends on if the simple result has some rows (edge) filtered out. Anyway, this is why
	 * we sacrify performance (iterate the ast) to detect the filtered scenario.
	 */
	protected void setSimpleQRDWithoutStorage( PlanningEnvironment environment, IXQEQueryNode node )
	{
		if( node.getType() != V5NodeTypeEnum.QUERYRESULTDEFINITION ) return;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node;
		V5Query query = v5QRD.getV5Query();
		// Null means no edge carried the flag. It stays TRUE only when exactly one edge had TRUE,
		// since a second flagged edge forces FALSE.
		Boolean nullSupressFlag = null;//we will check the flag if there is more than one edge
		IXQEQueryNode[] edges = v5QRD.getChildrenOfType( V5NodeTypeEnum.EDGE );
		V5Selection sel = query.getV5Selection();
		IXQEQueryNode suppressEdge = null;
		for( IXQEQueryNode aEdge : edges )
		{
			Boolean f = (Boolean)aEdge.getPropertyValue("suppressNullsForSiblings");
			if( f != null )
			{
				aEdge.removeProperty("suppressNullsForSiblings");
				if( nullSupressFlag == null )
				{
					nullSupressFlag = f;
					suppressEdge = aEdge;
				}
				else
				{
					nullSupressFlag = Boolean.FALSE;
				}
			}
		}
		// The flag value is always a Boolean constant, so identity with Boolean.TRUE holds here.
		if( nullSupressFlag == Boolean.TRUE )
		{
			for( IXQEQueryNode aEdge : edges )
			{
				if( aEdge == suppressEdge ) continue;
				if( hasPotentialFiller( aEdge, sel) )
				{
					nullSupressFlag = Boolean.FALSE;//we need to keep the backend.
					break;
				}
			}
		}

		String suppressQueryHint = (String)query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());

		// A hint other than nulls or none becomes "nulls" only when one edge asked for null
		// suppression and a measure is present, otherwise "none".
		if( suppressQueryHint == null
			|| !("nulls".equalsIgnoreCase( suppressQueryHint )
					|| "none".equalsIgnoreCase( suppressQueryHint )) )
		{
			if( nullSupressFlag == Boolean.TRUE && measuredefined( query ) )
				query.setPropertyValue( V5Query.QueryHint.SUPPRESS.getPropertyName(), "nulls" );
			else
				query.setPropertyValue( V5Query.QueryHint.SUPPRESS.getPropertyName(), "none" );
		}
		else
		{
			// An existing "nulls" is kept only under those same two conditions; "none" is left as
			// is.
			if( "nulls".equalsIgnoreCase( suppressQueryHint )
				&& (!measuredefined( query ) || (nullSupressFlag != Boolean.TRUE)) )
			{
				query.setPropertyValue( V5Query.QueryHint.SUPPRESS.getPropertyName(), "none" );
			}
		}

		//check summary/detail filters
		if( query.getV5DetailFilters().length <= 0 
				&& query.getV5SummaryFilters().length <= 0 )
		{
			for( IXQEQueryNode edge : edges )
			{
				if( hasSiblingsOrComplexExpr( edge, sel ) )
				{
					enableCacheForReRun( environment, query );
					return;
				}
			}
			//do not do cache, turn on the flag to full down all cell values.
			V5Source src = query.getV5Source();
			CubeWrapper theCubeWrapper = (CubeWrapper)src.getPropertyValue( "needTabularStream" );
			theCubeWrapper.setDirectReturnCellValues( true );
		}
		else//filters present, enable the cache
		{
			enableCacheForReRun( environment, query );
		}
	}

	/**
	 * Sets up the cache wrapper only when some measure has "externalRollUpScopes"; otherwise
	 * nothing changes.
	 */
	private void enableCacheForReRun( PlanningEnvironment environment
			, V5Query query )
	{
		IXQEQueryNode[] objs = query.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
		boolean hasExternalMeasure = false;
		for( IXQEQueryNode o : objs )
		{
			if( ((V5BoundModelIdentifier)o).isMeasure() )
			{
				IMetadata m = ((V5BoundModelIdentifier)o).getMetadata();
				if( m.getProperty( "externalRollUpScopes" ) != null )
				{
					hasExternalMeasure = true;
					break;
				}
			}
		}
		if( !hasExternalMeasure ) return;
		TabStreamUtil.WrapCommonObjects e = TabStreamUtil.createCommonObjectsWrapper( environment, query );
		//Temp cube should return first row for pivot.
		e.mTabQuery.getGovernors().setExecutionOptimization( Governors.ExecutionOptimization.FIRSTROW.toString() );
		RSAPIDataset rsapiDataset = (RSAPIDataset)e.mTabQuery.getFirstChildByType( RSAPINodeTypeEnum.DATASET );
		// The wrapped tabular query is tuned for the first row rather than for all rows.
		rsapiDataset.setOptimizeForAllRows(false);
	}

	/*
	 * This acts as a filter on simple result set. 
	 * A simple result may be filtered when the filter may filter out rows because the returned result (rows) do not contain filter.
	 * 
	 * The tricky case is,
	 * if an edge contains something item expression which evaluate to null, then the returned result may have some rows be filtered.
	 * In short, the rows must has some filter meaning, not be nearly nulls.
	 */
	protected boolean hasPotentialFiller( IXQEQueryNode node, V5Selection sel )
	{
		IXQEQueryNode[] children = node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		if( children.length > 1 )
		{
			ArrayList<IHierarchy> projHierarchies = new ArrayList<IHierarchy>();
			for( IXQEQueryNode child : children )
			{
				V5ValueSet valueSet = (V5ValueSet)child.getFirstChildByType( V5NodeTypeEnum.VALUESET );
				String refDataItem = valueSet.getRefDataItemProperty();
				V5DataItem v5DataItem = sel.getDataItemByRefName( refDataItem );
				IXQEQueryNode[] metas = v5DataItem.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
				for( IXQEQueryNode meta : metas )
				{
					V5BoundModelIdentifier id = (V5BoundModelIdentifier)meta;
					IHierarchy h = id.getHierarchy();
					if( h != null
							&& !projHierarchies.contains( h ) )
					{
						projHierarchies.add( h );
					}
					
				}
			}
			if( projHierarchies.size() > 1 )
			{
				for( int i = 0; i < projHierarchies.size(); i++ )
				{
					//we exclude the measure dimension, for measure as a siblings is a common case.
					if( !projHierarchies.get( i ).getDimension().isMeasuresDimension() &&
							projHierarchies.get( i ).getLevelCount() > 2 )
					{
						return true;
					}
				}
			}
		}
		for( IXQEQueryNode aChild : children )
		{
			if( hasPotentialFiller( aChild, sel ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when sibling groups are nested further or are not plain measures, or when a single
	 * group's item is not a level reference, optionally through one wrapper node; measures count
	 * as simple.
	 */
	protected boolean hasSiblingsOrComplexExpr( IXQEQueryNode node, V5Selection sel )
	{
		IXQEQueryNode[] children = node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		if( children.length > 1 )
		{
			for( IXQEQueryNode child : children )
			{
				IXQEQueryNode[] childrenOfChild = child.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
				if( childrenOfChild.length > 0 )//way nested.
					return true;
				V5ValueSet valueSet = (V5ValueSet)child.getFirstChildByType( V5NodeTypeEnum.VALUESET );
				String refDataItem = valueSet.getRefDataItemProperty();
				V5DataItem v5DataItem = sel.getDataItemByRefName( refDataItem );
				// Only the data item's first child is examined; a data item with no child would
				// fail here.
				IXQEQueryNode c = v5DataItem.getChild( 0 );
				if( c.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) return true;
				V5BoundModelIdentifier id = (V5BoundModelIdentifier)c;
				if( !id.isMeasure() ) return true;//ML cannot guarantee 2 levels return for 1 row in the cellset.
			}
			//does not have a complex expression, we sacrify performance here to walk the ast.
			return false;
		}
		else
		{
			//its a simple edgegroup? we walk the ast to check the edgegroup has a simple non-aggregate item expr.
			if( node.getType() == V5NodeTypeEnum.EDGEGROUP )
			{
				V5ValueSet valueSet = (V5ValueSet)node.getFirstChildByType( V5NodeTypeEnum.VALUESET );
				String refDataItem = valueSet.getRefDataItemProperty();
				V5DataItem v5DataItem = sel.getDataItemByRefName( refDataItem );
				IXQEQueryNode c = v5DataItem.getChild( 0 );
				if( c.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN )
					c = c.getChild( 0 );
				if( c.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) return true;
				V5BoundModelIdentifier id = (V5BoundModelIdentifier)c;
				if( id.isMeasure() ) return false;//its a measure, do not care
				IMetadata metadataObj = id.getMetadata();
				if( metadataObj.getObjectType() != MetadataType.LEVEL )
					return true;
			}
		}
		for( IXQEQueryNode aChild : children )
		{
			if( hasSiblingsOrComplexExpr( aChild, sel ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any bound model identifier under the query is a measure.
	 */
	protected boolean measuredefined( V5Query query )
	{
		IXQEQueryNode[] objs = query.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
		for( IXQEQueryNode o : objs )
		{
			if( ((V5BoundModelIdentifier)o).isMeasure() )
			{
				return true;
			}
		}
		return false;
	}

}
