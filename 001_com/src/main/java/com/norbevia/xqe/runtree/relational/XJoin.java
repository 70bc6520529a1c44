/*
 * Provides the shared state and row logic for two-input join nodes in the run tree: the join type,
 * the lateral flag, the list of equijoin key pairs and one null ordering per key. The node is
 * built either from a plan element by capture or from persisted properties through the persist and
 * restore overrides. At execution a subclass's ResultSet executes the child operands, concatenates
 * their column layouts and opens the optional predicate. It then uses compareValues to order a
 * left and a right row by the join keys, and combine to write them, or a padded version, into one
 * output row.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKey.NullOrdering;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Top level class for all SQL joins
 */

public abstract class XJoin extends XTabularResultSet

{
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_PACKET_SIZE = 50;
    protected int packetSize = DEFAULT_PACKET_SIZE;

    /**
     * Join kinds; each descriptor is the text that capture matches against the joinType attribute
     * and that dumpExtraInfo writes out.
     */
    public enum JoinType
    {
        CROSS("Cross"), INNER("Inner"), LEFT_OUTER("Left Outer"), RIGHT_OUTER("Right Outer"), FULL_OUTER("Full Outer"), SEMI(
            "Semi"), ANTI("Anti");

        private String descriptor;

        JoinType(String theDescriptor)
        {
            descriptor = theDescriptor;
        }

        public String getDescriptor()
        {
            return descriptor;
        }
    };

    /**
     * Outcome of comparing a left row's keys with a right row's: LESS_THAN when the left sorts
     * first, GREATER_THAN when the right does; combine reuses it to decide which side is padded
     * with fresh values.
     */
    public enum State
    {
        LESS_THAN , EQUAL , GREATER_THAN
    }

    protected static final String ATTRIBUTE_JOINTYPE = "joinType";

    protected static final String ATTRIBUTE_ISLATERAL = "isLateral";

    protected static final String ELEMENT_JOINS = "Joins";

    protected static final String ELEMENT_NULLORDERING = "nullOrdering";

    /**
     * Stays null until capture, setJoinType or a restore sets it, and dumpExtraInfo reads its
     * descriptor without a null check.
     */
    protected JoinType joinType;

    /**
     * Equijoin key pairs, compared in list order by compareValues; null when the plan element had
     * no Joins element.
     */
    protected List<Join> joins;
    
    protected boolean isLateral;

    public void setJoinType(JoinType theJoinType)
    {
        joinType = theJoinType;
    }

    public void setJoins(List<Join> pJoins)
    {
        joins = pJoins;
    }

    /**
     * Get the null ordering specifications (nulls first, nulls last) for this join.
     * If this join has not equijoin keys, it's null.
     */
    public SQLSortKey.NullOrdering[] getNullOrdering()
    {
        return nullOrdering;
    }

    public void setNullOrdering( SQLSortKey.NullOrdering[] nullValueOrdering )
    {
        this.nullOrdering = nullValueOrdering;
    }

    /**
     * Returns whether this join is a lateral join.
     */
    public boolean isLateralJoin()
    {
        return isLateral;
    }
    
    public void setLateral(boolean lateralJoin)
    {
        isLateral = lateralJoin;
    }

    /**
     * Get the predicate for this join, NULL if there is none. This assumes that the predicate is stored as the
     * last child, after the two operands.
     */
    public IXQEQueryNode getPredicate()
    {
        int nChildren = getNumberChildren();
        // Children 0 and 1 are the operands, so exactly two children means no predicate; any other
        // count returns the last child, e.g. three children give child 2.
        if (nChildren == 2)
        {
            return null;
        }
        return getChild( nChildren - 1 );
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // joinType must be set before dumping, since its descriptor is read unconditionally.
        trace.attribute(ATTRIBUTE_JOINTYPE, joinType.getDescriptor());
        trace.attribute( ATTRIBUTE_ISLATERAL, isLateral );
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);

        // Without equijoin keys no Joins element is written.
        if (joins == null)
            return;

        trace.beginElement( ELEMENT_JOINS );
        for (int i = 0; i < joins.size(); i++)
        {
            joins.get( i ).dumpExtraInfo(trace);
        }
        trace.endElement();
    }

    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // A missing attribute or "Inner" gives INNER, "Left Outer" and "Right Outer" map to their
        // types, and every other descriptor, including "Cross", "Semi" and "Anti", becomes
        // FULL_OUTER.
        String jType = inputNode.attributeValue(ATTRIBUTE_JOINTYPE);

        if (jType != null && jType.equals(JoinType.INNER.getDescriptor()) == false)
        {
            if (jType.equals(JoinType.LEFT_OUTER.getDescriptor()) == true)
            {
                joinType = JoinType.LEFT_OUTER;
            }
            else if (jType.equals(JoinType.RIGHT_OUTER.getDescriptor()) == true)
            {
                joinType = JoinType.RIGHT_OUTER;
            }
            else
            {
                joinType = JoinType.FULL_OUTER;
            }
        }
        else
        {
            joinType = JoinType.INNER;
        }

        String isLateralAttr = inputNode.attributeValue( ATTRIBUTE_ISLATERAL );
        // When the attribute is absent isLateral keeps its current value; Boolean.valueOf yields
        // true only for "true", ignoring case.
        if ( isLateralAttr != null )
        {
            isLateral = Boolean.valueOf( isLateralAttr );
        }

        // The element needs at least one child element, since the first is read without a size
        // check; a leading Joins element holds the key pairs.
        List<Element> children = inputNode.elements();
        Element child = children.get(0);

        // The base capture gets 0 when there is no Joins element and 1 when a Joins element
        // occupies position 0.
        if (child.getName().equals(ELEMENT_JOINS) == false)
        {
            super.capture(env, inputNode, 0);
        }
        else
        {
            List<Element> joinList = children.get(0).elements();
            joins = new ArrayList<Join>(joinList.size());
            // nullOrdering is sized to match joins and every key defaults to NULLS_FIRST, so
            // compareValues can index both by the same position.
            nullOrdering = new NullOrdering[joinList.size()];
            for (int i = 0; i < joinList.size(); i++)
            {
                Join join = new Join();
                join.capture(env, joinList.get(i));
                joins.add(join);
                this.nullOrdering[i] = NullOrdering.NULLS_FIRST;
            }
            super.capture(env, inputNode, 1);
        }
    }

    /**
     * Execution-time state shared by join result sets: one executed result set and rowset info per
     * operand, the opened predicate and the collator for text keys; releaseImpl undoes what the
     * constructor opens.
     */
    protected abstract class ResultSet extends XResultSetBase
    {
        protected IHybridResultSet[] iResultSets;

        protected IRowsetInfo[] iRowsetInfo;

        protected XExpression predicate;

        protected Collator collator;

        /**
         * Leaves the operand arrays and predicate null; releaseImpl checks both before using them.
         */
        protected ResultSet(XDataContext theContext, Integer nodeId)
        {
            super( theContext , nodeId );
        }

        protected ResultSet(XDataContext theContext, int nChildren , Integer nodeId)
        {
            super(theContext , nodeId);

            // Each of the first nChildren children is executed in order; if any step throws,
            // release runs before the rethrow so operands executed before the failure are
            // released.
            try
            {
                iResultSets = new IHybridResultSet[nChildren];
                iRowsetInfo = new IRowsetInfo[nChildren];

                for (int i = 0; i < nChildren; i++)
                {
                    iResultSets[i] = (IHybridResultSet) ((IExecutable) XJoin.this.getChild(i))
                        .execute( theContext );
                    iRowsetInfo[i] = iResultSets[i].getTabularRowsetInfo();
                }

                // The combined layout lists every column of operand 0, then of operand 1, and so
                // on; combine and the predicate rely on this order.
                rowsetInfo = new RowsetInfo();
                for (int i = 0; i < iResultSets.length; i++)
                {
                    rowsetInfo.add(iRowsetInfo[i]);
                }
                predicate = (XExpression) XJoin.this.getPredicate();
                if (predicate != null)
                {
                    predicate.open( theContext , rowsetInfo );
                }
                // Collator that compareValues applies when both key values are text.
                collator = theContext.getLocalCollator();
            }
            catch (RuntimeException ex)
            {
                release();
                throw ex;
            }
        }

        /**
         * Writes the output row in place: left columns at positions 0 to nLeft-1, right columns
         * after them. For GREATER_THAN the left side gets new values from each column's data type
         * and leftRow is never read; for LESS_THAN the same holds for the right side and rightRow.
         * E.g. with 3 left and 2 right columns, right column 1 goes to position 4.
         */
        protected void combine(IRow result, IRow leftRow, IRow rightRow, State state)
        {
            IValue[] values = result.getColumns();

            int nLeftValues = iRowsetInfo[0].getNumColumns();
            for (int i = 0; i < nLeftValues; i++)
            {
                if (state == State.GREATER_THAN)
                {
                    values[i] = iRowsetInfo[0].getColumnInfo( i ).getDataType().createValue();
                }
                else
                {
                    values[i] = leftRow.getColumn( i );
                }
            }
            int nRightValues = iRowsetInfo[1].getNumColumns();
            for (int i = 0; i < nRightValues; i++)
            {
                if (state == State.LESS_THAN)
                {
                    values[i + nLeftValues] = iRowsetInfo[1].getColumnInfo( i ).getDataType().createValue();
                }
                else
                {
                    values[i + nLeftValues] = rightRow.getColumn( i );
                }
            }
        }

        protected void combine(IRow result, IRow[] rows, State state)
        {
            // A two-row mismatch needs padding, so it goes to the two-row overload; every other
            // case copies each row's columns back to back, e.g. widths 2, 3 and 1 fill positions
            // 0-1, 2-4 and 5.
            if (rows.length == 2 && state != State.EQUAL)
            {
                combine(result, rows[0], rows[1], state);
            }
            else
            {
                IValue[] values = result.getColumns();
                int nValues, nTotalValues = 0;

                for (int i = 0; i < rows.length; i++)
                {
                    nValues = iRowsetInfo[i].getNumColumns();
                    for (int j = 0; j < nValues; j++)
                    {
                        values[nTotalValues + j] = rows[i].getColumn(j);
                    }
                    nTotalValues += nValues;
                }
            }
        }

        /**
         * Compares the key pairs in list order and stops at the first nonzero result, so earlier
         * keys dominate; an empty key list gives EQUAL. joins must be non-null and nullOrdering
         * must have at least as many entries as joins.
         */
        protected State compareValues(IRow lRow, IRow rRow)
        {
            int v = 0;
            State state = State.EQUAL;
            for (int i = 0; i < joins.size(); i++)
            {
                Join join = joins.get(i);
                IValue lValue = lRow.getColumn(join.getLeftJoin().getColumnNo());
                IValue rValue = rRow.getColumn(join.getRightJoin().getColumnNo());
                // Two nulls match only for an IS NOT DISTINCT FROM key; otherwise the pair counts
                // as left-smaller, so such rows never compare EQUAL.
                if (lValue.isNull() && rValue.isNull())
                {
                    if (join.isNotDistinctFrom() == true)
                    {
                        v = 0;
                    }
                    else
                    {
                        v = -1;
                    }
                }
                else if (lValue.isNull())
                {
                    // With NULLS_FIRST a null left key sorts before any value (-1), otherwise
                    // after it (1); the right-null case below mirrors this with the signs swapped.
                    if (XJoin.this.nullOrdering[i] == NullOrdering.NULLS_FIRST)
                    {
                        v = -1;
                    }
                    else
                    {
                        v = 1;
                    }
                }
                else if (rValue.isNull())
                {
                    if (XJoin.this.nullOrdering[i] == NullOrdering.NULLS_FIRST)
                    {
                        v = 1;
                    }
                    else
                    {
                        v = -1;
                    }
                }
                
                else
                {                    
                	// Text keys are compared through the context collator; all other values use
                	// their own compareTo.
                	if (lValue instanceof TextValue && rValue instanceof TextValue) {
                		v = ((TextValue)lValue).compareTo(rValue, collator);
                	} else {
                		v = lValue.compareTo( rValue);
                	}
                                                         
                }
                if (v != 0)
                {
                    break;
                }
            }
            // Only the sign matters: e.g. v = -7 gives LESS_THAN and v = 3 gives GREATER_THAN.
            if (v != 0)
            {
                if (v < 0)
                {
                    state = State.LESS_THAN;
                }
                else
                {
                    state = State.GREATER_THAN;
                }
            }
            return state;
        }

        /**
         * Closes the predicate and releases the operand result sets; nulling iResultSets makes a
         * repeated call skip releasing them again.
         */
        public void releaseImpl()
        {
            if (predicate != null)
            {
                predicate.close( getDataContext() );
            }

            if ( iResultSets != null )
            {
                releaseNonNullReleasables(iResultSets);
                iResultSets = null;
            }

            iRowsetInfo = null;
            rowsetInfo = null;
        }
    }

    /*
     * Determines how the NULL values will be ordered, either first or last.
     */
    private NullOrdering[] nullOrdering;

    /**
     * Error logger shared by subclasses, e.g. for failures while releasing child iterators.
     */
    protected static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE , "XQE" ,
        "Exception" , LogLevel.ERROR );

  
    /**
     * joinType and isLateral are saved as attributes and the key lists as elements; the restore
     * overrides read them back under the same names.
     */
    @Override
    protected void persistAttributeProperties( XQEPersistContext ctx ) {
        super.persistAttributeProperties(ctx);
        ctx.property( XJoin.ATTRIBUTE_JOINTYPE, joinType);
        ctx.property( XJoin.ATTRIBUTE_ISLATERAL, Boolean.valueOf(isLateral) );
    }
    
    
    @Override
    protected void persistElementProperties( XQEPersistContext ctx ) {
        super.persistElementProperties(ctx);
        // Null lists are not written, so restore leaves joins and nullOrdering untouched when none
        // were saved.
        if (joins != null) {
            ctx.elementProperty( XJoin.ELEMENT_JOINS, joins);
        }
        if (nullOrdering != null) {
            ctx.elementProperty( XJoin.ELEMENT_NULLORDERING, nullOrdering);
        }
    }

    @Override
    protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode ) {
        String name = att.getName();
        // Names not owned by XJoin go to the superclass; the restored values are cast directly, so
        // the persisted types must be JoinType and Boolean.
        if (name.equals(XJoin.ATTRIBUTE_JOINTYPE)) {
            Object val = ctx.attributeValue( att );
            joinType = (JoinType) val;
        } else if (name.equals(XJoin.ATTRIBUTE_ISLATERAL)) {
            Object val = ctx.attributeValue( att );
            isLateral = (Boolean) val;
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    
    
    @Override
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
        // Every property element must carry a pname attribute; the value is read through the
        // context and cast to List<Join> or NullOrdering[] without a check.
        String pname = node.attributeValue("pname");
        if (pname.equals(XJoin.ELEMENT_JOINS)) {
            Object val = ctx.elementValue( node );
            joins = (List<Join>) val;
        } else if (pname.equals(XJoin.ELEMENT_NULLORDERING)) {
            Object val = ctx.elementValue( node );
            nullOrdering = (NullOrdering[]) val;
        } else {
             super.restoreElementProperty(ctx, node, inputNode); 
        }

    }


    
}
