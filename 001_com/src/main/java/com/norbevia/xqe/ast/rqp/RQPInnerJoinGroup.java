package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An AST class node for storing information about a group of inner joins
 * and the entities joined by them.
 */
public class RQPInnerJoinGroup extends RQPNode {
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPINNERJOINGROUP;
	}
	
	public List<IMetadata> getJoinPath() {
		// The live lists are returned, so callers' changes alter this group.
		return innerJoins;
	}
	
	public List<IMetadata> getEntities() {
		return entities;
	}
	
	public void setJoinPath(List<IMetadata> joinPath) {
		this.innerJoins = joinPath;
	}
	
	public void setValue(int v) {
		value = v;
	}
	
	public int getValue() {
		return value;
	}
	
	// child groups are kept apart from the AST children.
	public void addChildGroup(RQPInnerJoinGroup childGroup) {
		childrenGroup.add(childGroup);
	}
	
	public void removeChildGroup(RQPInnerJoinGroup childGroup) {
		childrenGroup.remove(childGroup);
	}
	
	public List<RQPInnerJoinGroup> getChildrenGroup() {
		return childrenGroup;
	}
	
	public RQPInnerJoinGroup getParentGroup() {
		return parentGroup;
	}
	
	public void setParentGroup(RQPInnerJoinGroup parent) {
		parentGroup = parent;
	}
	
	// the relationship that joins to the parent group
	public void setJoinToParent(IRelationship relationShip) {
		joinToParent = relationShip;
	}
	
	public IRelationship getJoinToParent() {
		return joinToParent;
	}
	
	// the top join node of the subtree generated for this group
	public void setTopJoinNode(IXQEQueryNode joinNode) {
		topJoinNode = joinNode;
	}
	
	public IXQEQueryNode getTopJoinNode() {
		return topJoinNode;
	}
	
	// set/get/delete position information.
	// it tells which side of the parent the subtree of the join appears.
	public void setPos(IRelationship join, Position p) {
		pos.put(join, p);
	}
	
	public Position getPos(IRelationship join) {
		return pos.get(join);
	}
	
	public void deletePos(IRelationship join) {
		pos.remove(join);
	}
	
    // traverse the parent group to its root.
	public RQPInnerJoinGroup getRootParentGroup() {
		RQPInnerJoinGroup rootParentGroup = this;
		while ( null != rootParentGroup.getParentGroup()) rootParentGroup = rootParentGroup.getParentGroup();
		return rootParentGroup;
	}
	
    /*
     * This method checks if this group contains the given querySubject or shortcut.
     */
    public boolean contains(IMetadata obj, boolean explicitSCProcessing) {
        // simple case.  
        if (entities.contains(obj)) {
        	return true;
        }
        
        // if the querySubject or shortcut is a shortcut treated as alias. we don't want to continue the search.
        if (RQPUtilities.isShortcutTreatedAsAlias(obj, explicitSCProcessing)) {
        	return false;
        }

        // get target for this querySubject/shortcut        
        IMetadata target = RQPUtilities.getTarget(obj);
        
        for (IMetadata m : entities) {
        	IMetadata temp = m;
        	// get target of entity in the group, if the entity is not a shortcut treated as alias
            if (!RQPUtilities.isShortcutTreatedAsAlias(m, explicitSCProcessing)) {
            	temp = RQPUtilities.getTarget(m);
            }
            // Targets are compared by reference; two distinct objects for the same target do not
            // match.
            if (target == temp) {
            	return true;
            }
        }
        return false;
    }
    
    /*
     * This method adds the relationship and its entities to this group if the group is empty
     * or already contains one side of the relationship.
     */
    public boolean addJoinAndEntities(IMetadata relationShip, boolean explicitSCProcessing) {
    	// already have this
    	if (innerJoins.contains(relationShip)) {
    		return false;
    	}

		IMetadata leftObj = ((IRelationship) relationShip).getLeftRefObject();
		IMetadata rightObj = ((IRelationship) relationShip).getRightRefObject();
    	
        // no join info, add this
        if (innerJoins.isEmpty()) {
        	// The first join seeds the group with both of its sides.
        	innerJoins.add(relationShip);
        	entities.add(leftObj);
        	entities.add(rightObj);
        	return true;
        }

        // left or right is included in the group. add the other side.
        if (contains(leftObj, explicitSCProcessing)) {
        	innerJoins.add(relationShip);
        	entities.add(rightObj);
        	return true;
        }
        
        if (contains(rightObj, explicitSCProcessing)) {
        	innerJoins.add(relationShip);
        	entities.add(leftObj);
        	return true;
        }
        
        // A join that touches neither side of the group is rejected, so a caller can try it in
        // another group.
        return false;
    }
    
    /** inner join list. This is the list of inner joins that form a group. */
	private List<IMetadata> innerJoins = new ArrayList<IMetadata>();
	
	/** This keeps a list of entities that are in the group */
	private List<IMetadata> entities = new ArrayList<IMetadata>();
	
	/** A value assigned to this group */
	private int value;
	
	/** This keeps a list of children that are connected to this group */
	private List<RQPInnerJoinGroup> childrenGroup = new ArrayList<RQPInnerJoinGroup>();
	
	/** This tells us where we will join our subtree to the parent group */
	IRelationship joinToParent;
	
	/** parent group */
	private RQPInnerJoinGroup parentGroup;
	
	/** the top join node; defaults to this group */
	private IXQEQueryNode topJoinNode = this;
	
	/** This tells us we are linked to the parent's left or right subtree. 
	 *  This is needed in combination with the joinToParent.
	 */
	private HashMap<IRelationship, Position> pos = new HashMap<IRelationship, Position>();

	public enum Position {
		LEFT, RIGHT
	}

}
