/*
 * Runs once, in pass 1, on a query set whose model is a module with a report module attached, and
 * prepares the report for FinalizeReportNode. It first parses string expressions into expression
 * trees. It then alternately binds single-part identifiers to model calculations or filters and
 * expands them until nothing changes. Next it works out which report queries each user query names
 * through two-part identifiers. A report node holding that mapping and the report's model path,
 * type and locale is added under the query set. If any report query is needed, a flagged sub query
 * set is built under the report node with all report queries and one result definition per needed
 * query.
 */
package com.norbevia.xqe.transformation.report;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5.binding.ConvertV5ExpressionToBinary;
import com.norbevia.xqe.transformation.v5.binding.ExpandModelCalculations;
import com.norbevia.xqe.transformation.v5.binding.ExpandModelFilters;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.IMoserModule;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.report.MoserModuleForReport;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CreateReportNode extends Transformation {

	/**
	 * Set on the sub query set built under the report node, so passesNodeCondition rejects that
	 * nested set instead of treating it as another report source.
	 */
	public static final String QUERYSET_REPORT = "reportQuerySet";
	/**
	 * Set at the start of apply on the user query set; passesNodeCondition then refuses it on
	 * later passes.
	 */
	public static final String REPORT_AS_DS = "reportAsDS";
	/**
	 * Property key on the report node for the Map<V5Query, Pair> that FinalizeReportNode reads in
	 * pass 5 to bind identifiers and set referenced queries.
	 */
	public static final String V5QUERY_REPORTQUERY = "v5QueryToReportQuery";

	public CreateReportNode() {
		mName = "CreateReportNode";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
		// INITIAL limits this transformation to the first iteration.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// mark this queryset as being treated as a datasource
		node.setPropertyValue(REPORT_AS_DS, Boolean.TRUE);

		// first need compile expression
		createBinaryExpression(node, environment);

		// A one-element array serves as an out-parameter, so expandCalculationFilter can open the
		// connection only when an identifier needs binding and pass it back here.
		MoserMetadataConnection[] connHolder = new MoserMetadataConnection[] { null };
		expandCalculationFilter(node, environment, connHolder);

		// No single-part identifier needed binding, so the connection was never opened.
		// passesNodeCondition already required a Moser connection with a non-empty report-module
		// list.
		if (connHolder[0] == null) {
			connHolder[0] = getMoserMetadataConnection((V5QuerySet) node, environment);
		}

		List<IMoserModule> reportModules = connHolder[0].getModuleForReport();
		// get specification of report module
		MoserModuleForReport moduleReport = (MoserModuleForReport) reportModules.get(0); // only the first report module is used
		List<V5Query> v5QueriesReport = moduleReport.getV5Queries(environment);

		String reportModelPath = moduleReport.getModelPath();
		String reportModelType = moduleReport.getModelType();
		String reportExpressionLocale = moduleReport.getExpressionLocale();

		// find association between user defined query and queries required from report (report query also included,
		// if its v5query is referenced by the user query), used to generate querySet
		TreeSet<String> requiredV5Report = new TreeSet<String>(); // the v5 queries from the report that are needed by the user query(ies)
		// A TreeSet keeps the needed report query names sorted, so the result definitions below
		// are added in name order whatever order the identifiers appear in.
		Map<V5Query, Pair> v5QueryToReport = getV5QueryToReport(node, v5QueriesReport, requiredV5Report);

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode reportNode = nodeFactory.createNode(V5NodeTypeEnum.TNODEREPORTNODE);
		// The report node is added even when no report query is needed; FinalizeReportNode still
		// copies the model path and type and may switch the locale.
		node.addChild(reportNode);
		reportNode.setPropertyValue(V5QUERY_REPORTQUERY, v5QueryToReport);
		reportNode.setPropertyValue("modelPath", reportModelPath);
		if (reportModelType != null && !reportModelType.isEmpty()) {
			reportNode.setPropertyValue("modelType", reportModelType);
		}
		if (reportExpressionLocale != null && !reportExpressionLocale.isEmpty()) {
			reportNode.setPropertyValue("expressionLocale", reportExpressionLocale);
		}

		// An empty set means no user query names a report query, so no sub query set or result
		// definitions are built.
		if (requiredV5Report.isEmpty()) {
			return;
		}

		// Created as a child of the report node, so FinalizeReportNode finds these queries as the
		// report node's descendants and moves them up into the top query set.
		V5QuerySet subQuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
		reportNode.addChild(subQuerySet);
		subQuerySet.setPropertyValue(QUERYSET_REPORT, Boolean.TRUE); // so can find this subquery set

		// copy all report v5 query to new subquery set
		for (V5Query subQ : v5QueriesReport) {
			// Every report query is copied, not only the needed ones, since a needed query may
			// itself refer to other report queries.
			subQuerySet.addChild(subQ);
		}
		// add qrd statement to subquery set
		for (String qName : requiredV5Report) {
			// One result definition per needed name, named by adding "_qrd"; for a report query
			// "Orders" this gives "Orders_qrd" with its reference set to "Orders".
			V5QueryResultDefinition subQRD = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
			subQRD.setRefQueryProperty(qName);
			subQRD.setPropertyValue("name", qName + "_qrd");
			subQuerySet.addChild(subQRD);
		}
	}

	/**
	 * Maps each user query that uses a report query to a Pair: first, a sorted set of the report
	 * query names it uses; second, the matching identifiers in document order. Each name found is
	 * also added to requiredV5Report. Queries with no match get no entry.
	 */
	protected Map<V5Query, Pair> getV5QueryToReport(IXQEQueryNode node, List<V5Query> v5QueriesReport, Set<String> requiredV5Report) {
		HashMap<V5Query, Pair> rt = new HashMap<V5Query, Pair>();
		Set<String> v5sReport = new HashSet<String>();
		for (V5Query q : v5QueriesReport) {
			v5sReport.add(q.getV5QueryName());
		}

		V5QuerySet querySet = (V5QuerySet) node;
		IXQEQueryNode[] v5queries = querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
		for (IXQEQueryNode v : v5queries) {
			V5Query aV5query = (V5Query) v;
			V5Source src = aV5query.getV5Source();
			// Only queries whose source is a bare model source are candidates. A missing source,
			// or one with children, a query reference or referenced queries, already reads from
			// elsewhere.
			if (src == null || src.getNumberChildren() > 0 || src.getQueryRef() != null || src.getReferencedQueries() != null) {
				continue;
			}
			// find v5MultiPart needs to be bound to query from report
			List<IXQEQueryNode> allParts = aV5query.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
			for (IXQEQueryNode p : allParts) {
				V5MultiPartIdentifier idObj = (V5MultiPartIdentifier) p;
				// Example: with report query "Orders", "Orders.Revenue" gives ["Orders","Revenue"]
				// and is recorded, while "Revenue" (one part) and "Orders.Year.Month" (three
				// parts) are skipped.
				String[] parts = idObj.getNameParts();
				// Only a two-part name whose first part is a report query name counts;
				// FinalizeReportNode binds it to that report query.
				if (parts.length == 2 && v5sReport.contains(parts[0])) {
					requiredV5Report.add(parts[0]);
					// The Pair is created on the first match for a query, so queries with no
					// report reference never appear in the map.
					Pair pr = rt.get(aV5query);
					if (pr == null) {
						pr = new Pair(new TreeSet<String>(), new ArrayList<V5MultiPartIdentifier>());
						rt.put(aV5query, pr);
					}

					((Set<String>) pr.getFirst()).add(parts[0]);
					((List<V5MultiPartIdentifier>) pr.getSecond()).add(idObj);
				}
			}
		}
		return rt;
	}

	/**
	 * Turns the "expression" string property of context refs, expressions, filter expressions and
	 * slicer member sets into expression tree children. The property is removed before the checks,
	 * so a node that already has children loses its string but keeps its existing tree.
	 */
	protected void createBinaryExpression(IXQEQueryNode node, PlanningEnvironment environment) {
		int[] types = { V5NodeTypeEnum.CONTEXTITEMREF, V5NodeTypeEnum.CONTEXTMEMBERMUN, V5NodeTypeEnum.EXPRESSION, V5NodeTypeEnum.FILTEREXPRESSION, V5NodeTypeEnum.SLICERMEMBERSET };
		List<IXQEQueryNode> nodesToParse = new ArrayList<IXQEQueryNode>();
		nodesToParse.addAll(Arrays.asList(node.getDescendantsOfTypes(types, false)));
		for (IXQEQueryNode nodeToParse : nodesToParse) {
			Object prop = nodeToParse.getPropertyValue("expression");
			nodeToParse.removeProperty("expression");
			if (!(prop instanceof String) || nodeToParse.getNumberChildren() != 0) {
				continue;
			}
			String exp = (String) prop;

			try {
				// Macros are expanded before parsing; strings without "#" go straight to the
				// parser.
				if (exp.contains("#")) { // macro substitution
					MacroExpander expander = new MacroExpander();
					exp = expander.expand(nodeToParse, environment, exp);
				}
				// The Moser-specific precheck is tried first; only when it returns null is the
				// string parsed as a general expression in the request's expression locale.
				IXQEQueryNode enode = ConvertV5ExpressionToBinary.precheckMoserCalculatedQueryItem(environment, nodeToParse, exp);
				if (enode == null) {
					enode = V5ExpressionProcessor.process(exp, environment, environment.getRequestEnvironment().getExpressionLocale(), null, false);
				}
				if (enode != null) {
					nodeToParse.addChild(enode);
				}
			} catch (XQERuntimeException xre) {
				ConvertV5ExpressionToBinary.handleException(environment, xre, nodeToParse, exp);
			}
		}
	}

	/**
	 * repeatedly binds v5MultiPartIdentifiers to model calculations/filters and expands them, until nothing more is bound or
	 * expanded
	 * 
	 * @param node
	 * @param environment
	 * @param connHolder
	 *            holder for the connection, filled in when first needed
	 */
	protected void expandCalculationFilter(IXQEQueryNode node, PlanningEnvironment environment, MoserMetadataConnection[] connHolder) {
		// Expanding a calculation or filter can bring in new identifiers, so binding and expanding
		// alternate until either step changes nothing. Example: calculation A uses filter B. Round
		// one binds and expands A, which exposes identifier B. Round two binds and expands B.
		// Round three binds nothing and the loop stops.
		boolean more = true;
		while (more) {
			more = bindV5MultiPartIdentifierToCalculationFilter(node, environment, connHolder);
			if (!more) {
				break;
			}
			more = expandBoundCalculationFilter(node, environment);
			if (!more) {
				break;
			}
		}
	}

	/**
	 * replaces single-part identifiers that refer to a model calculation or filter with a V5BoundModelIdentifier
	 * 
	 * @return true if any identifier was bound
	 */
	protected boolean bindV5MultiPartIdentifierToCalculationFilter(IXQEQueryNode node, PlanningEnvironment environment, MoserMetadataConnection[] connHolder) {
		// Identifiers are collected in document order before any replacement, so nodes swapped
		// during the loop do not affect iteration.
		List<IXQEQueryNode> allV5NodesToBind = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
		boolean bound = false;
		for (IXQEQueryNode o : allV5NodesToBind) {
			V5MultiPartIdentifier idObj = (V5MultiPartIdentifier) o;
			String[] parts = idObj.getNameParts();
			// Only single-part names that pass the Moser identifier check are looked up; two-part
			// names are left for report binding.
			if (parts.length != 1 || !MoserModuleUtil.isValidIdentifier(parts[0])) {
				continue;
			}

			// The connection is opened on the first identifier that qualifies and shared through
			// connHolder with apply.
			if (connHolder[0] == null) {
				connHolder[0] = getMoserMetadataConnection((V5QuerySet) node, environment);
			}
			IMetadata md = connHolder[0].bindMetadataReference(parts[0]);
			MetadataType tp = md.getObjectType();
			// Any other metadata type leaves the identifier unchanged for later binding steps.
			if (MetadataType.FILTER != tp && MetadataType.CALCULATION != tp) { // pre-check fail
				continue;
			}
			bound = true;
			// now can be represented as bound calculation filter node and expanded later
			IXQENodeFactory nodeFactory = environment.getNodeFactory();
			V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
			newNode.setIdentifier(idObj.getIdentifier());
			newNode.setMetadata(md);
			// A parented identifier is swapped in place for the bound node; one without a parent
			// is detached.
			if (idObj.getParent() != null) {
				idObj.exchange(newNode, false);
			} else {
				idObj.detach();
			}
		}
		return bound;
	}

	/*
	 * the node need to be V5BoundModelIdentifier
	 */
	protected boolean expandBoundCalculationFilter(IXQEQueryNode node, PlanningEnvironment environment) {
		// Each bound node is expanded by at most one transformation, and the calculation check is
		// tried first.
		List<IXQEQueryNode> allV5NodesToExpand = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		boolean expanded = false;
		int[] pn = new int[] { 1 };
		Transformation transformationCalc = new ExpandModelCalculations(pn);
		Transformation transformationFilter = new ExpandModelFilters();
		for (IXQEQueryNode o : allV5NodesToExpand) {
			V5BoundModelIdentifier idObj = (V5BoundModelIdentifier) o;
			if (transformationCalc.passesNodeCondition(idObj, environment)) {
				expanded = true;
				transformationCalc.apply(idObj, environment);
			} else if (transformationFilter.passesNodeCondition(idObj, environment)) {
				expanded = true;
				transformationFilter.apply(idObj, environment);
			}
		}
		return expanded;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		Boolean flag = (Boolean) node.getPropertyValue(QUERYSET_REPORT);
		if (Boolean.TRUE.equals(flag)) {
			// Rejects the sub query set this transformation built under a report node.
			return false; // skip re-entrant
		}
		flag = (Boolean) node.getPropertyValue(REPORT_AS_DS);
		if (Boolean.TRUE.equals(flag)) {
			return false; // already done, don't re-enter
		}

		// A query set that already has a report node was processed before.
		IXQEQueryNode[] reportNodes = node.getChildrenOfType(V5NodeTypeEnum.TNODEREPORTNODE);
		if (reportNodes.length > 0) {
			return false; // already done, don't re-enter
		}

		V5QuerySet querySet = (V5QuerySet) node;
		String modelType = querySet.getModelType();
		// Only query sets with model type "module" can carry a report module.
		if (!"module".equals(modelType)) { // not module
			return false;
		}
		MoserMetadataConnection metadataConnection = getMoserMetadataConnection(querySet, environment);
		// Applies only when a Moser connection exists and lists at least one report module.
		return (metadataConnection != null && !metadataConnection.getModuleForReport().isEmpty());
	}

	/**
	 * Reuses the environment's connection if one is set; otherwise opens a "MOSER" connection for
	 * the query set's model path and stores it on the environment so later calls share it. Returns
	 * null when the connection is absent or not a Moser connection.
	 */
	protected MoserMetadataConnection getMoserMetadataConnection(V5QuerySet querySet, PlanningEnvironment environment) {
		MetadataConnection metadataConnection = environment.getMetadataConnection();
		if (metadataConnection == null) {
			String modelPath = querySet.getModelPath();
			RequestEnvironment requestEnv = environment.getRequestEnvironment();
			ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
			metadataConnection = MetadataService.getInstance().getConnection("MOSER", modelPath, execEnv, true);
			if (metadataConnection != null) {
				environment.setMetdataConnection(metadataConnection);
			}
		}
		if (metadataConnection instanceof MoserMetadataConnection) {
			return (MoserMetadataConnection) metadataConnection;
		}
		return null;
	}

}
