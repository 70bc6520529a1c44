/*
 * Expands a query set whose model type is "report" by fetching that report's specification from
 * the report service and merging its queries in. apply first notes whether the set holds
 * multi-part identifiers, then takes snapshots of the existing queries and result definitions, so
 * only those are renamed later. Next it inserts the report's queries, replaces the model path and
 * type with the specification's own, and adds a ReportSource. Finally it prefixes the existing
 * query names and their references, and may change the expression locale. The model type is reset
 * from the fetched specification and iterations are unlimited, so the transformation can run again
 * while the new type is still "report".
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.source.ReportSource;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.report.FinalizeReportNode;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqemoser.ReportService;
import com.norbevia.xqemoser.ReportServiceResponse;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Transformation that injects the queries of a report into a V5QuerySet.
 */
public final class InjectReportQueries extends Transformation
{
    
    /**
     * Property key set on the query set, and copied onto each injected query, when multi-part
     * identifiers are present.
     */
    public static final String INJECT_FOR_REPORT = "injectForReport";
    
    public InjectReportQueries(int pass_number)
    {
        mName = "Inject Report Queries";
        mPassNumbers = new int[] { pass_number };
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        // Indexed mode with unlimited iterations lets the transformation fire again after apply
        // changes the model type.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    /**
     * Check that the V5QuerySet contains a model to be injected.
     * 
     * @param n
     *            Node to check.
     * @param environ
     *            planning environment
     * @return true if the V5QuerySet contains a reference to a report query.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment environ)
    {
        XQETrace trace = environ.getTrace();
        V5QuerySet qs = (V5QuerySet) n;
        String modelType = qs.getModelType();
        // Calling equals on the literal means a null model type simply fails the condition.
        if (!"report".equals(modelType)) {
            traceNodeCondition(false, "Not applicable, modelType is not set to report.", trace); //$NON-NLS-1$
            return false;
        }
        traceNodeCondition(true, "Passes: must inject a report's queries into this V5QuerySet.", trace); //$NON-NLS-1$
        return true;
    }
    
    /**
     * Inject the contents of a report query into a V5QuerySet.
     * 
     * @param n
     *            V5QuerySet into which the report query must be injected.
     * @param environ
     */
    @Override
    public void apply(IXQEQueryNode n, PlanningEnvironment environ)
    {
        V5QuerySet querySet = (V5QuerySet) n;

        // save the name in a local variable
        String modelPath = querySet.getModelPath();

        // Mark the query set for report injection if it contains multi-part identifiers.
        Boolean hasMultiParts = null;
        IXQEQueryNode[] multiParts = querySet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
        // hasMultiParts stays null unless at least one multi-part identifier is found, so the
        // property is only ever set to TRUE.
        if( multiParts.length > 0 ) {
            hasMultiParts = Boolean.TRUE;
        }
        if( Boolean.TRUE.equals(hasMultiParts) ) {
            querySet.setPropertyValue(INJECT_FOR_REPORT, hasMultiParts);
        }

        // These snapshots are taken before injection, so the later updates rename only the queries
        // and result definitions that were already present.
        IXQEQueryNode[] orgQueries = querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
        IXQEQueryNode[] orgQRDs = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

        ReportSpec reportSpec = retrieveReportSpec(modelPath, environ);
        addReportQueriesToQuerySet(querySet, reportSpec);

        updateQuerySet(querySet, reportSpec, environ);

        // Now, the existing DM queries and QRDs need to be updated:
        updateOriginalQueries(orgQueries);
        // Result definitions follow their queries' new prefixed names, so references stay
        // consistent.
        updateOriginalQRDs(orgQRDs);
        
        String exprLocaleStr = reportSpec.getExpressionLocale();
        // The locale changes only when multi-part identifiers exist, the specification names a
        // locale, and getReportLocaleIfNeeded returns one; both the query set and the request
        // environment are then updated.
        if( Boolean.TRUE.equals(hasMultiParts) && (null != exprLocaleStr)){
            Locale exprLoc = FinalizeReportNode.getReportLocaleIfNeeded(exprLocaleStr, environ.getRequestEnvironment().getExpressionLocale());
            if( exprLoc != null ) {
                querySet.setPropertyValue("expressionLocale", exprLocaleStr);
                environ.getRequestEnvironment().setExpressionLocale(exprLoc);
            }
        }
    }
    
    private ReportSpec retrieveReportSpec(String modelPath, PlanningEnvironment environ)
    {
        RequestEnvironment reqEnv = environ.getRequestEnvironment();
        ReportService reportService = reqEnv.getReportService();
        // The specification is fetched by model path with a null second argument.
        ReportServiceResponse response = reportService.getSpecification(modelPath, null);
        return new ReportSpec(response, environ);
    }
    
    private void addReportQueriesToQuerySet(V5QuerySet querySet, ReportSpec spec)
    {
        Boolean injectForReport = (Boolean) querySet.getPropertyValue(INJECT_FOR_REPORT);
        for (V5Query query : spec.getQueries()) {
            if( Boolean.TRUE.equals(injectForReport) ) {
                query.setPropertyValue(INJECT_FOR_REPORT, Boolean.TRUE);
            }
            
            // Each query is inserted just before the current last child, which keeps the report's
            // order; with children [Q, R], adding X then Y gives [Q, X, Y, R].
            querySet.addChild(query, querySet.getNumberChildren()-1);  
        }
    }
    
    private void updateQuerySet(V5QuerySet querySet, ReportSpec spec, PlanningEnvironment environ)
    {
        IRequestEnvironment reqEnv = environ.getRequestEnvironment();
        String modelPath = spec.getModelPath();
        String modelType = spec.getModelType();
        querySet.setStringPropertyValue("modelPath", modelPath);
        
        // An empty or null model type removes the property rather than storing an empty value.
        if (StringUtils.isNotEmpty(modelType)) {
            querySet.setStringPropertyValue("modelType", modelType);
        } else {
            querySet.removeProperty("modelType");
        }
        // The request environment is given the same path and type, so later steps see the report
        // model.
        reqEnv.setModelPath(modelPath);
        reqEnv.setModelType(modelType);
        
        String name = spec.getReportName();
        String storeId = spec.getStoreId();
        String searchPath = spec.getSearchPath();
        long lastModified = spec.getLastModified();
        // The report's name, store id, search path and modification time are recorded as a source
        // of the query set.
        ReportSource reportSource = new ReportSource(name, storeId, searchPath, lastModified);
        querySet.addSource(reportSource);
        
    }

    private void updateOriginalQueries(IXQEQueryNode[] orgQueries)
    {
        for (IXQEQueryNode node : orgQueries) {
            V5Query v5Query = (V5Query) node;
            // Every original query gets the same prefix that renameReportQuery applies to
            // references, so names and references still match.
            v5Query.setPropertyValue("name", renameReportQuery(v5Query.getV5QueryName())); // rename

            // Each original query is expected to have a source child, since it is used without a
            // null check.
            V5Source source = (V5Source) v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
            Set<String> referencedQueries = source.getReferencedQueries();
            
            if (CollectionUtils.isNotEmpty(referencedQueries)) {
                // loop through DM queries and rename references to them.
                source.resetReferencedQueries();
                for (String referencedQuery : referencedQueries) {
                    source.addReferencedQuery(renameReportQuery(referencedQuery));
                }
            } else {
                // no referenced queries, must has unbound refdataitem within v5query
                source.setModel(null);
                // With no referenced queries, the model is cleared and the query reference is
                // inferred from the query's expressions.
                IXQEQueryNode[] expressions = node.getDescendantsOfType(V5NodeTypeEnum.EXPRESSION,false);

                // now using the qualifiable information in all expressions, put the first part of the
                // unqualified items in a set as a potential query ref.
                Set<String> queryRefs = new HashSet<String>();
                for( IXQEQueryNode e : expressions )
                {
                    V5Expression expr = (V5Expression) e;
                    String[] parsedNameParts;
                    // Leaf expressions are parsed from their text, and those that fail to parse
                    // are skipped.
                    if (0 == expr.getNumberChildren()) {
                        try {
                            parsedNameParts = UniqueNameParser.parse(expr.getExpression());
                        } catch (UniqueNameParserException ex) {
                            continue;
                        }
                    } else {
                        IXQEQueryNode[] multiParts = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                        // Only an expression with exactly one multi-part identifier of exactly two
                        // parts counts; parts {"Q1", "Amount"} add "Q1" as a candidate.
                        if (multiParts.length != 1) {
                            continue;
                        }

                        V5MultiPartIdentifier mpi = (V5MultiPartIdentifier)multiParts[0];
                        String[] nameParts = mpi.getNameParts();
                        if (nameParts.length != 2) {
                            continue;
                        }
                        parsedNameParts = nameParts;
                    }
                    
                    // Get the POTENTIAL query refs
                    queryRefs.add(parsedNameParts[0]);
                }
                // exactly one potential query ref is expected.
                if (queryRefs.size() != 1) {
                    // Zero candidates, or two different ones such as "Q1" and "Q2", leave no
                    // single query to reference, so planning stops with an exception.
                    throw new XQERuntimeException();
                }
                // set the queryRef property to the only candidate.
                source.setQueryRef(queryRefs.iterator().next());
            }
        }
    }

    private void updateOriginalQRDs(IXQEQueryNode[] orgQRDs)
    {
        // loop through DM queries and rename references to them.
        for (IXQEQueryNode node : orgQRDs) {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;
            qrd.setRefQueryProperty(renameReportQuery(qrd.getRefQueryProperty()));
        }
    }
    
    private String renameReportQuery(String name)
    {
        // Renaming only adds a fixed prefix, so applying it to both a query name and a reference
        // to it gives matching results.
        return "foobar_" +  name;
    }
}
