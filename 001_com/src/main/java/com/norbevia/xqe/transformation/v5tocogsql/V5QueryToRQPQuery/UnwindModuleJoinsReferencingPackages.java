/*
 * Rewrites the module's joins that have an end in a package, meaning a query subject whose
 * connection is not the Moser connection, once for each V5 query. passesNodeCondition runs only
 * when such a join is not yet unwound, the query is not a join test and the query is not already
 * marked. apply builds one replacement relationship per such join, with its expression rebound and
 * re-serialized. If both ends resolve to a single unwound query subject, the replacement is
 * attached to the original join. Otherwise both ends are pointed at shared dynamic "mini" query
 * subjects, and the join is added to the module. The query is then marked so later passes skip it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserRelationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unwind/copy module joins that reference packages to avoid getting 
 * cross join error.
 */

public class UnwindModuleJoinsReferencingPackages extends RQPTransformation {
	/**
	 * Property key on the V5Query that holds the shared map from query subject id to dynamic mini
	 * query subject, set by createMiniQS.
	 */
	public static final String PROP_MINIQS_MAP = "minimizedQSMap";
	/**
	 * Marker property set at the end of apply and checked in passesNodeCondition, so later passes
	 * do not add the same joins again.
	 */
	private static final String MODULE_JOINS_UNWOUND = "moduleJoinsUnwound";
	/**
	 * Prefix of generated join names; the next metadata id is appended, so id 42 gives
	 * "dynamicSQSJoin_42".
	 */
	private static final String DYNAMIC_SQS_JOIN = "dynamicSQSJoin_";	

	public UnwindModuleJoinsReferencingPackages(int[] passNumbers) {
		mName = "Unwind joins that reference packages to avoid cross-join error";
		mPassNumbers = passNumbers;
		// Only query nodes are visited, which the V5Query casts in both overridden methods rely
		// on.
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5Query v5Query = (V5Query)node;
		
		Boolean testingJoins = v5Query.getBooleanPropertyValue("queryForTestJoin");
		if (testingJoins != null && testingJoins.booleanValue())
		{
			return false;
		}
		
		Boolean unwound = v5Query.getBooleanPropertyValue(MODULE_JOINS_UNWOUND);
		if (unwound != null && unwound.booleanValue())
		{
			return false;
		}
		
		// Without a Moser connection there is no module whose relationships could be unwound.
		MetadataConnection md = v5Query.getMetadataConnectionMetadataPath(environment);
		
		if (!(md instanceof MoserMetadataConnection))
		{
			return false;
		}
		
		List<IMetadata> moduleJoins = getModuleJoinsToPackage(environment);

		if (moduleJoins == null || moduleJoins.isEmpty())
			return false;

		// Joins to packages that are all already unwound need no work.
		if (!needsUnwinding(environment,moduleJoins))
		{
			return false;
		}

		return true;

	}

	/**
	 * Stops at the first relationship with an end in a package that is not yet unwound; the same
	 * package test is used by getModuleJoinsToPackage.
	 */
	private boolean needsUnwinding(PlanningEnvironment environment, List<IMetadata> moduleJoins) {
		MoserMetadataConnection mdMoser = (MoserMetadataConnection) environment.getMetadataConnection();
		for (IMetadata j : moduleJoins)
		{
			if (j instanceof MoserRelationship)
			{
				MoserRelationship r = (MoserRelationship)j;
				if (isFromPackage(mdMoser, r.getLeftRefObject()) || isFromPackage(mdMoser, r.getRightRefObject()))
				{
					if (!r.getIsUnwound())
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		V5Query v5Query = (V5Query)node;
		//Store a custom property on the V5Query to say that the unwinding was made.
		//If not then we'll have this method called for each pass of this transformation and that will introduce join relationships several times.
		List<IMetadata> joinsInModule = new ArrayList<IMetadata>(getModuleJoinsToPackage(environment));
		
		remapRelationshipsToUnwoundQS(environment, v5Query, joinsInModule);
		
		v5Query.setBooleanPropertyValue(MODULE_JOINS_UNWOUND, "true");
	}

	/**
	 * Keeps every Moser relationship of the module with at least one end from a package, including
	 * ones already unwound; callers filter on getIsUnwound themselves.
	 */
	private List<IMetadata> getModuleJoinsToPackage(PlanningEnvironment environment) {
		MoserMetadataConnection mdMoser = (MoserMetadataConnection) environment.getMetadataConnection();
		List<IMetadata> joinsInModule = CollectionCast.upcast(
									mdMoser.getModule().getRelationships(), 
									IMetadata.class);
		List<IMetadata> joinsToPackage = new ArrayList<IMetadata>();
		for (IMetadata j : joinsInModule)
		{
			if (j instanceof MoserRelationship)
			{
				MoserRelationship r = (MoserRelationship)j;
				if (isFromPackage(mdMoser, r.getLeftRefObject()) || isFromPackage(mdMoser, r.getRightRefObject()))
				{
					joinsToPackage.add(r);
				}
			}
		}
		return joinsToPackage;
	}

	/**
	 * An object is from a package when its connection is not a Moser connection; an object without
	 * a connection counts as the home model.
	 */
	private static boolean isFromPackage(MoserMetadataConnection mdMoser, IMetadata md)
	{
		MetadataConnection metadataConnection = getMetadataConnectionOfMetadataObject(mdMoser, md);
		return !(metadataConnection instanceof MoserMetadataConnection);
	}

	private static MetadataConnection getMetadataConnectionOfMetadataObject(MoserMetadataConnection moserMDConnection,
			IMetadata md) {
		MetadataConnection metadataConnection = md.getConnection();
		if (metadataConnection == null)
			metadataConnection = moserMDConnection;// Home report
		return metadataConnection;
	}

	/**
	 * newJoins runs parallel to joinsInModule by index. A null slot means the join was skipped.
	 * Otherwise the slot holds its replacement, so the later loops can pair each new join with its
	 * original.
	 */
	private void remapRelationshipsToUnwoundQS(PlanningEnvironment environment, V5Query v5Query, 
			List<IMetadata> joinsInModule) {
		MoserMetadataConnection mdMoser = (MoserMetadataConnection) environment.getMetadataConnection();
		
		List<MoserRelationship> relationshipsToMiniQS = new ArrayList<MoserRelationship>();
		Map<String, IQuerySubject> newQSMap = new HashMap<String, IQuerySubject>();
		
		// Set when any join had to fall back to mini query subjects; it triggers the second loop,
		// which redirects other joins touching those subjects.
		boolean redefine = false;
		List<MoserRelationship> newJoins = new ArrayList<MoserRelationship>(joinsInModule.size());
		int i = -1;
		for (IMetadata j : joinsInModule)
		{
			++i;
			// The placeholder keeps newJoins the same length as joinsInModule, so set(i) at the
			// end of the iteration works.
			newJoins.add(null);
			if (!(j instanceof MoserRelationship))
			{
				continue;
			}
			
			MoserRelationship r = (MoserRelationship)j;
			// Skips joins already unwound and joins with no end in a package.
			if (r.getIsUnwound() ||
					!(isFromPackage(mdMoser, r.getLeftRefObject()) || isFromPackage(mdMoser, r.getRightRefObject())))
			{
				continue;
			}
			
			IXQEQueryNode joinExpr = RQPUtilities.createV5ValueExpression(r, environment, null);
			
			RQPTNode tempExprNode = 
					(RQPTNode)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
			// The expression is parented under a temporary node in the query, so the binding steps
			// below can resolve it in the query's context; both nodes are detached again after the
			// text is written.
			v5Query.addChild(tempExprNode);
			tempExprNode.addChild(joinExpr);


			// Reassigned because binding may return a different node than it was given.
			joinExpr = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, joinExpr);
			
			boolean createMiniQS = false;
			IMetadata leftQS = unwindQS(environment, v5Query, joinExpr, r.getLeftRefObject());
			if (leftQS == null)
			{
				createMiniQS = true;
				redefine = true;
			}

			IMetadata rightQS = unwindQS(environment, v5Query, joinExpr, r.getRightRefObject());
			if (rightQS == null)
			{
				createMiniQS = true;
				redefine = true;
			}

			// If either side failed to resolve to one subject, both sides use mini query subjects.
			// They are cached by id in newQSMap, so a subject shared by several joins gets one
			// mini subject.
			if (createMiniQS)
			{
				leftQS = r.getLeftRefObject();
				leftQS = createMiniQS(environment, mdMoser, leftQS, newQSMap, v5Query);
				rightQS = r.getRightRefObject();
				rightQS = createMiniQS(environment, mdMoser, rightQS, newQSMap, v5Query);
			}
			
			// Unique id is module name, ".", join name, then the id again; with module unique name
			// "M" and id 42 that is "M.dynamicSQSJoin_4242".
			long joinID = mdMoser.getNextId();
			String joinName = DYNAMIC_SQS_JOIN + joinID;
			MoserRelationship join = new MoserRelationship(joinID, joinName);
			join.setLeftRefObject(leftQS);
			join.setLeftRefObjectId(mdMoser.getID(leftQS));
			join.setLeftCardinality(r.getLeftCardinality());

			join.setRightRefObject(rightQS);
			join.setRightRefObjectId(mdMoser.getID(rightQS));
			join.setRightCardinality(r.getRightCardinality());
			
			join.setJoinFilterType(r.getJoinFilterType());

			// The join's expression is the formatted text of the unwound and bound expression.
			RQPUtilities.unwindAndBindModelIdentifiers(environment, joinExpr, v5Query);
			StringBuilder sb = new StringBuilder();
			joinExpr.writeFormattedText(sb);
			String expression = sb.toString();
			join.setExpression(expression);
			
			joinExpr.detach();
			tempExprNode.detach();
			
			MoserModule module = mdMoser.getModule();
			join.setUniqueID(module.getUniqueName() + "." + join.getName() + joinID);
			join.setParentModule(module);

			// Only these joins are added to the module in the final loop; the others become the
			// unwound form of their original relationship.
			if (createMiniQS)
				relationshipsToMiniQS.add(join);
			
			newJoins.set(i,join);
		}
		
		// Runs after the first loop so newQSMap holds the mini subjects it created. Any other new
		// join with an end whose subject got a mini subject is moved onto mini subjects at both
		// ends.
		if (redefine)
		{
			i = -1;
			for (MoserRelationship newJoin : newJoins)
			{
				++i;
				if (newJoin == null)
					continue;
				
				MoserRelationship r = (MoserRelationship) joinsInModule.get(i);
				IMetadata leftQS = newQSMap.get(getQSID(mdMoser, r.getLeftRefObject()));
				IMetadata rightQS = newQSMap.get(getQSID(mdMoser, r.getRightRefObject()));
				// Neither end has a mini subject yet, so this join keeps the unwound subjects
				// chosen in the first loop.
				if (leftQS == null && rightQS == null)
					continue;
				
				// The first loop may already have added this join; contains avoids a duplicate.
				if (!relationshipsToMiniQS.contains(newJoin))
					relationshipsToMiniQS.add(newJoin);
				
				if (leftQS == null)
					leftQS = createMiniQS(environment, mdMoser, r.getLeftRefObject(), newQSMap, v5Query);
				newJoin.setLeftRefObject(leftQS);
				newJoin.setLeftRefObjectId(mdMoser.getID(leftQS));


				if (rightQS == null)
					rightQS = createMiniQS(environment, mdMoser, r.getRightRefObject(), newQSMap, v5Query);
				newJoin.setRightRefObject(rightQS);
				newJoin.setRightRefObjectId(mdMoser.getID(rightQS));

				// The ends changed, so the expression is rebuilt from the original relationship
				// and serialized again.
				IXQEQueryNode joinExpr = RQPUtilities.createV5ValueExpression(r, environment, null);
				
				RQPTNode tempExprNode = 
						(RQPTNode)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
				v5Query.addChild(tempExprNode);
				tempExprNode.addChild(joinExpr);

				joinExpr = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, joinExpr);

				RQPUtilities.unwindAndBindModelIdentifiers(environment, joinExpr, v5Query);
				StringBuilder sb = new StringBuilder();
				joinExpr.writeFormattedText(sb);
				String expression = sb.toString();
				newJoin.setExpression(expression);
				
				joinExpr.detach();
				tempExprNode.detach();
			}
		}
		
		// Skips null slots. Mini-subject joins are added to the module and registered with the
		// execution environment; every other replacement is attached to its original relationship.
		i = -1;
		for (MoserRelationship newJoin : newJoins)
		{
			++i;
			MoserRelationship r = (MoserRelationship)joinsInModule.get(i);
			if (newJoin == null)
				continue;
			else if (relationshipsToMiniQS.contains(newJoin))
			{
				mdMoser.getModule().addRelationship(newJoin);
				environment.getExecutionEnvironment().registerResource(newJoin);
			}
			else
				r.setUnwoundRelationship(newJoin);
		}
	}

	/**
	 * Stores the map on the query on every call, then returns the cached mini subject for the
	 * shortcut-resolved id. If none is cached, it creates one under the original name with
	 * AUTOMATIC usage, flags it, registers it and caches it, so repeated calls for one subject
	 * return one instance.
	 */
	private IMetadata createMiniQS(PlanningEnvironment environment, MoserMetadataConnection mdMoser, IMetadata qs,
			Map<String, IQuerySubject> qsMap, V5Query v5Query) {
		v5Query.setPropertyValue(PROP_MINIQS_MAP, qsMap);
		String qsID = getQSID(mdMoser, qs);
		MoserQuerySubject qsToReturn = (MoserQuerySubject) qsMap.get(qsID);
		if (qsToReturn == null)
		{
			qsToReturn = mdMoser.createQS(qs.getName(), IQuerySubject.QuerySubjectUsageEnum.AUTOMATIC, "MiniQS");
			qsToReturn.setInvolvedInJoins(true);
			qsToReturn.setIsDynamicMini(true);
			
			environment.getExecutionEnvironment().registerResource(qsToReturn);
			qsMap.put(qsID, qsToReturn);
		}
		return qsToReturn;
	}

	/**
	 * Subjects reached through a shortcut are identified by the shortcut's id, so both forms share
	 * one map entry.
	 */
	private String getQSID(MoserMetadataConnection mdMoser, IMetadata qs) {
		if (qs instanceof IAccessedViaShortcut && ((IAccessedViaShortcut)qs).isAccessedViaShortcut())
			qs = ((IAccessedViaShortcut)qs).getShortcut();
		return mdMoser.getID(qs);
	}

	/**
	 * Takes the first bound identifier in the join expression on qs, matched directly or through
	 * its shortcut, and unwinds a deep copy so the join expression is untouched. It returns the
	 * one subject that all resulting bound identifiers point to, after shortcut resolution. For
	 * example, two identifiers on A give A, A and B give null, and no identifiers give null.
	 */
	private IMetadata unwindQS(PlanningEnvironment environment, V5Query v5Query, IXQEQueryNode joinExpr, IMetadata qs) {
		// If all qs'es are the same, then we should unwind by using the package
		// qs. Otherwise we should return null.
		MetadataConnection mdConn = environment.getMetadataConnection();
		
		IXQEQueryNode toUnwind = null;
		
		String qsID = mdConn.getID(qs);

		// Find first V5BoundModelIdentifier in the joinExpr that points to the qs
		for (IXQEQueryNode i : joinExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
		{
			V5BoundModelIdentifier bmID = (V5BoundModelIdentifier) i;
			IQuerySubject bmIDQS = bmID.getQuerySubject();
			
			if (mdConn.getID(bmIDQS).equals(qsID))
			{
				toUnwind = bmID;
				break;
			}
			else if (bmIDQS instanceof IAccessedViaShortcut && ((IAccessedViaShortcut)bmIDQS).isAccessedViaShortcut())
			{
				if (mdConn.getID(((IAccessedViaShortcut)bmIDQS).getShortcut()).equals(qsID))
				{
					toUnwind = bmID;
					break;
				}
			}
		}

		RQPTNode tempExprNode = 
				(RQPTNode)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
		v5Query.addChild(tempExprNode);
		
		// The copy keeps the join expression unchanged by the unwinding below.
		toUnwind = environment.getNodeFactory().deepCopyNode(toUnwind);		
		tempExprNode.addChild(toUnwind);
		RQPUtilities.unwindAndBindModelIdentifiers(environment, tempExprNode);
		
		IMetadata qsToReturn = null;
		for (IXQEQueryNode bmID : tempExprNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false))
		{
			IMetadata bmIDQS = ((V5BoundModelIdentifier) bmID).getQuerySubject();
			if (bmIDQS instanceof IAccessedViaShortcut && ((IAccessedViaShortcut)bmIDQS).isAccessedViaShortcut())
				bmIDQS = ((IAccessedViaShortcut)bmIDQS).getShortcut();
			
			if (qsToReturn == null)
				qsToReturn = bmIDQS;
			else if (!qsToReturn.equals(bmIDQS))
			{
				qsToReturn = null;
				break;
			}
		}
		// Detaching the copy and the temporary node leaves the query tree as it was before the
		// call.
		tempExprNode.detachChildren();
		tempExprNode.detach();
		return qsToReturn;
	}
}
