/*
 * Keeps each master-detail link's master query name in step with its master result definition
 * during planning. passesNodeCondition accepts a link node only when it carries an updateRequired
 * property. It then checks that the provider link, the enclosing query set, the master QRD and
 * that QRD's query all exist, and calls throwInternalError for any that is missing. apply then
 * copies the master QRD's referenced query name onto the link and drops the updateRequired flag.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation updates the master-detail links to reflect the actual master query name.
 */
public class UpdateMasterDetailLinks extends Transformation
{
    /**
     * Constructor.
     */
    public UpdateMasterDetailLinks()
    {
        mName = "Update master-detail links.";
        // This transformation runs only in planning pass 3, and only on master-detail link nodes.
        mPassNumbers = new int[]{3};
        mTypes = new int[]{V5NodeTypeEnum.MASTERDETAILLINK};
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MasterDetailLink link = ((V5MasterDetailLink) node).getMDProviderLink();
        
        // None of these lookups is null-checked here; apply relies on passesNodeCondition having
        // already checked the link, the query set and the master QRD.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        V5QueryResultDefinition masterQrd = querySet.getQRD(link.getMasterQrdName());
          
        String masterQueryName = masterQrd.getRefQueryProperty();
        
        // For example, if the link names query "Q1" but the master QRD refers to "Q2", the link is
        // rewritten to "Q2". Equal names leave the link as it is.
        if(!link.getMasterQueryName().equals(masterQueryName))
        {
            // Update the master query name if it does not match the master query QRD.
            link.setMasterQueryName(masterQueryName);
        }
        
        // remove the updateRequired property
        node.removeProperty("updateRequired");
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = true;
        
        Boolean updateRequired = node.getBooleanPropertyValue("updateRequired");
        // Only whether the property is present is tested, so a value of false still leads to the
        // checks below.
        if(updateRequired == null)
        {
            status = false;
        }
        else
        {
            MasterDetailLink link = ((V5MasterDetailLink) node).getMDProviderLink();
            if(link == null)
            {
                node.throwInternalError("The link item should have been created by ProcessMasterDetailLinks");
            }
            
            V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            if(querySet == null)
            {
                node.throwInternalError("The master detail link should be in a querySet");
            }
            V5QueryResultDefinition masterQrd = querySet.getQRD(link.getMasterQrdName());
            if(masterQrd == null)
            {
                node.throwInternalError("The master QRD should be in a querySet");
            }
            V5Query masterQuery = masterQrd.getV5Query();
            if(masterQuery == null)
            {
                node.throwInternalError("The master query should be in a querySet");
            }
        }
        
        if(!status)
        {
            // This trace is written only when the node is rejected for lacking the flag. Missing
            // items above are reported through throwInternalError instead.
            traceQueryCondition(status, "The master-detail link does not require an update.", trace);
        }

        return status;
    }

}
