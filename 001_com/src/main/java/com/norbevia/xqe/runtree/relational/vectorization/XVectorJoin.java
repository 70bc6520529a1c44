package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLSortKey.NullOrdering;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.XJoin.JoinType;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Abstract class representing vectorized join operators. Contains the join
 * type and a list of Join objects representing a join based on a key at the
 * respective index in both input tables.
 *
 */
public abstract class XVectorJoin extends XTabularResultSet implements IVectorContext {
	private static final long serialVersionUID = 1;
	/**
	 * Default value for packet size used to create output batches
	 */
	private static final int DEFAULT_PACKET_SIZE = 50;
	/**
	 * Packet size used to create the row batches sent to the downstream operator.
	 * It can be modified should we create more/larger or less/smaller batches.
	 */
	protected int packetSize = DEFAULT_PACKET_SIZE;
	/**
	 * Attribute name for the join type
	 */
	protected static final String ATTRIBUTE_JOINTYPE = "joinType";

	/**
	 * Attribute name for is lateral
	 */
	protected static final String ATTRIBUTE_ISLATERAL = "isLateral";

	/**
	 * Sub-element name of the sequence of join definitions
	 */
	protected static final String ELEMENT_JOINS = "Joins";
	protected static final String ELEMENT_NULLORDERING = "nullOrdering";

	protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
			LogLevel.ERROR);

	/**
	 * Join type as defined by a {@link XJoin.JoinType} value
	 */
	protected JoinType joinType;
	/**
	 * Join keys as defined by an ordered list of join definitions
	 */
	protected List<Join> joins;

	/**
	 * Flag that determines whether this is a lateral joins
	 */
	protected boolean isLateral;

	/**
	 * Null value ordering for each join key
	 */
	private NullOrdering[] nullOrdering;

	/**
	 * Sets the Join type of {@code this} join using the {@link #joinType
	 * joinType} field.
	 *
	 * @param theJoinType
	 *            the join type
	 */
	public void setJoinType(JoinType theJoinType) {
		joinType = theJoinType;
	}

	/**
	 * Sets the Join columns to {@code pJoins}.
	 *
	 * @param pJoins
	 *            the join columns
	 */
	public void setJoins(List<Join> pJoins) {
		joins = pJoins;
	}

	/**
	 * Return the null values default ordering which can be either NULL FIRST or
	 * NULL LAST
	 *
	 * @return NullOrdering
	 *
	 */
	@Override
	public NullOrdering[] getNullOrdering() {
		return nullOrdering;
	}

	/**
	 * Sets the null value ordering to the {@code nullValueOrdering} defined in a
	 * sort key
	 *
	 * @param nullValueOrdering
	 *
	 */
	public void setNullOrdering(NullOrdering[] nullValueOrdering) {
		this.nullOrdering = nullValueOrdering;
	}

	/**
	 * Return whether this is a lateral join or not
	 *
	 * @return the isLateral
	 */
	public boolean isLateralJoin() {
		return isLateral;
	}

	/**
	 * Sets the lateral of {@code this} join.
	 *
	 * @param lateralJoin
	 *            the lateral join flag
	 */
	public void setLateral(boolean lateralJoin) {
		isLateral = lateralJoin;
	}

	/**
	 * Return the operator which represents the predicate of this join. If there
	 * are 2 children, the join does not have a predicate clause; otherwise the
	 * predicate is the last child.
	 *
	 * @return The node representing the join predicate.
	 */
	public IXQEQueryNode getPredicate() {
		// Two children are the two join inputs; any further child is taken as the predicate.
		int nChildren = getNumberChildren();
		if (nChildren == 2) {
			return null;
		}
		return getChild(nChildren - 1);
	}

	/**
	 * Return the vector transformation context for this operator converting from
	 * row-based to vector batches.
	 *
	 * @return The associated vectorization context
	 */
	@Override
	public XVectorContext getVectorizationContext() {
		return vContext;
	}

	/**
	 * Dump the operator information for printing to a trace file.
	 *
	 * @param trace
	 *            The destination for the printout
	 * @param includeRuntimeSpecifics
	 *            Whether to include runtime specifics
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		dumpAttributes(trace);
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		vContext.dumpInfo(trace);
		if (joins == null) {
			return;
		}
		trace.beginElement(ELEMENT_JOINS);
		for (int i = 0; i < joins.size(); i++) {
			joins.get(i).dumpExtraInfo(trace);
		}
		trace.endElement();
	}

	/**
	 * Helper to dump the joinType attribute for printing to a trace file.
	 *
	 * @param trace
	 *            The destination for the printout
	 */
	protected void dumpAttributes(XQETrace trace) {
		trace.attribute(ATTRIBUTE_JOINTYPE, joinType.getDescriptor());
		trace.attribute(ATTRIBUTE_ISLATERAL, isLateral);
	}

	/**
	 * Reads the operator from its plan XML. An absent or unrecognised joinType yields INNER or
	 * FULL_OUTER, so any descriptor other than inner, left outer or right outer silently becomes a
	 * full outer join.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		String jType = inputNode.attributeValue(ATTRIBUTE_JOINTYPE);

		if (jType == null || jType.equals(JoinType.INNER.getDescriptor())) {
			joinType = JoinType.INNER;
		} else if (jType.equals(JoinType.LEFT_OUTER.getDescriptor())) {
			joinType = JoinType.LEFT_OUTER;
		} else if (jType.equals(JoinType.RIGHT_OUTER.getDescriptor())) {
			joinType = JoinType.RIGHT_OUTER;
		} else {
			joinType = JoinType.FULL_OUTER;
		}
		String is_lateral = inputNode.attributeValue(ATTRIBUTE_ISLATERAL);
		if (is_lateral != null) {
			isLateral = Boolean.valueOf(is_lateral);
		}

		List<Element> children = inputNode.elements();

		// The first child element is always the vectorization context, so it must be captured
		// before the children are handed to the superclass.
		Element child = children.get(0);
		// this is the vectorization context
		vContext = new XVectorContext();
		vContext.capture(env, child);
		// next element should be a dummy 'joins' element
		// or it could be the join predicate
		child = children.get(1);
		// When a Joins element is present it is not an operator, so the superclass skips two
		// elements; otherwise only the context is skipped and the next element is the first
		// operator child.
		if (child.getName().equals(ELEMENT_JOINS)) {
			List<Element> joinList = child.elements();
			joins = new ArrayList<>(joinList.size());
			// nullOrdering gets one entry per join key and is indexed alongside joins in
			// compareValues, so the two must stay the same length.
			nullOrdering = new NullOrdering[joinList.size()];
			for (int i = 0; i < joinList.size(); i++) {
				Join join = new Join();
				join.capture(env, joinList.get(i));
				joins.add(join);
				// Captured joins always start with NULLS_FIRST; setNullOrdering or a restored
				// nullOrdering element can replace it.
				nullOrdering[i] = NullOrdering.NULLS_FIRST;
			}
			// skip the dummy 'joins' element -- it's not an operator
			super.capture(env, inputNode, 2);
		} else {
			super.capture(env, inputNode, 1);
		}
	}

	/**
	 * Implementation of the runtime execution class that executes the input
	 * nodes and builds the resulting join output rows from these inputs.
	 */
	protected abstract class ResultSet extends XResultSetBase {
		/**
		 * The execution result sets - typically the input nodes to the join
		 */
		protected IHybridResultSet[] iResultSets;
		/**
		 * Row information of the individual result sets
		 */
		protected IRowsetInfo[] iRowsetInfo;

		/**
		 * Predicate for the join, or null if the join has no predicate.
		 */
		protected XVectorExpression predicate;

		/**
		 * Constructor
		 *
		 * @param theContext
		 *            The execution context
		 * @param nodeId
		 *            The identifier of the query tree node
		 */
		protected ResultSet(XDataContext theContext, Integer nodeId) {
			super(theContext, nodeId);
		}

		/**
		 * Constructor
		 *
		 * @param theContext
		 *            The execution context
		 * @param nChildren
		 *            The number of child result sets to handle
		 * @param nodeId
		 *            The identifier of the query tree node
		 */
		protected ResultSet(XDataContext theContext, int nChildren, Integer nodeId) {
			super(theContext, nodeId);
			// If executing a child or opening the predicate throws, the result sets already opened
			// are released before the exception is rethrown.
			try {
				iResultSets = new IHybridResultSet[nChildren];
				iRowsetInfo = new IRowsetInfo[nChildren];
				for (int i = 0; i < nChildren; i++) {
					iResultSets[i] = (IHybridResultSet) ((IExecutable) XVectorJoin.this.getChild(i)).execute(theContext);
					iRowsetInfo[i] = iResultSets[i].getTabularRowsetInfo();
				}
				// The combined row layout is the left input's columns followed by the right
				// input's, which is the layout both combine methods write.
				rowsetInfo = new RowsetInfo();
				for (int i = 0; i < iResultSets.length; i++) {
					rowsetInfo.add(iRowsetInfo[i]);
				}
				predicate = (XVectorExpression) XVectorJoin.this.getPredicate();
				if (predicate != null) {
					predicate.open(theContext, rowsetInfo);
				}
			} catch (RuntimeException e) {
				release();
				throw e;
			}
		}

		/**
		 * Compares the current rows of both batches key by key and stops at the first key that
		 * differs. For example, keys (1, 5) against (1, 7) give LESS_THAN from the second key.
		 */
		protected XJoin.State compareValues(XVectorRowBatch outerBatch, XVectorRowBatch innerBatch) {
			int v = 0;
			XJoin.State state = XJoin.State.EQUAL;
			for (int i = 0; i < joins.size(); i++) {
				Join join = joins.get(i);
				ColumnVector vector1 = outerBatch.columns[join.getLeftJoin().getColumnNo()];
				ColumnVector vector2 = innerBatch.columns[join.getRightJoin().getColumnNo()];

				int outerIdx = outerBatch.index;
				int innerIdx = innerBatch.index;
				// A repeating vector holds its single value at index 0. Otherwise the logical
				// index goes through the selection vector when one is in use.
				if (vector1.isRepeating) {
					outerIdx = 0;
				} else if (outerBatch.selectedInUse) {
					outerIdx = outerBatch.selected[outerIdx];
				}
				if (vector2.isRepeating) {
					innerIdx = 0;
				} else if (innerBatch.selectedInUse) {
					innerIdx = innerBatch.selected[innerIdx];
				}

				// Two nulls match only for IS NOT DISTINCT FROM. Otherwise they order the outer
				// row first, so the rows never count as equal.
				if (vector1.isNull[outerIdx] && vector2.isNull[innerIdx]) {
					if (join.isNotDistinctFrom()) {// IS NOT DISTINCT FROM
						v = 0;
					} else {
						v = -1;
					}
				} else if (vector1.isNull[outerIdx]) {
					// A null on only one side orders by the key's null ordering. With NULLS_FIRST
					// the null side compares as smaller.
					if (nullOrdering[i] == NullOrdering.NULLS_FIRST) {
						v = -1;
					} else {
						v = 1;
					}
				} else if (vector2.isNull[innerIdx]) {
					if (nullOrdering[i] == NullOrdering.NULLS_FIRST) {
						v = 1;
					} else {
						v = -1;
					}
				} else {
					v = ColumnVector.compareWithImplicitCast(vector1, outerIdx, vector2, innerIdx);
				}

				if (v != 0) {
					break;
				}

			}
			if (v != 0) {
				if (v < 0) {
					state = XJoin.State.LESS_THAN;
				} else {
					state = XJoin.State.GREATER_THAN;
				}
			}
			return state;
		}

		/**
		 * Appends one output row. GREATER_THAN keeps only the inner row with the outer columns
		 * null, LESS_THAN keeps only the outer row with the inner columns null, and EQUAL copies
		 * both sides.
		 */
		protected void combine(XVectorRowBatch result, XVectorRowBatch outerBatch, XVectorRowBatch innerBatch,
				XJoin.State state) {
			int dstIndex = result.size++;
			int nLeftValues = iRowsetInfo[0].getNumColumns();
			if (state == XJoin.State.GREATER_THAN) {
				for (int i = 0; i < nLeftValues; i++) {
					ColumnVector vector1 = result.columns[i];
					vector1.isNull[dstIndex] = true;
					vector1.noNulls = false;
				}
			} else {
				for (int i = 0; i < nLeftValues; i++) {
					ColumnVector vector1 = result.columns[i];
					ColumnVector vector2 = outerBatch.columns[i];
					// As in compareValues, the selection vector is applied when one is in use.
					int srcRow = outerBatch.index;
					if (vector2.isRepeating) {
						srcRow = 0;
					} else if (outerBatch.selectedInUse) {
						srcRow = outerBatch.selected[srcRow];
					}
					vector1.assign(dstIndex, vector2, srcRow);
				}
			}
			int nRightValues = iRowsetInfo[1].getNumColumns();
			if (state == XJoin.State.LESS_THAN) {
				for (int i = 0; i < nRightValues; i++) {
					ColumnVector vector1 = result.columns[i + nLeftValues];
					vector1.isNull[dstIndex] = true;
					vector1.noNulls = false;
				}
			} else {
				for (int i = 0; i < nRightValues; i++) {
					ColumnVector vector1 = result.columns[i + nLeftValues];
					ColumnVector vector2 = innerBatch.columns[i];
					int srcRow = innerBatch.index;
					if (vector2.isRepeating) {
						srcRow = 0;
					} else if (innerBatch.selectedInUse) {
						srcRow = innerBatch.selected[srcRow];
					}
					vector1.assign(dstIndex, vector2, srcRow);
				}
			}
		}

		/**
		 * Copies the current row of every batch side by side into one output row, offsetting each
		 * batch's columns by the column counts of the batches before it.
		 */
		protected void combine(XVectorRowBatch result, XVectorRowBatch[] batches) {
			int dstIndex = result.size++;
			int nLeftValues = 0;
			for (int i = 0; i < batches.length; i++) {
				for (int j = 0; j < iRowsetInfo[i].getNumColumns(); j++) {
					XVectorRowBatch batch = batches[i];
					ColumnVector vector1 = result.columns[j + nLeftValues];
					ColumnVector vector2 = batch.columns[j];
					int srcRow = 0;
					if (vector2.isRepeating) {
						srcRow = 0;
					} else if (batch.selectedInUse) {
						srcRow = batch.selected[batch.index];
					} else {
						srcRow = batch.index;
					}

					vector1.assign(dstIndex, vector2, srcRow);
				}
				nLeftValues += iRowsetInfo[i].getNumColumns();
			}
		}

		/**
		 * Close the runtime data associated with the operator.
		 */
		@Override
		public void releaseImpl() {
			// The predicate is closed first. The result sets are then released and the references
			// cleared, so a second call does no work.
			if (predicate != null) {
				predicate.close(getDataContext());
			}
			if (iResultSets != null) {
				releaseNonNullReleasables(iResultSets);
				iResultSets = null;
			}
			iRowsetInfo = null;
			rowsetInfo = null;
		}

	}

	/**
	 * Persist the properties and data for the operator. Must match the names in the
	 * XML grammar.
	 *
	 * @param ctx
	 *            The persistence context
	 */
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);

		ctx.property(ATTRIBUTE_JOINTYPE, joinType);
		ctx.property(ATTRIBUTE_ISLATERAL, Boolean.valueOf(isLateral));
	}

	/**
	 * Persist the properties and data for the operator. Must match the names in the
	 * XML grammar.
	 *
	 * @param ctx
	 *            The persistence context
	 */
	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);

		// Each field is written only when it is non-null, so a restored operator may keep joins or
		// nullOrdering as null.
		if (joins != null) {
			ctx.elementProperty(ELEMENT_JOINS, joins);
		}
		if (nullOrdering != null) {
			ctx.elementProperty(ELEMENT_NULLORDERING, nullOrdering);
		}
	}

	/**
	 * Restore for attribute properties for the operator. Must match the names in
	 * the XML grammar.
	 *
	 * @param ctx
	 *            The persistence context
	 * @param att
	 *            The attribute to restore
	 * @param inputNode
	 */
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		String name = att.getName();
		Object val;
		if (name.equals(ATTRIBUTE_JOINTYPE)) {
			val = ctx.attributeValue(att);
			joinType = (XJoin.JoinType) val;
		} else if (name.equals(ATTRIBUTE_ISLATERAL)) {
			val = ctx.attributeValue(att);
			isLateral = (Boolean) val;
		} else {
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}

	/**
	 * Restore for element properties for the operator. Must match the names in the
	 * XML grammar.
	 *
	 * @param ctx
	 *            The persistence context
	 * @param node
	 *            The element to restore
	 * @param inputNode
	 */
	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		Object val;
		// Element properties are matched by their pname attribute rather than by the element name.
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_JOINS)) {
			val = ctx.elementValue(node);
			joins = (List<Join>) val;
		} else if (pname.equals(ELEMENT_NULLORDERING)) {
			val = ctx.elementValue(node);
			nullOrdering = (NullOrdering[]) val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
