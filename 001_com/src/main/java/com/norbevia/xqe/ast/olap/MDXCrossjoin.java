package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This class represents the Crossjoin function in OLAP context. */

public final class MDXCrossjoin extends AbstractMDXSetOperator {


    // methods from interface IXQEQueryNode

    /**
       Get the XQE-specific node type identifier ...
    */
    public int getType() { return OLAPNodeTypeEnum.MDX_CROSSJOIN; }   // getType


    /**
       Checks to see if this node is of a certain node category.
       <P>
       See @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory
    */
    public boolean isOfCategory(int searchCategory) {

        // going through the query node sub-type category
        if (searchCategory == OLAPNodeTypeEnum.MDX_CROSSJOIN)
            return true;

        return super.isOfCategory(searchCategory);
    }   // isOfCategory


    /**
       Get the name associated with the MDX function/operator/construct
       represented by the node...
    */
    public String getMDXTextName() {
        return "CROSSJOIN";
    }   // getMDXTextName


    // methods from interface IXQEXMLQuery

    /**
       Dumps this IXQEXMLObject in native query XML format.

       @param target Trace object that will be caled to dump the query.
    */
    public void dumpFormattedXMLQuery(XQETrace target) {

        target.beginElement ("apply", -1);

        if ( getCachingId() != 0 )
            target.attribute("id", getCachingId());

        target.beginElement ("crossJoinSet", -1);
        target.endElement();

        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            childIterator.next().dumpFormattedXMLQuery (target);
        }

        target.endElement();

    }   // dumpFormattedXMLQuery


    // AbstractMDXNode overrides ...

    /**
       Get the minimum number of children allowed by this node.
    */
    public int getMinimumNumberChildren() {
        return 2;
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
                // fall-thru
            case 1:
                // Both operands must be sets, category 1021.
                resultTypes = new int[] {
                    OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
                break;

            default:
                resultTypes = new int[0];

        }   // switch

        return resultTypes;
    }   // getRequiredCategoriesForChildAtIndex


    /**
       Get the hierarchy info for the MDX expression represented by this node.
       <P>
       This method combines the hierarchy info of both child operands.
       If the operands for this node are not valid, this function will
       throw an exception.
       <P>
       @return MDXHierInfo Object representing the hier info for this node.
    */
    public MDXHierInfo getHierarchyInfo() {

        throwOnInvalidChildCategories();

        // get operand hierarchy info ...
        MDXHierInfo op1Info =
            ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
        MDXHierInfo op2Info =
            ((AbstractMDXSet)getChild(1)).getHierarchyInfo();

        // A crossjoin with an operand that projects no hierarchy projects none either, so the list
        // is cleared, not merged.
        if ( op1Info.getNumProjectedHierarchies() != 0 &&
             op2Info.getNumProjectedHierarchies() != 0) {

            // both child operands project hierarchies, add the two lists ..
            op1Info.appendProjectedHierarchies (op2Info);

        } else {

            // clear the list if either operand projects nothing
            op1Info.clearProjectedHierarchies();

        }   // if

        // The first operand's info object is changed in place and returned.
        return op1Info;
    }   // getHierarchyInfo


    /**
       Get the level info for the MDX expression represented by this node.
       <P>
       @param positionedHierarchy Level info is bound to this hierarchy.
       If set to null, level info is needed for all hierarchies.
       @return MDXLevelInfo Object containing level info.
    */
    protected MDXLevelInfo getLevelInfo(IHierarchy positionedHierarchy) {

        throwOnInvalidChildCategories();

        // get first operand level info ...
        MDXLevelInfo op1Info =
            ((AbstractMDXSet)getChild(0)).getLevelInfo (positionedHierarchy);

        // the positioned hierarchy is projected by the left branch
        if ((positionedHierarchy != null) &&
            op1Info.getHierarchyInfo().projectsHierarchy (positionedHierarchy)) {
            // When the left operand already projects the positioned hierarchy, the right one is
            // never asked.
            return op1Info;
        }   // if

        // get second operand ...
        MDXLevelInfo op2Info =
            ((AbstractMDXSet)getChild(1)).getLevelInfo (positionedHierarchy);

        // protection against an operand without projected hierarchies ...
        if ( (null == positionedHierarchy) &&
            (op1Info.getHierarchyInfo().getNumProjectedHierarchies() == 0 ||
             op2Info.getHierarchyInfo().getNumProjectedHierarchies() == 0) ) {

            // Merging all hierarchies makes no sense when one side projects none, so planning
            // stops.
            throw new XQERuntimeException (XQEMessageKeys.PLN_PlanFailed);

        }   // if

        // finally we can append the projected hierarchies ...
        op1Info.appendProjectedHierarchies (op2Info);

        return op1Info;
    }   // getLevelInfo


    /**
       Get the level info in the value context of the given child. If the
       sibling of the child projects the positioned hierarchy, its level info
       is returned; otherwise the context level info of the parent is used.

       @param child Get info for this child node.
       @param contextAncestor Do not look for context beyond this ancestor.
       @param positionedHierarchy Level info is bound to this hierarchy.
       If set to null, level info is needed for all hierarchies.
       @return MDXLevelInfo Object containing level info.
    */
    protected MDXLevelInfo getValueContextLevelInfoForChild(
        AbstractMDXNode child, AbstractMDXNode contextAncestor,
        IHierarchy positionedHierarchy) {

        if ( !validateChildCategories() || !isParentOf(child) ) {
            throwInternalError ("Query could not be planned.");
        }   // if
        // With no parent, the context search may only stop at this node, or have no bound at all.
        if ( (getParent() == null) && (contextAncestor != null) && 
            !(this == contextAncestor) ) {
            throwInternalError ("Query could not be planned.");
        }   // if
        
        MDXLevelInfo childContextLevelInfo;
        // position of the sibling of the child
        int posSib = (getNumberChildren() - getPositionOfChild(child) - 1);
        MDXLevelInfo siblingLevelInfo = 
            ((AbstractMDXSet)getChild(posSib)).getLevelInfo( 
                positionedHierarchy);
        
        // A sibling that projects the positioned hierarchy fixes that hierarchy for each tuple of
        // the child, so its level is the context.
        if (positionedHierarchy != null && 
            siblingLevelInfo.getHierarchyInfo().projectsHierarchy(positionedHierarchy)){
            // the sibling projects the PH, return the context hierarchy      
            return siblingLevelInfo;
        }
         
        // retrieve context related to this node
        if (getParent() != null && 
            !(getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))) {
            throw new XQERuntimeException (XQEMessageKeys.PLN_PlanFailed);
        }  
        // At the root or at the boundary the context starts empty.
        if (getParent() == null || (this == contextAncestor)) {
            childContextLevelInfo = new MDXLevelInfo();
        } 
        else {
     
            childContextLevelInfo = ((AbstractMDXNode)getParent()).
                getContextLevelInfoForChild(this, contextAncestor, 
                    positionedHierarchy);
                    
            // For all hierarchies the sibling's projections replace those of the parent, as the
            // sibling binds them for each tuple.
            if (positionedHierarchy == null) {
                // replace the projected hierarchies with those of the sibling
                childContextLevelInfo.replaceProjectedHierarchies(siblingLevelInfo);            
            }
        }   
        
        return childContextLevelInfo;

    }   // getValueContextLevelInfoForChild
    

    /**
       Gets the calculated members in the value context of the given child:
       those of the parent context plus those projected by the sibling.

       @param child Get info for this child node.
       @param contextAncestor Do not look for calculated members beyond this
       ancestor.
    */
    protected List<MDXCalculatedMemberReference>getCalculatedMembersInValueContextForChild(
        AbstractMDXNode child,AbstractMDXNode contextAncestor){

        if ( !validateChildCategories() || !isParentOf(child) ) {
            throwInternalError ("Query could not be planned.");
        }  
        if ( (getParent() == null) && (contextAncestor != null) && 
            !(this == contextAncestor) ) {
            throwInternalError ("Query could not be planned.");
        }   
               
        // position of the sibling of the child
        int posSib = (getNumberChildren() - getPositionOfChild(child) - 1);   

        List<MDXCalculatedMemberReference> cmProjected = 
            ((AbstractMDXSet)getChild(posSib)).
                getProjectedCalculatedMembers();
         
        List<MDXCalculatedMemberReference> cmInContext;

        if (getParent() != null && this != contextAncestor) {
            if ( (getParent() != null) && 
                !(getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) ) {
                throw new XQERuntimeException (XQEMessageKeys.PLN_PlanFailed);
            }
            cmInContext = 
                ((AbstractMDXNode)getParent()).
                    getCalculatedMembersInValueContextForChild(
                        this, contextAncestor);
        }
        else {
            // set empty cm context
            cmInContext = new ArrayList<MDXCalculatedMemberReference>();
        }

        // The sibling's calculated members are added after those of the parent context, and
        // duplicates are kept.
        cmInContext.addAll(cmProjected);  
          
        return cmInContext;
    }
    
    
     /**
        Return true if the set could project duplicates
        <P>
        See @link AbstractMDXSet#projectsDuplicates
        <P>
        @return True if the set could project duplicates.
    */
    public boolean projectsDuplicates() {

        throwOnInvalidChildCategories();

        // CJ could project duplicates if any of it's children does ...
        if ( ((AbstractMDXSet)getChild(0)).projectsDuplicates() || 
             ((AbstractMDXSet)getChild(1)).projectsDuplicates() ) {
            
            return true;
            
        }

        return false;
    }   // projectsDuplicates
    
    
    /**
        Return true if the set is hierarchized
        <P>
        See @link AbstractMDXSet#isHierarchized
        <P>
        @return True if the set is hierarchized
    */
    public boolean isHierarchized() {
        
        throwOnInvalidChildCategories();
        
        // CJ.isHierarchized is true if the inputs are hierarchized
       
        if ( ((AbstractMDXSet)getChild(0)).isHierarchized() && 
             ((AbstractMDXSet)getChild(1)).isHierarchized() ) {         
            
            // Two hierarchized inputs give a hierarchized crossjoin, since the left operand orders
            // the outer loop.
            return true;
            
        }
        else {           
            // a set of at most one tuple is trivially hierarchized
            return (projectsAtMostOneTuple());
        }  
    }   // isHierarchized

   
    /**
        Return true if the set projects at most one tuple.
    */

    public boolean projectsAtMostOneTuple(){
        throwOnInvalidChildCategories();
        
        // CJ projectsAtMostOneTuple if both children projectsAtMostOneTuple
        if (((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple() && 
            ((AbstractMDXSet)getChild(1)).projectsAtMostOneTuple()) {
            
            // One side with at most one tuple does not bound the product on its own; this answers
            // yes only when both sides have at most one.
            return true;
            
        }

        return false;


    }
    /**
        Return whether the set is empty
        <P>
        See @link AbstractMDXSet#isEmpty
        <P>
        @return True if the set is empty
    */
    public boolean isEmpty(){
    
        throwOnInvalidChildCategories();
        
        // CJ is empty if either child is empty
        if (((AbstractMDXSet)getChild(0)).isEmpty() || 
            ((AbstractMDXSet)getChild(1)).isEmpty()) {
            
            // A crossjoin is the product of its operands, so an empty operand makes it empty.
            return true;
            
        }

        return false;

    }
    


   /**
        Return whether the set can project an empty set.
        <P>
        See @link AbstractMDXSet#couldResolveToEmptySet
        <P>
        @param ignoreTags Ignores the mask-state of the node (e.g. optimization).
        @param ignoreRaggedUnbalanced Ignores the ragged/unbalanced state of
        the enclosing dimension of the node.
        @param ignoreNonEmpty Ignores the non_empty function considerations.
        @return True if the set can project an empty set.
    */
    public boolean couldResolveToEmptySet(
        boolean ignoreTags, boolean ignoreRaggedUnbalanced,
        boolean ignoreNonEmpty) {

        throwOnInvalidChildCategories();

        if (((AbstractMDXSet)getChild (0)).couldResolveToEmptySet(
            ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty) ||
            ((AbstractMDXSet)getChild (1)).couldResolveToEmptySet(
                ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty)) {
            return true;
        }

        // With both operands non-empty, the provider-specific rule still decides whether the
        // result could be empty.
        return couldResolveToEmptySetForProvider (ignoreNonEmpty);
    }  // couldResolveToEmptySet
    
    /**
    
     Return number of projected tuples 
     <P>
     See @link AbstractMDXSet#getNumberOfProjectedTuples
     <P>
     @return number of projected tuples or -1
    */
    
    public int getNumberOfProjectedTuples(){
    
         // ask Child1
        int childTupleCount1 =
            ((AbstractMDXSet)getChild(0)).getNumberOfProjectedTuples();
        // -1 means the count is unknown, and it carries through to the product.
        if (childTupleCount1 == -1) {
            return -1;
        }
            
        // ask Child2
        int childTupleCount2 =
            ((AbstractMDXSet)getChild(1)).getNumberOfProjectedTuples();
        if (childTupleCount2 == -1) {
            return -1;
        }
            
        // The count is the product, for example 3 and 4 tuples give 12; the int product is not
        // checked for overflow.
        return childTupleCount1*childTupleCount2;
        
    
    }
    
    /**
       Returns whether the expression cannot be replaced by something 
       that has the effect of the hierarchize(); true if any child
       is not replaceable.
       <P>
       See @link AbstractMDXSet#isNotReplaceableWithHierarchize()
       <P>
       @return Whether the set is not replaceable with hierarchize.
    */           
     public boolean isNotReplaceableWithHierarchize(){
         boolean status = false;
         int index = 0;

         throwOnInvalidChildCategories();
         

         // This stops at the first child that cannot be replaced.
         while(index < getNumberChildren() && !status ){
          status = ((AbstractMDXSet)getChild(index)).
                isNotReplaceableWithHierarchize();
          index++;
         }  

         return status;
                           
    }//  isNotReplaceableWithHierarchize
   
      
    /**
    * Returns whether the two nodes are intersecting projected descendants.
    *
    * @param node1 Requesting Node.
    * @param node2 Requesting Node.
    */
    public boolean areIntersectingProjDescendants(
        AbstractMDXNode node1, AbstractMDXNode node2){
    
       return areIntersecProjDescForTwoIntersercChildren(node1, node2);
        
    }
    
    
    /**
     * Appends the calculated members projected by both children.
     */
        protected void appendProjectedCalculatedMembers(
        List<MDXCalculatedMemberReference> calcMembers) {
        AbstractMDXSet child1= (AbstractMDXSet)getChild(0);
        AbstractMDXSet child2= (AbstractMDXSet)getChild(1);
        child1.appendProjectedCalculatedMembers(calcMembers);
        child2.appendProjectedCalculatedMembers(calcMembers);
    }
    
   

    /**
       Not supported for this node; always raises an internal error.
       <P>
       See @link IMDXMember#isRaggedUnbalancedCompensationNeeded
       <P>
       @return Flag to perform non-dummy compensation fix.
    */            
    public boolean isRaggedUnbalancedCompensationApplicable() {

         // Reaching this method at all is an internal error; the return is never reached.
         throwInternalError ("Unexpected use of this method.");
        return false;
    }   // isRaggedUnbalancedCompensationApplicable
    
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
        // Only set children are combined, starting from an unknown estimate, so that unknown is
        // folded into every step.
        IXQEQueryNode[] children = getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
        for(IXQEQueryNode c : children) {
            MDXOOMInfo r  = ((AbstractMDXNode)c).computeOOM(context);
            ret = MDXOOMInfo.crossjoinSet(ret, r, false);
        }
        return ret;
    }
    
    
}   // MDXCrossjoin
