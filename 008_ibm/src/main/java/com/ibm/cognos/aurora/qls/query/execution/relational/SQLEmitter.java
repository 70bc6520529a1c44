/*
 * Walks a tree of SQL plan nodes and builds SQL text by double dispatch: each visit method appends
 * its fragment to one shared buffer and recurses through accept(this). emit clears the buffer,
 * takes the queryNum-th child of the query specification as a SQLSelect, walks it, and returns the
 * text together with that select's column mapping. getNumQueries gives the count of children that
 * emit can address. Function and logical nodes render each argument with a separate child emitter,
 * so every argument becomes its own string for a format pattern.
 */
package com.ibm.cognos.aurora.qls.query.execution.relational;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.norbevia.aurora.core.util.StringSubstitutionEngine;
import com.ibm.cognos.aurora.qls.query.QueryLogicalStorageImpl;
import com.ibm.norbevia.aurora.qls.query.execution.IQueryEmitter;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.ISQLQueryNode;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAbstractFunction;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAggregate;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAlias;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLDataType;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLDistinct;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLFilter;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLGroupBy;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLGroupByList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLHaving;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLIn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical.SubType;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLPartition;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLProduct;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLProject;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRelation;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRowLimit;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSort;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKey;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKeyList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLValueList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLWindow;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecification;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.Map;

/**
 * Here we walk the SQL query spec and emit SQL text. Big assumption: the query
 * spec is "correct", i.e. no silly combinations of query node types. We are not
 * going to check.
 */
public class SQLEmitter implements IQueryEmitter {
	public static final String PROPERTY_COLUMN_MAPPING = "mapping";

	/**
	 * Holds the SQL being built; reset and emit clear it, and getSql reads it.
	 */
	private final StringBuilder sBuilder = new StringBuilder();
	protected final QueryLogicalStorageImpl qls;
	private Map<IDataItem, Integer> mapping;
	private final QuerySpecification querySpec;

	public SQLEmitter(QuerySpecification querySpecNode, QueryLogicalStorageImpl qlsImpl) {
		this.querySpec = querySpecNode;
		this.qls = qlsImpl;
	}

	/**
	 * Builds a sub-emitter that shares qls, mapping and querySpec but starts with its own empty
	 * buffer, so a subtree's text can be captured as a standalone string.
	 */
	private SQLEmitter(SQLEmitter visitor) {
		super();
		this.qls = visitor.qls;
		this.mapping = visitor.mapping;
		this.querySpec = visitor.querySpec;
	}

	/**
	 * Renders each parameter child in isolation and fills the pattern's format slots in order;
	 * e.g. a pattern "SUM(%s)" with a column child yields SUM("t"."x"). String.format throws if
	 * the pattern asks for more arguments than there are parameters, and ignores any extra
	 * arguments.
	 */
	public void visit(SQLAbstractFunction node) {
		final int nParameters = node.getNumberParameters();
		final String[] argValues = new String[nParameters];
		for (int i = 0; i < nParameters; i++) {
			SQLEmitter visitor = new SQLEmitter(this);
			((ISQLQueryNode) node.getChild(i)).accept(visitor);
			argValues[i] = visitor.getSql();
		}
		// The cast passes the array as the varargs themselves rather than as a single argument.
		sBuilder.append(String.format(node.getPattern(), (Object[]) argValues));
	}

	/**
	 * The OVER clause from the window is appended straight after the function text, e.g. RANK()
	 * OVER (ORDER BY "d").
	 */
	public void visit(SQLAggregate node) {
		visit((SQLAbstractFunction) node);
		ISQLQueryNode window = (ISQLQueryNode) node.getWindow();
		if (null != window)
			window.accept(this);
	}

	/**
	 * Emits the child expression, then the double-quoted alias, e.g. "t"."x" AS "total".
	 */
	public void visit(SQLAlias node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append(" AS \"").append(node.getName()).append("\"");
	}

	/**
	 * Identifiers are double-quoted and qualified only when a table name exists: "orders"."id" or
	 * just "id".
	 */
	public void visit(SQLColumn node) {
		String tableName = node.getTableName();
		String name = node.getName();
		if (tableName != null) {
			sBuilder.append("\"").append(tableName).append("\".");
		}
		sBuilder.append("\"").append(name).append("\"");
	}

	public void visit(SQLDataType node) {
		sBuilder.append(node.getDataType().toString().toUpperCase());
	}

	public void visit(SQLDistinct node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append("DISTINCT ");

	}

	/**
	 * The source text comes first, so WHERE and the predicate follow the FROM part the child has
	 * written.
	 */
	public void visit(SQLFilter node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append(" WHERE ");
		((ISQLQueryNode) node.getPredicate()).accept(this);
	}

	/**
	 * Emits the select list, then FROM and the source, and adds GROUP BY only when a group-by list
	 * exists.
	 */
	public void visit(SQLGroupBy node) {
		node.getOutputList().accept(this);
		sBuilder.append(" FROM ");
		((ISQLQueryNode) node.getChild(0)).accept(this);
	
		if (node.getGroupByList() != null) {
			sBuilder.append(" GROUP BY ");
			node.getGroupByList().accept(this);
		}

	}

	/**
	 * Writes the grouping expressions as a comma-separated list.
	 */
	public void visit(SQLGroupByList node) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) sBuilder.append(", ");
			((ISQLQueryNode) node.getChild(i)).accept(this);
		}
	}

	public void visit(SQLHaving node) {
	}

	/**
	 * Yields child0 IN (child1); with a value list as the second child this gives e.g. "c" IN
	 * ('a', 'b').
	 */
	public void visit(SQLIn node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append(" IN (");
		((ISQLQueryNode) node.getChild(1)).accept(this);
		sBuilder.append(")");		
	}

	/**
	 * Every literal becomes a single-quoted string after escaping, so numeric values are also
	 * written as quoted text.
	 */
	public void visit(SQLLiteral node) {
		sBuilder.append("'").append(StringSubstitutionEngine.escapeSQLString(node.getValue().stringValue())).append("'");
	}

	/**
	 * Arguments are rendered in isolation, as for functions, before the bracketing decision.
	 */
	public void visit(SQLLogical node) {

		final int nParameters = node.getNumberParameters();
		final String[] argValues = new String[nParameters];
		for (int i = 0; i < nParameters; i++) {
			SQLEmitter visitor = new SQLEmitter(this);
			((ISQLQueryNode) node.getChild(i)).accept(visitor);
			argValues[i] = visitor.getSql();
		}

		// The parent decides the brackets: an OR under an AND gives a AND (b OR c), and an AND
		// under an OR gives a OR (b AND c). Nesting of the same operator stays unbracketed.
		ISQLQueryNode parent = (ISQLQueryNode) node.getParent();
		boolean needBracket = false;
		// an OR inside an AND (or the reverse) is bracketed; 3019 is the logical node type
		if (node.getSubType() == SubType.OR && parent.getNodeType() == QueryNodeTypeEnum.SQLLOGICAL
				&& ((SQLLogical)parent).getSubType() == SubType.AND || node.getSubType() == SubType.AND && parent.getNodeType() == QueryNodeTypeEnum.SQLLOGICAL
				&& ((SQLLogical)parent).getSubType() == SubType.OR) {
			needBracket = true;
		}		
		if (needBracket)
			sBuilder.append("(");
		sBuilder.append(String.format(node.getPattern(), (Object[]) argValues));
		if (needBracket)
			sBuilder.append(")");		
	}

	public void visit(SQLPartition node) {
	}

	/**
	 * Writes the sources as a comma-separated FROM list.
	 */
	public void visit(SQLProduct node) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) sBuilder.append(", ");
			((ISQLQueryNode) node.getChild(i)).accept(this);
		}	
	}

	/**
	 * Emits the output list, then FROM and the single source child.
	 */
	public void visit(SQLProject node) {
		node.getOutputList().accept(this);
		sBuilder.append(" FROM ");
		((ISQLQueryNode) node.getChild(0)).accept(this);
	}

	/**
	 * A plain relation is written directly. Any other subtree is wrapped as a subquery, with
	 * SELECT added here because only SQLSelect writes that keyword. Both forms are followed by the
	 * quoted alias, e.g. "sales" "s" or (SELECT ...) "s".
	 */
	public void visit(SQLRangeVar node) {
		ISQLQueryNode child = (ISQLQueryNode) node.getChild(0);
		// node type 3024 is emitted as is, anything else as a subquery
		if (child.getNodeType() == QueryNodeTypeEnum.SQLRELATION) {
			child.accept(this);
		} else {
			sBuilder.append(" (SELECT ");
			child.accept(this);
			sBuilder.append(")");
		}
		sBuilder.append(" \"").append(node.getName()).append("\"");		
	}

	/**
	 * Adds the schema qualifier only when one is set: "dbo"."sales" or "sales".
	 */
	public void visit(SQLRelation node) {
		final String schema = node.getSchemaName();
		if (schema != null) {
			sBuilder.append("\"").append(schema).append("\".");
		}
		sBuilder.append("\"").append(node.getTableName()).append("\"");
	}

	/**
	 * LIMIT follows the complete inner query text, using the row limit's string form.
	 */
	public void visit(SQLRowLimit node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append(" LIMIT ");
		sBuilder.append(node.getRowLimit().stringValue());
	}

	/**
	 * Writes the SELECT keyword once for the top query; inner project or group-by nodes do not add
	 * it.
	 */
	public void visit(SQLSelect node) {
		sBuilder.append("SELECT ");
		((ISQLQueryNode) node.getChild(0)).accept(this);
	}

	public void visit(SQLSort node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		sBuilder.append(" ORDER BY ");
		node.getSortKeyList().accept(this);
	}

	/**
	 * Ascending is the SQL default, so only descending keys get a suffix.
	 */
	public void visit(SQLSortKey node) {
		((ISQLQueryNode) node.getChild(0)).accept(this);
		if(!node.isAscending()) {
			sBuilder.append(" DESC");
		}
	}

	public void visit(SQLSortKeyList node) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) sBuilder.append(", ");
			((ISQLQueryNode) node.getChild(i)).accept(this);
		}	
	}

	public void visit(SQLValueList node) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			if (i > 0) sBuilder.append(", ");
			((ISQLQueryNode) node.getChild(i)).accept(this);
		}
	}

	/**
	 * With no order-by the clause is just OVER ().
	 */
	public void visit(SQLWindow node) {
		sBuilder.append(" OVER (");
		ISQLQueryNode orderBy = (ISQLQueryNode) node.getOrderBy();
		if (null != orderBy) {
			sBuilder.append("ORDER BY ");
			orderBy.accept(this);
		}
		sBuilder.append(")");
	}
	
	public String getSql() {
		return sBuilder.toString();
	}

	public void reset() {
		sBuilder.setLength(0);
	}

	/**
	 * Clearing the buffer first keeps repeated emit calls from concatenating queries. queryNum
	 * must lie in 0 to getNumQueries() - 1, and that child must be a SQLSelect.
	 */
	public QueryInfo emit(int queryNum) {
		reset();
		SQLSelect sqlSelect = (SQLSelect)querySpec.getChild(queryNum);
		visit(sqlSelect);	
		return new QueryInfo(sBuilder.toString(), sqlSelect.getColumnMapping());
	}

	public int getNumQueries() {
		return querySpec.getNumberChildren();
	}

}
