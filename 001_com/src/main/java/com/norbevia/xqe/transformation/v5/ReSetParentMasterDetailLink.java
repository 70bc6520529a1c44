/*
 * Sets the parent link of master-detail links whose master definition is itself the detail of a
 * parameter link, in pass 0. passesNodeCondition accepts a node once: it must carry a provider
 * link without a parent link. There must also be a parameter parent link whose data item resolves
 * in this link's master query. apply resolves the item for each parameter parent link and records
 * its name through the MasterDetailProvider. It then sets "parameterParentLinkReProcessed" on the
 * node so later visits are rejected.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class ReSetParentMasterDetailLink extends Transformation
{
    public ReSetParentMasterDetailLink()
    {
        mName = "Re-set the parameter parent link for links.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { V5NodeTypeEnum.MASTERDETAILLINK };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;
        MasterDetailLink link = linkNode.getMDProviderLink();
        MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
        // Parent links are the links whose detail definition is this link's master definition.
        // Example: with links A→B and B→C, looking up "B" for the B→C link finds A→B.
        List<MasterDetailLink> parentlinks = mdProvider.getMasterDetailLinksForDetailQrd(link
                .getMasterQrdName());
        for (MasterDetailLink parentLink : parentlinks)
        {
            V5Query masterQuery;
            // Non-parameter parent links are left alone; only parameter links get their item
            // resolved here.
            if (parentLink.isParameterLink())
            {
                V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                masterQuery = querySet.getV5Query(link.getMasterQueryName());
                V5DataItem linkItem = parentLink.getV5DataItemFromQuery(masterQuery);
                // Each parameter parent link whose item resolves is applied in turn, so when
                // several match, the last one set wins.
                if (linkItem != null)
                {
                    mdProvider.setParentMDLink(link, linkItem.getNameProperty());
                }
            }
        }
        // Only the presence of this property matters: passesNodeCondition rejects the node for any
        // non-null value.
        linkNode.setPropertyValue("parameterParentLinkReProcessed", true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;

        // Any stored value, even false, counts as processed.
        Boolean alreadyProcessed = node.getBooleanPropertyValue("parameterParentLinkReProcessed");

        if (alreadyProcessed != null)
        {
            traceQueryCondition(false, "The parameter parent link is already set.", trace);
            return false;
        }

        MasterDetailLink link = linkNode.getMDProviderLink();
        // A missing provider link and an already set parent link are rejected alike, so apply can
        // dereference the link without a check.
        if (link == null || link.getParentMDLink() != null)
        {
            traceQueryCondition(false, "The parent link of this link is already set.", trace);
            return false;
        }
        else
        {
            String masterQrdName = link.getMasterQrdName();
            MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();

            List<MasterDetailLink> parentlinks = mdProvider
                    .getMasterDetailLinksForDetailQrd(masterQrdName);
            // apply iterates the same lookup without a null check and relies on this method having
            // returned true, which requires a non-null list.
            if (parentlinks != null)
            {
                V5QuerySet querySet;
                V5Query masterQuery;
                for (MasterDetailLink parentLink : parentlinks)
                {
                    if (parentLink.isParameterLink())
                    {
                        querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                        if (querySet == null)
                        {
                            // A link node outside any query set is treated as an internal error,
                            // since the master query cannot be resolved without it.
                            node.throwInternalError("The master detail link node should be in a querySet");
                        }
                        masterQuery = querySet.getV5Query(link.getMasterQueryName());
                        V5DataItem linkItem = parentLink.getV5DataItemFromQuery(masterQuery);
                        if (linkItem != null)
                        {
                            traceQueryCondition(true,
                                    "The parent link is a parameter link. Need to reset the parent link after parsing",
                                    trace);
                            // Accepts on the first parameter parent link whose item resolves;
                            // apply then processes all of them.
                            return true;
                        }
                    }
                }
            }
            traceQueryCondition(false, "No need to set the parent link.", trace);
            return false;
        }
    }
}
