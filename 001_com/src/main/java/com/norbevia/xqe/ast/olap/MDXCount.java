package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/** This class represents the Count function in OLAP context. */

public final class MDXCount extends AbstractMDXNumericValueFunction {

    /** Count with Head suppression property. */
    protected final static String PROPERTY_HEAD_SUPPRESSION =
        "isHeadSuppression";

    /** Name of Boolean property to include empty tuples in the counting. */
    public final static String PROP_BOOLEAN_INCLUDE_EMPTY = "includeEmpty";

    /** Constructor. */
    public MDXCount() {

        // default to including empty tuples in the counting
        setPropertyValue (PROP_BOOLEAN_INCLUDE_EMPTY, true);
    }   // constructor


    // methods from interface IXQEQueryNode

    /**
       Get the XQE-specific node type identifier ...
    */
    public int getType() { return OLAPNodeTypeEnum.MDX_COUNT; }   // getType


    /**
       Check to see if this node is of a certain node category.
       <P>
       See @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory
    */
    public boolean isOfCategory(int searchCategory) {

        // going through the query node sub-type category
        if (searchCategory == OLAPNodeTypeEnum.MDX_COUNT)
            return true;

        return super.isOfCategory(searchCategory);
    }   // isOfCategory


    /**
       Set whether or not empty tuples should be included in the count.

       @param includeEmpty Include empty tuples in the count.
    */
    public void setIncludeEmpty(boolean includeEmpty) {
        setPropertyValue (PROP_BOOLEAN_INCLUDE_EMPTY, includeEmpty);
    }   // setIncludeEmpty


    /**
       Returns whether or not empty tuples should be included in the count.
       @return include Include empty tuples in the count.
    */
    public boolean includeEmpty() {

        // The constructor stores the flag, so null here only follows a property being removed or
        // overwritten, and that is reported as an internal error.
        Boolean includeEmpty = (Boolean)
            getPropertyValue (PROP_BOOLEAN_INCLUDE_EMPTY);

        if (includeEmpty == null) {
            throwInternalError ("Include empty flag is missing.");
        }   // if

        return includeEmpty;
    }   // includeEmpty


    // methods from interface IXQEXMLQuery

    /**
       Dumps this IXQEXMLObject in native query XML format.

       @param target Trace object that will be caled to dump the query.
    */
    public void dumpFormattedXMLQuery(XQETrace target) {

        target.beginElement ("apply", -1);

        if ( getCachingId() != 0 )
            target.attribute("id", getCachingId());

        target.beginElement ("count", -1);
        target.endElement();

        // just dump child
        getChild(0).dumpFormattedXMLQuery (target);

        target.beginElement ("cn", -1);
        target.attribute ("type", "xsd:boolean");

        // The flag is written as an xsd:boolean constant after the operand, so the dump reads
        // apply(count, operand, flag).
        if (includeEmpty())
            target.data ("true");
        else
            target.data ("false");

        target.endElement();

        target.endElement();
    }   // dumpFormattedXMLQuery


    /**
       writeFormattedText()
    */
    public void writeFormattedText(StringBuilder buf) {

        // output constructs ...
        buf.append("COUNT");
        buf.append("(");

        getChild(0).writeFormattedText(buf);

        buf.append(", ");
        // The flag is always written out, even at its default, so the text form never depends on
        // an implicit default.
        if ( includeEmpty() )
            buf.append("INCLUDEEMPTY");
        else
            buf.append("EXCLUDEEMPTY");

        buf.append(")");

    }   // writeFormattedText


    // AbstractMDXNode overrides ...

    /**
       Get the minimum number of children allowed by this node.
    */
    public int getMinimumNumberChildren() {
        return 1;
    }   // getMinimumNumberChildren


    /**
       getRequiredCategoriesForChildAtIndex() is used to dynamically
       determine what equivalence classes of child operand types (for any
       child position) a particular node can support.

       @param positionOfChild Index position of the child in question.
       @return An array (int[]) of operand types.
    */
    public int[] getRequiredCategoriesForChildAtIndex(int positionOfChild) {

        int[] resultTypes;

        switch (positionOfChild) {

            case 0:
                resultTypes = new int[] {
                    OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
                break;

            default:
                resultTypes = new int[0];
                break;

        }   // switch

        return resultTypes;
    }   // getRequiredCategoriesForChildAtIndex


    /**
       Adds a member to the context of the node.
       <P>
       @param factory Node factory used to create new nodes for compensation.
       @param contextHierarchy Hierarchy where the member
       is to be added to the context.
       @param newMember Member to be added to the context.
       @param replaceUnresolvedCurrentMemberRefs Passed on to the base class.
       @param contextBoundary Ancestor boundary of the context.
    */
    protected void addMemberToContext(
        IXQENodeFactory factory,
        IHierarchy contextHierarchy,
        AbstractMDXMember newMember,
        boolean replaceUnresolvedCurrentMemberRefs,
        AbstractMDXNode contextBoundary) {

        super.addMemberToContext (
            factory, contextHierarchy, newMember,
            replaceUnresolvedCurrentMemberRefs, contextBoundary);

        // Including empty tuples makes the count independent of the context member, so nothing
        // needs to be compensated.
        if (includeEmpty())
            return;

        MDXHierInfo countPropHierInfo =
            ((AbstractMDXNode)getChild(0)).getHierarchyInfo();

        if (countPropHierInfo.projectsHierarchy (contextHierarchy)) {
            // no compensation required when the operand projects the hierarchy
            return;
        }      

        // Count with excludeEmpty on hierarchies not projected by the operand
        // needs the member in its context, unless the parent context
        // already introduces the hierarchy
        if (getParent() != null && contextBoundary != this) {
            // Only a set parent (category 1001) can give the context of this node; any other
            // parent fails planning.
            if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                throw new XQERuntimeException (
                    XQEMessageKeys.PLN_PlanFailed);
            }   // if

            MDXHierInfo contextHierInfo =
                ((AbstractMDXNode)getParent()).getContextHierarchyInfoForChild(
                    this, contextBoundary);
            // Returning here keeps the same member from being added twice when the parent context
            // already carries the hierarchy.
            if (contextHierInfo.projectsHierarchy(contextHierarchy)) {
                // the Parent already introduces the context
                return;
            }
        }
        
 
        // compensate by CJ'ing countSet and the contextMember
        
        // create CrossJoin
        MDXCrossjoin cjNode = (MDXCrossjoin)
            factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);

        // replace countSet node with CJ Node
        
        getChild(0).insertParent(cjNode);
        
        // get Member node copy
        IXQEQueryNode contextMember = factory.deepCopyNode (newMember);
        
        // form new SetNode
        MDXSet contextSet = (MDXSet) factory.createNode (OLAPNodeTypeEnum.MDX_SET);
        // The copied member is wrapped in a set so it fits as a set operand of the crossjoin,
        // which now holds the old operand first and this set second.
        contextSet.addChild (contextMember);

        // add as child of CJ
        cjNode.addChild (contextSet);
        
    }   // addMemberToContext


    /**
       Return whether the value in the context of this node, when evaluated,
       could be dependent on any member across the given hierarchy.
       <P>
       See @link AbstractMDXValueExpression#isContextDependent
       <P>
       @param hierarchyToCheck Hierarchy to check across.
       @param contextBoundary Ancestor boundary of the value in context.
       @return Whether the value could be dependent.
    */
    protected boolean isContextDependent(
        IHierarchy hierarchyToCheck, AbstractMDXNode contextBoundary) {

        // validate the operand
        throwOnInvalidChildCategories();

        if (super.isContextDependent(hierarchyToCheck, contextBoundary))
            return true;

        // With empty tuples included, only the base class decides dependence; the checks below
        // apply to excluded empties only.
        if (includeEmpty())
            return false;

        // if IncludeEmpty is FALSE, then the count depends on the context
        // of every hierarchy that is neither projected by the operand
        // nor introduced by the parent context
        MDXHierInfo countSetHierInfo =
            ((AbstractMDXSet)getChild(0)).getHierarchyInfo();

        if (countSetHierInfo.projectsHierarchy (hierarchyToCheck)) {
            // the operand projects the hierarchy
            return false;
        }
                  
        // At the boundary no outer context can supply the hierarchy, so the count stays dependent
        // on it.
        if (contextBoundary == this)  // we are at the boundary
            return true;
        
        // Without a parent no outer context can supply the hierarchy, so the count stays dependent
        // on it. A parent that is not a set adds no outer context, and the answer is "not dependent".
        if (getParent() == null)
            return true;
        if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            return false;
        
        // add the context introduced by the parent
        countSetHierInfo.unionHierInfo(
            ((AbstractMDXNode)getParent()).getContextHierarchyInfoForChild(
                this, contextBoundary));


        // The hierarchy is still open after joining the operand with the parent context, so empty
        // suppression depends on it.
        if (!countSetHierInfo.projectsHierarchy (hierarchyToCheck)) {          
            return true;
        } 
        else {
            return false;
        }

    }   // isContextDependent


    /**
       Return whether the value in the context of this node, when evaluated,
       could be dependent on its context.
       <P>
       See @link AbstractMDXValueExpression#isContextDependent
       <P>
       @param contextBoundary Ancestor boundary of the value in context.
       @return Whether the value could be dependent.
    */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary) {

        // validate the operand
        throwOnInvalidChildCategories();

        // Only a count that includes empties with a context-free base can be called independent;
        // every other case answers true.
        if (!super.isContextDependent(contextBoundary)) {
            if (includeEmpty())
                return false;
        } 

        // be conservative ...
        return true;
    }   // isContextDependent


    /**
       Returns the names of the syntactic properties.

       @return Properties.
    */
    public String[] getSyntaxProperties() {

        // Only the include-empty flag is syntactic; head suppression is not listed.
        return new String[] {PROP_BOOLEAN_INCLUDE_EMPTY};
    }   // getSyntaxProperties


    /**
       Determine the MDX hiearchy info for all
       expressions that are context dependent on the node.
       <P>
       @param contextAncestor Filtering criteria when traversing the
       MQT up to the leaves. The gathering of MDX hierarchy info
       stops at this ancestor boundary.
       @return Set of MDX expression hierarchy info for all expressions.
    */
    public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo (
        AbstractMDXNode contextAncestor) {

        Set<MDXHierInfo> expressionHierInfoSet =
            super.getContextDependentValueExpressionHierarchyInfo (
                contextAncestor);

        // if IncludeEmpty is FALSE then MDXCount places context
        // on all hierarchies projected by the child node
        if (!includeEmpty()) {
            
            // Excluding empties makes each hierarchy of the operand part of the context, so the
            // operand info is added to the set.
            AbstractMDXValueExpression.getContextDependentValueExprHierInfoFromChild(
                this, contextAncestor, (AbstractMDXNode)getChild(0),
                expressionHierInfoSet);
            
        }
        return expressionHierInfoSet;
    }   // getContextDependentValueExpressionHierarchyInfo


    /**
       Determine the MDX level info for all
       expressions that are context dependent on the node.
       <P>
       @param contextAncestor Filtering criteria when traversing the
       MQT up to the leaves. The gathering of MDX level info
       stops at this ancestor boundary.
       @param expressionLevelInfoSet Set of MDX expression level info for all
       context dependent expressions.
       @param positionedHierarchy Level information is required for
       this dynamic hierarchy. This can be null in which case, level
       information for all hierarchies is required.
    */
    public void getContextDependentValueExpressionLevelInfo(
        AbstractMDXNode contextAncestor,
        Set<MDXLevelInfo> expressionLevelInfoSet,
        IHierarchy positionedHierarchy) {

        
        super.getContextDependentValueExpressionLevelInfo (
            contextAncestor, expressionLevelInfoSet, positionedHierarchy);
        
        if (!includeEmpty()) {
            // if IncludeEmpty is FALSE then MDXCount places context
            // on all hierarchies projected by the child node
            
            MDXLevelInfo operandLevelInfo = ((AbstractMDXSet) getChild(0))
                .getLevelInfo(positionedHierarchy);
            
            // for all hierarchies, or when the operand returns no level info,
            // add the hierarchies introduced by the parent context
            if (positionedHierarchy == null || operandLevelInfo.isEmpty()) {

                // The parent is cast without a null check, so this path expects a parent whenever
                // empties are excluded.
                MDXLevelInfo contextAncestorLevelInfo = 
                    ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(
                        this, contextAncestor, positionedHierarchy);              
                operandLevelInfo.appendNewProjectedHierarchies(
                    contextAncestorLevelInfo);               
            }
            
            // add the operand level in context ...
            expressionLevelInfoSet.add (operandLevelInfo); 
        }   // if

    }   // getContextDependentValueExpressionLevelInfo


    /**
       Return whether the expression value could be 0
       <P>
       See @link AbstractMDXValueExpression#couldResolveToZero
       <P>
       @return Whether the value could be 0.
    */
    public boolean couldResolveToZero() {

        // validate the operand
        throwOnInvalidChildCategories();


        // Count could return 0 ...
        if (includeEmpty() && !((AbstractMDXSet)getChild(0)).
            couldResolveToEmptySet (true, false, true)) {
            // Zero is ruled out only when empties are counted and the operand can never be empty;
            // every other case may give zero.
            return false;
        }

        return true;
    }   // couldResolveToZero


    public boolean getHeadSuppression() {
        // An unset head-suppression property reads as false.
        Boolean bool = getBooleanPropertyValue(PROPERTY_HEAD_SUPPRESSION);
        if (bool != null)
           return bool.booleanValue();
        else
           return false;
    }   // getHeadSuppression


    public void setHeadSuppression(boolean bool) {
        // Stored as a Boolean object, the form the getter reads back.
        setPropertyValue(PROPERTY_HEAD_SUPPRESSION, new Boolean(bool));
    }   // setHeadSuppression

}   // MDXCount
