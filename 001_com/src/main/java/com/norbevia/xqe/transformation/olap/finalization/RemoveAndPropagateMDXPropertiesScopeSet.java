/*
 * In a list report, moves the scope set of a properties node inside a calculated measure out to
 * the data-item structure. The set is replaced in the properties node by the current member of its
 * hierarchy, and a deep copy of it goes into a new group or nest node inserted above the
 * calculated member's reference. scopeSetNeedsToBePropagated decides whether this applies. apply
 * climbs from the first reference to the nearest group or nest node, then past enclosing sets that
 * project the calculated member's hierarchy, counting them. It climbs further through group or
 * nest ancestors whose stored depth is at least that count.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.rmi.server.UID;
import java.util.List;

/**
 * Remove and propagate the scope set of MDX properties so that it is applied correctly
 * on the set of data items.
 */
public class RemoveAndPropagateMDXPropertiesScopeSet extends Transformation
{    
    /**
     * Key under which each inserted node records its nesting depth; later applications read it
     * when deciding how far up to climb.
     */
    public static final String NESTING_DEPTH_OF_CONTEXT_FOR_PROPERTY = "nestingDepthOfContextForProperty";

    /**
     * Node types at which the upward searches in apply stop or continue.
     */
    private static final int[] GROUP_NEST_NODES = new int[] {
      OLAPNodeTypeEnum.COGMDX_GROUP,
      OLAPNodeTypeEnum.COGMDX_NEST
    };
    
    /**
     * Default constructor.
     */
    public RemoveAndPropagateMDXPropertiesScopeSet()
    {
        mName = "Remove scope from MDX properties and propagate it if required.";
        mPassNumbers = new int[]{5};
        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_PROPERTIES};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode target, final PlanningEnvironment planEnv)
    {
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();

        CogMDXProperties node = (CogMDXProperties) target;
        
        // The condition guarantees child 1 is a non-empty set; its projected hierarchy 0 feeds the
        // current-member expression built below.
        AbstractMDXNode setExpr = (AbstractMDXNode) target.getChild(1);
        IHierarchy hier = setExpr.getHierarchyInfo().getProjectedHierarchy(0);
        
        // The condition passes only under a calculated measure definition, so calcDef is present
        // here.
        MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) target.getAncestorOfCategory( 
                OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        IHierarchy calcDefHier = calcDef.getHierarchy();
        
        // Start from the first reference to the calculated member
        List<MDXCalculatedMemberReference> refs = calcDef.getCalcMemberRefs();
        // The condition throws unless there is exactly one reference, so this is the only one.
        MDXCalculatedMemberReference ref = refs.get(0);
        
        AbstractMDXNode nestListNode = (AbstractMDXNode) ref.getParent();
        
        // Go up until a list or a nest node is reached
        while (!nestListNode.isOfTypes(GROUP_NEST_NODES))
        {
            nestListNode = (AbstractMDXNode) nestListNode.getParent();
        }
        
        // The new node copies the type of the group or nest found, and its data item property gets
        // a fresh java.rmi.server.UID string.
        AbstractMDXSet newNestNode = (AbstractMDXSet) nodeFactory.createNode(nestListNode.getType());
        newNestNode.setRefDataItemProperty(new UID().toString());
        
        // A deep copy is needed because the original set is about to be swapped out of the
        // properties node.
        AbstractMDXNode setToPropagate = (AbstractMDXNode) nodeFactory.deepCopyNode(setExpr);

        newNestNode.addChild(setToPropagate);
        
        // Store on the new nest the number of enclosing sets that project the
        // hierarchy of the calculated member.
        int nestingDepthOfContext = 0;
        
        // Go up while the enclosing set projects the hierarchy of the calculated member
        while ((nestListNode.getParent() != null) && 
               ((nestListNode.getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_NEST)) || 
                (nestListNode.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_SET))))
        {
            // Example: if the two nearest enclosing sets project the calculated member's hierarchy
            // and the third does not, the depth becomes 2 and nestListNode stops at the second.
            AbstractMDXNode setExprOuterNode = (AbstractMDXNode) nestListNode.getParent().getChild(0);
            MDXHierInfo hiInfo = setExprOuterNode.getHierarchyInfo();
            
            if (!hiInfo.projectsHierarchy(calcDefHier))
            {
                break;
            }
            
            nestListNode = (AbstractMDXNode) nestListNode.getParent();
            
            nestingDepthOfContext++;
        }
        
        // Stored so that a later application can climb past this node when its own depth is no
        // larger.
        newNestNode.setPropertyValue(NESTING_DEPTH_OF_CONTEXT_FOR_PROPERTY, nestingDepthOfContext);

        // Find the outer set the property should be propagated to
        while ((nestListNode.getParent() != null) && (nestListNode.getParent().isOfTypes(GROUP_NEST_NODES)))
        {
            // A parent without a stored depth, or with a depth below this one, ends the climb;
            // with a depth of 1, an outer node holding 2 is passed, one holding 0 is not.
            AbstractMDXSet outerSet = (AbstractMDXSet) nestListNode.getParent();
            
            Integer outerNestingDepth = (Integer) outerSet.getPropertyValue(NESTING_DEPTH_OF_CONTEXT_FOR_PROPERTY);

            if ((outerNestingDepth == null) || (outerNestingDepth < nestingDepthOfContext))
            {
                break;
            }
            
            nestListNode = (AbstractMDXNode) nestListNode.getParent();
        }

        // The reached node is wrapped in the new group or nest node that holds the copied scope
        // set.
        nestListNode.insertParent(newNestNode);
        
        IXQEQueryNode currentMemNode = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hier);
        
        // The properties node now evaluates at the current member of the set's hierarchy instead
        // of over the whole set.
        node.exchangeChildNode(setExpr, currentMemNode);
        
        node.setContextDone(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment planEnv)
    {
        XQETrace trace = planEnv.getTrace();

        CogMDXProperties node = (CogMDXProperties) target;
        // Invalid child categories raise an exception before any condition is evaluated.
        node.throwOnInvalidChildCategories();
        
        StringBuilder reason = new StringBuilder();
        boolean conditionPasses;
        
        conditionPasses = scopeSetNeedsToBePropagated(node, reason);

        traceNodeCondition(conditionPasses, reason.toString(), trace);
        
        return conditionPasses;
    }

    
    /**
     * Checks whether the scope set of the properties node needs to be propagated.
     */
    public static boolean scopeSetNeedsToBePropagated(CogMDXProperties node, StringBuilder reason)
    {
        MDXQuery ancestorQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Anything outside a list report, or with no query ancestor, is left alone.
        if ((ancestorQuery == null) || !ancestorQuery.isListReport())
        {
            reason.append("The target CogMDXProperties is not in a list report.");
            return false;
        }

        IXQEQueryNode scopingNode = node.getChild(1);
        // Child 1 must be a non-empty set for there to be anything to propagate.
        if (!scopingNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) || ((AbstractMDXSet) scopingNode).isEmpty())
        {
            reason.append("The second child of the CogMDXProperties is not a set expression or is an empty set.");
            return false;
        }
        
        MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) node.getAncestorOfCategory(
                OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        
        IHierarchy calcHierarchy = null;
        
        if (calcDef != null)
        {
            calcHierarchy = calcDef.getHierarchy();
        }
        
        // The null check comes first, so calcHierarchy is only dereferenced when a definition was
        // found.
        boolean calcDefIsCalculatedMeasure = 
            (calcDef != null) && calcHierarchy.getDimension().isMeasuresDimension();

        if (calcDefIsCalculatedMeasure)
        {        
            IHierarchy hiera = ((AbstractMDXNode) node.getChild(1)).getHierarchyInfo().getProjectedHierarchy(0);
            MDXHierInfo contextHiInfo = node.getContextHierarchyInfo();
            
            // Case where the hierarchy of the scope set is already projected
            if (contextHiInfo.projectsHierarchy(hiera))
            {
                reason.append("The hierarchy of the scope set is projected.");
                return false;
            }
            
            List<MDXCalculatedMemberReference> refs = calcDef.getCalcMemberRefs();
            // More than one reference is treated as an internal error rather than a failed
            // condition.
            if (refs.size() != 1)
            {
                node.throwInternalError("Generated multiple references to a context dependant calculation");
            }
            
            // No propagation when the reference is inside a summary or cube slicer node
            if ((refs.get(0).getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) != null) ||
                (refs.get(0).getAncestorOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) != null))
            {
                reason.append("The property is in a summary.");
                return false;
            }
            
            reason.append("The target CogMDXProperties has a second child node which is a set.");
            return true;
        }
        
        // Outside a calculated measure the condition fails even though the set checks above
        // passed.
        reason.append("The target MDXProperties has a second child node which is a set.");
        return false;
    }
}
