/*
 * Checks MDXParserUtility.parseMDX on whole statements by dumping each parsed tree through
 * XQETrace as tag text and matching pieces of it. Each parse gets a new planning environment from
 * QueryPlanner. The name helper builds the tags that a bare dotted name produces, so the expected
 * strings stay short. A malformed statement is expected to surface as a MetadataException with the
 * parser's ParseException as its cause.
 */
package com.norbevia.xqe.ast.olap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Parses MDX the way the engine does when an MDX statement arrives: MDXParserUtility with the
 * planning environment the query planner sets up; the tree is printed back as the planning log
 * writes it.
 */
class MDXParserUtilityTest
{
  /**
   * A new request and environment for every parse, so no parse sees state left over by another.
   */
  private static PlanningEnvironment planningEnvironment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  /**
   * The trace is closed before the writer is read. The newlines are removed so that the expected
   * tags can be matched as one string wherever the dump breaks its lines.
   */
  private static String parseAndDump(String mdx, MDXParserUtility.ParseType type)
  {
    MDXQueryNode root = MDXParserUtility.parseMDX(mdx, planningEnvironment(), type);
    XQETrace trace = new XQETrace();
    StringWriter out = new StringWriter();
    trace.addStream(out);
    root.dump(trace, false);
    trace.close();
    return out.toString().replace("\n", "");
  }

  /** A name on its own: a Tuple with no keyword over a Composite with an Element per bare part. */
  private static String name(String... parts)
  {
    // For example, name("Measures", "Revenue") gives a Tuple holding a Composite with two
    // Elements, whose identifiers are Measures and Revenue.
    StringBuilder b = new StringBuilder("<ASTTuple><ASTComposite>");
    for (String part : parts) {
      b.append("<ASTElement><ASTMDXNode Identifier=\"").append(part).append("\"/></ASTElement>");
    }
    return b.append("</ASTComposite></ASTTuple>").toString();
  }

  @Test
  void selectWithCalculatedMemberAndSlicer()
  {
    String tree = parseAndDump("WITH MEMBER [Measures].[Margin] AS '[Measures].[Revenue] - [Measures].[Cost]' "
        + "SELECT {[Measures].[Revenue], [Measures].[Margin]} ON COLUMNS, [Products].[Line].MEMBERS ON ROWS "
        + "FROM [Sales] WHERE ([Time].[2024])", MDXParserUtility.ParseType.STATEMENT);
    // The WITH clause comes first in the tree as a formula specification. The member's name parts
    // are plain identifiers, not wrapped in the name helper's tags.
    assertTrue(tree.startsWith("<ASTMDXStatement><ASTSelectStatement><ASTFormulaSpecification>"
        + "<ASTSingleFormulaSpecification><ASTMemberSpecification><ASTMemberName>"
        + "<ASTMDXNode Identifier=\"Measures\"/><ASTMDXNode Identifier=\"Margin\"/></ASTMemberName>"), tree);
    // The braces become an ASTSet with one Expression per member. The axis name COLUMNS follows
    // the axis expression as an identifier.
    assertTrue(tree.contains("<ASTAxisSpecification><ASTExpression><ASTSet><ASTExpression>" + name("Measures", "Revenue")
        + "</ASTExpression><ASTExpression>" + name("Measures", "Margin") + "</ASTExpression></ASTSet></ASTExpression>"
        + "<ASTMDXNode Identifier=\"COLUMNS\"/></ASTAxisSpecification>"), tree);
    // MEMBERS is parsed as a third part of the name, not as a separate function.
    assertTrue(tree.contains("<ASTExpression>" + name("Products", "Line", "MEMBERS") + "</ASTExpression>"
        + "<ASTMDXNode Identifier=\"ROWS\"/>"), tree);
    // The parenthesised slicer is wrapped in a ValueExpressionPrimary around the tuple's
    // expression.
    assertTrue(tree.endsWith("<ASTCubeSpecification><ASTCubeName><ASTMDXNode Identifier=\"Sales\"/></ASTCubeName>"
        + "</ASTCubeSpecification><ASTSlicerSpecification><ASTExpression><ASTValueExpressionPrimary><ASTExpression>"
        + name("Time", "2024") + "</ASTExpression></ASTValueExpressionPrimary></ASTExpression>"
        + "</ASTSlicerSpecification></ASTSelectStatement></ASTMDXStatement>"), tree);
  }

  @Test
  void selectOfAFunctionCallOnRows()
  {
    // Axes are given by number here, 0 and 1, rather than by name.
    String tree = parseAndDump("SELECT [Measures].[Revenue] ON 0, "
        + "TopCount([Products].[Line].MEMBERS, 3, [Measures].[Revenue]) ON 1 FROM [Sales]",
        MDXParserUtility.ParseType.STATEMENT);
    assertTrue(tree.startsWith("<ASTMDXStatement><ASTSelectStatement><ASTAxisSpecification>"), tree);
    // The function call is an Element whose identifier is TopCount, holding an ExpressionList of
    // its three arguments. The literal 3 dumps as an empty ASTUnsignedNumericLiteral tag. The axis
    // number dumps as the identifier 1.
    assertTrue(tree.contains("<ASTTuple><ASTComposite><ASTElement><ASTMDXNode Identifier=\"TopCount\"/><ASTExpressionList><ASTExpression>"
        + name("Products", "Line", "MEMBERS") + "</ASTExpression><ASTExpression><ASTUnsignedNumericLiteral/>"
        + "</ASTExpression><ASTExpression>" + name("Measures", "Revenue") + "</ASTExpression></ASTExpressionList>"
        + "</ASTElement></ASTComposite></ASTTuple></ASTExpression><ASTMDXNode Identifier=\"1\"/></ASTAxisSpecification>"), tree);
  }

  @Test
  void dimensionPropertiesStandUnderTheirPropertyAndBracketsAreDropped()
  {
    // PARENT_LEVEL becomes a mandatory property and the bracketed name becomes a user-defined one.
    // In [Sales [[2024]]] the doubled ]] stands for one ], so the cube name reads Sales [[2024].
    String tree = parseAndDump("SELECT [Products].[Line].MEMBERS DIMENSION PROPERTIES PARENT_LEVEL, [Products].[Line].[Colour] "
        + "ON 0 FROM [Sales [[2024]]]", MDXParserUtility.ParseType.STATEMENT);
    assertTrue(tree.contains("<ASTDimProps><ASTProperty><ASTMandatoryProperty/></ASTProperty><ASTProperty><ASTUserDefinedProperty>"
        + name("Products", "Line", "Colour").replace("ASTTuple>", "ASTUserDefinedProperty>").substring(24)
        + "</ASTProperty></ASTDimProps>"), tree);
    assertTrue(tree.contains("<ASTCubeName><ASTMDXNode Identifier=\"Sales [[2024]\"/></ASTCubeName>"), tree);
  }

  @Test
  void malformedStatementReportsItsParseException()
  {
    // Here the statement ends right after FROM with no cube name.
    MetadataException e = assertThrows(MetadataException.class, () -> MDXParserUtility.parseMDX(
        "SELECT {[Measures].[Revenue]} ON COLUMNS FROM", planningEnvironment(), MDXParserUtility.ParseType.STATEMENT));
    ParseException cause = assertInstanceOf(ParseException.class, e.getCause());
    // The token the parser stopped at carries no text, since the input has ended.
    assertEquals("", cause.currentToken.next.image);
  }
}
