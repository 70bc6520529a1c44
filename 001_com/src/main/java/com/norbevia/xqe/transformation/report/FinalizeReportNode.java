package com.norbevia.xqe.transformation.report;

import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pass 5 transformation that moves report queries up into the enclosing query set, binds user
 * identifiers to them and removes the report node.
 */
public class FinalizeReportNode extends Transformation {

	public FinalizeReportNode() {
		mName = "FinalizeReportNode";
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { V5NodeTypeEnum.TNODEREPORTNODE };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// merge report queries into the user query set, and handle multi-part identifier
		// user queries whose name clashes with a report query are renamed
		@SuppressWarnings("unchecked")
		Map<V5Query, Pair> v5QueryToReport = (Map<V5Query, Pair>) node.getPropertyValue(CreateReportNode.V5QUERY_REPORTQUERY);
		String modelPath = (String) node.getPropertyValue("modelPath");
		String modelType = (String) node.getPropertyValue("modelType");
		String reportExprLocale = (String) node.getPropertyValue("expressionLocale");

		Map<String, V5Query> v5sNameReport = new HashMap<String, V5Query>();
		List<IXQEQueryNode> v5sreport = node.getDescendantsOfTypeOrdered(V5NodeTypeEnum.QUERY, false);
		V5QuerySet topQuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// Taken before the report queries are moved, so only the original user queries are renamed
		// below.
		IXQEQueryNode[] currentQueries = topQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
		for (IXQEQueryNode a : currentQueries) {
			markDataItemReferenced(a);
		}
		IXQEQueryNode[] currentQRDs = topQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		for (IXQEQueryNode q : v5sreport) {
			V5Query reportQ = (V5Query) q;
			reportQ.setIsReferenced();
			markDataItemReferenced(q);
			v5sNameReport.put(reportQ.getV5QueryName(), reportQ);
			// Moving after the names are recorded keeps v5sNameReport valid for the rename and
			// bind steps.
			reportQ.move(topQuerySet);
		}

		for (IXQEQueryNode topQ : currentQueries) {
			V5Query topQuery = (V5Query) topQ;
			String nm = topQuery.getV5QueryName();
			if (v5sNameReport.containsKey(nm)) {
				// A user query named like a report query becomes "<name>_top_on_report", and
				// result definitions pointing to it are updated so they keep the user query.
				String newNm = nm + "_top_on_report";
				topQuery.setPropertyValue("name", newNm);
				for (IXQEQueryNode r : currentQRDs) {
					V5QueryResultDefinition topQRD = (V5QueryResultDefinition) r;
					if (nm.equals(topQRD.getRefQueryProperty())) {
						topQRD.setRefQueryProperty(newNm);
					}
				}
			}
		}

		// now find all V5MultiPartIdentifier
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		for (Map.Entry<V5Query, Pair> entry : v5QueryToReport.entrySet()) {
			V5Query query = entry.getKey(); // user defined query
			V5Source src = query.getV5Source();
			// The source now reads from report queries, so its own model settings are removed.
			src.removeProperty("model");
			src.removeProperty("modelType");
			@SuppressWarnings("unchecked")
			Set<String> refQueriess = (Set<String>) entry.getValue().getFirst();
			src.setReferencedQueries(refQueriess);

			@SuppressWarnings("unchecked")
			List<V5MultiPartIdentifier> partList = (List<V5MultiPartIdentifier>) entry.getValue().getSecond();
			bindMultiPart(v5sNameReport, partList, nodeFactory);
		}

		topQuerySet.setPropertyValue("modelPath", modelPath);
		if (modelType != null) {
			topQuerySet.setPropertyValue("modelType", modelType);
		} else {
			topQuerySet.removeProperty("modelType");
		}
		MetadataConnection mc = environment.getMetadataConnection();
		if (mc != null) {
			// The cached connection belonged to the report module; clearing it makes later passes
			// open one for the new model path.
			environment.setMetdataConnection(null);
		}

		// the report may bring a new expression locale for the user query
		Locale reportLC = getReportLocaleIfNeeded(reportExprLocale, environment.getRequestEnvironment().getExpressionLocale());
		if (reportLC != null) {
			environment.getRequestEnvironment().setExpressionLocale(reportLC);
		}

		// Detached last, since apply reads its properties and descendants first.
		node.detach(); // all of the info has been propagated up the hierarchy
	}

	/**
	 * Determines if locale embedded in report is different enough from env to warrant using, or if need to leave user lc as is
	 * 
	 * if the report locale is different than that of the user a new locale is returned, otherwise it returns null
	 * 
	 * @param reportExprLocale
	 * @param envLC
	 * @return
	 */
	public static Locale getReportLocaleIfNeeded(String reportExprLocale, Locale envLC) {
		if (reportExprLocale == null || reportExprLocale.isEmpty()) {
			return null;
		}
		Locale reportLC = LocaleConverter.strToLocale(reportExprLocale);
		if (envLC == null) {
			return reportLC;
		}

		// compare the dialects: if same, use user locale, otherwise use report locale
		int dialectReport = getDialect(reportLC);
		int dialectEnv = getDialect(envLC);

		// Locales with the same decimal-separator dialect keep the user locale; e.g. two locales
		// with ',' both give 4, so null is returned.
		if (dialectReport == dialectEnv) {
			return null;
		} else {
			return reportLC;
		}
	}

	/**
	 * Gives 4 for a ',' or Arabic decimal separator, otherwise 5; only equality of the results is
	 * used.
	 */
	protected static int getDialect(Locale locale) {
		NumericFormat f = new NumericFormat(locale);
		char decSP = f.getDecimalSeparator();

		int dialect = 5;
		if (decSP == ',' || decSP == 0x66B) { // 0x66B is the Arabic decimal separator
			dialect = 4;
		}

		return dialect;
	}

	/**
	 * record all data items usage of report v5 query q as referenced
	 * 
	 * @param q
	 */
	public static void markDataItemReferenced(IXQEQueryNode q) {
		IXQEQueryNode[] allDIs = q.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode d : allDIs) {
			V5DataItem di = (V5DataItem) d;
			di.setIsReferenced();
		}
	}

	public static void bindMultiPart(Map<String, V5Query> v5sNameReport, List<V5MultiPartIdentifier> partList, IXQENodeFactory nodeFactory) {
		for (V5MultiPartIdentifier partObj : partList) {
			String[] twoP = partObj.getNameParts();
			// Identifiers that are not two-part are left unbound.
			if (twoP.length != 2) {
				continue;
			}
			V5Query sQ = v5sNameReport.get(twoP[0]);
			// A missing query or data item means the report analysis and the merged queries
			// disagree, which is reported as an internal error.
			if (sQ == null) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
			}
			V5DataItem partDI = sQ.getDataItemByName(twoP[1]);
			if (partDI == null) {
				// no data item of the report query corresponds to the MultiPartIdentifier
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
			}
			// now replace MultiPartIdentifier with a reference to the report query's data item
			V5BoundDataItemReference newNode = (V5BoundDataItemReference) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
			newNode.setIdentifier(partObj.getIdentifier());
			newNode.setRefDataItem(partDI);
			newNode.setIsQueryRefItem();
			partObj.exchange(newNode, false);
		}
	}

}
