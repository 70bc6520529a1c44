/*
 * Turns a tree of SQL query nodes into SQL text by visitor dispatch, with no layout. Each visit
 * method either visits children in place, appending to the shared buffer, or renders them into
 * fresh copies from copyFormatter so their text can be substituted into the node's pattern. The
 * layout hooks here either do nothing or add a single space: the indentation calls, the new-line
 * call and the pattern builders for joins, set operators, logical operators and percentiles. A
 * subclass can override them to pretty-print without changing the traversal. Shared state is the
 * buffer, the builder properties, the planning flag, the WITH clause switch and a flag that
 * records whether SELECT has been written; SQLValueList clears that flag after each select list.
 * Data-source capabilities decide delimiters, literal formats, hints and where clauses go.
 */
package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.ICorrelationName;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLArrayValueConstructor;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLComputeBreak;
import com.norbevia.xqe.ast.sql.SQLCube;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLElementRef;
import com.norbevia.xqe.ast.sql.SQLExists;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFieldRef;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLForSystemTime;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLGroupingSets;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLateral;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLMultisetValueConstructor;
import com.norbevia.xqe.ast.sql.SQLNativeSQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNull;
import com.norbevia.xqe.ast.sql.SQLNullArgument;
import com.norbevia.xqe.ast.sql.SQLNullIf;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLOverlaps;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLParameterMapper;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLPeriodValueConstructor;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLRollup;
import com.norbevia.xqe.ast.sql.SQLRowValueConstructor;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLSelect;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLSimilar;
import com.norbevia.xqe.ast.sql.SQLSimpleCase;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLSparqlQuery;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLSummaryFilter;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLTableSample;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.ast.sql.SQLTop;
import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.ast.sql.SQLUser;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.SQLWindowList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract because copyFormatter has no body here. Every child that is rendered apart uses a copy
 * made by copyFormatter, so the subclass decides which formatter, and with it which layout, the
 * child text gets.
 */
public abstract class SQLAbstractUnformattedQueryFormatter extends
		QueryFormatter {

	/**
	 * Used with SINGLE_QUOTE to double each quote inside a HANA placeholder value, so O'X is
	 * written as O''X.
	 */
	private static final String TWO_SINGLE_QUOTES = "''";

	private static final String SINGLE_QUOTE = "'";
	
	/**
	 * Capability key. In SQLIdentifier it turns a schema given as the text "null" into no schema,
	 * and it decides whether an empty schema position still gets its dot.
	 */
	private static final String SUPPORTS_SCHEMAS_IN_DATA_MANIPULATION = "supports.schemasInDataManipulation";

	public static final String TRUE = "true";

	public static final String FALSE = "false";
	
	/**
	 * Capability key. Any value other than "false", including the default "true", wraps native
	 * SQL, SPARQL and native value expressions in their marker syntax.
	 */
	public static final String USE_NATIVE_SQL_SYNTAX = "UseNativeSQLSyntax";

	public static final String KEYWORD_OVER = "OVER";

	// Used the SQL order clause
	public static final String KEYWORD_ASC = " ASC";
	public static final String KEYWORD_DESC = " DESC";
	public static final String KEYWORD_ORDER_BY = "ORDER BY";

	// Used for window partitioning
	public static final String KEYWORD_PARTITION_BY = "PARTITION BY";

	public static final String KEYWORD_CASE = "CASE";

	// Constants used for the WHEN operator
	public static final String KEYWORD_WHEN = "WHEN";

	// Constants used for the THEN operator
	public static final String KEYWORD_THEN = "THEN";

	// Constants used for the ELSE operator
	public static final String KEYWORD_ELSE = "ELSE";

	// Constants used for the END token
	public static final String KEYWORD_END = "END";

	public static final String KEYWORD_AS = "AS";

	// NULLS (FIRST|LAST) NULL ordering support
	public static final String KEYWORD_NULLS_LAST = " NULLS LAST";
	public static final String KEYWORD_NULLS_FIRST = " NULLS FIRST";
	public static final String KEYWORD_NULL = "NULL";
	
	public static final String KEYWORD_WITHIN_GROUP = "WITHIN GROUP";

	// Keyword added after the select clause
	public static final String KEYWORD_FROM = "FROM";
	public static final String KEYWORD_SELECT = "SELECT";

	// Keyword added after summary where clause
	public static final String KEYWORD_FILTER = "FILTER";

	public static final String KEYWORD_TOP = " TOP ";

	public static final String KEYWORD_WITH = "WITH ";

	public static final String KEYWORD_AT = "AT";

	public static final String KEYWORD_CALL = "CALL ";
	
	public static final String KEYWORD_PASSING = "PASSING";
	
	public static final String KEYWORD_LATERAL = "LATERAL";

	// Others
	public static final String OPEN_BRACKET = "[";

	public static final String CLOSE_BRACKET = "]";

	public static final String QUOTE = "'";

	/**
	 * Hint key for Big SQL relations. Existing keys are compared to it without regard to case, so
	 * a hint the caller already set under any spelling is kept.
	 */
	public static final String ACCESS_MODE = "accessMode";

	/**
	 * Suffix added to a "literals.format." key. A literal inside a CALL uses the format under the
	 * suffixed key when one is defined.
	 */
	public static final String STOREDPROCEDURE_CONTEXT = ".procedure";

	/**
	 * Builder property. Only the exact value "true" makes SQLIdentifier write the database name in
	 * front of the other qualifiers.
	 */
	public static final String PROPERTY_PRINT_DB_NAME = "printDbName";

	/**
	 * Builder property. The Properties constructor writes its text into the buffer before any
	 * node, so it starts the output.
	 */
	public static final String PROPERTY_COMMENT = "comment";

	/**
	 * Builder property. When it is the String "true", foreign query blocks that are not
	 * pass-through native SQL get the capability's cursor options appended.
	 */
	public static final String PROPERTY_NATIVESQL = "nativeSQL";
	
	public static final String PROPERTY_QUERYSPECIFICATIONSQL = "querySQL";

	/**
	 * Builder property. When it is "true", comparison patterns are XML-escaped before argument
	 * substitution; other node types are never escaped.
	 */
	public static final String XML_ESCAPE_CHARACTER = "XMLEscapeCharacter";

	/**
	 * Builder property. When it is set, it replaces the capability delimiter for database,
	 * catalog, schema and table or relation names. Column names and dotted function names still
	 * use the capability delimiters.
	 */
	public static final String PREFERRED_DELIMITER = "preferredDelimiter";

	/*
	 * Set once the SELECT keyword has been written, so that nodes further
	 * down (for example below a SQLTop) do not write it again.
	 */
	private boolean selectKeywordIsAlreadyGenerated = false;

	/**
	 * Passed to every SQLIdentifier.delimitName call, so planning output and execution output can
	 * delimit names differently. The copy constructor carries it into every child formatter.
	 */
	private boolean forPlanning = false;

	/**
	 * Stays null with the no-argument constructor. Each read of it in this class checks for null
	 * first, so a formatter without properties writes no comment, no database names, no XML
	 * escaping and no cursor options.
	 */
	protected Properties builderProps = null;

	/**
	 * When true, a range variable whose parent is SQLWith writes only its child, because SQLWith
	 * itself writes the name, column list and parentheses. It is not copied into child formatters,
	 * so a copy always starts with true.
	 */
	private boolean useSQLWithCLause = true;

	public SQLAbstractUnformattedQueryFormatter() {

	}

	/**
	 * Writes the comment property first, so it leads the output of this formatter.
	 */
	public SQLAbstractUnformattedQueryFormatter(Properties props) {
		builderProps = props;
		addComment();
	}

	/**
	 * Shares the other formatter's Properties object and planning flag. The buffer is replaced
	 * after this(...), so whatever addComment wrote is discarded and the copy starts empty. The
	 * select flag and the WITH switch start at their defaults.
	 */
	public SQLAbstractUnformattedQueryFormatter(
			SQLAbstractUnformattedQueryFormatter anotherBuilder) {
		// Must come first because Java requires it; the buffer replacement below then undoes the
		// comment this call appended.
		this(anotherBuilder.getProps());
		setForPlanning(anotherBuilder.forPlanning);
		buffer = new StringBuilder();
	}		

	public void setForPlanning(boolean setting) {
		forPlanning = setting;
	}

	public boolean forPlanning() {
		return forPlanning;
	}

	public abstract QueryFormatter copyFormatter();
	
	public Properties getProps() {
		return builderProps;
	}
	
	/**
	 * Returns the live builder, not a snapshot, so callers that append to it change this
	 * formatter's output.
	 */
	public StringBuilder getBuffer() {
		return buffer;
	}

	public void setSelectKeywordIsAlreadyGenerated(boolean value) {
		selectKeywordIsAlreadyGenerated = value;
	}

	public boolean selectKeywordIsAlreadyGenerated() {
		return selectKeywordIsAlreadyGenerated;
	}

	/**
	 * Parses the pattern with SQLPatternFormatParser and substitutes the argument texts, returning
	 * a SQLQueryText rather than a String.
	 */
	protected SQLQueryText formatPattern(String pattern, SQLQueryText[] args) {
		SQLPatternFormatParser parser = new SQLPatternFormatParser();
		SQLQueryText result = parser.execute(pattern, args);

		return result;
	}

	/**
	 * Wraps each non-null value's toString() in its own SQLQueryText. Null values stay null at the
	 * same index, so the array keeps positions. For example, {"a", null, 5} gives texts "a", null,
	 * "5".
	 */
	protected SQLQueryText[] convertArgValues(Object[] values) {
		SQLQueryText[] sqlQueryTexts = new SQLQueryText[values.length];
		SQLQueryTextFactory factory = new SQLQueryTextFactory(false);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				SQLQueryText sqlQueryText = factory.getSqlQueryText();
				sqlQueryText.prependString(values[i].toString());
				sqlQueryTexts[i] = sqlQueryText;
			}
		}
		return sqlQueryTexts;
	}

	protected String abstractFuncFormat(String pattern, Object[] values) {
		// The pattern is refined against the raw values before they are converted, so that
		// refinement can see which arguments are null.
		pattern = SQLAbstractFunction.refinePattern(pattern, values);
		return formatPattern(pattern, convertArgValues(values)).toString();
	}

	protected void addComment() {
		if (builderProps != null) {
			String comment = builderProps.getProperty(PROPERTY_COMMENT);
			if (null != comment) {
				addText(comment);
			}
		}
	}

	/**
	 * Builds the formatted 'FROM' Keyword into the query string.
	 */
	public void addFromKeyword() {
		addSpace();
		addText(KEYWORD_FROM);
		addSpace();
	}

	/**
	 * Builds the formatted 'SELECT' Keyword into the query string.
	 */
	public void addSelectKeyword(String aDBHint) {		
		// With hint "X" this writes "SELECT X "; with a null or empty hint only "SELECT ". Setting
		// the flag stops later DISTINCT, GROUP BY, PROJECT or TOP nodes in the same formatter from
		// writing SELECT again.
		addText(KEYWORD_SELECT);
		addSpace();
		if (aDBHint != null && !aDBHint.isEmpty()) {
			addText(aDBHint);
			addSpace();
		}
		setSelectKeywordIsAlreadyGenerated(true);
	}

	/**
	 * Builds the formatted 'OVER' Keyword into the query string.
	 */
	public void addOverKeyword() {
		addSpace();
		addText(KEYWORD_OVER);
	}

	/**
	 * Builds the formatted 'AT' Keyword into the query string.
	 */
	public void addATKeyword() {

	}

	/**
	 * Builds the formatted 'OrderBy' Keyword into the query string.
	 */
	public void addOrderByKeyword() {
		addSpace();
		addText(KEYWORD_ORDER_BY);
		addSpace();
	}

	/**
	 * Builds the formatted 'PartitionBy' Keyword into the query string.
	 */
	public void addPartitionByKeyword() {
		addSpace();
		addText(KEYWORD_PARTITION_BY);
		addSpace();
	}

	/**
	 * Builds the formatted 'CASE' Keyword into the query string.
	 */
	public void addCaseKeyword() {
		addText(KEYWORD_CASE);
		addSpace();
	}

	/**
	 * Builds the formatted 'WHEN' Keyword into the query string.
	 */
	public void addWhenKeyword() {
		addSpace();
		addText(KEYWORD_WHEN);
		addSpace();
	}

	/**
	 * Builds the formatted 'THEN' Keyword into the query string.
	 */
	public void addThenKeyword() {
		addSpace();
		addText(KEYWORD_THEN);
		addSpace();
	}

	/**
	 * Builds the formatted 'ELSE' Keyword into the query string.
	 */
	public void addElseKeyword() {
		addSpace();
		addText(KEYWORD_ELSE);
		addSpace();
	}

	/**
	 * Builds the formatted 'END' Keyword into the query string.
	 */
	public void addEndKeyword() {
		addSpace();
		addText(KEYWORD_END);
	}

	/**
	 * Builds the formatted 'COALESCE' Keyword into the query string.
	 */
	public void addCoalesceKeyword() {
		// Writes the opening parenthesis together with the keyword, so callers add only the
		// arguments and ")".
		addText("COALESCE( ");
	}

	/**
	 * Builds the formatted 'FILTER' Keyword into the query string.
	 */
	public void addFilterKeyword() {
		addSpace();
		addText(KEYWORD_FILTER);
		addSpace();
	}

	public void addOpenParenthesis() {
		addSpace();
		addText("(");
		addSpace();
	}

	public void addCloseParenthesis() {
		addSpace();
		addText(")");
		addSpace();
	}

	public void addAliasKeyword(IDataSourceCapabilities capabilities) {
		// A space is always written. A non-empty alias keyword follows with another space, so "AS"
		// gives " AS " and an empty keyword gives " ".
		buffer.append(" ");
		String aliasKeyword = capabilities.getColumnAliasKeyword();
		if (aliasKeyword != null && aliasKeyword.length() != 0) {
			buffer.append(aliasKeyword);
			buffer.append(" ");
		}
	}

	public String bufferToString() {
		// Returns null rather than "" for an empty buffer. Pattern slots for children that write
		// nothing, such as SQLNullArgument, therefore receive null.
		if (buffer.length() == 0) {
			return null;
		}
		return buffer.toString();
	}

	public String buildFormattedPatternForJoin(String pattern,
			String joinKeyword, int indentation) {
		// Returns the pattern unchanged here. A layout subclass may add line breaks using the join
		// keyword and nesting level.
		return pattern;
	}

	public String buildFormattedPatternForSetOperator(String pattern,
			String setOperatorName, int indentation) {
		return pattern;
	}

	public String buildFormattedPatternForLogicalOperator(String pattern,
			String logicalOperatorName) {
		return pattern;
	}

	public String buildFormattedPatternPercentile(String pattern,
			String percentileTypeName) {
		return pattern;
	}

	public void addNewLineAndIndentation() {
		// Only a space here, so the calls that mark line starts still keep tokens apart in this
		// one-line output.
		addSpace();
	}

	/**
	 * The indentation hooks do nothing here. The visit methods still call them in increase and
	 * decrease pairs, which an overriding subclass relies on.
	 */
	public void increaseCurrentBlockIndentationLevel() {
	}

	public void decreaseCurrentBlockIndentationLevel() {
	}

	public void increaseCurrentNodeIndentationLevel() {
	}

	public void decreaseCurrentNodeIndentationLevel() {
	}

	public void setCurrentNodeIndentationLevel(int indentationLevel) {
	}

	public void setWithClauseGovernor(boolean setting) {
		useSQLWithCLause = setting;
	}

	public boolean getWithClauseGovernor() {
		return useSQLWithCLause;
	}

	private String[] dumpChildren(SQLQueryNode node,
			IDataSourceCapabilities capabilities) {
		// Renders every child.
		return dumpChildren(node, capabilities, node.getNumberChildren());
	}

	private String[] dumpChildren(SQLQueryNode node,
			IDataSourceCapabilities capabilities, int nArgs) {
		// Renders the first nArgs children starting at child 0.
		return dumpChildren(node, capabilities, 0, nArgs);
	}

	private String[] dumpChildren(SQLQueryNode node,
			IDataSourceCapabilities capabilities, int start, int nArgs) {
		// maxArgs counts the slots left after start. Slots past the children rendered are filled
		// with null up to that count, so a pattern sees its optional arguments as null.
		int maxArgs = node.getMaximumChildren() - start;
		// The array takes the larger of the rendered count and the remaining maximum. For example,
		// start 1, nArgs 3 and a maximum of 5 children give maxArgs 4 and length 4: slots 0 and 1
		// hold children 1 and 2, and slots 2 and 3 are null.
		String[] argValues = new String[Math.max((nArgs - start), maxArgs)];
		int j = 0;
		for (int i = start; i < nArgs; i++) {
			// Each child gets its own copy, so its text is captured alone and can be placed
			// anywhere in the pattern. Because the copy's select flag starts false, a subquery
			// child writes its own SELECT.
			QueryFormatter tmpFormatter = copyFormatter();
			((SQLQueryNode) node.getChild(i)).accept(tmpFormatter, capabilities);
			argValues[j++] = tmpFormatter.bufferToString();
		}
		while (j < maxArgs) {
			argValues[j++] = null;
		}
		return argValues;
	}

	private void dumpHints(SQLQueryNode node) {
		Map<String, Object> hints = node.getHints();
		if (hints == null || hints.isEmpty()) {
			return;
		}

		addSpace();
		addText("/*+ ");
		Iterator<Map.Entry<String, Object>> it = hints.entrySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			if (i > 0) {
				addText(", ");
			}
			Map.Entry<String, Object> entry = it.next();
			addText(entry.getKey());
			addText("=");
			addText(entry.getValue());
			i++;
		}
		addText(" +*/");
	}

	public void visit(SQLAbstractFunction node, IDataSourceCapabilities capabilities) {
		// The pattern path substitutes rendered children into the node's pattern and writes hints.
		// With no pattern, the node is written as name(arg, ...) followed by a space, with no
		// hints.
		String pattern = node.getPattern(capabilities);
		if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON) {
			if (builderProps != null) {
				// Escaping runs on the pattern before substitution, so only the pattern's own
				// text, such as an operator, is escaped, not the child texts.
				if (TRUE.equals(builderProps.getProperty(XML_ESCAPE_CHARACTER))) {
					pattern = XMLEscCharacter.escapeString(pattern);
				}
			}
		}
		String[] argValues = dumpChildren(node, capabilities);
		if (pattern != null) {
			// A comparison that sits directly under an IS logical node is wrapped, giving for
			// example "(a = b)" ahead of the IS part that the parent's pattern writes.
			boolean bNeedWrap = node.getType() == SQLNodeTypeEnum.SQLCOMPARISON
					&& node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL
					&& ((SQLLogical) node.getParent()).getSubType() == SQLLogical.SubType.IS;
			if (bNeedWrap) {
				addText("(");
			}
			addText(SQLAbstractFunction.format(pattern, argValues));
			if (bNeedWrap) {
				addText(")");
			}
			dumpHints(node);
		} else {
			// A resolved function's native name is preferred over the name stored on the node.
			IFunction function = node.getFunction();
			if (function != null) {
				addText(function.getNativeName());
			} else {
				addText(node.getFunctionName());
			}
			addText("(");
			// Only getNumberChildren() arguments are written, even when argValues is longer
			// because of the null padding from dumpChildren.
			for (int i = 0; i < node.getNumberChildren(); i++) {
				if (i > 0) {
					addText(", ");
				}
				addText(argValues[i]);
			}
			addText(")");
			addSpace();
		}

	}

	public void visit(SQLAggregate node, IDataSourceCapabilities capabilities) {
		int nChildren = node.getNumberChildren();
		String pattern = node.getPattern(capabilities);
		// A window child is not a function argument. It is written after the aggregate text
		// through its own visit, which adds OVER.
		SQLQueryNode window = (SQLQueryNode) node
				.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);

		if (window != null) {
			// Rendering only the first nChildren-1 children leaves out the window only when it is
			// the last child, and the code relies on that order.
			nChildren--;
		}

		SQLAggregate.SubType aggrSubType = node.getSubType();
		boolean isPercentile = aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_CONT)
				|| aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_DISC);

		if (isPercentile) {
			// Percentile patterns pass through the layout hook with the subtype name. The two
			// raised indentation levels are lowered again after the arguments are written.
			pattern = buildFormattedPatternPercentile(pattern,
					aggrSubType.toString());
			increaseCurrentNodeIndentationLevel();
			increaseCurrentNodeIndentationLevel();
		}
		String[] argValues = dumpChildren(node, capabilities, nChildren);
		// Goes through abstractFuncFormat so the pattern is refined for null arguments, for
		// example an absent optional argument.
		String sqlStr = abstractFuncFormat(pattern, argValues);
		addText(sqlStr);

		if (isPercentile) {
			decreaseCurrentNodeIndentationLevel();
			decreaseCurrentNodeIndentationLevel();
		}

		if (window != null) {
			window.accept(this, capabilities);
		}
	}

	public void visit(SQLArrayValueConstructor node,
			IDataSourceCapabilities capabilities) {
		addText("ARRAY");
		addText(OPEN_BRACKET);

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		addText(CLOSE_BRACKET);
	}

	public void visit(SQLAlias node, IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		addAliasKeyword(capabilities);
		StringBuilder builder = new StringBuilder();
		SQLIdentifier.delimitName(builder, node.getName(),
				capabilities.getColumnDelimiter(), forPlanning());
		addText(builder.toString());

	}

	public void visit(SQLBetween node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLCall node, IDataSourceCapabilities capabilities) {
		addText(KEYWORD_CALL);
		// Visiting as SQLIdentifier writes the qualified procedure name. The parenthesised
		// argument list is written only when there are children, so "CALL p" has no "()".
		visit((SQLIdentifier)node, capabilities);

		int nChildren = node.getNumberChildren();

		if (nChildren > 0) {
			addSpace();
			addText("(");

			increaseCurrentNodeIndentationLevel();

			for (int i = 0; i < nChildren; i++) {
				if (i > 0) {
					addText(", ");
				}
				addNewLineAndIndentation();
				((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
			}

			decreaseCurrentNodeIndentationLevel();

			addNewLineAndIndentation();

			addText(")");
		}

	}

	public void visit(SQLCast node, IDataSourceCapabilities capabilities) {
		String pattern = node.getPattern(capabilities);
		// Five slots: child text, the type's SQL text, precision, scale, and slot 4, which stays
		// null. A missing precision or scale becomes 0. For example, a cast to a type with
		// precision 10 and scale 2 passes {expr, type text, 10, 2, null}.
		Object[] argValues = new Object[5];
		QueryFormatter tmpFormatter = copyFormatter();
		((SQLQueryNode) node.getChild(0)).accept(tmpFormatter, capabilities);
		argValues[0] = tmpFormatter.bufferToString();
		argValues[1] = node.getDataType().getSQLText();
		if (node.getDataType().hasPrecision()) {
			argValues[2] = node.getDataType().getPrecision();
		} else {
			argValues[2] = 0;
		}
		if (node.getDataType().hasScale()) {
			argValues[3] = node.getDataType().getScale();
		} else {
			argValues[3] = 0;
		}

		String sqlStr = formatPattern(pattern, convertArgValues(argValues))
				.toString();
		addText(sqlStr);
	}

	public void visit(SQLCoalesce node, IDataSourceCapabilities capabilities) {
		// Rendered through a copy and appended, so the COALESCE text goes through the generic
		// function path before it lands in this buffer.
		QueryFormatter tmpFormatter = copyFormatter();
		tmpFormatter.visit((SQLAbstractFunction) node, capabilities);
		addText(tmpFormatter.bufferToString());
	}

	public void visit(SQLColumn node, IDataSourceCapabilities capabilities) {
		visit((SQLIdentifier) node, capabilities);
	}

	public void visit(SQLColumnStar node, IDataSourceCapabilities capabilities) {
		// With a table name this writes the delimited table, a dot and "*"; without one, only "*".
		String table = node.getTableName();
		if (table != null) {
			StringBuilder builder = new StringBuilder();
			SQLIdentifier.delimitName(builder, table,
					capabilities.getTableDelimiter(), forPlanning());
			addText(builder.toString());

			addText(".");
		}
		addText("*");
	}

	public void visit(SQLComparison node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLComputeBreak node, IDataSourceCapabilities capabilities) {
		// addATKeyword writes nothing here, so the compute break writes only its comma-separated
		// children.
		addATKeyword();
		
		increaseCurrentNodeIndentationLevel();

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		
		decreaseCurrentNodeIndentationLevel(); 
	}

	public void visit(SQLCube node, IDataSourceCapabilities capabilities) {
		addText(node.getPattern(capabilities));
		addText("(");

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		addText(")");
	}

	public void visit(SQLDataType node, IDataSourceCapabilities capabilities) {
		addText(node.getDataType().getSQLText());
	}

	public void visit(SQLFormat node, IDataSourceCapabilities capabilities) {
		// The format text goes between single quotes as it stands; quotes inside it are not
		// doubled here.
		addText("FORMAT");
		addSpace();
		addText("'");
		addText(node.getFormat());
		addText("'");

	}

	protected String getDBHintFromSQLRangeVarProperty(IXQEQueryNode node) {
		// Reads the "dbHint" property of the nearest SQLRANGEVAR ancestor, or returns null when
		// there is no such ancestor, which leaves SELECT without a hint.
		String aDBHint = null;
		IXQEQueryNode rangeVar = node
				.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
		if (rangeVar != null) {
			aDBHint = (String) rangeVar
					.getPropertyValue("dbHint");
		}

		return aDBHint;
	}

	public void visit(SQLDistinct node, IDataSourceCapabilities capabilities) {
		// SELECT is written here only if no enclosing node has already written it, so DISTINCT
		// lands between SELECT and the select list.
		if (!selectKeywordIsAlreadyGenerated()) {
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			addSelectKeyword(aDBHint);
		}

		addText(node.getPattern(capabilities));
		addSpace();
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
	}

	public void visit(SQLElementRef node, IDataSourceCapabilities capabilities) {
		// Only the first two children are rendered. For example, children a and 1 with the default
		// pattern give "a[1]". String.format ignores the extra null padding and writes a null
		// child as "null".
		Object[] argValues = dumpChildren(node, capabilities, 2);
		String pattern = node.getPattern(capabilities);
		if (pattern == null) {
			pattern = "%s[%s]";
		}
		addText(String.format(pattern, argValues));
	}

	public void visit(SQLExists node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLExtract node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLFieldRef node, IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		addText(".");
		addText(node.getName());
	}

	public void visit(SQLFid node, IDataSourceCapabilities capabilities) {
		// An optional qualifier child comes before the identifier, separated by a dot.
		if (node.getNumberChildren() > 0) {
			((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
			addText(".");
		}
		visit((SQLIdentifier) node, capabilities);
	}

	public void visit(SQLFilter node, IDataSourceCapabilities capabilities) {
		// Only a plain relation source gets the extra indentation level and line break. The node
		// then writes its own condition clause into this formatter through getNorbeviaSQL.
		if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		addSpace();
		node.getNorbeviaSQL(capabilities, this);
	}

	public void visit(SQLForSystemTime node, IDataSourceCapabilities capabilities) {
		
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);

		String[] argValues = dumpChildren(node, capabilities, 1,
				node.getNumberChildren());
		String pattern = node.getPattern(capabilities);

		String sqlStr = SQLAbstractFunction.format(pattern, argValues);
		addSpace();
		addText(sqlStr);
		
	}

	public void visit(SQLFunction node, IDataSourceCapabilities capabilities) {
		String pattern = null;
		// A null capabilities object leaves the pattern null, which sends the call down the
		// name(args) path.
		if (capabilities != null) {
			pattern = node.getPattern(capabilities);
		}
		int nArgs = node.getNumberChildren();

		SQLFunction.SubType subType = node.getSubType();
		// Only formatted subclasses lay out XMLQUERY and XMLEXISTS by hand. The unformatted class
		// uses the pattern path for them.
		if (this instanceof SQLAbstractFormattedQueryFormatter
				&& (subType == SQLFunction.SubType.XMLQUERY || subType == SQLFunction.SubType.XMLEXISTS)) {
			addText(node.getFunctionName());
			addText("(");
			increaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
			// Optional PASSING clause taken from the last argument
			if (nArgs > 2
					|| (nArgs > 1 && subType == SQLFunction.SubType.XMLEXISTS)) {
				// PASSING takes the last child when XMLQUERY has more than two children or
				// XMLEXISTS has more than one. For example, XMLQUERY with three children writes
				// child 0, then PASSING child 2, then child 1.
				addNewLineAndIndentation();

				addText(KEYWORD_PASSING+" ");
				((SQLQueryNode) node.getChild(nArgs - 1)).accept(this,
						capabilities);
			}
			if (subType == SQLFunction.SubType.XMLQUERY) {
				addNewLineAndIndentation();
				((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
				decreaseCurrentBlockIndentationLevel();
			}
			decreaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();

			addText(")");
		} else {
			// With no arguments these two write nothing, so the parent pattern receives null from
			// bufferToString for them.
			if (nArgs <= 0
					&& (subType == SQLFunction.SubType.XMLATTRIBUTES || subType == SQLFunction.SubType.XMLNAMESPACES)) { return; }
			String[] argValues = dumpChildren(node, capabilities);
			if (pattern != null) {
				String formattedPattern = pattern;
				String sqlStr = abstractFuncFormat(formattedPattern, argValues);
				addText(sqlStr);
			} else {
				// A DB-only function prefers the mangled name for user-defined functions and the
				// native name otherwise.
				if (node.isDBOnly()) {
					IFunction function = node.getFunction();
					if (function != null) {
						if (function.isUDFunction()) {
							addText(function.getMangledName());
						} else {
							addText(function.getNativeName());
						}
					} else {
						// Without a function object, the name is split and only the second-to-last
						// part is delimited as qualifier; the last part is written as it stands.
						// For example, pkg.fn gives the delimited pkg, then ".fn".
						String[] parts = node.parseFunctionName(node.getFunctionName());
						if (parts.length > 1) {
							StringBuilder builder = new StringBuilder();
							node.delimitName(capabilities, builder, parts[parts.length - 2]);
							addText(builder.toString());
							addText(".");
						}

						addText(parts[parts.length-1]);
					}
				} else {
					// Functions that are not DB-only are written under the node's own function
					// name, with no delimiting.
					addText(node.getFunctionName());
				}
				addText("(");
				for (int i = 0; i < nArgs; i++) {
					if (i > 0) {
						addText(", ");
					}
					addText(argValues[i]);		
				}
				addText(")");
			}
		}
	}

	public void visit(SQLGroupBy node, IDataSourceCapabilities capabilities) {

		// The clause order is fixed: SELECT, select list (child 1), FROM, source (child 0), GROUP
		// BY list, hints, HAVING, WINDOW.
		if (!selectKeywordIsAlreadyGenerated()) {
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			addSelectKeyword(aDBHint);
		}

		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
		addFromKeyword();

		SQLQueryNode firstChild = (SQLQueryNode) node.getChild(0);
		if (firstChild.getType() == SQLNodeTypeEnum.SQLRELATION || 
		firstChild.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE ) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}
		firstChild.accept(this, capabilities);
		
		// Indentation is reset to 0 after the source and after each clause, so a layout subclass
		// starts every clause at the left margin whatever the source left behind.
		setCurrentNodeIndentationLevel(0);

		SQLGroupByList groupByList = node.getGroupByList();
		if (groupByList != null) {
			groupByList.accept(this, capabilities);
			setCurrentNodeIndentationLevel(0);
		}
				
		dumpHints(node);
		
		SQLHaving havingClause = node.getHavingClause();
		if (havingClause != null) {
			havingClause.accept(this, capabilities);
			setCurrentNodeIndentationLevel(0);
		}
		
		SQLWindowList windowList = node.getWindowList();
		if (windowList != null) {
			windowList.accept(this, capabilities);
			setCurrentNodeIndentationLevel(0);
		}
	}

	public void visit(SQLGroupByList node, IDataSourceCapabilities capabilities) {
		addSpace();
		// The list writes its own GROUP BY keyword and items through getNorbeviaSQL, with this
		// formatter as target.
		node.getNorbeviaSQL(capabilities, this);
	}

	public void visit(SQLGroupingSets node, IDataSourceCapabilities capabilities) {
		addText(node.getPattern(capabilities));
		addText("(");

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			// A value list child becomes a parenthesised set. For example, children (a, b) and c
			// give pattern text, then "((a, b), c)".
			if (node.getChild(i).getType() == SQLNodeTypeEnum.SQLVALUELIST) {
				addText("(");

				for (int j = 0; j < node.getChild(i).getNumberChildren(); j++) {
					if (j > 0) {
						addText(", ");
					}
					((SQLQueryNode) node.getChild(i).getChild(j)).accept(this,
							capabilities);
				}
				addText(")");
			} else {

				((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
			}
		}

		addText(")");
	}

	public void visit(SQLHaving node, IDataSourceCapabilities capabilities) {
		// Writes the pattern keyword, then the predicate one node level deeper. The level is
		// lowered again after the predicate.
		addNewLineAndIndentation();
		addSpace();
		addText(node.getPattern(capabilities));
		addSpace();
		increaseCurrentNodeIndentationLevel();
		addNewLineAndIndentation();
		node.getPredicate().accept(this, capabilities);
		decreaseCurrentNodeIndentationLevel();
	}

	public void visit(SQLIdentifier node, IDataSourceCapabilities capabilities) {
		String database = null;
		String catalog = node.getCatalogName();
		String schema = node.getSchemaName();
		// A schema given as the text "null" counts as no schema unless schemas are supported.
		if("null".equals(schema) && !capabilities.isSupported(SUPPORTS_SCHEMAS_IN_DATA_MANIPULATION)) { schema = null; }
		// Output order is database, catalog with the catalog separator, schema, table, and then
		// the name, each with its own delimiter and separator.
		String table = node.getTableName();
		String name = node.getName();
		String extDelimiter = null;
		if(builderProps != null){
			extDelimiter = builderProps.getProperty(PREFERRED_DELIMITER);
		}

		String delimiter = capabilities.getIdentifierQuoteString();

		// A pretty-print formatter reporting as a data source falls back to a double quote when
		// the capabilities give no identifier quote string. That delimiter is used only for the
		// database name.
		if (this instanceof SQLPrettyPrintQueryFormatter) {
			SQLPrettyPrintQueryFormatter sqlFormatter = (SQLPrettyPrintQueryFormatter)this;
			
			if (sqlFormatter.getReportAsDatasource() && delimiter == null) {
				delimiter = "\"";
			}
		}
		
		// The database name is read only when printDbName is "true"; otherwise database stays null
		// and adds no separators below.
		if (builderProps != null && TRUE.equals(builderProps.getProperty(PROPERTY_PRINT_DB_NAME))) {
			database = node.getDatabaseName();
		}
		
		if (database != null) {
			StringBuilder databaseName = new StringBuilder();
			SQLIdentifier.delimitName(databaseName, database, getDelimiter(delimiter, extDelimiter),
					forPlanning());
			addText(databaseName.toString());
			addText(".");
		}
		
		if (catalog != null && !catalog.isEmpty()) {
			StringBuilder catalogName = new StringBuilder();
			SQLIdentifier.delimitName(catalogName, catalog,
					getDelimiter(capabilities.getCatalogDelimiter(), extDelimiter),
					forPlanning());
			addText(catalogName.toString());
			addText(capabilities.getCatalogSeparator());
		} else {
			// A database with no catalog still writes the catalog separator, keeping the empty
			// catalog position.
			if (database != null)
				addText(capabilities.getCatalogSeparator());
		}

		// A relation without a schema takes the planning environment's default schema. A reference
		// to a WITH clause query is left unqualified, since that name is not in any schema.
		if (schema == null && node instanceof SQLRelation) {
			if (!((SQLRelation)node).isWithClauseQueryRef()) {
				schema = node.getPlanningEnvironment().getDefaultSchema();
			}
		}		

		if (schema != null && !schema.isEmpty()) {
			StringBuilder schemaName = new StringBuilder();
			SQLIdentifier.delimitName(schemaName, schema,
					getDelimiter(capabilities.getSchemaDelimiter(), extDelimiter),
					forPlanning());
			addText(schemaName.toString());
			addText(".");
		} else {
			// An empty schema after a database or catalog still gets its dot when schemas are
			// supported in data manipulation. For example, catalog C with separator "." and
			// relation T gives C..T.
			if ((database != null || (catalog != null && !catalog.isEmpty())) &&
					capabilities.getBooleanValue(SUPPORTS_SCHEMAS_IN_DATA_MANIPULATION)) {
				addText(".");
			}
		}

		if (table != null) {
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, table,
					getDelimiter(capabilities.getTableDelimiter(), extDelimiter),
					forPlanning());
			addText(tableName.toString());
			addText(".");
		} else {
			// A column or FID with no table but with a higher qualifier gets one more dot. For
			// example, schema S and column X give S..X.
			if ((database != null || (catalog != null && !catalog.isEmpty()) || (schema != null && !schema.isEmpty())) &&
					(node.getType() == SQLNodeTypeEnum.SQLCOLUMN || node.getType() == SQLNodeTypeEnum.SQLFID)) {
				addText(".");
			}
		}

		if ((node.getType() == SQLNodeTypeEnum.SQLCOLUMN) || (node.getType() == SQLNodeTypeEnum.SQLFID)) {
			StringBuilder columnName = new StringBuilder();
			String[] identifierChain = node.getIdentifierChain();
      // The identifier chain, when present, replaces the name. Null entries are skipped, a dot
      // goes before each later entry, and every part is delimited with the identifier quote
      // string.
      if (identifierChain != null) {
      	for (int i=0; i<identifierChain.length; i++) {
      		if (identifierChain[i] != null) {
      		  if (i > 0) {
      		  	columnName.append(".");
      		  }      		
  					SQLIdentifier.delimitName(columnName, identifierChain[i],
						  capabilities.getIdentifierQuoteString(), forPlanning());
      		}
      	}
      } else {        
			  SQLIdentifier.delimitName(columnName, name,
				      capabilities.getColumnDelimiter(), forPlanning());
        }
      

			addText(columnName.toString());			
		} else if (node.getType() == SQLNodeTypeEnum.SQLFUNCTION &&
				name.contains(".")) {
			// A dotted function name is written as two parts, each delimited with the table
			// delimiter, for example "pkg"."fn". Parts after the second are not written, and the
			// preferred delimiter is not used.
			StringBuilder packageName = new StringBuilder();
			StringBuilder functionName = new StringBuilder();
			String[] s = name.split("\\.");
			SQLIdentifier.delimitName(packageName, s[0],
					capabilities.getTableDelimiter(), forPlanning());
			addText(packageName.toString());
			addText(".");

			SQLIdentifier.delimitName(functionName, s[1],
					capabilities.getTableDelimiter(), forPlanning());
			addText(functionName.toString());			
		} else {
			// Relations and other identifiers delimit the name with the table delimiter, or with
			// the preferred delimiter when one is set.
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, name,
					getDelimiter(capabilities.getTableDelimiter(), extDelimiter),
					forPlanning());
			addText(tableName.toString());
		}
	}

	private String getDelimiter(String delimiter, String extDelimiter) {
		// Any non-null preferred delimiter wins, even an empty one.
		if (extDelimiter != null) {
			return extDelimiter;
		}
		return delimiter;
	}

	public void visit(SQLIn node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLIsDistinctFrom node, IDataSourceCapabilities capabilities) {
		// Any logical parent, not just IS, gets the expression wrapped in parentheses.
		boolean parentIsLogicalOperator = node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL;

		if(parentIsLogicalOperator)
			addText("(");
		visit((SQLAbstractFunction) node, capabilities);
		if(parentIsLogicalOperator)
			addText(")");
	}

	public void visit(SQLIsNull node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLJoin node, IDataSourceCapabilities capabilities) {
		String pattern = node.getPattern(capabilities);

		// Only the outermost join raises the indentation level. A join nested in a join is wrapped
		// in "( ... )" so its grouping survives in the text.
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLJOIN) {
			increaseCurrentNodeIndentationLevel();

		}

		Object[] argValues = dumpChildren(node, capabilities);

		// The layout hook receives the join name and nesting level. Here it returns the pattern
		// unchanged.
		String formattedPattern = buildFormattedPatternForJoin(pattern,
				node.getJoinType().joinName(), node.getJoinLevel());

		String sqlStr = formatPattern(formattedPattern,
				convertArgValues(argValues)).toString();

		if (node.getParent().getType() == SQLNodeTypeEnum.SQLJOIN) {
			sqlStr = String
					.format("( %s )", sqlStr);
		}

		addText(sqlStr);

	}

	public void visit(SQLLike node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}
	
	public void visit(SQLLateral node, IDataSourceCapabilities capabilities) {
		// Writes only the keyword; the lateral content is written by the surrounding range
		// variable.
		addText(KEYWORD_LATERAL);
	}

	public void visit(SQLLiteral node, IDataSourceCapabilities capabilities) {
		Value value = node.getValue();
		if (value != null) {
			// A non-empty SUBSTITUTE_PARAMETERS_WITH_SQLLITERAL setting overrides any format
			// capability and uses the value's plain SQL literal. A null value writes nothing at
			// all.
			String subs = capabilities.getStringValue("SUBSTITUTE_PARAMETERS_WITH_SQLLITERAL", "");
			String literalQuoteEscape = capabilities.getLiteralQuoteEscape();
			boolean isQuotedText = false;
			// The quote escape is passed on only for text values, and only when the capability
			// gives a non-empty escape string.
			if ((value instanceof TextValue) && (literalQuoteEscape != null) && (!literalQuoteEscape.isEmpty())) {
				isQuotedText = true;
			} 
			if (!subs.isEmpty()) {	
				if (isQuotedText) {
					addText(value.getSQLLiteral(literalQuoteEscape));
				} else {
					addText(value.getSQLLiteral());
				}
			} else {
				
				String formatSpec;
				
				// Inside a CALL, the ".procedure" variant of the key is used when defined. For
				// example, a date literal tries "literals.format.<key>.procedure" before
				// "literals.format.<key>".
				if ((node.getAncestorOfType(SQLNodeTypeEnum.SQLCALL) != null) && 
					(capabilities.getStringValue(
						"literals.format."+node.getDataType().getCapabilitiesKey()+STOREDPROCEDURE_CONTEXT, null) != null)) {
					formatSpec = 
						capabilities.getStringValue("literals.format."+
							node.getDataType().getCapabilitiesKey()+STOREDPROCEDURE_CONTEXT, null);
				} else {
					formatSpec = 
						capabilities.getStringValue("literals.format."+
							node.getDataType().getCapabilitiesKey(), null);
				}
				if (formatSpec != null) {
					
					// A format spec that is present but blank is rejected with an
					// unknown-literal-format error naming the type. A missing spec falls through
					// to the JDBC literal.
					if (formatSpec.trim().length() == 0) {
						throw new XQERuntimeException(
								XQEMessageKeys.EXE_UnknownLiteralFormat,
								node.getDataType().getTypeName());
					}
					
					if (isQuotedText) {		
						addText(value.getFormattedLiteral(formatSpec, literalQuoteEscape));	
					} else {
						addText(value.getFormattedLiteral(formatSpec)); 
					}
				}
					
				else  { 
					if (isQuotedText) {
						addText(value.getJDBCLiteral(literalQuoteEscape));
					} else {	
						addText(value.getJDBCLiteral());
					}
				}
					
			}
		}
	}

	public void visit(SQLLogical node, IDataSourceCapabilities capabilities) {
		String pattern = node.getPattern(capabilities);
		Object[] argValues = dumpChildren(node, capabilities);

		SQLLogical.SubType subType = node.getSubType();

		IXQEQueryNode parent = node.getParent();
		// Only an OR under an AND, or an AND under an OR, is parenthesised, so "a AND (b OR c)"
		// keeps its meaning. Same-operator nesting stays flat.
		if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL
				&& ((subType == SQLLogical.SubType.OR && ((SQLLogical) parent).getSubType() == SQLLogical.SubType.AND) || (subType == SQLLogical.SubType.AND
						&& ((SQLLogical) parent).getSubType() == SQLLogical.SubType.OR))) {
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append("(");
			sBuffer.append(buildFormattedPatternForLogicalOperator(pattern,
					node.getFunctionName()));
			sBuffer.append(")");
			pattern = sBuffer.toString();

		} else {
			pattern = buildFormattedPatternForLogicalOperator(pattern,
					node.getFunctionName());
		}
		addText(formatPattern(pattern, convertArgValues(argValues)).toString());
	}

	public void visit(SQLMultisetValueConstructor node, IDataSourceCapabilities capabilities) {
		addText("MULTISET( ");
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		addText(")");
	}

	public void visit(SQLNativeSql node, IDataSourceCapabilities capabilities) {

		String flag = capabilities.getStringValue(USE_NATIVE_SQL_SYNTAX, TRUE);
		
		// Pass-through SQL gets double braces "{{sql}}" and other native SQL single braces
		// "{sql}". A flag of "false" writes the SQL bare.
		if (flag != null && !flag.equals(FALSE)) {
			if (node.isPassThrough()) {
				addText("{{" + node.getSqlString() + "}}");
			} else {
				addText("{" + node.getSqlString() + "}");
			}
		} else {
			addText(node.getSqlString());
		}
	}

	public void visit(SQLNativeSQLValueExpression node, IDataSourceCapabilities capabilities) {

		// Braces are added only by formatted subclasses, and only when the flag is not "false".
		// The unformatted form always writes the SQL bare.
		if (this instanceof SQLAbstractFormattedQueryFormatter) {
			String flag = capabilities.getStringValue(USE_NATIVE_SQL_SYNTAX, TRUE);
			if (flag.equals(FALSE)) {
				addText(node.getSqlString());
			} else {
				addText("{" + node.getSqlString() + "}");
			}
		} else {
			addText(node.getSqlString());
		}
	}

	public void visit(SQLNull node, IDataSourceCapabilities capabilities) {
		addText(KEYWORD_NULL);
	}

	public void visit(SQLNullArgument node, IDataSourceCapabilities capabilities) {
		// A null argument writes nothing.
	}

	public void visit(SQLNullIf node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLOption node, IDataSourceCapabilities capabilities) {
		addText(node.getValue());
	}

	public void visit(SQLOrdinal node, IDataSourceCapabilities capabilities) {
		addText(Integer.toString(node.getValue()));
	}

	public void visit(SQLOverlaps node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLParameter node, IDataSourceCapabilities capabilities) {
		boolean useParamSQL = node.getUseParameterizedSQL();
		// Parameterised SQL writes a "?" marker. Otherwise a named marker ":name:" is written with
		// any colon in the name doubled, so a:b becomes ":a::b:".
		if (useParamSQL) {
			addText("?");
		} else {
			addText(String.format(":%s:", node.getName().replace(":", "::")));
		}
	}

	public void visit(SQLParameterMapper node,
			IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
	}

	public void visit(SQLPartition node, IDataSourceCapabilities capabilities) {

		// Writes PARTITION BY, then the comma-separated children one node level deeper.
		addPartitionByKeyword();

		increaseCurrentNodeIndentationLevel();

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();

	}

	public void visit(SQLPeriodValueConstructor node, IDataSourceCapabilities capabilities) {

		addText("PERIOD(");
		
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}

		addText(")");

	}	

	public void visit(SQLProduct node, IDataSourceCapabilities capabilities) {
		// Writes the children separated by commas, with no keyword, forming the comma list of the
		// FROM sources.
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
	}

	public void visit(SQLProject node, IDataSourceCapabilities capabilities) {
		// Child 1 is the select list and child 0 the source. An optional child 2 is written
		// straight after the source.
		if (!selectKeywordIsAlreadyGenerated()) {
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			addSelectKeyword(aDBHint);
		}

		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);

		addFromKeyword();

		SQLQueryNode child = (SQLQueryNode) node.getChild(0);

		int childType = child.getType();
		// A plain relation or table sample source gets an extra indentation level and a line
		// break. The level is lowered afterwards only for a range-variable source.
		if (childType == SQLNodeTypeEnum.SQLRELATION || 
		childType == SQLNodeTypeEnum.SQLTABLESAMPLE  ) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		child.accept(this, capabilities);

		if (node.getNumberChildren() > 2) {
			((SQLQueryNode) node.getChild(2)).accept(this, capabilities);
		}

		if (childType == SQLNodeTypeEnum.SQLRANGEVAR) {
			decreaseCurrentNodeIndentationLevel();
		}

	}

	public void visit(SQLQuantifier node, IDataSourceCapabilities capabilities) {
		// With no pattern for the data source, the quantifier writes nothing.
		String pattern = node.getPattern(capabilities);
		Object[] argValues = dumpChildren(node, capabilities);

		if (pattern != null) {
			addText(formatPattern(pattern, convertArgValues(argValues))
					.toString());
		}
	}

	public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities) {
		// Only named blocks are opened and closed by the node itself, around the content.
		if (node.getName() != null) {
			node.openBlock(this);
		}

		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);

		if (node.getName() != null) {
			node.closeBlock(capabilities, this,forPlanning());
		}

		// Cursor options are appended only for foreign blocks written as
		// native SQL whose content is not a pass-through table.
		if (node.isForeign() && 
				(builderProps != null) && 
				TRUE.equals(builderProps.get(PROPERTY_NATIVESQL)) && 
				(!(node.getChild(0).getType() == SQLNodeTypeEnum.SQLNATIVESQL &&
				node.getChild(0).getBooleanPropertyValue("passthrough") != null && 
		node.getChild(0).getBooleanPropertyValue("passthrough").booleanValue()))) {
			// The property is read with get rather than getProperty, so it matches only when the
			// stored object is the String "true".
			String cursorOptions = capabilities.getStringValue(
					"general.cursorOptions", null);
			if (cursorOptions != null && !cursorOptions.isEmpty()) {
				addSpace();
				addText(cursorOptions);
			}
		}
	}

	public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities) {

		SQLQueryNode parent = (SQLQueryNode) node.getParent();
		int parentType = parent.getType();

		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		int childType = child.getType();

		// Under WITH, only the child is written, because SQLWith writes the name, column list and
		// parentheses itself.
		if (parentType == SQLNodeTypeEnum.SQLWITH && getWithClauseGovernor()) {
			child.accept(this, capabilities);
			return;
		}

		if (childType == SQLNodeTypeEnum.SQLRELATION || childType == SQLNodeTypeEnum.SQLTABLEFUNCTION) {
			child.accept(this, capabilities);

			// A table-sample parent writes the correlation name itself, before or after the sample
			// clause, so it is not written here.
			if (parentType != SQLNodeTypeEnum.SQLTABLESAMPLE) {
				addSpace();
				StringBuilder tableName = new StringBuilder();
				SQLIdentifier.delimitName(tableName, node.getName(),
						capabilities.getTableDelimiter(), forPlanning());
				
				addText(tableName.toString());
			}

		} else if (childType == SQLNodeTypeEnum.SQLTABLESAMPLE) {
			child.accept(this, capabilities);

		} else {
			// An SQLLATERAL child writes the keyword itself and is not wrapped in parentheses. A
			// lateral derived table gets the keyword here and a deeper block level around its
			// content.
			if (child.getType() == SQLNodeTypeEnum.SQLLATERAL) {
				child.accept(this, capabilities);
			}

			if (node.isLateralDerivedTable()) {
				addText(KEYWORD_LATERAL);
				increaseCurrentBlockIndentationLevel();
			}
			
			// A derived table is written as "(", the query, ")" and then its correlation name.
			if (child.getType() != SQLNodeTypeEnum.SQLLATERAL) {
				addText("(");
				addNewLineAndIndentation();
				child.accept(this, capabilities);
				addNewLineAndIndentation();
				addText(")");
			}

			if (node.isLateralDerivedTable()) {
				decreaseCurrentBlockIndentationLevel();
			}			
			
			addSpace();
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, node.getName(),
					capabilities.getTableDelimiter(), forPlanning());
			addText(tableName.toString());

			// Optional derived column list after the name, for example "t(a, b)". When the type
			// list is not null, it is read at the same index as the names, and a non-null type
			// adds its SQL text after the column.
			List<String> nameList = node.getDerivedColumnList();
			List<IDataType> types = node.getDerivedColumnTypes();
			if (nameList != null && !nameList.isEmpty()) {
				addText("(");

				for (int i = 0; i < nameList.size(); i++) {
					if (i > 0) {
						addText(", ");
					}
					StringBuilder columnName = new StringBuilder();
					SQLIdentifier.delimitName(columnName, nameList.get(i),
							capabilities.getColumnDelimiter(), forPlanning());
					addText(columnName.toString());

					if (types != null && types.get(i) != null) {
						addSpace();
						addText(types.get(i).getSQLText());
					}

				}
				addText(")");
			}
		}
	}

	public void visit(SQLRelation node, IDataSourceCapabilities capabilities) {
		// The relation name is written first. Any input parameters come next, and the hints,
		// including those set below, come last through dumpHints.
		visit((SQLIdentifier) node, capabilities);
		IPlanningEnvironment planEnv = node.getPlanningEnvironment();

		// For Big SQL, when hints are supported, a Columns hint is built from the referenced query
		// items. Each name has its single quotes escaped, is delimited, and is joined with commas;
		// the whole list goes between single quotes.
		if (planEnv.isBigSQL() && !node.isWithClauseQueryRef() && capabilities.isSupported("supports.hints")) {
			StringBuilder sBuilder = new StringBuilder();
			SQLQueryItemList queryItems = node.getQueryItemList();
			int j = 0;
			for (int i = 0; i < queryItems.size(); i++) {
				SQLQueryItem qItem = queryItems.get(i);
				if (qItem.isReferenced()) {
					if (j++ > 0)
						sBuilder.append(",");
					SQLIdentifier.delimitName(sBuilder, SQLIdentifier.escapeSingleQuotes(qItem.getName()),
							capabilities.getIdentifierQuoteString(), forPlanning());

				}
			}

			// set hints for Big SQL
			Map<String, Object> hints = node.getHints();
			// The hints live on the node, so the map created or changed here stays there after
			// formatting. The Columns entry is replaced on every visit.
			if (hints == null) {
				hints = new HashMap<String, Object>();
				node.setHints(hints);
			}
			
			SQLQueryBlock qBlock =
			    (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
			// A simple query block adds accessMode 'local', unless a key spelled like accessMode
			// in any case is already present.
			if (qBlock.isSimple()) {
				Set<String> keySet = hints.keySet();
				boolean keyFound = false;
				for (String key : keySet) {
					if (key.equalsIgnoreCase(ACCESS_MODE)) {
						keyFound = true;
						break;
					}
				}
				if (!keyFound) { 
					 hints.put(ACCESS_MODE, "'local'");
				}
			}

			String columnList;
			// With no referenced items, the Columns hint is an empty quoted string.
			if (sBuilder.length() > 0)
				columnList = String.format("'%s'", sBuilder.toString());
			else
				columnList = "''";

			hints.put("Columns", columnList);
		} else if (capabilities.getBooleanValue("supports.hanaInputParameters")) {
			// For HANA input parameters, only parameters that carry an input value are written.
			// For example, name p and value O'X give ('PLACEHOLDER'=('$$p$$','O''X')); with none,
			// nothing is written.
			IXQEQueryNode[] parameters = node
					.getChildrenOfType(SQLNodeTypeEnum.SQLPARAMETER);

			StringBuilder sb = new StringBuilder();
			boolean comma = false;
			for (int i = 0; i < parameters.length; i++) {
				SQLParameter p = (SQLParameter) parameters[i];
				if (p.getInValue() != null) {
					if (comma)
						sb.append(",");

					String value = p.getInValue();
					value = value.replace(SINGLE_QUOTE, TWO_SINGLE_QUOTES);

					sb.append(String.format("'PLACEHOLDER'=('$$%s$$','%s')",
							p.getName(), value));
					comma = true;
				}
			}
			if (sb.length() > 0) {
				sb.insert(0, "(");
				sb.append(")");

				addText(sb.toString());
			}
		}

		dumpHints(node);
	}

	public void visit(SQLRollup node, IDataSourceCapabilities capabilities) {
		addText(node.getPattern(capabilities));
		addText("(");

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		addText(")");
	}

	public void visit(SQLRowValueConstructor node,
			IDataSourceCapabilities capabilities) {

		// A row inside a value list gets no line break of its own, because the list already starts
		// each item on a line.
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLVALUELIST) {
			addNewLineAndIndentation();
		}

		addText("(");

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}

		addText(")");

	}

	public void visit(SQLSearchedCase node, IDataSourceCapabilities capabilities) {

		// These parent nodes do not require this formatting.
		int[] types = {SQLNodeTypeEnum.SQLGROUPBYLIST, SQLNodeTypeEnum.SQLSORTKEYLIST, SQLNodeTypeEnum.SQLALIAS, SQLNodeTypeEnum.SQLVALUELIST, SQLNodeTypeEnum.SQLFILTER};
		// Case expressions inside the listed parent types stay inline. Elsewhere they start on a
		// new line one level deeper, and the same test at the end lowers the level again.
		if (!node.isParentOfTypes(types)) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		addCaseKeyword();

		increaseCurrentNodeIndentationLevel();

		// Child 0 is a value list of WHEN nodes; an optional child 1 is the ELSE value.
		SQLValueList vList = (SQLValueList) node.getChild(0);
		for (int i = 0; i < vList.getNumberChildren(); i++) {
			((SQLQueryNode) vList.getChild(i)).accept(this, capabilities);
		}
		if (node.getNumberChildren() > 1) {
			addElseKeyword();
			((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();

		addEndKeyword();

		if (!node.isParentOfTypes(types)) {

			decreaseCurrentNodeIndentationLevel();
		}
	}

	public void visit(SQLSelect node, IDataSourceCapabilities capabilities) {
		// Writes SELECT without checking the select flag, then child 0.
		String aDBHint = getDBHintFromSQLRangeVarProperty(node);
		addSelectKeyword(aDBHint);
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
	}

	public void visit(SQLSetOperator node, IDataSourceCapabilities capabilities) {
		String pattern = node.getPattern(capabilities);
		Object[] argValues = dumpChildren(node, capabilities);
		IXQEQueryNode parent = node.getParent();
		Boolean isNestedSetOperatorNode = false;

		// The node is parenthesised when it is the right child of a set operator whose precedence
		// is not higher than its own, which keeps a right-nested operation grouped in the text.
		if (parent.getType() == SQLNodeTypeEnum.SQLSETOPERATOR && (node
				.getSubType().precedence() >= ((SQLSetOperator) parent)
						.getSubType().precedence())
						&& parent.getChild(1).equals(node)) {
			isNestedSetOperatorNode = true;
		}

		if (isNestedSetOperatorNode) {
			addText("(");
			addNewLineAndIndentation();
		}

		String formattedPattern = buildFormattedPatternForSetOperator(pattern, node
				.getSetOperatorName(),node.getNestedLevel());

		// Two-argument folding from left to right with String.format. For example, children a, b
		// and c with pattern "%s X %s" give "a X b", then "a X b X c".
		Object[] twoArgs = new Object[2];
		twoArgs[0] = argValues[0];
		String sofar = null;
		for (int i = 1; i < argValues.length; i++) {	
			twoArgs[1] = argValues[i];
			sofar = String.format(formattedPattern, twoArgs);
			twoArgs[0] = sofar;
		}

		addText(sofar);

		if (isNestedSetOperatorNode) {
			addNewLineAndIndentation();
			addText(")");
		}
	}

	public void visit(SQLSimilar node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLSimpleCase node, IDataSourceCapabilities capabilities) {
		int[] types = {SQLNodeTypeEnum.SQLGROUPBYLIST, SQLNodeTypeEnum.SQLSORTKEYLIST, SQLNodeTypeEnum.SQLALIAS, SQLNodeTypeEnum.SQLVALUELIST, SQLNodeTypeEnum.SQLFILTER};

		// Child 0 is the case operand, child 1 the WHEN list, and an optional child 2 the ELSE
		// value. Indentation follows the same parent rule as the searched case.
		if (!node.isParentOfTypes(types)) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}
		addCaseKeyword();
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		increaseCurrentNodeIndentationLevel();

		SQLValueList vList = (SQLValueList) node.getChild(1);
		for (int i = 0; i < vList.getNumberChildren(); i++) {
			((SQLQueryNode) vList.getChild(i)).accept(this, capabilities);
		}
		if (node.getNumberChildren() > 2) {
			addElseKeyword();
			((SQLQueryNode) node.getChild(2)).accept(this, capabilities);
		}
		decreaseCurrentNodeIndentationLevel();

		addEndKeyword();
		if (!node.isParentOfTypes(types)) {
			decreaseCurrentNodeIndentationLevel();
		}
	}

	public void visit(SQLSort node, IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);

		// The child query comes first. The node then writes its own ordering clause through
		// getNorbeviaSQL, followed by its hints.
		addSpace();
		node.getNorbeviaSQL(capabilities, this);
		dumpHints(node);
	}

	public void visit(SQLSortKey node, IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		// Generated sort keys write only the expression, with no direction or null ordering.
		if (!node.isGenerated()) {
			if (node.isAscending()) {
				addText(KEYWORD_ASC);
			} else {
				addText(KEYWORD_DESC);
			}
			
			// Null ordering is written when the source supports it in general, or when the key
			// sits in a window (its grandparent) and the source supports it in window
			// specifications. The default ordering adds nothing.
			if (capabilities.isSupported("general.nullsOrdering") || node.getParent().getParent() != null && node.getParent().getParent().getNodeType() == SQLNodeTypeEnum.SQLWINDOW && capabilities.isSupported("general.nullsOrderingInWindowSpecification")) {
				SQLSortKey.NullOrdering nullOrdering = node.getNullOrder();
				
				if (nullOrdering == SQLSortKey.NullOrdering.NULLS_FIRST) {
					addText(KEYWORD_NULLS_FIRST);
				} else if (nullOrdering == SQLSortKey.NullOrdering.NULLS_LAST) {
					addText(KEYWORD_NULLS_LAST);
				}
			}
		}
		
	}

	public void visit(SQLSparqlQuery node, IDataSourceCapabilities capabilities) {

		String flag = capabilities.getStringValue(USE_NATIVE_SQL_SYNTAX, TRUE);
		
		// Any flag value but "false" writes "SPARQL( query )"; "false" writes the query text bare.
		if (flag != null && !flag.equals(FALSE)) {
			addText(String.format("SPARQL( %s )", node
					.getQuery()));
		} else {
			addText(node.getQuery());
		}
		
	}

	public void visit(SQLSortKeyList node, IDataSourceCapabilities capabilities) {
		// Writes the keys separated by commas, each at the start of a line one node level deeper;
		// the ORDER BY keyword comes from the caller.
		increaseCurrentNodeIndentationLevel();

		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();
	}

	public void visit(SQLSubQuery node, IDataSourceCapabilities capabilities) {
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		increaseCurrentBlockIndentationLevel();

		boolean needParenthesis = true;
		IXQEQueryNode parent = node.getParent();
		
		// Under IN, the parentheses are left out here. Hints are written inside the parentheses,
		// before the query.
		if ((parent.getType() == SQLNodeTypeEnum.SQLIN)) {
			needParenthesis = false;
		}

		if (needParenthesis) {
			addOpenParenthesis();
		}

		dumpHints(node);
		addSpace();
		child.accept(this, capabilities);

		if (needParenthesis) {
			addCloseParenthesis();
		}

		decreaseCurrentBlockIndentationLevel();
	}

	public void visit(SQLSummaryFilter node, IDataSourceCapabilities capabilities) {
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		// Writes the child, the FILTER keyword, then the condition one node level deeper.
		addFilterKeyword();
		increaseCurrentNodeIndentationLevel();
		addNewLineAndIndentation();
		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
		decreaseCurrentNodeIndentationLevel();
	}

	public void visit(SQLTableFunction node, IDataSourceCapabilities capabilities) {
		
		// Other table functions are written as TABLE( func ). XMLTABLE and JSON_TABLE are laid out
		// by hand: the function name, namespaces or context, row path, PASSING, and then COLUMNS
		// with one definition per column.
		if (node.getSubType() != SQLTableFunction.SubType.XMLTABLE && node.getSubType() != SQLTableFunction.SubType.JSON_TABLE) {
			addText("TABLE");
			addText("(");
			addSpace();

			visit((SQLAbstractFunction) node, capabilities);

			addText(")");
		} else {

			RowType rowType = (RowType) node.getDataType();
			int nColumns = rowType.getNumberColumns();
			// nArgs counts children, but a nested JSON_TABLE child counts as its number of
			// columns, to match the row type, which includes nested columns.
			int nArgs = 0;
			for (int i = 0; i < node.getNumberChildren(); i++) {
				IXQEQueryNode childNode = node.getChild(i);
				if (childNode instanceof SQLTableFunction && ((SQLTableFunction) childNode).getSubType() == SQLTableFunction.SubType.JSON_TABLE) {
					nArgs += ((RowType) ((SQLTableFunction) childNode).getDataType()).getNumberColumns();
				} else {
					nArgs++;
				}
			}		
			// baseIndex is where the column path children begin. For example, XMLTABLE with
			// namespaces, row path, a passing argument and two column paths, over a two-column row
			// type, gives nArgs 5, baseIndex 3 and two column children.
			int baseIndex = nArgs - nColumns; // the index from which path
															// expressions begin
			int numOfChilds = node.getNumberChildren() - baseIndex; 
			
			// Write the function name, except for a nested JSON_TABLE.
			if (node.getSubType() == SQLTableFunction.SubType.XMLTABLE) {
				// A nested JSON_TABLE writes no name or opening parenthesis; its parent has
				// already written "NESTED PATH".
				addText("XMLTABLE");
				addText("(");
			} else {
				if (!node.isNested()) {
					addText("JSON_TABLE");
					addText("(");
				}
			}
			
			if (node.getSubType() == SQLTableFunction.SubType.XMLTABLE) {
				// add namespaces before the row path
				if (node.getChild(0).getType() != SQLNodeTypeEnum.SQLNULLARGUMENT) {
					// The namespaces argument at child 0 is written only when it is not a null
					// argument, and is followed by a comma.
					increaseCurrentBlockIndentationLevel();
					addNewLineAndIndentation();
					((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
					addText(", ");
					addNewLineAndIndentation();
				}

				increaseCurrentBlockIndentationLevel();
				addNewLineAndIndentation();
				((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
				addNewLineAndIndentation();
				
				// A baseIndex above 2 means child 2 is the passing argument.
				if (baseIndex > 2) { // write optional passing clause
					addText(KEYWORD_PASSING);
					increaseCurrentBlockIndentationLevel();
					((SQLQueryNode) node.getChild(2)).accept(this, capabilities);
					addNewLineAndIndentation();
				}
			} else {
				increaseCurrentBlockIndentationLevel();
				addNewLineAndIndentation();
				((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
				// A nested JSON_TABLE writes only its path from child 0. The top-level form writes
				// the context, a comma, the row path from child 1 and any ON ERROR clause.
				if (!node.isNested()) {
					addText(",");
					addNewLineAndIndentation();
				}

				// If is not-nested type then attach the row path.
				if (!(node.isNested())) {
					addSpace();
					((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
					
					if (node.hasOnErrorPolicyBeenSet()) {
						addSpace();
						if (node.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR) {
							addText(" ERROR ON ERROR ");
						} else {
							addText(" NULL ON ERROR ");
						}
					}
				}
					
				addNewLineAndIndentation();
			}
			
			// Writes the ColList token
			addText("COLUMNS");
			
			// Only JSON_TABLE parenthesises its COLUMNS list; XMLTABLE's column list ends at the
			// function's closing parenthesis.
			if (node.getSubType() == SQLTableFunction.SubType.JSON_TABLE) {
				addText("(");
			}
			increaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();
			
			for (int i = 0; i < numOfChilds; i++) { // write ColDef and PathSpec
				if (i > 0) {
					addText(",");
					addNewLineAndIndentation();
				}
				// A nested table function child writes "NESTED PATH" and then recurses; that call
				// writes its own path and COLUMNS list.
				if(node.getChild(baseIndex + i) instanceof SQLTableFunction) {
					addText("NESTED PATH ");
					((SQLTableFunction) node.getChild(baseIndex + i)).accept(this, capabilities);
				} else {
					// Column names are wrapped in the identifier quote string as they stand, with
					// no escaping. They are read by loop index from the row type.
					String pattern = capabilities.getIdentifierQuoteString();
					if(pattern != null && pattern.length() != 0) {
						addText(pattern);
						addText(rowType.getFieldName(i));
						addText(pattern);
					} else {
						addText(rowType.getFieldName(i));
					}
					addSpace();
					SQLQueryNode currentChild =
							((SQLQueryNode) node.getChild(baseIndex + i));
					// A literal whose text equals FOR ORDINALITY, in any case, defines an
					// ordinality column with no type or PATH.
					if (currentChild instanceof SQLLiteral &&
							((SQLLiteral)currentChild).getValue().toString().equalsIgnoreCase("FOR ORDINALITY")) {
						addText(" FOR ORDINALITY");
					} else {
						addText(rowType.getFieldDataType(i).getSQLText());
						addText(" PATH ");
						currentChild.accept(this, capabilities);
					}
				}				
			}
			// This closes the "COLUMNS(" of a top-level JSON_TABLE. The parenthesis after it
			// closes the function, or, for a nested JSON_TABLE, its own "COLUMNS(".
			if (node.getSubType() == SQLTableFunction.SubType.JSON_TABLE && !node.isNested()) {
				decreaseCurrentBlockIndentationLevel();
				addNewLineAndIndentation();
				addText(")");
			}
			
			decreaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();
			addText(")");
			
			if (node.isNested()) {
				decreaseCurrentBlockIndentationLevel();
			}
		}
	}

	public void visit(SQLTableSample node, IDataSourceCapabilities capabilities) {
		SQLQueryNode firstChild = (SQLQueryNode) node.getChild(0);

		firstChild.accept(this, capabilities);

		// The correlation name comes from the first child when it has one, otherwise from the
		// parent range variable.
		ICorrelationName corrName = null;
		if (firstChild instanceof ICorrelationName) {
			corrName = (ICorrelationName) firstChild;
		} else { 
			IXQEQueryNode corrNode = node.getParent();
			if (corrNode instanceof ICorrelationName) {
				corrName = ((ICorrelationName) corrNode);
			}
		}

		// The capability decides whether the sample clause comes before or after the correlation
		// name. Children from 1 onward fill the sample pattern.
		boolean sampleBeforeAlias = SQLTableSample.isTableSampleBeforeAlias(capabilities);

		if (!sampleBeforeAlias && corrName != null) {
			addSpace();
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, corrName.getCorrelationName(),
					capabilities.getTableDelimiter(), forPlanning());
			addText(tableName.toString());
		}
				
		String pattern = node.getPattern(capabilities);

		Object[] argValues = dumpChildren(node, capabilities, 1, node
				.getNumberChildren());
		addSpace();
		addText(SQLAbstractFunction.format(pattern, argValues));

		if (sampleBeforeAlias && corrName != null) {
			addSpace();
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, corrName.getCorrelationName(),
					capabilities.getTableDelimiter(), forPlanning());
			addText(tableName.toString());
		}		
	}

	public void visit(SQLTableValueConstructor node,
			IDataSourceCapabilities capabilities) {

		// Writes VALUES and the comma-separated rows one block level deeper.
		addText("VALUES ");
		
		increaseCurrentBlockIndentationLevel();
		
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}

		decreaseCurrentBlockIndentationLevel();
		
	}	
	
	public void visit(SQLTop node, IDataSourceCapabilities capabilities) {

		IXQEQueryNode child = node.getChild(0);

		// The TOP node may wrap a sort. The checks below look at the node under the sort.
		if (child.getType() == SQLNodeTypeEnum.SQLSORT) {
			child = child.getChild(0);
		}

		// Above a set operator, SELECT is not written, because each branch writes its own.
		if (!selectKeywordIsAlreadyGenerated()
				&& child.getType() != SQLNodeTypeEnum.SQLSETOPERATOR) {
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			addSelectKeyword(aDBHint);
		}

		SQLQueryNode subTree = (SQLQueryNode) node.getChild(0);
		// The row count comes from child 1, which must be a literal with an integer value. The
		// pattern is filled with String.format, so a pattern "TOP %d" with 10 rows gives "TOP 10".
		Value value = ((SQLLiteral) node.getChild(1)).getValue();
		int nRows = value.getInteger();
		String pattern = node.getPattern(capabilities);

		// A position value containing "top" puts the row limit before the subtree, just after
		// SELECT. Any other value, including the default "standard", appends it after the whole
		// subtree.
		if (capabilities.getStringValue("clauses.Top.Position",
				"standard").contains("top")) {

			addSpace();

			// This check uses the child after stepping through the wrapper, as the SELECT check
			// above does. A set operator below gets no TOP prefix at all.
			if (child.getType() != SQLNodeTypeEnum.SQLSETOPERATOR) {
				addText(String.format(pattern, nRows));
			}

			addSpace();
			subTree.accept(this, capabilities);
		} else {
			subTree.accept(this, capabilities);

			addSpace();
			addText(String.format(pattern, nRows));

		}
	}

	public void visit(SQLTrim node, IDataSourceCapabilities capabilities) {
		visit((SQLAbstractFunction) node, capabilities);
	}

	public void visit(SQLUser node, IDataSourceCapabilities capabilities) {
		addText(node.getName());
	}

	public void visit(SQLValueExpression node, IDataSourceCapabilities capabilities) {

		IXQEQueryNode parent = node.getParent();

		// A value expression under another one whose precedence is not higher than its own is
		// parenthesised, so the grouping in the tree stays in the text.
		if (parent.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION
				&& (node.getSubType().precedence() >= ((SQLValueExpression) parent)
						.getSubType().precedence())) {
			addText("(");
			visit((SQLAbstractFunction) node, capabilities);
			addText(")");
		} else {
			visit((SQLAbstractFunction) node, capabilities);
		}
	}

	public void visit(SQLValueList node, IDataSourceCapabilities capabilities) {
		List<SQLAlias> aliasList = node.getAliasList();
		
		increaseCurrentNodeIndentationLevel();
		
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);

			// The alias list, when present, is read at the same index as the children. A null
			// entry means that item has no alias.
			if (aliasList != null && aliasList.get(i) != null) {
				addAliasKeyword(capabilities);
				StringBuilder aliasName = new StringBuilder();
				SQLIdentifier.delimitName(aliasName, aliasList.get(i).getName(),
						capabilities.getColumnDelimiter(), forPlanning());
				addText(aliasName.toString());
			}
		}

		decreaseCurrentNodeIndentationLevel();
		
		// Clears the flag after the select list, so the next query written by this formatter, such
		// as a later branch or block, writes its own SELECT.
		setSelectKeywordIsAlreadyGenerated(false);
	}

	public void visit(SQLXid node, IDataSourceCapabilities capabilities) {
		
		// An optional qualifier child comes before the identifier, separated by a dot.
		if (node.getNumberChildren() > 0) {
			((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
			addText(".");
		}
		
		visit((SQLIdentifier) node, capabilities);
	}

	public void visit(SQLWhen node, IDataSourceCapabilities capabilities) {
		// Writes WHEN with child 0 as the condition and THEN with child 1 as the result.
		addWhenKeyword();
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		addThenKeyword();
		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
	}

	public void visit(SQLWindow node, IDataSourceCapabilities capabilities) {
		increaseCurrentNodeIndentationLevel();

		// A window defined in a WINDOW list is written as "name AS (...)" by the list, so OVER is
		// left out.
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLWINDOWLIST) {
			addOverKeyword();
		} 
		
		addText("(");

		if (node.getReferenceName() != null) {
			addSpaceAndText(node.getReferenceName());
		}

		increaseCurrentNodeIndentationLevel();

		// Handle state 0 - instance is computebreak
		IXQEQueryNode child = node.getComputeBreak();
		if (child != null) {
			((SQLQueryNode) child).accept(this, capabilities);
		}

		// Handle state 1 - instance is partitionby
		child = node.getPartitionBy();
		if (child != null) {
			((SQLQueryNode) child).accept(this, capabilities);
		}

		// Handle state 2 - instance is orderby
		child = node.getOrderBy();
		if (child != null) {
			addOrderByKeyword();
			((SQLQueryNode) child).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();

		// Frame bounds are numbers. Integer.MIN_VALUE means unbounded preceding and
		// Integer.MAX_VALUE unbounded following; a negative n is n PRECEDING, 0 is CURRENT ROW and
		// a positive n is n FOLLOWING. For example, ROWS with -3 and 0 gives " ROWS BETWEEN 3
		// PRECEDING AND CURRENT ROW".
		Integer lower = node.getWindowFrameLowerBound();
		if (lower != null) {
			addNewLineAndIndentation();
			addSpaceAndText(node.getWindowFrameUnits());
			// BETWEEN is written only with an upper bound. Without one, the lower bound alone
			// follows the units.
			Integer upper = node.getWindowFrameUpperBound();
			if (upper != null) {
				addSpaceAndText("BETWEEN");
			}

			// Integer.MIN_VALUE marks an unbounded lower bound
			if (lower == Integer.MIN_VALUE) {
				addText(" UNBOUNDED");
				addText(" PRECEDING");
			} else {
				int x = (lower).intValue();
				if (x < 0) {
					addSpaceAndText(Integer.toString(-x));
					addText(" PRECEDING");
				} else if (x == 0) {
					addText(" CURRENT ROW");
				} else {
					addSpaceAndText(Integer.toString(x));
					addText(" FOLLOWING");
				}
			}

			if (upper != null) {
				addSpaceAndText("AND");
				// Integer.MAX_VALUE marks an unbounded upper bound
				if (upper == Integer.MAX_VALUE) {
					addText(" UNBOUNDED");
					addText(" FOLLOWING");
				} else {
					int x = (upper).intValue();
					if (x < 0) {
						addSpaceAndText(Integer.toString(-x));
						addText(" PRECEDING");
					} else if (x == 0) {
						addText(" CURRENT ROW");
					} else {
						addSpaceAndText(Integer.toString(x));
						addText(" FOLLOWING");
					}
				}
			}
		}
	    // With the capability supports.sqlserverWindowBehaviour, a sampling-scope window gets a
	    // constant ORDER BY.
	    if(node.isSamplingScope() && capabilities.isSupported("supports.sqlserverWindowBehaviour")) {
	    	addText(" ORDER BY ( SELECT NULL ) ");
	    }
		addNewLineAndIndentation();
		addText(")");

		decreaseCurrentNodeIndentationLevel();

	}

	public void visit(SQLWindowList node, IDataSourceCapabilities capabilities) {
		addNewLineAndIndentation();
		addSpace();
		// Writes the list keyword from the pattern, then the definitions separated by commas, each
		// as "name AS (...)".
		addText(node.getPattern(capabilities));
		addSpace();

		increaseCurrentNodeIndentationLevel();
		for (int i = 0; i < node.getNumberChildren(); i++) {
			SQLWindow window = (SQLWindow) node.getChild(i);

			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			addText(window.getName());
			addSpace();
			addText("AS");
			addSpace();
			window.accept(this, capabilities);
		}
		decreaseCurrentNodeIndentationLevel();
	}

	public void visit(SQLWith node, IDataSourceCapabilities capabilities) {
		int nChildren = node.getNumberChildren();

		addNewLineAndIndentation();
		addText(KEYWORD_WITH);

		// Every child but the last is a common table expression, either a range variable or a
		// query block. The last child is the main query, written after all of them.
		for (int i = 0; i < nChildren - 1; i++) {
			if (i > 0) {
				addText(", ");
			}

			String tableCommonExprName;
			List<String> nameList;
			SQLQueryNode child = (SQLQueryNode) node
					.getChild(i);

			// The name and optional derived column list come from the range variable or the query
			// block. For example, cte with columns a and b gives "cte(a, b) AS ( ... )".
			if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
				tableCommonExprName = ((SQLRangeVar) child).getName();
				nameList = ((SQLRangeVar) child).getDerivedColumnList();
			} else {
				tableCommonExprName = ((SQLQueryBlock) child).getName();
				nameList = ((SQLQueryBlock) child).getDerivedColumnList();
			}

			addNewLineAndIndentation();
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, tableCommonExprName,
					capabilities.getTableDelimiter(), forPlanning());
			addText(tableName.toString());

			if (nameList != null && !nameList.isEmpty()) {
				addText("(");

				for (int j = 0; j < nameList.size(); j++) {
					if (j > 0) {
						addText(", ");
					}

					StringBuilder columnName = new StringBuilder();
					SQLIdentifier.delimitName(columnName,
							nameList.get(j),
							capabilities.getColumnDelimiter(), forPlanning());
					addText(columnName.toString());
				}
				addText(")");
			}
			addSpace();
			addText("AS");
			addSpace();
			// The child is visited inside the parentheses written here; with the WITH switch on, a
			// range-variable child then writes only its query.
			increaseCurrentBlockIndentationLevel();
			addOpenParenthesis();
			child.accept(this, capabilities);
			addCloseParenthesis();
			decreaseCurrentBlockIndentationLevel();
		}

		((SQLQueryNode) node.getChild(nChildren - 1)).accept(this,
				capabilities);
	}

}
