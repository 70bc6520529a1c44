package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CopyContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerCoordinates;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * A row to be accepted or rejected by the edge mapping logic.
 * OLAPRow.map() decides whether the input Tuple should be accepted or rejected.
 */
public class OLAPRow extends AbstractOLAPRow
{
	private static final int INVALID_ROWSET_ID = -9;

	protected ITuple stLastAcceptedTuple = null;
	
	@Override
	public boolean map(ITuple aTuple) {
		resetMapping();

		// if this is not a filler tag row and the member following the first column is the
		// filler tag then we want to be done immediately, there is no need to go any further.
		if ( isFillerTagRow() != 1 && aTuple.getMembers().length > getFirstColumn().getTuplePosition()+1 &&
			 CalcMemberReferencePrefixes.isFillerTag( aTuple.getMember(getFirstColumn().getTuplePosition()+1) ))    
		{
			setDone(true); // we are done

			return false;
		}

		boolean slicerWasDone = true;

	    // Keep the previous and current members of each column so they can be
	    // restored if the tuple is rejected.
	    IMember[] arrPreviousMembers = new IMember[getNumberOfColumns()];
	    IMember[] arrCurrentMembers = new IMember[getNumberOfColumns()];
        int currColumnIndex = -1;

        for (AbstractOLAPColumn currColumn : columns)
	    {
            currColumnIndex++;
            arrPreviousMembers[currColumnIndex] = currColumn.getPreviousMember();
            arrCurrentMembers[currColumnIndex] = currColumn.getCurrentMember();

		    boolean columnAcceptTuple = currColumn.map( aTuple );
			if (! columnAcceptTuple) {
				// if we don't accept the tuple on any level then we are done
				setDone(true);
				// Restore the previous and current members of this column
				// and of the columns before it.
				if (currColumn != getFirstColumn()) {
		            // Only this column and the ones before it are restored; columns after it have
		            // not been mapped for this tuple yet. When the first column rejects, nothing
		            // is restored.
		            for (int j = currColumnIndex; j > -1; j--) {
		                getColumn(j).setPreviousMember(arrPreviousMembers[j]);
		                getColumn(j).setCurrentMember(arrCurrentMembers[j]);
		            }
		        }
				return false;

			}

			AbstractOLAPRow thisRowHasBeenSliced = null;

			// Checks if we are dealing with a last layer (column) in an OLAPRowCycle, which is a (pseudo) measure and
			//	occurs more than once within a same non-cycle edge group, 
			//	because it must not block sibling rows since it is safe to do so.
			if (currColumn.isDone() && (columns.get(columns.size()-1) == currColumn))
			{
				// Checks the future sibling rows
				thisRowHasBeenSliced = ((OLAPRowCycle)getParentRow()).getNextSiblingRow(this);

				// Sibling has been found
				boolean siblingHasBeenFound = ((thisRowHasBeenSliced != null) && !(thisRowHasBeenSliced.isCycle()));
				boolean culprit = false;

				// Checks if that this is the culprit
				if (siblingHasBeenFound)
				{
					culprit = isSingleMeasureMultipleTimesInEdgePath(thisRowHasBeenSliced);
				}
				// It has not been found in the future sibling rows, so checks the past sibling rows
				if (!culprit)
				{
					// Checks the past sibling rows
					thisRowHasBeenSliced = ((OLAPRowCycle)getParentRow()).getPreviousSiblingRow(this);
					// Sibling has been found
					siblingHasBeenFound = ((thisRowHasBeenSliced != null) && !(thisRowHasBeenSliced.isCycle()));

					// Checks if that this is the culprit
					if (siblingHasBeenFound)
					{
						culprit = isSingleMeasureMultipleTimesInEdgePath(thisRowHasBeenSliced);
					}
				}
				if (culprit)
				{
					// Signals that this specific last layer will not block sibling rows
					slicerWasDone = true;
				}

				// A last layer column other than the first one with an action of type 6
				else if (( getFirstColumn() != currColumn ) && currColumn.doesActionTypeApplies(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE))
				{
					// Grab the previous column from this row (edge group)
					AbstractOLAPColumn thisOlapCol = getColumn(getColumnIndex(currColumn) -1);
					// Check if the previous column is a context member column with an action of type 12
					if ((thisOlapCol.getRules().getType() == EdgeMappingRules.CM_TYPE) && thisOlapCol.doesActionTypeApplies(ActionTypeEnum.COPY_CONTEXT_TYPE))
					{
						// This last layer column should be done
						slicerWasDone = true;
					}
					else
					{
						// Cancel the measure spacer filter for the last layer column in a OLAPRowCycle
						thisRowHasBeenSliced = null;
					}
				}
				// Cancel the measure spacer filter for the last layer column in a OLAPRowCycle
				else
				{
					thisRowHasBeenSliced = null;
				}
			}

			// If this column didn't slice a sibling row, then do this filter.
			if (thisRowHasBeenSliced == null)
			{
				// A column that sliced a sibling row does not take part in the row's done state,
				// so it cannot keep the row from finishing.
				slicerWasDone &= currColumn.isDone();
			}
			
			// reset all the columns after a column whose member changed
			if ( currColumn.hasMemberChanged() )
			{
				int currIndex = indexOf(currColumn);
				for ( int j = currIndex + 1; j < getNumberOfColumns(); j++ )
				{
					getColumn(j).reset();
				}
			}
		}
		
		// Recorded before the tag and normalization returns, so createMappedTuple can fill
		// trailing positions from this tuple.
		setLastAcceptedTuple( aTuple );
		
		// Tag rows are always done after one accepted tuple and never build a mapped tuple.
		if ( isTag() )
		{
			setDone( true );
			applyRowActions( 3, 4 );
			return true;
		}
		
		// Hierarchy normalization rows are accepted but not rendered; with an action of type 7 the
		// row is also flagged as removed.
		if (isHierarchyNormalization()) {
            setDone( slicerWasDone );
            if (doesActionTypeApplies( ActionTypeEnum.REMOVE_TYPE )) {
                // The context member must be removed from the model
                setRemoved( true );
            }
			return true;
		}
		
		// If we are not hierarchy normalization row or tag row, then we will render the current row.
		createMappedTuple( aTuple );

		setDone( slicerWasDone );
		return true;
	}
	
	/**
	 * Helper method. Returns the index of a specified column within the columns list
	 * @param column The column
	 * @return The index within the list. -1 if not found.
	 */
	public int getColumnIndex(AbstractOLAPColumn column)
	{
		for (int i = 0; i < getNumberOfColumns(); i++)
		{
			if (getColumn(i) == column)
			{
				return i;
			}
		}

		// The passed column is not found within this OLAPRow
		return -1;
	}


	/*
	 * Returns true if this row and the passed row have the same edge groups and
	 * the last layer is a measure whose rules overlap those of the sibling's column,
	 * i.e. the measure is repeated in the edge path.
	 */
	private boolean isSingleMeasureMultipleTimesInEdgePath(AbstractOLAPRow siblingRow)
	{
		boolean rtnVal = false;

		for (int i = 0; i < getNumberOfColumns(); i++)
		{
			if (i < siblingRow.getNumberOfColumns())
			{
				AbstractOLAPColumn columnOfThis = this.getColumn(i);
				AbstractOLAPColumn columnOfSibling = siblingRow.getColumn(i);

				// In general, the Edge Groups are not the same
				if (columnOfThis.getCogMDXGroupId() != columnOfSibling.getCogMDXGroupId())
				{
					break;
				}

				// Checks if we reached the measure or not
				if (columnOfThis.getHierarchy().getDimension().isMeasuresDimension() && 			// Checks if we reached the measures dimension
					(i == this.getNumberOfColumns() - 1) &&	// Checks if we are at the last layer
					(columnOfThis.getRules().overlaps(columnOfSibling.getRules())))		// Checks if the last layers are the same within the edge (repeated)
				{
					rtnVal = true;
				}
			}
		}

		return rtnVal;
	}


	
	/**
	 * Creates a ContextMember for each column and sets the mapped tuple,
	 * unless the row actions remove or suppress this row.
	 */
	public void createMappedTuple(ITuple aTuple)
	{
		IMember[] tupleMembers = null;

		int tupleLen = aTuple.getMembers().length;
		
		AbstractOLAPColumn lastColumn = getColumn(getNumberOfColumns() - 1);
		int lastTuplePosition = lastColumn.getTuplePosition();
		
		// If the source tuple has more columns then the number we expect to use,
		// and it's the summary column, ignore the extras.
		MDXHierInfo mdxHierInfo = getIterator().getXParent().getEdgeLevelInfo().getHierarchyInfo();
		int numProjectedHierarchies = mdxHierInfo.getNumProjectedHierarchies();
		boolean isMeasureProjected = numProjectedHierarchies != mdxHierInfo.getNumberOfNonMeasureHierarchiesProjected();

		// Subset the input tuple if applicable
		if (tupleLen > (lastTuplePosition + 1) && tupleLen == numProjectedHierarchies &&
			lastColumn.isReportSummary() && !isMeasureProjected)
		{
			tupleLen = lastTuplePosition + 1;
		}
		
		// Let create and return the member array, even if the length is zero
		tupleMembers = new IMember[tupleLen];

		// For each column, create its context member, apply the renaming and copy context
		// actions and put it at the column's tuple position.
		for (AbstractOLAPColumn currColumn : columns)
		{
			// Note whether a relocate nested level calculation action applies and reset its state
			RelocateNestedLevelCalculation rnlcAction = (RelocateNestedLevelCalculation)currColumn.getActionOfTypeForMUN( ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE, null );
			boolean rnlcActionApplies = false;
			if (rnlcAction != null)
			{
				rnlcActionApplies = true;
				// Cleared for every column holding the action, before any early break or continue.
				rnlcAction.setApplied(false);
			}
			
			// Columns at or beyond the cut tuple length are dropped; this depends on the columns
			// being in ascending tuple position order.
			if ( currColumn.getTuplePosition() == tupleLen )
				break;
			
			// These context columns leave their slot empty (null) in the mapped tuple.
			if ( currColumn.getRulesType() == EdgeMappingRules.CM_TYPE && 
				 currColumn.isContextMember())
			{
				continue;
			}
			
			ContextMember aContextMember = currColumn.createContextMember();
			
			// For a hierarchy normalization context column, take over the current context member
			// of the enclosing cycle's context column if that cycle has an action of type 13.
			if (currColumn.getRulesType() == EdgeMappingRules.CM_TYPE && 
				currColumn.isHierarchyNormalization() && 
				currColumn.getParentRow().getParentRow() != null &&
				currColumn.getParentRow().getParentRow().getFirstColumn() != null)
			{
				OLAPRowCycle contextCycle = (OLAPRowCycle)currColumn.getParentRow().getParentRow();
				if (contextCycle.doesActionTypeApplies(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE))
				{
					OLAPContextColumn contextColumn = 
						(OLAPContextColumn)currColumn.getParentRow().getParentRow().getFirstColumn();
					if (contextColumn.getCurrentMember().isContextMember())
					{
						// Create a new context member based off of the new context.
						aContextMember = (ContextMember)contextColumn.getCurrentMember().copy();
						currColumn.setCurrentMember(aContextMember);
					}
				}
			}
			
			// Apply rename columns rules
			aContextMember = EdgeMappingUtils.applyRenamingActions( currColumn, aContextMember );
			
			CopyContext copyContext =
				(CopyContext)currColumn.getActionOfTypeForMUN( ActionTypeEnum.COPY_CONTEXT_TYPE, null );
			
			if ( null != copyContext)
			{
				ContextMember contextToSet = copyContext.getContextMember();
				// With a relocate action the copied context goes to the nearest preceding context
				// member column instead of this column's member. Having no such column is an
				// internal error.
				if (rnlcActionApplies)
				{
					// Assign the copied context to the nearest preceding context member column
					int indexOfCurrColumn = columns.indexOf(currColumn);
					boolean foundIt = false;
					for ( int j = indexOfCurrColumn-1; j > -1; j-- )
					{
						AbstractOLAPColumn previousColumn = columns.get(j);
						if (previousColumn.getRulesType() == EdgeMappingRules.CM_TYPE)
						{
							previousColumn.setCurrentMember(contextToSet);
							foundIt = true;
							break;
						}
					}
					if (!foundIt)
					{
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"!EdgeMappingRules.CM_TYPE");
					}
				}
				else
				{
					aContextMember.setContextMember( contextToSet );
				}
			}
		
			// Holds the last position written, so the fill loop below starts right after the last
			// mapped column.
			lastTuplePosition = currColumn.getTuplePosition();
			
			tupleMembers[ lastTuplePosition ] = aContextMember;
		}

		// Fill in the rest of the tuple from the last accepted tuple
		if ( columns.size() < tupleLen )
		{
		    int edgeOrdinal = getIterator().getXParent().getEdgeOrdinal();
			for ( int j = lastTuplePosition + 1; j < tupleLen; j++ )
			{
				ContextMember aContextMember = new ContextMember();
				aContextMember.setMember( getLastAcceptedTuple().getMember(j) );
				aContextMember.setEdgeOrdinal( edgeOrdinal );
				tupleMembers[ j ] = aContextMember;
			}
		}
		
		// The row actions decide whether this row is suppressed or removed
		List<Integer> actionResults = applyRowActions( 3, 4 );
		// A row suppressed (4) or removed (7) by its row actions gets no mapped tuple and no
		// spacer handling.
		if ( actionResults.contains( ActionTypeEnum.REMOVE_TYPE ) ||
			 actionResults.contains( ActionTypeEnum.SUPPRESS_TYPE ) )
		{

			if ( actionResults.contains( ActionTypeEnum.SUPPRESS_TYPE ) )
			{
				// Suppress this row and all of its parents
			    for ( AbstractOLAPRow olapRow = this; olapRow != null; olapRow = olapRow.getParentRow() )
			    {
			        olapRow.setSuppressed( true );
			    }
			}
			
			if ( actionResults.contains( ActionTypeEnum.REMOVE_TYPE ) )
			{
                setRemoved( true );
			}
		}
		else
		{
		    setMappedTuple( new Tuple(tupleMembers) );
			
		    applyCrosstabSpacer();
		    
		    // Rows directly under the root row cycle also get the post link row actions
		    if (getParentRow() == getRootRowCycle())
		    {
                applyRowActions( 5, 5 );
		    }
			
			setLinkedRowRendered();
		}
	}

	/**
	 * Determines the spacer parent (and pending spacer parent) of the iterator
	 * for the crosstab spacers applying to this row.
	 */
    private void applyCrosstabSpacer()
    {
        RSAPIEdgeRowset matchingRowset = null;
        // Cleared first so a pending parent from an earlier row never carries over.
        getIterator().setPendingSpacerParent(null);

        // Special case for a spacer on the root row cycle
        InsertCrosstabSpacer insertCrossDimSpacerAtRoot = (InsertCrosstabSpacer) getRootRowCycle().getActionOfTypeForMUN( ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null );

        // Check for Crosstab Dimension spacers.  This is only for the last resort.
        if (insertCrossDimSpacerAtRoot != null)
        {
        	// Walks up from this row through ancestors that have a first column and stops at the
        	// first one matched by a root spacer, or at the child of the root cycle.
        	for (AbstractOLAPRow spacerNeighbor = this; spacerNeighbor.getFirstColumn() != null; spacerNeighbor = spacerNeighbor.getParentRow())
        	{
               	AbstractOLAPColumn neighborColumn = spacerNeighbor.getFirstColumn(); 
            	
        		// Check for data items
    			GenerateContext generateContext = 
    				(GenerateContext)neighborColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
    	        if (generateContext != null)
    	        {
    	        	// A column generating context is stood in for by its last generated context
    	        	// column.
    	        	neighborColumn = generateContext.getContextColumn(generateContext.getNumberOfContextColumns() - 1);
    	        }

    	        matchingRowset = neighborColumn.getRowset();
    			
    	        if (matchingRowset != null)
    	        {
    	        	CrosstabSpacerDescriptor match = insertCrossDimSpacerAtRoot.findSpacerForRSAPIRowset(matchingRowset, false);
    	        	if (match != null)
    	        	{
    	        		// We have found a crosstab spacer on one of this rows ancestors (or itself).
    	        		getIterator().setSpacerParent(getRootRowCycle());
    	        		break;
    	        	}
    	        }
    			
    			if (spacerNeighbor.getParentRow() == getRootRowCycle())
    			{
    				// Root rowset cycle is the topmost cycle, don't bother checking anymore
    				break;
    			}
        	}
        }

        // Use the spacer action of the parent row, otherwise the one on this row
        InsertCrosstabSpacer insertCrossDimSpacer = (InsertCrosstabSpacer)this.getParentRow().getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
        AbstractOLAPRow spacerParent = null;
        if (insertCrossDimSpacer == null) // search for an action on me
        {
            insertCrossDimSpacer = (InsertCrosstabSpacer)this.getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
            if (insertCrossDimSpacer != null)
            {
                CrosstabSpacerDescriptor spacerDescriptor = insertCrossDimSpacer.getSpacerList().get(0);
                // Only the first spacer descriptor is looked at. Position 4 matches against the
                // first rowset, every other position against the last rowset.
                if ( spacerDescriptor.getPosition() == CrosstabSpacerCoordinates.BENEATH )
                {
                	spacerParent = this;
                	matchingRowset = getFirstRowset();   
                }
                else
                {
                	spacerParent = this;
                	matchingRowset = spacerParent.getLastRowset();
                }
            }
        }
        else
        {
        	spacerParent = this.getParentRow(); 
        	matchingRowset = getFirstRowset();   
        }
        
        if (insertCrossDimSpacer == null)
        {
            // Special case for detail rows: normally, we would never look up to parents to find crosstab
            // dimension spacers, but if the first context column's rowset is also the rowset of the next
            // column (and this is a hacky way), then find the ancestor whose spacer applies to the current row
            int id = INVALID_ROWSET_ID;
            boolean hasMatch = false;
            // The loop only looks at columns 0 and 1: a context member first column with a rowset,
            // followed by a column with the same rowset id, gives a match; anything else stops the
            // loop.
            for (int kount=0; kount<getNumberOfColumns(); kount++)
            {
                AbstractOLAPColumn currColumn = this.getColumn(kount);
                if ((kount == 0) && currColumn.isContextMember() && (currColumn.getRowset() != null))
                {
                    id = currColumn.getRowset().getRowsetId();
                    matchingRowset = currColumn.getRowset();
                }
                else if (kount != 0 && currColumn.getRowset() != null && (id == currColumn.getRowset().getRowsetId()))
                {
                    hasMatch = true;
                    break;
                }
                else
                {
                    break;
                }
            }
            if (hasMatch &&  this.getParentRow().getParentRow() != null)
            {
                insertCrossDimSpacer = (InsertCrosstabSpacer)this.getParentRow().getParentRow().getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
                if (insertCrossDimSpacer != null)
                {
                    List<CrosstabSpacerDescriptor> list = insertCrossDimSpacer.getSpacerList();
                    Iterator<CrosstabSpacerDescriptor> i = list.iterator();
                    while (i.hasNext())
                    {
                        CrosstabSpacerDescriptor descriptor = i.next();
                        if (descriptor.applies(matchingRowset, false))
                        {
                            spacerParent = this.getParentRow().getParentRow();
                            break;
                        }
                    }
                    // No descriptor of the grandparent applied, so the spacer is dropped and the
                    // method returns below.
                    if (spacerParent == null) 
                    {
                        insertCrossDimSpacer = null;
                        matchingRowset = null;
                    }
                }
            }
        }
        
        if (insertCrossDimSpacer == null)
        {
            return;
        }

		CrosstabSpacerDescriptor spacerDescriptor = 
			insertCrossDimSpacer.findSpacerForRSAPIRowset( matchingRowset, false );
        AbstractOLAPColumn columnProvidingContextToSpacer = getColumnProvidingContextToSpacer(spacerParent,
        		spacerDescriptor);

		// When the second column generates context, the generated context column provides the spacer's context
		OLAPContextColumn oLAPContextColumn = null;
		if (spacerParent == getParentRow() && getNumberOfColumns() > 1) {
			AbstractOLAPColumn secondColumn = getColumn(1);
			// Check for data items
			GenerateContext generateContext = 
				(GenerateContext)secondColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
	        if (generateContext != null) {
	        	oLAPContextColumn = 
	        		generateContext.getContextColumn(generateContext.getNumberOfContextColumns() - 1);
	        	
	        	columnProvidingContextToSpacer = oLAPContextColumn;
	        	matchingRowset = oLAPContextColumn.getRowset();
	        	spacerDescriptor =
	        		insertCrossDimSpacer.findSpacerForRSAPIRowset(matchingRowset, false);
	        }
		}
    	
        // When the member providing context differs from the current spacer member,
        // reset the spacer descriptors and look up the spacer again
        if (columnProvidingContextToSpacer != null && 
        	insertCrossDimSpacer.getSpacerMember() != null && 
        	!columnProvidingContextToSpacer.getCurrentMember().getUniqueName().equals(
        			insertCrossDimSpacer.getSpacerMember().getUniqueName())){
        	insertCrossDimSpacer.resetCrosstabSpacerDescriptors();
			spacerDescriptor = 
				insertCrossDimSpacer.findSpacerForRSAPIRowset(matchingRowset,false);
        }

		if (spacerDescriptor != null)
		{
			// The first spacer parent found for the iterator is kept. A later one only replaces it
			// when the root spacer's rowsets do not nest this spacer's rowsets.
			if (getIterator().getSpacerParent() == null)
			{
				getIterator().setSpacerParent(spacerParent);
			}
			else if ( insertCrossDimSpacerAtRoot != null )
			{
				List<CrosstabSpacerDescriptor> spacerListAtRoot = insertCrossDimSpacerAtRoot.getSpacerList(); 
				List<CrosstabSpacerDescriptor> spacerList = insertCrossDimSpacer.getSpacerList();
				boolean isNested = false;
				
				for(CrosstabSpacerDescriptor rootDescriptor : spacerListAtRoot)
				{
					for(CrosstabSpacerDescriptor descriptor : spacerList)
					{
						RSAPIEdgeRowset rootRowset = rootDescriptor.getRSAPIEdgeRowset();
						RSAPIEdgeRowset aRowset = descriptor.getRSAPIEdgeRowset();
			
						isNested = areRowsetsNested( rootRowset, aRowset );
						if (isNested)
						{
							break;
						}
				    }
					if (isNested)
					{
						break;
					} 
				}
				
				// Not nested under the root spacer: if this spacer's rowset is nested within a
				// sibling of a root rowset, the root keeps precedence and this parent becomes
				// pending; otherwise this parent takes over and the root becomes pending.
				if (! isNested )
				{
					boolean rootHasPrecedence = false;
					for(CrosstabSpacerDescriptor rootDescriptor : spacerListAtRoot)
				    {
					    for(CrosstabSpacerDescriptor descriptor : spacerList)
					    {
						    RSAPIEdgeRowset rootRowset = rootDescriptor.getRSAPIEdgeRowset();
						    RSAPIEdgeRowset aRowset = descriptor.getRSAPIEdgeRowset();
				            
						    // Notice we check if the spacer's rowset is nested within a sibling of the rootRowset
						    for (RSAPIEdgeRowset sibRowset = rootRowset.getSiblingRowset(); 
			                     sibRowset != null; sibRowset = sibRowset.getSiblingRowset())
						    {
			                    rootHasPrecedence = areRowsetsNested( sibRowset, aRowset );
						    	if (rootHasPrecedence)
						    	{
						    		break;
						    	}
						    }
					    	if (rootHasPrecedence)
					    	{
					    		break;
					    	}
					    }
				    	if (rootHasPrecedence)
				    	{
				    		break;
				    	}
				    }
					
					if (rootHasPrecedence )
					{
						getIterator().setPendingSpacerParent(spacerParent);
					}
					else
					{
						getIterator().setSpacerParent(spacerParent);
						getIterator().setPendingSpacerParent(getRootRowCycle());
					}
				}
			}

			if (columnProvidingContextToSpacer != null)
			{
				insertCrossDimSpacer.setSpacerMember(columnProvidingContextToSpacer.getCurrentMember());
			}
			
			if (oLAPContextColumn != null) {
				insertCrossDimSpacer.setMatchedByAGeneratedContextMember(true);
			}
		}
    }
    
   /**
    * Returns the column providing context to the spacer: the first column of a cycle,
    * otherwise the column whose rowset refers to the spacer's data item, otherwise
    * the second to last column having a rowset.
    * 
	* @param aRow
	* @param aSpacerDescriptor
	* @return the column, or null if none was found
	*/
	public static AbstractOLAPColumn getColumnProvidingContextToSpacer( AbstractOLAPRow aRow, CrosstabSpacerDescriptor aSpacerDescriptor )
	{
		if ( aRow.isCycle() )
		{
			return aRow.getFirstColumn();
		}
		
		// Returns the column whose rowset refers to the same data item as the spacer
		if ( aSpacerDescriptor != null )
		{
			RSAPIEdgeRowset spacerRS = aSpacerDescriptor.getRSAPIEdgeRowset();
			for ( int j = 0; j < aRow.getNumberOfColumns(); j++ )
			{
				OLAPColumn currColumn = (OLAPColumn) aRow.getColumn(j);
				RSAPIEdgeRowset rs = currColumn.getRowset();
				if (rs != null)
				{
					if (rs.getRefDataItem().getName().equals(spacerRS.getRefDataItem().getName())) {
						return currColumn;
					}
				}
			}
		}
		
		// Fallback: going from the last column back, the second column that has a rowset is
		// returned, so the last column with a rowset is skipped.
		boolean foundLast = false;
		for ( int j = aRow.getNumberOfColumns()-1; j > -1; j-- )
		{
			OLAPColumn currColumn = (OLAPColumn)aRow.getColumn(j);
			
			// Data values 
			if ( currColumn.getRowset() != null )
			{
				if ( ! foundLast )
				{
					foundLast = true;
				}
				else
				{
					return currColumn;
				}
			}
		}
		
		return null;
	}
	
    private boolean areRowsetsNested(RSAPIEdgeRowset parentRowset, RSAPIEdgeRowset childRowset)
    {
        // True when the child is the parent, one of its nested rowsets, or a sibling of any of
        // these; nesting is followed only through getNestedRowset.
        for (RSAPIEdgeRowset currRowset = parentRowset; currRowset != null; currRowset = currRowset.getNestedRowset())
        {
            if (currRowset == childRowset)
            {
                return true;
            }
            for (RSAPIEdgeRowset sibRowset = currRowset.getSiblingRowset(); 
	            sibRowset != null; sibRowset = sibRowset.getSiblingRowset())
            {
                if (sibRowset == childRowset)
                {
                    return true;
                }
            }
        }
        return false;
    }

	public ITuple removeTupleMembers(ITuple mappedTuple)
	{
		// Null input is an internal error and throws instead of returning.
		if (mappedTuple == null) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
			"this.getMappedTuple() == null");
		}
		IMember[] mappedTupleMembers = mappedTuple.getMembers();
		
		List<Integer> influencedPositionList = new ArrayList<Integer>();
		for ( AbstractOLAPColumn currColumn : columns )
		{
			if( currColumn.doesActionTypeApplies( ActionTypeEnum.REMOVE_TYPE ) ) 
			{
				boolean isRealocateNLC = false;
				for(int i = 0; i<mappedTupleMembers.length; i++) 
				{
					ContextMember cm = (ContextMember)mappedTupleMembers[i];
					if (cm != null) 
					{
						Integer cmTAOC = XQEIntegerPool.getInteger(cm.getOlapEdgeMappingColumnId());
						if( cmTAOC.equals( currColumn.getId() ) ) 
						{
							// For a column that also has an action of type 6, the first matching
							// member is kept and the next one is removed, alternating; other
							// columns have every matching member removed.
							if (!isRealocateNLC && currColumn.doesActionTypeApplies( ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE ) )
							{
								isRealocateNLC = true;
							}
							else
							{
								isRealocateNLC = false;
								influencedPositionList.add( XQEIntegerPool.getInteger(i) );
							}
						}
					}
				}
			}
		}
		if (!influencedPositionList.isEmpty()) 
		{
			// Example: a 5 member tuple with positions 1 and 3 listed gives a 3 member tuple
			// holding the old positions 0, 2 and 4, in the same order.
			int newSize = mappedTupleMembers.length - influencedPositionList.size();
			IMember[] newMappedTupleMembers = new IMember[newSize];
			int newIndex = 0;
			for (int i = 0; i < mappedTupleMembers.length; i++) 
			{
				Integer crtIndex = XQEIntegerPool.getInteger(i);
				boolean isInInfluencedPositionList = false;
				Iterator influencedPositionIt = influencedPositionList.iterator();
				while (!isInInfluencedPositionList && influencedPositionIt.hasNext())
				{
					Integer aInfluencedPosition = (Integer)influencedPositionIt.next();
					
					isInInfluencedPositionList = true;
					if (!aInfluencedPosition.equals(crtIndex))
					{
						isInInfluencedPositionList = false;
					}
				}
				if (!isInInfluencedPositionList) 
				{
					newMappedTupleMembers[newIndex++] = mappedTupleMembers[i];
				}
			}
			mappedTuple = new Tuple(newMappedTupleMembers);
		}
		return mappedTuple;
	}
	
	/**
	 * Returns true until a column shows up where hierarchy normalization
	 * has not been applied.
	 */
	protected boolean isHierarchyNormalization()
	{
		boolean isHierNormalization = true;
		
		for (AbstractOLAPColumn currColumn : columns)
		{
		    // Only columns that are not context members, or that compensate for unbalanced
		    // hierarchies, decide the result; a row made only of other context columns counts as
		    // normalization.
		    if ( !currColumn.isContextMember() || currColumn.isUnbalancedCompensation() )
		    {
		        isHierNormalization = currColumn.isHierarchyNormalization();
		        if (!isHierNormalization)
		           break;
		    }
		}

		return isHierNormalization;
	}
	
	/**
	 * Flags every parent cycle except the root with whether this row
	 * is a hierarchy normalization row.
	 */
	public boolean setHierarchyNomalizationFlag()
	{
	    boolean value = isHierarchyNormalization();

		// Each parent is cast to OLAPRowCycle, so every ancestor must be a cycle.
		for ( OLAPRowCycle parentRow = (OLAPRowCycle)getParentRow();
		      parentRow != null;
		      parentRow = (OLAPRowCycle)parentRow.getParentRow() )
		{
			// Don't flag the root, but for other levels,
			// We need to know if this parent is a hierarchy normalization
			// cycle. The only reason for this is to know if it makes sense
			// to render to link between rows for different hierarchies
			// which belong to the same edge group. If the parent is
			// hier norm too, you don't need to render the link between.
			if ( parentRow.getParentRow() != null )
			{
				parentRow.setCurrentRowIsForHierNormalization(value);
			}
		}
	
		return value;
	}

	
	public boolean isDetailRow()
	{
		boolean isDetail = true;

		for (AbstractOLAPColumn currColumn: this.columns)
		{
			// Every column must be associated with a DataItem and hold a non-summary member
			if (currColumn.getDataItemIndex() == -1
				|| ((ContextMember) currColumn.getCurrentMember()).isSummary()) {
				isDetail = false;
				break;
			}
		}
		
		return isDetail;
	}
	
	/**
	 * @return
	 * Returns if the last column of an OLAPRow is a measures column associated with a data item
	 */
	public boolean containsMeasureDetailColumn()
	{
		boolean isDetail = false;
		// Assumes the row has at least one column.
		AbstractOLAPColumn lastColumn = columns.get(columns.size()-1);
		if (lastColumn.getHierarchy().getDimension().isMeasuresDimension()
			&& lastColumn.getDataItemIndex() != -1)
			isDetail = true;
		return isDetail;
	}
	
	public ITuple getLastAcceptedTuple() {
		return stLastAcceptedTuple;
	}
	
	public void setLastAcceptedTuple( ITuple aTuple )
	{
		stLastAcceptedTuple = aTuple;
	}
	
	@Override
	public void dumpExtraAttibutes(XQETrace trace) {
		super.dumpExtraAttibutes(trace);
		
		if ( getLastAcceptedTuple() != null )
			trace.attribute("lastAcceptedTuple", EdgeMappingUtils.tupleToString(getLastAcceptedTuple()));
	}
	
	// Basically this method resets the state in order that re-running
	// the projection processing will work properly.
	@Override
	protected void resetMapping() {
		
		super.resetMapping();
		
		setLastAcceptedTuple(null);
		
		// Every action's state is reset as well, so re-running the mapping starts from a clean
		// state.
		for (IEdgeElementMappingAction action: actions){
        
			action.reset();
			
		}	
	}
	
	@Override
	public int getMeasuresFinalTuplePosition()
	{
		int measureColumnIndex = -1;
		for ( AbstractOLAPColumn currColumn : columns )
		{
			measureColumnIndex++;
			int measureTuplePosition = currColumn.getMeasuresFinalTuplePosition();
			
			// Only the first column that reports a measure position is used.
			if ( measureTuplePosition != -1 ) { 
				
				// Each preceding column with an action of type 7 shifts the measure's tuple position down by one
				for ( int j = measureColumnIndex-1; j > -1; j-- )
				{
					AbstractOLAPColumn prevCurrColumn = columns.get(j);
					if ( prevCurrColumn.doesActionTypeApplies(ActionTypeEnum.REMOVE_TYPE) )
					{
						measureTuplePosition--;
						// Reaching -1 means more columns of type 7 come before the measure than
						// its position allows, which is an internal error.
						if (measureTuplePosition == -1)
							throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "measureTuplePosition == XOLAPEdgeMapping.UNKNOWN_INT_VALUE");
					}
				}
				
				return measureTuplePosition;
			}
		}
		return -1;
	}
	

	

	// Create a ContextMember for each column and store the resulting tuple,
	// with the removed members taken out, on the parent cycle.
	public void mapUnbalancedTuple( int numOfMembers )
	{
		IMember[] tupleMembers = null;

		// This will be the final tuple to be used by the first row in the cycle
		tupleMembers = new IMember[ numOfMembers ];
    
		for (AbstractOLAPColumn currColumn : columns) {
        
			ContextMember aContextMember = currColumn.createContextMember();
      
			aContextMember = EdgeMappingUtils.applyRenamingActions( currColumn, aContextMember );

			// Each column's tuple position must be below numOfMembers; slots not covered by a
			// column stay null.
			tupleMembers[ currColumn.getTuplePosition() ] = aContextMember;
		}

		ITuple mappedTuple = new Tuple(tupleMembers);
    
		mappedTuple = removeTupleMembers(mappedTuple);

		// Store the tuple on the parent cycle
		((OLAPRowCycle)getParentRow()).setUnbalancedTuple(mappedTuple);
	}
	
	
} // end of OLAPRow
