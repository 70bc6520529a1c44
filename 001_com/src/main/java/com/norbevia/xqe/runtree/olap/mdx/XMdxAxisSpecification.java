/*
 * Evaluates one axis of an MDX SELECT. It turns the value of its first child into a set of tuples,
 * registers that set on the parent select's SelectQuery and records which dimension properties the
 * axis may carry. Before the axis expression runs, the axis's property children are evaluated once
 * (cached under a read-write lock) and their names are merged into the "axesDimensionProperties"
 * context map, so tuple-set building further down can read them. Each item of the child's Block
 * becomes a Set, the sets are unioned and invalid tuples are removed. The axis number and
 * non-empty flag are set from parser nodes or a captured plan element, or restored from a
 * persisted form.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.mdx.parser.ASTAxisSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XMdxAxisSpecification extends XMdxNode {


	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_AXISNUMBER = "axisNumber"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NONEMPTY = "nonEmpty"; //$NON-NLS-1$
	private static final String ATTRIBUTE_DIM_PROPS = "dimProps"; //$NON-NLS-1$
	/**
	 * Index passed to SelectQuery.setAxis, setNonEmptyAxis and setPropertiesOnAxis, and shown as
	 * text in axis error messages.
	 */
	private int axisNumber;
	/**
	 * Built lazily by getDimensionProperties: null means not yet computed, and an empty set means
	 * the axis has no property children. It is also persisted and restored.
	 */
	private Set<IProperty> dimProps;
	/**
	 * Guards the lazy build of dimProps, so that concurrent executions of this node compute it
	 * only once.
	 */
	private ReadWriteLock dimPropsLock = new ReentrantReadWriteLock(); 

	private boolean nonEmpty = false;
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXAXISSPECIFICATION;
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		InterpreterContext interpreterContext = context.getInterpreterContext();
		// This evaluates the XMdxProperty children, which happens before child 0 (the axis
		// expression) is executed below.
		Set<IProperty> dimensionProperties = getDimensionProperties(context);
		
		//We should populate up the axis dimension properties with this information.
		
		if (dimensionProperties != null && !dimensionProperties.isEmpty()) {
			//put the properties in the environment upfront, when the tuple set is built in the child is able to use it.
			Map<String, Set<String>> dimToProperties = MapCast.uncheckedCast((Map<String, Set<String>>)context.getProperty("axesDimensionProperties"));  //$NON-NLS-1$
			if (dimToProperties == null) 
				dimToProperties = new HashMap<String, Set<String>>();
			IDimension dimension = null;
			Set<String> dimProperties = null;
			//We fetch the set holding the native properties, in case it was added.
			Set<String> nativeDimensionProperties = dimToProperties.get("nativeProperties"); //$NON-NLS-1$
			if (nativeDimensionProperties == null) {
				nativeDimensionProperties = new HashSet<String>();
				dimToProperties.put("nativeProperties", nativeDimensionProperties); //$NON-NLS-1$
			}
			for (IProperty property : dimensionProperties) {
				dimension = property.getDimension();
				// A property without a dimension is counted as native and does not get its own
				// key.
				if (dimension == null) {
					//this is a native property
					nativeDimensionProperties.add(property.getName());
					continue;
				}
				String dimensionUniqueName = dimension.getUniqueName();
				dimProperties = dimToProperties.get(dimension.getUniqueName());
				// An existing set is changed in place. A new set is put into the map only when the
				// key is missing; for example, two properties of one dimension end up in a single
				// set under that dimension's unique name.
				if (dimProperties == null) {
					dimProperties = new HashSet<String>();
				}
				dimProperties.add(property.getName());
				if (!dimToProperties.containsKey(dimensionUniqueName)) {
					dimToProperties.put(dimensionUniqueName, dimProperties);
				}
			}
			// Written back so that a map created here becomes visible to later readers of the
			// context.
			context.setProperty("axesDimensionProperties", dimToProperties); //$NON-NLS-1$
		}
				
		try {

			// Child 0 is the axis expression. A null result gives an axis with no tuples.
			Object result = this.executeXMdxChildNode(0, context);
			com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set;
			if(result == null){
				set = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(new Tuple[0]);
			}else{		
				Block block = (Block) result;
				
				ArrayList<com.norbevia.xqe.runtree.olap.mdx.interpreter.Set> setsToUnion = new ArrayList<com.norbevia.xqe.runtree.olap.mdx.interpreter.Set>();
				
				BlockIterator blockIter = block.iterator();
				while(blockIter.hasNext()){
					
					// Each element of the block iterator is an Object[] whose first slot holds the
					// value to place on the axis.
					Object[] blockObjs = (Object[]) blockIter.next();
					Object blockObj = blockObjs[0];
					
					//Set of Tuples
					com.norbevia.xqe.runtree.olap.mdx.interpreter.Set nextSet = null;
					if(blockObj instanceof com.norbevia.xqe.runtree.olap.mdx.interpreter.Set){
						// A Set of Tuples
						nextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set)blockObj;
					} else if(blockObj instanceof IMember){
						// A single Member
						nextSet = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(new Tuple((IMember) blockObj));
					} else if(blockObj instanceof IDimension
							|| blockObj instanceof IHierarchy
							|| blockObj instanceof ILevel){
						// One of the ObjectSets
						nextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set)Caster.cast(blockObj, com.norbevia.xqe.runtree.olap.mdx.interpreter.Set.class, interpreterContext);
					} else if(blockObj instanceof Tuple){
						// A single Tuple
						nextSet = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set((Tuple)blockObj);
					} else {
						// Any other type cannot be placed on an axis
						String className = getClassNameCode(blockObj.getClass().getSimpleName());
						// Any other type is rejected: the localized X01461 message, naming the
						// type and the expected set type, is carried inside an X60002 error for
						// this axis.
						InterpreterException ie = new InterpreterException(
						 		"X01461",
								new String[] {className, "CMP_TYPESET"}
						);
						String errorMessage = ie.getLocalizedMessage();
						throw new MDXEngineException("X60002",  //$NON-NLS-1$
								new String[] { this.axisNumber + "", errorMessage }); //$NON-NLS-1$
					}
					
					setsToUnion.add(nextSet);
				}
				
				//Union of all the sets, removing duplicates
				set = com.norbevia.xqe.runtree.olap.mdx.interpreter.Set.union(setsToUnion.toArray(new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] { }), true);
				
				// Tuples that are invalid against the cube are removed, except when the request's
				// operation name is "Metadata"; in that case the union is kept as built.
				if (!"Metadata".equals( interpreterContext.getXDataContext().getEnvironment().getRequestEnvironment().getOperationName() )) {
					set.removeInvalidTuples(interpreterContext.getCube(), null);
				}
			}
			
			try {
				// The parent is expected to be an XMdxSelect; the cast throws ClassCastException
				// otherwise.
				XMdxSelect selectNode = (XMdxSelect) getParent();
				SelectQuery selectQuery = selectNode.getSelectQuery(context);

				selectQuery.setAxis(axisNumber, set);
				// If 'Non Empty' is used we set it on the selectQuery object
				if (isNonEmpty())
					selectQuery.setNonEmptyAxis(axisNumber);
				//when the axis is empty we don't need to worry about the dimension properties.
				//analyze the dimension properties, and see if they are satisfiable in this case.
				if (!set.isEmpty()&& !dimensionProperties.isEmpty()) {
					//for a dimension property to be satisfiable the axis must contain the dimension
					//in which the property is located.
					ArrayList<IProperty> dimPropList = new ArrayList<IProperty>();
					// A property's dimension is its own, or else its level's. The property is kept
					// if it has no dimension at all or if the axis set contains that dimension.
					// Otherwise X01458 is thrown, unless the select's parent XMdxLocal has an MDX
					// query and no parent of its own; in that case the property is dropped without
					// an error.
					for (IProperty prop : dimensionProperties) {
						IDimension dim = prop.getDimension();
						if (dim == null) {
							ILevel l = prop.getLevel();
							if (l != null) {
								dim = l.getDimension();
							}
						}
						if (dim == null || set.contains(dim)) {
							dimPropList.add(prop);
						} else if (!(((XMdxLocal)selectNode.getParent()).getMDXQuery() != null
								&& selectNode.getParent().getParent() == null))
							throw new MDXEngineException("X01458", new String[] { prop.getUniqueName() } ); //$NON-NLS-1$
					}
					// Only the properties kept above reach the select query for this axis.
					selectQuery.setPropertiesOnAxis(axisNumber, dimPropList);
				}
			} catch (InterpreterException e) {
				// Interpreter failures while setting up the axis are reported as X60002, tagged
				// with the axis number.
				throw createAxisEvalErrorException(e, axisNumber); 
			}

			if (set instanceof CrossJoinedSet) {
				set = ((CrossJoinedSet) set).removeNullMembersFromCrossJoinedSet();
			}
			else if (set instanceof com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) {
				set = set.removeNullMembers();
			}
			
			// The axis contents reach the query through setAxis above, so this node's own result
			// is null.
			return null;
			
		} catch (InterpreterException e) {
			throw new MDXEngineException(e);
		}
	}

	/**
	 * Builds X60002 with the axis number as text and the exception's toString as parameters, and
	 * keeps the exception as the cause.
	 */
	protected static MDXEngineException createAxisEvalErrorException(InterpreterException e, int axisNumber) {
		return new MDXEngineException("X60002",  //$NON-NLS-1$
				e,
				new String[] { axisNumber + "", e.toString() }); //$NON-NLS-1$
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// Integer.parseInt throws NumberFormatException if the attribute is missing or not
		// numeric, while Boolean.parseBoolean yields false for a missing attribute.
		axisNumber = Integer.parseInt(inputNode.attributeValue(ATTRIBUTE_AXISNUMBER));
		nonEmpty = Boolean.parseBoolean(inputNode.attributeValue(ATTRIBUTE_NONEMPTY));
		// The property values mirror the fields so that dumpExtraInfo can print them.
		setPropertyValue(ATTRIBUTE_AXISNUMBER, inputNode.attributeValue(ATTRIBUTE_AXISNUMBER));
		setPropertyValue(XMdxAxisSpecification.ATTRIBUTE_NONEMPTY, new Boolean(nonEmpty));
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		dumpProperty(trace, ATTRIBUTE_AXISNUMBER);
		dumpProperty(trace, ATTRIBUTE_NONEMPTY);
	}
	
	@Override
	protected void processAddContextNode(MDXQueryNode contextNode) {
		if (contextNode instanceof ASTMDXNode) {
			// Only an ASTMDXNode context node supplies the axis number; the boxed value comes from
			// the integer pool.
			axisNumber = ((ASTMDXNode)contextNode).getValue();
			setPropertyValue(ATTRIBUTE_AXISNUMBER, XQEIntegerPool.getInteger(axisNumber));
		}
	}

	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		// The node must be an ASTAxisSpecification, otherwise this cast throws ClassCastException.
		ASTAxisSpecification axisSpec = (ASTAxisSpecification)node;
		nonEmpty = axisSpec.getNonEmpty();
		setPropertyValue(ATTRIBUTE_NONEMPTY, new Boolean(nonEmpty));
	}
	
	public int getAxisNumber() {
		return axisNumber;
	}

	private boolean isNonEmpty() {
		return nonEmpty;
	}

	private Set<IProperty> getDimensionProperties(XDataContext context) {
		//return a set of properties and dimensions that are fetched from the expression on the axis.
		try {
			// Fast path: under the read lock an already built set is returned. An interrupt while
			// waiting for either lock becomes a RequestCanceledException.
			dimPropsLock.readLock().lockInterruptibly();
			
			try {
				if (dimProps!=null)
					return dimProps;
			} finally {
				dimPropsLock.readLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new RequestCanceledException();
		}
		
		try {
			dimPropsLock.writeLock().lockInterruptibly();
			
			try {
		
				// Checked again because another thread may have built the set between releasing
				// the read lock and taking the write lock.
				if (dimProps!=null)
					return dimProps;
				
				// Readers are blocked while the write lock is held, so none sees this set before
				// it is filled.
				dimProps = new HashSet<IProperty>();
				
				IXQEQueryNode[] axisChildren = this.getChildren();
			
				for (int i = 0; i < axisChildren.length; i++) {
					// Only XMdxProperty children contribute, and a child that evaluates to null is
					// skipped.
					if( axisChildren[i] instanceof XMdxProperty )
					{
						IProperty prop = (IProperty) this.executeXMdxChildNode(i, context);
						
						if (prop != null) {
							dimProps.add(prop);
						}
					}
				}
			} finally {
				dimPropsLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new RequestCanceledException();
		}
		return dimProps;		
	}
	
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_AXISNUMBER, axisNumber);
		ctx.property(ATTRIBUTE_NONEMPTY, nonEmpty);
	}
	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		// The set is persisted only once it has been computed. After a restore,
		// getDimensionProperties returns it without evaluating the children again.
		if(dimProps != null)
			ctx.elementProperty(ATTRIBUTE_DIM_PROPS, dimProps);
	}
	
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		String attName = att.getName();
		if(attName.equals(ATTRIBUTE_AXISNUMBER)){
			Object val = ctx.attributeValue(att);
			// The restored attribute values are expected to be an Integer and a Boolean; other
			// types fail the cast.
			axisNumber = (Integer) val;
		} else if(attName.equals(ATTRIBUTE_NONEMPTY)){
			Object val = ctx.attributeValue(att);
			nonEmpty = (Boolean) val;
		} else {
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		// Element properties are told apart by their "pname" attribute. Names other than dimProps
		// go to the superclass.
		String pname = node.attributeValue("pname"); //$NON-NLS-1$
		if(pname.equals(ATTRIBUTE_DIM_PROPS)){
			Object val = ctx.elementValue(node);
			dimProps = (Set<IProperty>) val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}	
	
}
