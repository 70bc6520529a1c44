/*
 * Translates a parsed SQL SELECT statement into settings on a SiebelQueryBean by walking the AST
 * as a visitor. parseSql turns text into a tree, and the caller then drives the visit through the
 * root node. A mode field decides what each column or relation identifier does. In SELECT mode it
 * adds a field, in FROM mode it sets the business object and component, and in SORT or SEARCH mode
 * it appends text to the inherited buffer, which is written into the bean when that mode is unset.
 * For multi-value columns, the search-predicate visitors cooperate through shared flags: the
 * column visit opens an "EXISTS(" and the enclosing predicate's visit closes it. Any node type or
 * shape not handled throws UnsupportedOperationException, which aborts the translation.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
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
import com.norbevia.xqe.ast.sql.SQLExists;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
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
import com.norbevia.xqe.ast.sql.SQLNativeSQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNull;
import com.norbevia.xqe.ast.sql.SQLNullArgument;
import com.norbevia.xqe.ast.sql.SQLNullIf;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLOverlaps;
import com.norbevia.xqe.ast.sql.SQLParameter;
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
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLSummaryFilter;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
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
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Hashtable;

/**
 * SiebelQueryBeanBuilder - extension of QueryFormatter used to
 * translate SQL statements into Siebel's QueryBean class.
 * 
 */
final public class SiebelQueryBeanBuilder extends QueryFormatter
{

	/**
	 * Static, so a single logger serves every builder instance; the debug traces below are built
	 * only when debug is on.
	 */
	private static Logger logger = SDBLoggerModule.getLoggerFactory().getLogger(SiebelQueryBeanBuilder.class);
	
	// Query expression constants required by SQL being used
	public static final String LEFT_BRACKET = "[";
	/**
	 * Search text writes column names in these brackets, e.g. "[Name]", and the same bracketed
	 * form is kept in inColumnIdentifier and betColumnIdentifier for repeating the column.
	 */
	public static final String RIGHT_BRACKET = "]";
	/**
	 * Operators carry their own surrounding spaces, so visitors can concatenate column, operator
	 * and literal with no extra separators.
	 */
	public static final String LESS = " < ";
	public static final String LESSEQUAL = " <= ";
	public static final String GREATER = " > ";
	public static final String GREATEREQUAL = " >= ";
	public static final String EQUAL = " = ";
	public static final String NOTEQUAL = " <> ";
	public static final String ANDING = " AND ";
	public static final String ORING = " OR ";
	public static final String NOTING = " NOT ";
	/**
	 * LIKE is used when the LIKE node's parent is AND, OR or a filter; NOTLIKE is used when the
	 * parent is NOT, because the NOT visitor lets the LIKE child render its own negation.
	 */
	public static final String LIKE = " ~LIKE ";
	public static final String NOTLIKE = " NOT ~LIKE ";
	public static final String ISNULL = " IS NULL";
	public static final String ISNOTNULL = " IS NOT NULL";
	/**
	 * Emitted with "(" before an MVL column in a search; the visitor of the enclosing predicate
	 * appends the matching ")".
	 */
	public static final String EXISTS = " EXISTS";
	
	public static final int VIEWMODE = 3;
	
	// Column sort constants required by Siebel's QueryBean
	public static final String KEYWORD_ASC = " (ASCENDING)";
	/**
	 * One of these is appended after each sort column name, giving sort text such as "Name
	 * (ASCENDING), Created (DESCENDING)".
	 */
	public static final String KEYWORD_DESC = " (DESCENDING)";

	/**
	 * Only SIX is used, and SIX.ordinal() is 6, the length of "select" compared in parseSql.
	 */
	private enum COUNT
	{
		ZERO,
		ONE,
		TWO,
		THREE,
		FOUR,
		FIVE,
		SIX,
		SEVEN,
		EIGHT,
		NINE;
	}
	
	/**
	 * Set by the SEARCH-mode column visit when the parent is IN, then read by the value-list visit
	 * to repeat "[col] =" before each alternative. SQLIn resets it before and after the visit.
	 */
	private String inColumnIdentifier = null;
	/**
	 * Set by the SEARCH-mode column visit when the parent is BETWEEN, so the upper bound can be
	 * written as a second comparison against the same column.
	 */
	private String betColumnIdentifier = null; 

	/**
	 * Target of the translation, supplied by the caller and filled in as the visit goes: fields,
	 * business object and component, search expression and sort specification.
	 */
	private SiebelQueryBean queryBean = null;

	/**
	 * Only one mode is active at a time. Each set* method requires NONE and each unset* method
	 * requires its own mode, so modes never nest.
	 */
	private QueryExpressions currentQExp = QueryExpressions.NONE;

	private enum QueryExpressions
	{
		SELECT,
		FROM,
		SORT,
		SEARCH,
		NONE
	}

	/**
	 * Keyed by the column name after MVL/PJ info is stripped. A true value marks a multi-value
	 * column, and a missing key counts as false.
	 */
	Hashtable<String, Boolean> columnMVL = null;
	/**
	 * A true entry, combined with primaryRecordOnly, suppresses the EXISTS wrapping for that
	 * column.
	 */
	Hashtable<String, Boolean> primaryJoinMVL = null;
	/**
	 * Each of these five flags is set by a SEARCH-mode column visit when it has written "EXISTS(".
	 * The matching predicate visitor then appends ")" and clears the flag.
	 */
	private boolean isComparisonMVL = false;
	private boolean isLikeMVL = false;
	private boolean isNullMVL = false;
	private boolean isInMVL = false;
	private boolean isBetMVL = false;
	/**
	 * Holds " EXISTS([name]" for an MVL column under IS NULL, so the second half of the rewrite
	 * can repeat it.
	 */
	private String nullMvlHelperString = null;
	/**
	 * When true, columns whose primaryJoinMVL entry is true are searched as plain columns, without
	 * EXISTS.
	 */
	private boolean primaryRecordOnly = false;

	/**
	 * The two maps are read on every SEARCH-mode column visit, so they must be non-null before a
	 * filter is translated.
	 */
	public SiebelQueryBeanBuilder(SiebelQueryBean queryBeanParam, Hashtable<String, Boolean> mvlMetadata, Hashtable<String, Boolean> pjMetadata, Boolean inPrimaryRecordOnly)
	{
		super();
		this.queryBean = queryBeanParam;
		this.columnMVL = mvlMetadata;
		this.primaryJoinMVL = pjMetadata;
		this.primaryRecordOnly = inPrimaryRecordOnly;
	}

	/**
	 * Parse the incoming SQL expression into an AST.
	 */
	public static IXQEQueryNode parseSql(String sql)
	{
		// The SQL is logged only at debug level, before validation, so rejected statements are
		// traced too.
		if (logger.isDebug())
		{
			StringBuilder sb = new StringBuilder();
			sb.append(SiebelQueryBeanBuilder.class.getName());
			sb.append("_parseSQL");
			sb.append("_SQL:");
			sb.append(sql);
			logger.debug(sb.toString());
		}

		// This is a case-insensitive compare of the first 6 characters against "select". "SELECT
		// ..." passes, but null, "  select" with leading spaces, or "update ..." take the else
		// branch and throw an ERPException. Only the prefix is checked, so any text starting with
		// those six letters goes on to the parser.
		if (sql != null && sql.regionMatches(true, 0, "select", 0, COUNT.SIX.ordinal()))
		{
			IXQEQueryNode n = null;

			try {
				// parseSQLString builds a fresh factory and environment on every call, so parses
				// share no state.
				n = parseSQLString(sql);

				n.addToIndex();

				if (logger.isDebug())
				{
					StringBuilder sb = new StringBuilder();
					sb.append(SiebelQueryBeanBuilder.class.getName());
					sb.append("_");
					sb.append("parseSQL");
					sb.append("_");
					sb.append("nodeDump");
					sb.append(":");
					sb.append(n.dumpToString());
					logger.debug(sb.toString());
				}

			} catch (ParseException pe)
			{
				// The localized message and the ParseException go to the log. The thrown
				// ERPException carries only the message key.
				logger.log(
						XQEMessages.getMessage(
								XQEMessageKeys.ERP_SiebelErrorParsingSQL,
								XQEMessages.getCurrProductLocale()), pe);
				throw new ERPException(
						XQEMessageKeys.ERP_SiebelErrorParsingSQL);
			}
			return n;
		} else
		{
			// Currently the SQL translator is only attempting to handle select statements
			logger.log(
					XQEMessages.getMessage(
							XQEMessageKeys.ERP_SiebelNotAbleToProcessNONSelectCommand,
							XQEMessages.getCurrProductLocale()));

			// Rejecting non-SELECT text before parsing means the parser is never invoked for it.
			throw new ERPException(XQEMessageKeys.ERP_SiebelNotAbleToProcessNONSelectCommand);
		}
	}

	/**
	 * Static helper for parsing SQL string into an AST.
	 */
	private static IXQEQueryNode parseSQLString(String sql) throws ParseException
	{
		// The SQL node factory is registered so that the parser produces the SQL* node types that
		// the visitors below dispatch on.
		XQEUberNodeFactory uberNodeFactory = new XQEUberNodeFactory();
		uberNodeFactory.addNodeFactory(new SQLNodeFactory());
		PlanningEnvironment pe = new PlanningEnvironment();
		// Planning is set inactive and a fresh trace is attached, because the node factory needs a
		// planning environment even though no planning happens here.
		pe.setPlanningActive(null);
		pe.setTrace(new XQETrace());
		uberNodeFactory.setPlanningEnvironment(pe);

		SQLProcessor parser = new SQLProcessor(uberNodeFactory);
		// A syntax error surfaces as a ParseException, which parseSql converts into an
		// ERPException.
		IXQEQueryNode node = parser.parseQuery(sql);
		node.addToIndex();
		return node;
	}

	private SiebelQueryBean getQueryBean()
	{
		return this.queryBean;
	}

	// Visitors

	@Override
	public void visit(SQLAbstractFunction node, IDataSourceCapabilities capabilities)
	{
		// Every visitor whose whole body is this throw marks a node type the bean translation does
		// not handle. Meeting such a node anywhere in the tree aborts the translation.
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLAggregate node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLAlias node, IDataSourceCapabilities capabilities)
	{
		// Only the aliased expression, child 0, is translated; the alias name produces no output.
		SQLQueryNode n = (SQLQueryNode) node.getChild(0);
		n.accept(this, capabilities);
	}

	@Override
	public void visit(SQLArrayValueConstructor node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLBetween node, IDataSourceCapabilities capabilities)
	{
		// For "age BETWEEN 1 AND 5" this writes "[age] >= 1 AND [age] <= 5", with each bound as
		// its JDBC literal text. When age is an MVL column the result is "EXISTS([age] >= 1 AND
		// [age] <= 5)".
		betColumnIdentifier = null;
		SQLQueryNode n = (SQLQueryNode) node.getChild(0); // get the left side of the between node (the expression for comparison)
		if (n.getType() != SQLNodeTypeEnum.SQLCOLUMN)
		{
			// Unable to support expressions here because we need to be able to rebuild them to handle the AND's of
			// the MVL components
			throw new UnsupportedOperationException();
		}

		// In SEARCH mode this writes the optional "EXISTS(" and "[col]", and it records
		// betColumnIdentifier and isBetMVL.
		n.accept(this, capabilities);

		if (betColumnIdentifier == null)
		{
			// Expression couldn't be parsed correctly
			throw new UnsupportedOperationException();
		}

		// Both bounds must be plain literals, since they are written by the literal visitor with
		// no further rewriting.
		SQLQueryNode m = (SQLQueryNode) node.getChild(1);
		// The lower bound must be of the single supported value node type
		if (m.getType() != SQLNodeTypeEnum.SQLLITERAL)
		{
			throw new UnsupportedOperationException();
		}

		this.addText(GREATEREQUAL);
		m.accept(this, capabilities);

		m = (SQLQueryNode) node.getChild(2);
		// The upper bound must be of the same supported value node type
		if (m.getType() != SQLNodeTypeEnum.SQLLITERAL)
		{
			throw new UnsupportedOperationException();
		}

		// Still have to construct the second part of the between node
		this.addText(ANDING);
		// The column is written again because the bean syntax gets two separate comparisons in
		// place of BETWEEN.
		this.addText(betColumnIdentifier);
		this.addText(LESSEQUAL);
		m.accept(this, capabilities);
		
		// This closes the "EXISTS(" opened by the column visit, so that the whole range sits
		// inside a single EXISTS.
		if (isBetMVL)
		{
			this.addText(")");
			isBetMVL = false;
		}
		
		// Clearing the identifier keeps a later BETWEEN from reusing a stale column name.
		betColumnIdentifier = null;
	}

	@Override
	public void visit(SQLCall node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLCast node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLCoalesce node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLColumnStar node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLColumn node, IDataSourceCapabilities capabilities)
	{
		// The cast routes columns through the identifier logic, which uses the current mode and
		// the column's parent.
		this.visit((SQLIdentifier) node, capabilities);
	}

	@Override
	public void visit(SQLComparison node, IDataSourceCapabilities capabilities)
	{
		// Only binary comparisons are accepted. The left side is visited first, and its MVL flag
		// is saved and cleared, because visiting the right side may set isComparisonMVL again.
		// With two MVL columns, "[a] = [b]" becomes "EXISTS([a] = EXISTS([b]))": the right side's
		// parenthesis is closed first, then the left side's.
		if (node.getNumberChildren() == 2)
		{
			SQLQueryNode n = (SQLQueryNode) node.getChild(0);
			n.accept(this, capabilities);
			boolean leftComparisonMVL = isComparisonMVL;
			isComparisonMVL = false;

			// Each supported subtype maps to its padded operator text; any other comparison
			// subtype throws.
			switch (node.getSubType())
			{
			case LESS:
				this.addText(LESS);
				break;
			case LESSEQUAL:
				this.addText(LESSEQUAL);
				break;
			case GREATER:
				this.addText(GREATER);
				break;
			case GREATEREQUAL:
				this.addText(GREATEREQUAL);
				break;
			case EQUAL:
				this.addText(EQUAL);
				break;
			case NOTEQUAL:
				this.addText(NOTEQUAL);
				break;
			default:
				throw new UnsupportedOperationException();

			}

			SQLQueryNode m = (SQLQueryNode) node.getChild(1);
			m.accept(this, capabilities);
			
			// These two checks close the EXISTS groups in the reverse order from how they were
			// opened.
			if (isComparisonMVL)
			{
				this.addText(")");
				isComparisonMVL = false;
			}
			if (leftComparisonMVL)
			{
				this.addText(")");
			}

		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLComputeBreak node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLCube node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLDataType node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLDistinct node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLExists node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLExtract node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLFid node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLFilter node, IDataSourceCapabilities capabilities)
	{
		// Only a range variable or relation may be filtered. Visiting it first, while the mode is
		// still NONE, sets the business object and component through FROM mode.
		SQLQueryNode n = (SQLQueryNode) node.getChild(0);
		if (n.getType() == SQLNodeTypeEnum.SQLRANGEVAR || n.getType() == SQLNodeTypeEnum.SQLRELATION)
		{
			n.accept(this, capabilities);
		} else
		{
			throw new UnsupportedOperationException();
		}

		// The predicate is wrapped in parentheses and collected in SEARCH mode. Unsetting the mode
		// writes the buffered text into the bean's search expression and clears the buffer.
		this.setSearchExpressionActive();
		this.addText("(");
		SQLQueryNode m = (SQLQueryNode) node.getChild(1);
		m.accept(this, capabilities);
		this.addText(")");
		this.unsetSearchExpressionActive();
	}

	@Override
	public void visit(SQLFunction node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLGroupBy node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLGroupByList node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLGroupingSets node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLHaving node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLIdentifier node, IDataSourceCapabilities capabilities)
	{
		// The action taken for an identifier depends entirely on currentQExp and, in SEARCH mode,
		// on the type of its parent node.
		if (logger.isDebug())
		{
			logger.debug("Current mode: " + currentQExp.name());
		}

		String catalog = node.getCatalogName();
		String schema = node.getSchemaName();
		String table = node.getTableName();
		String name = node.getName();
		
		// For column-type identifier nodes, remove any MVL naming additions that we created.
		// Otherwise the query will fail to execute.
		if (node.getType() == SQLNodeTypeEnum.SQLCOLUMN ||
				node.getType() == SQLNodeTypeEnum.SQLFID) {			
			// Names are stripped before being written out and before the MVL lookups, so the keys
			// of columnMVL and primaryJoinMVL must be stripped names as well.
			name = SiebelTabularResult.removeMVLAndPJInfoFromColumnName(name);
		}		

		switch (currentQExp)
		{
		// Each selected column becomes a bean field. A non-column identifier in the select list
		// throws.
		case SELECT:
			if (node.getType() == SQLNodeTypeEnum.SQLCOLUMN)
			{
				queryBean.addField(name);
				if (logger.isDebug())
				{
					logger.debug("field - " + name);
				}
			} else
			{
				throw new UnsupportedOperationException();
			}
			break;
		// For "S.N" the schema S becomes the business object and the name N becomes the business
		// component. Catalog and table are only logged.
		case FROM:
			queryBean.setBusinessObject(schema);
			queryBean.setBusinessComponent(name);

			if (logger.isDebug())
			{
				logger.debug("catalog - " + catalog);
				logger.debug(" - schema - " + schema);
				logger.debug(" - table - " + table);
				logger.debug(" - name - " + name);
			}
			break;
		// Sort columns are written without brackets, which is what produces sort text such as
		// "Name (ASCENDING)".
		case SORT:
			if (node.getType() == SQLNodeTypeEnum.SQLCOLUMN)
			{
				this.addText(name);
				if (logger.isDebug())
				{
					logger.debug("sort-field - " + name);
				}
			} else
			{
				throw new UnsupportedOperationException();
			}

			break;
		// The parent's type picks which of the five MVL flags is set. In each case the flag comes
		// from columnMVL, where an absent key means false. It is cleared when primaryJoinMVL is
		// true and primaryRecordOnly is set, and if it is still true, "EXISTS(" is written ahead
		// of the column.
		case SEARCH:
			if (node.getType() == SQLNodeTypeEnum.SQLCOLUMN)
			{
				if (logger.isDebug())
				{
					logger.debug("search-field - " + name);
					logger.debug("search-node-parent " + node.getParent().getNodeTypeName());
				}

				if (node.getParent().getType() == SQLNodeTypeEnum.SQLCOMPARISON)
				{
					
					isComparisonMVL = false;
										
					// The map is looked up before being unboxed, so a column with no entry stays
					// non-MVL instead of failing on a null Boolean.
					if (columnMVL.get(name) != null)
					{
						isComparisonMVL = columnMVL.get(name).booleanValue();
					}
					
					// A primary-join column searched with primaryRecordOnly set is compared
					// directly, without EXISTS.
					if (isComparisonMVL && primaryJoinMVL.get(name) != null && primaryJoinMVL.get(name).booleanValue() && primaryRecordOnly)
					{
						// if rewriting query to resolve comparison, don't add MVL components if it's a primary join with primary record only
						// set in the connection string
						isComparisonMVL = false;
					}
								
					if (isComparisonMVL)
					{
						this.addText(EXISTS);
						this.addText("(");						
					}
				} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLLIKE)
				{
					isLikeMVL = false;
					
					
					if (columnMVL.get(name) != null)
					{
						isLikeMVL = columnMVL.get(name).booleanValue();
					}
					
					if (isLikeMVL && primaryJoinMVL.get(name) != null && primaryJoinMVL.get(name).booleanValue() && primaryRecordOnly)
					{
						// if rewriting query to resolve like, don't add MVL components if it's a primary join with primary record only
						// set in the connection string
						isLikeMVL = false;
					}
					
					
					if (isLikeMVL)
					{
						this.addText(EXISTS);
						this.addText("(");						
					}

				} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLISNULL)
				{
					isNullMVL = false;
										
					if (columnMVL.get(name) != null)
					{
						isNullMVL = columnMVL.get(name).booleanValue();
					}
					
					if (isNullMVL && primaryJoinMVL.get(name) != null && primaryJoinMVL.get(name).booleanValue() && primaryRecordOnly)
					{
						// if rewriting query to resolve null, don't add MVL components if it's a primary join with primary record only
						// set in the connection string
						isNullMVL = false;
					}
							
					// For an MVL column the IS NULL visitor later appends " OR NOT EXISTS([name]
					// IS NOT NULL)", so the prefix is saved here, after stripping.
					if (isNullMVL)
					{
						this.addText(EXISTS);
						this.addText("(");
						
						// Added because null comparisons have to be changed once the EXISTS statement is added
						nullMvlHelperString = " EXISTS(" + LEFT_BRACKET + name + RIGHT_BRACKET;
					}
				} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLIN)
				{
					// The IN branch also records the bracketed column for the value-list rewrite,
					// whether or not the column is MVL.
					isInMVL = false;
					
					if (columnMVL.get(name) != null)
					{
						isInMVL = columnMVL.get(name).booleanValue();
					}
					
					if (isInMVL && primaryJoinMVL.get(name) != null && primaryJoinMVL.get(name).booleanValue() && primaryRecordOnly)
					{
						// if rewriting query to resolve in, don't add MVL components if it's a primary join with primary record only
						// set in the connection string
						isInMVL = false;
					}
								
					if (isInMVL)
					{
						this.addText(EXISTS);
						this.addText("(");
					}
					
					// set the column identifier so it can be used by the SQLValueList rewrite if necessary
					inColumnIdentifier = LEFT_BRACKET + name + RIGHT_BRACKET;
				} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLBETWEEN) {
					// The BETWEEN branch follows the same pattern, and it also records the column
					// for the upper-bound comparison.
					isBetMVL = false;
					
					if (columnMVL.get(name) != null)
					{
						isBetMVL = columnMVL.get(name).booleanValue();
					}
					
					if (isBetMVL && primaryJoinMVL.get(name) != null && primaryJoinMVL.get(name).booleanValue() && primaryRecordOnly)
					{
						// if rewriting query to resolve between, don't add MVL components if it's a primary join with primary record only
						// set in the connection string
						isBetMVL = false;
					}
								
					if (isBetMVL)
					{
						this.addText(EXISTS);
						this.addText("(");
					}
					
					// set the column identifier so it can be used by the SQLBetween rewrite if necessary
					betColumnIdentifier = LEFT_BRACKET + name + RIGHT_BRACKET;
				}

				// In every SEARCH case the column is written in brackets, after any "EXISTS("
				// written above.
				this.addText(LEFT_BRACKET);
				this.addText(name);
				this.addText(RIGHT_BRACKET);

			} else
			{
				throw new UnsupportedOperationException();
			}

			break;

		// An identifier reached while no mode is active, for example a column outside any
		// projection, sort or filter, throws.
		case NONE:
		default:
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLIn node, IDataSourceCapabilities capabilities)
	{
		// The text is built as "[col] = v1 OR [col] = v2 ...". The column visit writes the first
		// "[col]" and any "EXISTS(", and the value list writes the rest.
		if (node.getNumberChildren() == 2)
		{
			inColumnIdentifier = null;
			SQLQueryNode n = (SQLQueryNode) node.getChild(0);
			if (n.getType() == SQLNodeTypeEnum.SQLCOLUMN)
			{
				n.accept(this, capabilities);
			} else
			{
				// Unable to support expressions here because we need to be able to rebuild them to
				// handle the OR's of the MVL components
				throw new UnsupportedOperationException();
			}

			// The column visit sets inColumnIdentifier only in SEARCH mode under an IN parent, so
			// null here means that column visit did not happen as expected.
			if (inColumnIdentifier == null)
			{
				// Expression couldn't be parsed correctly
				throw new UnsupportedOperationException();
			}

			SQLQueryNode m = (SQLQueryNode) node.getChild(1);
			// Only a literal list is accepted as the right side; a subquery or other node throws.
			if (m.getType() == SQLNodeTypeEnum.SQLVALUELIST)
			{
				m.accept(this, capabilities);
			} else
			{
				throw new UnsupportedOperationException();
			}

			// For an MVL column all the OR terms end up inside one EXISTS, e.g. "EXISTS([Type] =
			// 'A' OR [Type] = 'B')".
			if (isInMVL)
			{
				this.addText(")");
				isInMVL = false;
			}
			
			// Reset the column identifier setting			
			inColumnIdentifier = null;						

		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLIsNull node, IDataSourceCapabilities capabilities)
	{
		// IS NULL is accepted only directly under AND, OR, NOT or a filter, and only on a single
		// column.
		IXQEQueryNode nParent = node.getParent();
		// The helper string is cleared first, so the MVL branch can detect a column visit that did
		// not record it.
		nullMvlHelperString = null;
		
		if (nParent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
		{
			if (node.getNumberChildren() == 1)
			{
				SQLQueryNode n = (SQLQueryNode) node.getChild(0);
				if (n.getType() == SQLNodeTypeEnum.SQLCOLUMN)
				{
					SQLLogical l = (SQLLogical) nParent;
					// The rewrite depends on the logical parent. Under AND or OR, an MVL column
					// Age gives " EXISTS([Age] IS NULL) OR  NOT  EXISTS([Age] IS NOT NULL)". Under
					// NOT it gives " EXISTS([Age] IS NOT NULL)".
					switch (l.getSubType())
					{
						// for an MVL column, [name] IS NULL is rewritten as
						// EXISTS([name] IS NULL) OR NOT EXISTS([name] IS NOT NULL)
				
					case AND:
					case OR:
						n.accept(this, capabilities);
						this.addText(ISNULL);
						
						if (isNullMVL)
						{
							this.addText(")");
							isNullMVL = false; // set back to false so [age] > 0 expression doesn't go through the affected processing
							
							if (nullMvlHelperString == null)
							{
								// proper metadata not found
								throw new UnsupportedOperationException();
							}
							
							this.addText(ORING);
							this.addText(NOTING);
							this.addText(nullMvlHelperString);
							this.addText(ISNOTNULL);
							this.addText(")");						
						}						

						break;
					// The NOT visitor adds no NOT of its own for an IS NULL child, so the negation
					// is written here as IS NOT NULL.
					case NOT:
						n.accept(this, capabilities);
						this.addText(ISNOTNULL);
												
						if (isNullMVL)
						{
							this.addText(")");
							isNullMVL = false; // set back to false so [age] > 0 expression doesn't go through the affected processing
						}		

						break;

					default:
						throw new UnsupportedOperationException();
					
					}

				} else
				{
					throw new UnsupportedOperationException();
				}

			} else
			{
				throw new UnsupportedOperationException();
			}

		} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLFILTER)
		{
			if (node.getNumberChildren() == 1)
			{
				SQLQueryNode n = (SQLQueryNode) node.getChild(0);
				if (n.getType() == SQLNodeTypeEnum.SQLCOLUMN)
				{
					n.accept(this, capabilities);
					this.addText(ISNULL);
					
					if (isNullMVL)
					{
						this.addText(")");
						isNullMVL = false; // set back to false so [age] > 0 expression doesn't go through the affected processing
						
						if (nullMvlHelperString == null)
						{
							throw new UnsupportedOperationException();
						}
						
						this.addText(ORING);
						this.addText(NOTING);
						this.addText(nullMvlHelperString);
						this.addText(ISNOTNULL);
						this.addText(")");						
					}
				} else
				{
					throw new UnsupportedOperationException();
				}

			} else
			{
				throw new UnsupportedOperationException();
			}

		} else
		{
			throw new UnsupportedOperationException();
		}
		
		// Clearing the helper string again means no later predicate can pick up this column's
		// saved prefix.
		nullMvlHelperString = null; // Reset

	}

	@Override
	public void visit(SQLIsDistinctFrom node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLJoin node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLLateral node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLLike node, IDataSourceCapabilities capabilities)
	{
		// The NOT form writes NOT ~LIKE itself; AND, OR and filter parents write ~LIKE. In every
		// case the MVL group opened by the column is closed afterwards.
		IXQEQueryNode nParent = node.getParent();
		if (nParent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
		{
			if (node.getNumberChildren() == 2)
			{
				SQLLogical l = (SQLLogical) nParent;
				switch (l.getSubType())
				{
				case AND:
				case OR:
					((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
					this.addText(LIKE);
					((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
					
					if (isLikeMVL)
					{
						this.addText(")");
						isLikeMVL = false;
					}

					break;
				case NOT:
					((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
					this.addText(NOTLIKE);
					((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
					
					if (isLikeMVL)
					{
						this.addText(")");
						isLikeMVL = false;
					}

					break;

				default:
					throw new UnsupportedOperationException();

				}

			} else
			{
				throw new UnsupportedOperationException();
			}

		} else if (node.getParent().getType() == SQLNodeTypeEnum.SQLFILTER)
		{
			if (node.getNumberChildren() == 2)
			{
				((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
				this.addText(LIKE);
				((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
				
				if (isLikeMVL)
				{
					this.addText(")");
					isLikeMVL = false;
				}

			} else
			{
				throw new UnsupportedOperationException();
			}
		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLLiteral node, IDataSourceCapabilities capabilities)
	{
		// The value is written as its JDBC literal text with no further escaping here.
		Value v = node.getValue();
		this.addText(v.getJDBCLiteral());
	}

	@Override
	public void visit(SQLLogical node, IDataSourceCapabilities capabilities)
	{
		// Each operand is parenthesised, so "a AND (b OR c)" becomes "(a) AND ((b) OR (c))". The
		// filter then adds one more pair of parentheses around the whole predicate.
		IXQEQueryNode nParent = node.getParent();
		if (nParent.getType() == SQLNodeTypeEnum.SQLFILTER || nParent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
		{
			SQLLogical l = node;
			switch (l.getSubType())
			{
			case AND:
				// Only binary AND and OR are translated; the parser's n-ary forms with more
				// operands throw.
				if (node.getNumberChildren() == 2)
				{
					this.addText("(");
					((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
					this.addText(")");
					this.addText(ANDING);
					this.addText("(");
					((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
					this.addText(")");
				} else
				{
					throw new UnsupportedOperationException();
				}
				break;
			case OR:
				if (node.getNumberChildren() == 2)
				{
					this.addText("(");
					((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
					this.addText(")");
					this.addText(ORING);
					this.addText("(");
					((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
					this.addText(")");
				} else
				{
					throw new UnsupportedOperationException();
				}
				break;
			case NOT:
				if (node.getNumberChildren() == 1)
				{
					// Other children are written as " NOT (child)".
					SQLQueryNode n = (SQLQueryNode) node.getChild(0);
					// LIKE and IS NULL children render their own negated form
					if (n.getType() == SQLNodeTypeEnum.SQLLIKE ||
							n.getType() == SQLNodeTypeEnum.SQLISNULL) {
						n.accept(this, capabilities);
					} else  {
						this.addText(NOTING);
						this.addText("(");
						((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
						this.addText(")");
					}
				} else
				{
					throw new UnsupportedOperationException();
				}
				break;
		
			default:
				throw new UnsupportedOperationException();

				
			}

		} else
		{
			// Unsupported parent node for AND/OR/NOT
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLNativeSql node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLNativeSQLValueExpression node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLNull node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLNullArgument node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLNullIf node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLOption node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLOrdinal node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLOverlaps node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLParameter node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLPartition node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLPeriodValueConstructor node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLProduct node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLProject node, IDataSourceCapabilities capabilities)
	{

		// The select list, child 1, is visited first in SELECT mode, and each column goes straight
		// to queryBean.addField. Unsetting the mode then discards the buffer.
		this.setSelectExpressionActive();
		SQLQueryNode n = (SQLQueryNode) node.getChild(1);
		if (n.getType() == SQLNodeTypeEnum.SQLVALUELIST)
		{
			n.accept(this, capabilities);
		} else
		{
			throw new UnsupportedOperationException();
		}

		this.unsetSelectExpressionActive();

		// The source is translated after the select list. A filter source also produces the search
		// expression.
		SQLQueryNode m = (SQLQueryNode) node.getChild(0);
		if (m.getType() == SQLNodeTypeEnum.SQLRANGEVAR ||
				m.getType() == SQLNodeTypeEnum.SQLFILTER ||
				m.getType() == SQLNodeTypeEnum.SQLRELATION)
		{
			m.accept(this, capabilities);
		} else
		{
			throw new UnsupportedOperationException();
		}

		// The child count is checked only after both children have already updated the bean.
		if (node.getNumberChildren() > 2)
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLQuantifier node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities)
	{
		// A range variable is simply a pass-through to its relation, and only under a projection
		// or filter.
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		SQLQueryNode parent = (SQLQueryNode) node.getParent();

		int childType = child.getType();
		int parentType = parent.getType();

		if ((childType == SQLNodeTypeEnum.SQLRELATION) &&
				(parentType == SQLNodeTypeEnum.SQLPROJECT || parentType == SQLNodeTypeEnum.SQLFILTER))
		{
			child.accept(this, capabilities);
		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLRelation node, IDataSourceCapabilities capabilities)
	{
		// The identifier is visited in FROM mode. Because setFromExpressionActive requires NONE, a
		// relation met while another mode is active throws.
		SQLQueryNode parent = (SQLQueryNode) node.getParent();

		int parentType = parent.getType();
		if (parentType == SQLNodeTypeEnum.SQLRANGEVAR ||
				parentType == SQLNodeTypeEnum.SQLPROJECT || parentType == SQLNodeTypeEnum.SQLFILTER)
		{
			this.setFromExpressionActive();
			this.visit((SQLIdentifier) node, capabilities);
			this.unsetFromExpressionActive();
		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLRowValueConstructor node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLRollup node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSearchedCase node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSelect node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSetOperator node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSimilar node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSimpleCase node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSort node, IDataSourceCapabilities capabilities)
	{
		// Child 0, the sorted input, is translated first. Child 1, the key list, then produces the
		// sort specification.
		SQLQueryNode n = (SQLQueryNode) node.getChild(0);
		n.accept(this, capabilities);

		if (2 < node.getNumberChildren())
		{
			throw new UnsupportedOperationException();
		}
		n = (SQLQueryNode) node.getChild(1);
		n.accept(this, capabilities);

	}

	@Override
	public void visit(SQLSortKeyList node, IDataSourceCapabilities capabilities)
	{
		// Keys are joined with ", ". Unsetting the mode hands the joined text to
		// queryBean.setSortSpecification.
		this.setSortExpressionActive();

		for (int i = 0; i < node.getNumberChildren(); i++)
		{
			if (i > 0)
			{
				this.addText(", ");
			}
			SQLQueryNode sortKey = (SQLQueryNode) node.getChild(i);
			sortKey.accept(this, capabilities);
		}
		this.unsetSortExpressionActive();

	}

	@Override
	public void visit(SQLSortKey node, IDataSourceCapabilities capabilities)
	{
		// The key's column is written in SORT mode, and then its direction keyword is appended.
		SQLQueryNode n = (SQLQueryNode) node.getChild(0);
		n.accept(this, capabilities);

		if (node.isAscending())
		{
			this.addText(KEYWORD_ASC);
		} else
		{
			this.addText(KEYWORD_DESC);
		}

		// A key that asks for NULLS FIRST or NULLS LAST throws, and it does so after its text is
		// already in the buffer.
		if (node.getNullOrder() == SQLSortKey.NullOrdering.NULLS_FIRST || node.getNullOrder() == SQLSortKey.NullOrdering.NULLS_LAST)
		{
			throw new UnsupportedOperationException(); // Explicit NULL ordering is not supported
		}

	}

	@Override
	public void visit(SQLSubQuery node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLSummaryFilter node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLTableFunction node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLTableValueConstructor node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLTrim node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLTop node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLUser node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLValueExpression node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLValueList node, IDataSourceCapabilities capabilities)
	{
		// Under a projection, each item is visited in SELECT mode and becomes a bean field.
		SQLQueryNode parent = (SQLQueryNode) node.getParent();
		if (parent.getType() == SQLNodeTypeEnum.SQLPROJECT)
		{
			for (int i = 0; i < node.getNumberChildren(); i++)
			{
				SQLQueryNode n = (SQLQueryNode) node.getChild(i);
				n.accept(this, capabilities);
			}
		} else if (parent.getType() == SQLNodeTypeEnum.SQLIN)
		{
			// For expressions of the form
			// [name] IN ('A','B')
			// we need to put into the query bean format of
			// [name] = 'A' OR [name] = 'B'

			this.addText(EQUAL);
			((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
			
			// The first value follows the column that SQLIn's child visit already wrote, so only
			// it gets a bare " = ". Each later value repeats " OR [col] = ".
			for (int i = 1; i < node.getNumberChildren(); i++)
			{
				this.addText(ORING);
				this.addText(inColumnIdentifier);
				this.addText(EQUAL);
				
				SQLQueryNode n = (SQLQueryNode) node.getChild(i);
				n.accept(this, capabilities);
			}
		} else
		{
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public void visit(SQLWhen node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLWindowList node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLWindow node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public void visit(SQLWith node, IDataSourceCapabilities capabilities)
	{
		throw new UnsupportedOperationException();

	}

	// end Visitors

	// Query Expression parsing toggles
	public void setSelectExpressionActive()
	{
		// A set* method refuses to run while another mode is active, so translation of one clause
		// cannot start inside another.
		if (noExpressionActive())
		{
			currentQExp = QueryExpressions.SELECT;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public void unsetSelectExpressionActive()
	{
		if (selectExpressionActive())
		{
			// SELECT and FROM act on the bean directly, so their buffered text is discarded here.
			this.clear();
			currentQExp = QueryExpressions.NONE;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public boolean selectExpressionActive()
	{
		return (currentQExp == QueryExpressions.SELECT);
	}

	public void setFromExpressionActive()
	{
		if (noExpressionActive())
		{
			currentQExp = QueryExpressions.FROM;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public void unsetFromExpressionActive()
	{
		if (fromExpressionActive())
		{
			this.clear();
			currentQExp = QueryExpressions.NONE;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public boolean fromExpressionActive()
	{
		return (currentQExp == QueryExpressions.FROM);
	}

	public void setSortExpressionActive()
	{
		if (noExpressionActive())
		{
			currentQExp = QueryExpressions.SORT;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public void unsetSortExpressionActive()
	{
		// The buffered text becomes the bean's sort specification, and the buffer is then cleared
		// for the next mode.
		if (sortExpressionActive())
		{
			// Construct and set
			queryBean.setSortSpecification(this.getBuffer().toString());

			this.clear();
			currentQExp = QueryExpressions.NONE;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public boolean sortExpressionActive()
	{
		return (currentQExp == QueryExpressions.SORT);
	}

	public void setSearchExpressionActive()
	{
		if (noExpressionActive())
		{
			currentQExp = QueryExpressions.SEARCH;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public void unsetSearchExpressionActive()
	{
		// The buffered predicate becomes the bean's search expression, and the buffer is then
		// cleared.
		if (searchExpressionActive())
		{
			// Construct and set
			queryBean.setSearchExpression(this.getBuffer().toString());

			this.clear();
			currentQExp = QueryExpressions.NONE;
		} else
		{
			throw new UnsupportedOperationException();
		}
	}

	public boolean searchExpressionActive()
	{
		return (currentQExp == QueryExpressions.SEARCH);
	}

	/**
	 * NONE is the only state in which a new mode may be entered.
	 */
	public boolean noExpressionActive()
	{
		return (currentQExp == QueryExpressions.NONE);
	}

	// end Query Expression parsing toggles

	public String getParsedSQL()
	{
		// Since the parsed SQL isn't constructed by the calls to the queryBean
		// directly,
		// using this method will assist logging the converted query for debug
		// purposes
		if (this.buffer != null)
		{
			// Each unset clears the buffer, so this returns only the text added since the last
			// mode ended.
			return this.buffer.toString();
		} else
		{
			return null;
		}
	}
}
