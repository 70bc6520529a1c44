/*
 * Starts the cities service once per class and runs execute requests through a chain of helpers.
 * SQL becomes a list query, and each query gets a fresh request. The last step plans the request,
 * runs its first dataset inside the request's execution context and reads the first column of each
 * row as text. The context is entered after executeRequest and exited in finally, so the exit runs
 * even when reading fails.
 */
package com.norbevia.xqe.query.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An execute request: the V5 query is planned, its result set definition run through the run tree
 * against H2 over JDBC, and the rows read from the dataset's result set.
 */
class QueryEngineExecuteTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        CitiesQueryService.start(config);
    }

    @AfterAll
    static void stopService()
    {
        CitiesQueryService.stop();
    }

    private static List<String> run(String sql) throws Exception
    {
        // Selects the NAME column of the native query SQL1 as the one data item.
        return run(CitiesQueryService.listQuery(sql, "[SQL1].[NAME]"));
    }

    private static List<String> run(Document query) throws Exception
    {
        // The session id is derived from the query text's hash, so different queries get different
        // sessions and the same query gets the same one.
        return run(query, CitiesQueryService.newRequest("execute-" + query.asXML().hashCode()));
    }

    private static List<String> run(Document query, RequestEnvironment request) throws Exception
    {
        // Only the first dataset is run; each query here defines one result definition.
        IXQEQueryNode[] datasets = QueryEngine.getInstance().executeRequest(query, request);
        ExecutionEnvironment env = request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try {
            TabularHybridResultSet result = (TabularHybridResultSet) QueryEngine.getInstance()
                .executeRSAPIDataset((RSAPIDataset) datasets[0], env).getResultSet();
            ITabularIterator it = result.getTabularIterator();
            List<String> rows = new ArrayList<>();
            // next returns null after the last row, which ends the loop; column 0 is the only data
            // item, Name.
            for (RowValue row; (row = (RowValue) it.next()) != null; ) {
                rows.add(String.valueOf(row.getColumn(0)));
            }
            return rows;
        }
        finally {
            ctx.exit();
        }
    }

    @Test
    void runsAPlannedQueryToItsRows() throws Exception
    {
        // order by ID fixes the order Oslo, Lima, Kyiv for ids 1 to 3; the like filter keeps only
        // the name starting with L.
        assertEquals(List.of("Oslo", "Lima", "Kyiv"), run("select ID, NAME from CITY order by ID"));
        assertEquals(List.of("Lima"), run("select ID, NAME from CITY where NAME like 'L%'"));
    }

    @Test
    void runsAQueryOnTheItemsOfAModuleQuerySubject() throws Exception
    {
        // The module query sets no order, so the rows are sorted before comparing.
        assertEquals(List.of("Kyiv", "Lima", "Oslo"), run(CitiesQueryService.moduleQuery("[cities].[Cities].[Name]")).stream().sorted().toList());
    }

    /** Functions of the shipped function set, computed by the engine over the rows H2 returns. */
    @Test
    void runsAQueryThatCallsAFunction() throws Exception
    {
        String sql = "select ID, NAME from CITY order by ID";
        assertEquals(List.of("OSLO", "LIMA", "KYIV"), run(CitiesQueryService.listQuery(sql, "upper([SQL1].[NAME])")));
        // substring counts from 1 here: start 1 and length 2 turn Oslo into Os.
        assertEquals(List.of("Os", "Li", "Ky"), run(CitiesQueryService.listQuery(sql, "substring([SQL1].[NAME], 1, 2)")));
    }

    /** Integer items take the format service's default number formats (V5_format.xsd as shipped). */
    @Test
    void runsAQueryOfIntegerItems() throws Exception
    {
        String sql = "select ID, NAME from CITY order by ID";
        assertEquals(List.of("1", "2", "3"), run(CitiesQueryService.listQuery(sql, "[SQL1].[ID]")));
        // Each name has four letters, so char_length gives 4 for every row, formatted as an
        // integer.
        assertEquals(List.of("4", "4", "4"), run(CitiesQueryService.listQuery(sql, "char_length([SQL1].[NAME])")));
        assertEquals(List.of("1", "2", "3"), run(CitiesQueryService.listQuery(sql, "abs(-[SQL1].[ID])")));
    }

    /** A later execute request names the dataset of an earlier one by its providerQuery id and runs it. */
    @Test
    void runsTheProviderQueryOfAnEarlierRequest() throws Exception
    {
        RequestEnvironment first = CitiesQueryService.newRequest("provider-query");
        RSAPIDataset planned = (RSAPIDataset) QueryEngine.getInstance()
            .executeRequest(CitiesQueryService.listQuery("select ID, NAME from CITY order by ID", "[SQL1].[NAME]"), first)[0];
        // The new request refers to the earlier dataset only by its name and unique id; it carries
        // no query text of its own.
        Document providerQuery = DocumentHelper.parseText("<execute><querySet><queries><providerQuery name='" + planned.getName()
            + "' id='" + planned.getUniqueID() + "'/></queries></querySet></execute>");
        // A second request is built for the same session id, provider-query, that planned the
        // dataset.
        assertEquals(List.of("Oslo", "Lima", "Kyiv"), run(providerQuery, CitiesQueryService.newRequest("provider-query")));
    }

    /** An edge group may hold its value set directly, without the valueSets wrapper. */
    @Test
    void runsAQueryWhoseEdgeGroupHoldsItsValueSetDirectly() throws Exception
    {
        // Removing the valueSets tags leaves valueSet as a direct child of edgeGroup; the rows
        // must match those of the wrapped form.
        String query = CitiesQueryService.listQuery("select ID, NAME from CITY order by ID", "[SQL1].[NAME]").asXML()
            .replace("<valueSets>", "").replace("</valueSets>", "");
        assertEquals(List.of("Oslo", "Lima", "Kyiv"), run(DocumentHelper.parseText(query)));
    }
}
