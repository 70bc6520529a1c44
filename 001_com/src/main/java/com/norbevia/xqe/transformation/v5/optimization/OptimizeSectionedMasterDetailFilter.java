package com.norbevia.xqe.transformation.v5.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Optimize a detail filter generated from a sectioned crosstab master detail query.
 * The set expression on the LHS of the '=' is replaced by the level it projects,
 * or by its hierarchy when it does not project exactly one level.
 *
 * Only do this transformation if the information provider is OLAP data provider.
 *
 */
public class OptimizeSectionedMasterDetailFilter extends Transformation{
	
	/**
	 * Runs only in planning pass 1 and only on nodes of type 201013, the comparison nodes that
	 * passesNodeCondition casts to V5ComparisonExpression.
	 */
	public OptimizeSectionedMasterDetailFilter(){
		mName = "Optimized sectioned crosstab master-detail detail filters.";
		mPassNumbers = new int[]{1} ;
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP};
	}

	/**
	 * Replaces the LHS set expression of the comparison with a bound model identifier
	 * of its projected level or hierarchy.
	 * 
	 * @param n comparison node
	 * @param env PlanningEnvironment reference
	 */
	@Override
	public void apply(IXQEQueryNode n, PlanningEnvironment env) {
		XQENodeFactory nodeFactory = env.getNodeFactory();
		
		
		V5QueryNode lhsNode = (V5QueryNode)n.getChild(0);
		
		// The context level is the level of the hierarchy's default member, so the LHS level
		// lookup starts from that member's level.
		MDXLevelInfo contextLevel = new MDXLevelInfo();
		IHierarchy hr = lhsNode.getHierarchyInfo().getProjectedHierarchy(0);
		contextLevel.addProjectedHierarchy(hr.getDefaultMember().getLevel());
		
		ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
		
		MDXLevelInfo levelInfo = lhsNode.getHierarchyLevelInfo(contextLevel, fncs);
		// Exactly one projected level is replaced by that level; zero or several levels fall back
		// to the whole hierarchy.
		List<ILevel> levels = levelInfo.getProjectedLevels(hr);
		IMetadata metadata = null;
		if (levels.size() == 1){
			metadata = levels.get(0);
		}else{
			metadata = hr;
		}
		
		V5BoundModelIdentifier boundMetadata = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		boundMetadata.setIdentifier(metadata.getUniqueName());
		boundMetadata.setMetadata(metadata);
		
		// The LHS node is swapped in place, so the '=' keeps its RHS and only its left operand
		// changes.
		lhsNode.exchange(boundMetadata);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment env) {
		XQETrace t = env.getTrace();
		
		V5ComparisonExpression op = (V5ComparisonExpression)n;
		// subtype 2 is '='
		if (op.getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL){
			traceQueryCondition(false, "The comparison is not \'=\'.", t);
			return false;
		}
		
		V5DetailFilter df = (V5DetailFilter) n.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
		if (df == null){
			traceQueryCondition(false, "The comparison is not in a detail filter.", t);
			return false;
		}
		
		// A null or false property means the filter was not built for master-detail; only true
		// lets the check continue.
		Boolean isMasterDetailDF = df.getBooleanPropertyValue("masterDetailDFilter");
		if (isMasterDetailDF == null || !isMasterDetailDF.booleanValue()){
			traceQueryCondition(false, "The detail filter was not created for a master detail query.", t);
			return false;
		}
		
		// Only an explicit Boolean.FALSE rejects here, so a missing sectioned-xtab property still
		// passes.
		if (!V5ExpressionCheck.isSetExpression(n.getChild(0)) || df.getBooleanPropertyValue("masterDetailSectionedXtab") == Boolean.FALSE){
			traceQueryCondition(false, "The LHS of the \'=\' is not a set expression in a sectioned xtab query.", t);
			return false;
		}
		
		V5QueryNode lhsNode = (V5QueryNode)n.getChild(0);
		IHierarchy hr = lhsNode.getHierarchyInfo().getProjectedHierarchy(0);
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		// The data source is taken from the cube of the LHS hierarchy's dimension and is added to
		// the execution environment if absent.
		IDataSource ds = execEnv.getOrAddDataSource(hr.getDimension().getCube());
		IDataProvider provider = ProviderManager.getInstance().getProvider(ds.getType());
		if (!(provider instanceof IOLAPDataProvider)){
			traceQueryCondition(false, "Not OLAP provider.", t);
			return false;
		}
		
		traceQueryCondition(true, "The \'=\' is in a detail filter created by a master detail filter and the LHS is a set expression in a sectioned xtab query.", t);
		
		return true;
	}

}
