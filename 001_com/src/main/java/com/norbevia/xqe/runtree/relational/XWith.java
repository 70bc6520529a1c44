/*
 * Runs the last child as the operator that yields rows, while the earlier children are with-clause
 * nodes kept by name. nameList holds the names in the same order as those children, so
 * getChild(String) turns a name into a child index. Iteration is pure delegation to the last
 * child's iterator, including batches and the row index. Capture takes either a stored nameList
 * attribute or nested named elements, and the list is also persisted and restored as an element
 * property.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class XWith extends XTabularResultSet {

	private static final long serialVersionUID = 1L;

	private final static String ATTRIBUTE_NAME = "name";
	private final static String ATTRIBUTE_NAMELIST = "nameList";
	private final static String STRING_COMMA = ",";
	private final static String STRING_COMMA_SPACE = ", ";

	/**
	 * Position i names child i, so this list must stay aligned with the with-clause children.
	 */
	private List<String> nameList = new ArrayList<String>();

	@Override
	protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
		return new TabularHybridResultSet(context, new XWithResultSet(context), getId());
	}

	private final class XWithResultSet extends XResultSetBase implements ITabularResultSet {

		private IHybridResultSet iResultSet;

		XWithResultSet(XDataContext context) {
			super(context, XWith.this.getId());

			// Only the last child executes here; this operator does not run the with-clause
			// children.
			IExecutable child = (IExecutable) XWith.this.getChild(XWith.this.getNumberChildren()-1);
			iResultSet = (IHybridResultSet) child.execute(context);
			super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

		@Override
		public ITabularIterator getTabularIterator() {
			return new XWithIterator(getDataContext());
		}

		@Override
		public void releaseImpl(){
			if(iResultSet != null){
				iResultSet.release();
				iResultSet = null;
			}
		}

		private final class XWithIterator extends XTabularIterator {
	        private ITabularIterator tabIt;

			private XWithIterator(XDataContext context) {
				super(context, XWith.this.getId());

				try {
					startTimer();
					tabIt = iResultSet.getTabularIterator();
				} catch (RuntimeException e) {
					release();
					throw e;
				} finally {
					stopTimer();
				}
            }

			@Override
            public Object nextImpl() {
				return (IRow) tabIt.next();
			}

			@Override
            public Object nextBatch() {
				return tabIt.nextBatch();
			}

			@Override
			public long getIndex() {
				// The index comes from the input iterator, not from a count kept here.
				return tabIt.getIndex();
			}

			@Override
			public void release(){
				if(tabIt != null){
					tabIt.release();
				}

				super.release();
			}
		}
	}

	@Override
	public XVectorContext getVectorizationContext(){
		// the last child is actually the vectorizable operator. The other
		// children are with clause elements.
		return ((IVectorContext)getChild(getNumberChildren()-1)).getVectorizationContext();
	}
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XWITH;
	}

	@Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Written in List.toString form, for example [a, b], which the nameList branch of capture
		// parses back.
		trace.attribute(ATTRIBUTE_NAMELIST, nameList.toString());
		super.dumpExtraInfo(trace,includeRuntimeSpecifics);
	}

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

    	String names = inputNode.attributeValue(ATTRIBUTE_NAMELIST);
    	if(names != null){
    		//strip the enclosing brackets off
    		names = names.substring(1,names.length()-1);
    		names = names.replaceAll(STRING_COMMA_SPACE,STRING_COMMA);
    		String [] namesArr = names.split(STRING_COMMA);
    		Collections.addAll(nameList, namesArr);
    		// In this branch the child nodes come from the base capture alone.
    		super.capture(env, inputNode);
        }else{
        	XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
			List<Element> children = inputNode.elements();

			int nChildren = children.size();
			// The first element wraps the with-clause entries. Each entry has a name attribute and
			// holds its node as its first child element.
			children = children.get(0).elements();

			for (Element child : children) {

				addName(child.attributeValue(ATTRIBUTE_NAME));
				child = (Element) child.elements().get(0);

				// The node class is chosen from the element name through the planning
				// environment's node factory.
				XNode xNode = (XNode) nodeFactory.createNodeByName(child.getName());
				xNode.capture(env, child);

				// With-clause nodes are added before the base capture runs, which gives them
				// indexes that match nameList order.
				addChild(xNode);
			}

        	super.capture(env, inputNode,nChildren-1);
        }
    }


    public void addName(String name) {
    	nameList.add(name);
    }

    public XNode getChild(String name) {
    	// Returns null for an unknown name; with duplicate names, indexOf picks the first match.
    	int index = nameList.indexOf(name);
    	if(index < 0){
    		return null;
    	}

    	return (XNode) getChild(index);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
		if(nameList != null)
			ctx.elementProperty(ATTRIBUTE_NAMELIST, nameList);
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        final String pname = node.attributeValue("pname");
        if(pname.equals(ATTRIBUTE_NAMELIST)){
            final Object val = ctx.elementValue(node);
            // The restored list replaces the one built so far rather than adding to it.
            this.nameList = (List<String>) val;
        }else{
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
