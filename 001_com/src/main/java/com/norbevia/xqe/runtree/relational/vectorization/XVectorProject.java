/*
 * Projects a list of vectorized output expressions over one child input. capture reads a
 * vectorization context and the OutputList of expression elements from the plan. The result set
 * executes child 0, builds output column names and types from the expressions and opens them. For
 * each input batch, the iterator evaluates every expression on that batch, then copies the column
 * each expression designates into a dense output batch. The output list is also written and read
 * through persist and restore, and it is passed along when the planning environment is cleared or
 * set.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Runtime representation of a projection. 
 */
public class XVectorProject extends XTabularResultSet {
    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_OUTPUTLIST = "OutputList";
    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
    
    /**
     * One expression per output column, in output order. Each expression's getColumnNo names the
     * input column that is copied into that output position.
     */
    private XVectorExpression[] outputList;

    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorProjectResultSet(context), getId());
    }
    
    public int getType() {
        return XNodeTypeEnum.XVECTORPROJECT;
    }
    
    public IExecutable[] getOutputList() {
        return outputList;
    }
    
    public void setOutputList(XVectorExpression[] theOutputList) {
        outputList = theOutputList;
    }
    
    public XVectorContext getVectorizationContext() {
        return vContext;
    }

    /**
     * Each output expression also holds the planning environment, so clearing has to reach them as
     * well as the children.
     */
    public void clearPlanningEnvironment() {
        super.clearPlanningEnvironment();
        if (outputList != null && outputList.length != 0) {
            for (IXExpression outputNode : outputList) {
                ((XQEBaseQueryNode)outputNode).clearPlanningEnvironment();
            }
        }
    }

    /**
     * Mirrors clearPlanningEnvironment: the environment is set on every output expression too.
     */
    public void recursiveSetPlanningEnvironment(IPlanningEnvironment planningEnvironment) {
        super.recursiveSetPlanningEnvironment(planningEnvironment);
        if (outputList != null && outputList.length != 0) {
            for (IXExpression outputNode : outputList) {
                ((XQEBaseQueryNode)outputNode).recursiveSetPlanningEnvironment(planningEnvironment);
            }
        }
    }

    /**
     * Writes contextNo and the vectorization context, then an OutputList element with each
     * expression's dump in output order.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        
        trace.attribute(ATTRIBUTE_CONTEXTNO, String.valueOf(contextNo));
        vContext.dumpInfo(trace);
        
        trace.beginElement(ELEMENT_OUTPUTLIST);
        for(int i = 0; i < outputList.length; i++) {
            outputList[i].dump(trace);
        }
        trace.endElement();
    }
    
    public void capture(PlanningEnvironment env, Element inputNode) {
        XNodeFactory nodeFactory = (XNodeFactory)env.getNodeFactory();
        
        List<Element> elements = inputNode.elements();
        
        Iterator<Element> it = elements.iterator();
        
        // The first child element is read as the vectorization context and the second as the
        // OutputList. Fewer children makes it.next() throw NoSuchElementException.
        Element child = it.next();
        vContext = new XVectorContext();
        vContext.capture(env, child);
        
        child = it.next();
        List<Element> expr_elements = child.elements();
        outputList = new XVectorExpression[expr_elements.size()];
        
        for (int i = 0; i < expr_elements.size(); i++) {
            child = expr_elements.get(i);
            // The element name is the expression's class name, qualified by the package attribute
            // when present. The node factory creates the node, and it must then cast to
            // XVectorExpression.
            String className = child.getName();
            Attribute attribute = child.attribute("package");
            if (attribute != null) {
                className = attribute.getText() + "." + className;
            }
            XNode xNode = (XNode)nodeFactory.createNodeByName(className);
            xNode.capture(env, child);
            outputList[i] = (XVectorExpression)xNode;
        }
        // The remaining capture work is handed to the inherited overload with the element count
        // minus one.
        capture(env, inputNode, elements.size() - 1);
    }

    private final class XVectorProjectResultSet 
        extends XResultSetBase
        implements ITabularResultSet {
        
        private IHybridResultSet iResultSet;
        /**
         * projectedColumns[i] is the input column index copied into output column i.
         */
        private int[] projectedColumns;
        
        XVectorProjectResultSet(XDataContext context) {
            super(context, getId());

            try {
                // The child is executed in the constructor, so its rowset info is available to
                // name and type the output columns.
                iResultSet = (IHybridResultSet)((IExecutable)getChild(0)).execute(context);
                rowsetInfo = new RowsetInfo();
                // Determine output ColumnInfo's and rowset Info
                IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();

                projectedColumns = new int[outputList.length];
                for (int i = 0; i < outputList.length; i++) {
                    XVectorExpression xExprNode = outputList[i];
                    projectedColumns[i] = xExprNode.getColumnNo();
                    String name = xExprNode.getName(iRowsetInfo, i);
                    IDataType dType = xExprNode.getDataType(iRowsetInfo, i);
                    rowsetInfo.addColumnInfo(new ColumnInfo(name, dType));
                }
                // Expressions are opened only after all output columns are defined. On failure,
                // release() below also closes them through releaseImpl.
                for (IXExpression xExpr: outputList) {
                    xExpr.open(context, iRowsetInfo);
                }
            } catch (RuntimeException e) {
                release();
                throw e;
            } 
        }
        
        // ITabularResultSet interface
        public IScrollableIterator getScrollableTabularIterator() {
            throw new UnsupportedOperationException();
        }
        public ITabularIterator getTabularIterator() {
            return new XVectorProjectIterator(this.getDataContext(), this.iResultSet);
        }
        public XVectorContext getVectorizationContext() {
            return vContext;
        }
        
        /**
         * The input is released before the expressions are closed, and rowsetInfo is cleared
         * afterwards.
         */
        public void releaseImpl() {
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;
            }
            for (IXExpression xExpr: outputList) {
                xExpr.close(getDataContext());
            }
            rowsetInfo = null;
        }
        
        private final class XVectorProjectIterator 
            extends XVectorTabularIterator {

            private ITabularIterator tabIt;                           
            private boolean firstBatch = true;
            
            private XVectorProjectIterator(XDataContext context, ITabularResultSet iResultSet) {
                super(context, getId(), rowsetInfo);
                try {
                    startTimer();
                    tabIt = iResultSet.getTabularIterator();
                    batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }
            
            public Object nextBatch() {
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                batch.reset();
                // End of input ends this iterator at once, with an empty batch marked eod.
                XVectorRowBatch inputBatch = (XVectorRowBatch)tabIt.nextBatch();
                if (inputBatch.eod) {
                    batch.eod = true;
                    return batch;
                }
                
                // Expressions run on the input batch itself, so their results are read back from
                // its columns through projectedColumns.
                for(int i = 0; i < outputList.length; i++) {
                    outputList[i].evaluate(context, inputBatch);
                }
                
                if (firstBatch) {
                    for(int i = 0; i < outputList.length; i++) {
                        ColumnVector vector = inputBatch.columns[projectedColumns[i]];
                        // Each output column takes its format id from the input column it copies.
                        batch.columns[i].setFormatID(vector.getFormatId());
                    }
                }
                
                // A selection vector is compacted into dense rows. For example, selected [2,5]
                // with size 2 becomes output rows 0 and 1. A repeating vector holds its value at
                // 0, so that element is read for every row.
                if (inputBatch.selectedInUse) {
                    for(int i = 0; i < inputBatch.size; i++) {
                        int srcIndex = inputBatch.selected[i];
                        for (int j = 0; j<outputList.length; j++) {
                            ColumnVector vector = inputBatch.columns[projectedColumns[j]];
                            if (vector.isRepeating) {
                                batch.columns[j].assign(i, vector, 0);
                            } else {
                                batch.columns[j].assign(i, vector, srcIndex);
                            }
                        }
                    }                
                } else {
                    for (int j = 0; j<outputList.length; j++) {
                        // Without a selection, the first size rows of each projected column are
                        // copied in bulk.
                        batch.columns[j].vectorCopy(inputBatch.columns[projectedColumns[j]], inputBatch.size);
                    }
                }
                
                // The output size equals the input size whether or not the input used a selection
                // vector.
                batch.size = inputBatch.size;
                
                return batch;
            }
            
            public long getIndex() {
                // Progress is reported from the input iterator, since projection keeps one output
                // row per input row.
                return tabIt.getIndex();
            }
            
            /**
             * A failure while releasing the input is logged, and super.release() still runs.
             */
            public void release() {
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        tabIt = null;
                    }
                }
                super.release();
            }
            
            public Object getVectorizationContext() {
                return vContext;
            }
       }

    }
 
    protected void persistElementProperties( XQEPersistContext ctx )
    {
        // Only the output list is added to the inherited properties.
        super.persistElementProperties(ctx);
        // Persist the output list of expressions
        ctx.elementProperty( ELEMENT_OUTPUTLIST, outputList );
    }
    
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
    	String pname = node.attributeValue( "pname" );
    	// Only the OutputList property is handled here. Every other property goes to the
    	// superclass.
    	if( pname.equals( ELEMENT_OUTPUTLIST ) ) {
    		Object val = ctx.elementValue( node );
    		outputList = (XVectorExpression[])val;
    	} else {
    		super.restoreElementProperty( ctx, node, inputNode );
    	}
    }
}
