package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Relocate to action for nested range or nested inferred calculation
 * The nested inferred calculation is for the query calculation
 * The nested range calculation is for the first level report calculation
 */
public class RelocateNestedLevelCalculation extends AbstractAction 
{
	private int	from	= -1;
	private int to      = -1;
	// set to true after has been relocated to or moved to the top
	boolean applied = false;
	
	public boolean isApplied()
	{
		return applied;
	}
	
	public void setApplied( boolean value )
	{
		applied = value;
	}

	/**
	 * capture the action
	 */
	public void capture(PlanningEnvironment env, Element inputAction, int edgeOrdinal)
	{
		// Both "from" and "to" are required. A missing attribute throws, and a non-numeric value
		// throws NumberFormatException.
		Attribute attribute = inputAction.attribute("from");
		if (attribute == null)
		{
			throw new IllegalStateException();
		}
		String sTuplePosition = attribute.getValue();
		if (sTuplePosition == null)
		{
			throw new IllegalStateException();
		}
		setFrom(Integer.parseInt(sTuplePosition));	

		attribute = inputAction.attribute("to");
		if (attribute == null)
		{
			throw new IllegalStateException();
		}
		sTuplePosition = attribute.getValue();
		if (sTuplePosition == null)
		{
			throw new IllegalStateException();
		}
		setTo(Integer.parseInt(sTuplePosition));	
	}

	/**
	 * dump the action to the trace
	 */
	public void dump(XQETrace trace)
	{
		validate();
		trace.beginElement( getName(), -1 );
		// Redundant with validate() unless the validation error handler returns normally.
		if ( getFrom() == -1 )
		{
			throw new IllegalStateException();
		}
		trace.attribute( "from", XQEIntegerPool.getInteger(getFrom()) );

		if ( getTo() == -1 )
		{
			throw new IllegalStateException();
		}
		trace.attribute( "to", XQEIntegerPool.getInteger(getTo()));				

		trace.endElement();
	}

	/**
	 * get the name of the action
	 */
	public String getName()
	{
		return "RelocateNestedLevelCalculation";
	}

	/**
	 * get the type of the action
	 */
	public int getType()
	{
		return 6;
	}

	/**
	 * validate the action
	 */
	public void validate()
	{
		// Both positions must be captured, and "from" must not come before "to": the calculation
		// only moves to an equal or earlier tuple position.
		if ( getFrom() == -1 || getTo() == -1 )
		{
			EdgeMappingUtils.actionValidationError( this );
		}
		if ( getFrom() < getTo() )
		{
			EdgeMappingUtils.actionValidationError( this );			
		}
	}
	
	/**
	 * get the precedence of the action
	 */
	public int getPrecedence()
	{
		return 5;
	}

	/**
	 * Replaces the member at "to" with a copy of the calculated member at "from" and returns a new
	 * tuple. Runs once per action: after it succeeds, later calls return the input tuple
	 * unchanged.
	 */
	public ITuple relocatedNestedLevelCalculationMember(ITuple mappedTuple)
	{
		if ( isApplied() )
			return mappedTuple;
		
		validate();

		// The tuple must hold a member at "from"; validate() has already ensured from >= to, so
		// "to" is in range as well.
		if ( mappedTuple.size() <= getFrom() )
		{
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "mappedTuple.size() <= from" );
		}
		
		AbstractOLAPColumn ownerColumn = ( AbstractOLAPColumn )super.owner;
		OLAPRow ownersRow = ( OLAPRow )ownerColumn.getParentRow();
		OLAPRowCycle ownersRowCycle = ( OLAPRowCycle )ownersRow.getParentRow();
		// mark every row cycle up to (but not including) the root as rendered
		for ( OLAPRowCycle aRowCycle = ownersRowCycle;
				aRowCycle != ownersRow.getRootRowCycle() && aRowCycle != null;
				aRowCycle = ( OLAPRowCycle )aRowCycle.getParentRow() )
		{
			aRowCycle.setEverRendered( true );
		}

		IMember memberArray[] = mappedTuple.getMembers();
		ContextMember orgCalculatedMember = ( ContextMember )memberArray[ getFrom() ];
		ContextMember newCalculatedMember = EdgeMappingUtils.replicateContextMember( orgCalculatedMember );	
		Member newCalcBaseMember = ( Member )newCalculatedMember.getBaseMember();
		ContextMember orgContextMember = ( ContextMember )memberArray[ getTo() ];
		IMessageKey.Param1 mesgKey = XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL;
		// An empty slot at "to" means the context lies in an outer row cycle. The column is queued
		// there, and the tuple is returned unchanged without setting applied, so a later call can
		// still run.
		if ( orgContextMember == null )
		{
			// the range calculation is below the first tuple position, which should have been relocated to
			int distance = memberArray.length-ownersRow.getNumberOfColumns()-getTo()-1;
			OLAPRowCycle targetRowCycle = ( OLAPRowCycle )ownersRow.getParentRow();
			for ( int i = 0;i < distance;i++ )
			{
				targetRowCycle = ( OLAPRowCycle )targetRowCycle.getParentRow();
			}
			targetRowCycle.addColumnWithPendingRelocNLCalc( ownerColumn );
			return mappedTuple;
		}
		int orgCalcColumnId = orgContextMember.getOlapEdgeMappingColumnId();
		AbstractOLAPColumn orgCalcColumn = ownersRow.getRootRowCycle().findColumnById( Integer.valueOf( orgCalcColumnId ) );
		if ( orgCalcColumn == null )
		{
			throw new OLAPEdgeMappingException(mesgKey, "orgCalcColumn == null" );
		}
		// Seeds the column's current member only when it is empty, so an existing current member
		// is never overwritten.
		if ( orgCalcColumn.getCurrentMember() == null )
		{
			orgCalcColumn.setCurrentMember( orgContextMember );
		}
		// the inferred calculation is not going to be part of this hierarchy but it was used as
		// a nested calculation
		orgCalcColumn.setRendered( true );
		// if the calculation is global then we should be able to find it in the root rowcycle
		// all we need to find is the root context of the calculation
		int contextColumnId = -1;
		RSAPIRowset contextColumnRowset = null;
		int contextDataItemIndex = -1;
		if ( ownersRowCycle != ownersRow.getRootRowCycle() )
		{
			AbstractOLAPColumn contextColumn = null;
			// if the column is context then we are handling a nested global calculation
			boolean globalNestedCalculation = orgCalcColumn.isContext() && orgCalcColumn.getRulesType() != EdgeMappingRules.CM_TYPE;
			if ( globalNestedCalculation )
			{
				// this is for the nested report calculation only
				contextColumn = orgCalcColumn;
			}
			else
			{
				contextColumn = orgCalcColumn.getParentRow().getParentRow().findColumnOfTuplePosition( orgCalcColumn.getTuplePosition() );
			}
			if ( contextColumn != null )
			{
				contextColumnId = contextColumn.getId();
				contextColumnRowset = contextColumn.getRowset();
				contextDataItemIndex = contextColumn.getDataItemIndex();		
			}
			else
			{
				// When no context column is found, the context falls back to the current member of
				// the calculation column, but only for action type 12. Otherwise the ids stay at
				// -1 and the rowset stays null.
				if ( ownerColumn.doesActionTypeApplies( ActionTypeEnum.COPY_CONTEXT_TYPE ) )
				{
					orgContextMember = ( ContextMember )orgCalcColumn.getCurrentMember();
					contextColumnId = orgContextMember.getOlapEdgeMappingColumnId();
					contextColumnRowset = orgContextMember.getRowset();
					contextDataItemIndex = orgContextMember.getDataItemIndex();
				}
			}
		}
		else
		{
			// if the original nested calculation belongs to the root rows but not the owner row then we have to backtrack and
			// find the right context
			if ( ownerColumn.doesActionTypeApplies( ActionTypeEnum.COPY_CONTEXT_TYPE ) )
			{
				orgContextMember = ( ContextMember )orgCalcColumn.getCurrentMember();
			}
			else if ( !ownerColumn.doesActionTypeApplies( ActionTypeEnum.GENERATE_CONTEXT_TYPE ) )
			{
				int precedingRowIndex = ownersRowCycle.indexOf( ownersRow );
				AbstractOLAPRow precedingRow = null;
				AbstractOLAPColumn contextColumn = null;
				boolean notFoundPreviousRowWithGenerateContextColumn = true;
				// Scans earlier rows backwards from the owner row and stops at the nearest row
				// whose column at the tuple position has action type 2.
				while ( notFoundPreviousRowWithGenerateContextColumn &&
						precedingRowIndex > 0
					  )	
				{
					precedingRowIndex--;
					precedingRow = ownersRowCycle.getRow( precedingRowIndex );
					contextColumn = precedingRow.findColumnOfTuplePosition( orgCalcColumn.getTuplePosition() );
					notFoundPreviousRowWithGenerateContextColumn = contextColumn == null || !contextColumn.doesActionTypeApplies( ActionTypeEnum.GENERATE_CONTEXT_TYPE );
				}
				if ( contextColumn == null )
				{
					throw new OLAPEdgeMappingException(mesgKey, "contextColumn == null" );
				}	
				if ( contextColumn.getCurrentMember() == null )
				{
					throw new OLAPEdgeMappingException(mesgKey, "contextColumn.getCurrentMember() == null" );
				}
				orgContextMember = ( ( ContextMember )contextColumn.getCurrentMember() ).getContextMember();
			}
			// On this path orgContextMember is still the member from slot "to" unless one of the
			// branches above replaced it.
			contextColumnId = orgContextMember.getOlapEdgeMappingColumnId();
			contextColumnRowset = orgContextMember.getRowset();
			contextDataItemIndex = orgContextMember.getDataItemIndex();
		}
		// This is the same object as orgContextMember, not a copy, so the setters below change
		// that member in place.
		ContextMember newContextMember = orgContextMember;
		// A column id of -1 means none was found, and the member keeps its own id. The rowset and
		// data item index are always overwritten, even with null or -1.
		if ( contextColumnId != -1 )
		{
			newContextMember.setOlapEdgeMappingColumnId( contextColumnId );
		}
		newContextMember.setRowset( contextColumnRowset );
		newContextMember.setDataItemIndex( contextDataItemIndex );
		newCalcBaseMember.setLevel( newContextMember.getHierarchy().getLevel( 0 ) );
		newCalculatedMember.setContextMember( newContextMember );
		// Moves the summary flag from the original member to the relocated copy, so only one of
		// them carries it.
		if ( orgCalculatedMember.isSummary() )
		{
			newCalculatedMember.setSummary( true );
			orgCalculatedMember.setSummary( false );
		}
		orgCalculatedMember.setQueryCalculation( false );
		memberArray[ getTo() ] = newCalculatedMember;
		IMember[] members = null;
		// For non-report hierarchies the "from" slot is dropped and the tuple shrinks by one. For
		// report hierarchies the length is kept, and the original member stays at "from".
		if ( !ownerColumn.getRules().isReportHierarchy() )
		{
			members = new IMember[ memberArray.length-1 ];
		}
		else
		{
			members = new IMember[ memberArray.length ];
		}
		int j = -1;
		for ( int i = 0; i < memberArray.length ; i++ )
		{
			if ( ownerColumn.getRules().isReportHierarchy() || i != getFrom() )
			{
				++j;
				members[ j ] = memberArray[ i ];
			}
		}
		Tuple tuple = new Tuple( members );
		// Set last, so an exception thrown above leaves the action able to run again.
		setApplied( true );
		return tuple;
	}

	public int getFrom()
	{
		return from;
	}

	public void setFrom( int aFrom )
	{
		from = aFrom;
	}

	public int getTo() 
	{
		return to;
	}

	public void setTo( int aTo ) 
	{
		to = aTo;
	}

	public IEdgeElementMappingAction copy( EdgeElementFactory edgeElementFactory )
	{
		RelocateNestedLevelCalculation newAction = ( RelocateNestedLevelCalculation )super.copy( edgeElementFactory );
		newAction.setTo( getTo() );
		newAction.setFrom( getFrom() );
		return newAction;
	}
	
	public IEdgeElementMappingAction exactCopy( EdgeElementFactory edgeElementFactory )
	{
		return copy( edgeElementFactory );
	}

	public SortedMap<String,String> getCheckSumPropertiesMap()
	{
		SortedMap<String,String> propertiesMap = super.getCheckSumPropertiesMap();
		propertiesMap.put( "from", XQEIntegerPool.getInteger(getFrom()).toString() );
		propertiesMap.put( "to", XQEIntegerPool.getInteger(getTo()).toString() );
		return propertiesMap;
	}
	
	/**
	 * Persists this action's properties
	 *
	 * @param ctx
	 * the persist context to save the action's properties into
	 */
	public void persistAttributeProperties( XQEPersistContext ctx )
	{
		super.persistAttributeProperties( ctx );
		
		ctx.property( "from", Integer.valueOf( from ) );
		ctx.property( "to", Integer.valueOf( to ) );
	}

	/**
	 * Restores an action's properties from the persisted xml data
	 * 
	 * @param ctx
	 * 		Context that holds all of the restore state
	 * @param att
	 * 		Attribute to restore property from
	 * @param node
	 * 		Node that attribute belongs to
	 */
	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element node )
	{
		String attName = att.getName();
        
        if ( attName.equals( "from" ) )
        {
            Object val = ctx.attributeValue( att );
            // The unboxing cast assumes the restore context yields an Integer. A null value would
            // throw NullPointerException here.
            from = ( Integer ) val;
        }
        else if ( attName.equals( "to" ) )
        {
            Object val = ctx.attributeValue( att );
            to = ( Integer ) val;
        }
        else
        {
            super.restoreAttributeProperty( ctx, att, node );
        }
	}
}
