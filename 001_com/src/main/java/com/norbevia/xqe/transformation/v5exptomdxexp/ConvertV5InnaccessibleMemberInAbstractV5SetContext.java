package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InaccessibleMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertV5InaccessibleMemberInAbstractV5SetContext exchanges a
 * V5 InaccessibleMember node in an AbstractV5Set context for a
 * CogMDXEmptySet node, or detaches it where its ancestor keeps
 * other children.
 */
public class ConvertV5InnaccessibleMemberInAbstractV5SetContext extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructs an
     * <code> ConvertV5InnaccessibleMemberInAbstractV5SetContext  </code>
     * object and intializes its data members.
     */

    public ConvertV5InnaccessibleMemberInAbstractV5SetContext(
    ) {
        mName = "Convert V5InaccessibleMember node's AbstractV5Set " + 
                "parent into a CogMDXEmptySet node.";
        mPassNumbers = new int [] {3}; 
        mTypes = new int [] {V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER};
    }

    /**
     * exchange an V5 InaccessibleMember node's AbstractV5Set parent
     * for a CogMDXEmptySet node
     * 
     * @param node A V5 InaccessibleMember node.
     * @param environment The current planning environment information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ) {
        V5InaccessibleMember inaccessibleMember = 
            (V5InaccessibleMember) node;
        
        IXQEQueryNode[] contextAncestor = new IXQEQueryNode[1];

        // Set ancestor to the first ancestor node that has its own
        // category: starting at the parent, search up the tree's
        // ancestors to find one that has its own category; test the
        // category variable---because it has the correct category for
        // the node (search stopped when category found)
        
        int category = getNodeContext(inaccessibleMember,
        		contextAncestor);
        IXQEQueryNode ancestor = contextAncestor[0];

        // For these container types, an ancestor with more than one child can simply lose the
        // member; with one child or less it would become empty, so an empty set is used instead.
        int[] types = new int [] {V5ExpNodeTypeEnum.V5_EXP_SET_FCN,
                V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN,
                V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN};
        // Ancestors of these types with other children simply drop
        // the inaccessible member.
        if (!(ancestor.isOfTypes(types)) || (ancestor.getNumberChildren() <= 1)) {
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            AbstractMDXSet emptySet =
                (AbstractMDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
                // The member's first child is moved into the empty set, so the member must have at
                // least one child.
                emptySet.addChild(inaccessibleMember.detachChild(0));
            // For category 201122 the whole ancestor is replaced; for the other set contexts only
            // the member is swapped in place within the ancestor.
            if (category == V5ExpNodeTypeEnum.V5_ABSTRACT_SET) {
                ancestor.getParent().exchangeChildNode(ancestor,
                                                   emptySet);
            } else {
            	inaccessibleMember.getParent().exchangeChildNode(inaccessibleMember, emptySet);
            }
        }  else {
        	inaccessibleMember.detach();
        }
    }

    /**
     * Ensure node condition: Determine whether the nearest categorized
     * ancestor of the V5 InaccessibleMember node puts it in an
     * AbstractV5Set context.
     *  
     * @param node The V5 InaccessibleMember node.
     * @param environment The current planning environment information.
     * @return Returns <code>true</code> if node is within context of
     * an AbstractV5Set; Returns <code>false</code>
     * otherwise.
     */
    public boolean passesNodeCondition(
    IXQEQueryNode node,
    PlanningEnvironment environment
    ) {
        XQETrace trace = environment.getTrace();

        V5InaccessibleMember inaccessibleMember =
            (V5InaccessibleMember) node;

        IXQEQueryNode[] contextAncestor = new IXQEQueryNode[1];

        // Set ancestor to the first ancestor node that has its own
        // category: starting at the parent, search up the tree's
        // ancestors to find one that has its own category; test the
        // category variable---because it has the correct category for
        // the node (search stopped when category found)
        
        int category = getNodeContext(inaccessibleMember,
                contextAncestor);
        IXQEQueryNode ancestor = contextAncestor[0];

        // The categories accepted here are exactly those rejected by the boolean and value
        // variants, so at most one of the three transformations applies to a given member.
        switch(category) {

        case OLAPNodeTypeEnum.COGMDX_SLICER:
        case V5NodeTypeEnum.DATAITEMREF:
        case V5NodeTypeEnum.VALUESET:
        case V5ExpNodeTypeEnum.V5_ABSTRACT_SET:
                // In this context the transformation can be applied
            traceNodeCondition(true, 
                               "The V5InaccessibleMember is in " +
                               "AbstractV5Set context.", 
                               trace);
            return true;
        case V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION:
        case V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR:
            traceNodeCondition(false, 
                               "The V5InaccessibleMember is not in " +
                               "AbstractV5Set context.", 
                               trace);
                return false;
            default:
                // ancestor should be of category, otherwise, write fail msg 
                node.throwInternalError(
                    "V5InaccessibleMember ancestor: " + ancestor.getClass().getName());
                return false;
        }
    }

    /**
     * Zero marks no match; none of the category codes getCategory returns is zero, so the search
     * loop can use it as its continue condition.
     */
    final static private int UNKNOWN_CATEGORY = 0;
    
    /**
     * Returns the context category of the given node, or
     * <code>UNKNOWN_CATEGORY</code> if it has none.
     * @param targetNode An <code>IXQEQueryNode</code> object.
     * @return Returns the category 
     * 
     */
    public static int getCategory(
            IXQEQueryNode targetNode
            ){
        int category = UNKNOWN_CATEGORY;
        
        // The checks run in a fixed order, so a node matching several tests takes the first;
        // moving a branch changes which context wins.
        if (targetNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)){
            category = V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION;
        }else if (targetNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)){
            category = V5ExpNodeTypeEnum.V5_ABSTRACT_SET;
        }else if (targetNode.getType() == V5NodeTypeEnum.VALUESET){
            category = V5NodeTypeEnum.VALUESET;
        }else if (targetNode.getType() == V5NodeTypeEnum.DATAITEMREF){
            category = V5NodeTypeEnum.DATAITEMREF;
        }else if (targetNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)){
            category = V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR;
        }else if (targetNode.getType() == OLAPNodeTypeEnum.COGMDX_SLICER){
            category = OLAPNodeTypeEnum.COGMDX_SLICER;
        }
        
        return category;
    }
    
    /**
     * Supports finding the ancestor node and category for the 
     * context of a given node.
     * @param targetNode An <code>IXQEQueryNode</code> object.
     * @param contextAncestor An <code>IXQEQueryNode</code> object.
     * @return Returns the category of the ancestor node setting contextAncestor[0];
     * caller facilitates return of ancestor by setting 1st element of array[1]; 
     * 
     */
    public static int getNodeContext(
            IXQEQueryNode targetNode,
            IXQEQueryNode[] contextAncestor
    )
    {
        int category = UNKNOWN_CATEGORY;
        // The search starts at the parent; the target node itself is never classified.
        IXQEQueryNode ancestor = targetNode.getParent();
        category = getCategory(ancestor);

        while (category == UNKNOWN_CATEGORY){
            ancestor = ancestor.getParent();
            // Reaching the root without a match breaks with a null ancestor and UNKNOWN_CATEGORY.
            if (ancestor == null){
                break;
            }else {
                category = getCategory(ancestor);
            }
        }
        
        // Callers pass a one-element array to receive the ancestor as a second return value.
        contextAncestor[0] = ancestor;

        return category;
    }

}
