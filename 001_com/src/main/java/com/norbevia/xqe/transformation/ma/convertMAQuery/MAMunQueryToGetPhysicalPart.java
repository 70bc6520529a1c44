/*
 * Answers a MUN query whose mode is logical with a V5 expression that walks down a hierarchy one
 * business key per level. The expression is attached as a single-expression sub query under a new
 * member response. passesNodeCondition adds only the mode check to the base class checks. apply
 * treats the query's start-at reference value as the MUN. createExpression splits that MUN into a
 * hierarchy name and an ordered list of business keys, then nests one filter per key.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * Any MUN query asking for the physical part of the MUN is handled using a V5 sub query rather than a
 * member_response. The sub query walks down the hierarchy with RoleValue('_businessKey',...) filters, one business
 * key per level.
 */
public class MAMunQueryToGetPhysicalPart extends MAMunQueryToV5Query {

	/**
	 * Passed to UniqueNameParser when the left part of the MUN is split into the parts of the
	 * hierarchy name.
	 */
	private static final int HIERARCHY_PART = 3;
	/**
	 * END_ROLEVALUE closes the RoleValue call and opens the quoted key. END_FILTER closes that
	 * quote and the enclosing filter, which gives RoleValue('_businessKey',H) = 'key').
	 */
	private static final String END_ROLEVALUE = ") = '";
	private static final String END_FILTER = "')"; 

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		if (!super.passesNodeCondition(node, environment))
			return false;
		XQETrace trace = environment.getTrace();
		// The base class guarantees a non-null mode, so only the exact value logical passes here.
		if (!getMAMetadataQuery(node).getMunQuery().equals("logical")) { //$NON-NLS-1$
			traceNodeCondition(false, "The MUN query does not need to get the physical part of the MUN.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The MUN query needs to get the physical part of the MUN.", trace); //$NON-NLS-1$
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory factory = environment.getNodeFactory();
		MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
		XMAGenerateMemberResponse xMemberResponse = MetadataHelper.generateMemberResponse(factory, maMetadataQuery);
		
		// A parse failure in the MUN comes out of createExpression as an XQERuntimeException, so
		// apply itself does no error handling.
		String expression = createExpression(maMetadataQuery.getStartAtRefValue(), environment);
		IXQEQueryNode subQuery = V5SubQueryBuilder.createSingleExpressionQuery(expression, environment);
		// add the generated query to the member response
		xMemberResponse.addChild(subQuery);		
	}
	
	/*
	 * Builds a nested expression, e.g. for two business keys:
	 * 
	 *	filter(generate(filter(members(H),RoleValue('_businessKey',H) = 'key1'),descendants(currentmember(H),1)),RoleValue('_businessKey',H) = 'key2')
	 */
	private String createExpression(String norbeviaMUN, PlanningEnvironment environment) {
		// get the left part of the MUN
		StringBuilder expression = new StringBuilder();
		try {
			// The hierarchy name is rebuilt from the parsed left part and reused in every filter.
			// Each element of the logical part becomes one business key, used in order. The first
			// key filters all members; each later key filters the children of the previous match.
			String[] hierarchyParts = UniqueNameParser.parse(UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(norbeviaMUN), HIERARCHY_PART); 
			String[] logicalParts = UniqueNameParser.parse(UniqueNameGenerator.extractLogicalPartFromNorbeviaMUN(norbeviaMUN));
			String hierarchyName = UniqueNameGenerator.createUniqueName(hierarchyParts);

			for(String businessKey:logicalParts){
				// For SAP BW sources the key becomes the member unique name built from the
				// business key, joined onto the bound hierarchy's unique name, and the hierarchy
				// is bound again for every key. Other sources keep the raw business key.
				IModelDataSource queryDataSource = environment.getMADataSource();
				String key = businessKey; 
				if(queryDataSource != null && DataSourceTypeEnum.isSAPBW(queryDataSource.getInterface())) {
					MAMetadataItem metadataItem = new MAMetadataItem();
					metadataItem.bindInModel(environment, hierarchyName);
					IHierarchy hierarchy = metadataItem.getHierarchy();
					String member = UniqueNameGenerator.createUniqueName(businessKey);
					key = UniqueNameGenerator.join(hierarchy.getUniqueName(), member);
				}
				
				// Single quotes are doubled so the key stays inside its quoted literal; for
				// example a'b becomes a''b.
				key = key.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
				// The first key starts the expression from all members of the hierarchy. If the
				// logical part yields no keys, the loop never runs and an empty string is
				// returned.
				if (expression.length() == 0) {
					expression.append("filter("); //$NON-NLS-1$
					expression.append("members(") ; //$NON-NLS-1$
					expression.append(hierarchyName);
					expression.append("),"); //$NON-NLS-1$
					expression.append("RoleValue('_businessKey',"); //$NON-NLS-1$
					expression.append(hierarchyName);
					expression.append(END_ROLEVALUE + key);
					expression.append(END_FILTER);
				} else {
					// Each later key wraps everything built so far. generate steps from every
					// match of the previous filters to its children one level down, and a new
					// filter keeps those whose business key equals this key. A third key adds one
					// more wrapping of the same form.
					expression.insert(0,"filter(generate(");  //$NON-NLS-1$
					expression.append(",descendants(currentmember(");  //$NON-NLS-1$
					expression.append(hierarchyName);
					expression.append("),1"); //$NON-NLS-1$
					expression.append(")),"); //$NON-NLS-1$
					expression.append("RoleValue('_businessKey',") ; //$NON-NLS-1$
					expression.append(hierarchyName);
					expression.append(END_ROLEVALUE + key);
					expression.append(END_FILTER);
				}
				
			}
		} catch (UniqueNameParserException e) {
			// Parser errors are rethrown as a planning runtime exception that carries the MUN that
			// failed to parse.
			throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, norbeviaMUN);
		}
		return expression.toString();
	}

}
