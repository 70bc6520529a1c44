package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class XSetOperator extends XTabularResultSet {

	// 1.0 Serial VersionUID
	private static final long serialVersionUID = 1L;

	// 2.0 Configuration Related Constants
	protected static final String ATTRIBUTE_ALL = "all";

	// 3.0 Properties
	protected boolean all; // true = keep duplicates


	public void setAll(boolean keepDuplicates) {
		this.all = keepDuplicates;
	}

	/**
	 * Return the vectorization context associated with this expression.  Will
	 * return null if no context is available.
	 */
	public XVectorContext getVectorizationContext() {
		return this.vContext;
	}

	/**
	 * Returns diagnostic information about this object.
	 */
	public void dumpExtraInfo(XQETrace traceObj, boolean includeRuntimeSpecifics) {
		traceObj.attribute(ATTRIBUTE_ALL, all);
		// if the vectorization context is available
		// then dump the vectorization context information out
		if (this.vContext != null) {
			this.vContext.dumpInfo(traceObj);
		}
		super.dumpExtraInfo(traceObj, includeRuntimeSpecifics);
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment,
	 *      org.dom4j.Element)
	 */
	public void capture(PlanningEnvironment env,
			Element inputNode) {
		// A missing all attribute reads as false, which means duplicates are removed.
		setAll(Boolean.valueOf(inputNode.attributeValue(ATTRIBUTE_ALL)).booleanValue());
		super.capture(env, inputNode);
	}

	/**
	 * A fast hash only applies when every input's row type exactly matches the output row type.
	 */
	boolean isFastHashApplicable(ITabularResultSet[] allRS, IRowsetInfo rowsetInfo){
		
		IDataType rDataType = rowsetInfo.getDataType();
		for(ITabularResultSet rs : allRS){
			if (!rDataType.exactlyEquivalent(rs.getTabularRowsetInfo().getDataType())){
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Base class intended to hold some of the common state for all E/I/S joins.
	 */
	protected class ResultSet extends XResultSetBase {
		// 1.0 Properties
		protected IHybridResultSet[] iResultSets;

		// 2.0 Constructors

		/**
		 * 
		 * @param context the data context
		 */
		protected ResultSet(XDataContext context) {
			super(context, XSetOperator.this.getId());

			int nChildren = XSetOperator.this.getNumberChildren();

			try {

				this.iResultSets = new IHybridResultSet[nChildren];
				// The first branch fixes the column layout; its rowset info is copied so that
				// widening the column types below does not change the child's own copy.
				this.iResultSets[0] = (IHybridResultSet) ((IExecutable) XSetOperator.this.getChild(0)).execute(getDataContext());
				rowsetInfo = new RowsetInfo();
				rowsetInfo.copyFrom(this.iResultSets[0].getTabularRowsetInfo());
				
				// if I'm the child of an enqueue
				// make sure that my rowset info is available before opening
				// things up
				IXQEQueryNode parent = XSetOperator.this.getParent();
				// When the parent is an enqueue node, its queue has to receive the rowset info
				// before the other branches are executed.
				if (parent != null && parent.getType() == XNodeTypeEnum.XENQUEUE) {
					context.setRowsetInfo(((XEnqueue) parent).getQueueName(), this.rowsetInfo);
				}

				boolean multipleDataSources = (context.getEnvironment().getDataSources().size() > 1);

				for (int i = 1; i < this.iResultSets.length; i++) {

					// With more than one data source, each branch after the first runs with its
					// interpreter context cleared.
					if (multipleDataSources) {
						// multiple data sources, reset the interpreter context for each branch
						context.setInterpreterContext(null);
					}

					this.iResultSets[i] = (IHybridResultSet) ((IExecutable) XSetOperator.this.getChild(i)).execute(getDataContext());

					IRowsetInfo tmpRowsetInfo = this.iResultSets[i].getTabularRowsetInfo();
					// Each column takes a type compatible with all branches; if one side has the
					// dynamic type, the other side's type is copied onto it.
					for (int j = 0; j < this.rowsetInfo.getNumColumns(); ++j){
                        
                        ColumnInfo columnInfo = (ColumnInfo) this.rowsetInfo.getColumnInfo(j);
                        byte dt1 = columnInfo.getDataType().getCCLTypeCode(); 
                        byte dt2 = tmpRowsetInfo.getColumnInfo(j).getDataType().getCCLTypeCode();
                        
                        // handle the dynamic type (type code 22) when choosing METADATA for column
                        if (dt1 == DataTypeCode.CCLDTYPEVARIANT) {
                            columnInfo.setDataType(tmpRowsetInfo.getColumnInfo(j).getDataType());
                        } else if (dt2 == DataTypeCode.CCLDTYPEVARIANT) {
                            tmpRowsetInfo.getColumnInfo(j).setDataType(columnInfo.getDataType());
                        } else {
                            columnInfo.setDataType(DataTypeComparator.getCompatibleType(columnInfo.getDataType(), tmpRowsetInfo.getColumnInfo(j).getDataType()));
                        }
					}					
				}

			} catch (RuntimeException e) {
				// If any branch fails, the branches already executed are released before the
				// exception is rethrown.
				this.release();
				throw e;
			}
		}
		
		// 3.0 Public methods.

		// 3.1 Overridden from XResultSetBase

		/**
		 * @see com.norbevia.xqe.resultset.interfaces.IRowBase#releaseImpl()
		 */
		public void releaseImpl() {
			if (this.iResultSets != null) {
				releaseNonNullReleasables(this.iResultSets);
				this.iResultSets = null;
				this.rowsetInfo = null;
			}
		}
	}

	/**
	 * Subclasses may override this method to persist attributes associated with
	 * this class.
	 * @param ctx The instance of XQEPersistContext used to persist childern and
	 * attributes.
	 */
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_ALL, Boolean.valueOf(all));
	}
	
	/**
	 * Subclasses must override this method to restore attributes previously
	 * persisted.
	 * @param ctx The XQERestoreContext. 
	 * @param att The attribute node.
	 * @param inputNode The input node representing XML data containing persisted
	 * information.
	 */
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att,
			Element inputNode) {
		String attname = att.getName();
		if (attname.equals(ATTRIBUTE_ALL)) {
			Object val = ctx.attributeValue(att);
			this.all = ((Boolean)val).booleanValue();
		} else {
		    super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
	
}
