package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxComposite;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxInlineNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to represent an MDX named set.
 *
 */
public class NamedSet extends Metadata implements INamedSet {
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
	    new BeanPropertySupport(NamedSet.class);
	private static final long serialVersionUID = -6569440205482701958L;

	private String cubeName;
	private boolean hasExpandedNamedSetDefinition;

	public String getCubeName() {
		return cubeName;
	}
	
	@Override
	public String getExpression(){
		return setString;
	}
	
	@Override
	public String toString()
	{
		String id = getUniqueName();
		if (cubeName != null)
		{
			id = '[' + cubeName + "]." + id;
		}
		return "NamedSet " + id + " = " + setString; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setCubeName(String cName) {
		cubeName = cName;
	}

	private String setString = null;

	private ASTSet setExpressionNode = null;

	/**
	 * not real sets, but expressions node 
	 */
	protected XMdxNode runtreeSetNode = null;
	private Block setB = null;
	private boolean inlineSet = false;
	private int inlineSetRefCount = 0;
    private boolean defInsideNamedSet = false;
	
	public void setExpression(String mdxSetExpr) {
		setString = mdxSetExpr;

	}
	
	

	public boolean isInline() {
		return inlineSet;
	}

	public boolean isInlineAndActive() {
		return (inlineSet && inlineSetRefCount > 0);
	}

	/**
	 * Decrement the ref count of an inline named set
	 */
	public void decrementInlineRef() {
		// The count never drops below zero, and sets that are not inline are left unchanged.
		if (inlineSet && inlineSetRefCount > 0) {
			inlineSetRefCount--;
		}
	}

	/**
	 * Take the block and store its component sets, copied or not.
	 * 
	 * @param setBlock
	 */
	public void setBlock(Block setBlock, boolean copy) {
		// The new block starts from a copy of the given block and then receives each component
		// set, deep-copied by default so that later changes to the caller's sets do not reach this
		// named set.
		setB = new Block(setBlock);
		BlockIterator blockIter = setBlock.iterator();
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			Set set;
			if (copy) {	  // default
				set = (Set) ((Set) blockObj[0]).copy();
			} else {
				set = (Set) blockObj[0];
			}
			setB.add(blockIter, set);
		}
		// The stored block is linked back to this named set.
		setB.setNamedSet(this);
	}
	
	public void setBlock(Block setBlock)
	{
		setBlock(setBlock, true);
	}
	
	public NamedSet(String name, String mdxString)
	{
		super(name);
		// Check if the setExpr is within quotes, if yes then remove the quotes
		if ( mdxString.trim().indexOf('\'') == 0 )
			mdxString = mdxString.substring(mdxString.indexOf('\'')+1, mdxString.lastIndexOf('\''));
		
		setString = mdxString;
		
	}
	
	
	
	public NamedSet(String name, ASTSet astSet)
	{
		super(name);
		setExpressionNode = astSet;
	}
	
	/**
	 * Constructor from a runtree expression node
	 * @param name Named set name
	 * @param runtreeSet Node with set expression.
	 */
	public NamedSet(String name, XMdxNode runtreeSet)
	{
		super(name);
		runtreeSetNode = runtreeSet;
		// The ancestor nodes cache stays enabled for this set only when an expanded definition is
		// found for it here; getSet1 reads this flag.
		hasExpandedNamedSetDefinition = XMdxLocal.getExpandedNamedSetDefinition(runtreeSet, name) != null;
	}
	
	@Deprecated
	public NamedSet(String name, Set[] sets) 	
	{
	}	

	/**
	 * Constructor from an already evaluated block of sets.
	 * 
	 * @param name
	 * 			name of the named set
	 * @param sets
	 * 			the block of sets. 
	 * 
	 */		
	public NamedSet(String name, Block sets)
	{
		super(name);
		setString = null;
		setBlock(sets);
		inlineSet = false;
		defInsideNamedSet = false;
	}
	
	public NamedSet(
        String name, 
        Block sets,
        boolean isInlineSet,
        InterpreterContext interpreterContext)
    {
        super(name);
        setString = null;
        setBlock(sets);
        inlineSet = isInlineSet;
        CalculationEngine calculationEngine = 
        	(CalculationEngine)interpreterContext.getCalculationEngine();
        if (inlineSet)
        {
        	// The inline reference count is read once here, from the table filled by
        	// buildInlineNamedSetRefCountTable, so that table must be built before inline sets are
        	// constructed.
        	inlineSetRefCount = calculationEngine.getInlineNamedSetRefCount(name);
        }
        defInsideNamedSet = interpreterContext.getEvaluatingNamedSet();
    }
	
	protected void setDefaultProperties() {
		
	}
	
	/**
	 * No longer used; always returns null. 
	 */
	
	@Deprecated
	public Set[] getSet(InterpreterContext interpreterContext)
	throws com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException {
		return null;
	}
	
	private void processSetExpressionNode(InterpreterContext interpreterContext) throws InterpreterException
	{
	    // create a nested interpreter context. That will be used by the interpreter.
		InterpreterContext nestedContext = 
			new InterpreterContext(interpreterContext, interpreterContext.getRootContextSet());
		
		Interpreter interpreter = new Interpreter(nestedContext, null);
		interpreter.setInterpreterSubject(getName());
		Object result = interpreter.interpretCalculation(setExpressionNode);
		setB = (Block)result; 
		setB = com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster
				.cast(setB, Set.class, nestedContext);
		setB.setNamedSet(this);
		setB.removeInvalidTuples();
	}
	
	private void processSetString(InterpreterContext interpreterContext) throws InterpreterException
	{
		// parse and interpret the set string.
		MDXParser parser;
		String  utf8 = "UTF-8"; //$NON-NLS-1$
		ByteArrayInputStream bais;
		try {
            bais = new ByteArrayInputStream(setString.getBytes(utf8));
        } catch (IOException e) {
        	throw new InterpreterException("X01515", e); //$NON-NLS-1$
        }
		parser = new MDXParser(bais, utf8);

		XQEDebugLog.out.println("parser : " + parser); //$NON-NLS-1$

		try {
			XQEDebugLog.out.println("Parsing ..."); //$NON-NLS-1$
			parser.Set();
		} catch (ParseException e) {
			throw new InterpreterException("X01515", e); //$NON-NLS-1$
		}
		XQEDebugLog.out
				.println("Printing parse tree for " + getName() + " Named Set..."); //$NON-NLS-1$ //$NON-NLS-2$
		ParseTreePrinter printer = new ParseTreePrinter(parser);
		printer.print();

		CrossJoinedSet namedSetContext = buildNamedSetContext(interpreterContext);
		InterpreterContext nestedContext = new InterpreterContext(
				interpreterContext, namedSetContext);
		Interpreter interpreter = new Interpreter(nestedContext, parser);
		interpreter.setInterpreterSubject(getName());
		Object result = interpreter.interpretObject();
		setB = (Block) result;
		setB = com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster
				.cast(setB, Set.class, nestedContext);

		setB.setNamedSet(this);
		setB.removeInvalidTuples();
	}
	
	
	public void processRuntreeSetNode(InterpreterContext interpreterContext)
			throws InterpreterException {

		XDataContext context = interpreterContext.getXDataContext();
		InterpreterContext oldContext = context.getInterpreterContext();
		// The named set is evaluated against its own context, built from the default members of
		// the root context hierarchies plus the query slicer, not against the caller's current
		// tuple.
		CrossJoinedSet namedSetContext = buildNamedSetContext(oldContext);
		InterpreterContext newContext = new InterpreterContext(oldContext,
				namedSetContext);
		// The new context is installed on the shared data context so that nodes executed below see
		// it; the finally block always puts the old one back, even when evaluation throws.
		context.setInterpreterContext(newContext);

		try {
			Object result = null;
			// Nodes evaluated while this flag is true record that they were defined inside a named
			// set; inline sets created here keep that flag in defInsideNamedSet.
			newContext.setEvaluatingNamedSet(true);
			result = runtreeSetNode.execute(context);
			newContext.setEvaluatingNamedSet(false);
			if (result instanceof CubicsValue) {
				result = ((CubicsValue) result).getCubicsObject();
			}
			setB = (Block) result;
			setB = com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster
					.cast(setB, Set.class, newContext);
			setB.removeInvalidTuples();

		} catch (InterpreterException e) {
			throw new MDXEngineException("X01515", e); //$NON-NLS-1$
		} finally {
			/* 
			 * Copy named sets introduced during this evaluation into the
			 * outer calculation engine, then restore the outer context.
			 */
			ICalculationEngine newCE = newContext.getCalculationEngine();
			Map<String, NamedSet> newNamedSets = newCE.getNamedSets();
			ICalculationEngine oldCE = oldContext.getCalculationEngine();
			Map<String, NamedSet> oldNamedSets = oldCE.getNamedSets();
			

			// Only names missing from the outer engine are copied, so a set already known outside
			// is never replaced by the one from this nested evaluation.
			for(Iterator<Map.Entry<String, NamedSet>> it = newNamedSets.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, NamedSet> entry = it.next();
				if (! oldNamedSets.containsKey(entry.getKey()))
					oldCE.addNamedSet(entry.getValue());					
			}
			
			context.setInterpreterContext(oldContext);
		}
	}
	
	// here we are not getting the actual sets but will return an 
	// object of Block
	public Object getSet1(InterpreterContext interpreterContext) throws InterpreterException {

		// evaluate the named set expression only once and cache the result.
		if( setB == null ) { 
			if (runtreeSetNode != null) {
				processRuntreeSetNode(interpreterContext);
			} else if (setExpressionNode != null) {				
				processSetExpressionNode(interpreterContext);
			} else if (setString != null) {			
				processSetString(interpreterContext);
			}
		}

		// Set the block interpreter context to the
		// current request context.     When the same
		// named set is used in multiple locations the cached result
		// of the first evaluation needs to have its interpreter
		// context updated to the current request context.
		// Otherwise variables in the context (like currentSlicer) will not be
		// correct when the
		// cached results are used.
		Block retBlock = setB;

		// Regular sets, and inline sets defined inside another named set, hand out a fresh block
		// bound to the caller's context, so callers never share the cached block's context. Other
		// inline sets return the cached block itself.
		if ((inlineSet == false) || (defInsideNamedSet == true)) {
            retBlock = new Block(interpreterContext, setB.first());
            retBlock.setNamedSet(this);
        }
        // The cached block is rebound to the current context on every call, because a later use of
        // the same set may come from a different request context.
        setB.interpreterContext = interpreterContext;
		
		if (!hasExpandedNamedSetDefinition)
		{	// Without an expanded definition the ancestor nodes cache is disabled.
			interpreterContext.disableAncestorNodesCache();
		}
		return retBlock;
		
		}
	
	private CrossJoinedSet buildNamedSetContext(InterpreterContext interpreterContext) throws InterpreterException {
		CrossJoinedSet baseContext = interpreterContext.getRootContextSet();
		
		// This code to replace all hierarchies with wildcard member (or 
		// default member) sets.
		ISet[] sets = baseContext.getSets();
		
		ArrayList<IMember> members = new ArrayList<IMember>();
		for (int setIdx = 0; setIdx < sets.length; setIdx++) {
			IHierarchy[] setHierarchies = sets[setIdx].getHierarchies();
			for (int hierIdx = 0; hierIdx < setHierarchies.length; hierIdx++) {
				// Each hierarchy of the root context gets exactly one member, so the tuple built
				// below keeps one entry per hierarchy, in the order of the context sets.
				Dimension dim = (Dimension)setHierarchies[hierIdx].getDimension();
				if ( dim.isAttributeDimension() )
				{
					members.add(dim.getDummyMember(setHierarchies[hierIdx]));	
				}
				else
				{
					Hierarchy hier = (Hierarchy)setHierarchies[hierIdx];
					IMember defaultMember;					
					// TM1 cubes use the provider's own default member for non-measure hierarchies;
					// all other hierarchies use the default member as seen in the current context.
					if (dim.isMeasuresDimension() || !(dim.getCube() instanceof LOLAPTM1Cube))
					{
						defaultMember = MemberOperations.getDefaultMemberOp(setHierarchies[hierIdx], interpreterContext);
					}
					else
					{
						defaultMember = hier.getProviderDefaultMember();
					}
					
					// Replace the calculated default member with the calculated 
					// member defined in the query
					if (defaultMember instanceof CalculatedMember) {					
						defaultMember =  XMdxSelect.resolveCalculatedDefaultMemberFromQuery(runtreeSetNode, setHierarchies[hierIdx], (CalculatedMember)defaultMember);					
					}
					members.add(defaultMember);
				}
			}
		}

		// Build a single tuple of the collected default members for the cube.
		IMember[] memberArray = members.toArray(new IMember[0]);
		ITuple defMembertuple = new Tuple( memberArray, interpreterContext.getCube());
		ISet defMemberSet = new Set(defMembertuple);
		CrossJoinedSet namedSetContext = new CrossJoinedSet(new ISet[]{defMemberSet});

		SelectQuery selectQuery = (SelectQuery)interpreterContext.getXDataContext().getProperty("selectQuery"); //$NON-NLS-1$
		if (selectQuery != null) {
			ITuple whereTuple = selectQuery.getWhereTuple();
			if (whereTuple != null) {
				// The slicer of the enclosing SELECT, if there is one, is merged over the
				// default-member tuple, so that named set calculations see the query's WHERE
				// members.
				namedSetContext = namedSetContext.mergeSet(new Set(whereTuple));
			}
		}

		return namedSetContext;
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.NAMED_SET;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}
	
	public XNode getRuntreeSetNode() {
		return runtreeSetNode;
	}
	
	/**
	 * Initialize the inline Named Set ref count table in the CalculationEngine.
	 * Requires the metadata parse tree to have already been created.
	 * 
	 * @param node starting parse tree node (generally the first query node)
	 * @param interpreterContext the current InterpreterContext (in order to get the CalculationEngine)
	 */
	public static void buildInlineNamedSetRefCountTable(
			IXQEQueryNode node,
			InterpreterContext interpreterContext) {
		Hashtable<String, Integer> inlineRefCountTable = 
			((CalculationEngine)interpreterContext.getCalculationEngine()).getInlineNamedSetRefCountTable();
		addNodeInlineNamedSetRefCount(node, inlineRefCountTable);
	}
	
	/**
	 * Recursive function to add an inline named set ref count
	 * 
	 * @param node node to check - may have children to check also
	 * @param inlineRefCountTable reference to the table to add ref counts to
	 */
	private static void addNodeInlineNamedSetRefCount(
			IXQEQueryNode node, 
			Hashtable<String, Integer> inlineRefCountTable) {
		// If this node points to an inline Named Set, increment the 
		// reference count
		if (node instanceof XMdxElement) {			
			boolean isNameOfInLinenamedSet = false;
			IXQEQueryNode parent = node.getParent();
			if (parent instanceof XMdxComposite) {
				IXQEQueryNode grandParent = parent.getParent();
				// An element whose grandparent is an inline set definition is the name being
				// defined, not a reference to it.
				if (grandParent instanceof XMdxInlineNamedSet) {
					isNameOfInLinenamedSet = true; 
				} else if ((grandParent instanceof XMdxExpression) && 
						((XMdxExpression)grandParent).isInlineSet()) {
					isNameOfInLinenamedSet = true;
				}
			}
			String setName = ((XMdxElement)node).getValue();
			if (isNameOfInLinenamedSet) {			
				// This is the definition of the named set - initialize the table entry to zero
				inlineRefCountTable.put(setName, 0);
			} else {
				Integer refCount = inlineRefCountTable.get(setName);
				// Names that are not yet in the table are not inline sets, or are used before
				// their definition, and are ignored.
				if (refCount != null) {
					Integer c = refCount;
					refCount = refCount + 1;
					inlineRefCountTable.put(setName, refCount);			
				}
			}
		}
		
		// Recurse
		int childCount = node.getNumberChildren();
		for (int i = 0; i < childCount; i++) {
			addNodeInlineNamedSetRefCount(node.getChild(i), inlineRefCountTable);
		}
	}

	@Override
	public List<ILevel> getLevels() {
		return Collections.emptyList();
	}

	@Override
	public IDimension getDimension() {
		return null;
	}

	@Override
	public IHierarchy getHierarchy() {
		return null;
	}

	@Override
	public IXQEQueryNode getSet(PlanningEnvironment environment,
			MetadataConnection mdConnection, MDXQuery mdxQuery)
			throws XQEOlapPlanningException {
		return null;
	}
	
	
}
