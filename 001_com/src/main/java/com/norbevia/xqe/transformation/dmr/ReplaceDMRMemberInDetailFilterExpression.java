package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class ReplaceDMRMemberInDetailFilterExpression extends Transformation{
	public ReplaceDMRMemberInDetailFilterExpression() {
		mName = "Update DMR member filter expression.";
		mPassNumbers = new int[] {7};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME};
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		replaceDMRMember(node, environment);
	}

	/**
	 * Rewrites the member comparison containing the given MUN into an EQ comparison
	 * between the level and the MUN. For non unique levels the comparison is combined
	 * with an AND on the parent member; a NE comparison becomes NOT(AND(EQ, parent EQ)).
	 * When the comparison holds several members, the rewritten expressions are combined with an OR.
	 */
	public static void replaceDMRMember(IXQEQueryNode node, PlanningEnvironment environment){
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		V5BoundMemberUniqueName currentMUN = (V5BoundMemberUniqueName)node;
		ILevel level = currentMUN.getLevel();

		// This is an MUN for an DMR level
		IXQEQueryNode parentNode = node.getParent();
		// Removes a 101003 wrapper directly above the MUN so that later parent checks see the real
		// operator.
		if (parentNode.getType()==V5NodeTypeEnum.DATAITEM){
			parentNode.extract();
		}

		int [] types = new int [] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
			V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP
		}; // EQ or comparison

		// passesNodeCondition has already ensured this ancestor exists.
		IXQEQueryNode compOp = node.getAncestorOfTypes(types); // is EQ or comparison  operator

		boolean singleMemberFilter = false;

		V5ComparisonExpression eqExpr;

		if(compOp.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP){
			// create EQ comparison
			eqExpr= (V5ComparisonExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
			eqExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);

			IXQEQueryNode[] member = compOp.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);

			// With one member, the whole 201011 comparison becomes a single EQ. With several, each
			// MUN is moved into its own EQ against a copy of the filtered set, and the results are
			// ORed together.
			if(member.length == 1) {// single member filter
				singleMemberFilter = true;
				if (node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN){
					node.getParent().extract();
				}
				compOp.exchange(eqExpr, true); // replace comparison expression by the EQ comparison
			}
			else{
				eqExpr.addChild(nodeFactory.deepCopyNode(compOp.getChild(0)));// add copy of the filtered set
				// Extracting the MUN takes it out of the original comparison, so repeated passes
				// eventually leave a single member.
				eqExpr.addChild(node.extract()); // add the MUN
			}
		}
		else{
			singleMemberFilter = true;
			eqExpr= (V5ComparisonExpression)compOp;
		}

		// Points the level identifier at the MUN's own level, so the comparison uses that level
		// rather than whatever the set was bound to.
		if(eqExpr.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			V5BoundModelIdentifier  modelId = (V5BoundModelIdentifier)eqExpr.getChild(0);
			modelId.setMetadata(level);
			modelId.setIdentifier(level.getV5UniqueName());
		}

		V5SimpleNode nextExpr = eqExpr;

		// A non unique level needs its parent member to tell apart members with equal keys; this
		// is skipped when the previous level is the root.
		if(!level.isUnique() && level.getPreviousLevel()!= null && !level.getPreviousLevel().isRootLevel()) {
			// retrieve uniquename of parent member
			V5ComparisonExpression parentLevelMemberFilter = createParentLevelMemberFilter(currentMUN, nodeFactory);

			V5LogicalExpression andExpr = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			andExpr.setSubType(V5LogicalExpression.SUBTYPE_AND);

			if (singleMemberFilter){ // replace eqExpr with an AND containing the parent member or its negation
				eqExpr.insertParent(andExpr);  // (and (eqOrComp)
				andExpr.addChild(parentLevelMemberFilter); //    eqOrComp)

        		// Subtype 3 is NE: NOT(EQ AND parentEQ) is kept equivalent by switching to EQ and
        		// negating the whole conjunction.
        		if (eqExpr.getSubType()== V5ComparisonExpression.SUBTYPE_NOTEQUAL){
        			// case NE => compare with EQ and negate the whole AND
   					eqExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
   					// transform AND to NOT( AND ( ..., EQ ))
					V5LogicalExpression notExpr = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
   					notExpr.setSubType(V5LogicalExpression.SUBTYPE_NOT);
   					andExpr.insertParent(notExpr);
   					andExpr = notExpr;
        		}
			} else {
				// transform to AND( comparison, parent_member)
				andExpr.addChild(eqExpr);
				andExpr.addChild(parentLevelMemberFilter);
			}
			nextExpr = andExpr;
		}

		if (!singleMemberFilter) {
			// add   OR( comparison, nextExpr)
			V5LogicalExpression orExpr = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			orExpr.setSubType(V5LogicalExpression.SUBTYPE_OR);
			compOp.insertParent(orExpr);
			orExpr.addChild(nextExpr);
		}
		// Marks the MUN so the guard does not rewrite it a second time.
		node.setPropertyValue("updatedInDMRMemberFilter", Boolean.TRUE);
	}

	/**
	 * Given a MUN for a level, create an EQ comparison between the parent level
	 * and the parent member of the MUN.
	 * @param v5MUN
	 * @param nodeFactory
	 * @return V5ComparisonExpression EQ
	 */
	private static V5ComparisonExpression createParentLevelMemberFilter(V5BoundMemberUniqueName v5MUN, IXQENodeFactory nodeFactory) {

		ILevel level= v5MUN.getLevel(); // current level

		ILevel parentLevel = level.getPreviousLevel();

		// takes out the last level member of the current MUN to build the parent MUN
		String parentUniqueName = null;
		UniqueNameParser parser = new UniqueNameParser();
    	try
		{
    		//retrieve uniquename of parent member
    		String[] currentNameParts = parser.parse(v5MUN.getExternalMemberUniqueName());
    		// Dropping the last part of the unique name gives the parent member, for example four
    		// parts become the first three. A name with no parts would make this length negative
    		// and throw.
    		String[] parentNameParts = new String[currentNameParts.length-1];
    		System.arraycopy(currentNameParts, 0, parentNameParts, 0, currentNameParts.length-1);
    		parentUniqueName = UniqueNameGenerator.createEscapedUniqueName(parentNameParts);
		}
		catch (UniqueNameParserException e)
		{
			// A unique name that cannot be parsed is rethrown as a runtime exception, so planning
			// stops.
			throw new XQERuntimeException(e);
		}

		// create parent MUN
		V5BoundMemberUniqueName parentMUN = (V5BoundMemberUniqueName)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
		parentMUN.setMetadata(parentLevel);
		parentMUN.setExternalMemberUniqueName(parentUniqueName);

		// create parent level identifier
		V5BoundModelIdentifier parentMember = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		parentMember.setMetadata(parentLevel);

		V5ComparisonExpression eqExpr= (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
		eqExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
		eqExpr.addChild(parentMember);
		eqExpr.addChild(parentMUN);

		return eqExpr;
	}


	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
		XQETrace trace = environment.getTrace();

		if (node.getBooleanPropertyValue("updatedInDMRMemberFilter")!=null) {
			traceNodeCondition(false, "The MUN has been updated.", trace);
			return false;
		}

    	IXQEQueryNode detailFilter = node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
    	if (detailFilter == null){
			traceNodeCondition(false, "The MUN is not within a detail filter.", trace);
			return false;
		}

    	V5Query query = DMRUtilities.findQuery(node);

        if(!query.isDMRtoRQP()) {
            traceNodeCondition(false, "Query is not a DMR query amnageable by RQP.", environment.getTrace());
            return false;
        }

		int [] types = new int [] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
			V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP
		}; // EQ or comparison

		IXQEQueryNode compOp = node.getAncestorOfTypes(types); // is EQ or comparison  operator
		if(compOp == null){
			traceNodeCondition(false, "The MUN is not in a member comparison expression.", trace);
			return false;
		}

		IXQEQueryNode filteredSet = compOp.getChild(0);
		// Rejects sets bound to any metadata except a level; nodes that are not sets pass this
		// check.
		if(filteredSet.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET) && (((AbstractV5Set) filteredSet).getMetadata().getObjectType()!=MetadataType.LEVEL)){
			traceNodeCondition(false, "The set to be filtered has to be a level.", trace);
			return false;
		}
        traceNodeCondition(true, "The MUN in a detail filter needs to be updated.", trace);
		return true;
	}
}
