/*
 * Validates master-detail link nodes in pass 5 and registers each valid one with the request's
 * MasterDetailProvider. passesNodeCondition checks several things. The link must not already carry
 * a provider link, and its parent must be a query result definition. It needs both a master and a
 * detail context name, and each name must match a definition in the enclosing query set whose
 * referenced query resolves. apply then adds the link to the provider, stores the returned
 * provider link on the node, and logs master-detail feedback. The stored link is what later marks
 * the node as processed.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5DetailContext;
import com.norbevia.xqe.ast.v5.result.V5MasterContext;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.MDOLogger;

public class ProcessMasterDetailLinks extends Transformation
{
    public ProcessMasterDetailLinks()
    {
        mName = "Process master-detail links.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { V5NodeTypeEnum.MASTERDETAILLINK };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;
        MasterDetailLink mdLink = linkNode.getMDProviderLink();
        // A non-null provider link means apply has already run on this node; rejecting it keeps
        // the link from being registered twice.
        if (mdLink != null)
        {
            traceQueryCondition(false, "The node has been processed already.", trace);
            return false;
        }

        IXQEQueryNode parent = node.getParent();
        if (parent.getType() != V5NodeTypeEnum.QUERYRESULTDEFINITION)
        {
            traceQueryCondition(false, "The master query name could not be found.", trace);
            return false;
        }

        String masterName = null, detailName = null;
        // If several contexts of one kind are present, the last one in child order supplies the
        // name.
        IXQEQueryNode[] children = node.getChildrenOfTypes(new int[] { V5NodeTypeEnum.MASTERCONTEXT, V5NodeTypeEnum.DETAILCONTEXT });
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].getType() == V5NodeTypeEnum.MASTERCONTEXT)
            {
                masterName = ((V5MasterContext) children[i]).getRefQueryResultDefinition();
            }
            else
            {
                detailName = ((V5DetailContext) children[i]).getRefQueryResultDefinition();
            }
        }

        if (masterName == null || detailName == null)
        {
            traceQueryCondition(false,
                    "The master-detail link does not refer to the valid query result definitions.", trace);
            return false;
        }

        boolean foundMaster = false, foundDetail = false;
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] qrds = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, true);
        for (int i = 0; i < qrds.length; i++)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition) qrds[i];
            String qrdName = (String) qrd.getPropertyValue("name");

            // A name match alone is not enough: the definition also has to reference a query that
            // exists in the query set. The master and detail tests are separate ifs, so one
            // definition can satisfy both when the two names are equal.
            if (qrdName.equals(masterName))
            {
                if (querySet.getV5Query(qrd.getRefQueryProperty()) != null)
                {
                    foundMaster = true;
                }
            }

            if (qrdName.equals(detailName))
            {
                if (querySet.getV5Query(qrd.getRefQueryProperty()) != null)
                {
                    foundDetail = true;
                }
            }
        }

        // Both sides must resolve; a link whose master or detail points at a missing or query-less
        // definition is not registered.
        if (!foundMaster || !foundDetail)
        {
            traceQueryCondition(false, "The master-detail link is invalid.", trace);
            return false;
        }
        traceQueryCondition(true, "The query has a valid master-detail link.", trace);

        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();

        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;

        // The cast relies on passesNodeCondition having confirmed the parent is a query result
        // definition.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node.getParent();
        // addLink returns an id, which is used to look up the provider's link object for this
        // node.
        String linkId = mdProvider.addLink(qrd, linkNode, querySet);
        MasterDetailLink link = mdProvider.getLink(linkId);

        // Setting this is what makes passesNodeCondition reject the node on later visits.
        linkNode.setMDProviderLink(link);

        MDOLogger.logMDOFeedback(environment, linkNode, link);
    }
}
