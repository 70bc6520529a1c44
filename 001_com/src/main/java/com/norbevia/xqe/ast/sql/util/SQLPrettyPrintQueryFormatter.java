/*
 * Turns a tree of SQL query nodes into indented, multi-line query text by visiting each node and
 * writing into a SQLQueryText block. Most expression visits format each child in a fresh copy of
 * the formatter through dumpChildren. They then merge the resulting blocks through the node's
 * pattern, which is first swapped for a layout variant from a static map when one exists, and join
 * the merged block's first line onto the current last line. Clause-level visits such as Project,
 * GroupBy, Filter, CASE and WITH instead write straight into this formatter's block, raising and
 * lowering the inherited node and block indentation levels around new lines. The select-keyword
 * flag, shared across visits, keeps SELECT from being written twice. The with clause governor
 * chooses between a WITH clause and derived tables inlined from text stored on the common table
 * nodes.
 */
package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLExists;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLateral;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNullIf;
import com.norbevia.xqe.ast.sql.SQLOverlaps;
import com.norbevia.xqe.ast.sql.SQLPeriodPredicate;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLSelect;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLSimilar;
import com.norbevia.xqe.ast.sql.SQLSimpleCase;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLSparqlQuery;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.SQLWindowList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * This subclass of SQLAbstractFormattedQueryFormatter uses a SQLQueryText
 * object to build up the query text.
 * 
 * Each node is formatted into its own text block and the blocks are combined
 * into a single pretty printed query.
 * 
 * For any node, it tries to fit keywords and identifiers on the first line and it
 * will add additional lines to keep queries, parentheses and keywords aligned.
 */
public class SQLPrettyPrintQueryFormatter extends SQLAbstractFormattedQueryFormatter {

	public static final String SPACE_IS_SPACE = " IS ";

	public static final String SPACE_ESCAPE_SPACE = " ESCAPE ";

	/**
	 * Written by the SQLDistinct visit between single spaces, after SELECT and before the select
	 * list.
	 */
	public static final String DISTINCT = "DISTINCT";

	public static final String ZERO = "0";

	/**
	 * Output buffer this formatter appends to. Child formatters made by the copy constructor get
	 * their own block, and the parent merges that block in afterwards, so nested text never lands
	 * in the parent's block directly.
	 */
	protected SQLQueryText textBlock;

	/**
	 * Copied into every formatter built through the copy constructor, so nested formatters keep
	 * their parent's setting.
	 */
	private boolean reportAsDatasource = false;

	/**
	 * Shared by all instances and built once when the class is loaded. It maps a node's plain
	 * pattern string to a variant carrying layout markers, and getFormattedPattern looks entries
	 * up by exact string equality.
	 */
	private static HashMap<String, String> formattedPattern = loadFormattedPattern();

	/**
	 * Source of empty SQLQueryText blocks. The no-argument constructor and addComment create it
	 * with a true argument when it is still null.
	 */
	protected SQLQueryTextFactory factory;

	/**
	 * Load a hashmap mapping XQE sql function patterns to more pretty print friendly patterns.
	 * When you add new special cased formatting for special case SQL operators 
	 * or just add functions that require unusual pretty printing, 
	 * add those keys into this set. 
	 * If the particular pattern does not appear in this hash map, use standard pretty
	 * printing rules
	 */
	private static HashMap<String, String> loadFormattedPattern() {
		// Keys must match the pattern a node returns character for character, spaces included,
		// because lookup is a plain HashMap get. A pattern that differs by even one space is not
		// found and is used as it is.
		HashMap<String, String> map = new HashMap<String, String>();
		String key = null;
		String value = null;
		// Set Operators
		key = "%1$s UNION %2$s";
		// Because the Java literal doubles the backslash, each value holds literal two-character
		// sequences such as backslash-n rather than real line breaks, and they reach formatPattern
		// as part of the pattern text. For the set operators these sequences sit on both sides of
		// the keyword, between the two operands.
		value = "%1$s\\n\\nUNION\\n\\n%2$s";
		map.put(key, value);

		key = "%1$s UNION ALL %2$s";
		value = "%1$s\\n\\nUNION ALL\\n\\n%2$s";
		map.put(key, value);

		key = "%1$s INTERSECT %2$s";
		value = "%1$s\\n\\nINTERSECT\\n\\n%2$s";
		map.put(key, value);

		key = "%1$s INTERSECT ALL %2$s";
		value = "%1$s\\n\\nINTERSECT ALL\\n\\n%2$s";
		map.put(key, value);
		
		key = "%1$s EXCEPT %2$s";
		value = "%1$s\\n\\nEXCEPT\\n\\n%2$s";
		map.put(key, value);

		key = "%1$s EXCEPT ALL %2$s";
		value = "%1$s\\n\\nEXCEPT ALL\\n\\n%2$s";
		map.put(key, value);

		// Joins
		key = "%1$s CROSS JOIN %2$s";
		// The join values insert backslash-t and backslash-n after the left operand, and for ON
		// joins a backslash-n before ON. They are applied only through
		// buildFormattedPatternForJoin, which hands them to SQLPatternFormatParser rather than to
		// formatPattern.
		value = "%1$s\\t\\nCROSS JOIN %2$s";
		map.put(key, value);

		key = "%1$s INNER JOIN %2$s ON %3$s";
		value = "%1$s\\t\\nINNER JOIN %2$s\\nON %3$s";
		map.put(key, value);

		key = "%1$s LEFT OUTER JOIN %2$s ON %3$s";
		value = "%1$s\\t\\nLEFT OUTER JOIN %2$s\\nON %3$s";
		map.put(key, value);

		key = "%1$s RIGHT OUTER JOIN %2$s ON %3$s";
		value = "%1$s\\t\\nRIGHT OUTER JOIN %2$s\\nON %3$s";
		map.put(key, value);

		key = "%1$s FULL OUTER JOIN %2$s ON %3$s";
		value = "%1$s\\t\\nFULL OUTER JOIN %2$s\\nON %3$s";
		map.put(key, value);

		// visit(SQLLogical) reaches these two entries through
		// buildFormattedPatternForLogicalOperator for the AND and OR subtypes. The value puts
		// backslash-n after the keyword, so each operand follows the operator rather than
		// preceding it.
		key = "%1$s AND %2$s";
		value = "%1$s AND\\n%2$s";
		map.put(key, value);

		key = "%1$s OR %2$s";
		value = "%1$s OR\\n%2$s";
		map.put(key, value);
		
		key = "PERCENTILE_CONT(%1$s) WITHIN GROUP (ORDER BY %2$s)";
		// The percentile values also use an upper-case backslash-T sequence, which differs from
		// the lower-case backslash-t. It appears only in values, never in keys.
		value = "PERCENTILE_CONT(%1$s)\\t\\nWITHIN GROUP(\\t\\nORDER BY\\t\\n%2$s\\T\\T\\n)";
		map.put(key, value);	

		key = "PERCENTILE_DISC(%1$s) WITHIN GROUP (ORDER BY %2$s)";
		value = "PERCENTILE_DISC(%1$s)\\t\\nWITHIN GROUP(\\t\\nORDER BY\\t\\n%2$s\\T\\T\\n)";
		map.put(key, value);	

        // IN Subquery
		key = "%1$s IN ( %2$s )";
		// visit(SQLIn) looks this key up. When it matches, the brackets in the pattern are the
		// only ones around the sub query, because visit(SQLSubQuery) writes none of its own under
		// an IN parent.
		value = "%1$s IN ( \\t\\n%2$s )";
		map.put(key, value);
		
		// COALESCE
		key = "COALESCE(%1$s)";
		// Used only when a coalesce node's pattern is exactly this string; any other coalesce
		// pattern is formatted as written.
		value = "COALESCE(\\t\\n%1$s)";
		map.put(key, value);
		
		// XML search.XMLEXISTS
		key = "XMLEXISTS(%1$s PASSING %2$s)";
		// The XML keys use explicit positional placeholders and may skip indexes, such as %5$s
		// with no %3$s or %4$s. Each value refers to the same indexes as its key, so only the
		// layout changes between the two.
		value = "XMLEXISTS(\\t\\n%1$s\\nPASSING %2$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLQUERY(%1$s PASSING %3$s %2$s)";
		value = "XMLQUERY(\\t\\n%1$s\\nPASSING %3$s\\n%2$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLELEMENT(NAME %1$s, %5$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%5$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLELEMENT(NAME %1$s, %2$s, %5$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%2$s,\\n%5$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLELEMENT(NAME %1$s, %2$s, %3$s, %5$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%2$s,\\n%3$s\\n,\\n%5$s\\T\\n)";
		map.put(key, value);
		key = "XMLELEMENT(NAME %1$s, %5$s OPTION %4$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%5$s\\nOPTION %4$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLELEMENT(NAME %1$s, %2$s, %5$s OPTION %4$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%2$s,\\n%5$s\\nOPTION %4$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLELEMENT(NAME %1$s, %2$s, %3$s, %5$s OPTION %4$s)";
		value = "XMLELEMENT(\\t\\nNAME %1$s,\\n%2$s,\\n%3$s\\n,\\n%5$s\\nOPTION %4$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLFOREST(%2$s)";
		value = "XMLFOREST(\\t\\n%2$s\\T\\n)";
		map.put(key, value);
		
		key = "XMLFOREST(%1$s, %2$s)";
		value = "XMLFOREST(\\t\\n%1$s,\\n%2$s\\n)";
		map.put(key, value);
		
		key = "XMLAGG(%1$s ORDER BY %2$s)";
		value = "XMLAGG(\\t\\n%1$s\\nORDER BY %2$s\\T\\n)";
		map.put(key, value);		
		
		key = "JSON_ARRAY(%2$s)";
		value = "JSON_ARRAY(\\t\\n%2$s\\T\\n)";
		map.put(key, value);
		
		key = "JSON_ARRAY(%1$s %2$s)";
		// Unlike the other entries, the two-argument JSON_ARRAY and JSON_OBJECT values write %2$s
		// before %1$s, so the arguments come out in a different order than in the key.
		value = "JSON_ARRAY(\\t\\n%2$s \\n%1$s\\n)";
		map.put(key, value);
		
		key = "JSON_ARRAYAGG(%1$s ORDER BY %2$s)";
		value = "JSON_ARRAYAGG(\\t\\n%1$s\\nORDER BY %2$s\\T\\n)";
		map.put(key, value);
		
		key = "JSON_OBJECT(%2$s)";
		value = "JSON_OBJECT(\\t\\n%2$s\\T\\n)";
		map.put(key, value);
		
		key = "JSON_OBJECT(%1$s %2$s)";
		value = "JSON_OBJECT(\\t\\n%2$s \\n%1$s\\n)";
		map.put(key, value);
		
		return map;
	}

	/**
	 * Given a regular sql function with a pattern, see if we can modify the pattern using a special XQE hash map
	 * @param pattern incomming regular pattern
	 * @return return a pattern that has been modified appropriately to make the output more pretty printed.
	 */
	protected String getFormattedPattern(final String pattern) {
		// HashMap accepts a null key, so a null pattern finds no entry and comes back as null. A
		// pattern such as sum(%s), which is not a key, is returned unchanged.
		String format = formattedPattern.get(pattern);
		if (format != null)
			return format;
		else
			return pattern;
	}

	public SQLPrettyPrintQueryFormatter() {
		// The null check creates the factory when nothing has set it yet; textBlock then starts as
		// an empty block taken from that factory.
		if (factory == null)
			factory = new SQLQueryTextFactory(true);
		textBlock = factory.getSqlQueryText();
	}

	public SQLPrettyPrintQueryFormatter(final Properties props) {
		super(props);
	}

	/** 
	 * Construct a new QueryFormatter from an existing one (for use by visit routines that need
	 * to take sub-formatters of sub-nodes)
	 * @param anotherFormatter the formatter whose settings are copied.
	 */
	private SQLPrettyPrintQueryFormatter(final SQLPrettyPrintQueryFormatter anotherFormatter) {
		// Only the properties, the with clause governor, the planning mode and reportAsDatasource
		// are carried over. The new formatter takes its own text block, so whatever a child writes
		// stays apart from this formatter's text until the caller merges it.
		super(anotherFormatter.getProps());
		textBlock = this.factory.getSqlQueryText();
		this.setWithClauseGovernor(anotherFormatter.getWithClauseGovernor());
		this.setForPlanning(anotherFormatter.forPlanning());
		this.reportAsDatasource = anotherFormatter.getReportAsDatasource();
	}

	/*
	 * This override returns an empty SQLPrettyPrintQueryFormatter of the same
	 * type as self. The empty formatter can then be used for nested formatting
	 * by callee methods
	 */
	@Override
	public QueryFormatter copyFormatter() {
		return new SQLPrettyPrintQueryFormatter(this);
	}

	public SQLQueryText getTextBlock() {
		return textBlock;
	}

	@Override
	protected void addComment() {
		// Every call replaces textBlock with a fresh block, so any text written before is no
		// longer held by this formatter. When builderProps has a comment property, its text fills
		// the first line and addLine starts a new one, so the query itself begins on the second
		// line.
		if (factory == null)
			factory = new SQLQueryTextFactory(true);
		this.textBlock = factory.getSqlQueryText();
		String comment = builderProps == null ? null : builderProps.getProperty("comment");
		if (null != comment) {
			addText(comment);
			this.textBlock.addLine();
		}
	}

	/**
	 * add the newly provided text to the last line of the textblock. If the last
	 * line contains a 'New line' or 'carriage return', may want to consider forcing
	 * addition onto another line
	 */
	@Override
	public void addText(final String text) {
		textBlock.appendString(text);
	}

	/**
	 * add a pre formated text block into the current text block
	 */
	public void addTextBlock(SQLQueryText text) {
		// The block is placed at the sum of node and block indentation. addTextButAppendFirstLine
		// differs in that it joins the block's first line to the current last line.
		textBlock.addText(getTotalIndentation(), text);
	}

	/**
	 * The first line of the text block provided is append to the last line of the current text block
	 * other new lines are added accordingly. This method is used when creating standard expressions
	 * which you are not able to break the contents over multiple lines
	 */
	public void addTextButAppendFirstLine(SQLQueryText text) {
		textBlock.addTextButAppendFirstLine(getTotalIndentation(), text);
	}

	/**
	 * add a space and then some text into the last line of the textblock. See
	 * addText for warning about 'new line' generation
	 */
	@Override
	public void addSpaceAndText(final String text) {
		// Two plain appends to the last line. Nothing checks for a trailing space already there,
		// so calling this right after addSpace gives two spaces.
		textBlock.appendString(" ");
		textBlock.appendString(text);
	}

	@Override
	public void addSpace(){
		textBlock.appendString(" ");
	}

	protected int getTotalIndentation(){
		// The node level is raised around select lists, FROM sources, CASE bodies and window
		// clauses, while the block level is raised around LATERAL and WITH bodies. Every new line
		// and every merged block uses the sum of the two.
		return getCurrentNodeIndentationLevel() + getCurrentBlockIndentationLevel();
	}

	private void addNativePassThroughSQL(final String sql) {
		// The native text is appended to the current last line, so the flag covers that whole
		// line, including any text written on it earlier.
		this.textBlock.appendString(sql);
		// This line will not be formatted as it may be special SQL that will break query format
		this.textBlock.getLastLine().setIsNativeSQL(true);
	}

	/**
	 * add a new line into the textblock, indented to the current total
	 * indentation level. The next text added goes onto this new line.
	 */
	@Override
	public void addNewLineAndIndentation(){
		this.textBlock.addLine();
		this.textBlock.getLastLine().setIndentLevelLine(getTotalIndentation());
	}

	public void addAsKeyword() {
		// Writes AS with a space on each side. It follows a LATERAL body and sits between a WITH
		// entry's name and its parenthesised body.
		textBlock.appendString(" ");
		textBlock.appendString("AS");
		textBlock.appendString(" ");
	}

	@Override
	public void addAliasKeyword(IDataSourceCapabilities capabilities) {
		// Writes the same AS text whatever the capabilities hold. visit(SQLValueList) calls it
		// before each column alias.
		textBlock.appendString(" ");
		textBlock.appendString("AS");
		textBlock.appendString(" ");
	}

	@Override
	public void addSelectKeyword(String aDBHint) {
		// The hint follows SELECT after a single space, and only when it is non-empty. Setting the
		// flag makes later Project, GroupBy and Distinct visits skip their own SELECT until
		// visit(SQLValueList) clears it after the select list.
		addText("SELECT");
		if (aDBHint != null && !aDBHint.isEmpty()) {
			addSpace();
			addText(aDBHint);
		}
		setSelectKeywordIsAlreadyGenerated(true);
	}

	public void setReportAsDatasource(boolean setting){
		this.reportAsDatasource  = setting;
	}

	public boolean getReportAsDatasource(){
		return this.reportAsDatasource;
	}

	/** Accept method for each SQLQueryNode subtype follows */
	/*
	 * Loop over every child node and accumulate the formatted text of
	 * each child in an argValues array.  If the child node is of type OptionalParameter,
	 * set the arg to null, as it may be empty string in the pattern.
	 *
	 * @param node IXQEQueryNode
	 *
	 * @param capabilities IDataSourceCapabilities
	 *
	 * @return argValues SQLQueryText[]
	 */
	private SQLQueryText[] dumpChildren(final SQLQueryNode node, final IDataSourceCapabilities capabilities) {

		// Formats every child of the node.
		return dumpChildren(node, capabilities, node.getNumberChildren());
	}

	private SQLQueryText[] dumpChildren(final SQLQueryNode node, final IDataSourceCapabilities capabilities, int nArgs) {
		// The result holds one independent block per formatted child, in child order. Callers may
		// pass fewer than the child count: visit(SQLAggregate) passes one less so that its window
		// child, expected to be last, is not formatted here.
		SQLQueryText[] argValues = new SQLQueryText[nArgs];
		for (int i = 0; i < nArgs; i++) {
			SQLQueryNode child = (SQLQueryNode) node.getChild(i);
			// A null-argument child leaves a null slot rather than an empty block. Several visits
			// pass these arrays to SQLAbstractFunction.refinePattern with the null slots still in
			// them.
			if (child.getType() == SQLNodeTypeEnum.SQLNULLARGUMENT) {
				argValues[i] = null;
			} else {
				// A fresh copy for each child means no text or line position carries over from one
				// child to the next.
				SQLPrettyPrintQueryFormatter tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
				child.accept(tmpFormatter, capabilities);
				argValues[i] = tmpFormatter.textBlock;
			}
		}
		return argValues;
	}

	/** Now we know all the children output SQL text, we need to process them with the parent
	 * formatting patter. This gives us a single text block with all the children
	 * joined to the parent.
	 *
	 */
	public SQLQueryText buildFormattedPatternForJoin(String pattern, SQLQueryText[] args, int indentation) {
		// The join path merges through SQLPatternFormatParser, which starts at the node's join
		// level, instead of through the shared formatPattern; executeForJoin places the argument
		// blocks into the possibly remapped pattern.
		String format = getFormattedPattern(pattern);

		SQLPatternFormatParser parser = new SQLPatternFormatParser(indentation);
		SQLQueryText result = parser.executeForJoin(format, args);
		return result;
	}

	public SQLQueryText buildFormattedPatternForSetOperator(String pattern, SQLQueryText[] args, int indentation) {
		// Same map lookup as the join path, but the blocks are merged by formatPattern, so the set
		// operator entries from the map apply here.
		String format = getFormattedPattern(pattern);

		SQLQueryText result = formatPattern(format, args);
		return result;
	}

	public SQLQueryText buildFormattedPatternForLogicalOperator(String pattern, SQLQueryText[] args) {
		// this pattern is for one of the operators AND, OR
		String format = getFormattedPattern(pattern);
 
		SQLQueryText result = formatPattern(format, args);
		return result;
	}

	public SQLQueryText buildFormattedPatternForLogicalNOTOperator(String pattern, SQLQueryText[] args,
			String logicalOperatorName) {
		// this pattern is for the NOT operator

		SQLQueryText firstArg = args[0];
		// For NOT operator with a single argument
		SQLPrettyPrintQueryFormatter tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
		// The text is built directly rather than from the pattern, and only args[0] is used. The
		// operator name is upper-cased and the argument sits inside brackets with a space on each
		// side, so an argument A = 1 with the name not gives NOT ( A = 1 ).
		tmpFormatter.addText(logicalOperatorName.toUpperCase());
		tmpFormatter.addSpace();
		tmpFormatter.addText("(");
		tmpFormatter.addSpace();
		// Appending the first line keeps the argument's opening text right after the bracket; any
		// further lines of the argument follow at the total indentation.
		tmpFormatter.addTextButAppendFirstLine(firstArg);
		tmpFormatter.addSpace();
		tmpFormatter.addText(")");

		return tmpFormatter.textBlock;
	}

	/**
     * Visit an aggregate node. Without a pattern, the aggregate is written as
     * its sub type name followed by its arguments in parentheses. A window
     * child, if present, is written after the aggregate.
     */
	@Override
	public void visit(final SQLAggregate node, final IDataSourceCapabilities capabilities) {
		int nChildren = node.getNumberChildren();
		String pattern = node.getPattern(capabilities);
		// The window child is visited on this formatter after the closing parenthesis, so it is
		// taken out of the argument count before the children are formatted.
		SQLQueryNode window = (SQLQueryNode) node.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
		if (window != null) {
			nChildren--;
		}

		SQLQueryText[] argValues = dumpChildren(node, capabilities, nChildren);

		SQLAggregate.SubType aggrSubType = node.getSubType();

		if (pattern != null) {
			// Some times the pattern maybe different based on the arguments being
			// passed. First get the right pattern.
			String format = SQLAbstractFunction.refinePattern(getFormattedPattern(pattern), argValues);
			
			SQLQueryText formattedText = formatPattern(format, argValues);
			this.addTextButAppendFirstLine(formattedText);
		}
		else 
		{
			// Without a pattern the subtype's toString becomes the name. For example, a distinct
			// aggregate with single-line arguments a and b gives NAME(DISTINCT a,b), with no space
			// after the comma.
			SQLPrettyPrintQueryFormatter tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
			tmpFormatter.addText(aggrSubType.toString());
			tmpFormatter.addText("(");
			if (node.isDistinct()) {
				tmpFormatter.addText("DISTINCT");
				tmpFormatter.addSpace();
			}

			for (int i = 0; i < nChildren; i++) {
				if (i > 0)
					tmpFormatter.addText(",");
				// Single-line arguments are appended as plain strings. A multi-line simple or
				// searched CASE argument is added as a whole block at the current total
				// indentation, while any other multi-line argument continues on the current line.
				if (argValues[i].getNumberOfLines() == 1) {
					tmpFormatter.addText(argValues[i].toString());
				}
				else
				{
					if (node.getChild(i).getNodeType() == SQLNodeTypeEnum.SQLSIMPLECASE
							|| node.getChild(i).getNodeType() == SQLNodeTypeEnum.SQLSEARCHEDCASE) 
					{
						tmpFormatter.getTextBlock().addText(tmpFormatter.getTotalIndentation(), argValues[i]);	
					}
					else
					{
						tmpFormatter.addTextButAppendFirstLine(argValues[i]);
					}
				}
			}
			tmpFormatter.addText(")");
			this.addTextButAppendFirstLine(tmpFormatter.textBlock);
		}

		if (window != null) {
			// Visited on this formatter rather than a copy, so the OVER text follows the aggregate
			// in the same block.
			window.accept(this, capabilities);
		}
	}

	@Override
	public void visit(final SQLBetween node, final IDataSourceCapabilities capabilities) {
		// Children are formatted separately and merged by the node's own pattern, then the
		// result's first line joins this formatter's last line. This visit does not consult the
		// layout map, unlike the Coalesce, In and Function visits.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLCast node, final IDataSourceCapabilities capabilities) {
		String pattern = node.getPattern(capabilities);

		// Five fixed slots hold the operand, the SQL type text, the precision, the scale, and the
		// format plus error policy text. Slots that stay null reach refinePattern, which fits the
		// pattern to the arguments actually present.
		SQLQueryText[] argValues = new SQLQueryText[5];
		SQLPrettyPrintQueryFormatter tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
		((SQLQueryNode)node.getChild(0)).accept(tmpFormatter, capabilities);
		argValues[0] = tmpFormatter.getTextBlock();

		SQLQueryText arg1 = factory.getSqlQueryText();
		arg1.appendString(node.getDataType().getSQLText());
		argValues[1] = arg1;
		// Some types have precision, but no precision value set.  In this case a value of 0 is passed to
		// fill in the missing precision value.
		int precision = 0;
		boolean hasPrecisionValue = true;
		// An interval type without leading precision leaves slot 2 null instead of writing 0. Any
		// other type without precision still gets 0, and an interval with leading precision 4
		// gives the text 4.
		if (node.getDataType().isInterval()) {
			if (((IntervalType) node.getDataType()).hasLeadingPrecision()) {
				precision = ((IntervalType) node.getDataType()).getLeadingPrecision();
			} else {
				hasPrecisionValue = false;
			}
		} else {
			if (node.getDataType().hasPrecision()) {
				precision = node.getDataType().getPrecision();
			}
		}
		if (hasPrecisionValue) {
			SQLQueryText arg2 = factory.getSqlQueryText();
			arg2.appendString(new Integer(precision).toString());
			argValues[2] = arg2;
		}
		// Scale
		int scale = 0;
		// Slot 3 is always filled. A type with precision 10 and no scale gives the slots 10 and 0.
		if (node.getDataType().hasScale()) {
			scale = node.getDataType().getScale();
		}
		SQLQueryText arg3 = factory.getSqlQueryText();
		arg3.appendString(Integer.toString(scale));
		argValues[3] = arg3;

		IXQEQueryNode sqlFormatNode = node.getFirstChildByType(SQLNodeTypeEnum.SQLFORMAT);
		if (sqlFormatNode != null) {
			// The format child is formatted in its own copy, and that block becomes slot 4.
			tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
			((SQLFormat)sqlFormatNode).accept(tmpFormatter, capabilities);
			argValues[4] = tmpFormatter.getTextBlock();
		}

		if (node.hasOnErrorPolicyBeenSet()) {
			SQLQueryText sqlFormatText =  argValues[4];
			SQLQueryText errorText;
			// With no format text the error clause becomes slot 4 on its own; otherwise it is
			// added after the format text and a space, so format text F with the ERROR policy
			// gives F ERROR ON ERROR. Any policy other than ERROR writes NULL ON ERROR.
			if (sqlFormatText == null) {
				// create the sqlFormatText
				errorText = new SQLQueryTextFactory(false).getSqlQueryText();
			} else {
				// append to it.
				errorText = sqlFormatText;
				errorText.appendString(" ");
			}
			if (node.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR) {
				errorText.appendString("ERROR ON ERROR");
			} else {
				errorText.appendString("NULL ON ERROR");
			}
			argValues[4] = errorText;
		}

		// Unlike aggregates and functions, the cast pattern is refined without a lookup in the
		// layout map.
		pattern = SQLAbstractFunction.refinePattern(pattern, argValues);
		SQLQueryText formattedText = formatPattern(pattern, argValues);

		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLCoalesce node, final IDataSourceCapabilities capabilities) {
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);

		// Only a pattern exactly equal to the COALESCE key gets the multi-line variant.
		String format = getFormattedPattern(pattern);
		SQLQueryText formattedText = formatPattern(format, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLComparison node, final IDataSourceCapabilities capabilities)
	{
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);

		// Without a pattern the children are written back to back with nothing between them, each
		// first line joined to the current last line.
		if (null == pattern) {
			for (SQLQueryText argValue : argValues) {
				this.addTextButAppendFirstLine(argValue);
			}
		} else {
			SQLQueryText formattedText = formatPattern(pattern, argValues);
			this.addTextButAppendFirstLine(formattedText);
		}
	}

	//	DISTINCT
	@Override
	public void visit(final SQLDistinct node, final IDataSourceCapabilities capabilities) {
		// SELECT is written here only if no enclosing visit has written it. DISTINCT and its
		// spaces follow, and the child is visited on this formatter, so a Project or GroupBy child
		// sees the flag set and continues after SELECT DISTINCT without writing SELECT again.
		if (selectKeywordIsAlreadyGenerated() == false){
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			this.addSelectKeyword(aDBHint);
		}
		this.addSpace();
		this.addText(DISTINCT);
		this.addSpace();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
	}

	@Override
	public void visit(final SQLExists node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLExtract node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLFilter node, final IDataSourceCapabilities capabilities) {
		// Child 0 is the source and is written first; child 1 is the condition. For
		// Filter(Filter(T, c1), c2), the inner visit writes WHERE and c1, and the outer visit then
		// adds a space, AND, and c2 on a new line.
		SQLQueryNode firstChild = (SQLQueryNode) node.getChild(0);
		firstChild.accept(this, capabilities);
		this.addSpace();
		// a nested filter already wrote WHERE, so further conditions are joined with AND
		if (firstChild.getType() == SQLNodeTypeEnum.SQLFILTER) {
			this.addText("AND");
		} else {
			// The WHERE line is written one node level further out than the current level, and the
			// level is then restored for the condition that follows.
			this.decreaseCurrentNodeIndentationLevel();
			this.addNewLineAndIndentation();
			this.addText("WHERE");
			this.addSpace();
			this.increaseCurrentNodeIndentationLevel();
		}
		this.addNewLineAndIndentation();
		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
	}

	/**
	 * build SQLQueryText entries out of any non standard SQL functions and
	 * special cases handlers
	 */
	@Override
	public void visit(final SQLFunction node, IDataSourceCapabilities capabilities) {
		String pattern = null;
		
		// With null capabilities no pattern is fetched, and the function falls through to the
		// name-and-arguments path below.
		if (capabilities != null)
		{
			pattern = node.getPattern(capabilities);
		}
		
		int nArgs = node.getNumberChildren();

		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		if (pattern != null) {
			// Here refinePattern runs before the map lookup, the reverse of the Aggregate visit,
			// so a map key must match the already refined pattern.
			String format = getFormattedPattern(SQLAbstractFunction.refinePattern(pattern, argValues));
			//something like: sum(%s)
			SQLQueryText output = formatPattern(format, argValues);
			this.addTextButAppendFirstLine(output);
		}

		else
		{
			// If node is DBOnly, generate its functionName part by part
			// instead of through the identifier.
			if (node.isDBOnly()) {
				SQLIdentifier id = node;
				// For a name with neither schema nor catalog, each leading part is delimited and
				// followed by a dot, while the last part is written undelimited. Parts a, b, f
				// give delimited a, a dot, delimited b, a dot, and then f.
				if ((id.getSchemaName() == null) && (id.getCatalogName() == null)) {
					String[] parts = node.parseFunctionName(node.getFunctionName());

					for (int length = parts.length; length > 1; length--) {
						StringBuilder builder = new StringBuilder();
						node.delimitName(capabilities, builder, parts[parts.length - length]);
						this.addText(builder.toString());

						this.addText(".");
					}

					String functionName = parts[(parts.length - 1)];
					this.addText(functionName);
				} else {
					// Because id has the static type SQLIdentifier, this call goes to the
					// SQLIdentifier overload of visit, which writes the qualified name.
					this.visit(id, capabilities);
				}
			} else {
				String functionName = node.getFunctionName();
				this.addText(functionName);
			}
			this.addText("(");

			// Arguments are separated by a comma and a space, and each argument's first line
			// continues the current line.
			for (int i = 0; i < nArgs; i++) {
				if (i > 0) {
					this.addText(", ");
				}
				this.addTextButAppendFirstLine(argValues[i]);
			}

			this.addText(")");
		}
	}

	/**
	 * Writes the select list (child 1) before the FROM clause (child 0), then
	 * the optional group by list, having clause and window list.
	 */
	@Override
	public void visit(final SQLGroupBy node, final IDataSourceCapabilities capabilities) {

		if (selectKeywordIsAlreadyGenerated() == false){
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			this.addSelectKeyword(aDBHint);
		}
		// The select list goes on a new line one level in from SELECT. FROM is then written back
		// at the outer level, with its source one level in.
		this.increaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();
		
		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		this.decreaseCurrentNodeIndentationLevel();
		
		this.addNewLineAndIndentation();
		this.addText("FROM");
		this.increaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();

		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		
		this.decreaseCurrentNodeIndentationLevel();
		
		// The group by, having and window clauses are appended in that fixed order after the FROM
		// source, each visited on this formatter, and each one only if the node has it.
		SQLGroupByList groupByList = node.getGroupByList();
		if (groupByList != null) {
			groupByList.accept(this, capabilities);
		}

		SQLHaving havingClause = node.getHavingClause();
		if (havingClause != null) {
			havingClause.accept(this, capabilities);
		}

		SQLWindowList windowList = node.getWindowList();
		if (windowList != null) {
			windowList.accept(this, capabilities);
		}
	}

	@Override
	public void visit(final SQLIn node, final IDataSourceCapabilities capabilities) {
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		// The map supplies a layout variant for the IN sub query key. Any other IN pattern is
		// merged as returned by the node.
		String format = getFormattedPattern(pattern);
		SQLQueryText formattedText = formatPattern(format, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLIsDistinctFrom node, final IDataSourceCapabilities capabilities) {

		// A predicate directly under a logical node is bracketed, so a IS DISTINCT FROM b becomes
		// (a IS DISTINCT FROM b) when it is combined with other conditions.
		boolean parentIsLogicalOperator = node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL;

		if (parentIsLogicalOperator)
		{
			this.addText("(");
		}

		SQLQueryText[] argValues = dumpChildren(node, capabilities);

		String pattern = node.getPattern(capabilities);

		SQLQueryText formattedText = formatPattern(pattern, argValues);

		this.addTextButAppendFirstLine(formattedText);

		if (parentIsLogicalOperator)
		{
			this.addText(")");
		}
	}

	@Override
	public void visit(final SQLIsNull node, final IDataSourceCapabilities capabilities) {
		SQLQueryText[] argValues = dumpChildren(node, capabilities);

		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);

		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLJoin node, final IDataSourceCapabilities capabilities) {

		// Every join is bracketed when joins.Bracket is true. Otherwise only joins that carry the
		// bracketInnerJoin property are bracketed, and only when joins.BracketInner is set.
		boolean encloseJoinInBrackets = capabilities.getBooleanValue(
				"joins.Bracket",
				false);

		if (!encloseJoinInBrackets)
		{
			// joins marked with the bracketInnerJoin property are bracketed
			// when the data source asks for bracketed inner joins

			if (node.getPropertyValue("bracketInnerJoin") != null)
			{
				encloseJoinInBrackets = capabilities.getBooleanValue("joins.BracketInner");
			}
		}

		if (encloseJoinInBrackets==true)
		{
			this.addText("(");
		}

		// The children are finished blocks before either the join pattern or the nesting pattern
		// is applied, so both work on formatted text.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);

		String pattern = node.getPattern(capabilities);

		SQLQueryText formattedText = buildFormattedPatternForJoin(pattern, argValues, node.getJoinLevel());

		// A join that is the right child of its parent is wrapped in the RightNested pattern, if any.
		if((node.getParent().getType() == SQLNodeTypeEnum.SQLJOIN)
				&& (node.getParent().getChild(1) == node)){
			String rightNestedPattern = capabilities.getStringValue("joins.RightNested", null);
			if (rightNestedPattern != null) {
				SQLQueryText[] newArgValues = new SQLQueryText[1];
				newArgValues[0] = formattedText;
				formattedText = formatPattern(rightNestedPattern, newArgValues);
			}
		}

		this.addTextButAppendFirstLine(formattedText);

		if (encloseJoinInBrackets==true)
		{
			this.addText(")");
		}
	}

	@Override
	public void visit(final SQLLateral node, final IDataSourceCapabilities capabilities) {
		this.addText("LATERAL");
		this.addSpace();
		// The block level rises before the opening parenthesis and falls only after the closing
		// one, so both the sub query and the line holding ) sit at the raised level; AS then
		// follows on that line.
		this.increaseCurrentBlockIndentationLevel();
		this.addText("(");
		this.addNewLineAndIndentation();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		this.addNewLineAndIndentation();
		this.addText(")");
		this.decreaseCurrentBlockIndentationLevel();
		this.addAsKeyword();
	}

	@Override
	public void visit(final SQLLike node, final IDataSourceCapabilities capabilities) {
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);

		// refinePattern sees the raw pattern, including any null slots from null-argument
		// children; the layout map is not used for LIKE.
		pattern = SQLAbstractFunction.refinePattern(pattern, argValues);

		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLLogical node, final IDataSourceCapabilities capabilities) {

		String pattern = node.getPattern(capabilities);

		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		
		SQLQueryText formattedText;

		String fName = node.getFunctionName();
		if (node.getSubType() == SQLLogical.SubType.OR) {
			IXQEQueryNode parent = node.getParent();

			// An OR directly inside an AND has its whole merged text wrapped in parentheses. This
			// keeps a AND (b OR c) from reading as (a AND b) OR c, because SQL binds AND tighter
			// than OR.
			if ((parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) && (((SQLLogical) parent).getSubType() == SQLLogical.SubType.AND)) 
				{
					formattedText = buildFormattedPatternForLogicalOperator(pattern, argValues);
					formattedText.prependString("(");
					formattedText.appendString(")");
				} else {
					formattedText = buildFormattedPatternForLogicalOperator(pattern, argValues);
				}
		} else if (node.getSubType() == SQLLogical.SubType.AND) {
			formattedText = buildFormattedPatternForLogicalOperator(pattern, argValues);
		} else if (node.getSubType() == SQLLogical.SubType.NOT) {
			// NOT takes its own path, which writes the operator name in front of a bracketed
			// argument.
			formattedText = buildFormattedPatternForLogicalNOTOperator(pattern, argValues, fName);
		} else {
			// Any other logical subtype is merged with its own pattern and without the layout map.
			formattedText = formatPattern(pattern, argValues);
		}
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLNativeSql node, final IDataSourceCapabilities capabilities) {

		String sqlString = node.getSqlString();
		// Default is true
		String flag = capabilities.getStringValue("UseNativeSQLSyntax", "true");
		if (flag != null && !flag.equals("false")) {
			if (node.isPassThrough()) {
				this.addNativePassThroughSQL("{{" + sqlString + "}}");
			} else {
				this.addNativePassThroughSQL("{" + sqlString + "}");
			}
		} else {
			// Write out the native SQL without the surrounding braces.
			this.addNativePassThroughSQL(sqlString);
		}
	}
	
	@Override
	public void visit(final SQLNullIf node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLOverlaps node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}
	
	@Override
	public void visit(final SQLPeriodPredicate node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLProduct node, final IDataSourceCapabilities capabilities) {
		// Each item after the first begins on a new line, with the comma left at the end of the
		// previous line. Three sources give T1 and a comma, then T2 and a comma, then T3, each on
		// its own line.
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) {
				this.addText(", ");
				this.addNewLineAndIndentation();
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
	}
	
	/**
	 * 0 - node to select from. 1 - aValueList. [2] - optional further child
	 */
	@Override
	public void visit(final SQLProject node, final IDataSourceCapabilities capabilities) {
		// SELECT and the select list in child 1 are written first, and the FROM source in child 0
		// comes after them.
		if (selectKeywordIsAlreadyGenerated() == false){
			String aDBHint = getDBHintFromSQLRangeVarProperty(node);
			this.addSelectKeyword(aDBHint);
		}
		this.increaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();
		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);  // 1 - aValueList

		this.decreaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();
		this.addText("FROM");
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		this.increaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();
		child.accept(this, capabilities); // 0 - from clause
		// When the source is a summary filter, the node level stays raised after it, so an
		// optional third child and any text the caller adds stay one level in.
		if (child.getType() != SQLNodeTypeEnum.SQLSUMMARYFILTER) {
			this.decreaseCurrentNodeIndentationLevel();
		}
		// An optional third child is visited on this formatter right after the FROM source.
		if (node.getNumberChildren() > 2) {
			((SQLQueryNode)node.getChild(2)).accept(this, capabilities);
		}

	}

	@Override
	public void visit(final SQLQuantifier node, final IDataSourceCapabilities capabilities) {

		SQLQueryText[] argValues = dumpChildren(node, capabilities);

		// The subtype's enum name is written, then the first child's block is added by the text
		// block's own one-argument addText rather than by addTextBlock, so no total indentation is
		// passed.
		this.addText(node.getSubType().name());
		this.textBlock.addText(argValues[0]);
	}

	/**
	 * This can happen for any query. Top level, sub-query, CTE, UDT
	 */
	@Override
	public void visit(final SQLQueryBlock node, final IDataSourceCapabilities capabilities) {

		IXQEQueryNode parent = node.getParent();

		int parentType = parent.getType();

		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		
		int childType = child.getType();
		/*
		 * If the parent is the WITH clause and the with clause governor is set,
		 * only the child is written, so that the WITH keyword is not repeated
		 */
		if (parentType == SQLNodeTypeEnum.SQLWITH && getWithClauseGovernor()) {
			child.accept(this, capabilities);
			return;
		}

		// A block that wraps a base relation writes the relation and then its own delimited name
		// as a correlation name, for example SALES S. Directly under a table sample node only the
		// relation is written.
		if (childType == SQLNodeTypeEnum.SQLRELATION) {
			child.accept(this, capabilities);
			
			if (parent.getType() != SQLNodeTypeEnum.SQLTABLESAMPLE) {
				this.addSpace();
				StringBuilder tableName = new StringBuilder();
				SQLIdentifier.delimitName(tableName, node.getName(), capabilities.getTableDelimiter(), forPlanning());
				this.addText(tableName.toString());
			}
			
			return;
		}

		// handle the lateral keyword here for the query blocks
		if (node.isLateralDerivedTable() && childType != SQLNodeTypeEnum.SQLTABLEFUNCTION) {
			// The block level raised here is lowered again after the body, before the closing
			// parenthesis is written.
			this.addText("LATERAL");
			this.addSpace();
			this.increaseCurrentBlockIndentationLevel();
		}
		
		// A named block is a derived table: its body is wrapped in parentheses, each on its own
		// line, unless the child is a table function.
		if (node.getName() != null && childType != SQLNodeTypeEnum.SQLTABLEFUNCTION){
			this.addText("(");
			this.addNewLineAndIndentation();
		}
		
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		
		if (node.getName() != null) {
			if (node.isLateralDerivedTable() && childType != SQLNodeTypeEnum.SQLTABLEFUNCTION){
				this.decreaseCurrentBlockIndentationLevel();
			}
			if (childType != SQLNodeTypeEnum.SQLTABLEFUNCTION){
				this.addNewLineAndIndentation();
				this.addText(")");		
			}
			// After the body come the delimited name and an optional derived column list, for
			// example ) DT(C1, C2). A column's SQL type follows its name when the types list holds
			// a non-null entry at that position.
			this.addSpace();

			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, node.getName(), capabilities.getTableDelimiter(), forPlanning());

			this.addText(tableName.toString());
			List<String> nameList = node.getDerivedColumnList();
			List<IDataType> types = node.getDerivedColumnTypes();
			if ((nameList != null) && (nameList.size() > 0)) {
				this.addText("(");
				for (int i = 0; i < nameList.size(); i++) {
					if (i > 0) {
						this.addText(", ");
					}
					StringBuilder columnName = new StringBuilder();
					SQLIdentifier.delimitName(columnName, nameList.get(i), capabilities.getColumnDelimiter(), forPlanning());

					this.addText(columnName.toString());
					if (types != null) {
						if (types.get(i) != null){
							this.addSpace();
							this.addText(types.get(i).getSQLText());
						}
					}
				}
				this.addText(")");
			}
		} 

		// cursor options are added for foreign blocks when native SQL is generated,
		// unless the child is pass-through native SQL
		if (node.isForeign() 
				&& "true".equals(builderProps.get("nativeSQL")) 
				&& ((node.getChild(0).getType() != SQLNodeTypeEnum.SQLNATIVESQL)
						|| node.getChild(0).getBooleanPropertyValue("passthrough")==null
						||!node.getChild(0).getBooleanPropertyValue("passthrough"))
						&& node.getChild(0).getType() != SQLNodeTypeEnum.SQLCALL){
			// Cursor options from general.cursorOptions are appended after a space, and only when
			// the value is non-empty.
			String cursorOptions = capabilities.getStringValue("general.cursorOptions", null);
			if (cursorOptions != null && !cursorOptions.isEmpty()){
				this.addSpaceAndText(cursorOptions);
			}
		}
	}

	@Override
	public void visit(final SQLRangeVar node, final IDataSourceCapabilities capabilities) {

		super.visit(node, capabilities);
		
	}

	/**
	 * Based on the text block we have collected for the query block we associated with 
	 * this relation, we either create a derived table or expand out the reference to be 
	 * sub query
	 * 
	 */
	@Override
	public void visit(final SQLRelation node, final IDataSourceCapabilities capabilities) {

		// Outside planning mode the superclass writes the relation reference unchanged.
		if (!forPlanning()) {
			super.visit(node, capabilities);
			return;
		}
		
		SQLQueryText commonTableSQL = null;
		IXQEQueryNode parent = node.getParent();

		// A relation directly under a range variable does not look for a common table. Any other
		// relation takes the stored text of the first entry of the nearest enclosing WITH whose
		// name equals its own, whether that entry is a range variable or a named query block.
		if (parent.getType() != SQLNodeTypeEnum.SQLRANGEVAR) {
			IXQEQueryNode sqlWith = node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
			
			if (sqlWith != null) {
				// If there is a WITH in the ancestor chain, search it for the common table
				for (int i = 0; i < sqlWith.getNumberChildren(); i++) {
					IXQEQueryNode commonTable = sqlWith.getChild(i);
	
					if (commonTable.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
						if (((SQLRangeVar) commonTable).getName().equals(node.getName())) {
							commonTableSQL = ((SQLRangeVar) commonTable).getSQLQueryText();
							break;
						}
					} else if (commonTable.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
						String name = ((SQLQueryBlock) commonTable).getName();
						if (name != null && name.equals(node.getName())) {
							commonTableSQL = ((SQLQueryBlock) commonTable).getSQLQueryText();
							break;
						}
					}
				}
			}
		}

		// The stored text is inlined only while the governor is off, which is the case inside
		// generateDerivedTableSyntax, where each entry's text is stored first. A copy is added
		// because more than one relation can refer to the same common table.
		boolean doDerivedTable = ((getWithClauseGovernor() == false) && (commonTableSQL != null));
		
		if (doDerivedTable) {
            this.addTextButAppendFirstLine(commonTableSQL.copy());
        } else {
            super.visit(node, capabilities);
        }
	}

	@Override
	public void visit(final SQLSearchedCase node, final IDataSourceCapabilities capabilities) {
		// Parent types in this list keep the CASE inline. Any other parent pushes it one node
		// level in behind two new lines, and that extra level is removed again after END.
		int[] types = {
				SQLNodeTypeEnum.SQLGROUPBYLIST,
				SQLNodeTypeEnum.SQLSORTKEYLIST,
				SQLNodeTypeEnum.SQLALIAS,
				SQLNodeTypeEnum.SQLVALUELIST,
				SQLNodeTypeEnum.SQLFILTER,
				SQLNodeTypeEnum.SQLPARTITION,
				SQLNodeTypeEnum.SQLSORTKEY,
				SQLNodeTypeEnum.SQLLOGICAL,
				SQLNodeTypeEnum.SQLWHEN,
				SQLNodeTypeEnum.SQLIN,
				SQLNodeTypeEnum.SQLVALUEEXPRESSION,
				SQLNodeTypeEnum.SQLCOMPARISON,
				SQLNodeTypeEnum.SQLISNULL
		};

		IXQEQueryNode parent = node.getParent();

		if (!parent.isOfTypes(types)) {
			this.increaseCurrentNodeIndentationLevel();
			this.addNewLineAndIndentation();
			this.addNewLineAndIndentation();
		}

		this.addCaseKeyword();
		this.increaseCurrentNodeIndentationLevel();
		// Child 0 is a list of WHEN nodes visited one after another at one extra level; child 1,
		// when present, is the ELSE result.
		SQLValueList vList = (SQLValueList) node.getChild(0);
		for (int i = 0; i < vList.getNumberChildren(); i++) {
			((SQLQueryNode)vList.getChild(i)).accept(this, capabilities);
		}
		if (node.getNumberChildren() > 1) {
			this.addElseKeyword();
			((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		}
		this.decreaseCurrentNodeIndentationLevel();
		this.addEndKeyword();
		if (!node.isParentOfTypes(types)) {
			this.decreaseCurrentNodeIndentationLevel();
		}  
	}

	@Override
	public void visit(final SQLSelect node, final IDataSourceCapabilities capabilities) {
		// Unlike Project, GroupBy and Distinct, this visit writes SELECT without checking the
		// flag.
		String aDBHint = getDBHintFromSQLRangeVarProperty(node);
		this.addSelectKeyword(aDBHint);
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
	}

	@Override
	public void visit(final SQLSetOperator node, final IDataSourceCapabilities capabilities) {

		// This handles UNION and also UNION ALL
		String pattern = node.getPattern(capabilities);
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		
		// Now, before we format the patern based on the operator , see if we need a special
		// layout when using brackets. 

		IXQEQueryNode parent = node.getParent();
		Boolean isNestedSetOperatorNode = false;
		// A set operator that is the right child of a parent set operator with equal or lower
		// precedence is bracketed. The exception is UNION under UNION, since A UNION (B UNION C)
		// equals (A UNION B) UNION C; UNION ALL under UNION ALL is still bracketed.
		if (parent.getType() == SQLNodeTypeEnum.SQLSETOPERATOR &&
				node.getSubType().precedence() >= ((SQLSetOperator)parent).getSubType().precedence() &&
				parent.getChild(1).equals(node)){
			if(node.getSubType() != SQLSetOperator.SubType.UNION ||
				((SQLSetOperator)parent).getSubType() != SQLSetOperator.SubType.UNION ) {
				isNestedSetOperatorNode = true;
				addText("(");
				this.addNewLineAndIndentation();
			}
		}

		// The merged text comes from the node's pattern, possibly remapped, applied to the whole
		// argument array.
		SQLQueryText formattedText = buildFormattedPatternForSetOperator(pattern, argValues, node.getNestedLevel());

		SQLQueryText[] twoArgs = new SQLQueryText[2];
		twoArgs[0] = argValues[0];
		SQLQueryText sofar = null;
		for (int i = 1; i < argValues.length; i++)
		{
			twoArgs[1] = argValues[i];
			sofar = formattedText;
			twoArgs[0] = sofar;
		}

		this.addTextButAppendFirstLine(sofar);

		// The closing bracket goes on its own line, matching the new line written after the
		// opening one.
		if (isNestedSetOperatorNode) {
			this.addNewLineAndIndentation();
			addText(")");
		}
	}
	
	@Override
	public void visit(final SQLSimilar node, final IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(final SQLSimpleCase node, final IDataSourceCapabilities capabilities) {
		// The layout rules match the searched CASE, except that the operand in child 0 is written
		// right after CASE, before the WHEN list in child 1 and an optional ELSE in child 2.
		int[] types = {
				SQLNodeTypeEnum.SQLGROUPBYLIST,
				SQLNodeTypeEnum.SQLSORTKEYLIST,
				SQLNodeTypeEnum.SQLALIAS,
			    SQLNodeTypeEnum.SQLVALUELIST,
				SQLNodeTypeEnum.SQLFILTER,
				SQLNodeTypeEnum.SQLPARTITION,
				SQLNodeTypeEnum.SQLSORTKEY,
				SQLNodeTypeEnum.SQLLOGICAL,
				SQLNodeTypeEnum.SQLWHEN,
				SQLNodeTypeEnum.SQLIN,
				SQLNodeTypeEnum.SQLVALUEEXPRESSION,
				SQLNodeTypeEnum.SQLCOMPARISON,
				SQLNodeTypeEnum.SQLISNULL
		};

		IXQEQueryNode parent = node.getParent();

		if (!parent.isOfTypes(types)) {
			this.increaseCurrentNodeIndentationLevel();
			this.addNewLineAndIndentation();
			this.addNewLineAndIndentation();
		}
		
		this.addCaseKeyword();
		
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		
		this.increaseCurrentNodeIndentationLevel();
		SQLValueList vList = (SQLValueList) node.getChild(1);
		for (int i = 0; i < vList.getNumberChildren(); i++) {
			((SQLQueryNode)vList.getChild(i)).accept(this, capabilities);
		}
		if (node.getNumberChildren() > 2) {
			this.addElseKeyword();
			
			((SQLQueryNode)node.getChild(2)).accept(this, capabilities);
		}
		
		this.decreaseCurrentNodeIndentationLevel();
		this.addEndKeyword();
		if (!node.isParentOfTypes(types)) {

			this.decreaseCurrentNodeIndentationLevel();
		}  
	}

	@Override
	public void visit(final SQLSort node, final IDataSourceCapabilities capabilities) {
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		// The sorted query in child 0 is written first. The clause keyword from the node's pattern
		// follows on a new line, and the sort keys are children 1 onward, separated by a comma and
		// a space.
		this.addText(" ");

		// the sort clause starts at indentation level 0 unless it belongs to a named query block
		IXQEQueryNode parent = node.getParent();

		// For a sort that is neither directly under a range variable nor under a named query
		// block, the node level is reset to zero, so the clause starts at the block's own
		// indentation. Under those two parents the current level is kept.
		if ((parent.getType() != SQLNodeTypeEnum.SQLRANGEVAR)
				&& ((parent.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK) || (((SQLQueryBlock) parent).getName() == null))) {
			this.setCurrentNodeIndentationLevel(0);
		}
		this.addNewLineAndIndentation();

		this.addText(node.getPattern(capabilities));

		this.addText(" ");
		this.increaseCurrentNodeIndentationLevel();
		for (int i = 1; i < node.getNumberChildren(); i++) {
			if (i > 1)
				this.addText(", ");
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}

		this.decreaseCurrentNodeIndentationLevel();
	}

	@Override
	public void visit(final SQLSortKeyList node, final IDataSourceCapabilities capabilities) {
		// Each key starts on a new line, and the comma stays at the end of the previous key's
		// line.
		for (int i = 0; i < ((SQLQueryNode)node).getNumberChildren(); i++) {
			if (i > 0) {
				this.addText(", ");
			}
			
			this.addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
	}
	
	@Override
	public void visit(final SQLSparqlQuery node, final IDataSourceCapabilities capabilities) {
		// An optional database name and a dot come before SPARQL(. The query text is appended to
		// that same line and flagged as native, and the closing parenthesis goes on its own line.
		String dbName = node.getDatabaseName();
		if (dbName != null) {
			addText(dbName);
			addText(".");
		}
		 
		addText("SPARQL(");
		this.increaseCurrentBlockIndentationLevel();
		this.addNativePassThroughSQL(node.getQuery());
		this.decreaseCurrentBlockIndentationLevel();
		this.addNewLineAndIndentation();
		addText(")");
	}

	/**
	 * Writes the sub query, in parentheses unless the parent already supplies them.
	 */
	@Override
	public void visit(final SQLSubQuery node, final IDataSourceCapabilities capabilities) {
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		boolean needParenthesis = true;
		
		IXQEQueryNode parent = node.getParent();
		
		// Under an IN parent the IN pattern already brackets the sub query. Elsewhere an opening
		// parenthesis and a new line open it, and addCloseParenthesis closes it after the child.
		if (parent.getType() == SQLNodeTypeEnum.SQLIN) {
			needParenthesis = false;
		}

		if (needParenthesis) {
			this.addOpenParenthesis();
			this.addNewLineAndIndentation();
		}
		
		child.accept(this, capabilities);
		
		if (needParenthesis) {
			this.addCloseParenthesis();
		}
	}

	@Override
	public void visit(final SQLTableFunction node, final IDataSourceCapabilities capabilities) {
		
		// For CURSOR, the function name is followed by every formatted argument, comma separated,
		// inside parentheses.
		if (node.getSubType() == SQLTableFunction.SubType.CURSOR) {
			SQLQueryText[] argValues = dumpChildren(node, capabilities);
			
			this.addText(node.getFunctionName());
			this.addText("(");
			for (int i = 0; i < argValues.length; i++)
			{
				if (i > 0)
				{
					this.addText(", ");
				}
				this.addTextButAppendFirstLine(argValues[i]);
			}
			this.addText(")");
		} else {
			// For UNNEST, arguments are children 1 onward. Child 0's text is written after the
			// closing parenthesis unless it begins with WITHOUT, in which case it is dropped.
			// Every other subtype is left to the superclass.
			if (node.getSubType() == SQLTableFunction.SubType.UNNEST){
				SQLQueryText[] argValues = dumpChildren(node, capabilities);
				
				this.addText("UNNEST");
				
				this.addText("(");
				
				for (int i = 1; i < argValues.length; i++)
				{
					if (i > 1)
					{
						this.addText(", ");
					}
					this.addTextButAppendFirstLine(argValues[i]);
				}
				
				this.addText(")");
				
				if(!argValues[0].toString().startsWith("WITHOUT")){
					this.addSpace();
					this.addTextButAppendFirstLine(argValues[0]);
				}
				
			} else {
				super.visit(node, capabilities);
			}
		}
	}

	@Override
	public void visit(final SQLTrim node, IDataSourceCapabilities capabilities) {
		// Same separate formatting and pattern merge as the Between visit.
		SQLQueryText[] argValues = dumpChildren(node, capabilities);

		String pattern = node.getPattern(capabilities);
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	private void addValueExpression(SQLValueExpression node, IDataSourceCapabilities capabilities) {
		SQLQueryText[] argValues = dumpChildren(node, capabilities);
		String pattern = node.getPattern(capabilities);
		// an expression the data source cannot express inside a database function is reported as an error
		if (pattern == null && node.getAncestorOfType(SQLNodeTypeEnum.SQLFUNCTION) != null) {
			SQLFunction functionNode = (SQLFunction) node.getAncestorOfType(SQLNodeTypeEnum.SQLFUNCTION);
			IDataSourceCapabilities generalcapabilities = SQLCapabilities.getInstance();
			// The message is built after the node's pattern property is removed, from the pattern
			// that the general SQLCapabilities give, so it shows the expression as generic SQL
			// together with the enclosing function's name.
			node.removeProperty("pattern");
			pattern = node.getPattern(generalcapabilities);
			throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedExpressionInDBFunction, formatPattern(pattern, argValues), functionNode.getFunctionName());
		}
		SQLQueryText formattedText = formatPattern(pattern, argValues);
		this.addTextButAppendFirstLine(formattedText);
	}

	@Override
	public void visit(SQLValueExpression node, IDataSourceCapabilities capabilities) {
		IXQEQueryNode parent = node.getParent();
		// A nested expression is bracketed when its precedence is at least its parent's. Two
		// nested operators of the same subtype have equal precedence and so are bracketed, unless
		// both are concatenations, which are left unbracketed as a || b || c.
		if (parent.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION  &&
				node.getSubType().precedence() >= ((SQLValueExpression)parent).getSubType().precedence() &&
				(node.getSubType() != SQLValueExpression.SubType.CONCATENATE ||
				((SQLValueExpression)parent).getSubType() != SQLValueExpression.SubType.CONCATENATE)){
			this.addText("(");
			addValueExpression(node, capabilities);
			this.addText(")");
		} else {
			addValueExpression(node, capabilities);
		}
	}

	@Override
	public void visit(final SQLValueList node, final IDataSourceCapabilities capabilities) {
		// Items are separated by a comma, each after the first on a new line. The alias at
		// position i is written after AS when supports.columnAliasing is on and the alias list has
		// a non-null entry at that position.
		List<SQLAlias> aliasList = node.getAliasList();
		for (int i = 0; i < ((SQLQueryNode) node).getNumberChildren(); i++) {
			if (i > 0) {
				this.addText(", ");
				this.addNewLineAndIndentation();
			}
			SQLQueryNode child = (SQLQueryNode) node.getChild(i);

			child.accept(this, capabilities);
			
			if (capabilities.getBooleanValue("supports.columnAliasing") 
					&& (aliasList != null)  
					&& (aliasList.size() >= i+1) 
					&& (aliasList.get(i) != null)) {
				
				this.addAliasKeyword(capabilities);
				StringBuilder aliasName = new StringBuilder();
				SQLIdentifier.delimitName(aliasName, aliasList.get(i).getName(), capabilities.getColumnDelimiter(), forPlanning());
				this.addText(aliasName.toString());
			}
		}	

		// Clearing the flag after the list lets the next query block formatted by this formatter
		// write its own SELECT.
		setSelectKeywordIsAlreadyGenerated(false);
	}

	@Override
	public void visit(final SQLWhen node, final IDataSourceCapabilities capabilities) {
		this.addWhenKeyword();
		// The condition and the result are each formatted in a copy so their line counts can be
		// checked before anything is laid out.
		SQLPrettyPrintQueryFormatter tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
		((SQLQueryNode)node.getChild(0)).accept(tmpFormatter, capabilities);
		SQLQueryText whenBlock = tmpFormatter.getTextBlock();
		// A multi-line condition is added as a block one level in; a single-line condition
		// continues the WHEN line.
		if (whenBlock.getNumberOfLines() > 1) { 
			this.increaseCurrentNodeIndentationLevel();
			this.addTextBlock(whenBlock);
			this.decreaseCurrentNodeIndentationLevel();
		} else {
			this.addTextButAppendFirstLine(whenBlock);
		}

		tmpFormatter = new SQLPrettyPrintQueryFormatter(this);
		((SQLQueryNode)node.getChild(1)).accept(tmpFormatter, capabilities);
		SQLQueryText thenBlock = tmpFormatter.getTextBlock();
		
		// A single-line condition and a single-line result give WHEN c THEN r on one line. If
		// either spans lines, THEN goes on its own line one level in and the result block two
		// levels in.
		if (thenBlock.getNumberOfLines() == 1 && whenBlock.getNumberOfLines() == 1){
			this.addText(" ");
			this.addText("THEN");
			this.addText(" ");
			this.addTextButAppendFirstLine(thenBlock);
		} else {
			this.increaseCurrentNodeIndentationLevel();
			this.addNewLineAndIndentation();
			this.addText("THEN");
			this.increaseCurrentNodeIndentationLevel();
			this.addTextBlock(thenBlock);
			this.decreaseCurrentNodeIndentationLevel();		
			this.decreaseCurrentNodeIndentationLevel();
		}
	}

	@Override
	public void visit(final SQLWindow node, final IDataSourceCapabilities capabilities) {		
		// OVER( starts a new line one node level in. The reference name, compute break, partition
		// and order clauses follow inside it at one further level.
		this.increaseCurrentNodeIndentationLevel();
		this.addNewLineAndIndentation();
		this.addText("OVER");
		this.addText("(");
		
		if (node.getReferenceName() != null) {
			this.addSpaceAndText(node.getReferenceName());
		}
		
		this.increaseCurrentNodeIndentationLevel();
		
		IXQEQueryNode child = node.getComputeBreak();
		if (child != null) {
			((SQLQueryNode) child).accept(this, capabilities);
		}
		child = node.getPartitionBy();
		if (child != null) {
			((SQLQueryNode) child).accept(this, capabilities);
		}
		
		child = node.getOrderBy();
		if (child != null) {
			this.addOrderByKeyword();
			this.increaseCurrentNodeIndentationLevel();
			((SQLQueryNode) child).accept(this, capabilities);
			this.decreaseCurrentNodeIndentationLevel();
		}
		
		this.decreaseCurrentNodeIndentationLevel();

		// window frame, e.g. ROWS BETWEEN 6 PRECEDING AND 2 FOLLOWING
		Integer lower = node.getWindowFrameLowerBound();
		// Bounds are signed offsets: negative means PRECEDING, zero CURRENT ROW and positive
		// FOLLOWING. Integer.MIN_VALUE as the lower bound and Integer.MAX_VALUE as the upper bound
		// mean UNBOUNDED and are tested first, since negating MIN_VALUE would overflow. Lower -6
		// and upper 2 with ROWS give ROWS BETWEEN 6 PRECEDING AND 2 FOLLOWING.
		if (lower != null) {
			this.addNewLineAndIndentation();
			this.addSpaceAndText(node.getWindowFrameUnits());
			Integer upper = node.getWindowFrameUpperBound();
			// A null upper bound writes only the lower bound, with no BETWEEN or AND.
			if (upper != null) this.addSpaceAndText("BETWEEN");
			
			if (lower.intValue() == Integer.MIN_VALUE) {
				this.addText(" UNBOUNDED");
				this.addText(" PRECEDING");
			} else {
				int x = lower.intValue();
				if (x < 0) {
					this.addSpaceAndText(Integer.toString(-x));
					this.addText(" PRECEDING");
				} else if (x == 0) {
					this.addText(" CURRENT ROW");
				} else {
					this.addSpaceAndText(Integer.toString(x));
					this.addText(" FOLLOWING");
				}
			}
			if (upper != null) {
				this.addSpaceAndText("AND");
				if (upper.intValue() == Integer.MAX_VALUE) {
					this.addText(" UNBOUNDED");
					this.addText(" FOLLOWING");
				} else {
					int x = upper.intValue();
					if (x < 0) {
						this.addSpaceAndText(Integer.toString(-x));
						this.addText(" PRECEDING");
					} else if (x == 0) {
						this.addText(" CURRENT ROW");
					} else {
						this.addSpaceAndText(Integer.toString(x));
						this.addText(" FOLLOWING");
					}
				}
			}
		}
		
		//create an ORDER BY for if using the SQL Server to allow the sampling to work correctly when using rank based aggregation
		if (node.isSamplingScope() && capabilities.isSupported("supports.sqlserverWindowBehaviour" )) {
			this.increaseCurrentNodeIndentationLevel();
			this.addOrderByKeyword();
			this.addNewLineAndIndentation();
			this.addSpaceAndText("( SELECT NULL )");
			this.decreaseCurrentNodeIndentationLevel();
		}
		
		// The closing parenthesis goes on its own line, and the node level raised at OVER is
		// lowered after it.
		this.addNewLineAndIndentation();
		this.addText(")");
		this.decreaseCurrentNodeIndentationLevel();
	}

	@Override
	public void visit(final SQLWith node, final IDataSourceCapabilities capabilities)
	{
		// Outside planning mode, or when the governor is already on, the WITH clause is written
		// directly, without the derived table check.
		if (!forPlanning()) {
			this.generateCommonTableExpression(node, capabilities);
			return;
		}
		
		if (getWithClauseGovernor() == true) {
			this.generateCommonTableExpression(node, capabilities);
			return;
		}

		IXQEQueryNode parent = node.getParent();

		// One sort wrapper between the WITH and its parent is skipped, so the test below looks at
		// the next node up.
		if (parent.getType() == SQLNodeTypeEnum.SQLSORT) {
			parent = parent.getParent();
		}

		// The common tables are written as a WITH clause unless the parent, skipping one wrapper
		// level, is of type 801041, or the node carries the createdForNorbeviaSQL property. In those
		// cases they are expanded as derived tables instead.
		if ((parent.getType() != RQPNodeTypeEnum.RQPSQL)
				&& (node.getPropertyValue("createdForNorbeviaSQL") == null))
		{
			/*
			 * Turn on the with clause governor while the common table
			 * expressions are generated, so that WITH is written only once
			 */
			boolean temp = getWithClauseGovernor();

			// Query blocks inside this WITH see the governor on and write only their bodies. The
			// earlier value is then restored, so nodes formatted afterwards see the original
			// setting.
			setWithClauseGovernor(true);
			this.generateCommonTableExpression(node, capabilities);

			setWithClauseGovernor(temp);
		} else {
			/*
			 * The common tables are expanded in place as derived tables.
			 */
			this.generateDerivedTableSyntax(node, capabilities);
		}
	}
	
	/**
	 * Every child except the last is a common table, written as its name, an optional column list,
	 * AS and a parenthesised body at one extra block level. The last child is the main query,
	 * written after a new line, so two tables give WITH, T1 AS (...), T2 AS (...) and then the
	 * query.
	 */
	private void generateCommonTableExpression(final SQLWith node, final IDataSourceCapabilities capabilities) {
		this.addText("WITH ");

		int nChildren = node.getNumberChildren();
		for (int i = 0; i < nChildren - 1; i++) {
			if (i > 0) {
				this.addText(", ");
			}
			SQLQueryNode child = (SQLQueryNode) node.getChild(i);

			String tableCommonExprName;
			List<String> nameList;
			
			// Any entry that is not a range variable is treated as a query block for its name and
			// column list.
			if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
				tableCommonExprName = ((SQLRangeVar) child).getName();
				nameList = ((SQLRangeVar) child).getDerivedColumnList();
			} else {
				tableCommonExprName = ((SQLQueryBlock) child).getName();
				nameList = ((SQLQueryBlock) child).getDerivedColumnList();
			}

			this.addNewLineAndIndentation();
			
			StringBuilder tableName = new StringBuilder();
			SQLIdentifier.delimitName(tableName, tableCommonExprName, capabilities.getTableDelimiter(), forPlanning());
			this.addText(tableName.toString());
			
			if (nameList != null && !nameList.isEmpty()) {
				this.addText("(");
				
				for (int j = 0; j < nameList.size(); j++) {
					if (j > 0) {
						this.addText(", ");
					}
					StringBuilder columnName = new StringBuilder();
					SQLIdentifier.delimitName(columnName, nameList.get(j), capabilities.getColumnDelimiter(), forPlanning());
					this.addText(columnName.toString());
				}
				this.addText(")");
			}

			this.addAsKeyword();
			
			this.increaseCurrentBlockIndentationLevel();
			this.addOpenParenthesis();
			this.addNewLineAndIndentation();
			
			child.accept(this, capabilities);
			
			this.addCloseParenthesis();
			this.decreaseCurrentBlockIndentationLevel();
		}

		this.addNewLineAndIndentation();
		((SQLQueryNode) node.getChild(nChildren - 1)).accept(this, capabilities);
	}
	
	private void generateDerivedTableSyntax(final SQLWith node, final IDataSourceCapabilities capabilities) {
		// Nothing is written for the common tables here. Each table's text is formatted once in a
		// copy and stored on its node, skipping tables that already have text, so
		// visit(SQLRelation) can inline it wherever the main query names that table.
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			int childType = child.getType();
			
			if (childType == SQLNodeTypeEnum.SQLRANGEVAR) {
				SQLRangeVar rangeVar = (SQLRangeVar) child;
				
				if (rangeVar.getSQLQueryText() == null) {
                    SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(this);
					rangeVar.accept(formatter, capabilities);
					rangeVar.setSQLQueryText(formatter.getTextBlock());
				}
			} else if (childType == SQLNodeTypeEnum.SQLQUERYBLOCK) {
				SQLQueryBlock queryBlock = (SQLQueryBlock) child;
				
				if (queryBlock.getSQLQueryText() == null) {
                    SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(this);
					queryBlock.accept(formatter, capabilities);
					queryBlock.setSQLQueryText(formatter.getTextBlock());
				}
			}
		}
		
        // Only the main query, formatted in its own copy, is added to this block.
        SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(this);
		SQLQueryNode mainSelect = (SQLQueryNode) node.getChild(node.getNumberChildren() - 1);
		mainSelect.accept(formatter, capabilities);
		this.addTextButAppendFirstLine(formatter.getTextBlock());
	}

	@Override
	public String toString(){
		// The block's text is passed through the inherited replaceAllLFWithCRLF before it is
		// returned.
		StringBuilder builder = new StringBuilder(textBlock.toString());
		return replaceAllLFWithCRLF(builder);
	}

	@Override
	public String bufferToString() {
		// Callers get the same text, with the same line-ending handling, as from toString.
		return this.toString();
	}
	
	public static List<String> findLineEnds(final SQLQueryText buffer)
	{
		// Reports each line of the block whose own text still contains a newline or a carriage
		// return, as Found Line End at line followed by the zero-based index. An empty list means
		// no line holds an embedded line break.
		List<String> results = new ArrayList<String>();
		
		for (int i = 0; i < buffer.getNumberOfLines() ; i++)
		{
			SQLQueryLine queryLine = buffer.getLines().get(i);
			
			if (queryLine.getLine().contains("\n") || queryLine.getLine().contains("\r"))
			{
				results.add("Found Line End at line " + i);
			}
		}
		return results;
	}
	
}
