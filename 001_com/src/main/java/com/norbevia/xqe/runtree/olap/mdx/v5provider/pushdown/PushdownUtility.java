/*
 * Static helpers that decide whether an MDX set function can be pushed down to a relational
 * source, and that prepare its inputs once it can. One static configuration object holds three
 * settings: an enable flag, a minimum set size, and a semicolon-separated list of cubes with
 * pushdown turned off. The setters write into that shared object, so they affect every later
 * caller. The eligibility checks look at the where-clause context, the set parameters and the
 * numeric-expression parameter, and they reject calculated members, except a calculated measure
 * whose runtree node passes evaluateNode. Other helpers split a multi-context set by context
 * tuples, reorder set columns, and edit query nodes.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProvider;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterRuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ExtractTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PushdownUtility
{
    /**
     * Property keys looked up in the XQE service configuration; the constants below supply the
     * value used when a key is unset.
     */
    public static final String CONFIG_ENABLE = "qsPushdownSetFunctionsToRelational"; //$NON-NLS-1$
    public static final String CONFIG_MIN_SET_SIZE = "qsPushdownMinimumSetSize"; //$NON-NLS-1$
    public static final String CONFIG_DISABLED_CUBES = "qsPushdownDisabledCubes"; //$NON-NLS-1$
    
    /**
     * Separator for the disabled-cube list; entries are trimmed and matched case-insensitively by
     * getPushdownEnabledForCube.
     */
    private static final String CUBE_LIST_DELIMITER= ";"; //$NON-NLS-1$
    
    public static final long DEFAULT_PUSHDOWN_SET_SIZE = 10000;
    public static final boolean DEFAULT_PUSHDOWN_ENABLED = true;
    public static final String DEFAULT_PUSHDOWN_DISABLED_CUBES ="";
    
    /**
     * Fixed data item name that addCoalesceDataItem creates and hands back to callers as the
     * reference to the coalesced value.
     */
    private static final String STR_COALESCE_REF = "coalesced1RefMeasure"; //$NON-NLS-1$
    private static final String STR_COALESCE = "coalesce"; //$NON-NLS-1$

    private static final String CLOSE_PARENTHESIS_STR = ")"; //$NON-NLS-1$
    private static final String OPEN_PARENTHESIS_STR = "("; //$NON-NLS-1$
    
    /**
     * Resolved once when the class loads and shared by every getter and setter here, so a setter
     * changes behaviour for all later checks.
     */
    private static XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    
    /**
     * Falls back to 10000 when the property is absent.
     */
    public static long getPushDownSizeThreshold(){
    	return configuration.getLongProperty(CONFIG_MIN_SET_SIZE, DEFAULT_PUSHDOWN_SET_SIZE);
    }    
    
    /**
     * Stored as a string; getPushDownSizeThreshold parses it back through getLongProperty.
     */
    public static void setPushDownSizeThreshold(long minSize){
    	configuration.setProperty(CONFIG_MIN_SET_SIZE, String.valueOf(minSize));
    }
    
    private static String getPushdownCubes(){
    	return configuration.getStringProperty(CONFIG_DISABLED_CUBES,DEFAULT_PUSHDOWN_DISABLED_CUBES);
    }
    
    public static void setPushdownDisabledCubes(String cubeList){
    	configuration.setProperty(CONFIG_DISABLED_CUBES, cubeList);
    }
    
    /**
     * Returns false only when the cube name appears in the disabled list. Example: with the list
     * "Sales; Budget", splitting gives "Sales" and " Budget", and trimming lets "BUDGET" match, so
     * the result is false; a cube not in the list gives true.
     */
    public static boolean getPushdownEnabledForCube(String cubeName){
    	String cubes = getPushdownCubes();
    	String names[] = cubes.split(CUBE_LIST_DELIMITER);
    	
    	for (String name : names){
    		if (name.trim().equalsIgnoreCase(cubeName))
    			return false;
    	}
    	return true;
    }
    
    /**
     * A ROLAP virtual cube disables pushdown whatever the configuration says; a null context skips
     * that test and just reads the enable flag.
     */
    public static boolean getPushdownEnabled(InterpreterContext interpreterContext)
    {
        if (interpreterContext != null && interpreterContext.getCube() instanceof ROLAPVirtualCube) {
            return false;
        }
        return configuration.getBooleanProperty(CONFIG_ENABLE, DEFAULT_PUSHDOWN_ENABLED);
    }   
    
    public static void setPushdownEnabled(boolean enabled){
    	configuration.setProperty(CONFIG_ENABLE, String.valueOf(enabled));
    }
    
    /**
     * Writes the three defaults back into the shared configuration, undoing any earlier setter
     * calls.
     */
    public static void resetPushdownConfigurations(){
    	setPushDownSizeThreshold(DEFAULT_PUSHDOWN_SET_SIZE);
    	setPushdownDisabledCubes(DEFAULT_PUSHDOWN_DISABLED_CUBES);
    	setPushdownEnabled(DEFAULT_PUSHDOWN_ENABLED);
    }

    /**
     * Blocks pushdown when the where-clause context holds a calculated member; an empty context
     * set passes without its tuple list being read. The context must not be null, because
     * getContextSet is called on it directly.
     */
    public static boolean evaluateContext(InterpreterContext interpreterContext){   
        
        //check context for "where clause" if any member of Tuplelist is a calculated member
    	CrossJoinedSet ctx = interpreterContext.getContextSet();
    	if( ctx.size() > 0 ) {
    		ITupleList tl = ctx.getTupleList();
    		if( tl.containsCalculatedMembers() ) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Gathers calculated members from the first element of the numeric-expression block and from
     * the context tuple list. The HashSet drops duplicates that appear in both. A null block
     * returns an empty set before the context is looked at.
     */
    public static HashSet<IMember> collectCalculationsInContext(InterpreterContext interpreterContext, Block numExpParam) {
        HashSet<IMember> calcSet = new HashSet<IMember>();
        
        if (numExpParam == null){
        	return calcSet;
        }
        //check numeric expression if it's calculated mbr or tuple that contains calculated mbr as a member
        Object obj = numExpParam.first();
        if(obj instanceof IMember){
            IMember mbr = (IMember)obj;
            if (mbr.isCalculatedMember()){
            	 calcSet.add(mbr);
            }
        } else {
            if(obj instanceof ITuple){
                ITuple tuple = (ITuple)obj; 
                IMember mbr[] = tuple.getMembers();
               
                for (int i=0; i<mbr.length;i++){
                	if(mbr[i].isCalculatedMember() )
                		calcSet.add(mbr[i]);               	
                }
            }
        }
       
        // Context calculations are added even when the first element is neither a member nor a
        // tuple.
        CrossJoinedSet ctx = interpreterContext.getContextSet(); 
        calcSet.addAll(ctx.getTupleList().getCalculatedMembers());
             
        return calcSet;
        
    }

    /**
     * Returns false as soon as any non-empty set in the parameter contains a calculated member;
     * empty sets are skipped, so a parameter made only of empty sets passes.
     */
    public static boolean validateSetParameter(Block setParam) {
        //check each slice of set if any member in Tuplelist is a calculated member
        BlockIterator blockIter = setParam.iterator();
        while( blockIter.hasNext() ) {
            // Each iterator item is an Object array whose first slot holds the Set for that slice.
            Object[] blockObj = (Object[])blockIter.next();
            Set set = (Set)blockObj[0];
            if (set.size() > 0) {
                ITupleList tl = set.getTupleList();
                if( tl.containsCalculatedMembers() ) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Cross-joins the context sets attached to the numeric-expression block and splits the result
     * into one tuple set per slice.
     */
    private static ISet getContextSetSlices(Block numExpParam) {
        Set[] numExpContextSet = numExpParam.getContextSet();
        CrossJoinedSet cjs = new CrossJoinedSet(numExpContextSet);
        return cjs.getMultipleTupleSets();
    }
    
    /**
     * A tuple qualifies only if every one of its members qualifies; the loop stops at the first
     * failure, and a tuple with no members returns true.
     */
    private static boolean evaluateAsTuple(ITuple tuple, PushdownManager pushdownManager,
            InterpreterContext interpreterContext){    	
    	  IMember mbr[] = tuple.getMembers();
    	  for (int i=0; i<mbr.length;i++){
          	if (!PushdownUtility.evaluateAsMemberOrMeasure(mbr[i], interpreterContext) ){
          		return false;
          	}
         } 
    	  return true;
    }
    
      
    /**
     * Stored measures pass. Calculated measures pass only if their runtree expression passes
     * evaluateNode. Non-measure members pass only when they are MemberProxy instances, so a
     * calculated non-measure member gives false.
     */
    public static boolean evaluateAsMemberOrMeasure(IMember mbr, InterpreterContext interpreterContext){

    	if (mbr.isMeasure()){
    		if (mbr.isCalculatedMember()){
    			CalculatedMember cm = (CalculatedMember) mbr;
    			XNode x = cm.getRuntreeCalculatedMember();
    			boolean val = evaluateNode(x, interpreterContext);
    			return val;
    		}
    		else
    			return true;   	
    	}
    	else{
    		if (mbr instanceof MemberProxy){
    			return true;
    		}
    		else{
    			return false;
    		}
    	}
    }
    
    /**
     * Walks the children depth-first and stops at the first child that gives false; otherwise the
     * result is that of the last child. Because returnVal starts as false, a node with no children
     * returns false.
     */
    private static boolean evaluateNode(IXQEQueryNode node, InterpreterContext interpreterContext){

    	boolean returnVal = false;
    	IXQEQueryNode[] children = node.getChildren();
    	for (int i=0;i<children.length;i++){
    		XNode x = (XNode) children[i];
    		// MDX element node: evaluate it and inspect the result
    		if (x.getType() == XNodeTypeEnum.XMDXELEMENT){
    			// An MDX element is evaluated in the data context. A Boolean result is used
    			// directly, and a calculated member or named set is checked by recursing into its
    			// runtree node. Any other value leaves returnVal as it was, which is false if it
    			// is the first child.
    			Object val = ((XMdxElement) x).evaluate(interpreterContext.getXDataContext());
    			if (val instanceof Boolean){
    				returnVal = ((Boolean) val).booleanValue();
    			}
    			else{
    				if (val instanceof CalculatedMember){
    					CalculatedMember calcMbr =(CalculatedMember) val;
    					XNode calcNode = calcMbr.getRuntreeCalculatedMember();
    					returnVal = evaluateNode(calcNode, interpreterContext);
    				}
    				else{
    					if (val instanceof NamedSet){
	    					NamedSet namedSet =(NamedSet) val;
	    					XNode setNode = namedSet.getRuntreeSetNode();
	    					returnVal = evaluateNode(setNode, interpreterContext);
    					}
    				}

    			}
    		}
    		else{
    			// these node types are never pushed down
    			if (x.getType() == XNodeTypeEnum.XMDXTERM || x.getType() == XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION){
    				return false;
    			}
    			// Any other node type is judged by its own children.
    			returnVal = evaluateNode(x, interpreterContext);
    		}
    		if (!returnVal)
    			return returnVal;      			
    	}
    	return returnVal;
    }

    /**
     * A null block, or a first element that is neither a member nor a tuple, rules out pushdown.
     */
    public static boolean evaluateNumericExpressionBlock(PushdownManager pushdownManager,
            InterpreterContext interpreterContext, Block numExpParam) {
        //check numeric expression if it's calculated mbr or tuple that contains calculated mbr as a member
        if (numExpParam == null){
        	return false;
        }
    	Object obj = numExpParam.first();
        if(obj instanceof IMember){
            IMember mbr = (IMember)obj;           
            return evaluateAsMemberOrMeasure(mbr, interpreterContext);
        } else {
            if(obj instanceof ITuple){
                ITuple tuple = (ITuple)obj;                
                return evaluateAsTuple(tuple, pushdownManager, interpreterContext);
            }
        }
        return false;
    }

    /**
     * The numeric expression is parameter index 2. The result is null when the expression is not
     * eligible, so callers must treat null as no pushdown.
     */
    public static ISet evaluateNumericExpression(ParameterFetcher parameterFetcher,
            PushdownManager pushdownManager, String functionName)
            throws InterpreterException {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        Block numExpParam = (Block)parameterFetcher.getParameter(2, false);
        
        if (evaluateNumericExpressionBlock(pushdownManager, interpreterContext, numExpParam)){
        
            return getContextSetSlices(numExpParam);
        }else{
            return null;
        }
    }

    /**
     * Returns one set per context tuple, in the order the context tuple list iterates; with no
     * contexts, the original set comes back as the only element.
     */
    public static ISet[] partitionMultiContextSetByContext(ISet multiContextSet, ISet contexts)
        throws InterpreterRuntimeException, InterpreterException
    {
        if (contexts == null || contexts.isEmpty() ) {
            return new ISet[] {multiContextSet};
        }
        
        ISet[] partitionedSets = new ISet[(int)contexts.size()];
        Set mcSet = (Set)multiContextSet;
        IHierarchy[] contextHiers = contexts.getHierarchies();
        
        // split the multicontext set into individual set selections by hierarchy then repartitition
        // by given context set
        HashSet<IMember>[] sels = ((Set)multiContextSet).selectionsInHierarchies(contextHiers);
        int i = 0;
        Iterator iterator = ((Set)contexts).getTupleList().iterator();
        while (iterator.hasNext()) {
            ITuple contextSlice = (ITuple)iterator.next();
            IMember[] ctxMems = contextSlice.getMembers();
            HashSet<IMember>[] partitionSels = new HashSet[sels.length];
            // Example: context member Year A with selections {Year A, Quarter A1, Quarter B1}
            // keeps {Year A, Quarter A1}, since Year A is an ancestor of A1 but not of B1.
            for ( int j = 0 ; j < contextHiers.length ; j++ ) {
                partitionSels[j] = new HashSet<IMember>();
                for ( IMember m : sels[j] ) {
                    // the member belongs to the partition if it is the context member
                    // or the context member is its ancestor
                    if ( ctxMems[j] == m || MemberOperations.isAncestorOf(ctxMems[j], m) ) {
                        partitionSels[j].add(m);
                    }
                }
                // When nothing selected falls under the context member, the context member itself
                // stands in so that the cross join is not empty on this hierarchy.
                if (partitionSels[j].isEmpty()) {
                    partitionSels[j].add(ctxMems[j]);
                }
            }
            ISet contextPartition = BlockTupleStorageUtil.createCjsFromMemberSelections(partitionSels);
            // The per-context cross join is merged into the multi-context set to give this
            // context's partition.
            partitionedSets[i++] = mcSet.mergeSet(contextPartition);
        }
        
        return partitionedSets;
    }

    /**
     * Only ROLAP and DMR providers qualify; any other provider, including null, gives false.
     */
    public static boolean doesProviderSupportPushdown(Provider provider) {

    	if (provider instanceof ROLAPProvider){
    		return true;}
        else if (provider instanceof DMRProvider){
        	return true;
        } else{
        	return false;
        }
    }

    public static Set reorderSetByCubeHierarchies(Set set, Cube cube)
    {
        // Reorder the dimensions of the passed set to match up with the underlying
        // cube.
        return reorderSetBySpecifiedHierarchies(set, cube.getHierarchies());
    }
    
    /**
     * dimMap[k] is the set's column index for the k-th listed hierarchy, and ExtractTupleList
     * builds the columns in that order. Example: a set ordered [Product, Time] with list [Time,
     * Product] gives dimMap [1, 0]. The list may not be longer than the tuple width, because
     * dimMap is sized to that width.
     */
    public static Set reorderSetBySpecifiedHierarchies(Set set, List<IHierarchy> hierarchies) {
        ITupleList origTl = set.getTupleList();
        int[] dimMap = new int[origTl.width()];
        int idx = 0;
        for ( IHierarchy hierarchy : hierarchies )
        	dimMap[idx++] = set.getHierarchyIndex(hierarchy);
        ITupleList tl = ExtractTupleList.construct(origTl, dimMap);
        return new Set(tl);
	}

	/**
	 * Adds a data item with aggregate "notApplicable" under the selection, with an expression
	 * child coalesce(<generated name>, 0). The generated name comes from passing dataItemName to
	 * UniqueNameGenerator. The fixed reference name is returned whatever the input.
	 */
	public static String addCoalesceDataItem(IXQEQueryNode selection, XQENodeFactory nodeFactory, String dataItemName) {
        IXQEQueryNode dataItem;
        String ref = null;
        // data item node wrapping coalesce(<item>, 0)
        dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setPropertyValue("aggregate", "notApplicable"); //$NON-NLS-1$ //$NON-NLS-2$
        dataItem.setPropertyValue("name", STR_COALESCE_REF); //$NON-NLS-1$
        selection.addChild(dataItem);
        
        IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        expression.setPropertyValue("expression",  //$NON-NLS-1$ 
            STR_COALESCE + OPEN_PARENTHESIS_STR + 
            UniqueNameGenerator.createUniqueName(dataItemName) + ", 0"+  //$NON-NLS-1$
            CLOSE_PARENTHESIS_STR);
        dataItem.addChild(expression);

        ref = STR_COALESCE_REF;
        return ref;    
    }

    /**
     * Requires the node to have an expression list child holding exactly two expressions. The
     * second must have either exactly one boolean primary with at least one unsigned numeric
     * literal, or exactly one boolean factor.
     */
    public static boolean checkNumericalExpression(IXQEQueryNode xNode)
    {
        IXQEQueryNode expressionList = xNode.getFirstChildByType(XNodeTypeEnum.XMDXEXPRESSIONLIST);
        IXQEQueryNode expressions[] = expressionList.getChildrenOfType(XNodeTypeEnum.XMDXEXPRESSION);
        if(expressions.length != 2) return false;
        IXQEQueryNode [] booleanPrim = expressions[1].getChildrenOfType(XNodeTypeEnum.XMDXBOOLEANPRIMARY);
        if (booleanPrim.length != 1) {
            // Check if this refers to a Boolean Factor, which may have a boolean primary nested inside
            IXQEQueryNode [] booleanFactor = expressions[1].getChildrenOfType(XNodeTypeEnum.XMDXBOOLEANFACTOR);
            // The contents of the boolean factor are not inspected further; having exactly one is
            // enough to return true.
            if (booleanFactor.length != 1) 
                return false;
            else
                return true;
        }
        IXQEQueryNode booleanPrimary = booleanPrim[0];
        // A boolean primary without a numeric literal returns false.
        return booleanPrimary.getChildrenOfType(XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL).length != 0;

    }
}
