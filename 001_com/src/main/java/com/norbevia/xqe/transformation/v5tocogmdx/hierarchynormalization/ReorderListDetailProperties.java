package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceProjectedPropertyBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5tocogmdx.decoration.V5DecorationUtils;

/**
 * <pre>
 * Step 1: Transformation meant to look for one specific scenario:
 * 
 * A list report is grouped on a different level of the same hierarchy than its details, and the details
 * project a property dataitem at that grouped level.
 * 
 * Step 2: Create a hierarchy decoration for the property dataitem.
 * 
 * Step 3: Detach the property dataitem from the detail group and nest it under the group value set of 
 * the group it's actually related to.
 * </pre>
 */
public final class ReorderListDetailProperties extends Transformation {
	/** property key */
	private static final String TRANSFORMATION_APPIED = "reorderListDetailPropertiesApplied"; //$NON-NLS-1$

	public ReorderListDetailProperties() {

		mName = "Reorder list detail properties.";

		mPassNumbers = new int[] { 10 };

		mTypes = new int[] { V5NodeTypeEnum.DATAITEMREF };

	}

	/**
	 * Looks for an enclosing group of the same hierarchy whose level matches the level of the projected property.
	 * If found, decorates the property V5DataItemRef and re-attaches it under that group's value set.
	 */
	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {
		
		V5DataItemRef v5DataItemRef = (V5DataItemRef)queryNode;
				
		IMetadata propertyMetaData = ((V5BoundModelIdentifier) v5DataItemRef.getChild(0)).getMetadata();

		IQueryItem propertyQueryItem = (IQueryItem) propertyMetaData;
		
		IHierarchy propertyHier = propertyQueryItem.getHierarchy();
		
		ILevel propertyLevel = propertyQueryItem.getLevel();
		
		boolean match = false;

		V5EdgeGroup detailGroup = (V5EdgeGroup)v5DataItemRef.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
		V5EdgeGroup edgeGroup = detailGroup;
		
		/** the first child of a group is its ValueSet */
		V5ValueSet detailVs = (V5ValueSet)detailGroup.getChild(0);
		
		while (edgeGroup != null) {
			
			// Walking upward from the detail group, so the nearest enclosing group on the
			// property's hierarchy is tried first; the loop ends when no ancestor group remains.
			edgeGroup = (V5EdgeGroup)edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
			
			if (edgeGroup == null) {
				break;
			}
				
			MDXHierInfo edgeGroupHierInfo = edgeGroup.getHierarchyInfo();
			
			// Groups that do not project the property's hierarchy are skipped, so only a group on
			// the same hierarchy can receive the property.
			if (! edgeGroupHierInfo.getProjectedHierarchies().contains(propertyHier)) {
				continue;
			}
			
			/** the first child of a group is its ValueSet */
			V5ValueSet edgeGroupVs = (V5ValueSet)edgeGroup.getChild(0);
			// The first child of the group's value set is taken as the group's defining item; its
			// metadata decides the level compared below.
			V5SimpleNode firstV5ValueSetChild = (V5SimpleNode)edgeGroupVs.getChild(0);
			
			IMetadata currentGroupMetaData = firstV5ValueSetChild.getMetadata();
			
			if (currentGroupMetaData.getObjectType() == MetadataType.MEMBER) {
				IMember currentMember = (IMember)currentGroupMetaData;
				if (currentMember.getLevel().equals(propertyLevel)) {
					match = true;
				}
			} else if (currentGroupMetaData.getObjectType() == MetadataType.LEVEL) {
				ILevel level = (ILevel)currentGroupMetaData;
				if (level.equals(propertyLevel)) {
					match = true;
				}				
			} else if (currentGroupMetaData.getObjectType() == MetadataType.QUERY_ITEM) {
				IQueryItem queryItem = (IQueryItem)currentGroupMetaData;
				
                // A query item without a level, such as a measure, never matches.
                ILevel queryItemLevel = queryItem.getLevel(); // it could be a measure too
				if (queryItemLevel != null && queryItemLevel.equals(propertyLevel)) {
					match = true;
				}												
			}
			
			// match is never reset inside the loop, but a true match always leaves the loop
			// through the break below, so a later iteration never sees a stale true.
			if (! match) {
				continue;
			}
			
			/** we have a match */ 
			RSAPIEdgeRowset detailEdgeRowset = (RSAPIEdgeRowset) detailVs.getPropertyValue("RSAPIEdgeRowset");
			RSAPIDataItem detailRefDataItem = (RSAPIDataItem) v5DataItemRef.getPropertyValue("RSAPIRefDataItem");
						
			// The decoration is built from the detail value set's rowset and the ref's own data
			// item, before the ref is moved, so both properties are still read from the detail
			// context.
			OLAPHierarchyDecoration hierDeco = V5DecorationUtils.insertHierarchyDecorationNode(queryNode, planningEnv, detailEdgeRowset, detailRefDataItem);
			
			v5DataItemRef.setOLAPHierarchyDecorationProperty(hierDeco);
			
			/** now move the ref data item up into the other group's ValueSet */
			V5GroupBody detailEdgeGroupBody = (V5GroupBody) v5DataItemRef.getParent();
			
			V5GroupBody newDetailEdgeGroupBody = null;

			// When the ref is the only child of its group body, the whole detail group is removed
			// and its body reused; otherwise only the ref moves into a fresh body so the remaining
			// details stay in place.
			if (detailEdgeGroupBody.getNumberChildren() == 1) {
				/** remove the group body and group from their respective places and attach group body to other group */
				newDetailEdgeGroupBody = (V5GroupBody)detailEdgeGroupBody.detach();
				detailGroup.detach();				
			} else {
				/** create a new group body and move the dataitemref node into it */
				IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
				newDetailEdgeGroupBody = (V5GroupBody) nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
				
				newDetailEdgeGroupBody.addChild(v5DataItemRef.detach());
			}

			// The moved body is appended after the group's existing value set children, keeping
			// the defining item at index 0.
			edgeGroupVs.addChild(newDetailEdgeGroupBody);

			/** break out of the while loop */
			break;
		}

		// Marked even when no matching group was found, so the node is not tried again on later
		// passes.
		v5DataItemRef.setPropertyValue(TRANSFORMATION_APPIED, Boolean.TRUE);
		
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {

		XQETrace trace = planningEnv.getTrace();

		StringBuilder msgStr = new StringBuilder();
		Object transformationApplied = queryNode.getPropertyValue(TRANSFORMATION_APPIED);
		// An identity check against Boolean.TRUE; the flag set by apply is always that instance.
		boolean toSkip = transformationApplied != null && transformationApplied == Boolean.TRUE;

		/** if the transformation was already applied, return */
		if (toSkip) {
			msgStr.append("ReorderListDetailProperties was applied already.");
			traceNodeCondition(false, msgStr.toString(), trace);
			return false;
		}

		/** only applies before the V5Edge pattern hierarchy info has been created */
		V5Edge v5Edge = (V5Edge)queryNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
		
		MDXHierInfo v5EdgePatternHierInfo = v5Edge.getPropertyPatternHierInfo();
		
		// Runs only while the edge has no pattern hierarchy info, because this move must happen
		// before that info is built from the groups.
		boolean match = v5EdgePatternHierInfo == null;
		
		if (match) {
			msgStr.append("The V5Edge patternHierInfo property has not been created yet for this node");
			traceNodeCondition(match, msgStr.toString(), trace);
		} else {
			msgStr.append("The V5Edge patternHierInfo property has been created yet for this node");
			traceNodeCondition(match, msgStr.toString(), trace);
		}
		
		return match;
		
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment planningEnv) {

		XQETrace trace = planningEnv.getTrace();

		V5DataItemRef v5DataItemRef = (V5DataItemRef)queryNode;

		// Type 201116 is required because apply casts child 0 to V5BoundModelIdentifier.
		boolean match = (v5DataItemRef.getChild(0) != null && v5DataItemRef.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);

		if (! match) {
			traceNodeCondition(match, "the first child of the target V5DataItemRef is not a V5BoundModelIdentifier node.", trace);
			return false;
		}

		V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)v5DataItemRef.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);		

		if (! v5EdgeGroup.isDetailGroup()) {
			traceNodeCondition(false, "The target V5DataItemRef is not a detail.", trace);
			return false;
		}

		/** find the enclosing group */
		V5EdgeGroup edgeGroup = (V5EdgeGroup)v5EdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);

		// A detail group with no enclosing group is an ungrouped list, which has no target to move
		// the property into.
		if (edgeGroup == null) {
			traceNodeCondition(false, "Is not a grouped list report.", trace);
			return false;
		}

		IMetadata propertyMetaData = ((V5BoundModelIdentifier) v5DataItemRef.getChild(0)).getMetadata();

		boolean isProperty = ReplaceProjectedPropertyBoundMultiPartIdentifier.isValidPropertyQueryItem(propertyMetaData);

		if (isProperty) {
			traceNodeCondition(match, "The target V5DataItemRef does project a property.", trace);
		} else {
			traceNodeCondition(match, "The target V5DataItemRef doesn not project a property.", trace);
		}

		return isProperty;

	}

}
