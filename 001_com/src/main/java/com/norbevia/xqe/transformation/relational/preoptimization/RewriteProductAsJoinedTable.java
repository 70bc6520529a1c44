package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.optimization.util.JoinGraph;
import com.norbevia.xqe.transformation.relational.optimization.util.JoinMatrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This transformation attempts to rewrite the joins implicitly defined by the 
 * product node as joined tables using an algorithm based on join graph.
 * 
 */
public class RewriteProductAsJoinedTable extends RQETransformation {
	
	/**
	 * Constructor.
	 */
	public RewriteProductAsJoinedTable() {
		// Defaults to pass 18.
		this(18);
	}
	
	/**
	 * Constructor.
	 * @param passNumber  The pass number of the transformation.
	 */
	public RewriteProductAsJoinedTable(int passNumber) {
		mName = "Convert product to joined table.";
		mPassNumbers = new int[] {passNumber};
		mTypes = new int[] {SQLNodeTypeEnum.SQLPRODUCT};
	}
	
	/**
	 * Apply the transformation.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		int nSources = node.getNumberChildren();
		List<IXQEQueryNode> leafNodes = SQLPreoptimizerUtil.getLeafNodes(node);
		
		// Collect the equijoin factors and all of the factors above the product.
		List<SQLFilter> ejFactorList = new ArrayList<SQLFilter>();
		List<SQLFilter> factorList = new ArrayList<SQLFilter>();
		IXQEQueryNode parent = node.getParent();
		// Walks up the chain of filters directly above the product; inserting at index 0 keeps the
		// lists in top-down order, outermost filter first.
		while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
			SQLFilter factor = (SQLFilter)parent;
			if (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN) {
				ejFactorList.add(0, factor);
			}
			factorList.add(0, factor);
			parent = parent.getParent();
		}

		// Build the join matrix based on the equijoin factors and create the list of possible join graphs.
		JoinMatrix jMatrix = new JoinMatrix(nSources, ejFactorList);
		List<JoinGraph> joinGraphs = jMatrix.enumerateJoinGraphs();

		// Build the joined tables from the join graphs.
		IXQEQueryNode[] children = node.getChildren();
		BitMask sourcesUsed = new BitMask();
		int[] joinOrder = new int[nSources];
		int sourceNo = 0;
		for (JoinGraph jGraph : joinGraphs) {
			// Calculate the shortest path tree from the root of the join graph.
			List<JoinGraph.Vertex> nodes = jGraph.getNodes();
			// The first vertex is the root from which every shortest path starts.
			jGraph.applyDijkstraAlgorithm(nodes.get(0));
			
			// Traverse the tree and build the joined table tree.
			SQLJoin jNode = null;
			for (int i = 1; i < nodes.size(); i++) {
				List<JoinGraph.Vertex> path = jGraph.getShortestPath(nodes.get(i));
				// A vertex unreachable from the root is skipped here and later added by a cross
				// join.
				if (path == null || path.isEmpty()) {
					continue;
				}
				
				// Create the joined table tree reusing the source subtree as necessary.
				int lSourceNo = nodes.get(0).getSourceNo();
				for (int j = 1; j < path.size(); j++) {
					JoinGraph.Vertex v = path.get(j);
					int rSourceNo = v.getSourceNo();
					// Once a source is in the join tree it must not be detached again; the walk
					// just continues from it.
					if (sourcesUsed.get(rSourceNo)) {
						// The right source is already in the join tree; use it as the
						// left source of the next step of the path.
						lSourceNo = rSourceNo;
					} else {
						sourcesUsed.set(rSourceNo);
						SQLJoin joinNode = (SQLJoin)nodeFactory.createNode(SQLNodeTypeEnum.SQLJOIN);
						joinNode.setJoinType(SQLJoin.SubType.INNER);
						// The first join of the whole tree also pulls in the root source and takes
						// position 0 of the product, so later joins wrap it via insertParent.
						if (jNode == null) {
							joinNode.addChild(children[lSourceNo].detach());
							node.addChild(joinNode, 0);
							joinOrder[sourceNo++] = lSourceNo;
						} else {
							jNode.insertParent(joinNode);
						}
						jNode = joinNode;
						joinNode.addChild(children[rSourceNo].detach());
						joinOrder[sourceNo++] = rSourceNo;
						
						// Generate the join predicate.
						IXQEQueryNode predicate = null;
						Iterator<SQLFilter> fIterator = factorList.iterator();
						while (fIterator.hasNext()) {
							SQLFilter factor = fIterator.next();
							BitMask incidence = factor.getIncidence();
							// Only factors referencing both sides of this join step become its
							// predicate; each is removed from the list so no factor is used twice.
							if (!incidence.get(lSourceNo) || !incidence.get(rSourceNo)) {
								continue;
							}
							if (predicate == null) {
								predicate = factor.getPredicate().detach();
							} else {
								SQLLogical logicalNode = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
								logicalNode.setSubType(SQLLogical.SubType.AND);
								logicalNode.addChild(predicate);
								logicalNode.addChild(factor.getPredicate().detach());
								predicate = logicalNode;
							}
							factor.extract();
							fIterator.remove();
						}
						
						// Add the join predicate to the joined table node.
						joinNode.addChild(predicate);
						lSourceNo = rSourceNo;
					}
				}
			}
		}
		
		// Complete the joined table tree with cross joins for any unreferenced sources.
		children = node.getChildren();
		IXQEQueryNode root = children[0].detach();
		for (int i = 1; i < children.length; i++) {
			SQLJoin joinNode = (SQLJoin)nodeFactory.createNode(SQLNodeTypeEnum.SQLJOIN);
			joinNode.setJoinType(SQLJoin.SubType.CROSS);
			joinNode.addChild(root);
			joinNode.addChild(children[i].detach());
			root = joinNode;
		}
		
		// Remap the fid's to the new source order and replace the product.
		List<IXQEQueryNode> reorderedLeafNodes = SQLPreoptimizerUtil.getLeafNodes(root);
		nSources = reorderedLeafNodes.size();
		int[] offsets = new int[nSources];
		offsets[0] = 0;
		// Offsets are running column counts: leaves with 3, 2 and 4 columns give offsets 0, 3, 5.
		for (int i = 1, offset = 0; i < nSources; i++) {
			offset += ((SQLQueryNode)reorderedLeafNodes.get(i - 1)).getNumberColumns();
			offsets[i] = offset;
		}
		Iterator<SQLFilter> fIterator = factorList.iterator();
		while (fIterator.hasNext()) {
			SQLFilter factor = fIterator.next();
			IXQEQueryNode[] fids = factor.getPredicate().getDescendantsOfType(
					SQLNodeTypeEnum.SQLFID, false, SQLNodeTypeEnum.SQLSUBQUERY);
			for (int i = 0; i < fids.length; i++) {
				SQLFid fid = (SQLFid)fids[i];
				// Fid source numbers refer to the leaf order before the rewrite, so each is mapped
				// through the old leaf list to its new position.
				IXQEQueryNode leafNode = leafNodes.get(fid.getSourceNo());
				sourceNo = reorderedLeafNodes.indexOf(leafNode);
				fid.setVirtualColumnNo(fid.getColumnNo() + offsets[sourceNo]);
			}
		}
		node.exchange(root);
	}
	
	/**
	 * Determine if the transformation can be applied or not.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 * @return  true if the transformation can be applied to the query node,
	 *     otherwise false.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

		IXQEQueryNode parent = node.getParent();
		int nSources = node.getNumberChildren();
		boolean status = false;
		
		// Only products of foreign query blocks are converted, and only for BigSQL
		// or when the data source supports rewriting implicit cross joins.
		if (qBlock.isForeign() && (environment.isBigSQL()
				|| qBlock.getDataSource().getCapabilities().isSupported(
						"supports.rewriteImplicitCrossJoins"))) {
			// A join already among the sources forces the conversion without further analysis.
			for (IXQEQueryNode child : node.getChildren()) {
				if (child.getType() == SQLNodeTypeEnum.SQLJOIN) {
					status = true;
					break;
				}
			}
			// Perform the heavier check only if no source of the product is a join.
			if (!status) {
				List<SQLFilter> factorList = new ArrayList<SQLFilter>();
				while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
					SQLFilter factor = (SQLFilter)parent;
					// A predicate with a subquery to be rewritten as a join, located
					// under a negated exists predicate, requires the conversion.
					IXQEQueryNode predicate = factor.getPredicate();
					IXQEQueryNode[] subQueries = predicate.getDescendantsOfType(
							SQLNodeTypeEnum.SQLSUBQUERY, false, SQLNodeTypeEnum.SQLQUERYBLOCK);
					if (subQueries.length > 0
							&& ((SQLSubQuery)subQueries[0]).rewriteAsJoin()) {
						IXQEQueryNode subQuery = subQueries[0];
						// The subquery must sit directly under an exists or in-like node whose
						// parent is a NOT.
						status = ((subQuery.getParent().getType() == SQLNodeTypeEnum.SQLIN
									|| subQuery.getParent().getType() == SQLNodeTypeEnum.SQLEXISTS)
								&& subQuery.getGrandParent().getType() == SQLNodeTypeEnum.SQLLOGICAL
								&& ((SQLLogical)subQuery.getGrandParent()).getSubType()
									== SQLLogical.SubType.NOT);
						if (status) {
							break;
						}
					}
					if (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN) {
						factorList.add(0, (SQLFilter)parent);
					}
					parent = parent.getParent();
				}
				if (!status) {
					// No equijoin above the product means every source pair is an implicit cross
					// join.
					if (factorList.size() == 0) {
						status = true;
					} else {
						// Check whether the equijoin factors connect all of the sources.
						BitMask jIncidence = new BitMask();
						boolean lastTime = false;
						// Repeated passes let a factor linked only through a later one merge on a
						// following pass; the loop ends after a pass begun with at most one factor
						// left or after a pass that merges no factor.
						do {
							// Stop after the pass that starts with at most one factor left.
							int sizeBefore = factorList.size();
							lastTime = sizeBefore <= 1;
							
							// Merge the factors that share a source with the
							// sources already connected.
							Iterator<SQLFilter> fIterator = factorList.iterator();
							while (fIterator.hasNext()) {
								BitMask incidence = fIterator.next().getIncidence();
								// The first factor seeds the connected set.
								if (jIncidence.isEmpty()) {
									jIncidence.set(incidence);
								}
								if (!jIncidence.land(incidence).isEmpty()) {
									jIncidence.or(incidence);
									fIterator.remove();
								}
							}
							lastTime = lastTime || factorList.size() == sizeBefore;
						} while (!lastTime);
						
						// The conversion is needed when the equijoins do not
						// connect all of the sources.
						status = (jIncidence.cardinality() != nSources);
					}
				}
			}
		}
		
		// Report the result of this transformation pre-test.
		if (status) {
			traceQueryCondition(status, "Product needs to be converted to a joined table.",
					trace);
		} else {
			traceQueryCondition(status, "Product does not need to be converted to a joined table.",
					trace);
		}
		return status;
	}
}
