/*
 * Rewrites a join path that sits directly under a SQL FROM clause into nested SQLJoin nodes,
 * running bottom-up in pass 31 on RQPJOINPATH nodes. For each outer-join relationship it finds or
 * creates an inner join group on each side and links the two groups into a parent/child tree. It
 * then scores the tree to pick a start group. From that group a depth-first walk builds one
 * SQLJoin per tree edge, with the type taken from the relationship's cardinalities and the start
 * group's side. Each new join wraps the join built so far, and the groups and the join path node
 * are then dissolved.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPInnerJoinGroup;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.BindSQLRelation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyJoinFilterOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Transforms the inner join groups of an RQPJoinPath below a pass-through
 * into SQL outer joins where needed.
 *
 */
public class BuildOuterJoins extends RQPTransformation
{
	/**
	 * Property name that bracketInnerJoinGroups sets to TRUE on the first child of each inner join
	 * group still present after all joins are built.
	 */
	public static final String BRACKET_INNER_JOIN = "bracketInnerJoin";
	/**
	 *	Create a join path transformation instance
	 */
	public BuildOuterJoins()
	{
		this.mName = "Build outer joins"; //$NON-NLS-1$
		int[] passes = { 31 };
		this.mPassNumbers = passes;
		int[] types = { RQPNodeTypeEnum.RQPJOINPATH };
		this.mTypes = types;
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	/**
	 * Called once for each RQPJoinPath node; builds the SQL joins from its outer join
	 * relationships.
	 *
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		// A join path not directly under a FROM clause is detached instead of being converted.
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLFROMCLAUSE) {
			node.detach();
			return;
		}

		RQPJoinPath rqpJoinPath = (RQPJoinPath) node;
		List<IMetadata> outerJoinRels = rqpJoinPath.getOuterJoins();

		// With no outer-join relationships there is nothing to build, so any groups and any nested
		// join path child are removed and the node is extracted.
		if (outerJoinRels == null) {
			removeInnerJoinGroups(node);
			removeRQPJoinPathChild(node);
			node.extract();
			return;
		}

		IXQENodeFactory nf = planningEnvironment.getNodeFactory();

		ArrayList<IMetadata> outerJoinRelsCopy = new ArrayList<IMetadata>(outerJoinRels);
		RQPInnerJoinGroup rootGrp = null;
        // Each entry is a pair of groups already linked, so a later relationship between the same
        // two groups, in either order, adds no second edge.
        List<List<RQPInnerJoinGroup>> seenJoinedGroups = new ArrayList<List<RQPInnerJoinGroup>>();

		for (IMetadata iObj : outerJoinRelsCopy) {
			IRelationship rel = (IRelationship)iObj;
			RQPInnerJoinGroup leftGrp = findGroup(node, planningEnvironment, rel.getLeftRefObject());
			RQPInnerJoinGroup rightGrp = findGroup(node, planningEnvironment, rel.getRightRefObject());

			if (haveTheseGroupsBeenJoined(leftGrp, rightGrp, seenJoinedGroups)) {
				continue;
			}

			// The group that has no parent yet always becomes the child, so no group gets a second
			// parent. When both already have parents, the right group's chain is first turned
			// upside down so it can be re-attached under the left group.
			if (leftGrp.getParentGroup() == null && rightGrp.getParentGroup() == null) {
				setParentAndChildForGroups(leftGrp, RQPInnerJoinGroup.Position.LEFT, rightGrp, RQPInnerJoinGroup.Position.RIGHT, rel);
			}
			else if (leftGrp.getParentGroup() != null && rightGrp.getParentGroup() != null) {
				reverseParentChildHierarchyInGroup(rightGrp);
				setParentAndChildForGroups(leftGrp, RQPInnerJoinGroup.Position.LEFT, rightGrp, RQPInnerJoinGroup.Position.RIGHT, rel);
			}
			else if (leftGrp.getParentGroup() != null) {
				setParentAndChildForGroups(leftGrp, RQPInnerJoinGroup.Position.LEFT, rightGrp, RQPInnerJoinGroup.Position.RIGHT, rel);
			}
			else {	//rightGrp.getParentGroup() != null
				setParentAndChildForGroups(rightGrp, RQPInnerJoinGroup.Position.RIGHT, leftGrp, RQPInnerJoinGroup.Position.LEFT, rel);
			}
			// Root of the tree holding the left group after this relationship, or the left group
			// itself when it is a root; the value from the last linked relationship seeds the
			// start-group search.
			rootGrp = leftGrp.getRootParentGroup();
			if (rootGrp == null) {
				rootGrp = leftGrp;
			}
		}

		RQPInnerJoinGroup startGrp = computeJoinStartGroup(node, rootGrp);

		// Holds the groups on the current walk path from the start group, so neighbours already on
		// it are not joined again.
		LinkedList<RQPInnerJoinGroup> stack = new LinkedList<RQPInnerJoinGroup>();
		buildOuterJoins(node, nf, startGrp, planningEnvironment, stack);
		// Runs only after every join is built, so it flags what each group still holds as its
		// first child before the groups themselves are extracted.
		bracketInnerJoinGroups(node);
		removeInnerJoinGroups(node);
		removeRQPJoinPathChild(node);
		node.extract();

	}

	private void removeInnerJoinGroups(IXQEQueryNode node)
	{
		IXQEQueryNode[] descInnerJoinGrps = node.getDescendantsOfType(RQPNodeTypeEnum.RQPINNERJOINGROUP, false);
		for (IXQEQueryNode grp : descInnerJoinGrps) {
			grp.extract();
		}
	}

	private void bracketInnerJoinGroups(IXQEQueryNode node)
	{
		IXQEQueryNode[] innerJoinGrps = node.getDescendantsOfType(RQPNodeTypeEnum.RQPINNERJOINGROUP, false);
		for (IXQEQueryNode grp : innerJoinGrps) {
			if (grp.getNumberChildren() > 0) {
				grp.getChild(0).setPropertyValue(BRACKET_INNER_JOIN, Boolean.TRUE);
			}
		}
	}

	private void removeRQPJoinPathChild(IXQEQueryNode node)
	{
		// Only the first nested join path child is removed; buildOuterJoin reads parsed join
		// expressions from it, so this must run after the joins are built.
		IXQEQueryNode joinPathChild = node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
		if (joinPathChild != null) {
			joinPathChild.detach();
		}
	}

	/**
	 * Links the groups both ways and records the side each group takes in rel. Positions are keyed
	 * by relationship, so one group can be LEFT in one relationship and RIGHT in another; markTree
	 * and adjustJoinType read them later.
	 */
	private void setParentAndChildForGroups(RQPInnerJoinGroup parentGrp, RQPInnerJoinGroup.Position parentPos, RQPInnerJoinGroup childGrp, RQPInnerJoinGroup.Position childPos, IRelationship rel)
	{
		parentGrp.addChildGroup(childGrp);
		parentGrp.setPos(rel, parentPos);

		childGrp.setParentGroup(parentGrp);
		childGrp.setJoinToParent(rel);
		childGrp.setPos(rel, childPos);
	}

	/**
	 * Turns the chain above childGrp upside down so childGrp ends on top. For a chain A above B
	 * above C, reversing C first reverses B, so B becomes the parent of A, then C becomes the
	 * parent of B, giving C, B, A. Each group keeps its original side in its relationship.
	 */
	private void reverseParentChildHierarchyInGroup(RQPInnerJoinGroup childGrp)
	{
		RQPInnerJoinGroup parentGrp = childGrp.getParentGroup();
		IRelationship joinRel = childGrp.getJoinToParent();
		// Positions are read before the recursion and the deletes below, because they are
		// re-applied with the parent and child roles swapped.
		RQPInnerJoinGroup.Position childPos = childGrp.getPos(joinRel);
		RQPInnerJoinGroup.Position parentPos = parentGrp.getPos(joinRel);

		if (null != parentGrp.getParentGroup()) {	/* parent has parent */
			reverseParentChildHierarchyInGroup(parentGrp);
		}
		parentGrp.removeChildGroup(childGrp);
		parentGrp.deletePos(joinRel);
		childGrp.deletePos(joinRel);
		setParentAndChildForGroups(childGrp, childPos, parentGrp, parentPos, joinRel);
	}

	private RQPInnerJoinGroup findGroup(IXQEQueryNode node, PlanningEnvironment planningEnvironment, IMetadata iObj)
	{
		IXQENodeFactory nf = planningEnvironment.getNodeFactory();

		// A shortcut not treated as an alias is replaced by its target, so lookup and any new
		// group use the target object.
		if (iObj instanceof IShortcut) {
			boolean isShortcutProcessingEnabled = RQPUtilities.getShortcutProcessing(planningEnvironment);
			boolean isShortcutTreatedAsAlias = RQPUtilities.isShortcutTreatedAsAlias(iObj, isShortcutProcessingEnabled);
			if (!isShortcutTreatedAsAlias) {
				IShortcut shortcut = (IShortcut) iObj;
				iObj = shortcut.getTarget();
			}
		}

		// Only direct child groups of the join path are searched, and the first one containing the
		// object wins.
		IXQEQueryNode[] children = node.getChildrenOfType(RQPNodeTypeEnum.RQPINNERJOINGROUP);
		for(IXQEQueryNode child : children) {
			if (((RQPInnerJoinGroup) child).contains(iObj, RQPUtilities.getShortcutProcessing(planningEnvironment))) {
				return (RQPInnerJoinGroup) child;
			}
		}

		//Create one
		RQPInnerJoinGroup newGrp = (RQPInnerJoinGroup) nf.createNode(RQPNodeTypeEnum.RQPINNERJOINGROUP);
		newGrp.getEntities().add(iObj);

		// A new group takes the matching SQL relation out of the FROM clause (the join path's
		// parent), so that relation becomes the group's content; failing to find it is an internal
		// error.
		final RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
		IXQEQueryNode sqlRel = RQPUtilities.getSQLRelationForJoin(node.getParent(), iObj, rmQueryList); //get the relevant sql relation
		if (sqlRel == null) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "one side of a join has not been analyzed"); //$NON-NLS-1$
		}
		sqlRel.move(newGrp); //put it in the group
		node.addChild(newGrp); //and put the group as a child of the node.

		return newGrp;
	}

	private RQPInnerJoinGroup computeJoinStartGroup(IXQEQueryNode node, RQPInnerJoinGroup rootGrp)
	{
	  	// The root scores 0 and is the first candidate; markTree gives every other group a score
	  	// relative to its parent, and trackStartGroup keeps the best one on the join path.
	  	rootGrp.setValue(0);
	    ((RQPJoinPath) node).setStartGroup(rootGrp);

	  	markTree(rootGrp);

	  	return (RQPInnerJoinGroup) ((RQPJoinPath) node).getStartGroup(); 
	}

	/**
	 * Scores rise toward the preserved side of outer joins. If the root is 0 and a child hangs on
	 * a LEFT_OUTER relationship where the root is RIGHT, the child gets 1 and becomes the start
	 * group; with the root on LEFT the child gets -1. Inner and full outer joins copy the parent's
	 * score.
	 */
	private void markTree(RQPInnerJoinGroup grp)
	{
		List<RQPInnerJoinGroup> childrenGrps = grp.getChildrenGroup();

		for(RQPInnerJoinGroup childGrp : childrenGrps) {
			IRelationship rel = childGrp.getJoinToParent();
			SQLJoin.SubType subType = getJoinType(rel);

			//Increase or decrease value for the left or right children
			int val = grp.getValue();
			RQPInnerJoinGroup.Position pos = null;
			if (subType == SQLJoin.SubType.LEFT_OUTER) {
				pos = grp.getPos(rel);
			    if (pos == RQPInnerJoinGroup.Position.LEFT) {
				    childGrp.setValue(--val);
			    }
                else {
                    childGrp.setValue(++val);
                }
			}
	        else if (subType == SQLJoin.SubType.RIGHT_OUTER) {
			    pos = grp.getPos(rel);
		   	    if (pos == RQPInnerJoinGroup.Position.LEFT) {
		    		childGrp.setValue(++val);
			    }
                else {
                    childGrp.setValue(--val);
                }
            }
		    else {
			    childGrp.setValue(val);
		    }

            trackStartGroup(childGrp);
			markTree(childGrp);
		}
	}

    /**
     * Needs the group to be under the join path, which findGroup ensures. A higher score wins; on
     * an equal score the group with more entities wins, and on a full tie the earlier candidate
     * stays.
     */
    private void trackStartGroup(RQPInnerJoinGroup grp)
    {
        RQPJoinPath thisNode = (RQPJoinPath) grp.getAncestorOfType(RQPNodeTypeEnum.RQPJOINPATH);
        RQPInnerJoinGroup startGrp = (RQPInnerJoinGroup) thisNode.getStartGroup();
        if (startGrp.getValue() < grp.getValue()) { //New max value
            startGrp = grp;
        }
        else if ( (startGrp.getValue() == grp.getValue()) //Pick one with more tables
            && (startGrp.getEntities().size() < grp.getEntities().size())) {
            startGrp = grp;
        }
        thisNode.setStartGroup(startGrp);
    }

    /**
     * A cardinality of ZERO_MANY or ZERO_ONE marks that side optional and any other value
     * mandatory. Left 1..1 with right 0..n gives LEFT_OUTER, left 0..1 with right 1..n gives
     * RIGHT_OUTER, both optional gives FULL_OUTER, and neither gives INNER.
     */
    private SQLJoin.SubType getJoinType(IRelationship rel)
	{
	    if ((rel.getLeftCardinality() == IRelationship.Cardinality.ZERO_MANY)
	          || (rel.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE)) {
		  //Left side optional
		  if ((rel.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY)
 		   		|| (rel.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE)) {
			  //both sides optional
			  return SQLJoin.SubType.FULL_OUTER;
		  }

		  //right outer join
		  return SQLJoin.SubType.RIGHT_OUTER;
        }

		if ((rel.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY)
	  		|| (rel.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE)) {
		  return SQLJoin.SubType.LEFT_OUTER;
        }

        return SQLJoin.SubType.INNER;
    }

    /**
	 * Recursively build outer joins based on join relationships
	 */
	private void buildOuterJoins(IXQEQueryNode node, IXQENodeFactory nf, RQPInnerJoinGroup startGrp, PlanningEnvironment planningEnvironment, LinkedList<RQPInnerJoinGroup> stack)
	{
        // The group stays on the stack while its whole subtree is joined and is popped at the end.
        stack.addLast(startGrp);

        List<RQPInnerJoinGroup> grps = getGroups(startGrp, planningEnvironment, stack);

        for (RQPInnerJoinGroup grp : grps) {
            if (grp == null) {
                continue;
            }

            IRelationship join = null;
            // The edge to the parent is stored on this group and the edge to a child on that
            // child, so the relationship is read from whichever end is the child.
            if (grp == startGrp.getParentGroup()) {
                join = startGrp.getJoinToParent();
            } else {
                join = grp.getJoinToParent();
            }

		// The first SQLJoin child of the join path is the outermost join built so far. Making it
		// the start group's top join means each new join takes everything already joined as its
		// first operand rather than just this group's own earlier join.
		SQLJoin topSQLJoin = (SQLJoin) node.getFirstChildByType(SQLNodeTypeEnum.SQLJOIN);
		if (topSQLJoin != null) {
		  	startGrp.setTopJoinNode(topSQLJoin);
		}
		IXQEQueryNode sqlJoin = buildOuterJoin(node, nf, join, startGrp, grp, planningEnvironment);
		node.addChild(sqlJoin);

            // Unlinks the pair after joining it, so later neighbour lookups no longer see this
            // edge.
            removeChild(startGrp, grp, join);
            buildOuterJoins(node, nf, grp, planningEnvironment, stack);
        }

        stack.removeLast();
    }

    /**
     * Removes the link in whichever direction it exists; only the parent pointer, the
     * join-to-parent and the child list entry are cleared, and the stored positions remain.
     */
    private void removeChild(RQPInnerJoinGroup startGrp, RQPInnerJoinGroup grp, IRelationship joinRel)
    {
        if (startGrp.getParentGroup() == grp) {
            startGrp.setParentGroup(null);
            startGrp.setJoinToParent(null);
            List<RQPInnerJoinGroup> grps = grp.getChildrenGroup();
            grps.remove(startGrp);
        }
        else {
            grp.setParentGroup(null);
            grp.setJoinToParent(null);
            List<RQPInnerJoinGroup> grps = startGrp.getChildrenGroup();
            grps.remove(grp);
        }
    }

    private SQLJoin.SubType adjustJoinType(SQLJoin.SubType joinType, IRelationship rel, RQPInnerJoinGroup startGrp)
    {
        // An outer join that preserves the side opposite to the start group becomes a full outer join;
        // anything else is joined as a left outer join from the start group.
        if ((joinType == SQLJoin.SubType.RIGHT_OUTER)
            && (startGrp.getPos(rel) == RQPInnerJoinGroup.Position.LEFT)) {
            // Example: a LEFT_OUTER relationship whose start group is on the RIGHT becomes
            // FULL_OUTER here, while the same relationship with the start group on the LEFT comes
            // out unchanged.
            joinType = SQLJoin.SubType.FULL_OUTER;
        }
        else if ((joinType == SQLJoin.SubType.LEFT_OUTER)
            && (startGrp.getPos(rel) == RQPInnerJoinGroup.Position.RIGHT)) {
            joinType = SQLJoin.SubType.FULL_OUTER;
        }
        else if (joinType == SQLJoin.SubType.FULL_OUTER) {
    		joinType = SQLJoin.SubType.FULL_OUTER;
        }
        else {
            joinType = SQLJoin.SubType.LEFT_OUTER;
        }

        return joinType;
    }

    private IXQEQueryNode buildOuterJoin(IXQEQueryNode node, IXQENodeFactory nf, IRelationship joinRel,
       	                                   RQPInnerJoinGroup startGrp, RQPInnerJoinGroup grp, PlanningEnvironment planningEnvironment)
    {

		// The start group's current top node is moved in first, so the start side is always the
		// join's first operand, matching adjustJoinType, which states every type relative to the
		// start group.
		SQLJoin sqlJoin = (SQLJoin) nf.createNode(SQLNodeTypeEnum.SQLJOIN);
	    SQLJoin.SubType joinType = getJoinType(joinRel);

		//Adjust joinType based on its position
	    joinType = adjustJoinType(joinType, joinRel, startGrp);

		ApplyJoinFilterOptimization.setJoinFilterProperties(planningEnvironment, sqlJoin, joinRel);
		sqlJoin.setJoinType(joinType);

	    startGrp.getTopJoinNode().move(sqlJoin);
		grp.getTopJoinNode().move(sqlJoin);

		RQPJoinPath joinPathNode = (RQPJoinPath) node.getChild(0);	//If started from passthrough top join path node the only child should be RQPJOin path
		IXQEQueryNode enode = joinPathNode.getParsedJoinExpression(joinRel);
		// A relationship that is not a dummy has a parsed join expression, which is moved into the
		// join. A dummy relationship (stitch join) gets a hint and takes its condition from the
		// join path map, keyed by its expression text.
		if (!joinRel.isDummy()) {
        	enode.move(sqlJoin);
		}
		else {
			setStitchJoinHint(sqlJoin, planningEnvironment);

			/* For the stitch join scenario, the join expression is looked up in the joinPaths map
			 * of the RQPJoinPath instead of the parsed join expression map. */
			HashMap<String, IXQEQueryNode> joinExpressionMap = joinPathNode.getJoinPathToJoinExpression();
			String key = joinRel.getExpression();
			enode = joinExpressionMap.get(key);
			// With no mapped expression, one is built from the relationship, and its identifiers
			// are turned into bound query item references carrying the same identifier.
			if (enode == null) {

				//Create a join expression for this join
				enode = RQPUtilities.createV5ValueExpression(joinRel, planningEnvironment, sqlJoin);

				// Replace the V5MultiPartIdentifiers of the created expression with
				// V5BoundSQLQueryItemReferences carrying the same identifier.
				List<IXQEQueryNode> mpis = enode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
				for (IXQEQueryNode currentNode : mpis) 
			    {	
			      V5BoundSQLQueryItemReference boundSQLQueryItemReference = (V5BoundSQLQueryItemReference)nf.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
			      boundSQLQueryItemReference.setIdentifier(((V5MultiPartIdentifier)currentNode).getIdentifier());
			      currentNode.exchange(boundSQLQueryItemReference);
			    }
			}

			sqlJoin.addChild(enode);
		}

		// Both groups now point to the new join, so whichever of them is joined next wraps this
		// join.
		startGrp.setTopJoinNode(sqlJoin);
	    grp.setTopJoinNode(sqlJoin);

        return sqlJoin;
    }

	private void setStitchJoinHint(SQLJoin sqlJoin, PlanningEnvironment pe)
	{
		// The hint is set only when this configuration flag is enabled; it defaults to false.
		final boolean stitchjoinacrossdb = pe.getMultiRequestContext().fetchBooleanConfiguration("queryPlanning.stitchJoinHintOnFullOuterJoin.[@enabled]", false);
		if (stitchjoinacrossdb) {
			sqlJoin.setHint(SQLJoin.Hint.STITCH);
		}
	}

    /**
     * Order-insensitive check of whether the two groups already form a recorded pair. As a side
     * effect, a pair seen for the first time is recorded, so the next relationship between the
     * same groups returns true.
     */
    private boolean haveTheseGroupsBeenJoined(RQPInnerJoinGroup leftGrp, RQPInnerJoinGroup rightGrp, List<List<RQPInnerJoinGroup>> seenJoinedGroups)
    {
        Iterator<List<RQPInnerJoinGroup>> itr = seenJoinedGroups.iterator();

        while (itr.hasNext()) {
            List<RQPInnerJoinGroup> grps = itr.next();
            if (grps.contains(leftGrp) && grps.contains(rightGrp)) {

                return true;
            }
        }

        ArrayList<RQPInnerJoinGroup> joinedGroups = new ArrayList<RQPInnerJoinGroup>();
        joinedGroups.add(leftGrp);
        joinedGroups.add(rightGrp);
        seenJoinedGroups.add(joinedGroups);

        return false;
    }

    /**
     * Returns the parent first, then the children, leaving out any group already on the walk path.
     */
    private ArrayList<RQPInnerJoinGroup> getNextGroups(RQPInnerJoinGroup grp, LinkedList<RQPInnerJoinGroup> stack)
    {
        ArrayList<RQPInnerJoinGroup> grps = new ArrayList<RQPInnerJoinGroup>();

        RQPInnerJoinGroup parentGrp = grp.getParentGroup();
        if (parentGrp != null) {
            if (!stack.contains(parentGrp)) { //no redundant or bi-directional joins
                grps.add(parentGrp);
            }
        }

        for (RQPInnerJoinGroup childGrp : grp.getChildrenGroup()) {
            if (childGrp == null) {
                continue;
            }
            if (!stack.contains(childGrp)) { //no redundant or bi-directional joins
                grps.add(childGrp);
            }
        }

        return grps;
    }

    /**
	 * Reorders the next groups when all of them are left outer joined: groups on the same single
	 * datasource as the start group come first, then groups sharing it, then the rest. This is only
	 * done when there are both same and different datasource groups.
	 * The goal is to make sure no cross db joins with full outer join in between.
	 */
	private ArrayList<RQPInnerJoinGroup> getGroups(RQPInnerJoinGroup grp, PlanningEnvironment planningEnvironment, LinkedList<RQPInnerJoinGroup> stack)
    {
        // The list is returned unchanged when the start group does not map to exactly one
        // datasource, when its datasources are unknown, or when it holds a stored procedure call.
        ArrayList<RQPInnerJoinGroup> grps = getNextGroups(grp, stack);
    	HashSet<Object> dataSources = getDatasources(grp, planningEnvironment);

    	if (dataSources == null || dataSources.size() != 1 || dataSources.contains("storedProcedure")) {
    		return grps;
    	}

		ArrayList<RQPInnerJoinGroup> grpsSameDS = new ArrayList<RQPInnerJoinGroup>();
		ArrayList<RQPInnerJoinGroup> grpsContainDS = new ArrayList<RQPInnerJoinGroup>();
		ArrayList<RQPInnerJoinGroup> grpsDiffDS = new ArrayList<RQPInnerJoinGroup>();

        for (RQPInnerJoinGroup nextGrp : grps) {
            if (nextGrp == null) {
                continue;
            }

            HashSet<Object> grpDataSources = new HashSet<Object>();
            // Any neighbour whose branch is not entirely left outer joined, or has no known
            // datasource, cancels the reordering.
            if (!isLOJ(grp, nextGrp, grpDataSources, planningEnvironment, stack) || grpDataSources.isEmpty()) {
            	return grps;
            }
            if (dataSources.equals(grpDataSources)) {
            	grpsSameDS.add(nextGrp);
            	continue;
            }
            // Neighbours sharing some but not all of the start group's datasources go in the
            // middle. For example, with a start on {A} and neighbours X {A}, Y {B} and Z {A, B},
            // the order becomes X, Z, Y.
            grpDataSources.retainAll(dataSources);
            if (grpDataSources.isEmpty()) {
            	grpsDiffDS.add(nextGrp);
            	continue;
            }
        	grpsContainDS.add(nextGrp);
		}

        if (grpsSameDS.isEmpty() || grpsDiffDS.isEmpty()) {
        	return grps;
        }

        // re order the groups so we process all the groups contain same datasource first.
        // this will make sure all the fringe groups beyond the loj group can be processed
        //at the end, we won't have any cross db join
        ArrayList<RQPInnerJoinGroup> ordered = new ArrayList<RQPInnerJoinGroup>();
        ordered.addAll(grpsSameDS);
        ordered.addAll(grpsContainDS);
        ordered.addAll(grpsDiffDS);
		return ordered;
    }

    /**
     * Succeeds only when the join to grp, and recursively every join beyond it away from the
     * start, resolves to LEFT_OUTER from the start's side. It adds the datasources of every group
     * in that branch to dataSources. grp is pushed onto the stack while its neighbours are checked
     * and popped on both the failing and the succeeding path.
     */
    private boolean isLOJ(RQPInnerJoinGroup startGrp, RQPInnerJoinGroup grp, HashSet<Object> dataSources,
    		              PlanningEnvironment planningEnvironment, LinkedList<RQPInnerJoinGroup> stack)
	{
        IRelationship join = null;
        if (grp == startGrp.getParentGroup()) {
            join = startGrp.getJoinToParent();
        } else {
            join = grp.getJoinToParent();
        }
	    SQLJoin.SubType joinType = getJoinType(join);

		//Adjust joinType based on its position
	    joinType = adjustJoinType(joinType, join, startGrp);

	    if (joinType != SQLJoin.SubType.LEFT_OUTER) {
	    	return false;
	    }

    	HashSet<Object> grpDataSources = getDatasources(grp, planningEnvironment);

    	// A group with unknown or no datasources makes the branch fail, which in getGroups keeps
    	// the original order.
    	if (grpDataSources == null || grpDataSources.isEmpty()) {
    		return false;
    	}

    	stack.addLast(grp);

    	ArrayList<RQPInnerJoinGroup> nextGroups = getNextGroups(grp, stack);
        for (RQPInnerJoinGroup childgrp : nextGroups) {
            if (childgrp == null) {
                continue;
            }

    		if (!isLOJ(grp, childgrp, dataSources, planningEnvironment, stack)) {
    	    	stack.removeLast();
    			return false;
    		}
    	}

    	stack.removeLast();
    	dataSources.addAll(grpDataSources);

        return true;
	}

    /**
     * Returns null when a relation cannot be bound or binds to no datasource, so callers treat its
     * datasources as unknown. Relations with no model datasource name are skipped, so the set can
     * be empty.
     */
    private HashSet<Object> getDatasources(RQPInnerJoinGroup grp, PlanningEnvironment pe)
	{
    	HashSet<Object> dataSources = new HashSet<Object>();
    	int types[] = {SQLNodeTypeEnum.SQLRELATION, SQLNodeTypeEnum.SQLNATIVESQL, SQLNodeTypeEnum.SQLCALL};
    	IXQEQueryNode[] nodes = grp.getDescendantsOfTypes(types, false);
    	for (IXQEQueryNode node : nodes) {
    		if (node.getType() == SQLNodeTypeEnum.SQLCALL) {
    			// Set the stored proc case to have a SP ds type that should not conflict with any
    			// possible values that getDataSource() might return
    			dataSources.add("storedProcedure");
    		}
    		else {
    			SQLRelation rel = (SQLRelation) node;

				if (rel instanceof SQLRelation) {
					if (rel.getModelDatasourceName() == null || rel.getModelDatasourceName().isEmpty()) {
						continue;
					}
				}
    			
    			Pair pair = null;
    			try {
    			pair = BindSQLRelation.getDataSource(rel, pe, null);
    			} catch (BindRelationNotFoundException e) {
    				return null;
    			}
    			IDataSource ds = (IDataSource)pair.getFirst();
    			if (ds == null) {
    				return null;
    			}
    			// All PARQUET datasources collapse to a single string entry, so any two PARQUET
    			// groups compare as the same datasource.
    			if ("PARQUET".equals(ds.getType())) {
    				// Add the string because any parquet data source is compatible with other parquet data sources so just need to match on a string value
    				dataSources.add("PARQUET");
    			} else {
    				dataSources.add(ds);
    			}
    		}
    	}

    	return dataSources;
	}

    /**
     *
     * @param node the node to be tested.
	 * @param planningEnvironment
     * @return false for nested join paths and nodes below an anded predicate group, true otherwise
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
    	
    	IXQEQueryNode parent = node.getParent();
    	if (parent.getType() == RQPNodeTypeEnum.RQPJOINPATH) {  // nested join path should be ignored
    		return false;
    	}

    	if (node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST) != null) {
    		return false;
    	}

    	return true;
    }
}
