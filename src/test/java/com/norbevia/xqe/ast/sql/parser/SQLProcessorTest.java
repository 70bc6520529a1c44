/*
 * Checks SQLProcessor on SQL query text and on data type text. Each parse gets a node factory from
 * a new planning environment, and the tree is dumped through XQETrace as tag text. The tests cover
 * a grouped and sorted query, a join with correlation names, a round trip of a row type through
 * its text, and a parse error.
 */
package com.norbevia.xqe.ast.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Parses SQL the way the query engine does when an SQL query arrives: a planning environment set
 * up by the query planner, its node factory handed to an SQLProcessor, and the tree printed back
 * as the planning log writes it.
 */
class SQLProcessorTest
{
  /**
   * A new request and planning environment per processor, so no state is shared between parses.
   */
  private static SQLProcessor processor()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv, false);
    return new SQLProcessor(planEnv.getNodeFactory());
  }

  /**
   * The trace is closed before the writer is read. Newlines are removed so that the expected tags
   * can be matched as one string.
   */
  private static String parseAndDump(String sql) throws Exception
  {
    IXQEQueryNode node = processor().parseQuery(sql);
    XQETrace trace = new XQETrace();
    StringWriter out = new StringWriter();
    trace.addStream(out);
    node.dump(trace, false);
    trace.close();
    return out.toString().replace("\n", "");
  }

  @Test
  void groupedAndSortedQuery() throws Exception
  {
    String tree = parseAndDump("select a, sum(b) as s from t where c > 1 group by a order by 2 desc");
    // The clauses nest from the inside out: the relation sits under the filter, the filter under
    // the group by, and the group by under the sort. The WHERE comparison is a child of the
    // filter, and its literal is typed integer.
    assertTrue(tree.startsWith("<SQLSort><SQLGroupBy><SQLFilter><SQLRelation identifierChain=\"[t]\" name=\"t\"/>"
        + "<SQLComparison subType=\"GREATER\"><SQLColumn identifierChain=\"[c]\" name=\"c\"/>"
        + "<SQLLiteral dataType=\"integer\" value=\"1\"/></SQLComparison></SQLFilter>"), tree);
    // The AS name becomes an SQLAlias wrapped around the SUM aggregate.
    assertTrue(tree.contains("<SQLAlias name=\"s\"><SQLAggregate subType=\"SUM\">"
        + "<SQLColumn identifierChain=\"[b]\" name=\"b\"/></SQLAggregate></SQLAlias>"), tree);
    assertTrue(tree.contains("<SQLGroupByList><SQLColumn identifierChain=\"[a]\" name=\"a\"/></SQLGroupByList>"), tree);
    // ORDER BY 2 DESC keeps the position as an integer literal under the sort key, with
    // isAscending false and null ordering left unspecified.
    assertTrue(tree.endsWith("<SQLSortKey isAscending=\"false\" nullOrdering=\"UNSPECIFIED\">"
        + "<SQLLiteral dataType=\"integer\" value=\"2\"/></SQLSortKey></SQLSortKeyList></SQLSort>"), tree);
  }

  @Test
  void joinWithCorrelationNames() throws Exception
  {
    String tree = parseAndDump("select x.id from sales x inner join products p on x.pid = p.id where p.name like 'C%'");
    // Each correlation name wraps its relation in an SQLRangeVar. Qualified columns get a two-part
    // identifierChain and a table attribute. The pattern 'C%' has two characters, so it is typed
    // varchar(2).
    assertEquals("<SQLProject><SQLFilter><SQLJoin subType=\"INNER\">"
        + "<SQLRangeVar name=\"x\"><SQLRelation identifierChain=\"[sales]\" name=\"sales\"/></SQLRangeVar>"
        + "<SQLRangeVar name=\"p\"><SQLRelation identifierChain=\"[products]\" name=\"products\"/></SQLRangeVar>"
        + "<SQLComparison subType=\"EQUAL\"><SQLColumn identifierChain=\"[x, pid]\" name=\"pid\" table=\"x\"/>"
        + "<SQLColumn identifierChain=\"[p, id]\" name=\"id\" table=\"p\"/></SQLComparison></SQLJoin>"
        + "<SQLLike subType=\"LIKE\"><SQLColumn identifierChain=\"[p, name]\" name=\"name\" table=\"p\"/>"
        + "<SQLLiteral dataType=\"varchar(2)\" value=\"C%\"/></SQLLike></SQLFilter>"
        + "<SQLValueList><SQLColumn identifierChain=\"[x, id]\" name=\"id\" table=\"x\"/></SQLValueList></SQLProject>", tree);
  }

  @Test
  void rowTypeOfASavedDatasetReadsBack() throws Exception
  {
    // Field names are quoted in the text, so names with spaces survive. parseDataType must give
    // back a type equal to the original.
    RowType row = DataTypeFactory.getRowType(new String[] { "Product line", "Revenue" },
        new IDataType[] { DataTypeFactory.getVarcharType(50), DataTypeFactory.getDecimalType(19, 2) });
    assertEquals("ROW(\"Product line\" VARCHAR(50), \"Revenue\" DECIMAL(19,2))", row.toString());
    assertEquals(row, SQLProcessor.parseDataType(row.toString()));
    // The table(...) form is also accepted and read as a ROW. The field with no name stays unnamed
    // as STRING, while id keeps its name in quotes.
    assertEquals("ROW(\"id\" INTEGER, STRING)", SQLProcessor.parseDataType("table(id integer, string)").toString());
  }

  @Test
  void malformedQueryIsAParseException()
  {
    // The parser stops at where because a table name must follow from. The token after the last
    // one accepted is therefore where.
    ParseException e = assertThrows(ParseException.class, () -> processor().parseQuery("select a from where b = 1"));
    assertEquals("where", e.currentToken.next.image);
  }
}
