package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * IIF function as second operand of HEAD function is to be
 * converted into a Calculated Member with the local provider
 * 
 */
public class ConvertIIFInHeadToCalculatedMember extends EssbaseDirectTransformation 
{
	/**
	 * Constructs this transformation
	 */
	public ConvertIIFInHeadToCalculatedMember() 
	{
		super();
		mName = "Convert IIF Function within Head Function to a calculated Member.";
        mPassNumbers = new int[]{ 45 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION };
	}

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    	IXQENodeFactory factory = environment.getNodeFactory();

    	// If there is any SetAliasRef in this IIF expression
        // then it is to be converted to its corresponding SA definition.
        IXQEQueryNode child = node.getChild(1);
        // Reference nodes are collected before any replacement, so copies put in below are not
        // scanned again.
        IXQEQueryNode[] aliasRefs = child.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);

        // Change references to a set alias to the set alias definition instead.
        // An alias definition with no remaining references is removed.
        if (aliasRefs.length > 0)
        {
	        for (IXQEQueryNode aliasRef : aliasRefs)
	        {
	            // Each reference is replaced by a deep copy of the definition's expression, so
	            // later edits to one copy do not change the others.
	            IXQEQueryNode definition = ((MDXSetAliasReference) aliasRef).getDefinition();

	            IXQEQueryNode parent = aliasRef.getParent();
	            IXQEQueryNode definitionExpr = definition.getChild(0);
	            IXQEQueryNode newChild = factory.deepCopyNode(definitionExpr);

	            parent.exchangeChildNode(aliasRef, newChild);
	            List<MDXSetAliasReference> saRefs = ((MDXSetAliasDefinition) definition).getSetAliasRefs();
	            saRefs.remove(aliasRef);
	            // The definition is removed only after its last reference is gone; others outside
	            // the IIF still need it.
	            if (saRefs.size() == 0)
	            {
	                definition.extract();
	            }
	        }
        }

        // Create a new calculated member with the iif expression.
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Determine the measure hierarchy
        IHierarchy hierarchy = resolveDefaultMeasureHierarchy(mdxQuery, factory);

        // Convert the iif expression into measure value.
        AbstractMDXNode iifNode = (AbstractMDXNode)node.getChild(1);
        IXQEQueryNode newNode = factory.deepCopyNode(iifNode);
        // The calculated member gets the highest MDX solve order so it is worked out after the
        // other calculations.
        MDXCalculatedMemberReference newCalcMember = 
            MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, hierarchy, "_CM", (AbstractMDXNode)newNode, SolveOrderUtil.getMaxMDXSolveOrder());

        node.exchangeChildNode(iifNode, MDXBuilder.coerceToNumericValueExpression(newCalcMember, factory));
	}

    /**
     * Returns the hierarchy of the one distinct measure that is projected, or the cube's measures
     * hierarchy when zero or several measures are projected.
     */
    private IHierarchy resolveDefaultMeasureHierarchy(MDXQuery mdxQuery, IXQENodeFactory factory)
    {
        List<BaseMember> projectedBaseMeasures = new ArrayList<BaseMember>();

        IHierarchy hierarchy = null;

        // Select all projected measures
        MDXEdge[] edges = mdxQuery.getEdges();

        for (int setIndex = 0; setIndex < edges.length; setIndex++)
        {
            MDXEdge edge = edges[setIndex];

            // Select all mun descendants of set
            IXQEQueryNode muns[] = edge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER,
                    false);

            for (int munIndex = 0; munIndex < muns.length; munIndex++)
            {
                BaseMember baseMember = ((BaseMember) muns[munIndex]);

                // If mun does not belong to the measure dimension, continue
                if (!baseMember.getHierarchy().getDimension()
                        .isMeasuresDimension())
                {
                    continue;
                }

                // If mun is used as a value expression, continue
                if (baseMember.isValueExpressionOperand())
                {
                    continue;
                }

                // If mun is used as projected measure, then add to list
                if (edge.isProjectedDescendant(baseMember))
                {
                    int measureIndex;
                    // This is a linear search for duplicates, so the same measure projected on
                    // several edges counts once.
                    for (measureIndex = 0; measureIndex < projectedBaseMeasures
                            .size(); measureIndex++)
                    {
                        BaseMember projectedMeasure = projectedBaseMeasures
                                .get(measureIndex);
                        // Compare complete measure, not just what's inside the []'s
                        if (baseMember.isSameExpression(projectedMeasure, false))
                        {
                            // Found the same item, so end the search
                            break;
                        }
                    }

                    if (measureIndex == projectedBaseMeasures.size())
                    {
                        // Item not found, so add to list
                        projectedBaseMeasures.add(baseMember);
                    }
                }
            }
        }

        if (projectedBaseMeasures.size() == 1)
        {
            // Create a measures mun node for the measure hierarchy in the MDX tree
            BaseMember defaultMeasure = (BaseMember)factory
                    .deepCopyNode(projectedBaseMeasures.get(0));
            hierarchy = defaultMeasure.getHierarchy();
        }
        else
        {
            // We will need to create a calculated member in the default measure hierarchy
            ICube cube = mdxQuery.getReferencedCube();
            hierarchy = cube.getMeasuresHierarchy();
        }
        
        return hierarchy;
    }
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )  
    {  
        XQETrace trace = environment.getTrace();
        boolean status = false;
        
        if (!super.passesNodeCondition(node, environment))
            return false;

    	// Query condition
    	if (node.getNumberChildren() > 1)
    	{
    	    IXQEQueryNode child = node.getChild(1);
    	    if ((child.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_IIF)) 
    	    { 

    	        // Look for set alias definitions inside IIF expression
    	        IXQEQueryNode[] aliasDefs = child.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false);
    	        // Definitions nested in the IIF are refused because apply only rewrites
    	        // references.
    	        if (aliasDefs.length > 0)
    	        {
    	            // Set alias definitions inside the IIF are not handled
    	            return false;
    	        }
                // Look for alias references inside IIF expression
                IXQEQueryNode[] aliasRefs = child.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
                if (aliasRefs.length > 0)
                {
                    // A required SA inside a IIF Function is not supported with Essbase
                    for (IXQEQueryNode aliasRef : aliasRefs)
                    {
                        boolean isRequired = false;
                        // A missing "required" property is taken as not required.
                        Boolean propValue = (Boolean) aliasRef.getPropertyValue("required");
                        if (propValue != null)
                        {
                            isRequired = propValue.booleanValue();
                        }
                        // Any reference not marked required sets the status, but a required one
                        // anywhere throws and stops planning.
                        if (!isRequired)
                        {
                            status = true;
                        }
                        else
                        {
                            // Temporarily unsupported due to an Essbase bug if IIF function is in HEAD and refers to a set alias.
                            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TemporarilyUnsupportedFeature, "Temporarily unsupported due to an Essbase bug if IIF function is in HEAD and refers to a set alias.");
                        }
                    }
                }
                else
                {
                    // No SA inside IIF function return true
                    status = true;
                }
    	    }
    	}
    	// Tracing at node level displays if the node satisfies the 
    	// conditions so that the node can be exchanged or not.
        if(status)
        	traceNodeCondition(status,"The Head function has a IIF child.", trace);
        else
        	traceNodeCondition(status,"The Head function doesn't have a IIF child.", trace);

    	return status; 
    }      
}
