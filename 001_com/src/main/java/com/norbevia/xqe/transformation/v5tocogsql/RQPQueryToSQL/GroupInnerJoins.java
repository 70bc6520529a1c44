package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPInnerJoinGroup;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation gets all of the inner joins from the join path and 
 * creates a join group for each set of joins that joins together the same 
 * entities. The remaining joins are stored as the outer joins of the join
 * path. The shortcut dimensionality flag is passed on to each join group
 * when its joins and entities are added.
 */
public class GroupInnerJoins extends RQPTransformation {


	/**
	 * Constructor.
	 */
	public GroupInnerJoins() {

		this.mName = "Split the join path into inner join groups";
		this.mPassNumbers = new int[] { 29 };
		this.mTypes = new int[] { RQPNodeTypeEnum.RQPJOINPATH };
		this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		
	}


	/**
	 * Generate a join group for each set of joins that joins together the same
	 * entities.
	 * 
	 * 
	 * @param node    The node to transform.
	 * @param pe      The planning environment.
	 * 
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment pe) {

		// Find all the inner joins, remove them, and set the outer joins.
		ArrayList<IMetadata> joinPath = new ArrayList<IMetadata>(((RQPJoinPath) node).getJoinPath());
        // The copy of the join path is filtered, so the node's own list is not changed here.
        ArrayList<IMetadata> allInnerJoins = getAllInnerJoins(joinPath);
        // Outer joins are set only when at least one outer join exists; with none, they stay null,
        // which passesNodeCondition relies on to run the transformation again.
        if (joinPath.size() > allInnerJoins.size()) {
        	joinPath.removeAll(allInnerJoins);
        	((RQPJoinPath)node).setOuterJoins(joinPath);
        }
        boolean explicitSCProcessing = RQPUtilities.getShortcutProcessing(pe);
        // Each pass builds one group and removes its joins from allInnerJoins; a pass that adds
        // none leaves the list unchanged and this loop would not end.
        while (!allInnerJoins.isEmpty()) {
			IXQENodeFactory nodeFactory = pe.getNodeFactory();
			RQPInnerJoinGroup joinGroup = (RQPInnerJoinGroup) nodeFactory.createNode(RQPNodeTypeEnum.RQPINNERJOINGROUP);
			populateJoinGroup(allInnerJoins, joinGroup, explicitSCProcessing);
			node.addChild(joinGroup);
		}

	}
	

   /** 
	* Get all of the inner joins from the join path, i.e. the joins where neither
	* cardinality is ZERO_ONE or ZERO_MANY.
	* 
	* @param joinPath The joins to look through.
	* @return The inner joins.
	*/ 
   private ArrayList<IMetadata> getAllInnerJoins(ArrayList<IMetadata> joinPath) {

	    ArrayList<IMetadata> innerJoins = new ArrayList<IMetadata>();
		for (IMetadata join : joinPath) {
			IRelationship relationShip = (IRelationship) join;
			// A join counts as inner only if neither side's cardinality is optional (ZERO_ONE or
			// ZERO_MANY).
			if (relationShip.getLeftCardinality() != IRelationship.Cardinality.ZERO_ONE &&
				relationShip.getLeftCardinality() != IRelationship.Cardinality.ZERO_MANY &&	
				relationShip.getRightCardinality() != IRelationship.Cardinality.ZERO_ONE &&
				relationShip.getRightCardinality() != IRelationship.Cardinality.ZERO_MANY) {		
				innerJoins.add(join);
			}
		}
		
		return innerJoins;
		
	}

   
   /** 
	* Populate all of the joins that join together the same set of entity collections.
	* 
	* @param joinsToProcess The list of joins to include in the join group.
	* @param joinGroup 	The join group to populate.	
	* @param explicitSCProcessing Flag indicating whether the shortcut dimensionality setting was enabled or not.
	*/ 
   private void populateJoinGroup(List<IMetadata> joinsToProcess, RQPInnerJoinGroup joinGroup, boolean explicitSCProcessing) {

	   boolean addedJoins;

		// Apply all of the joins to the join group. Might take several passes
		// as certain joins are not applied until another join has been applied.
		
		do {
			// Don't process the next set of joins unless at least one join
			// from the previous set was applied.
			int numInnerJoins = joinGroup.getJoinPath().size();
			// A join can be refused until a join it connects to is in the group, so joins are
			// offered repeatedly.
			for (IMetadata join : joinsToProcess) {
				joinGroup.addJoinAndEntities(join, explicitSCProcessing);
			}
			// Removing applied joins from the caller's list is what lets the outer loop in apply
			// reach empty.
			joinsToProcess.removeAll(joinGroup.getJoinPath());

			if (joinsToProcess.isEmpty()) {
				return;
			} else {
				// Stop when a pass adds nothing; the joins left over go to the next group.
				addedJoins = numInnerJoins < joinGroup.getJoinPath().size();
			}
		} while (addedJoins);
		
  }

	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment pe) {
		
	    // Applies only to a join path directly under a node of type 301043 that has one child and
	    // has not been split into outer joins yet.
	    if (node.getParent().getType() != SQLNodeTypeEnum.SQLFROMCLAUSE) {
			return false;
		}
		List<IMetadata> outerJoins = ((RQPJoinPath) node).getOuterJoins();
		if (outerJoins != null) {
			return false;
		}
		if (node.getChildren().length != 1) {
			return false;
		}
		return true;

	}

}
