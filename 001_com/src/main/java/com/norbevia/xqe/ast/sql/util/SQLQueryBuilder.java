/*
 * Renders a tree of SQL query nodes into SQL text by visiting each node and appending keywords,
 * identifiers and formatted patterns to the inherited buffer. Most operator-like nodes go through
 * the SQLAbstractFunction visit, which renders each child into its own fresh builder through
 * dumpChildren and substitutes the captured strings into the node's capability-specific pattern.
 * Structural nodes such as projections, group-bys, windows and WITH clauses instead append their
 * parts in order, directly to this buffer. A shared flag records whether SELECT has been written,
 * so TOP, DISTINCT, projection and group-by visits emit it once per select list, and the
 * value-list visit clears it afterwards. Indentation hooks do nothing and the pattern-formatting
 * hooks return their input, so this class produces flat text; several visits also branch on
 * whether this object is an SQLQueryFormatter.
 */
package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLArrayElement;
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
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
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
import com.norbevia.xqe.ast.sql.SQLPartition;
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
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.util.List;
import java.util.Properties;

/**
 * Visitor state is the inherited buffer plus the SELECT flag and properties below; no method in
 * this class clears the buffer, so each instance accumulates one output string.
 */
public class SQLQueryBuilder extends QueryFormatter {

	/**
	 * Compared with equals against property values, so only the exact lowercase text "true"
	 * enables the XML-escape and database-name options; it is also the default for the native SQL
	 * capability.
	 */
	public static final String TRUE = "true"; //$NON-NLS-1$
	/**
	 * Only an exact "false" capability value turns off the brace delimiting of native SQL.
	 */
	public static final String FALSE = "false"; //$NON-NLS-1$

	/**
	 * Capabilities key read by both native SQL visits; when the capability is absent the value
	 * defaults to TRUE.
	 */
	private static final String USE_NATIVE_SQL_SYNTAX = "UseNativeSQLSyntax"; //$NON-NLS-1$
	
	public static final String KEYWORD_OVER = "OVER"; //$NON-NLS-1$
	/**
	 * ASC and DESC carry their own leading space because the sort-key visit appends them directly
	 * after the key expression.
	 */
	public static final String KEYWORD_ASC = " " + "ASC"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String KEYWORD_DESC = " " + "DESC"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String KEYWORD_ORDER_BY = "ORDER BY"; //$NON-NLS-1$
	public static final String KEYWORD_PARTITION_BY = "PARTITION BY"; //$NON-NLS-1$
	
	public static final String KEYWORD_CASE = "CASE"; //$NON-NLS-1$
	public static final String KEYWORD_WHEN = "WHEN"; //$NON-NLS-1$
	public static final String KEYWORD_THEN = "THEN"; //$NON-NLS-1$
	public static final String KEYWORD_ELSE = "ELSE"; //$NON-NLS-1$
	public static final String KEYWORD_END = "END"; //$NON-NLS-1$
	public static final String KEYWORD_AS = "AS"; //$NON-NLS-1$
	
	/**
	 * Leading space for the same reason as ASC and DESC; these are appended only when the
	 * capabilities support null ordering.
	 */
	public static final String KEYWORD_NULLS_LAST = " NULLS LAST"; //$NON-NLS-1$
	public static final String KEYWORD_NULLS_FIRST = " NULLS FIRST"; //$NON-NLS-1$
	
	/**
	 * The surrounding spaces keep NULL apart from neighbouring text, since the null visit adds no
	 * spacing of its own.
	 */
	public static final String KEYWORD_NULL = " NULL "; //$NON-NLS-1$
	
	public static final String KEYWORD_WITHIN_GROUP = "WITHIN GROUP"; //$NON-NLS-1$
	public static final String KEYWORD_FROM = "FROM";	 //$NON-NLS-1$
	public static final String KEYWORD_SELECT = "SELECT";	 //$NON-NLS-1$
	public static final String KEYWORD_FILTER = "FILTER";	 //$NON-NLS-1$
	/**
	 * Padded on both sides because the TOP visit writes this and then the row-count child straight
	 * after it.
	 */
	public static final String KEYWORD_TOP = " TOP ";	 //$NON-NLS-1$
	public static final String KEYWORD_WITH = "WITH ";	 //$NON-NLS-1$

	public static final String KEYWORD_AT ="AT"; //$NON-NLS-1$

	/**
	 * The trailing space separates CALL from the procedure name written next by the identifier
	 * visit.
	 */
	public static final String KEYWORD_CALL ="CALL "; //$NON-NLS-1$
	
	
	//Flag: PRINT_DB_NAME to print the given database name in prepending format. 
	//e.g. database_name.catalog_name.schema_name.table_name 
	public static final String PRINT_DB_NAME = "printDbName"; //$NON-NLS-1$
	/**
	 * Builder property key; when set to exactly "true", comparison patterns are passed through
	 * XMLEscCharacter.escapeString before arguments are substituted, so only the operator text of
	 * the pattern is escaped, not the operand strings.
	 */
	public static final String XML_ESCAPE_CHARACTER = "XMLEscapeCharacter";
	
	/**
	 * Checked by the DISTINCT, TOP, projection and group-by visits so that only the first of them
	 * writes SELECT; set by addSelectKeyword and cleared after each value list. Builders created
	 * by dumpChildren with the Properties constructor start with false.
	 */
	private boolean selectKeywordIsAlreadyGenerated = false;

	/**
	 * May be null; the no-argument constructor leaves it so, and the property checks below test
	 * for null first. Child builders get the same object through getProps.
	 */
	protected Properties builderProps = null; // Properties Settings for this Builder
	
	public SQLQueryBuilder() {
		super();
	}

	/**
	 * Keeps the given Properties object itself, not a copy, so later changes to it are seen by
	 * this builder and by every child builder made from getProps.
	 */
	public SQLQueryBuilder(Properties builderProps) {
		super();
		this.builderProps = builderProps;
	}
	
   
	public Properties getProps()
	{
		return builderProps;
	}
	
	@Override
	public StringBuilder getBuffer() {
		return this.buffer;
	}
	
	/**
	 * Lets a caller or subclass reset or preset the flag, e.g. to force a fresh SELECT for the
	 * next select list.
	 */
	public void setSelectKeywordIsAlreadyGenerated(boolean key){
		this.selectKeywordIsAlreadyGenerated = key;
	}
	
	public boolean selectKeywordIsAlreadyGenerated(){
		return this.selectKeywordIsAlreadyGenerated;
	}
	
	/**
	 * Leading and trailing spaces let FROM follow the select list and precede the source without
	 * extra spacing calls.
	 */
	public void addFromKeyword(){
		buffer.append(" ").append(KEYWORD_FROM).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Also raises the SELECT flag, so a later DISTINCT, TOP, projection or group-by visit in the
	 * same select list skips its own SELECT.
	 */
	public void addSelectKeyword(){
		buffer.append(KEYWORD_SELECT).append(" "); //$NON-NLS-1$
		setSelectKeywordIsAlreadyGenerated(true);
	}
	
	/**
	 * Writes only the keyword; the window visit adds the opening parenthesis right after it.
	 */
	public void addOverKeyword(){
		buffer.append(" ").append(KEYWORD_OVER);	 //$NON-NLS-1$
	}
	
	public void addATKeyword() {
	}	
	
	public void addOrderByKeyword(){
		buffer.append(" ").append(KEYWORD_ORDER_BY).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addPartitionByKeyword(){
		buffer.append(" ").append(KEYWORD_PARTITION_BY).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addCaseKeyword(){
		buffer.append(KEYWORD_CASE).append(" "); //$NON-NLS-1$
	}
	
	public void addWhenKeyword(){
		buffer.append(" ").append(KEYWORD_WHEN).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addThenKeyword(){
		buffer.append(" ").append(KEYWORD_THEN).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addElseKeyword(){
		buffer.append(" ").append(KEYWORD_ELSE).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addEndKeyword(){
		buffer.append(" ").append(KEYWORD_END);	 //$NON-NLS-1$
	}

	/**
	 * Leaves the parenthesis open; the caller must append the arguments and the closing
	 * parenthesis.
	 */
	public void addCoalesceKeyword(){
		
	    buffer.append("COALESCE( "); 	
	}
	
	public void addAsKeyword(){
		buffer.append(" ").append(KEYWORD_AS).append(" ");	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void addFilterKeyword(){
		buffer.append(" ").append(KEYWORD_FILTER).append(" ");	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void addOpenParenthesis(){
		addSpace();
		buffer.append("(");	 //$NON-NLS-1$
		addSpace();
	}
	
	@Override
	public void addCloseParenthesis(){
		addSpace();
		buffer.append(")");	 //$NON-NLS-1$
		addSpace();
	}
	
	@Override
	public String bufferToString() {
		if (buffer.length() == 0) {
			return null;
		}
		else {
			return buffer.toString();
		}
	}
	
	@Override
	public String buildFormattedPatternForJoin(String pattern, String joinKeyword, int indentation){
		return pattern;
	}

	@Override
	public String buildFormattedPatternForSetOperator(String pattern, String opKeyword, int indentation){
		return pattern;
	}
	
	@Override
	public String buildFormattedPatternForLogicalOperator(String pattern, String opKeyword){
		return pattern;
	}

	@Override
	public String buildFormattedPatternPercentile(String form, String subType){
		return form;
	}
	
	@Override
	public void addNewLineAndIndentation() {}	
	
	@Override
	public void increaseCurrentBlockIndentationLevel() {}
	
	@Override
	public void decreaseCurrentBlockIndentationLevel() {}
	
	@Override
	public void increaseCurrentNodeIndentationLevel() {}
	
	@Override
	public void decreaseCurrentNodeIndentationLevel() {}
	
	@Override
	public void setCurrentNodeIndentationLevel(int depth) {}

	/**
	 * Renders every child, using the node's current child count.
	 */
	private String[] dumpChildren( SQLQueryNode node, IDataSourceCapabilities capabilities ){
		return this.dumpChildren(node, capabilities, node.getNumberChildren());
	}

	/**
	 * Each child is rendered into a new formatter of the same kind as this one (a copy-constructed
	 * SQLQueryFormatter, otherwise a plain builder sharing the properties) so its text is captured
	 * separately for a pattern slot. The array length is the larger of nArgs and the node's
	 * maximum child count: two children with a maximum of three give {a, b, null}, so a three-slot
	 * pattern still gets an argument for each slot.
	 */
	private String[] dumpChildren( SQLQueryNode node, IDataSourceCapabilities capabilities, int nArgs ){

		int maxArgs = node.getMaximumChildren();
		int argSize = Math.max(nArgs, maxArgs);
		String[] argValues = new String[argSize];

		for ( int i = 0; i < nArgs; i++ ) {
			QueryFormatter tmpFormatter = null;
			if( this instanceof SQLQueryFormatter ){
				tmpFormatter = new SQLQueryFormatter((SQLQueryFormatter)this);
			}
			else {
				tmpFormatter = new SQLQueryBuilder(this.getProps());
			}
			((SQLQueryNode)node.getChild(i)).accept(tmpFormatter ,capabilities);
			argValues[i] = tmpFormatter.bufferToString();
		}

		for( int i = nArgs; i < maxArgs; i++ ){
			argValues[i] = null;
		}
		return argValues;
	}

	/**
	 * Generic path for operator and function nodes: children are rendered into separate strings
	 * first, then either substituted into the capability pattern or, when there is no pattern,
	 * written as name(arg1,arg2) with no space between arguments and a trailing space. Example:
	 * name F with children rendering as a and b yields "F(a,b) ".
	 */
	@Override
public void visit( SQLAbstractFunction node, IDataSourceCapabilities capabilities ) {

		String pattern = node.getPattern(capabilities);

		// Escape XML characters in the pattern when the builder is configured for it
		if ((node.getType() == SQLNodeTypeEnum.SQLCOMPARISON) &&
				builderProps != null &&
				TRUE.equals(builderProps.getProperty(XML_ESCAPE_CHARACTER)))
		{
			pattern = XMLEscCharacter.escapeString(pattern);
		}

		String[] argValues = this.dumpChildren( node, capabilities );

		if(pattern != null){
			addText(SQLAbstractFunction.format(pattern, argValues));
		} else {

		addText(node.getFunctionName());
		addText("("); //$NON-NLS-1$

		// The loop uses the current child count, not the array length, so null padding slots from
		// dumpChildren are not printed.
		for( int i = 0; i < node.getNumberChildren(); i++ ){
				if (i > 0) addText(","); //$NON-NLS-1$
			addText(argValues[i]);
		}

		addText(")"); //$NON-NLS-1$ 
		addSpace();
		}
		// Only a formatter instance clears the node's cached pattern after use; the plain builder
		// leaves the cache in place.
		if (this instanceof SQLQueryFormatter) {
			node.clearPatternCache();
	}
	}

	@Override
public void visit( SQLAggregate node, IDataSourceCapabilities capabilities ){

		int nChildren = node.getNumberChildren();
		String pattern = node.getPattern(capabilities);
		
		// The window child is not a pattern argument: the count drops by one so dumpChildren
		// renders only the leading children, and the window is visited afterwards into this buffer
		// so its OVER clause follows the function text. The window is therefore expected after all
		// argument children.
		SQLQueryNode window = (SQLQueryNode)node.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
		if (window != null) {
			nChildren--;
		}

		String[] argValues = null;
		SQLAggregate.SubType aggrSubType = node.getSubType();
		boolean isPercentile = aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_CONT) 
								|| aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_DISC);
		// Percentile subtypes pass their pattern and subtype name through
		// buildFormattedPatternPercentile, which returns the pattern unchanged here; the
		// indentation raises around dumpChildren are undone by the two matching decreases after
		// it.
		if (isPercentile)
		{
			pattern = buildFormattedPatternPercentile(pattern, aggrSubType.toString());
			increaseCurrentNodeIndentationLevel();
			increaseCurrentNodeIndentationLevel();
		}
		argValues = this.dumpChildren( node, capabilities, nChildren );
		String sqlStr = SQLAbstractFunction.format(pattern, argValues);
		addText(sqlStr);
		if (isPercentile)
		{
			decreaseCurrentNodeIndentationLevel();
			decreaseCurrentNodeIndentationLevel();
		}

		if (window != null) {
			window.accept(this, capabilities);
		}
		// Unlike most visits, the aggregate clears its pattern cache whatever kind of builder this
		// is.
		node.clearPatternCache();
	}
	
	@Override
	public void visit( SQLArrayElement node, IDataSourceCapabilities capabilities ){
		
	}

	//ARRAY value constructor
	@Override
	public void visit( SQLArrayValueConstructor node, IDataSourceCapabilities capabilities ){
		// Children are visited into this buffer in order, separated by ", ", so children rendering
		// as x and y give ARRAY[x, y].
		addText("ARRAY"+'['); //$NON-NLS-1$
		for( int i = 0; i < node.getNumberChildren(); i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		addText("]"); //$NON-NLS-1$
	}

	/**
	 * Writes child 0, then AS and the delimited alias, so an expression rendering as e with alias
	 * n gives "e AS n" before any quoting of n.
	 */
	@Override
	public void visit( SQLAlias node, IDataSourceCapabilities capabilities ){


		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		addAsKeyword();
		SQLIdentifier.delimitName(capabilities, this.getBuffer(), node.getName());
	}

	@Override
	public void visit( SQLBetween node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	/**
	 * Writes CALL and the procedure's qualified name through the identifier visit, then the
	 * arguments in parentheses only when there are any; zero children give just "CALL name".
	 */
	@Override
	public void visit( SQLCall node, IDataSourceCapabilities capabilities ){

		addText(KEYWORD_CALL);
		// SQLIdentifier
		visit( (SQLIdentifier)node, capabilities );


		int nChildren = node.getNumberChildren();

		if ( nChildren > 0) {

			addSpace();
			addText("(");

			increaseCurrentNodeIndentationLevel();

			for( int i = 0; i < nChildren; i++ ) {

				if (i > 0) {
					addText(", ");
				}
				addNewLineAndIndentation();
				((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
			}

			decreaseCurrentNodeIndentationLevel();

			addNewLineAndIndentation();
			addText(")");
		}


	}


	/**
	* cast function, which will convert the given expression to a specific datatype
	*
	* When the pattern is used for sql generation, arg[0] holds the String-ed sub node,
	* arg[1] holds the type of the Cast, arg[2] the precision and arg[3] the scale
	*/
	@Override
public void visit( SQLCast node, IDataSourceCapabilities capabilities ) {
		String      pattern;
		Object[]    argValues;

		pattern    = node.getPattern(capabilities);
		// Always four slots; precision and scale become 0 when the type has none, so a pattern
		// that references the third and fourth arguments still gets values for them.
		argValues  = new Object[4];

		// Only child 0, the expression being cast, is rendered separately; the type text comes
		// from the node's data type, not from a child.
		QueryFormatter tmpFormatter = null;
		if( this instanceof SQLQueryFormatter ){
  		tmpFormatter = new SQLQueryFormatter((SQLQueryFormatter)this);
		}
		else {
		  tmpFormatter = new SQLQueryBuilder(this.getProps());
		}
		((SQLQueryNode)node.getChild(0)).accept(tmpFormatter ,capabilities);
		argValues[0] = tmpFormatter.bufferToString();

		argValues[1] = node.getDataType().getSQLText();
		if(node.getDataType().hasPrecision())
			argValues[2] = node.getDataType().getPrecision();
		else 
			argValues[2] = 0;
		
		if(node.getDataType().hasScale())
			argValues[3] = node.getDataType().getScale();
		else
			argValues[3] = 0;
		
		// Uses String.format directly rather than SQLAbstractFunction.format as the generic path
		// does.
		String sqlStr = String.format(pattern, argValues); 
		addText(sqlStr);
		if (this instanceof SQLQueryFormatter) {
			node.clearPatternCache();
		}
	}

	/**
	 * The generic visit runs on another, fresh builder and only its finished text lands in this
	 * buffer, so this builder's SELECT flag and other state are untouched by it.
	 */
	@Override
public void visit( SQLCoalesce node, IDataSourceCapabilities capabilities ) {

		QueryFormatter tmpFormatter = null;
		if( this instanceof SQLQueryFormatter ){
  		tmpFormatter = new SQLQueryFormatter((SQLQueryFormatter)this);
		}
		else {
		  tmpFormatter = new SQLQueryBuilder(this.getProps());
		}

		tmpFormatter.visit( (SQLAbstractFunction) node, capabilities );

		String newSQLStr = tmpFormatter.bufferToString();

		addText(newSQLStr);
	}

	@Override
	public void visit( SQLColumn node, IDataSourceCapabilities capabilities ){
		visit( (SQLIdentifier)node, capabilities );
	}
	
	@Override
	public void visit( SQLColumnStar node, IDataSourceCapabilities capabilities ){
		
		String table = node.getTableName();
		
		if( table != null){
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), table);
			addText(".");
		}
		addText("*");
	}

	@Override
	public void visit( SQLComparison node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction) node, capabilities );
	}

	@Override
	public void visit( SQLComputeBreak node, IDataSourceCapabilities capabilities ){

		addATKeyword();
		increaseCurrentNodeIndentationLevel();

		int nChildren = node.getNumberChildren();

		for( int i = 0; i < nChildren; i++ ) {

			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();
	}

	@Override
	public void visit( SQLCube node, IDataSourceCapabilities capabilities ){
		
		int nChildren = node.getNumberChildren();
		addText(node.getPattern(capabilities));
		addText("("); //$NON-NLS-1$
		for( int i = 0; i < nChildren; i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		addText(")"); //$NON-NLS-1$
	}
	
	@Override
public void visit( SQLDataType node, IDataSourceCapabilities capabilities ) {
		addText(node.getDataType().getSQLText());
	}

	/**
	 * SELECT is written only when no earlier visit in this select list wrote it; under a
	 * projection the projection writes SELECT first, this visit adds the DISTINCT pattern and the
	 * child, and a value-list child then clears the flag.
	 */
	@Override
public void visit( SQLDistinct node, IDataSourceCapabilities capabilities ) {

		
		if(!selectKeywordIsAlreadyGenerated())
			addSelectKeyword();
		

		addSpace();
		addText(node.getPattern(capabilities));
		addSpace();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
	}


	@Override
	public void visit( SQLExists node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	@Override
	public void visit( SQLExtract node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	@Override
	public void visit( SQLFid node, IDataSourceCapabilities capabilities ){
	
		visit( (SQLIdentifier)node, capabilities );

	}
	
	/**
	 * A relation source gets its own indentation step and line before it; the node then writes the
	 * rest of its clause into this builder through getNorbeviaSQL.
	 */
	@Override
public void visit( SQLFilter node, IDataSourceCapabilities capabilities ) {
		if( node.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION ) {

			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();

		}
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		addSpace();
		node.getNorbeviaSQL(capabilities, this);
	}

	@Override
	public void visit( SQLFunction node, IDataSourceCapabilities capabilities ){
		
		// The pattern stays null when no capabilities are given, which forces the name(args) path
		// below.
		String pattern = null;
		
		if (capabilities != null) {
			pattern = node.getPattern(capabilities);
		}
		int nArgs = node.getNumberChildren();

		SQLFunction.SubType subType = node.getSubType();

		// XMLQUERY and XMLEXISTS get this layout only when this is a formatter; a plain builder
		// renders them through the pattern or name(args) path. Child 0 comes first, the last child
		// follows PASSING when there are more than two children, or more than one for XMLEXISTS,
		// and for XMLQUERY child 1 follows. Example: XMLEXISTS with two children gives name( c0
		// PASSING c1 ).
		if( (this instanceof SQLQueryFormatter)
		&&( (subType == SQLFunction.SubType.XMLQUERY)
		|| ( subType == SQLFunction.SubType.XMLEXISTS) ) ) {

			addText(node.getFunctionName());
			addText("(");

			increaseCurrentBlockIndentationLevel();

			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(0)).accept(this, capabilities);

			if( (nArgs > 2)
			||( (nArgs > 1)
				&&( subType == SQLFunction.SubType.XMLEXISTS))){

				addNewLineAndIndentation();
				addText("PASSING ");					
				((SQLQueryNode)node.getChild(nArgs - 1)).accept(this, capabilities);
			}

			if( subType == SQLFunction.SubType.XMLQUERY ) {
				addNewLineAndIndentation();
				((SQLQueryNode)node.getChild(1)).accept(this, capabilities);

				decreaseCurrentBlockIndentationLevel();
			}

			decreaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();
			addText(")");
		}
		else if( nArgs > 0
		|| (( subType != SQLFunction.SubType.XMLATTRIBUTES ) && ( subType != SQLFunction.SubType.XMLNAMESPACES ))){
			
		
		// Reached when there are arguments, or for any subtype other than XMLATTRIBUTES and
		// XMLNAMESPACES; those two with zero children write nothing at all.
		String[] argValues = this.dumpChildren( node, capabilities );
		if(pattern != null){
			String formattedPattern = pattern;
			String sqlStr = SQLAbstractFunction.format(formattedPattern, argValues);
			addText(sqlStr);			
		} else {
		
			// DB-only function names are split by parseFunctionName; with more than one part, the
			// second-to-last part is delimited through the node and written with a dot before the
			// last part, and any earlier parts are dropped. Parts [a, b, f] write b.f, with b
			// quoted per the capabilities.
			if(node.isDBOnly()){
				//code for getting the function names
				
				String[] funcName =  node.parseFunctionName(node.getFunctionName());
				
				if(funcName.length > 1  ){
					node.delimitName(capabilities, this.getBuffer(), funcName[funcName.length-2]);
					addText(".");
			}
			
				addText(funcName[funcName.length-1]) ;
			}
			else{
				addText(node.getFunctionName());
			}
		addText("("); //$NON-NLS-1$

		// Arguments are separated by a bare comma, unlike the ", " used by list-style visits.
		for( int i = 0; i < nArgs; i++ ){
		if (i > 0) {
			addText(","); //$NON-NLS-1$
			}
			addText(argValues[i]);
		}
		
		addText(")");
		}
		}
		if (this instanceof SQLQueryFormatter) {
			node.clearPatternCache();
		}
	}

	/**
	 * Same order as the projection: SELECT if needed, child 1 (the select list), FROM, child 0
	 * (the source), then optional GROUP BY list, HAVING and WINDOW clauses. Node indentation is
	 * reset to zero after the source and after each clause, so a level raised inside one clause
	 * does not carry into the next.
	 */
	@Override
public void visit( SQLGroupBy node, IDataSourceCapabilities capabilities ) {
		
		if(!selectKeywordIsAlreadyGenerated())
		addSelectKeyword();
		

		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		addFromKeyword();

		if(node.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);

		setCurrentNodeIndentationLevel(0);

		// GROUP BY list

		SQLGroupByList grpbyList = node.getGroupByList( );
		if ( grpbyList != null ){

			grpbyList.accept( this, capabilities );
			setCurrentNodeIndentationLevel(0);
		}

		// HAVING
		SQLHaving sqlhaving = node.getHavingClause();
		if ( sqlhaving != null )
		{
			sqlhaving.accept( this, capabilities );
			setCurrentNodeIndentationLevel(0);
		}
		
		// WINDOW
		SQLWindowList sqlwindow = node.getWindowList();
		if ( sqlwindow != null )
		{
			sqlwindow.accept( this, capabilities );
			setCurrentNodeIndentationLevel(0);
		}

	}

	@Override
	public void visit( SQLGroupByList node, IDataSourceCapabilities capabilities ){
		// The space separates the source text from the GROUP BY list, which the node writes
		// through its callback.
		addText( " " ); //$NON-NLS-1$
		node.getNorbeviaSQL( capabilities, this );
	}

	@Override
	public void visit( SQLGroupingSets node, IDataSourceCapabilities capabilities ){
		addText(node.getPattern(capabilities));
		addText("("); //$NON-NLS-1$
		for( int i = 0; i < node.getNumberChildren(); i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			if(node.getChild(i).getType() == SQLNodeTypeEnum.SQLVALUELIST) {
				addText("("); //$NON-NLS-1$
				for( int j = 0; j < node.getChild(i).getNumberChildren(); j++ ) {
					if (j > 0) {
						addText(", "); //$NON-NLS-1$
					}
					((SQLQueryNode)node.getChild(i).getChild(j)).accept(this, capabilities);
				}
				addText(")"); //$NON-NLS-1$
			} else {
				((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
			}
		}
		addText(")"); //$NON-NLS-1$
	}

	// HAVING clause

	@Override
	public void visit( SQLHaving node, IDataSourceCapabilities capabilities ){
		addText(node.getPattern(capabilities));
		addSpace();
		increaseCurrentNodeIndentationLevel();
		addNewLineAndIndentation();
		node.getPredicate().accept( this, capabilities );
		decreaseCurrentNodeIndentationLevel();
	}
	
	/**
	 * Writes each present qualifier followed by a dot, then the name. Once an outer qualifier was
	 * written, a missing one still gets its dot, keeping positions: database D, no catalog, schema
	 * S, table T, name C give D..S.T.C before quoting. A missing table adds a dot only for columns
	 * and FIDs that have some qualifier, so a column with schema S and no table gives S..C.
	 */
	@Override
	public void visit( SQLIdentifier node, IDataSourceCapabilities capabilities ){

		String database = null;
		String catalog = node.getCatalogName();
		String schema  = node.getSchemaName();
		String table   = node.getTableName();
		// The database name is read only when the property is exactly "true"; otherwise it stays
		// null even if the node has one.
		if((this.builderProps != null) && TRUE.equals(this.builderProps.getProperty(PRINT_DB_NAME))){ //if database name if present : get the database name otherwise not.
			database = node.getDatabaseName();
	}
		if(database != null){
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), database);
			addText(".");
		}
		if( catalog != null){
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), catalog);
			addText(".");
		}else if(database != null){
			addText(".");
		}
		if( schema != null){
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), schema);
			addText(".");
		}else if( database != null || catalog != null){
			addText(".");
		}
		if( table != null){
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), table);
			addText(".");
		}else if((database != null || catalog != null || schema != null)
				&& (node.getType() == SQLNodeTypeEnum.SQLCOLUMN
						|| node.getType() == SQLNodeTypeEnum.SQLFID)){
				addText(".");
		}
		SQLIdentifier.delimitName(capabilities, this.getBuffer(), node.getName());
	}
		
	@Override
	public void visit( SQLIn node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	@Override
	public void visit( SQLIsDistinctFrom node, IDataSourceCapabilities capabilities ){

		// Parenthesised under a logical operator so the predicate stays grouped when joined by AND
		// or OR.
		boolean parentIsLogicalOperator = ( node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL);

		if(parentIsLogicalOperator){
			addText("(");
		}
		visit( (SQLAbstractFunction)node, capabilities );

		if( parentIsLogicalOperator )
		addText(")");
	}
	
	@Override
	public void visit( SQLIsNull node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}
	
	/**
	 * Only the outermost join of a nested chain raises indentation. Children are rendered
	 * separately and substituted with String.format into the pattern, which
	 * buildFormattedPatternForJoin returns unchanged here.
	 */
	@Override
public void visit( SQLJoin node, IDataSourceCapabilities capabilities ) {

		String pattern = node.getPattern(capabilities);

		if( node.getParent().getType() != SQLNodeTypeEnum.SQLJOIN ){
			increaseCurrentNodeIndentationLevel();
		}

		Object[] argValues = this.dumpChildren( node, capabilities );
		String formattedPattern = buildFormattedPatternForJoin(pattern, node.getJoinType().joinName(), node.getJoinLevel());
		
		String sqlStr = String.format( formattedPattern, argValues );
		addText(sqlStr);
	}
	
	@Override
	public void visit( SQLLike node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}
	
	/**
	 * A null value writes nothing. Otherwise a capability named "literals.format." plus the data
	 * type's capabilities key selects a format spec, e.g. a key date looks up
	 * literals.format.date; without a spec the JDBC literal text is used.
	 */
	@Override
public void visit( SQLLiteral node, IDataSourceCapabilities capabilities ) {

		Value value = node.getValue();

		if( value != null ) {
			
			String formatSpec = capabilities.getStringValue( "literals.format." + node.getDataType().getCapabilitiesKey(), null );  
			
			if(formatSpec != null) {
				addText(value.getFormattedLiteral(formatSpec));
			}
			else {
				addText(value.getJDBCLiteral());
			}
		}
	}
	
	/**
	 * An OR directly under an AND is wrapped in parentheses so that a AND (b OR c) keeps its
	 * grouping, since AND binds tighter than OR; an AND, or an OR elsewhere, gets none. Only AND
	 * and OR subtypes pass through the formatting hook; other subtypes use the raw pattern.
	 */
	@Override
public void visit( SQLLogical node, IDataSourceCapabilities capabilities ) {

		String pattern = node.getPattern(capabilities);
		Object[] argValues = this.dumpChildren( node, capabilities );
		String fName = node.getFunctionName();
		
		if (node.getSubType() == SQLLogical.SubType.OR) {
			IXQEQueryNode parent = node.getParent();
			if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL 
				&& ((SQLLogical)parent).getSubType() == SQLLogical.SubType.AND) {
				
				StringBuffer sBuffer = new StringBuffer();
				sBuffer.append("(");
				sBuffer.append(buildFormattedPatternForLogicalOperator(pattern, fName));
				sBuffer.append(")");
				
				pattern = sBuffer.toString(); 
			} else {
				pattern = buildFormattedPatternForLogicalOperator(pattern, fName);
			}
		} else if (node.getSubType() == SQLLogical.SubType.AND) {
			pattern = buildFormattedPatternForLogicalOperator(pattern, fName);
		}

		addText(String.format( pattern, argValues ));
		if (this instanceof SQLQueryFormatter) {
			node.clearPatternCache();
		}
	}
	
	/**
	 * When the capability is absent the flag is TRUE. Only null or an exact "false" writes the SQL
	 * text bare; otherwise pass-through SQL gets double braces and other native SQL single braces,
	 * so text x becomes {{x}} or {x}.
	 */
	@Override
	public void visit( SQLNativeSql node, IDataSourceCapabilities capabilities ){
		
		String flag = capabilities.getStringValue(USE_NATIVE_SQL_SYNTAX, TRUE);
		
		// { is the delimiter for an unambiguous SQL expression
		if( flag == null || flag.equals(FALSE)){
			//flag is false, no '{', append value as is
			addText(node.getSqlString());
		}else{
			if(node.isPassThrough()){
				addText("{{" + node.getSqlString() + "}}");
		}else{
				addText("{" + node.getSqlString() + "}");
		}			
		}
	}

	/**
	 * Braces are considered only when this is a formatter; a plain builder always writes the text
	 * bare, and in the formatter branch only "false" gives bare text.
	 */
	@Override
	public void visit( SQLNativeSQLValueExpression node, IDataSourceCapabilities capabilities ){
		
		if( this instanceof SQLQueryFormatter ){
			String flag = capabilities.getStringValue(USE_NATIVE_SQL_SYNTAX, TRUE);
	
			// { is the delimiter for an unambiguous SQL expression
			if( flag.equals(FALSE)){
				//flag is false, no '{', append value as is
				addText(node.getSqlString());
			}else{
				addText("{" + node.getSqlString() + "}");
			}
		}else{
			addText(node.getSqlString());
		}
	}
	
	@Override
	public void visit( SQLNull node, IDataSourceCapabilities capabilities ){
		// Written as is, with its own padding spaces.
		addText(KEYWORD_NULL);
	}

	//This node has no impact on query builder
	@Override
	public void visit( SQLNullArgument node, IDataSourceCapabilities capabilities ){
	}

	@Override
	public void visit( SQLNullIf node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	@Override
	public void visit( SQLOption node, IDataSourceCapabilities capabilities ) {
		// The option text is written unchanged, with no delimiting or spacing.
		addText(node.getValue());
	}

	@Override
public void visit( SQLOrdinal node, IDataSourceCapabilities capabilities ) {
		addText(Integer.valueOf(node.getValue()));
	}

	@Override
	public void visit( SQLOverlaps node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	/**
	 * Parameterized SQL writes a bare ? placeholder; text SQL writes the name between colons, so a
	 * parameter named p becomes :p:.
	 */
	@Override
public void visit( SQLParameter node, IDataSourceCapabilities capabilities) {

		boolean useParamSQL = node.getUseParameterizedSQL();

		if ( useParamSQL) {
		// Parameterized SQL (JDBC only)
			addText("?");
		} else {
		// Text SQL
			addText(":");
			addText(node.getName());
			addText(":");
		}
	}

	/**
	 * PARTITION BY is followed by the children, separated by ", ", each on its own line one level
	 * deeper.
	 */
	@Override
	public void visit( SQLPartition node, IDataSourceCapabilities capabilities ){

		addPartitionByKeyword();
		increaseCurrentNodeIndentationLevel();

		int nChildren = node.getNumberChildren();

		for( int i = 0; i < nChildren; i++ ) {

			if (i > 0) {
				addText(", ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}

		decreaseCurrentNodeIndentationLevel();
	}

	/**
	 * Children are written comma-separated, giving the implicit cross-join form a, b.
	 */
	@Override
	public void visit( SQLProduct node, IDataSourceCapabilities capabilities ){

		int nChildren = node.getNumberChildren();

		for( int i = 0; i < nChildren; i++ ) {

			if( i > 0 ) {
				addText(", ");
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
	}

	/**
	 * Child 1 is written before FROM and child 0 after it; an optional third child is written
	 * straight after the source with no added space.
	 */
	@Override
public void visit( SQLProject node, IDataSourceCapabilities capabilities ) {
	
		if(!selectKeywordIsAlreadyGenerated())
			addSelectKeyword();
		

		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		addFromKeyword();

		SQLQueryNode       child       = (SQLQueryNode)node.getChild( 0 );
		int                childType   = child.getType();

		if( childType == SQLNodeTypeEnum.SQLRELATION){
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		child.accept( this, capabilities );

		if( node.getNumberChildren( ) > 2 ) {

			((SQLQueryNode)node.getChild(2)).accept( this, capabilities );
		}
		if( childType == SQLNodeTypeEnum.SQLRANGEVAR) {
			decreaseCurrentNodeIndentationLevel();
		}
	}

	/**
	 * Writes nothing when the node has no pattern.
	 */
	@Override
public void visit( SQLQuantifier node, IDataSourceCapabilities capabilities){
		String pattern = node.getPattern(capabilities);
		Object[] argValues = this.dumpChildren( node, capabilities );
		if (pattern != null) {
			addText(String.format( pattern, argValues ));
		}
	}
	
	@Override
	public void visit( SQLQueryBlock node, IDataSourceCapabilities capabilities ){
		
		// Open block. That is add 'As', parenthesis and indentations.
		if (node.getName() != null) {
			node.openBlock(this);
		}

		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		
		// Closes the block. That is add the name of the sub query. prepending 'As' to the name
		//   and the end parenthesis. 
		if (node.getName() != null) {
			node.closeBlock(capabilities, this, false);
		}
	}


	/**
	 * Under WITH only the child is written, since the WITH visit writes the name, column list, AS
	 * and parentheses itself. Otherwise a non-relation child (a derived table) is wrapped in
	 * padded parentheses and followed by the delimited range name and any derived column list, as
	 * in ( ... ) t(a, b).
	 */
	@Override
	public void visit( SQLRangeVar node, IDataSourceCapabilities capabilities ){

		
		SQLQueryNode       child       = (SQLQueryNode)node.getChild( 0 );
		SQLQueryNode       parent      = (SQLQueryNode) node.getParent();
		int                childType   = child.getType();
		int				   parentType  = parent.getType();

		if( parentType == SQLNodeTypeEnum.SQLWITH){

			child.accept( this, capabilities );
		}else {
			if (childType != SQLNodeTypeEnum.SQLRELATION) {
				// Inside a product only the first range variable raises block indentation and only
				// the last lowers it, so a comma list of derived tables shares one level; outside
				// a product each one raises and lowers its own.
				if (parentType != SQLNodeTypeEnum.SQLPRODUCT || parent.getChild(0) == node) {
					increaseCurrentBlockIndentationLevel();
				}
				addOpenParenthesis();
			} else if (parentType != SQLNodeTypeEnum.SQLJOIN) {
				increaseCurrentNodeIndentationLevel();
				addNewLineAndIndentation();				
			}

			child.accept( this, capabilities );

			if( childType != SQLNodeTypeEnum.SQLRELATION) {
				addCloseParenthesis();
				int last = parent.getNumberChildren() - 1;
				if (parentType != SQLNodeTypeEnum.SQLPRODUCT || parent.getChild(last) == node) {
					decreaseCurrentBlockIndentationLevel();
				}
			}

			addSpace();
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), node.getName());

			List<String> nameList = node.getDerivedColumnList();
			// A null or empty column list writes nothing, not "()".
			if (nameList != null && nameList.size() > 0) {

				addText("(");

				for(int i = 0 ; i <nameList.size() ; i++){
					if( i > 0 ){
						addText(", ");
					}
					SQLIdentifier.delimitName(capabilities, this.getBuffer(), nameList.get(i));
				}
				addText(")");
			}

			if( childType == SQLNodeTypeEnum.SQLRELATION) {
				decreaseCurrentNodeIndentationLevel();
			}
		}
	}

	@Override
public void visit( SQLRelation node, IDataSourceCapabilities capabilities ) {
		visit( (SQLIdentifier)node, capabilities );

	}

	/**
	 * Same layout as CUBE: the pattern text, then the children in parentheses separated by ", ".
	 */
	@Override
public void visit( SQLRollup node, IDataSourceCapabilities capabilities ){
		
		int nChildren = node.getNumberChildren();

		addText(node.getPattern(capabilities));
		addText("("); //$NON-NLS-1$
		for( int i = 0; i < nChildren; i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		addText(")"); //$NON-NLS-1$
	}
	
	/**
	 * Each row starts on a new line and is written as (x, y).
	 */
	@Override
	public void visit( SQLRowValueConstructor node, IDataSourceCapabilities capabilities ){

		addNewLineAndIndentation();
		addText( "(" );
		int nChildren = node.getNumberChildren();
		for( int i = 0; i < nChildren; i++ ){

			if( i > 0 ) {
					addText(", ");
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		addText( ")" );
	}

	 // add indentation when printing CASE WHEN THEN END
	@Override
public void visit( SQLSearchedCase node, IDataSourceCapabilities capabilities ) {

		// Inside a group-by list, sort-key list, alias, value list or filter the CASE stays
		// inline; elsewhere it starts on a new indented line, and the matching decrease at the end
		// uses the same test. Child 0 holds the WHEN entries as a value list whose children are
		// visited one by one, so the value-list visit itself does not run; an optional child 1 is
		// the ELSE value.
		int[] types = {
			SQLNodeTypeEnum.SQLGROUPBYLIST, SQLNodeTypeEnum.SQLSORTKEYLIST, SQLNodeTypeEnum.SQLALIAS, SQLNodeTypeEnum.SQLVALUELIST, SQLNodeTypeEnum.SQLFILTER
		};
		if( ! node.isParentOfTypes(types) ) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		addCaseKeyword();
		increaseCurrentNodeIndentationLevel();

		// WHEN ... THEN ... entries
		SQLValueList vList = (SQLValueList)node.getChild(0);
		for( int i = 0; i < vList.getNumberChildren(); i++ ) {
			((SQLQueryNode)vList.getChild(i)).accept( this, capabilities );
		}

		// else value
		if( node.getNumberChildren() >1 ){
			addElseKeyword();
			((SQLQueryNode)node.getChild(1)).accept( this, capabilities );
		}

		decreaseCurrentNodeIndentationLevel();

		addEndKeyword();

		if( ! node.isParentOfTypes(types) ) {
			decreaseCurrentNodeIndentationLevel();
		}
	}

	/**
	 * Writes SELECT unconditionally and raises the flag, so a DISTINCT or TOP below it does not
	 * write a second one.
	 */
	@Override
public void visit( SQLSelect node, IDataSourceCapabilities capabilities ) {

		addSelectKeyword();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
	}

	/**
	 * The two-slot pattern is applied left to right: children A, B and C with a pattern such as
	 * "%s UNION %s" give A UNION B, then A UNION B UNION C.
	 */
	@Override
	public void visit( SQLSetOperator node, IDataSourceCapabilities capabilities ){
		
		String pattern = node.getPattern(capabilities);
		Object[] argValues = this.dumpChildren( node, capabilities );
		String formattedPattern = buildFormattedPatternForSetOperator(pattern, node.getSetOperatorName(), node.getNestedLevel());

		// combine the arguments pairwise from left to right, the result so far
		// becoming the left argument of the next step
		Object[] twoArgs = new Object[2];
		twoArgs[0] = argValues[0];
		String sofar = null;
		for( int i = 1; i < argValues.length; i++ ){

			twoArgs[1] = argValues[i];
			sofar = String.format( formattedPattern, twoArgs );
			twoArgs[0] = sofar;
		}
		addText(sofar);
	}
	
	@Override
	public void visit( SQLSimilar node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	/**
	 * Like the searched CASE, but child 0 is the case operand written right after CASE, child 1
	 * holds the WHEN entries and an optional child 2 is the ELSE value.
	 */
	@Override
	public void visit( SQLSimpleCase node, IDataSourceCapabilities capabilities ){

		int[] types = {
			SQLNodeTypeEnum.SQLGROUPBYLIST, SQLNodeTypeEnum.SQLSORTKEYLIST, SQLNodeTypeEnum.SQLALIAS, SQLNodeTypeEnum.SQLVALUELIST, SQLNodeTypeEnum.SQLFILTER
		};
		if( ! node.isParentOfTypes(types) ) {
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}

		addCaseKeyword();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities); // value

		increaseCurrentNodeIndentationLevel();

		// WHEN ... THEN ... entries
		SQLValueList vList = (SQLValueList)node.getChild(1);
		for( int i = 0; i < vList.getNumberChildren(); i++ ) {
			((SQLQueryNode)vList.getChild(i)).accept( this, capabilities );
		}

		// else value
		if( node.getNumberChildren() >2 ){
			addElseKeyword();
			((SQLQueryNode)node.getChild(2)).accept( this, capabilities );
		}

		decreaseCurrentNodeIndentationLevel();

		addEndKeyword();

		if( ! node.isParentOfTypes(types) ) {
			decreaseCurrentNodeIndentationLevel();
		}
	}

	/**
	 * Child 0 is the sorted input, followed by a space and the ordering text the node writes
	 * through its callback.
	 */
	@Override
	public void visit( SQLSort node, IDataSourceCapabilities capabilities ){
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
		addText(" ");
		node.getNorbeviaSQL(capabilities, this);
	}

	/**
	 * Writes the key, then ASC or DESC; NULLS FIRST or NULLS LAST is added only when the
	 * capabilities support general.nullsOrdering, and any other null-ordering value writes
	 * nothing.
	 */
	@Override
public void visit( SQLSortKey node, IDataSourceCapabilities capabilities ) {

		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);

		if( node.isAscending() ) {
			addText(KEYWORD_ASC);
		}
		else {
			addText(KEYWORD_DESC);
		}
		if( capabilities.isSupported( "general.nullsOrdering" ) ){ //$NON-NLS-1$
			SQLSortKey.NullOrdering    nullOrdering  = node.getNullOrder();

			if( nullOrdering == SQLSortKey.NullOrdering.NULLS_FIRST ) {
					addText(KEYWORD_NULLS_FIRST);
			}
			else {
				if( nullOrdering == SQLSortKey.NullOrdering.NULLS_LAST ) {
					addText(KEYWORD_NULLS_LAST);
		}
		}
	}
	}

	// add indentation for ORDER BY list
	@Override
public void visit( SQLSortKeyList node, IDataSourceCapabilities capabilities ) {
		// Each key starts a new line one level deeper, with keys separated by ", ".
		increaseCurrentNodeIndentationLevel();
		int nChildren = node.getNumberChildren();
		
		for( int i = 0; i < nChildren; i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		decreaseCurrentNodeIndentationLevel();
	}

	// add indentation for sub query
	@Override
public void visit( SQLSubQuery node, IDataSourceCapabilities capabilities ) {

		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		increaseCurrentBlockIndentationLevel();
		boolean needParenthesis = true;
		IXQEQueryNode parent = node.getParent();
		// Under an IN predicate no parentheses are added here, so the subquery text reaches the IN
		// node's pattern slot as it is; every other parent gets padded parentheses. Block
		// indentation is raised either way.
		if (parent.getType() == SQLNodeTypeEnum.SQLIN) {
			needParenthesis = false;
		}
		if (needParenthesis) {
		addOpenParenthesis();
		}
		child.accept(this, capabilities);
		if (needParenthesis) {
			addCloseParenthesis();
		}
		decreaseCurrentBlockIndentationLevel();
	}

	
	/**
	 * Writes child 0, then FILTER, then child 1 one level deeper.
	 */
	@Override
public void visit( SQLSummaryFilter node, IDataSourceCapabilities capabilities ) {

		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);

		addFilterKeyword();

		increaseCurrentNodeIndentationLevel();
		addNewLineAndIndentation();
		
		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		
		decreaseCurrentNodeIndentationLevel();
	}

	/**
	 * Only XMLTABLE gets this custom layout; other subtypes take the generic function path.
	 */
	@Override
	public void visit( SQLTableFunction node, IDataSourceCapabilities capabilities ){
		if( node.getSubType() == SQLTableFunction.SubType.XMLTABLE ) {

			RowType rowType = (RowType)node.getDataType();
			int nArgs = node.getNumberChildren();
			int nColumns = rowType.getNumberColumns();
			// The last nColumns children hold the column paths, so baseIndex is where they start:
			// six children and three row columns give baseIndex 3, so child 2 follows PASSING and
			// children 3, 4 and 5 are the paths; with five children baseIndex is 2 and PASSING is
			// skipped.
			int baseIndex = nArgs - nColumns;

			// add new line and indent
			addNewLineAndIndentation();

			addText(node.getFunctionName());
			addText("(");

			// A null-argument first child is skipped; otherwise it is written on its own line
			// before child 1.
			if( node.getChild(0).getType() != SQLNodeTypeEnum.SQLNULLARGUMENT )
			{
				increaseCurrentBlockIndentationLevel();
				addNewLineAndIndentation();
				((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
				
				// add new line and indent
				addNewLineAndIndentation();
			}
			increaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
			
			// add new line and indent
			addNewLineAndIndentation();

			if( baseIndex > 2 )
			{
				addText("PASSING");
				increaseCurrentBlockIndentationLevel();
				((SQLQueryNode)node.getChild(2)).accept(this, capabilities);
				
				// add new line and indent
				addNewLineAndIndentation();
			}

			addText("COLUMNS ");
			increaseCurrentBlockIndentationLevel();
			addNewLineAndIndentation();

			for( int i = 0; i < nColumns; i++ )
			{
				if( i > 0 )
				{
					addText(",");
					addNewLineAndIndentation();
				}

				// Column names are wrapped in the capabilities' identifier quote string when it is
				// non-empty and written bare when it is null or empty; each is followed by its SQL
				// type, PATH and its path child.
				String pattern = capabilities.getIdentifierQuoteString();

				if( ( pattern == null ) || ( pattern.length() == 0 ) )
				{
					addText(rowType.getFieldName( i ));
				}
				else
				{
					addText(pattern);
					addText(rowType.getFieldName( i ));
					addText(pattern);
				}
				addSpace();
				addText(rowType.getFieldDataType( i ).getSQLText());
				addText(" PATH ");

				((SQLQueryNode)node.getChild( baseIndex + i )).accept(this, capabilities);
			}
			decreaseCurrentBlockIndentationLevel();
			decreaseCurrentBlockIndentationLevel();
			// add new line and indent
			addNewLineAndIndentation();
			addText(")");
		}
		else
		{
			visit( (SQLAbstractFunction)node, capabilities );
		}
	}

	/**
	 * VALUES is followed by the rows separated by ", "; each row value constructor starts its own
	 * line.
	 */
	@Override
public void visit( SQLTableValueConstructor node, IDataSourceCapabilities capabilities ) {

		addText("VALUES ");
		increaseCurrentBlockIndentationLevel();
		int nChildren = node.getNumberChildren();
		for( int i = 0; i < nChildren; i++ ) {
			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);
		}
		decreaseCurrentBlockIndentationLevel();
	}
	
	/**
	 * Child 1 is written right after TOP and before child 0, with a space between them.
	 */
	@Override
public void visit( SQLTop node, IDataSourceCapabilities capabilities ) {
		
		if(!selectKeywordIsAlreadyGenerated())
		addSelectKeyword();
		

		addText(KEYWORD_TOP);

		((SQLQueryNode)node.getChild(1)).accept(this, capabilities);
		addSpace();
		((SQLQueryNode)node.getChild(0)).accept(this, capabilities);
	}
	

	
	@Override
	public void visit( SQLTrim node, IDataSourceCapabilities capabilities ){
		visit( (SQLAbstractFunction)node, capabilities );
	}

	@Override
	public void visit( SQLUser node, IDataSourceCapabilities capabilities ){
		// The user name is written as is, without delimiting.
		addText(node.getName());
	}
	
	/**
	 * With child precedence 3 under parent precedence 2 the child is wrapped; with 1 under 2 it is
	 * not, and equal values also wrap, so a same-level operand is grouped explicitly. A value
	 * expression whose parent is any other node type is never wrapped.
	 */
	@Override
public void visit( SQLValueExpression node, IDataSourceCapabilities capabilities ) {

		IXQEQueryNode parent = node.getParent();

		// wrap value in parentheses when its precedence is not below the parent's
		if( (parent.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION) &&
			((node.getSubType().precedence() >= ((SQLValueExpression) parent).getSubType().precedence()))) {
			addText("(");
			visit((SQLAbstractFunction)node, capabilities); 
			addText(")");
		}
		else {
			visit((SQLAbstractFunction)node, capabilities); 

		}

		if (this instanceof SQLQueryFormatter) {
			node.clearPatternCache();
		}
	}

	//Value List
	@Override
	public void visit( SQLValueList node, IDataSourceCapabilities capabilities ){

		List<SQLAlias> aliasList = node.getAliasList();

		increaseCurrentNodeIndentationLevel();
		for( int i = 0; i < node.getNumberChildren(); i++ ){
			if (i > 0) {
				addText(","); //$NON-NLS-1$
				addText(" ");
			}
			addNewLineAndIndentation();
			((SQLQueryNode)node.getChild(i)).accept(this, capabilities);

			if( aliasList != null){
				if( aliasList.get(i) != null){
					addAsKeyword();
					SQLIdentifier.delimitName(capabilities, this.getBuffer(), aliasList.get(i).getName());
				}
			}
		}
		decreaseCurrentNodeIndentationLevel();

		// the next select list needs its own SELECT keyword
		this.setSelectKeywordIsAlreadyGenerated(false);
	}

	/**
	 * Writes WHEN, child 0, THEN, child 1.
	 */
	@Override
public void visit( SQLWhen node, IDataSourceCapabilities capabilities ) {

		addWhenKeyword();
		((SQLQueryNode)node.getChild(0)).accept( this, capabilities );
		addThenKeyword();
		((SQLQueryNode)node.getChild(1)).accept( this, capabilities );
	}

	/**
	 * Writes OVER and an opening parenthesis, then an optional referenced window name,
	 * compute-break columns, PARTITION BY and ORDER BY, then an optional frame clause and the
	 * closing parenthesis.
	 */
	@Override
public void visit( SQLWindow node, IDataSourceCapabilities capabilities ) {

		boolean orderByExist = false;
		// over
		increaseCurrentNodeIndentationLevel();
		addOverKeyword();
		addText("(");
		if (node.getReferenceName() != null) {
			addSpaceAndText(node.getReferenceName());
		}
		
		increaseCurrentNodeIndentationLevel();
		// compute break columns
		IXQEQueryNode child = node.getComputeBreak();
		if( child != null ) {
			((SQLQueryNode)child).accept(this, capabilities);
		}

		// partition by

		child = node.getPartitionBy();
		if( child != null ) {
			((SQLQueryNode)child).accept(this, capabilities);
		}

		// order by
		child = node.getOrderBy();
		if( child != null ) {
			addOrderByKeyword();
			((SQLQueryNode)child).accept(this, capabilities);
			orderByExist = true;
		}
		decreaseCurrentNodeIndentationLevel();
		// Window Frame Units and Between
		Integer lower = node.getWindowFrameLowerBound();
		
		if (lower != null) {
			addNewLineAndIndentation();
			addSpaceAndText(node.getWindowFrameUnits());
			
			Integer upper = node.getWindowFrameUpperBound();
			// Lower bound
			if (upper != null) {
				addSpaceAndText("BETWEEN");
			}
			if (lower.intValue() == Integer.MIN_VALUE) {
				addText(" UNBOUNDED");
				addText(" PRECEDING");
			} else {
				int x = lower.intValue();
				if (x < 0) {
					addSpaceAndText(Integer.toString( -x ));
					addText(" PRECEDING");
				} else if (x == 0) {
					addText(" CURRENT ROW");
				} else {
					addSpaceAndText(Integer.toString( x ));
					addText(" FOLLOWING");
				}
			}
			if (upper != null) {
				// Upper bound
				addSpaceAndText("AND");
				// For the upper bound Integer.MAX_VALUE means UNBOUNDED FOLLOWING; other values
				// follow the same sign rule as the lower bound.
				if (upper.intValue() == Integer.MAX_VALUE) {
					addText(" UNBOUNDED");
					addText(" FOLLOWING");
				} else {
					int x = upper.intValue();
					if (x < 0) {
						addSpaceAndText(Integer.toString( -x ));
						addText(" PRECEDING");
					} else if (x == 0) {
						addText(" CURRENT ROW");
					} else {
						addSpaceAndText(Integer.toString( x ));
						addText(" FOLLOWING");
					}
				}
			}
		} else if ( orderByExist && node.getParent().getType() == SQLNodeTypeEnum.SQLAGGREGATE ) {
			SQLAggregate aggr = (SQLAggregate)node.getParent();
			
			if ( aggr.getSubType() == SQLAggregate.SubType.SUM
					|| aggr.getSubType() == SQLAggregate.SubType.MAX
					|| aggr.getSubType() == SQLAggregate.SubType.MIN
					|| aggr.getSubType() == SQLAggregate.SubType.AVG
					|| aggr.getSubType() == SQLAggregate.SubType.COUNT
					|| aggr.getSubType() == SQLAggregate.SubType.FIRST_VALUE
					|| aggr.getSubType() == SQLAggregate.SubType.LAST_VALUE ) {
				addNewLineAndIndentation();
				addText(" ROWS BETWEEN");
				addText(" UNBOUNDED");
				addText(" PRECEDING");
				addSpaceAndText("AND");
				addText(" CURRENT ROW");
			}
			
		}
		
		// clean up close bracket with over keyword
		addNewLineAndIndentation();
		addText(")");

		decreaseCurrentNodeIndentationLevel();
	}
	
	// WINDOW clause, e.g. (WINDOW W1 AS (PARTITION BY EMPNO DESC), 
	//                     W2 AS (W1 ORDER BY REGION ASC)) 
	
	@Override
	public void visit( SQLWindowList node, IDataSourceCapabilities capabilities ){

		// Writes the WINDOW keyword from the pattern, then each named window as its name and AS
		// followed by the window visit's text, separated by ", ".
		addNewLineAndIndentation();
		addText( node.getPattern( capabilities ) );  // WINDOW keyword
		addText( " " );
		
		increaseCurrentNodeIndentationLevel();
		int nChildren = node.getNumberChildren();
		for ( int i = 0; i < nChildren; i++ ){
			SQLWindow win = (SQLWindow)node.getChild( i );

			if (i > 0) {
				addText(", "); //$NON-NLS-1$
			}
			
			addNewLineAndIndentation();
			addText( win.getName() );  // Window Name
			addText( " " );
			addText( "AS" );
			addText( " " );
			
			win.accept(this, capabilities);
		}
		decreaseCurrentNodeIndentationLevel();
	}
	
	/**
	 * The last child is the main query; each earlier child is a common table expression, either a
	 * range variable or a query block, written as name, optional column list, AS and its body in
	 * padded parentheses. A range-variable body is visited with WITH as its parent, so it writes
	 * only its child and the name is not repeated. When the WITH is itself under a range variable,
	 * the whole clause is parenthesised.
	 */
	@Override
public void visit( SQLWith node, IDataSourceCapabilities capabilities ) {

		int nChildren = node.getNumberChildren();

		IXQEQueryNode parent = node.getParent();

		if (parent.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
			increaseCurrentBlockIndentationLevel();
			addOpenParenthesis();
		}
		// add new line and indent+WITH keyword
		addNewLineAndIndentation();
		addText(KEYWORD_WITH);

		SQLQueryNode child = null;
		String tableCommonExprName = null;
		List<String> nameList = null;

		for( int i = 0; i < nChildren-1; i++ ) {
			if( i > 0 )
			{
				addText(", ");
			}
			child = (SQLQueryNode)node.getChild(i);
			// i.e. TABLE COMMON EXPR
			if( child.getType() == SQLNodeTypeEnum.SQLRANGEVAR )
			{
				tableCommonExprName = ((SQLRangeVar)child).getName();
				nameList = ((SQLRangeVar)child).getDerivedColumnList();
			}
			else
			{
				tableCommonExprName = ((SQLQueryBlock)child).getName();
				nameList = ((SQLQueryBlock)child).getDerivedColumnList();
			}
			addNewLineAndIndentation();
			SQLIdentifier.delimitName(capabilities, this.getBuffer(), tableCommonExprName);

			if (nameList != null && nameList.size() > 0) {

				addText("(");

				for(int j=0 ; j <nameList.size() ; j++){
					if( j > 0 ){
						addText(", ");
					}
					SQLIdentifier.delimitName(capabilities, this.getBuffer(), nameList.get(j));
				}
				addText(")");
			}

			addAsKeyword();
			this.increaseCurrentBlockIndentationLevel();
			addOpenParenthesis();
			child.accept(this, capabilities);
			addCloseParenthesis();
			this.decreaseCurrentBlockIndentationLevel();
		}
		((SQLQueryNode)node.getChild(nChildren-1)).accept(this, capabilities);
		if (parent.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
			addCloseParenthesis();
			this.decreaseCurrentBlockIndentationLevel();
		}
	}
}
