package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AggregateCacheLoader;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricQueryBuilder;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * PrimingQueryStrategy collects the sets it receives, split into symmetric
 * subqueries, and later runs the consolidated sets as priming queries against
 * the wrapped query strategy.
 * 
 */
public class PrimingQueryStrategy extends QueryStrategy {

    protected static final String NEWLINE = System.getProperty("line.separator");

    public static final String PRIMING_QUERY = "PrimingQuery";

    private QueryStrategy queryStrategy;
    SymmetricQueryBuilder queryBuilder;
    int minExcessTuplesForSplitQuery = -1;
    double excessTuplesRatioForSplitQuery = -1;

    public PrimingQueryStrategy(QueryStrategy qs) {
        super();
        queryStrategy = qs;
        queryBuilder = new SymmetricQueryBuilder(false);
        IDataSourceCapabilities capabilities = null;
        if (qs instanceof LOLAPQueryStrategy) {
            // Split thresholds come from the LOLAP cube capabilities; other base strategies keep
            // -1 for both.
            capabilities = ((LOLAPCube) ((LOLAPQueryStrategy) qs).getCube()).getCapabilities();
        }
        if (capabilities != null) {
            minExcessTuplesForSplitQuery = capabilities.getIntegerValue("lolap.minExcessTuplesForSplitQuery");
            // The ratio is read as an integer value, so a fractional capability setting cannot be
            // represented here.
            excessTuplesRatioForSplitQuery = capabilities.getIntegerValue("lolap.excessTuplesRatioForSplitQuery");
        }
        // The hint is just the request id, so cubelets can be tied to this request.
        queryStrategy.setCubeletHint(generateQueryHint());
    }

    /**
     * runPrimingQuery executes the consolidated sets collected so far against
     * the base query strategy.
     * 
     * 
     */
    public void runPrimingQuery(InterpreterContext interpreterContext) {

        XQELogger primingLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", PRIMING_QUERY, LogLevel.INFO);
        int ten = 10;
        // Consolidates the collected symmetric sets with an argument of 10.
        List<CrossJoinedSet> sets = queryBuilder.getConsolidatedSets(ten);

        primingLogger.log("Executing " + sets.size() + " priming queries.");

        for (Set set : sets) {            	
            try {
                IResultSet resultSet = new AggregateCacheLoader.MetricsOnlyResultSet((CrossJoinedSet) set);
                queryStrategy.execute((CrossJoinedSet) set,resultSet);
            }
            catch (InterpreterException e) {
                // A failing priming query is logged and skipped, so the remaining queries still
                // run.
                primingLogger.log(LogLevel.ERROR, Arrays.toString(e.getStackTrace()));
            }
        }
    }

    /**
     * execute splits the incoming, possibly asymmetric set into symmetric
     * subsets and adds them to the query builder. Nothing is done in push-down
     * mode or when a DMR base strategy already has the data.
     * 
     */
    @Override
    public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException {
        Iterator<CrossJoinedSet> iterator;

        // In push-down mode nothing is collected, so a later runPrimingQuery has fewer or no sets
        // to run.
        if (getPushDownMode())
            return;

        if (queryStrategy instanceof DMRQueryStrategy) {

            final DMRCube cube = (DMRCube) queryStrategy.getCube();
            final List<IHierarchy> hiers = cube.getHierarchies(false);
            final IHierarchy[] cubeHiers = hiers.toArray(new IHierarchy[hiers.size()]);

            // the incoming cjs may not have all hierarchies; eg missing
            // @MEASURES
            IMember[][] cjsSelections = cjs.getMembers(cubeHiers);

            if (((DMRQueryStrategy) queryStrategy).checkTagForCompleteTuple(cjsSelections)) {
                // priming query could be detected as data being loaded already
                return;
            }
        }

        XQELogger primingLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", PRIMING_QUERY, LogLevel.TRACE);
        primingLogger.log("PrimingQueryStrategy received " + cjs.size() + " tuples.");

        // decompose possibly asymmetric input to priming query strategy to
        // symmetric cjs for base strategy
       iterator = new SymmetricSubqueryIterator(cjs, minExcessTuplesForSplitQuery,
            excessTuplesRatioForSplitQuery, false /* offProfile */, null /*resultSet*/);

        primingLogger.log("Input set is asymmetric.");

        while (iterator.hasNext()) {
            queryBuilder.addSet(iterator.next());
        }

    }

    private String generateQueryHint() {
        StringBuffer queryHint = new StringBuffer();
        queryHint.append(getRequestId());
        return queryHint.toString();
    }

    public QueryStrategy getBaseStrategy() {
        return this.queryStrategy;
    }
}
