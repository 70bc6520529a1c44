/*
 * Checks that a vectorized union of two table value constructors, holding two rows and one row of
 * long literals, reports an index of 3 once all rows are read. CitiesQueryService starts and stops
 * the service for the class, while the test creates its own request, planning environment and data
 * context. The static plan is set in the test before any node is built, because node and table
 * read it.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XLiteral;
import com.norbevia.xqe.runtree.relational.XRowValueConstructor;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A vectorized UNION ALL of table value constructors, read row by row as a request reads it. */
class XVectorUnionMendsTest
{
    /**
     * Temp directory handed to CitiesQueryService.start.
     */
    @TempDir
    static Path config;

    /**
     * Set by the test; node() throws NullPointerException if called before that.
     */
    private static PlanningEnvironment plan;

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

    private static Object node(String name)
    {
        return plan.getNodeFactory().createNodeByName(name);
    }

    /**
     * One row constructor per value, each holding a single long literal; both tables share the
     * given rowset info, so they have the same one column.
     */
    private static XVectorTableValueConstructor table(RowsetInfo info, long... values)
    {
        XVectorTableValueConstructor table = (XVectorTableValueConstructor) node("XVectorTableValueConstructor");
        table.setRowsetInfo(info);
        for (long v : values) {
            Value value = (Value) DataTypeFactory.getLongType().createValue();
            value.set(v);
            XLiteral literal = (XLiteral) node("XLiteral");
            literal.setValue(value);
            XRowValueConstructor row = (XRowValueConstructor) node("XRowValueConstructor");
            row.addChild(literal);
            table.addChild(row);
        }
        return table;
    }

    @Test
    void eachRowReadIsCountedOnce()
    {
        RequestEnvironment request = CitiesQueryService.newRequest("vector-union");
        plan = QueryPlanner.setupEnvironment(request, false);
        ExecutionEnvironment exec = request.getExecutionEnvironment();
        XDataContext data = exec.pushDataContext();
        try {
            RowsetInfo info = new RowsetInfo();
            info.addColumnInfo(new ColumnInfo("N", DataTypeFactory.getLongType()));
            XVectorUnion union = (XVectorUnion) node("XVectorUnion");
            // Values 1 and 2 in the first table and 3 in the second: three rows in all.
            union.addChild(table(info, 1, 2));
            union.addChild(table(info, 3));
            ITabularIterator rows = ((IHybridResultSet) union.execute(data)).getTabularIterator();
            // Drains the iterator; next returns null after the last row.
            while (rows.next() != null) {
            }
            // 3 = 2 rows + 1 row, each counted once.
            assertEquals(3, rows.getIndex());
            // Releases the iterator before the data context is popped.
            rows.release();
        }
        finally {
            // The pushed data context is popped whether or not the test passes.
            exec.popDataContext(data);
        }
    }
}
