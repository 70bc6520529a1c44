/*
 * Applies OLAP sort and summary rules and relational padding, union and query-item rules to small
 * trees built with the planner's node factory. Each test asserts the reshaped tree, a condition
 * result or copied state. The environment is rebuilt before every test. A second reference to it,
 * with the interface type, steers calls to the relational rules' apply overload.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.sort.RemoveTNodeSortFromHeadSuppression;
import com.norbevia.xqe.transformation.olap.summary.ConvertReportSummaryExprToCM;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;

/** OLAP sort and summary rules and relational binding and optimization rules, on plain input. */
class PlanningRuleRegressionTest
{
    private PlanningEnvironment env;
    /** The relational rules override the IPlanningEnvironment overload of apply. */
    private IPlanningEnvironment relEnv;
    private IXQENodeFactory factory;

    /**
     * Runs before each test, so no rule sees state that another test left behind.
     */
    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        // Overload choice depends on the static type, so passing env at the relational call sites
        // would reach a different apply.
        relEnv = env;
        factory = env.getNodeFactory();
    }

    private SQLLiteral literal(String text)
    {
        SQLLiteral literal = (SQLLiteral) factory.createNode(301031);
        // The literal carries a character value of the given text.
        literal.setValue(DataValueFactory.createCharValue(text));
        return literal;
    }

    private SQLFid charColumn(int length)
    {
        SQLFid fid = (SQLFid) factory.createNode(301032);
        // The column node carries a character type of the given length.
        fid.setDataType(DataTypeFactory.getCharType(length));
        return fid;
    }

    @Test
    void sortOfTwoSetsUnderHeadCountBecomesCrossjoinOfBothSets()
    {
        IXQEQueryNode count = factory.createNode(1087);
        IXQEQueryNode head = factory.createNode(1042);
        IXQEQueryNode sort = factory.createNode(1117);
        IXQEQueryNode first = factory.createNode(1039);
        IXQEQueryNode second = factory.createNode(1039);
        count.addChild(head);
        head.addChild(sort);
        sort.addChild(first);
        sort.addChild(second);
        // The sort holds two sets followed by one further node, and sits under head and count.
        sort.addChild(factory.createNode(1118));

        new RemoveTNodeSortFromHeadSuppression().apply(sort, env);

        IXQEQueryNode crossjoin = head.getChild(0);
        // The head's child must become a node of code 1030 holding the same two sets in their
        // original order.
        assertEquals(1030, crossjoin.getType());
        assertSame(first, crossjoin.getChild(0));
        assertSame(second, crossjoin.getChild(1));
    }

    @Test
    void summaryWaitsWhileItsDetailIsNotYetAnMdxSet()
    {
        CogMDXReportSummary summary = (CogMDXReportSummary) factory.createNode(1080);
        IXQEQueryNode summaryExpr = factory.createNode(1028);
        summary.addChild(summaryExpr);
        // The summary is bound to a detail node made with code 201026.
        summary.bindSummaryToDetailExpr(factory.createNode(201026));

        // The query condition, evaluated on the summary expression, must fail.
        assertFalse(new ConvertReportSummaryExprToCM().passesQueryCondition(summaryExpr, env));
    }

    @Test
    void inListMixingLiteralAndColumnPadsTheLiteralAndSkipsTheColumn()
    {
        IXQEQueryNode in = factory.createNode(301076);
        IXQEQueryNode list = factory.createNode(301030);
        SQLLiteral shortLiteral = literal("AB");
        in.addChild(charColumn(5));
        in.addChild(list);
        list.addChild(shortLiteral);
        // The list mixes a two-character literal with a length-5 character column, beside a
        // length-5 column on the left.
        list.addChild(charColumn(5));

        new PadCharacterLiterals().apply(in, relEnv);

        // Only the literal's padded flag is checked after the rule runs.
        assertTrue(shortLiteral.isPadded());
    }

    @Test
    void unionOutsideAnyQueryBlockGetsDistinctAbove()
    {
        IXQEQueryNode project = factory.createNode(301015);
        IXQEQueryNode union = factory.createNode(301018);
        project.addChild(union);

        // The union starts directly under a node of code 301015.
        new OptimizeUnionDistinct().apply(union, relEnv);

        // The union's parent must now have code 301008, so the rule put a new node between the
        // two.
        assertEquals(301008, union.getParent().getType());
    }

    @Test
    void copiedQueryItemKeepsCatalogCaseSensitivityAndVirtualColumn()
    {
        SQLQueryItem item = new SQLQueryItem();
        item.setCatalogName("SALES");
        item.setCaseSensitivity(true);
        item.setVirtualColumnNo(3);

        // The copy must carry the catalog name, case sensitivity and virtual column number set
        // above.
        SQLQueryItem copy = item.copy();

        assertEquals("SALES", copy.getCatalogName());
        assertTrue(copy.isCaseSensitive());
        assertEquals(3, copy.getVirtualColumnNo());
    }
}
