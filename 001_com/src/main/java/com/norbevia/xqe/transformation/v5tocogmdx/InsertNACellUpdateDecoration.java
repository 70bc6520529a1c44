/*
 * Makes a data item flagged naInCalcMemberContext produce NA values. In planning pass 3 it finds
 * the RSAPI rowset and data item index that hold the item's reference and builds a cell spec from
 * them. It attaches a cell update rule for that spec to the dataset's V5ResultCellUpdate node,
 * creating the node if none exists. The rule also receives intersecting cell specs for rowsets on
 * other edges and for the matched rowset's subtree, and the MDX query is asked for member types.
 * Clearing the flag at the end stops passesNodeCondition from matching the same data item again.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Inserts a V5 result cell update decoration that forces NA values
 * for a data item that is used in a calculated member context.
 */
public class InsertNACellUpdateDecoration extends AbstractV5ToCogMDXTransformation
{
    //================================================================
    // Construction
    //================================================================
    public InsertNACellUpdateDecoration()
    {
        mName = "Insert V5 result cell update decoration to force NA value.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5NodeTypeEnum.DATAITEM};
    }

    //================================================================
    // Overriden Methods
    //================================================================
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        V5DataItem          v5DataItem = (V5DataItem)node;
        // The parent value set carries the RSAPI data item that the search below looks for by
        // reference identity.
        RSAPIDataItem v5RefDataItem = (RSAPIDataItem)v5DataItem.getParent().getPropertyValue("RSAPIRefDataItem");
        RSAPIEdge[] edges = rsapiDataset.getEdges();

        RSAPIEdgeRowset  rsapiRowset     = null;
        int         dataItemId     = -1;
        boolean foundIt      = false;

        // Searches edges and rowsets in order and stops at the first hit. A match on a rowset's
        // refDataItem leaves dataItemId at -1. A match among its data items leaves dataItemId at
        // that item's index, e.g. the third item gives 2.
        for(int j = 0; j < edges.length && !foundIt; j++)
        {
            RSAPIEdgeRowset rowsets[] = edges[j].getRowsets();
            for(int i = 0; i < rowsets.length && !foundIt; i++)
            {
                // Reset for each rowset, so a rowset-level match is reported as -1 rather than a
                // count left over from a previous rowset.
                dataItemId = -1;

                rsapiRowset         = rowsets[i];

                RSAPIDataItem refDataItem = rsapiRowset.getRefDataItem();
                // Check the rowset's refDataItem first, then its data items.
                if(refDataItem == v5RefDataItem)
                {
                    foundIt = true;
                    // This break ends only the rowset loop; foundIt ends the edge loop.
                    break;
                }

                RSAPIDataItem[] dataItems = rsapiRowset.getDataItems();
                for(dataItemId = 0; dataItemId < dataItems.length; dataItemId++)
                {
                    if(dataItems[dataItemId] == v5RefDataItem)
                    {
                        foundIt = true;
                        break;
                    }
                }
            }
        }

        V5ResultCellUpdate    cellUpdateNode = null;
        int                   descendantType = LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE;
        IXQEQueryNode[]       nodeCellUpdate = rsapiDataset.getDescendantsOfType(descendantType, false);

        // A single V5ResultCellUpdate node per dataset is reused by every data item this
        // transformation handles; when several exist, the first one found is taken.
        if(nodeCellUpdate.length == 0)
        {
            cellUpdateNode = (V5ResultCellUpdate)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
            // The new node is inserted as the parent of the dataset's first child, so it wraps
            // that subtree.
            rsapiDataset.getChild(0).insertParent(cellUpdateNode);
        }
        else
        {
            cellUpdateNode = (V5ResultCellUpdate)nodeCellUpdate[0];
        }

        // Take the name from the second argument of the V5MemberFunction;
        // for a query calculation, take it from the third argument instead.
        String v5Name = null;
        V5MemberFunction v5MemberFunction = (V5MemberFunction)node.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
        // Example: a member function whose second child is a literal name yields that name. A
        // query calculation needs a third literal child, and with only two children the name
        // becomes null and an internal error is raised. When there is no member function child,
        // v5Name stays null and no error is raised.
        if (v5MemberFunction != null)
        {
            if (v5MemberFunction.getNumberChildren() > 1)
            {
                Value name = ((V5LiteralValue)v5MemberFunction.getChild(1)).getValue();
                v5Name = name.getString();
                if (v5MemberFunction.isQueryCalculation())
                {
                    if (v5MemberFunction.getNumberChildren() > 2)
                    {
                        name = ((V5LiteralValue)v5MemberFunction.getChild(2)).getValue();
                        v5Name = name.getString();
                    }
                    else
                    {
                        v5Name = null;
                    }
                }
            }
            if (v5Name == null || v5Name.length() == 0)
            {
                node.throwInternalError("Unexpected parameters for V5MemberFunction");
            }
        }

        // rsapiRowset still refers to the rowset where the search stopped; edgeOrdinal is captured
        // here because the loop below reassigns that variable.
        int rowSetId        = rsapiRowset.getRowsetId();
        int edgeOrdinal     = rsapiRowset.getEdge().getPositionalOrdinal();
        XV5CellSpec  nodeCellSpec   = new XV5CellSpec(edgeOrdinal, rowSetId, dataItemId, v5Name);

        AbstractXV5CellUpdateRule cellUpdateRule = new AbstractXV5CellUpdateRule(nodeCellSpec)
        {
			/**
			 * Replaces the cell's value with a cached NA value of the same data type.
			 * @param cell
			 * @return always true.
			 */
			@Override
			public boolean apply(final ICell cell)
			{
				Value v = null;
				// Unwraps a ContextValue to reach the underlying Value, so the NA value takes the
				// data type of the real cell value.
				if (cell.getValue() instanceof ContextValue) {
					v = (Value)((ContextValue)cell.getValue()).getValue(); 
				} else {
					v = (Value)cell.getValue();
				}
	            IDataType dataType = v.getDataType();
	            // One NA value per data type is shared by every cell this rule updates; copying a
	            // real value and setting NOT_APPLICABLE gives it the right type.
	            Value naValue = naValueCache.get(dataType);
	            if (naValue == null) {
	            	naValue = (Value) v.copy();
	            	naValue.setState(ValueState.NOT_APPLICABLE);
	            	// putIfAbsent keeps a single cached instance when cells are updated
	            	// concurrently: a caller that loses the race uses the value already stored.
	            	Value valueFromMap = naValueCache.putIfAbsent(dataType, naValue); 
	            	if (valueFromMap != null) {
	            		naValue = valueFromMap;
	            	}
	            }
	            cell.setValue(naValue);
	            return true;
			}
			// The cache belongs to this rule instance, so each data item's rule keeps its own.
			final ConcurrentMap<IDataType, Value> naValueCache = new ConcurrentHashMap<IDataType, Value>();
        };
        cellUpdateNode.addCellUpdateRule(cellUpdateRule);

        // Add intersecting cell specs for the rowsets on other edges and for
        // the rowsets in the subtree of the matched rowset.
        HashSet<RSAPIEdgeRowset> contextRowsets = new HashSet<RSAPIEdgeRowset>();
        // contextRowsets is filled from the matched rowset by collectSubTree before the loop below
        // reassigns rsapiRowset.
        V5ToCogMDXUtilities.collectSubTree(rsapiRowset, contextRowsets);
        for(int j = 0; j < edges.length; j++)
        {
            RSAPIEdgeRowset rowsets[] = edges[j].getRowsets();
            for(int i = 0; i < rowsets.length; i++)
            {
                rsapiRowset = rowsets[i];
                // Skip rowsets on the same edge that are not in the current context
                int edgeOrdinalCurrent = rsapiRowset.getEdge().getPositionalOrdinal();
                // A rowset qualifies when it is on another edge or was collected into
                // contextRowsets; e.g. with the match on edge 0, every rowset on edge 1 qualifies,
                // but an edge-0 rowset qualifies only if it was collected.
                if ((edgeOrdinalCurrent != edgeOrdinal) || contextRowsets.contains(rsapiRowset)) {
                    // A spec with data item index -1 covers the rowset itself, and the loop below
                    // adds one spec per data item index; all of them use the same fixed
                    // calculation name.
                    nodeCellSpec = new XV5CellSpec(
                            edgeOrdinalCurrent,
                            rsapiRowset.getRowsetId(),
                            -1,
                            "AnyIntersectingDatabaseCalculationName");
                    cellUpdateRule.addIntersectingCellSpec(nodeCellSpec);
                    
                    RSAPIDataItem[] dataItems = rsapiRowset.getDataItems();
                    for (int k = 0; k <  dataItems.length; k++)
                    {
                        nodeCellSpec = new XV5CellSpec(
                                edgeOrdinalCurrent,
                                rsapiRowset.getRowsetId(),
                                k,
                                "AnyIntersectingDatabaseCalculationName");
                        cellUpdateRule.addIntersectingCellSpec(nodeCellSpec);
                    }
                }
            }
        }

        // Request member types for the MDX query
        if (mdxQuery != null)
        {
            mdxQuery.setMemberTypeRequested();
        }

        // Clear the naInCalcMemberContext flag so the data item no longer qualifies.
        v5DataItem.setBooleanPropertyValue("naInCalcMemberContext","false");
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        V5DataItem v5DataItem = (V5DataItem)node;
        // Only flagged items qualify; apply clears the flag, so this check also keeps the
        // transformation from running twice on one item.
        if(!v5DataItem.getNaInCalcMemberContextProperty())
        {
            traceNodeCondition(false, "The data item has a naInCalcMemberContext property set to false.", trace);
            return false;
        }

        // apply reads RSAPIRefDataItem from the parent, so the parent must be a value set.
        if(v5DataItem.getParent().getType() != V5NodeTypeEnum.VALUESET)
        {
            traceNodeCondition(false, "The parent node is not a V5ValueSet node", trace);
            return false;
        }

        traceNodeCondition(true, "The data item can be used ofr cell update decoration.", trace);
        return true;
    }

    @Override
    public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // DMR queries are excluded; when there is no 1002 ancestor the condition passes, and
        // apply then skips requesting member types.
        if((mdxQuery != null) && mdxQuery.isDMR())
        {
            traceQueryCondition(false, "DMR query does not have this scenario.", trace);
            return false;
        }
        return true;
    }
}
