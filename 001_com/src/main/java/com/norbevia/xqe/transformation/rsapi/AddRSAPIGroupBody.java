package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <p>Used as the transformation for a single transformation library pass to add RS API information to the data items and
 * data item references of the value set and add RS API info of data items to the rowset</p>
 *
 */
public class AddRSAPIGroupBody extends Transformation
{
    private static final String STRING_RASPI_INFO_COLLECTED = "RSAPIInfoCollected"; //$NON-NLS-1$

    /**
     * The constructor initializes the pass number and type of this transformation.
     */
    public AddRSAPIGroupBody()
    {
        mName = "Add RS API group body data item references to a value set's rowset.";
        mPassNumbers =  new int[1];
        // Runs in pass 0 on group body nodes of type 101051, and it needs the parent's
        // RSAPIEdgeRowset to exist already.
        mPassNumbers[0] = 0;
        mTypes = new int[1];
        mTypes[0] = V5NodeTypeEnum.GROUPBODY; // group body
    }

    /**
     * The transformation applies if the parent node has an RS API rowset and this group body
     * has not been processed yet.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();
        IXQEQueryNode parent = node.getParent();
        RSAPIRowset parentRowset = (RSAPIRowset)parent.getPropertyValue("RSAPIEdgeRowset");
        if (parentRowset == null)
        {
            traceNodeCondition(status, "An RS API rowset is not available for the group body.", trace); //$NON-NLS-1$
            return status;
        }

        // A null or false flag both mean the group body has not been processed yet.
        Boolean value = (Boolean)node.getPropertyValue(STRING_RASPI_INFO_COLLECTED);
        if (value != null && value.booleanValue())
        {
            traceNodeCondition(status, "Data items, if present, have already been assigned to the rowset.", trace); //$NON-NLS-1$
        }
        else
        {
            status = true;
            traceNodeCondition(status, "No attempt has been made to add data items to the rowset.", trace); //$NON-NLS-1$
        }
        return status;
    }

    /**
     * Add RS API data items, if any, to the rowset of the parent node and add the
     * group body's properties to that rowset.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode parent = node.getParent();
        RSAPIEdgeRowset parentRowset = (RSAPIEdgeRowset)parent.getPropertyValue("RSAPIEdgeRowset");
        // The QRD ancestor decides whether the items are transferred as a list; it must exist,
        // because isList is called on it without a null check.
        V5QueryResultDefinition qrdRoot = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

        // Add the data items from this group to the rowset in the proper order
        IXQEQueryNode[] dataItemRefs = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
        RSAPIUtilities.transferV5DataItemsToRSAPIRowset(RSAPIUtilities.findAssociatedQuery(node),
                                                        dataItemRefs, parentRowset, qrdRoot.isList());
        // The value 2 selects the group body kind of rowset properties.
        RSAPIUtilities.addPropertiesToRowset(node, environment, 2); // group body

        // Set last, so a group body counts as processed only after the transfer and the property
        // copy are done.
        node.setPropertyValue(STRING_RASPI_INFO_COLLECTED, Boolean.TRUE);
    }
}
