/*
 * Makes MSAS 2005 output use UNIQUE_NAME where the query asks for the MEMBER_UNIQUE_NAME property.
 * passesNodeCondition checks the first child of a properties node: it must be a base property
 * whose MDX name is exactly MEMBER_UNIQUE_NAME, and the outcome is traced. apply then renames that
 * same first child, so it relies on the condition having passed first. A property with metadata
 * gets its externalName value changed; one without has its name changed.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Renames the MEMBER_UNIQUE_NAME property to UNIQUE_NAME for MSAS 2005.
 */
public final class RenameYukonProperties extends YukonTransformation
{
    /**
     * Default Constructor.
     */
    public RenameYukonProperties()
    {
        mName = "Rename properties for MSAS 2005";
        mPassNumbers = new int []
                {
                    46
        };
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.COGMDX_PROPERTIES
                };
    }

    /**
     * @see IXQETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // The cast holds only because the condition already confirmed that child 0 is a base
        // property.
        BaseProperty prop = (BaseProperty) targetNode.getChild(0);
        // rename the externalName when metadata exists, otherwise the name
        IQueryItem property = prop.getPropertyMetadata();
        if (property != null)
        {
            prop.setPropertyValue("externalName", "UNIQUE_NAME");
        }
        else
        {
            prop.setPropertyName("UNIQUE_NAME");
        }
    }

    /**
     * @see IXQETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // Get the output trace from the PlanningEnvironment.
        XQETrace trace = environment.getTrace();

        // check the child categories
        targetNode.throwOnInvalidChildCategories();
        // only process base properties.
        if (targetNode.getChild(0).getType() != OLAPNodeTypeEnum.MDX_BASE_PROPERTY)
        {
            traceNodeCondition(
                false,
                "The property is not a base property.",
                trace);
            return false;
        }

        // only consider the MEMBER_UNIQUE_NAME property.
        String propName = ((BaseProperty) targetNode.getChild(0)).getMDXName();
        // The match is case sensitive, so a name in any other case is left unchanged; an invalid
        // child list has already thrown above instead of reaching here.
        if (!propName.equals("MEMBER_UNIQUE_NAME"))
        {
            traceNodeCondition(
                false,
                "The property is not one of the properties that must be renamed.",
                trace);
            return false;
        }

        // A true result is what allows apply to cast and rename child 0 unchecked.
        traceNodeCondition(true, "Property must be renamed.", trace);
        return true;
    }
}
