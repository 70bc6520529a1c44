/*
 * Passes through at most a set number of rows from its single input. Execution runs child 0 at
 * once to get its result set and copies the input's column description. Each iterator then pulls
 * rows from that input, stops once its count reaches rowLimit, and releases the input iterator
 * early. The limit and a context number come from capture attributes, and the limit is also
 * persisted and restored as an attribute property.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.exception.XRuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 *
 * This operator gets first k rows from input table.
 */
public class XTop extends XTabularResultSet {

	private static final long serialVersionUID = 1L;

	private final static String ATTRIBUTE_CONTEXTNO = "contextNo";
    private final static String ATTRIBUTE_LIMIT = "limit";

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * Maximum number of rows returned; it is 0 until capture, setRowlimit or restore sets it.
	 */
	protected int rowLimit=0;

	@Override
    protected IValue executeImpl(XDataContext context) throws XRuntimeException {
		return new TabularHybridResultSet(context, new XTopResultSet(context), getId());
	}

	private final class XTopResultSet extends XResultSetBase implements ITabularResultSet {

		private ITabularResultSet iResultSet;

		XTopResultSet(XDataContext theContext) {
			super(theContext, XTop.this.getId());
			// The child is executed when this result set is built, not when iteration starts. Its
			// rowset info is reused, so the output columns match the input.
			iResultSet = (ITabularResultSet) ((IExecutable) XTop.this.getChild(0)).execute(theContext);
			super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XTopIterator(getDataContext());
		}

		@Override
		public void releaseImpl(){
			if (iResultSet != null) {
				iResultSet.release();
				iResultSet = null;
			}

			// Clearing rowsetInfo as well means this result set no longer describes its columns
			// after release.
			this.rowsetInfo = null;
		}

		private final class XTopIterator extends XTabularIterator {

			private ITabularIterator tableIt;


			private XTopIterator(XDataContext context) {
				super(context, XTop.this.getId());

				try {
					// The timer covers the iterator setup, and the finally stops it even when
					// setup fails.
					startTimer();
					contextNo = getContextNo();
					tableIt = iResultSet.getTabularIterator();
				} catch (RuntimeException e) {
					// Frees any partly acquired input before the exception goes to the caller.
					release();
					throw e;
				} finally {
					stopTimer();
				}

			}

			@Override
			public Object nextImpl() {
				if(context.isCanceled()){
					throw new OperationCanceledException(context.getCancelSource());
				}

				// With a limit of 3, nRows is 3 after three non-null rows. The fourth call then
				// releases the input and returns null without reading a fourth row.
				if(nRows == getRowlimit()){
					release();
					return null;
				}

				IRow inputRow = (IRow) tableIt.next();
				// Only real rows are counted. When the input ends first, its null is returned and
				// nRows stays below the limit.
				if (inputRow != null) {
					nRows++;
				}
				return inputRow;
			}

			@Override
			public void release(){
				if(tableIt!=null){
					try {
						tableIt.release();
					} catch(Exception e) {
						// A failure while releasing the input is logged and swallowed, so the base
						// release still runs.
						mErrorLogger.log(e);
					} finally{
						// Nulling the iterator makes a second release, such as one after the limit
						// was hit, skip this block.
						tableIt=null;
					}
				}

				super.release();
			}

		}

	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XTOP;
	}

	@Override
	public int getContextNo() {
		return contextNo;
	}

	@Override
	public void setContextNo(int theContextNo) {
		contextNo = theContextNo;
	}

	public int getRowlimit() {
		return rowLimit;
	}

	public void setRowlimit(int theRowlimit) {
		rowLimit = theRowlimit;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_LIMIT, getRowlimit());
        trace.attribute(ATTRIBUTE_CONTEXTNO, getContextNo());
		super.dumpExtraInfo(trace,includeRuntimeSpecifics);
	}

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Both the contextNo and limit attributes must be present and hold decimal integers,
        // otherwise capture throws.
        setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO).getValue()));

        setRowlimit(Integer.valueOf(inputNode.attribute(ATTRIBUTE_LIMIT).getValue()));

        super.capture(env, inputNode);
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_LIMIT, Integer.valueOf(this.rowLimit));
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        final String attname = att.getName();
        // Only the limit attribute is restored here; all others go to the base class.
        if(attname.equals(ATTRIBUTE_LIMIT)){
            final Object val = ctx.attributeValue(att);
            this.rowLimit=(Integer)val;
        }else{
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
}
