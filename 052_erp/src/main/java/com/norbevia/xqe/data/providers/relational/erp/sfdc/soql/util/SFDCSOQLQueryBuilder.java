/*
 * Renders an SQL query tree as SOQL text by visiting each node and appending to the inherited
 * buffer. Function, comparison, logical and aggregate nodes first render each child through a
 * fresh builder (dumpChildren) and then fill a pattern with those strings. When a comparison or IN
 * pairs a column with literals, the column's metadata from the first relation of the result
 * context decides how the literals are reshaped. Date and time prefixes and quotes are stripped,
 * timestamps are rewritten into T-joined form ending in .000Z, and equality on NVarchar columns
 * becomes INCLUDES or EXCLUDES. The group-by flag is copied into every child builder.
 */
package com.norbevia.xqe.data.providers.relational.erp.sfdc.soql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.util.SQLAbstractUnformattedQueryFormatter;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.erp.sfdc.SFDCTabularResult;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.util.List;
import java.util.Properties;

public class SFDCSOQLQueryBuilder extends SQLAbstractUnformattedQueryFormatter
{

	/**
	 * Set by visit(SQLGroupBy) and passed to each child builder in dumpChildren, so nested
	 * renderings see the same value.
	 */
	private boolean queryContainsGroupby = false;

	/**
	 * Each prefix ends in a space, so "TIMESTAMP " cannot match a TIME check: after TIME comes S,
	 * not a space.
	 */
	private static final String DATE 			= "DATE ";//$NON-NLS-1$
	private static final String TIMESTAMP 		= "TIMESTAMP ";//$NON-NLS-1$
	private static final String TIME 			= "TIME ";//$NON-NLS-1$
	/**
	 * Comparison rewriting only takes place when the node's pattern equals one of these strings
	 * character for character.
	 */
	private static final String EQUALS_PATTERN 	= "%1$s = %2$s";//$NON-NLS-1$
	private static final String NOTEQUALS_PATTERN = "%1$s <> %2$s";//$NON-NLS-1$
	private static final String INCLUDES_PATTERN = "%1$s INCLUDES ( %2$s )";//$NON-NLS-1$
	private static final String EXCLUDES_PATTERN = "%1$s EXCLUDES ( %2$s )";//$NON-NLS-1$
	private static final String T 				= "T";//$NON-NLS-1$
	private static final String TIMEZONE_ENDS 	= ".000Z";//$NON-NLS-1$
	/**
	 * The character code of the single quote; indexOf(int) looks it up as a char.
	 */
	private static final int SINGLE_QUOTE_ASCII = 39;

	/**
	 * Stays null for the no-argument and Properties constructors, yet visit(SQLAbstractFunction)
	 * reads it for every patterned node.
	 */
	private SFDCTabularResult resultsetContext = null;
	
	public SFDCSOQLQueryBuilder() {
		
	}
	
	public SFDCSOQLQueryBuilder(SFDCTabularResult rContext)
	{
		super();
		resultsetContext = rContext;
	}

	/**
	 * builderProps is only read for the XMLEscapeCharacter switch in comparisons; child builders
	 * from dumpChildren do not receive it.
	 */
	public SFDCSOQLQueryBuilder(Properties props)
	{
		super();
		builderProps = props;
	}

	/**
	 * Under a WITH only the child is written. A non-relation child is wrapped in parentheses, and
	 * a relation child goes on a new indented line unless the parent is a join. A derived column
	 * list, if present, follows as (a, b) with delimited names.
	 */
	public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities)
	{
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		SQLQueryNode parent = (SQLQueryNode) node.getParent();
		int childType = child.getType();
		int parentType = parent.getType();

		if (parentType == SQLNodeTypeEnum.SQLWITH)
		{
			child.accept(this, capabilities);
			return;
		}

		if (childType != SQLNodeTypeEnum.SQLRELATION)
		{
			// Here, we are treating the case of
			// FROM
			// v1, => a table or sublink: no newline added.
			// (select c1, c2
			// from t1)

			if (!(parentType == SQLNodeTypeEnum.SQLPRODUCT
			    && parent.getChild(0) != node))
			{
				increaseCurrentBlockIndentationLevel();
			}
			// If it must be in parenthesis
			addOpenParenthesis();
		}
		else
		{
			// starts with a select: indent on a new line
			if (parentType != SQLNodeTypeEnum.SQLJOIN)
			{
				increaseCurrentNodeIndentationLevel();
				addNewLineAndIndentation();
			}
		}

		// Generate the child
		child.accept(this, capabilities);

		if (childType != SQLNodeTypeEnum.SQLRELATION)
		{
			addCloseParenthesis();

			int last = parent.getNumberChildren() - 1;
			// Mirrors the raise above: lowered except for items before the last one of a product.
			if (!(parentType == SQLNodeTypeEnum.SQLPRODUCT
			    && parent.getChild(last) != node))
			{
				decreaseCurrentBlockIndentationLevel();
			}
		}

		addSpace();

		List<String> nameList = node.getDerivedColumnList();
		if (nameList != null && nameList.size() > 0)
		{

			addText("(");
			for (int i = 0; i < nameList.size(); ++i)
			{
				if (i > 0)
				{
					addText(", ");
				}

				SQLIdentifier.delimitName(getBuffer(), nameList
				    .get(i), capabilities.getColumnDelimiter(), false);
			}
			addText(")");
		}

		if (childType == SQLNodeTypeEnum.SQLRELATION)
		{
			decreaseCurrentNodeIndentationLevel();
		}
	}

	public void visit(SQLAlias node, IDataSourceCapabilities capabilities)
	{
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
	}

	/**
	 * Writes BETWEEN as two bounds joined by AND, e.g. x BETWEEN 1 AND 5 gives roughly (x>=1 AND
	 * x<=5); the first argument's text is written twice.
	 */
	public void visit(SQLBetween node, IDataSourceCapabilities capabilities)
	{
		String[] argValues = dumpChildren(node, capabilities);

		addOpenParenthesis();
		addText(argValues[0]);
		addText(">=");//$NON-NLS-1$
		addText(argValues[1]);
		addSpaceAndText("AND");
		addSpaceAndText(argValues[0]);
		addText("<=");//$NON-NLS-1$
		addText(argValues[2]);
		addCloseParenthesis();
	}

	/**
	 * Each item goes on its own indented line, and items after the first are preceded by ", ". The
	 * select-keyword flag is cleared afterwards.
	 */
	public void visit(SQLValueList node, IDataSourceCapabilities capabilities)
	{
		increaseCurrentNodeIndentationLevel();
		for (int i = 0; i < node.getNumberChildren(); ++i)
		{
			if (i > 0)
			{
				addText(",");//$NON-NLS-1$
				addText(" ");//$NON-NLS-1$
			}

			addNewLineAndIndentation();
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		decreaseCurrentNodeIndentationLevel();
		setSelectKeywordIsAlreadyGenerated(false);
	}

	private String[] dumpChildren(SQLQueryNode node,
	    IDataSourceCapabilities capabilities)
	{
		return dumpChildren(node, capabilities, node.getNumberChildren());
	}

	/**
	 * The array has max(nArgs, maxArgs) slots. With 2 children and a maximum of 3 it holds [a, b,
	 * null]. Each child is rendered by its own builder, so its text can be placed anywhere in a
	 * pattern without touching this buffer.
	 */
	private String[] dumpChildren(SQLQueryNode node,
	    IDataSourceCapabilities capabilities, int nArgs)
	{
		int maxArgs = node.getMaximumChildren();
		String[] argValues = new String[Math.max(nArgs, maxArgs)];
		for (int i = 0; i < nArgs; ++i)
		{
			QueryFormatter tmpFormatter = new SFDCSOQLQueryBuilder(resultsetContext);
			((SFDCSOQLQueryBuilder)tmpFormatter).setContainsGroupby(containsGroupby());
			((SQLQueryNode) node.getChild(i)).accept(tmpFormatter, capabilities);
			argValues[i] = tmpFormatter.bufferToString();
		}
		for (int i = nArgs; i < maxArgs; ++i)
		{
			argValues[i] = null;// The SQLFunction pattern must handle this.
		}
		return argValues;
	}

	public void visit(SQLIdentifier node, IDataSourceCapabilities capabilities)
	{
		String name = node.getName();

		// Columns and FIDs are wrapped with the source's column delimiter; other identifiers are
		// written as they are.
		if ((node.getType() == SQLNodeTypeEnum.SQLCOLUMN) || (node.getType() == SQLNodeTypeEnum.SQLFID)) {
			StringBuilder columnName = new StringBuilder();

			SQLIdentifier.delimitName(columnName, name, capabilities
					.getColumnDelimiter(), false);
			addText(columnName.toString());
		}
		else {
			addText(name);
		}
	}

	/**
	 * Writes name(arg1,arg2) with no spaces, rendering the children straight into this buffer.
	 */
	public void visit(SQLFunction node, IDataSourceCapabilities capabilities)
	{
		addText(node.getFunctionName());

		int noOfChildren = node.getNumberChildren();
		addText("(");
		for (int i = 0; i < noOfChildren; ++i)
		{
			if (i > 0)
			{
				addText(",");//$NON-NLS-1$
			}
			((SQLQueryNode) node.getChild(i)).accept(this, capabilities);
		}
		addText(")");
	}

	public void visit(SQLAbstractFunction node,
	    IDataSourceCapabilities capabilities)
	{
		String pattern = node.getPattern(capabilities);
		// The pattern is escaped only for comparisons, and only when the property is exactly
		// "true".
		if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON
		    && builderProps != null
		    && "true".equals(builderProps.getProperty("XMLEscapeCharacter")))
		{
			pattern = XMLEscCharacter.escapeString(pattern);
		}

		String[] argValues = dumpChildren(node, capabilities);
		if (pattern != null)
		{
			IXQEQueryNode columnNode = node.getChild(0);
			IXQEQueryNode valueNode = node.getChild(1);
			
			String columnName = null;

			List<IMetadata> listTableMetadata = null;
			List<IPhysicalColumn> listColumnMetadata = null;
			IDataType columnDataType = null;
			
			String literalTemp = null;  
			IMetadata table = null;
			
			// Every patterned node reads the first relation here, so the result context must be
			// set and must list at least one relation.
			String mainRelationName = resultsetContext.getRelations().get(0);
			
			// Only two-argument comparisons of a column with a literal are reshaped. The first
			// metadata entry for the main relation must be a physical table, or
			// XQERuntimeException is thrown. The column is found by exact, case-sensitive name.
			if(argValues.length == 2 && node instanceof SQLComparison)
			{
				if(columnNode != null && valueNode != null 
						&& columnNode instanceof SQLColumn 
						&& valueNode instanceof SQLLiteral)
				{
					columnName = (String) columnNode.getPropertyValue("name");
					
					listTableMetadata = resultsetContext
							.getTableNamestoColumnMetadataMap().get(
									mainRelationName);
					
					table = listTableMetadata.get(0);
					
					if (!(table instanceof IPhysicalTable)) {
						throw new XQERuntimeException();
					}
			
					listColumnMetadata = ((IPhysicalTable) table).getColumns();
	
					if(listColumnMetadata != null)
					{
						for (IMetadata column : listColumnMetadata) {
							if (column.getName().equals(columnName)) {
								columnDataType = column.getDataType();
								
								// Example: a literal written TIMESTAMP 'D H' loses its prefix and
								// quotes and becomes DTH.000Z.
								if(columnDataType.isTimestamp())
								{
									argValues[1] = convertToTimeStampFormat
														(removeApostrophe(
														removeConstactFromDateLiteral(argValues[1])));
									break;
								}
								else if(columnDataType.isDate())
								{
									argValues[1] = removeApostrophe(removeConstactFromDateLiteral(argValues[1]));
									break;
								}
								else if(columnDataType.isTime())
								{
									argValues[1] = removeApostrophe(removeConstactFromDateLiteral(argValues[1]));
									break;
								}
								else if (columnDataType.equals(DataTypeFactory.getNVarcharType()))
								{
									if(pattern.equals(EQUALS_PATTERN))
									{
										pattern = INCLUDES_PATTERN;
									}
									else if(pattern.equals(NOTEQUALS_PATTERN))
									{
										pattern = EXCLUDES_PATTERN;	
									}
									break;
								}
							}
						}
					}
				}
			}
			else if(argValues.length == 2 && node instanceof SQLIn)
			{
				// For IN, the values are rebuilt from the list node's own literal children instead
				// of the rendered argValues[1], joined with ", ". Non-literal children are
				// skipped. If the list has no literals, argValues[1] ends up null.
				if(columnNode != null && valueNode != null 
						&& columnNode instanceof SQLColumn 
						&& valueNode instanceof SQLValueList)
				{
					 columnName = (String) columnNode.getPropertyValue("name");
					
					listTableMetadata = resultsetContext
							.getTableNamestoColumnMetadataMap().get(
									mainRelationName);
					
					table = listTableMetadata.get(0);
					
					if (!(table instanceof IPhysicalTable)) {
						throw new XQERuntimeException();
					}
			
					listColumnMetadata = ((IPhysicalTable) table).getColumns();
	
					if (listColumnMetadata != null) {
						for (IMetadata column : listColumnMetadata) {
							if (column.getName().equals(columnName)) {
								columnDataType = column.getDataType();
								IXQEQueryNode[] values = null;
								literalTemp = null;
								
								if(columnDataType.isTimestamp())
								{
									// strip the literal prefix and quotes from each value
									values = valueNode.getChildren();
									if(values != null)
									{
										for(IXQEQueryNode value : values)
										{
											if(value != null && value instanceof SQLLiteral)
											{
												if(literalTemp == null)
												{
													literalTemp = convertToTimeStampFormat(removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString())));
												}
												else
												{
													literalTemp = literalTemp + ","+ " " +convertToTimeStampFormat(removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString())));
												}
											}
										}
									}
									
									argValues[1] = literalTemp;
								}
								else if(columnDataType.isDate())
								{
									values = valueNode.getChildren();
									if(values != null)
									{
										for(IXQEQueryNode value : values)
										{
											if(value != null && value instanceof SQLLiteral)
											{
												if(literalTemp == null)
												{
													literalTemp = removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString()));
												}
												else
												{
													literalTemp = literalTemp + ","+ " " +removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString()));
												}
											}
										}
									}
									
									argValues[1] = literalTemp;									
								}
								else if(columnDataType.isTime())
								{	
									values = valueNode.getChildren();
									if(values != null)
									{
										for(IXQEQueryNode value : values)
										{
											if(value != null && value instanceof SQLLiteral)
											{
												if(literalTemp == null)
												{
													literalTemp = removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString()));
												}
												else
												{
													literalTemp = literalTemp + ","+ " " +removeApostrophe(removeConstactFromDateLiteral(((SQLLiteral)value).getValue().getString()));
												}
											}
										}
									}
									
									argValues[1] = literalTemp;
								}
								else
								{	
									// For an NVarchar column the whole IN becomes col INCLUDES (
									// list ), using the list as already rendered.
									columnDataType = column.getDataType();
									if (columnDataType != null && columnDataType.equals(DataTypeFactory.getNVarcharType()))
									{
										pattern = INCLUDES_PATTERN;	
									}
								}
								// Stops at the first column with a matching name, whatever its
								// type.
								break;
							}
						}
					}
				}
			}				

			// The first argument fills %1$s and the second %2$s.
			addText(SQLAbstractFunction.format(pattern, argValues));
		}
		else
		{
			// With no pattern the node is written as name(a,b) followed by a space.
			addText(node.getFunctionName());
			addText("(");//$NON-NLS-1$
			for (int i = 0; i < node.getNumberChildren(); ++i)
			{
				if (i > 0)
				{
					addText(",");//$NON-NLS-1$
				}
				addText(argValues[i]);
			}
			addText(")");//$NON-NLS-1$
			addSpace();
		}
	}

	/**
	 * Returns the text between the first and second quote only when the string starts with a
	 * quote; "'abc'" gives abc. Anything after the second quote is dropped. Other strings and null
	 * come back unchanged.
	 */
	protected String removeApostrophe(String str)
	{
		String temp = str;

		if (str != null) {
			int idx1 = str.indexOf(SINGLE_QUOTE_ASCII);
			if (idx1 == 0) {
				int idx2 = str.indexOf(SINGLE_QUOTE_ASCII, idx1 + 1);
				if (idx2 > -1) {
					temp = str.substring(idx1 + 1, idx2);
				}
			}

		}

		return temp;
		
	}
	
	/**
	 * Removes only a prefix at position 0, case-sensitive, checked in the order DATE, TIMESTAMP,
	 * TIME; otherwise the string is returned unchanged.
	 */
	protected String removeConstactFromDateLiteral(String str)
	{
		int index = -1;
		if (str != null) 
		{
			index = str.indexOf(DATE);
			if(index == 0)
			{
				return str.substring(DATE.length());
			}
			
			 index = str.indexOf(TIMESTAMP);
			if(index == 0)
			{
				return str.substring(TIMESTAMP.length());
			}
						
			 index = str.indexOf(TIME);
			if(index == 0)
			{
				return str.substring(TIME.length());
			}
		}		
		return str;
	}
	
	/**
	 * The string must not be null. A value that contains T and ends in .000Z is returned as it is.
	 * Otherwise it is split on single spaces, and exactly two tokens are joined with T and get
	 * .000Z unless they already end with it: "D H" gives "DTH.000Z". Any other token count is
	 * returned unchanged.
	 */
	protected String convertToTimeStampFormat(String str)
	{
		String[] tokens = null;
		StringBuilder sb = null;
		
		if(str.contains(T) && str.endsWith(TIMEZONE_ENDS))
		{
			return str;
		}
		
		tokens = str.split(" ");
		
		sb = new StringBuilder();
		
		if(tokens.length == 2)
		{
			sb.append(tokens[0]);
			sb.append(T);
			sb.append(tokens[1]);
			
			if(!tokens[1].endsWith(TIMEZONE_ENDS))
			{
				sb.append(TIMEZONE_ENDS);
			}
			
			return sb.toString();
		}
		
		return str;
	}
	
	
	/**
	 * Writes SELECT once, then child 1 (the select list), then FROM, then child 0 (the source),
	 * then an optional child 2.
	 */
	public void visit(SQLProject node, IDataSourceCapabilities capabilities)
	{
		if (!selectKeywordIsAlreadyGenerated())
		{
			addSelectKeyword(null);
		}
		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
		addFromKeyword();
		
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		int childType = child.getType();
		if (childType == SQLNodeTypeEnum.SQLRELATION)
		{
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}
		child.accept(this, capabilities);

		if (node.getNumberChildren() > 2)
		{
			((SQLQueryNode) node.getChild(2)).accept(this, capabilities);
		}

		if (childType == SQLNodeTypeEnum.SQLRANGEVAR)
		{
			decreaseCurrentNodeIndentationLevel();
		}
	}

	/**
	 * Writes the source, a space, and then lets the node write its own condition through this
	 * builder.
	 */
	public void visit(SQLFilter node, IDataSourceCapabilities capabilities)
	{
		if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION)
		{
			increaseCurrentNodeIndentationLevel();
			addNewLineAndIndentation();
		}
		
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		
		addSpace();
		
		node.getNorbeviaSQL(capabilities, this);		
	}

	/**
	 * An OR whose parent is an AND gets parentheses to keep precedence, so a OR b under AND is
	 * written (a OR b). The children's rendered strings fill the rebuilt pattern through
	 * String.format.
	 */
	public void visit(SQLLogical node, IDataSourceCapabilities capabilities)
	{
		String pattern = node.getPattern(capabilities);
		Object[] argValues = dumpChildren(node, capabilities);
		String fName = node.getFunctionName();
		
		 
		if(node.getSubType() == SQLLogical.SubType.OR)
		{
			IXQEQueryNode parent = node.getParent();
			if(parent.getType() == SQLNodeTypeEnum.SQLLOGICAL && 
					((SQLLogical)parent).getSubType() == SQLLogical.SubType.AND)
			{
				StringBuffer sBuffer = new StringBuffer();
				sBuffer.append("(");
				sBuffer.append(buildFormattedPatternForLogicalOperator(pattern, fName));
				sBuffer.append(")");
				pattern = sBuffer.toString();
			}				
			else
			{
				pattern = buildFormattedPatternForLogicalOperator(pattern, fName);
			}
			
		}
		else if(node.getSubType() == SQLLogical.SubType.AND)
		{
			pattern = buildFormattedPatternForLogicalOperator(pattern, fName);
		}
		
		
		addText(  String.format(pattern, argValues)  );
	}
	
	

	/**
	 * Sends comparisons through the SQLAbstractFunction path so their literals are reshaped.
	 */
	public void visit(SQLComparison node, IDataSourceCapabilities capabilities)
	{
		visit((SQLAbstractFunction)node, capabilities);
	}
	
	/**
	 * A window child is left out of the argument count and written after the aggregate text.
	 * Percentile aggregates get a within-group pattern and two extra indentation levels while
	 * their text is added.
	 */
	public void visit(SQLAggregate node, IDataSourceCapabilities capabilities) 
	{
		int nChildren = node.getNumberChildren();
		String pattern = node.getPattern(capabilities);
		SQLQueryNode window = (SQLQueryNode) node.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW); 
		if (window != null) { 
			nChildren--; 
		}

		SQLAggregate.SubType aggrSubType = node.getSubType();
		boolean isPercentile = aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_CONT) ||
							   aggrSubType.equals(SQLAggregate.SubType.PERCENTILE_DISC);
		
		if (isPercentile) { 
			// build the pattern with the within group info
			pattern = buildFormattedPatternPercentile(pattern, aggrSubType.toString());
			increaseCurrentNodeIndentationLevel();
			increaseCurrentNodeIndentationLevel();
		}
		
		String[] argValues = dumpChildren(node, capabilities, nChildren);
		String sqlStr = SQLAbstractFunction.format(pattern, argValues);
		
		addText(sqlStr);
		
		if (isPercentile) { 
			decreaseCurrentNodeIndentationLevel();
			decreaseCurrentNodeIndentationLevel();
		}
		
		if (window != null) {
			window.accept(this, capabilities);
		}
		
	}

	
	/**
	 * The flag is set after the parent class has written the GROUP BY.
	 */
	@Override
	public void visit(SQLGroupBy node, IDataSourceCapabilities capabilities)
	{
		super.visit(node, capabilities);
		
		queryContainsGroupby = true;
	}

	public boolean containsGroupby()
	{
		return queryContainsGroupby;
	}
	
	public void setContainsGroupby(boolean containGroupBy)
	{
		queryContainsGroupby = containGroupBy;
	}
	
	
	/**
	 * The copy carries only the result context, not the group-by flag or builderProps.
	 */
	public QueryFormatter copyFormatter()
	{
		return new SFDCSOQLQueryBuilder(resultsetContext);
	}


}
