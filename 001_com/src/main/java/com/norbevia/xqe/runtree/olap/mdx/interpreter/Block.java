package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.NullContextFlagValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.NestedPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.primitive.ArrayListBoolean;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.ArrayListLong;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Block
{
  private static final int CALLER_STACKFRAME_DEPTH = 3;
  private Object defaultValue = null;
  private Set contextSets[];
  private Set sets[];
  TreeSet<Cell> cellSet;
  InterpreterContext interpreterContext;
  NamedSet namedSet;

  private final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

  // parameters for expression cache
  private static final String ENABLE_EXPRESSION_CACHE = "enableExpressionCache";
  private static final long EXPRESSION_CACHE_MIN_TIME = Long.parseLong(System.getProperty("expressionCacheMinTime", "0"));
  private static final long EXPRESSION_CACHE_MAX_TUPLECOUNT =
                            Long.parseLong(System.getProperty("expressionCacheMaxTupleCount", "10000000"));
  private static String cacheLogFileName = System.getProperty("expressionCacheLogFile");

  // degenerated hierarchies created by last change context operation for numeric or set expressions
  // if those hiers are retained, the expression is constant
  private IHierarchy[] numExpDegHiers = null;
  private IHierarchy[] setExpDegHiers = null;

  private boolean useDefaultValueObject = false;

  private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
    "XQE", "Exception", LogLevel.ERROR);

  private static final int TOSTRING_MAXCELLCOUNT = 1000;  // only the first 1000 cells are dumped by toString()

  // if not null, the block is pipelining from here
  private AbstractBlockOrdinalTransformIterator cellPipelineIterator = null;
  
  private static final String THIS_FUNCTION_NOT_SUPPORTED_WHEN_PIPELINING = "This function not supported when pipelining";

  public Block(
    InterpreterContext context,
    Set[] ctxSet,
    Set[] setArray,
    TreeSet<Cell> cells)
  {
    interpreterContext = context;
    contextSets = ctxSet;
    sets = setArray;
    cellSet = cells;
  }

  /* Creates a block whose sets are the context sets of the given block flagged in keeps */
  public Block(Block srcBlock, boolean keeps[])
  {
    interpreterContext = srcBlock.interpreterContext;
    ArrayList<Set> newSets = new ArrayList<Set>();
    contextSets = srcBlock.contextSets;
    for (int i=0;i<contextSets.length;i++)
      if (keeps[i])
        newSets.add(contextSets[i]);
    sets = newSets.toArray(new Set[0]);
    cellSet = createTreeSet();
  }

  /* Creates an empty block with the context and sets of the source block */
  public Block(Block srcBlock)
  {
    interpreterContext = srcBlock.interpreterContext;
    contextSets = srcBlock.contextSets;
    sets = srcBlock.sets;
    defaultValue = null;
    cellSet = createTreeSet();
  }

  public Block(InterpreterContext ctx, Object obj)
  {
    interpreterContext = ctx;
    if (ctx.hasContextSet() && ctx.getContextSet() != null)
      contextSets = ctx.getContextSet().getSets();
    else
      contextSets = new Set[0];
    sets = new Set[0];

    cellSet = createTreeSet();
    addCell( cellSet, 0L, obj, false, false);
  }

  public Block(InterpreterContext ctx, TreeSet<Cell> blockCells)
  {
    interpreterContext = ctx;
    contextSets = ctx.getContextSet().getSets();
    sets = contextSets;
    cellSet = blockCells;
  }

  public Block(InterpreterContext ctx, TreeSet<Cell> blockCells, ArrayListInt intNonDegenSets)
  {
    interpreterContext = ctx;
    contextSets = ctx.getContextSet().getSets();
    List<Set> nonDegenSets = new ArrayList<Set>();
    for (int i = 0; i < intNonDegenSets.size(); i++)
    {
    	nonDegenSets.add(contextSets[intNonDegenSets.get(i)]);
    }
    sets = nonDegenSets.toArray(new Set[0]);
    cellSet = blockCells;
  }

  public Block(InterpreterContext ctx, Block srcBlock)
  {
    interpreterContext = ctx;
    contextSets = srcBlock.contextSets.clone();
    sets = srcBlock.sets.clone();
    cellSet = createTreeSet();
    cellSet.addAll(srcBlock.cellSet);
    setDefaultValue(srcBlock.getDefaultValue());
  }

  public Block(InterpreterContext ctx,
               Block contextBlock,
               ParameterFetcher parameterFetcher,
               int paramIdx,
               boolean convertToValues,
               boolean pushNulls) throws InterpreterException
  {
    this(ctx,contextBlock,parameterFetcher,paramIdx,convertToValues,pushNulls,true,false);
  }

  public Block(InterpreterContext ctx,
               Block contextBlock,
               ParameterFetcher parameterFetcher,
               int paramIdx,
               boolean convertToValues,
               boolean pushNulls,
               boolean useDefValueObj) throws InterpreterException
  {
    this(ctx,contextBlock,parameterFetcher,paramIdx,convertToValues,pushNulls,true,useDefValueObj);
  }
  
  public Block(InterpreterContext ctx,
               Block contextBlock,
               ParameterFetcher parameterFetcher,
               int paramIdx,
               boolean convertToValues,
               boolean pushNulls,
               boolean suppressConversionException,
               boolean useDefValueObj) throws InterpreterException
  {
    interpreterContext = ctx;
    useDefaultValueObject = useDefValueObj;
    ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
    Collection <NamedSet> namedSets = calcEngine.getNamedSets().values();

    // push a context that treats all inlined and active named sets as degenerated
    InterpreterContext.ContextInfo ctxtInfo = contextBlock.buildInterpreterContext(pushNulls,namedSets);
    // An empty context map means nothing can be evaluated, so the block stays empty and no context
    // is pushed.
    if (ctxtInfo.prevContextMap.isEmpty())
    {
      cellSet = createTreeSet();
      contextSets = interpreterContext.getContextSet().getSets();
      sets = new Set[0];
      return;
    }
    // Every push here has a matching popContext at the end of the constructor.
    interpreterContext.pushContext(ctxtInfo);

    CrossJoinedSet contextSet = interpreterContext.getContextSet();
    contextSets = contextSet.getSets();

    // there is only one parameter, block creation is simple
    // there are multiple parameters, the metadata functions do not look at the context
    //   pass through any parameter after the first without looking at their contexts
    if (parameterFetcher!=null && parameterFetcher.getParameterCount()>1)
   {
    //
    // Change all named sets context to reflect the metadata and filter function contexts
    // because more than one context exists and the definition of the numeric expression may return
    // non-degenerated sets (e.g. coming from expanded sets) the named sets must be modified to
    // include these sets.  All of this is later undone when changing context to previous, but
    // first the results must be obtained
    
    // build a temporary context block for the named set to store the current filter context
    // just before the second parameter is modified by buildInterpreterContext
    
    // save the current context for named set first
    // 
    HashMap<NamedSet, Block> currContextInsBlocks = new HashMap<NamedSet, Block>();
    
    for (Iterator<NamedSet> it = namedSets.iterator();it.hasNext();)
    {
      NamedSet namedSetObj = it.next();
      if (namedSetObj.isInlineAndActive())
      {
        Block setB = (Block)namedSetObj.getSet1(interpreterContext);
        // A copy of each named set block is kept so it can be restored after the parameter is
        // evaluated.
        currContextInsBlocks.put(namedSetObj, new Block(interpreterContext, setB));
        setB.pushChangeContext(ctxtInfo);
      }
    }
    

    Block numExpParam = (Block)parameterFetcher.getParameter(paramIdx,false);
    if (numExpParam==null)
    {
      sets = new Set[0];
      cellSet = createTreeSet();
    }
    else
    {
      contextSets = new Set[numExpParam.contextSets.length];
      sets = new Set[numExpParam.sets.length];
      int setsIdx = 0;
      for (int i=0;i<numExpParam.contextSets.length;i++)
      {
        contextSets[i] = numExpParam.contextSets[i];
        if (!numExpParam.isDegenerated(i))
        {
          sets[setsIdx] = contextSets[i];
          setsIdx++;
        }
      }
      // A single constant cell gives the degenerated hierarchies used to check reuse of the
      // expression cache.
      if (numExpParam.cellSetSize() == 1 && numExpParam.isConstant())
      {
        Object firstCellObj = numExpParam.first();
        if (firstCellObj instanceof IMember)
        {
          this.setNumExpDegHiers(new IHierarchy[]{((IMember)firstCellObj).getHierarchy()});
        }
        else if (firstCellObj instanceof Tuple)
        {
          this.setNumExpDegHiers(((Tuple)firstCellObj).getHierarchies());
        }
      }
      cellSet = numExpParam.cellSet;
      setDefaultValue(numExpParam.getDefaultValue());
      if (convertToValues) this.getValues(suppressConversionException);
    }

    // now that the metadata functions are over, change all the named sets back to their context for changing to the
    // previous context.  This will allow them to be reused.
    for (Iterator<NamedSet> it = namedSets.iterator();it.hasNext();)
    {
      NamedSet namedSetObj = it.next();
      if (namedSetObj.isInlineAndActive())
      {
        Block currContextInsBlock = currContextInsBlocks.get(namedSetObj);
        if (currContextInsBlock != null)
        {
        	namedSetObj.setBlock(currContextInsBlock, false);
        }
        else
        {
        	Block setB = (Block)namedSetObj.getSet1(interpreterContext);
        	Block modContextBlock = contextBlock;
        	if (setB.hasExpandedSets())
        	{
        		modContextBlock = new Block(interpreterContext, contextBlock);
        		modContextBlock.expandDegeneratesSets(ctxtInfo.expandedSets);
        	}
        	setB.changeContext(modContextBlock, true);
        }
      }
    }
   }
   else
   {
    ArrayList<ISet> contextMts = new ArrayList<ISet>();
    ArrayList<IMember> contextSts = new ArrayList<IMember>();
    for (int i=0;i<contextSets.length;i++)
    {
      if (contextSets[i].hasMultipleTuples())
      {
        contextMts.add(contextSets[i]);
      }
      else
      {
        ITuple tuple = contextSets[i].getTuple(0L);
        for (int memIdx=0;memIdx<tuple.size();memIdx++)
        {
          contextSts.add(tuple.getMember(memIdx));
        }
      }
    }
    sets = contextMts.toArray(new Set[0]);
    CrossJoinedSet axes = new CrossJoinedSet(sets);
    SetEvaluator se = new SetEvaluator(interpreterContext);
    IResultSet contextRs = se.getSetResults(new Set(new Tuple(contextSts.toArray(new IMember[0]),interpreterContext.getCube())), axes);
   
    cellSet = createTreeSet();
    for (Iterator<ICell> cellIter = contextRs.iterator(); cellIter.hasNext();)
    {
      if (cancelManager != null && cancelManager.isRequestCancelled())
      {
          throw new OperationCanceledException();
      }
      Cell blockCell = (Cell)cellIter.next();
      addCell(cellSet, blockCell);
    }
   }
   if (hasExpandedSets())
   {
      contextBlock.expandDegeneratesSets(ctxtInfo.expandedSets);
   }
   // The context is changed back before it is popped, since changeContext reads the pushed
   // context.
   changeContext(contextBlock,false);
   interpreterContext.popContext();
  }

  public Block(InterpreterContext ctx,
               Block contextBlock,
               ParameterFetcher parameterFetcher,
               int paramIdx) throws InterpreterException
  {
    interpreterContext = ctx;
    ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
    Collection <NamedSet> namedSets = calcEngine.getNamedSets().values();

    // push a context that treats all inlined and active named sets as degenerated
    InterpreterContext.ContextInfo ctxtInfo = contextBlock.buildInterpreterContext(true, namedSets);
    if (ctxtInfo.prevContextMap.isEmpty())
    {
      cellSet = createTreeSet();
      contextSets = interpreterContext.getContextSet().getSets();
      sets = new Set[0];
      return;
    }
    interpreterContext.pushContext(ctxtInfo);

    CrossJoinedSet contextSet = interpreterContext.getContextSet();
    contextSets = contextSet.getSets();

    // there is only one parameter, block creation is simple
    // there are multiple parameters, the metadata functions do not look at the context
    //   pass through any parameter after the first without looking at their contexts
    if (parameterFetcher!=null && parameterFetcher.getParameterCount()>1)
    {

    //
    // Change all named sets context to reflect the metadata and filter function contexts
    // because more than one context exists and the definition of the numeric expression may return
    // non-degenerated sets (e.g. coming from expanded sets) the named sets must be modified to
    // include these sets.  All of this is later undone when changing context to previous, but
    // first the results must be obtained
    for (Iterator<NamedSet> it = namedSets.iterator();it.hasNext();)
    {
      NamedSet namedSetObj = it.next();
      if (namedSetObj.isInlineAndActive())
      {
        Block setB = (Block)namedSetObj.getSet1(interpreterContext);
        setB.pushChangeContext(ctxtInfo);
      }
    }
    
    Block numExpParam = (Block)parameterFetcher.getParameter(paramIdx,false);
    if (numExpParam==null)
    {
      sets = new Set[0];
      cellSet = createTreeSet();
    }
    else
    {
      contextSets = new Set[numExpParam.contextSets.length];
      sets = new Set[numExpParam.sets.length];
      int setsIdx = 0;
      for (int i=0;i<numExpParam.contextSets.length;i++)
      {
        contextSets[i] = numExpParam.contextSets[i];
        if (!numExpParam.isDegenerated(i))
        {
          sets[setsIdx] = contextSets[i];
          setsIdx++;
        }
      }

      cellSet = numExpParam.cellSet;
      setDefaultValue(numExpParam.getDefaultValue());
    }

    // now that the metadata functions are over, change all the named sets back to their context for changing to the
    // previous context.  This will allow them to be reused.
    for (Iterator<NamedSet> it = namedSets.iterator();it.hasNext();)
    {
      NamedSet namedSetObj = it.next();
      if (namedSetObj.isInlineAndActive())
      {
        Block setB = (Block)namedSetObj.getSet1(interpreterContext);
        Block modContextBlock = contextBlock;
        if (setB.hasExpandedSets())
        {
          modContextBlock = new Block(interpreterContext, contextBlock);
          modContextBlock.expandDegeneratesSets(ctxtInfo.expandedSets);
        }
        setB.changeContext(modContextBlock, true);
      }
    }
    }
    else
    {
      ArrayList<ISet> contextMts = new ArrayList<ISet>();
      for (int i=0;i<contextSets.length;i++)
      {
        if (contextSets[i].size()>1L)
        {
          contextMts.add(contextSets[i]);
        }
      }
      sets = contextMts.toArray(new Set[0]);
      cellSet = createTreeSet();
    }
    if (hasExpandedSets())
    {
       contextBlock.expandDegeneratesSets(ctxtInfo.expandedSets);
    }

    // if there is already an error condition, do not call buildTuples
    // as we will cause another error condition in its attempt to build
    // the result set.  The error condition must be propagated up
    if (this.isErrorBlock())
    {
      interpreterContext.popContext();
      return;
    }
    
    try
    {
      buildDataTuples();
      changeContext(contextBlock,false);
    }
    finally
    {
      interpreterContext.popContext();
    }

  }

  /* Used to union/combine set blocks */
  public Block(InterpreterContext ctx, Block[] compBlocks)
  {
    interpreterContext = ctx;
    contextSets = getCombinedBlockContextSets(interpreterContext, compBlocks);
    sets = getCombinedBlockSets(interpreterContext, compBlocks);
    cellSet = createTreeSet();
  }

  public Block(InterpreterContext ctx, Block[] compBlocks, Block setBlock, Block numExpBlock)
  {
    this(ctx,compBlocks);
    if (setBlock != null && numExpBlock != null)
    {
      setSetExpDegHiers(setBlock);
      setNumExpDegHiers(numExpBlock.getNumExpDegHiers());
    }
  }


  /**
   * a utility method that should be used by any block that inherits it's sets from multiple sources.
   *
   * Whenever two sources contain the same set, one with an expanded set and the other without, then use:
   *    use the larger set for the resulting sets
   *    expand the sets on the block(s) that did not have the expanded set
   *  Otherwise
   *    union the sets from all blocks
   */
  public static Set[] getCombinedBlockSets(InterpreterContext interpreterContext, Block[] blocks)
  {
    if (blocks.length==0)
      return new Set[0];
    boolean expandSets=false;
    for (int blockIdx=0;blockIdx<blocks.length;blockIdx++)
    {
      if (blocks[blockIdx].hasExpandedSets())
      {
        expandSets = true;
        break;
      }
    }
    Set[] combBlocksContextSets=null;
    if (expandSets)
    {
      combBlocksContextSets = interpreterContext.getContext().expSet.getSets();
      for (int blockIdx=0;blockIdx<blocks.length;blockIdx++)
      {
        if (!blocks[blockIdx].hasExpandedSets())
        {
          // Blocks without expanded sets are expanded in place, which changes the caller's blocks.
          blocks[blockIdx].expandSets();
        }
      }
    }
    else
    {
      combBlocksContextSets = blocks[0].contextSets;
    }
    ArrayList<ISet> blockSets = new ArrayList<ISet>();
    for (int ctxtSetIdx=0;ctxtSetIdx<combBlocksContextSets.length;ctxtSetIdx++)
    {
      for (int blockIdx=0;blockIdx<blocks.length;blockIdx++)
      {
        // A context set goes into the result once if any block has it non-degenerated.
        if (!blocks[blockIdx].isDegenerated(ctxtSetIdx))
        {
          blockSets.add(combBlocksContextSets[ctxtSetIdx]);
          break;
        }
      }
    }
    return blockSets.toArray(new Set[0]);
  }

  /**
   * utility method to get the context sets for an Block union based one or more source blocks
   */
  public static Set[] getCombinedBlockContextSets(InterpreterContext interpreterContext, Block[] blocks)
  {
    for (int blockIdx=0;blockIdx<blocks.length;blockIdx++)
    {
      if (blocks[blockIdx].hasExpandedSets())
        return interpreterContext.getContext().expSet.getSets();
    }
    return interpreterContext.getContextSet().getSets();
  }

  /**
   * Returns <code>true</code> when the system property enableExpressionCache is set to true.
   * <p>
   * To control expression cache behavior:
   * <ul><li> expressionCacheMinTime is the minimum number of milliseconds needed to calculate an
   * expression before that expression is cached.
   * (The default is zero.)
   * <li> expressionCacheMaxTupleCount is the maximum tuple count for a block supported by the cache.
   * (The default is 10000000.)
   * <li> expressionCacheLogFile is optional to log expression cache activity.
   * </ul>
   */
  public static boolean isExpressionCacheEnabled()
  {
    String enableExpressionCacheStr = System.getProperty(ENABLE_EXPRESSION_CACHE);
    if (enableExpressionCacheStr != null && enableExpressionCacheStr.equalsIgnoreCase(Boolean.TRUE.toString()))
      return true;
    return false;
  }

  public static void cacheLog(String msg)
  {
    // Logging happens only when expressionCacheLogFile is set.
    if (cacheLogFileName == null)
      return;
    // synchronized so that multiple threads do not try to append at the same
    // time.
    synchronized (cacheLogFileName)
    {
      try
      {
        FileWriter cacheLogFile = new FileWriter(cacheLogFileName, true);
        cacheLogFile.append("\n" + "thread=" + Thread.currentThread().getId() + "  " + msg);
        cacheLogFile.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Returns a block built from the cached block of the expression for the current context,
   * or null if the cached block cannot be reused.
   */
  public static Block getCachedBlock(String expStr, InterpreterContext interpreterContext) throws InterpreterException
  {
    CalculationEngine calcEngine = (CalculationEngine)interpreterContext.getCalculationEngine();
    Hashtable<String, Block> cachedBlocks = calcEngine.getCachedBlocks();
    Block cachedExpBlock = cachedBlocks.get(expStr);

    if (cachedExpBlock == null)
    {
      cacheLog("Expression cache not reused. Expression not found in cache. ");
      return null;
    }
    // the expression contains degenerated cross-join-contexts,
    // check that those contexts are same as current context.
    //
    // Add block's expected contextSets to expDegHiers.
    ArrayList<IHierarchy> expDegHiers = new ArrayList<IHierarchy>();
    // Non-degenerated hierarchies are matched to the current context; degenerated ones are removed
    // from tuples before comparison.
    expDegHiers.addAll(Arrays.asList(cachedExpBlock.getNumExpDegHiers()));
    expDegHiers.addAll(Arrays.asList(cachedExpBlock.setExpDegHiers));

    // Add other degenerated contextSets like minDate in Min([Time].[Date].minDate:[Time].[Date].maxDate,Measures.[MaxPrice]).
    for (int i = 0; i < cachedExpBlock.contextSets.length; i++)
    {
      if (cachedExpBlock.isDegenerated(i))
      {
        IHierarchy[] degHiers = cachedExpBlock.contextSets[i].getHierarchies();
        for (int j = 0; j < degHiers.length; j++)
        {
          if (!expDegHiers.contains(degHiers[j]))
          {
            expDegHiers.add(degHiers[j]);
          }
        }
      }
    }

    ArrayList<IHierarchy> nonDegHiersList = new ArrayList<IHierarchy>();
    for (int i = 0; i < cachedExpBlock.sets.length; i++)
    {
      nonDegHiersList.addAll(Arrays.asList(cachedExpBlock.sets[i].getHierarchies()));
    }
    IHierarchy[] nonDegHiers = nonDegHiersList.toArray(new IHierarchy[0]);

    // create a block according to current context.
    Block retBlock = new Block(interpreterContext, (Double)null);
    // retBlock.contextSets should be same order as contextSet of current interpreterContext
    // not the order as cachedExpBlock.contextSets.
    ArrayList<Set> expBlockSets = new ArrayList<Set>();
    // The returned block follows the order of the current context sets, not the cached block's
    // order.
    retBlock.contextSets = interpreterContext.getContextSet().getSets();
    for (int i = 0; i < retBlock.contextSets.length; i++)
    {
      if (containAnyHierarchy(retBlock.contextSets[i], nonDegHiers))
      {
        expBlockSets.add(retBlock.contextSets[i]);
      }
    }
    retBlock.sets = expBlockSets.toArray(new Set[0]);

    // copy the values and remove expDegHiers from the tuples.
    IHierarchy[] hierOrder = null;
    HashMapObjectInt<IHierarchy> hierOrderMap = new HashMapObjectInt<IHierarchy>();
    Map<Tuple, Object> tupleValueMap = new HashMap<Tuple, Object>();
    for (BlockIterator blockIter = cachedExpBlock.iterator(); blockIter.hasNext();)
    {
      Object[] blockObj = (Object[])blockIter.next();
      // The order of hierarchies in different blocks can differ, so only the
      // order of hierarchies in the context tuples is used.
      Tuple tuple = (Tuple)blockIter.getCurrentTuple();
      for (int i = 0; i < expDegHiers.size(); i++)
      {
        tuple = (Tuple)tuple.remove(expDegHiers.get(i));
      }
      // The order of hierarchies in the first cached tuple is the reference for rebuilding every
      // current tuple.
      if (hierOrder == null)
      {
        // the first element
        hierOrder = tuple.getHierarchies();
        for (int i = 0; i < hierOrder.length; i++)
        {
          hierOrderMap.put(hierOrder[i], i);
        }
      }
      tupleValueMap.put(tuple, blockObj[0]);
    }

    CrossJoinedSet expCJSet = new CrossJoinedSet(retBlock.sets);

    if (!expCJSet.isEmpty())
    {
      long newOrd = 0;
      for (IIterator setIter = expCJSet.iterator(); setIter.hasNext();)
      {
        Tuple tuple = (Tuple)setIter.next();
        // remove degenerated named sets and degSets, but leave non-degSets
        for (int i = 0; i < expDegHiers.size(); i++)
        {
          tuple = (Tuple)tuple.remove(expDegHiers.get(i));
        }
        IMember[] members = new IMember[tuple.size()];
        for (int i = 0; i < members.length; i++)
        {
          IHierarchy hier = tuple.getMember(i).getHierarchy();
          if (hierOrderMap.containsKey(hier))
          {
            int idx = hierOrderMap.get(hier);
            members[idx] = tuple.getMember(i);
          }
          else
          {
            cacheLog("Expression cache not reused.  Expression contexts differ. ");
            return null;
          }
        }
        tuple = new Tuple(members, interpreterContext.getCube());
        Object blockObj = tupleValueMap.get(tuple);
        // Any current tuple with no cached value means the contexts differ, so the cache is not
        // used.
        if (blockObj == null)
        {
          cacheLog("Expression cache not reused. Expression contexts differ. ");
          return null;
        }

        addCell(retBlock.cellSet, newOrd, blockObj, false, false);
        newOrd++;
      } // for
    }
    else
    {
      // degenerated context, expCJSet is empty
      if (cachedExpBlock.cellSetSize() != 1)
      {
        cacheLog("Expression cache not reused. Cached expression has  " + cachedExpBlock.cellSetSize() + "cells but new expression context is degenerated. ");
        return null;
      }
      addCell(retBlock.cellSet, 0L, cachedExpBlock.first(), false, false);
    }

    cacheLog("Reusing cached expression ");
    return retBlock;
  }

  /**
   * <p>
   * Build the list of expressions that should be cached: the cacheable expressions
   * (see <code>isCacheableNode()</code>) that occur more than once in the query.
   * </P>
   */
  public static void buildCacheableExpList(IXQEQueryNode node, InterpreterContext interpreterContext)
  {
    if (!isExpressionCacheEnabled())
    {
      cacheLog("Expression not cached. Expression cache is not enabled.");
      return;
    }
    // build list of expressions on this query
    Hashtable<String, Integer> expList = new Hashtable<String, Integer>();
    addNodeExpression(node, expList);

    CalculationEngine calcEngine = (CalculationEngine)interpreterContext.getCalculationEngine();
    Hashtable<String, Integer> cacheableExpList = calcEngine.getCacheableExpList();

    // get list of repeated expressions on this query.
    // by iterating through the string forms of the expressions in the query
    // that occur more than once.
    Iterator<Map.Entry<String, Integer>> mapIt = expList.entrySet().iterator();
    Map.Entry<String, Integer> entry = null;
    for (; mapIt.hasNext();)
    {
      entry = mapIt.next();
      Integer refCount = entry.getValue();
      // Only expressions occurring more than once are cacheable.
      if (refCount.intValue() > 1)
      {
        cacheableExpList.put(entry.getKey(), refCount);
      }
    }
  }

  private static void addNodeExpression(IXQEQueryNode node, Hashtable<String, Integer> cacheableExpList)
  {
    if (isCacheableNode(node))
    {
      // cast the node to XQEBaseQueryNode is ok, isCacheableNode() ensured safe cast above.
      String expStr = ((XQEBaseQueryNode)node).dumpToString(false);
      Integer expRefCount = cacheableExpList.get(expStr);
      if (expRefCount != null)
        expRefCount++;
      else
        expRefCount = 1;
      cacheableExpList.put(expStr, expRefCount);
    }
    int childCount = node.getNumberChildren();
    for (int i = 0; i < childCount; i++)
    {
      addNodeExpression(node.getChild(i), cacheableExpList);
    }
  }

  /**
   * Return true if the node is a Top/Bottom or Filter expression, which can be cached.
   */
  private static boolean isCacheableNode(IXQEQueryNode node)
  {
    if (node instanceof com.norbevia.xqe.runtree.olap.mdx.XMdxElement)
    {
      String ident = ((XMdxElement)node).getValue();
      if (ident.equalsIgnoreCase("TOPCOUNT") || ident.equalsIgnoreCase("BOTTOMCOUNT") || ident.equalsIgnoreCase("TOPPERCENT") || ident.equalsIgnoreCase("BOTTOMPERCENT")
          || ident.equalsIgnoreCase("TOPSUM") || ident.equalsIgnoreCase("BOTTOMSUM") || ident.equalsIgnoreCase("FILTER"))
        return true;
    }
    return false;
  }

  public static void cacheBlock(String expStr, Block block, InterpreterContext interpreterContext, long calcTime)
  {
    if (!isExpressionCacheEnabled() || block.isPipelining())
      return;

    CalculationEngine calcEngine = (CalculationEngine)interpreterContext.getCalculationEngine();
    Hashtable<String, Integer> cacheableExpList = calcEngine.getCacheableExpList();
    Integer expRefCount = cacheableExpList.get(expStr);
    if (expRefCount == null)
    {
      cacheLog("Expression not cached. Expression occurs only once in the MDX statement.");
      return;
    }
    // With the default minimum of 0 ms any calculation time qualifies.
    if (calcTime < EXPRESSION_CACHE_MIN_TIME)
    {
      cacheLog("Expression not cached. Calculation time (" + calcTime + "ms) less than expressionCacheMinTime (" + EXPRESSION_CACHE_MIN_TIME + "ms)");
      return;
    }

    long cachingSize = block.cachingSize();
    if (cachingSize > EXPRESSION_CACHE_MAX_TUPLECOUNT)
    {
      cacheLog("Expression not cached. Number of tuples (" + cachingSize + ") is greater than expressionCacheMaxTupleCount (" + EXPRESSION_CACHE_MAX_TUPLECOUNT + ")");
      return;
    }

    Hashtable<String, Block> cachedBlocks = calcEngine.getCachedBlocks();
    // make room if cachedBlocks + cachingSize>MAX,
    // to avoid cacheBlockSize>MaxTupleCount
    calcEngine.makeRoomInCachedBlocks(cachingSize, EXPRESSION_CACHE_MAX_TUPLECOUNT);
    cachedBlocks.put(expStr, block);
    cacheLog("Expression cached. Time: " + calcTime + "ms Size: " + cachingSize + " tuples");
  }

  public void setNamedSet(NamedSet namedSetObj)
  {
    namedSet = namedSetObj;
  }

  public NamedSet getNamedSet()
  {
    return namedSet;
  }

  public IHierarchy[] getNumExpDegHiers()
  {
    return numExpDegHiers;
  }

  public void setNumExpDegHiers(IHierarchy[] degHiers)
  {
    if (degHiers != null)
      numExpDegHiers = degHiers;
    else
      numExpDegHiers = new IHierarchy[0];
  }

  public IHierarchy[] getSetExpDegHiers()
  {
    return setExpDegHiers;
  }

  public Iterator<?> getCellPipelineIterator()
  {
    return cellPipelineIterator;
  }

  public boolean isPipelining()
  {
    return cellPipelineIterator != null;
  }

  public void setSetExpDegHiers(Block setBlock)
  {
    Object firstCellObj = setBlock.first();
    // If it doesn't have a first cell, it doesn't have getHierarchies().
    if (firstCellObj == null)
    {
      return;
    }
    // if the cell is not a Set, then it doesn't have hierarchies to find out
    // which are degraded or not.
    if (!(firstCellObj instanceof Set))
    {
      return;
    }
    IHierarchy[] setHiers = ((Set)firstCellObj).getHierarchies();
    // A constant set block treats all its hierarchies as degenerated; otherwise only those whose
    // context set is degenerated.
    if (setBlock.isConstant())
    {
      setExpDegHiers = setHiers;
    }
    else
    {
      if (setHiers.length > 0)
      {
        ArrayList<IHierarchy> degHiers = new ArrayList<IHierarchy>();
        for (int i = 0; i < setHiers.length; i++)
        {
          int setIdx = setBlock.getIndexOfSetContainingHierarchy(setBlock.contextSets, setHiers[i]);
          // An index of -1 from the lookup counts as degenerated, since isDegenerated treats it
          // that way.
          if (setBlock.isDegenerated(setIdx))
            degHiers.add(setHiers[i]);
        }
        setExpDegHiers = degHiers.toArray(new IHierarchy[0]);
      }
      else
        setExpDegHiers = new IHierarchy[0];
    }
  }

  public BlockIterator iterator()
  {
    isUnsupportedPipelineFunction(true);
    return new BlockIterator(new Block[] { this });
  }

  public BlockIterator iterator(boolean includeDegeneratedSets)
  {
    // TODO: can be non-materialized version that returns tuple list that is used in place of any degenerated set in
    // the contextSets
    if (sets.length == contextSets.length)
    {
        return iterator();
    }
    if (!includeDegeneratedSets)
    {
        return iterator();
    }

    isUnsupportedPipelineFunction(true);

    boolean include[] = new boolean [contextSets.length];
    for (int i=0;i<contextSets.length;i++)
      include[i] = true;
      // Every context set is kept, so iteration covers the degenerated sets too.
      Block keptBlock = new Block(this,include);
      Block wrkBlocks[] = new Block[] { this, keptBlock };
      return new BlockIterator(wrkBlocks);
  }

  public void add(IBlockIterator bIter, Object o)
  {
    add(bIter,o,null);
  }
  
  public void add(TupleValueIterator bIter, Object o)
  {
    add(bIter,o,null);
  }
  
  public void add(Iterator<TupleValue> bIter, Object o)
  {
    add(bIter,o,null);
  }
  
  public void add(Iterator<?> bIter, Object o, String cellFormat)
  {
    isUnsupportedPipelineFunction(true);
    long cellOrdSurrogateId;
    if (bIter instanceof IBlockIterator)
      cellOrdSurrogateId = ((IBlockIterator)bIter).pos();
    else
      cellOrdSurrogateId = ((TupleValueIterator)bIter).pos();

    this.add(cellOrdSurrogateId, o, cellFormat);
  }

  /* add is used to add cells to a block without re-setting
     the context.  The ordinal passed in must already be
     a valid complex ordinal for this new block */
  public void add(long cellOrdSurrogateId, Object o, String cellFormat)
  {
    isUnsupportedPipelineFunction(true);
    // this ordinal marks the default value position
    if (cellOrdSurrogateId == -9223372036854775788L)
      setDefaultValue(o);
    else
    {
      Cell blockCell = Block.addCellSurrogateId(cellSet, cellOrdSurrogateId, o, false, false, interpreterContext.getOrdinalMath());
      if(cellFormat != null && blockCell != null)
      {
        blockCell.setCellFormat(cellFormat);
      }
     
    }
  }
  
  protected static Cell addCell(TreeSet<Cell> dstCellSet, long ord, Object cellObj, boolean defValueAssigned, boolean checkValue)
  {
    if (nullCell(cellObj))
      return null;
    Cell cell = new Cell(cellObj, ord, checkValue);
    dstCellSet.add(cell);
    return cell;
  }
  
  protected static Cell addCellSurrogateId(TreeSet<Cell> dstCellSet, 
                                           long ordSurrogateId, 
                                           Object cellObj, 
                                           boolean defValueAssigned, 
                                           boolean checkValue,
                                           OrdinalMath ordinalMath)
  {
    if (nullCell(cellObj))
      return null;
    Cell cell = null;
    if (OrdinalMath.isSurrogateId(ordSurrogateId))
    {
      cell = new BCell( ordinalMath.getBigInteger(ordSurrogateId), cellObj, defValueAssigned, checkValue );
    }
    else
    {
      cell = new Cell( cellObj, ordSurrogateId, checkValue);
    }
    if (dstCellSet != null)
        dstCellSet.add(cell);
    return cell;
  }
  
  protected static boolean nullCell(Object cellObj)
  {
    if (cellObj == null)
      return true;
    if (cellObj instanceof NullObject)
      return true;
    if (cellObj instanceof Value)
    {
      if (((Value)cellObj).isNull())
        return true;
    }
    return false;    
  }
  
  private Cell addCell(TreeSet<Cell> dstCellSet, Cell cell)
  {
    Object cellObj = cell.getObjectValue();
    if (nullCell(cellObj))
      return null;
    dstCellSet.add(cell);
    return cell;
  }

  public Object first()
  {
    if (isPipelining())
    {
      Cell nextCell = (Cell)cellPipelineIterator.peek();
      if (nextCell == null)
      {
        return defaultValue;
      }
      else
      {
        return nextCell.getObjectValue();
      }
    }
    int cellCount = cellSetSize();
    long tupleCount = tupleSetSize();
    if (defaultValue != null)
    {
      if (cellCount == 0)
          return defaultValue;
      // the tuple count overflowed or there are fewer cells than tuples:
      // if the first cell is not at ordinal 0, the first tuple holds
      // the default value.
      if ((tupleCount < 0L) || (tupleCount > cellCount))
      {
        Cell firstCell = cellSet.first();
        if (firstCell.getOrdinal() > 0)
          return defaultValue;
      }
    }
    if (cellSet.size() == 0)
    {
      return null;
    }
	Cell firstCell = cellSet.first();
    return firstCell.getObjectValue();
  }

  public boolean isEmpty()
  {
    return first()==null;
  }

  public boolean isAllEmptySet()
  {
    //TODO: Optimize Out
    for (BlockIterator blockIter=iterator();blockIter.hasNext();)
    {
      Object[] blockObj = (Object[])blockIter.next();
      if (!(blockObj[0] instanceof ISet))
        return false;
      ISet set = (ISet)blockObj[0];
      if (!set.isEmpty())
        return false;
    }
    return true;
  }

  public boolean hasEmptyCells()
  {
    int cellCount = cellSetSize();
    long tupleCount = tupleSetSize();
    // A negative tuple count means overflow and is treated as possibly sparse.
    if (cellCount == 0 || tupleCount > cellCount || tupleCount < 0)
    {
      if (this.getDefaultValue() == null)
          return true;
    }
    return false;
  }

  private void changeContext(Block ctxtBlock, boolean insBlock)
  {
    BlockContextMap ctxMap = new BlockContextMap(this,ctxtBlock, false);
    ctxMap.setInsBlock(insBlock);
    ctxMap.setBlockDefaultValue(getDefaultValue());
    // The default value is moved into the context map so it can be spread over the new context;
    // the block no longer holds it itself.
    if (ctxMap.getBlockDefaultValue() != null)
    {
        setDefaultValue(null);
    }
    if (isPipelining())
    {
      boolean streaming = interpreterContext.getResultSetConfiguration().isIncrementalContextCells();
      boolean hasDefaultValue = ctxMap.getBlockDefaultValue() != null;
      // iterator does not support streaming in the presense of a default value.
      if (hasDefaultValue && streaming)
      {
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).log(
            "BlockOrdinalChangeContextTransformIterator does not support streaming with default values.");
      }
      cellPipelineIterator = new BlockOrdinalChangeContextTransformIterator(cellPipelineIterator, ctxMap, streaming && !hasDefaultValue);
    }
    else
    {
      ContextIteratorState state = new ContextIteratorState();
      boolean useSimpleIterator = true;
      boolean bkeeps[] = new boolean[contextSets.length];
      for(int i=0;i<contextSets.length;i++)
      {
        bkeeps[i] = false;
        // a degenerated set with more than one tuple needs the combined block iterator
        if(this.isDegenerated(i) && contextSets[i].size()>1)
        {
          useSimpleIterator = false;
        }
      }

      Iterator blockIter = null;
      if (useSimpleIterator)
      {
        blockIter = cellSet.iterator();
      }
      else
      {
        int uSetNumSets = ctxMap.getuSetNumSets();
        for(int i=0;i<uSetNumSets;i++)
          bkeeps[contextSets.length-1-i] = true;

        Block keptBlock = new Block(this,bkeeps);
        Block wrkBlock[] = new Block[] { this, keptBlock };
        blockIter = new BlockIterator(wrkBlock);
      }
      TreeSet<Cell> newBlockCells = createTreeSet();
      while (blockIter.hasNext())
      {
        Object blockObject = null;
        long blockOrdinalSurrogateId;
        if (useSimpleIterator)
        {
          Cell blockCell = (Cell)blockIter.next();
          blockObject = blockCell.getObjectValue();
          blockOrdinalSurrogateId = ctxMap.getCellOrdinalSurrogate(blockCell);
        }
        else
        {
          Object[] blockObjs = (Object[])blockIter.next();
          blockObject = blockObjs[0];
          blockOrdinalSurrogateId = ((BlockIterator)blockIter).pos();
        }
        ctxMap.transformNextCell(newBlockCells,blockOrdinalSurrogateId,blockObject,state, true);
      }
      if (state.contextSetCells!=null && state.contextSetCells.size()>0)
      {
        if (state.isHasSetPrevBlockOrd())
        {
          long prevBlockOrdSurrogateId = state.getPrevBlockOrdSurrogateId();
          // A single tree set reused for every cell is stored as is when it holds all context
          // cells; otherwise the accumulated context cells are stored.
          boolean reuseTreeSet = state.isReuseTreeSet();
          TreeSet<Cell> lastTreeSet = state.getLastTreeSet();
          
          // For an inserted block only the last cell's value is kept, and only when the context
          // cells are dense (last ordinal equals count-1).
          if (insBlock)
          {
            Cell lastCell = state.contextSetCells.last();
            if (lastCell.getOrdinal() == state.contextSetCells.size()-1)
            {
              Block.addCellSurrogateId(newBlockCells, prevBlockOrdSurrogateId, lastCell.getObjectValue(), false, false, ctxMap.getOrdinalMath());
            }
          }
          else if (reuseTreeSet && lastTreeSet.size()==state.contextSetCells.size())
          {
            Block.addCellSurrogateId(newBlockCells, prevBlockOrdSurrogateId, lastTreeSet, false, false, ctxMap.getOrdinalMath());
          }
          else
          {
            Block.addCellSurrogateId(newBlockCells, prevBlockOrdSurrogateId, state.contextSetCells, false, false, ctxMap.getOrdinalMath());
          }
        }
      }
      ctxMap.reassignDefaultValue(newBlockCells);
      cellSet = newBlockCells;
    }
    contextSets = ctxMap.getNewContext();
    sets = ctxMap.getNewSets();
    
  }

  private void expandDegeneratesSets(boolean setsToExpand[])
  {
    // TODO: This can be improved to be virtualized by expand the degenerate sets in the combined block iterator
    TreeSet<Cell> newCellSet = createTreeSet();
    Block keptBlock = new Block(this,setsToExpand);
    Block wrkBlock[] = new Block[] { this, keptBlock };
    BlockIterator blockIter = new BlockIterator(wrkBlock);
    while (blockIter.hasNext())
    {
      Object[] blockObject = (Object[])blockIter.next();
      Block.addCellSurrogateId(newCellSet, blockIter.pos(), blockObject[0], false, false, interpreterContext.getOrdinalMath());
    }
    cellSet = newCellSet;
    ArrayList<Set> newSets = new ArrayList<Set>();
    for (int i=0;i<contextSets.length;i++)
    {
      if (!this.isDegenerated(i) || setsToExpand[i])
        newSets.add(contextSets[i]);
    }
    sets = newSets.toArray(new Set[0]);
  }

  private void expandOrdinal(Object blockObject, TreeSet<Cell> newCellSet, OrdinalMath.SetArrayInfo nonExpSetsInfo, OrdinalMath.SetArrayInfo expSetsInfo, long setOrd[], int currSetIdx)
  {
    // full expanded factor is the expanded factor of current set times all the other setes for previous sets and
    // all the other sets for new sets not yet processed
    long expFactor = expSetsInfo.getSize(currSetIdx)/nonExpSetsInfo.getSize(currSetIdx);
    // expFactor is the expanded size divided by the plain size of this set, for example 12/3 = 4
    // copies at offsets 0, 3, 6 and 9.
    for (int i=0;i<expFactor;i++)
    {
      long expSetOrd = setOrd[currSetIdx] + i*nonExpSetsInfo.getSize(currSetIdx);
      long savedSetOrd = setOrd[currSetIdx];
      setOrd[currSetIdx] = expSetOrd;
      // Recurses over each later set so every combination of expanded ordinals is produced; the
      // saved ordinal is restored after each branch.
      if (currSetIdx < setOrd.length-1)
      {
        expandOrdinal(blockObject, newCellSet, nonExpSetsInfo, expSetsInfo, setOrd, currSetIdx+1);
        setOrd[currSetIdx] = savedSetOrd;
      }
      else
      {
          long expBlockOrd = interpreterContext.getOrdinalMath().getBlockOrdinal(setOrd, expSetsInfo);
          Block.addCellSurrogateId(newCellSet, expBlockOrd, blockObject, false, false, interpreterContext.getOrdinalMath());
      }
      setOrd[currSetIdx] = savedSetOrd;
    }
  }

  public void expandSets()
  {
    OrdinalMath ordinalMath = interpreterContext.getOrdinalMath();
    
    isUnsupportedPipelineFunction(true);
    InterpreterContext.ContextInfo currContext = interpreterContext.getContext();
    Set expContextSets[] = currContext.expSet.getSets();
    ArrayList<Set> nonExpSetList = new ArrayList<Set>();
    ArrayList<Set> expSetList = new ArrayList<Set>();
    boolean isExpandedSet[] = new boolean[contextSets.length];
    for (int i=0;i<contextSets.length;i++)
    {
      // A set whose size differs from its expanded counterpart is expanded; sets of equal size are
      // kept only if not degenerated.
      if (contextSets[i].size() != expContextSets[i].size()) 
      {
          isExpandedSet[i] = true;
          nonExpSetList.add(contextSets[i]);
          expSetList.add(expContextSets[i]);      
      }
      else if (!isDegenerated(i))
      {
        isExpandedSet[i] = false;
        nonExpSetList.add(contextSets[i]);
        expSetList.add(expContextSets[i]);      
      }
    }
    OrdinalMath.SetArrayInfo nonExpSetsInfo = ordinalMath.getSetArrayInfo(nonExpSetList);
    // Expansion uses long ordinals only, so a size that is already a surrogate id (beyond the long
    // range) cannot be expanded.
    if (OrdinalMath.isSurrogateId(nonExpSetsInfo.getSize()))
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Sets are too big to expand. ");
    }
    Set expSets[] = expSetList.toArray(new Set[0]);
    OrdinalMath.SetArrayInfo expSetsInfo = ordinalMath.getSetArrayInfo(expSets);
    if (OrdinalMath.isSurrogateId(expSetsInfo.getSize()))
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Sets are too big to expand.");
    }

    // TODO: This can be improved to be virtualized by expand the degenerate sets in the combined block iterator
    TreeSet<Cell> newCellSet = createTreeSet();
    Block keptBlock = new Block(this,isExpandedSet);
    Block wrkBlock[] = new Block[] { this, keptBlock };
    BlockIterator blockIter = new BlockIterator(wrkBlock);
    while (blockIter.hasNext())
    {
      Object[] blockObject = (Object[])blockIter.next();
      long blockOrd = blockIter.pos();
      long setOrdSurrogateIds[] = ordinalMath.getSetOrdinals(blockOrd, nonExpSetsInfo);
      expandOrdinal(blockObject[0],newCellSet,nonExpSetsInfo,expSetsInfo,setOrdSurrogateIds,0);
    }
    contextSets = expContextSets;
    sets = expSets;
    cellSet = newCellSet;
  }

  private InterpreterContext.ContextInfo buildContextSet(boolean pushNulls, boolean setsToExpand[]) throws InterpreterException
  {
    ArrayList<ISet> setsToUnion = new ArrayList<ISet>();
    
    // prepare the ordinal math
    OrdinalMath ordinalMath = interpreterContext.getOrdinalMath();

    ArrayListBoolean setsToExpandInContent = new ArrayListBoolean();
    int [] ctxtToNdSetsMap = new int[contextSets.length]; 
    IHierarchy[] contentHiers = getContentHiers();
    ISet[] nonDegSets = new ISet[0];
    OrdinalMath.SetArrayInfo nonDegSetsInfo = null;
    Hierarchy[] nonDegHiers = null; // cache for performance

    Block childBlocks[];
    if (setsToExpand != null)
    {
      Block keptBlock = new Block(this,setsToExpand);
      childBlocks = new Block[] { this, keptBlock };
      ArrayList<IHierarchy> nonDegHierList = new ArrayList<IHierarchy>();
      ArrayList<ISet> nonDegSetList = new ArrayList<ISet>();       
      for (int i=0;i<contextSets.length;i++)
      {
        if (!isDegenerated(i))
        {
          nonDegHierList.addAll(Arrays.asList(contextSets[i].getHierarchies()));
          nonDegSetList.add(contextSets[i]);
          ctxtToNdSetsMap[i] = nonDegSetList.size()-1;
          setsToExpandInContent.add(false);
        }
        else       
        if (setsToExpand[i])
        {
          nonDegSetList.add(contextSets[i]);
          ctxtToNdSetsMap[i] = nonDegSetList.size()-1;
          setsToExpandInContent.add(containAnyHierarchy(contextSets[i], contentHiers));
        }
      }
      nonDegSets = nonDegSetList.toArray(new ISet[0]);
      nonDegSetsInfo = ordinalMath.getSetArrayInfo(nonDegSets);
      nonDegHiers = nonDegHierList.toArray(new Hierarchy[0]);
    }
    else
    {
      childBlocks = new Block[] { this };
    }

    BlockIterator blockIter = new BlockIterator(childBlocks);
    boolean firstSet = true;
    long setEnds = 0L;
    long lastBlockOrdSurrogateId = 0L;
    long expFactor = 1;

    Set blockDefaultValue = (Set)(this.getDefaultValue());
    InterpreterContext.ContextInfo currCtxtInfo = interpreterContext.getContext();
    InterpreterContext.ContextInfo ctxtInfo = interpreterContext.new ContextInfo(new CrossJoinedSet(new Set[0]));
    ctxtInfo.prevContextMap = new ArrayListLong();
    while (blockIter.hasNext())
    {
      Object[] blockObj = (Object[])blockIter.next();
      // The default value position is skipped; the ordinals it covers get their
      // prevContextMap entries below, so that the order of cells is kept when
      // changing the context to an empty block.
      if (blockIter.isAtDefaultValuePos())
      {
        continue;
      }
      Set contentSet = (Set)blockObj[0];
      if (!pushNulls)
      {
        contentSet = contentSet.removeNullMembers();
      }
      long blockOrdSurrogateId = blockIter.pos();

      // Ordinals skipped between the previous block cell and this one each still get a map entry;
      // a default value set adds its size, otherwise the entry repeats the previous end, giving an
      // empty range.
      for( long i = lastBlockOrdSurrogateId; ordinalMath.compare(i, blockOrdSurrogateId) < 0; i = ordinalMath.add(i, 1 ) )
      {
        if (blockDefaultValue!=null)
        {
          setEnds = setEnds + blockDefaultValue.size();
        }
        ctxtInfo.prevContextMap.add( setEnds );
      }
      lastBlockOrdSurrogateId = ordinalMath.add(blockOrdSurrogateId, 1);
      // An empty set still gets its prevContextMap entry.
      setEnds += contentSet.size();
      ctxtInfo.prevContextMap.add(setEnds);
      if (contentSet.isEmpty())
        continue;
      // TODO: non-sets that are not expanded need to be added to the set...
      if (firstSet)
      {
        for (int i=0;i<contextSets.length;i++)
        {
          if (isDegenerated(i))
          {
            if (setsToExpand!=null && currCtxtInfo.expSet!=null)
            {
              Set aExpSet = currCtxtInfo.expSet.getSets()[i];
              Set aSet = currCtxtInfo.set.getSets()[i];
              ctxtInfo.set = ctxtInfo.set.mergeSet(aExpSet);
              // we have three cube sets a, b, and c as follows
              //         
              // c = union of a, b
              //
              // contextSet---a---b
              //                      c
              // expSet------------b
              //
              // since non-expanded c is a subset of expanded b 
              // hence c = b set here
              //
              if (aExpSet.size()<0L)
              {
                throw new XQERuntimeException (XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Set is too big: "+ aExpSet.noOverflowSize());
              }
              if (aExpSet.size()!=aSet.size())
              {
                expFactor = NumberOp.multiplyQuantities(expFactor,aExpSet.size());
                if (expFactor<0L)
                {
                    throw new XQERuntimeException (XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Set is too big.");
                }
              }
            }
            else
            {
              ctxtInfo.set = ctxtInfo.set.mergeSet(contextSets[i]);
            }
            
          }
        }
      }    
      Tuple contextTuple = (Tuple)blockIter.getCurrentTuple();
      if (setsToExpand!=null)
      {
        contextTuple = contextTuple.retain(nonDegHiers);
        if (contextTuple.size()>0)
        {
          Set mergedSet = new Set (contextTuple).mergeSet(contentSet);
          setsToUnion.add(mergedSet);
        }
        else
        {
          boolean mergeContentSet = true;
          long setOrdSurrogateIds[] = null;
          setOrdSurrogateIds = ordinalMath.getSetOrdinals(blockOrdSurrogateId, nonDegSetsInfo);
          for (int i=0;i<setOrdSurrogateIds.length;i++)
          {
            // if it was expanded inside the content, then it always match
            if (!setsToExpandInContent.get(i))
            {
              // if the other sets are not at 0 then it does not match
              if (setOrdSurrogateIds[i]!=0L)
                mergeContentSet = false;
            }
          }
          if (mergeContentSet)
          {
            Set mergedSet = new Set (contextTuple).mergeSet(contentSet);
            setsToUnion.add(mergedSet);
          }
        }
      }
      else
      {
        Set mergedSet = new Set (contextTuple).mergeSet(contentSet);
        setsToUnion.add(mergedSet);
      }
      

      // If combining the contentSet to the new context block *resets* the degeneration for
      // any dimension this then any uSets in other contexts for the same dimension
      // are duplicated, so that this particular content set will get changed back to the 
      // context value.
      if (setsToExpand != null && currCtxtInfo.expSet!=null)
      {
        //
        // the current context block is expanded, therefore it is possible that one
        // or more of the new, non-expanded, block sets are reduced in size compared
        // to the full cross join of all the sets and sub-sets.  Since a subset
        // block may control the size of the non-expanded block, the current block
        // must be populated to the context of the non-expanded block.
        //
        long setOrdSurrogateIds[] = ordinalMath.getSetOrdinals(blockOrdSurrogateId, nonDegSetsInfo);
        ISet expSetSets[] = currCtxtInfo.expSet.getSets();
        OrdinalMath.SetArrayInfo expSetSetsInfo = ordinalMath.getSetArrayInfo(expSetSets);
        ISet setSets[] = currCtxtInfo.set.getSets();
        OrdinalMath.SetArrayInfo setSetsInfo = ordinalMath.getSetArrayInfo(setSets);
        // work backwards, because the later sets are the one for which the merge 
        // will cause the use to be degenerated
        for (int i = contextSets.length-1 ; i >= 0 ; --i)
        {
          // Only non-degenerated sets whose expanded size differs from the plain size, and whose
          // ordinal has reached the last position of the plain set, are padded with copies of the
          // earlier content sets.
          if (ordinalMath.compare(expSetSetsInfo.getSize(i), setSetsInfo.getSize(i)) != 0
              && !this.isDegenerated(i) && ordinalMath.compare(setOrdSurrogateIds[ctxtToNdSetsMap[i]], ordinalMath.subtract(setSetsInfo.getSize(i),1L)) >= 0)
          {
            // The value to populate for the highest order is  one less than the needed size
            // Remember that expanded sets are a multiple of the underlying sets
            // so that if the expand size is not the same in the block, then the context
            // is effectively degenerated (because of the more detailed context hierarchy
            // to populate into).
            // for smaller orders, one less than the needed size has already been populated
            // so that the new value is reduced by one.
            //  
            long ndExpFactor = ordinalMath.divide(expSetSetsInfo.getSize(i), setSetsInfo.getSize(i));
            long lCopyCount = ordinalMath.multiply(setSetsInfo.getSize(i), expSetSetsInfo.getWeight(i));
            // The copy count is used as an int loop bound, so anything above Integer.MAX_VALUE is
            // rejected rather than truncated.
            if (ordinalMath.compare(lCopyCount, (long)Integer.MAX_VALUE) > 0)
            {
              throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "", String.valueOf(lCopyCount), "integer");              
            }
            int copyCount = (int)lCopyCount;
            for (int j=1;j <= ndExpFactor-1L;j++)
            {
              for (int itemidx=0;itemidx<copyCount;itemidx++)
              {
                contentSet = (Set)setsToUnion.get(itemidx);
                setEnds += contentSet.size();
                ctxtInfo.prevContextMap.add(setEnds);
                setsToUnion.add(contentSet);
              }
            }
          }
        }
      }
      firstSet = false;
    }
    
    long totalSize = 1;
    for (int i=0;i<sets.length;i++)
    {
      totalSize = ordinalMath.multiply(totalSize, sets[i].size());
    }
    // Trailing ordinals after the last stored cell up to the full crossjoin size also need
    // entries, so the map ends up with one entry per block ordinal.
    for (long i=lastBlockOrdSurrogateId;ordinalMath.compare(i, totalSize) < 0;i=ordinalMath.add(i,1))
    {
      if (blockDefaultValue!=null)
      {
        setEnds += blockDefaultValue.size();
      }
      ctxtInfo.prevContextMap.add(setEnds);
    }
    
    if (expFactor>1)
    {
      int copyCount = ctxtInfo.prevContextMap.size();
      for (int i=1;i < expFactor;i++)
      {
        for (int itemidx=0;itemidx<copyCount;itemidx++)
        {
          ctxtInfo.prevContextMap.add(ctxtInfo.prevContextMap.get(itemidx));
        }
      }
    }
    // NOTE: last thing to be done is try and union all the uSets together to give the most
    // degenerated set possible with the same set instances.  This may undo the simpilfy optimize
    // but that it is optimal.
    // Because this is at the end, the degeneration maybe larger than anticipate, but that
    // is a function of the data in the non-contextSet context blocks.
    Set unionedContentSets = Set.union(setsToUnion.toArray(new Set[0]),true);
    ctxtInfo.setuSetCount(1);
    if (unionedContentSets instanceof CrossJoinedSet)
    {
      ctxtInfo.setuSetCount(((CrossJoinedSet)unionedContentSets).getSets().length);
    }
    ctxtInfo.set = ctxtInfo.set.mergeSet(unionedContentSets);
    // An empty merged context leaves nothing to map back onto, so the map and the uSet count are
    // reset to zero.
    if (ctxtInfo.set.isEmpty())
    {
        // set is degenerated and empty so the prev array should be then as well.
        ctxtInfo.prevContextMap.clear();
        ctxtInfo.setuSetCount(0);
    }

    return ctxtInfo;
  }

  private InterpreterContext.ContextInfo buildInterpreterContext(boolean pushNulls, Collection <NamedSet> namedSets) throws InterpreterException
  {
    InterpreterContext.ContextInfo currCtxtInfo = interpreterContext.getContext();
    boolean setsToExpand[] = new boolean[contextSets.length];
    boolean expandSets = false;
    for (Iterator<NamedSet> it = namedSets.iterator();it.hasNext();)
    {
      NamedSet namedSetObj = it.next();
      if (namedSetObj.isInlineAndActive())
      {
        // This ok as it would have already been evaluated in the current context
        Block setB = (Block)namedSetObj.getSet1(interpreterContext);
        for (int i=0;i<setB.contextSets.length;i++)
        {
          if (!setB.isDegenerated(i))
          {
            if (isDegenerated(i))
            {
              if (currCtxtInfo.expSet == null)
              {
                setsToExpand[i]=true;
              }
              else
              {
                if (currCtxtInfo.expSet.getSets()[i].size() == currCtxtInfo.set.getSets()[i].size())
                {
                  setsToExpand[i]=true;
                }
              }
              expandSets = true;
            }
            else if (currCtxtInfo.expSet!=null)
            {
              expandSets = true;
            }
          }
        }
      }
    }

    // 
    // if we need to expand sets, build the expanded context as well as the non-expanded one
    // 
    InterpreterContext.ContextInfo expandedCtxtInfo = null;
    if (expandSets)
    {
      expandedCtxtInfo = buildContextSet(pushNulls,setsToExpand);
    }

    // The non-expanded context is always built; the expanded one is built first and only kept as
    // expSet when its size differs.
    InterpreterContext.ContextInfo newCtxtInfo = buildContextSet(pushNulls, null);
    newCtxtInfo.insNextContextMap = newCtxtInfo.prevContextMap;
    if (expandSets)
    {
      newCtxtInfo.expandedSets = setsToExpand;
      newCtxtInfo.insNextContextMap = expandedCtxtInfo.prevContextMap;
      if (newCtxtInfo.set.size() != expandedCtxtInfo.set.size())
      {
        newCtxtInfo.expSet = expandedCtxtInfo.set;
        newCtxtInfo.expPrevContextMap = expandedCtxtInfo.prevContextMap;
        newCtxtInfo.expuSetCount = expandedCtxtInfo.getuSetCount();
      }
    }
    return newCtxtInfo;
  }

  
  private void pushChangeContext(InterpreterContext.ContextInfo ctxtInfo) throws InterpreterException
  {
    List<IHierarchy> nonDegHierList = new ArrayList<IHierarchy>();
    for (int i=0;i<sets.length;i++)
    {
      nonDegHierList.addAll(Arrays.asList(sets[i].getHierarchies()));
    }
    IHierarchy[] nonDegHiers = nonDegHierList.toArray(new IHierarchy[0]);

    Set newContextSets[] = null;
    ArrayListLong nextContextMap = null;
    nextContextMap = ctxtInfo.insNextContextMap;
    int uSetCount;
    if (ctxtInfo.expSet == null)
    {
      newContextSets = ctxtInfo.set.getSets();
      uSetCount = ctxtInfo.getuSetCount();
    }
    else
    {
      newContextSets = ctxtInfo.expSet.getSets();
      uSetCount = ctxtInfo.expuSetCount;
    }

    TreeSet<Cell> newCellSet = createTreeSet();
    //TODO: Optimize Out

    for (Iterator<Cell> cellIter = cellSet.iterator();cellIter.hasNext();)
    {
      Cell blockCell = cellIter.next();
      int blockOrd = (int)blockCell.getOrdinal();
      Object blockObj = blockCell.getObjectValue();
      long lowOrd = 0L;
      if (blockOrd>0)
      {
          lowOrd = nextContextMap.get(blockOrd-1);
      }
      long hiOrd = nextContextMap.get(blockOrd)-1L;
      for (long newOrd=lowOrd;newOrd<=hiOrd;newOrd++)
      {
        Block.addCell(newCellSet,newOrd,blockObj,false,false);
      }
    }
    contextSets = newContextSets;
    List<Set> newSets = new ArrayList<Set>();
    for (int i=0;i<contextSets.length;i++)
    {
      if (containAnyHierarchy(contextSets[i], nonDegHiers))
      {
        newSets.add(contextSets[i]);
      }
      else
      {
        if (i>=contextSets.length-uSetCount)
        {
            newSets.add(contextSets[i]);
        }
      }
    }
    sets = newSets.toArray(new Set[0]);
    cellSet.clear();
    cellSet.addAll(newCellSet);
  }

  /**
   * Keeps the cells of this block whose matching cell in the given block
   * converts to truePart, renumbering them in the current context.
   */
  public void changeToCurrentContext(Block block, boolean truePart) throws InterpreterException
  {
    isUnsupportedPipelineFunction(true);
    TreeSet<Cell> newCellSet = createTreeSet();    
    long cellOrd = 0;
    Block[] wrkBlocks = new Block[] { block, this };
    Block combinedBlock = new Block( interpreterContext, wrkBlocks);
    for (BlockIterator blockIter=new BlockIterator(wrkBlocks);blockIter.hasNext();)
    {
      Object[] blockObj = (Object[])blockIter.next(); 
      Boolean cellValue = null;
      try
      {
        cellValue = interpreterContext.getBooleanOperand(blockObj[0]);
      }
      catch (InterpreterException ie)
      {
        // a cell that cannot be converted to boolean is not kept
        continue;
      }
      catch (ValueConversionException e)
      {
        continue;
      }
      if (cellValue == truePart)
      {
        Block.addCell(newCellSet, cellOrd, blockObj[1], false, false);
        cellOrd++;
      }
    }
    contextSets = interpreterContext.getContextSet().getSets();
    ArrayList<IHierarchy> nonDegHierList = new ArrayList<IHierarchy>();
    for (int i=0;i<combinedBlock.sets.length;i++)
    {
      nonDegHierList.addAll(Arrays.asList(combinedBlock.sets[i].getHierarchies()));
    }
    IHierarchy[] nonDegHiers = nonDegHierList.toArray(new IHierarchy[0]);
    ArrayList<Set> newSets = new ArrayList<Set>();
    for (int i=0;i<contextSets.length;i++)
    {
      if (containAnyHierarchy(contextSets[i], nonDegHiers))
        newSets.add(contextSets[i]);
    }
    sets = newSets.toArray(new Set[0]);
    cellSet = newCellSet;
  }


  /*
  * Changes the block back to the context of the given context block.
  * usetLimit is passed to the context map; when propagateValues is set,
  * values are propagated over the gaps between transformed cells.
  *
  * If all these filters are degenerated in the new block, then the new context will be one cell block
  */
  public void changeToPreviousContext(Block ctxtBlock, ArrayListLong usetLimit, boolean propagateValues)
  {
    BlockContextMap ctxMap = new BlockContextMap(this, ctxtBlock, true);
    ctxMap.setUsetLimit(usetLimit);
    if (getDefaultValue()!=null)
    {
      // With no uSets the context is fully degenerated, so the default value becomes a single
      // wrapped cell.
      boolean usetDegenarated = ctxMap.getUsetIdx().size()==0;
      expandNullCells(usetDegenarated);
    }
    if (this.isPipelining())
    {
      boolean streaming = interpreterContext.getResultSetConfiguration().isIncrementalContextCells();
      cellPipelineIterator = new BlockOrdinalChangeToPreviousContextTransformIterator(cellPipelineIterator, ctxMap, streaming, propagateValues);
    }
    else
    {
      ContextIteratorState state = new ContextIteratorState();
      TreeSet<Cell> newCellSet = createTreeSet();
      state.uSetSetOrds = new long[ctxMap.getSetUSets().length];
      long lastBlockOrdSurrogateId = 0;
      Object lastBlockObj = null;

      // remove from the consideration all the contexts
      // Only iteration of the uSets will be used to match up all the context sets
      // the context sets have already been matched up correctly
      boolean bkeeps[] = new boolean[contextSets.length];
      for (int i=0;i<contextSets.length;i++)
        bkeeps[i] = false;
      for (int i=0;i<ctxMap.getuSetNumSets();i++)
        bkeeps[contextSets.length-1-i] = true;
      Block keptBlock = new Block(this,bkeeps);
      Block wrkBlock[] = new Block[] { this, keptBlock };
      
      BlockIterator blockIter = new BlockIterator(wrkBlock);
      while (blockIter.hasNext())
      {
         Object blockObject = ((Object[])blockIter.next())[0];
         long blockOrdinalSurrogateId = blockIter.pos();

         long ordSurrogateId = ctxMap.transformNextCell(blockOrdinalSurrogateId, blockObject,newCellSet,ctxMap,state);
         // Values are carried forward over the ordinals between transformed cells, up to the full
         // new size after the loop.
         if (propagateValues)
         {
           ctxMap.propagateValues(lastBlockOrdSurrogateId, ordSurrogateId,  lastBlockObj, newCellSet);
           lastBlockOrdSurrogateId = ordSurrogateId;
           lastBlockObj = blockObject;
         }
      }
      if (propagateValues)
      {
          ctxMap.propagateValues(lastBlockOrdSurrogateId, ctxMap.getNewSetsInfo().getSize(),  lastBlockObj, newCellSet);
      }
      cellSet = newCellSet;
    }
    contextSets = ctxMap.getNewContext();
    sets = ctxMap.getNewSets();
  }

  /**
   * Iterate over all cells and create values instead of Value objects.  Used for parameter blocks.
   */
  public void getValues(InterpreterContext ctx)
    throws InterpreterException
  {
    getValues(true);
  }
  
  //
  // Gets values for block when used be used for calculation.
  //
  private void getValues (boolean suppressException)
    throws InterpreterException
  {
    //
    // Cache option for additional set conversion to degs
    //
    boolean allowAdditionalDegenerationByExpression = !PipelineResultSet.usePipelining(interpreterContext);
    
    // A mapping is needed between the sets requested for evaluation and the sets passed into the context.
    ArrayListInt mapSetsToEvalSets =(allowAdditionalDegenerationByExpression) ? new ArrayListInt() : new ArrayListInt();
    LongArrayList blockOrdMap = new LongArrayList();
    ArrayListBoolean isNewDegSet = (allowAdditionalDegenerationByExpression)? new ArrayListBoolean():null;

    Set[] evalSets = getEvaluationSet(suppressException,mapSetsToEvalSets,blockOrdMap,isNewDegSet);
    if(evalSets == null) return;

    ISet evalSet = new CrossJoinedSet(evalSets);

    // Evaluate the context surrounding the argument block.
    Set contextSet = (Set) interpreterContext.getContextSet();
    
    SetEvaluator se = new SetEvaluator(interpreterContext);

    //for the "externalAggregates" query property
    IExternalAggregateStrategy aggregateStrategy = interpreterContext.getProvider().getExternalAggregateStrategy();
    int hierIndex = AggregationUtils.getAggregateMemberHierarchyIndex(contextSet);
    // Pipelining is allowed only when no external aggregate strategy needs random access over an
    // aggregate hierarchy.
    boolean doesntRequireRandomAccess = aggregateStrategy == null || hierIndex == -1;

    // get the next evaluation result set, which might be a pipelining result set
    ResultSetConfiguration config = interpreterContext.getResultSetConfiguration();
    boolean pipeEnable = config.setSupportPipelineProcessing(doesntRequireRandomAccess);

    IResultSet rs = se.getSetResults(evalSet, contextSet);
    // Pipeline support is restored to its previous setting after the evaluation call.
    config.setSupportPipelineProcessing(pipeEnable);
      
    if (rs.isPipelining())
      XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline",
                       LogLevel.INFO).log("Block.getValues() using a " + rs.getClass().getName());

    if (aggregateStrategy != null)
    	rs = AggregationUtils.addAggregateContext(interpreterContext, rs);
    
    cellSet.clear();
    Iterator<ICell> origIterator = rs.iterator();

    Set[] reducedContextSets=contextSets;
    if (allowAdditionalDegenerationByExpression)
    {
      ArrayList<Set> reducedContextSetsList = new ArrayList<Set>();
      for (int i=0;i<contextSets.length;i++)
      {
        if (!isNewDegSet.get(i))
          reducedContextSetsList.add(contextSets[i]);
      }
      reducedContextSets = reducedContextSetsList.toArray(new Set[0]);
    }
      
    BlockOrdinalTransformIterator it = new BlockOrdinalTransformIterator(
        origIterator, reducedContextSets, evalSets, sets, blockOrdMap, mapSetsToEvalSets, interpreterContext.getOrdinalMath());
    if (rs.isPipelining())
    {
      cellPipelineIterator = it;
      // A pipelining block holds no cell set; its cells come only from cellPipelineIterator.
      cellSet = null;
      PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);
      if (pushdownManager != null && pushdownManager.isEnabled())
      {
        pushdownManager.setPushdownExecutionFinished(true);
      }
    }
    else
    {
      for (;it.hasNext();)
      {
        if (cancelManager != null && cancelManager.isRequestCancelled())
        {
          throw new OperationCanceledException();
        }
        Cell cell = (Cell) it.next();
        addCell(cellSet, cell);
      }
    }
    sets = reducedContextSets; // there may be new degenerated sets

    // when a single non-error cell comes back and no non-degenerated context set
    // has more than one tuple, the cell value becomes the default value.
	if (cellSetSize() == 1 && !ErrorCell.isErrorCell(cellSet.first().value))
	{
	  boolean allDegeneration = true;
	  for (int i=0;i<contextSets.length;i++)
	  {
	    // A negative size means overflow and counts as more than one tuple.
	    if(!isDegenerated(i) && (contextSets[i].size()>1L || contextSets[i].size()<0L) ){
          allDegeneration = false;
          break;	
	    }
	  }
	  if(allDegeneration){
        setDefaultValue(cellSet.first().value);
        // The single cell moves to the default value, so the cell set is emptied.
        cellSet = createTreeSet();
	  }
    }
  }
  
  public Set[] getEvaluationSet(boolean suppressException, ArrayListInt mapSetsToEvalSets, LongArrayList blockOrdMap, ArrayListBoolean isNewDegSet)
  throws InterpreterException
  {
    Object blockCell = first();
    if(blockCell == null)
      return null;
    // Scalar cell values need no evaluation set, so null is returned and the cells stay as they
    // are.
    if (blockCell instanceof Value ||
        blockCell instanceof Number ||
        blockCell instanceof String ||
        blockCell instanceof Boolean ||
        blockCell instanceof Timestamp)
      return null;

    isUnsupportedPipelineFunction(true);
    ArrayList<Set> setsToCombine = new ArrayList<Set>();
    ArrayList<Set> setsNotToCombine = new ArrayList<Set>();
    try
    {
      buildDataTuples(mapSetsToEvalSets,setsToCombine,setsNotToCombine,isNewDegSet);
    }
    catch (InterpreterException ie)
    {
      if (suppressException)
      {
          mErrorLogger.log(ie);
          return null;
      }
      throw ie;
    }
    sets = setsToCombine.toArray(new Set[0]);
    ArrayList<Tuple> datTuples = new ArrayList<Tuple>();
    BlockIterator blockIter = iterator();
    while (blockIter.hasNext())
    {
      Object[] blockObj = (Object[]) blockIter.next();
      Tuple dataTuple = (Tuple)blockObj[0];
      datTuples.add(dataTuple);
      blockOrdMap.add(blockIter.pos());
    }

    Set blockSet = new Set(datTuples.toArray(new Tuple[0]));
    Set[] evalSets = new Set[setsNotToCombine.size()+1];
    int evalSetsIndex = 0;
    for (int i=0;i<setsNotToCombine.size();i++)
    {
      evalSets[evalSetsIndex] = setsNotToCombine.get(i);
      evalSetsIndex++;
    }
    // An empty block set is left out, so the last array element stays null and no mapping is
    // added.
    if (!blockSet.isEmpty())
    {
      evalSets[evalSetsIndex] = blockSet;
      evalSetsIndex++;
      mapSetsToEvalSets.add(setsNotToCombine.size());
    }
    return evalSets;
    
  }

  private void buildDataTuples() throws InterpreterException
  {
      ArrayList<Set> retBlockSets = new ArrayList<Set>();
      boolean keeps[] = new boolean[contextSets.length];
      Block castedBlock;
      try
      {
        // An error block is left unchanged so the error cell keeps propagating.
        if (isErrorBlock())
        {
          return;
        }
        castedBlock = Caster.cast(this, Tuple.class, interpreterContext);
        cellSet = castedBlock.cellSet;
      }
      catch(InterpreterException ie)
      {
        throw ie;
      }

      TreeSet<Cell> newCellSet = createTreeSet();
      IHierarchy[] contentHiers = new Hierarchy[0];
      Tuple firstContentTuple = (Tuple)(this.first());
      if (firstContentTuple!=null)
      {
        contentHiers = firstContentTuple.getHierarchies();

        for (int i=0;i<contextSets.length;i++)
        {
          keeps[i] = false;
          if (!isDegenerated(i))
          {
            retBlockSets.add(contextSets[i]);
          }
          else
          {
            Tuple contextTuple = (Tuple)contextSets[i].getTuple(0L);
            Tuple contextTuple2 =null;
            Cube cube= (Cube) interpreterContext.getCube();
            if(cube.multipleHierarchySupport()){
            	contextTuple2 = contextTuple.retain(contentHiers);
            }else{
            	contextTuple2 = contextTuple.retain((Dimension[])firstContentTuple.getDimensions());
            }
            if(contextTuple.size() != contextTuple2.size()){
            	keeps[i] = true;
            	retBlockSets.add(contextSets[i]);
            }
          }
        }
        Block keptBlock = new Block(this,keeps);
        Block wrkBlocks[] = new Block[] { this, keptBlock };
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        Tuple retBlockTuple, contentTuple;
        while (blockIter.hasNext())
        {
          Object[] blockObj = (Object[])blockIter.next();
          retBlockTuple = (Tuple)blockIter.getCurrentTuple();
          contentTuple = null;
          if (blockObj[0] instanceof Tuple)
          {
            contentTuple = (Tuple)blockObj[0];
          }
          else if (blockObj[0] instanceof IMember)
          {
            IMember contentMember = (IMember)blockObj[0];
            contentTuple = new Tuple(contentMember,interpreterContext.getCube());
          }
          for (int i=0;i<contentTuple.size();i++)
          {
            // TODO - for some reason it does accept duplicate members
            retBlockTuple.addMember(contentTuple.getMember(i));
          }
          Block.addCellSurrogateId(newCellSet,
                                   blockIter.pos(), 
                                   retBlockTuple, 
                                   false, 
                                   false,
                                   interpreterContext.getOrdinalMath());
        }
        sets = retBlockSets.toArray(new Set[0]);
      }
      else
      {
        //TODO: Optimize Out
        CrossJoinedSet contextCjs = new CrossJoinedSet(contextSets);
        // The full context crossjoin is materialized, so its size is checked against the query's
        // maximum first.
        ResourceMonitor.checkMaxSetSize(contextCjs.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
        long tupleOrd = 0L;
        for( IIterator contextSetIter = contextCjs.iterator();contextSetIter.hasNext();)
        {
          Tuple contextTuple = (Tuple)contextSetIter.next();
          long ordinal = tupleOrd;
          tupleOrd+=1L;
          addCell(newCellSet, ordinal, contextTuple.copy(), false, false);
        }
      }
      cellSet = createTreeSet();
      cellSet.addAll(newCellSet);
    }
  
    private void buildDataTuples(ArrayListInt retMap, ArrayList<Set> setsToCombine, ArrayList<Set> setsNotToCombine, ArrayListBoolean isNewDegSet) throws InterpreterException
    {
      ArrayList<Set> retBlockSets = new ArrayList<Set>();
      boolean keeps[] = new boolean[contextSets.length];
      Block castedBlock;
      try
      {
         castedBlock = Caster.cast(this, Tuple.class, interpreterContext);
         cellSet = castedBlock.cellSet;
      }
      catch(InterpreterException ie)
      {
        throw ie;
      }

      TreeSet<Cell> newCellSet = createTreeSet();
      IHierarchy[] contentHiers = new Hierarchy[0];
      Tuple firstContentTuple = (Tuple)(this.first());
      if (firstContentTuple!=null)
      {
        contentHiers = firstContentTuple.getHierarchies();
        ArrayListInt dataTupleSets = new ArrayListInt();
        int nNewDegeneratedSets = 0;
        for (int i=0;i<contextSets.length;i++)
        {
          keeps[i] = false;
          if (!isDegenerated(i))
          {
            retBlockSets.add(contextSets[i]);
            setsToCombine.add(contextSets[i]);
            // Indices are shifted by the number of new degenerated sets seen so far, since those
            // are dropped from the reduced context.
            dataTupleSets.add(i-nNewDegeneratedSets);
            if (isNewDegSet!=null)
              isNewDegSet.add(false);
          }
          else
          {
             Tuple contextTuple = (Tuple)contextSets[i].getTuple(0L);
            Tuple contextTuple2 =null;
            Cube cube= (Cube) interpreterContext.getCube();
            if(cube.multipleHierarchySupport()){
              contextTuple2 = contextTuple.retain(contentHiers);
            }else{
              contextTuple2 = contextTuple.retain((Dimension[])firstContentTuple.getDimensions());
            }
            if(contextTuple.size() != contextTuple2.size())
            {
              if (contextTuple2.size()!=0)
              {
                // A single cell with a one-member overlap is evaluated against a copy of the
                // context set without that hierarchy instead of being combined.
                if (cellSetSize()==1 && contextTuple2.size()==1)
                {
                   Set setCopy = (Set)contextSets[i].copy();
                   IHierarchy contentHier = contextTuple2.getMember(0).getHierarchy();
                  setCopy = (Set)setCopy.removeHierarchy(contentHier,true);
                  setsNotToCombine.add(setCopy);
                  retMap.add(i-nNewDegeneratedSets);
                }
                else
                {
                  keeps[i] = true;
                  retBlockSets.add(contextSets[i]);
                  setsToCombine.add(contextSets[i]);
                  dataTupleSets.add(i-nNewDegeneratedSets);
                }
              }
              else
              {
                setsNotToCombine.add(contextSets[i]);
                retMap.add(i-nNewDegeneratedSets);
              }
              if (isNewDegSet != null)
                isNewDegSet.add(false);
            }
            else
            {
              // With isNewDegSet present, a degenerated set that shares no hierarchy with the
              // content becomes a new degenerated set and is dropped.
              if (isNewDegSet != null)
              {
                nNewDegeneratedSets++;
                isNewDegSet.add(true);
              }
              else
              {
                keeps[i] = true;
                retBlockSets.add(contextSets[i]);
                setsToCombine.add(contextSets[i]);                
                dataTupleSets.add(i);
              }
            }
          }
        }
        retMap.addAll(dataTupleSets);
        Block keptBlock = new Block(this,keeps);
        Block wrkBlocks[] = new Block[] { this, keptBlock };
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        Tuple retBlockTuple, contentTuple;
        while (blockIter.hasNext())
        {
          Object[] blockObj = (Object[])blockIter.next(); 
          retBlockTuple = (Tuple)blockIter.getCurrentTuple();
          contentTuple = (Tuple)blockObj[0];
          if (retBlockTuple.size()==0)
          {
            retBlockTuple = contentTuple;
          }
          else
          {
            for (int i=0;i<contentTuple.size();i++)
            {
              // TODO - for some reason it does accept duplicate members
              retBlockTuple.addMember(contentTuple.getMember(i));
            }
          }
          Block.addCellSurrogateId(newCellSet,
                                   blockIter.pos(), 
                                   retBlockTuple, 
                                   false, 
                                   false,
                                   interpreterContext.getOrdinalMath());
        }
        sets = retBlockSets.toArray(new Set[0]);
      }
      else
      {
        CrossJoinedSet contextCjs = new CrossJoinedSet(contextSets);
        long tupleOrd = 0L;
        for( IIterator contextSetIter = contextCjs.iterator();contextSetIter.hasNext();)
        {
          Tuple contextTuple = (Tuple)contextSetIter.next();
          long ordinal = tupleOrd;
          tupleOrd+=1L;
          addCell(newCellSet, ordinal, contextTuple.copy(), false, false);
        }
      }
      cellSet = createTreeSet();
      cellSet.addAll(newCellSet);
    }

  /**
   * Get the current members of the dimension or hierarchy held by this block, one cell
   * per tuple of the context set containing the hierarchy.
   **/
  public void getCurrentMembers() throws InterpreterException
  {
    isUnsupportedPipelineFunction(true);
    Object dimOrHier = first();
    IHierarchy hierarchy = null;
    IMember hierarchyDefaultMember = null;
    if (dimOrHier instanceof IDimension)
    {
      hierarchy = ((IDimension)dimOrHier).getDefaultHierarchy();
    }
    else if (dimOrHier instanceof IHierarchy)
    {
      hierarchy = (IHierarchy)dimOrHier;
      try
      {
        hierarchyDefaultMember = MemberOperations.getDefaultMemberOp((IHierarchy)dimOrHier, interpreterContext);
      }
      catch (MetadataException e)
      {
        throw new MDXEngineException("X01408",e,new String[]{((IHierarchy)dimOrHier).toString()});
      }
    }
    else 
    {
      throw new InterpreterException("Unhandled object type in Block.getCurrentMembers()");
    }
    int currMemSetIdx = -1;
    for (int i=0;i<contextSets.length;i++)
    {
      if (contextSets[i].contains(hierarchy))
      {
        currMemSetIdx = i; // this is either degenerated or not
        break;
      }
    }

    // if no context set contains the hierarchy, default to the first set
    if (currMemSetIdx<0 || currMemSetIdx>=contextSets.length)
      currMemSetIdx = 0;

    sets = new Set[] { contextSets[currMemSetIdx] };

    // The current member of a dummy member is the default member.
    if (currMemSetIdx > -1 && ((Dimension)hierarchy.getDimension()).isAttributeDimension())
    {
      IMember[] mems = contextSets[currMemSetIdx].getMembers(hierarchy);
      if (mems.length == 1 &&
          !mems[0].isCalculatedMember() &&
          ((Cube)interpreterContext.getCube()).isDummyMember(mems[0]))
      {
        sets[0].replaceMember(hierarchy.getDefaultMember());
      }
    }

    // For TM1 cubes, the provider default member is replaced by the hierarchy default member.
    if (currMemSetIdx > -1 && ((Dimension)hierarchy.getDimension()).getCube() instanceof LOLAPTM1Cube)
    {
      IMember[] mems = contextSets[currMemSetIdx].getMembers(hierarchy);
      if (mems.length == 1 &&
          !mems[0].isCalculatedMember() &&
          mems[0].isProviderDefaultMember())
      {
        sets[0].replaceMember(hierarchy.getDefaultMember());
      }
    }

    // build result
    cellSet.clear();
    long ord = 0L;
    
    Set cmSet = sets[0];
    ResourceMonitor.checkMaxSetSize(cmSet.size(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
    
    
    for( IIterator setIter = cmSet.iterator();setIter.hasNext();)
    {
      Tuple tuple = (Tuple)setIter.next();
      IMember currMember = tuple.getMember(hierarchy);
      if (dimOrHier instanceof IHierarchy)
      {
        if (currMember == null || currMember.getHierarchy() != (IHierarchy)dimOrHier)
        {
          currMember = hierarchyDefaultMember;
        }
      }

      TreeSet cellSet = this.cellSet;
      long ordinal = ord;
      ord+=1L;
      Block.addCell(cellSet, ordinal, currMember, false, false);

    }
    return;
  }
  
  private void isUnsupportedPipelineFunction(boolean materializable)
  {
    if (isPipelining())
    {
      // A pipeline that may not be materialized fails here; otherwise the block is materialized
      // and an INFO message names the caller.
      if (!materializable)
      {
        throw new UnsupportedOperationException(THIS_FUNCTION_NOT_SUPPORTED_WHEN_PIPELINING);
      }
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // Frame 3 is the method that called the public function that called this one, given
      // getStackTrace, this method and that function above it.
      String functionName = stackTrace[CALLER_STACKFRAME_DEPTH].toString();
      XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline",
          LogLevel.INFO).log("Function " + functionName +
        " is unsupported for pipeline blocks. The block will be materialized, which may be significantly less efficient.");
      materializePipeline();
    }
  }

  public void getLevelMembers() throws InterpreterException
  {
    if (first() instanceof ILevel)
    {
      ILevel level = (ILevel)first();
      List<IMember> memberList = level.getMembers();
      IMember[] mems = memberList.toArray(new IMember[0]);
      mems = MemberOperations.applySecurityToMembers(mems, level.getHierarchy(), interpreterContext);
      Set levelSet = new Set(Tuple.createTupleList(mems));
      cellSet.clear();
      addCell(cellSet, 0L, levelSet, false, false);
      return;
    }
    throw new InterpreterException("Unhandled object type in Block.getLevelMembers()");
  }

  /**
   * Convert to Value any empty cells to the expanded default value.
   */
  public void expandNullCells(boolean usetDegenerated)
  {
    isUnsupportedPipelineFunction(true);
    if (usetDegenerated)
    {
      // With a degenerated uSet the default value is wrapped as a one-cell tree set at ordinal 0.
      TreeSet<Cell> newDefValue = createTreeSet();
      newDefValue.add(new Cell(0L, this.getDefaultValue()));
      setDefaultValue(newDefValue);
    }
    else
    {
      int newCellSetSize = 1;
      for (int i=0;i<sets.length;i++)
      {
        if (cancelManager != null && cancelManager.isRequestCancelled())
        {
          throw new OperationCanceledException();
        }
        // TODO: add support for crossjoins larger than the int range
        newCellSetSize = (int)(newCellSetSize*sets[i].size());
      }
      for (int ord=0;ord<newCellSetSize;ord++)
      {
        if (cancelManager != null && cancelManager.isRequestCancelled())
        {
          throw new OperationCanceledException();
        }
        addCell(cellSet, ord, getDefaultValue(), false, false);
      }
      setDefaultValue(null);
    }
  }
  
  /*
  * Returns a block iterator that may stream the block at streamingBlockPosition.
  * @param streamingBlockPosition is the zero-origin position of the one block among the blocks
  * whose block iterator can be non-materialized.
  */
  public static IBlockIterator getStreamingBlockIterator( Block[] blocks, int streamingBlockPosition )
  {
      IBlockIterator baseIterator = getBlockIterator(blocks,true,false);
      // wrap in a TreeSetExpandingBlockIterator if the iterator does not return cell arrays
      if(!baseIterator.returnsCellArray())
        baseIterator = new TreeSetExpandingBlockIterator(baseIterator, streamingBlockPosition);
      return baseIterator;
  }
  
  /**
   * Returns a iterator over the argument blocks.  This iterator will results in the same
   * results as the BlockIterator, but might be more efficient.
   */
  public static IBlockIterator getBlockIterator(Block[] blocks)
  {
    return getBlockIterator(blocks,false,false);
  }

  public static IBlockIterator getBlockIterator(Block[] blocks, boolean sparseIter)
  {
    return getBlockIterator(blocks,false,sparseIter);
  }

  /**
   * Returns a block iterator over the argument blocks.  Pipeline blocks are iterated with
   * a MultiplexBlockIterator when possible, otherwise they are materialized first.
   */
  private static IBlockIterator getBlockIterator(Block[] blocks, boolean allowReturnCellArray, boolean sparseIter)
  {
    IBlockIterator iter;
    if (havePipelineBlocks(blocks))
    {
      // the multiplex iterator only responds with cell array objects - so only use it if they are supported by all source blocks
      List <Block> unsupportedPipelineBlocks = new ArrayList<Block>();
      if (! MultiplexBlockIterator.supportsBlocks(blocks, unsupportedPipelineBlocks))
      {
        for (Block b : unsupportedPipelineBlocks) b.materializePipeline();
        ROLAPLog.log("ROLAPPipeline","Had to materialize " + unsupportedPipelineBlocks.size() + " pipeline blocks when trying to create a blockIterator.");
      }
    }
    if (havePipelineBlocks(blocks))
    {
      if (allowReturnCellArray || ! PipelineBlockIterator.returnsCellArray(blocks))
      {
        iter = new MultiplexBlockIterator(blocks);
      }
      else
      {
        for (Block b : blocks) if (b.isPipelining()) b.materializePipeline();
        ROLAPLog.log("ROLAPPipeline","Had to materialize all pipline blocks when creating  a blockIterator because pipelines were streaming and caller did not ask for a streaming iterator.");
        iter = new BlockIterator(blocks, sparseIter);
      }
    }
    else
    {
      iter = new BlockIterator(blocks, sparseIter);
    }
    return iter;
  }

  private static boolean havePipelineBlocks(Block[] blocks)
  {
    for (Block block : blocks)
    {
      if (block.isPipelining()) return true;
    }
    return false;
  }

  public void materializePipeline()
  {
    if (!this.isPipelining()) return; // silently ignore
    // A pipeline whose iteration has started can no longer be consumed from the start, so it
    // cannot be materialized.
    if (cellPipelineIterator.hasStartedIteration())
    {
      throw new UnsupportedOperationException("Cannot materialize a pipeline block after cells have been fetched.");
    }
    TreeSet<Cell> treeSet = consumePipeline(cellPipelineIterator);
    cellSet = treeSet;
    cellPipelineIterator = null;
  }

  private static TreeSet<Cell> consumePipeline(AbstractBlockOrdinalTransformIterator pipelineIter)
  {
    boolean streaming = pipelineIter.allowsStreaming();
    //
    // Consume entire pipeline and reorder the cells.
    // TreeSet gives the sorting by ordinal.
    //
    TreeSet<Cell> treeSet = createTreeSet();
    long startTime = System.currentTimeMillis();

    TreeSet<Cell> lastContextSet = null;
    long lastContextOrdinal = 0;
    while (pipelineIter.hasNext())
    {
      Object obj = pipelineIter.next();
      if (streaming)
      {
        Cell wrapperCell = ((Cell[])obj)[0];
        
        // Cells flagged with the null context value only mark a context and hold no data, so they
        // are skipped.
        if (wrapperCell.getValue() == NullContextFlagValue.NULLCONTEXTFLAGVALUE)
          continue;
        
        long contextOrdinal = wrapperCell.getOrdinal();
        
        // Consecutive cells of the same context ordinal are grouped into one nested tree set
        // stored as a single cell at that ordinal.
        if (lastContextOrdinal == contextOrdinal && lastContextSet != null)
        {
          // same context as the previous cell, reuse the cached context set
        }
        else
        {
          Cell contextSetCell = treeSet.floor(wrapperCell);
          if (contextSetCell != null && contextSetCell.getOrdinal() == contextOrdinal)
          {
            // cache the existing context set
            lastContextOrdinal = contextSetCell.getOrdinal();
            lastContextSet = (TreeSet<Cell>) contextSetCell.getObjectValue();
          }
          else
          {
            lastContextSet = createTreeSet();
            // cache the new context set
            lastContextOrdinal = contextOrdinal;
            Cell contextCell = new Cell(lastContextOrdinal, lastContextSet);
            treeSet.add(contextCell);
          }
        }

        lastContextSet.add((Cell)wrapperCell.getObjectValue());
      }
      else
      {
        treeSet.add((Cell)obj);
      }
    }
    long endTime = System.currentTimeMillis();
    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPPipeline", LogLevel.INFO).log(
        "Consumed " + pipelineIter.size() + " cells from the pipline  to build a treeSet of " + treeSet.size() + " entries in " + (endTime - startTime) + "ms.");
    return treeSet;
  }

  public boolean isDegenerated(int contextSetIdx)
  {
    boolean result = true;
    // An index outside contextSets counts as degenerated.
    if (contextSetIdx < 0 || contextSets.length-1 < contextSetIdx)
    {
        return result;
    }
    for (int i=0;i<sets.length;i++)
    {
      // Degeneration is tested by reference identity: a context set is non-degenerated only if the
      // same instance is in sets.
      if (contextSets[contextSetIdx]==sets[i])
      {
        result = false;
        break;
      }
    }
    return result;
  }

  protected boolean hasExpandedSets()
  {
    InterpreterContext.ContextInfo currContext = interpreterContext.getContext();
    if (currContext.expSet==null)
      return false;
    Set expContextSets[] = currContext.expSet.getSets();
    if (contextSets.length!=expContextSets.length)
      return false;
    for (int i=0;i<contextSets.length;i++)
    {
      // Expanded sets are recognised by instance identity with the current context's expSet, not
      // by equal content.
      if (contextSets[i]!=expContextSets[i])
        return false;
    }
    return true;
  }

  public int cellSetSize()
  {
    if (isPipelining()) return cellPipelineIterator.size();
    return cellSet.size();
  }

  public Set[] getContextSet()
  {
    return contextSets;
  }

  public Set[] getSets()
  {
    return sets;
  }

  public long tupleSetSize()
  {
    return crossjoinSize(sets);
  }
  /**
   * Returns the number of tuples if the sets in the argument array were crossjoined.
   *
   * Returns 0 if empty, number of tuples if non-empty, and negative number with approximate value
   * if numeric OverFlow.
   *
   * @param crossJoinSets - the sets that are to be conceptually crossed
   *
   * @return long representing the number of tuples that would have been produced.
   **/
  private long crossjoinSize(Set[] crossJoinSets)
  {
     // An empty set array gives 0, not 1; a negative result is an overflowed size and is returned
     // at once.
     if(crossJoinSets.length == 0) return 0L;
     long size = 1L;
     for(int i = 0; i < crossJoinSets.length; i++)
     {
       size = NumberOp.multiplyQuantities(size, crossJoinSets[i].size());
       if(size < 0L)
        return size;
     }
     return size;
  }


  public void cast(Class<?> destClass) throws InterpreterException
  {
    isUnsupportedPipelineFunction(true);
    Object blockFirstObj = first();
    if (blockFirstObj == null)
    {
      return;
    }
    if (destClass==IMember.class || destClass==Member.class)
    {
      if (blockFirstObj instanceof IDimension
          || blockFirstObj instanceof IHierarchy )
      {
        Dimension srcDimension[];
        if( blockFirstObj instanceof Hierarchy)
        {
          srcDimension = new Dimension[] { (Dimension)((Hierarchy)blockFirstObj).getDimension() };
        }
        else
        {
          srcDimension = new Dimension [] {(Dimension)blockFirstObj};
        }

        boolean keeps[] = new boolean[contextSets.length];
        ArrayList<Set> castBlockSets = new ArrayList<Set>();
        for (int i=0;i<contextSets.length;i++)
        {
          keeps[i] = false;
          if (isDegenerated(i))
          {
            if (contextSets[i].contains(srcDimension[0]))
            {
              keeps[i] = true;
              castBlockSets.add(contextSets[i]);
            }
          }
          else
          {
            castBlockSets.add(contextSets[i]);
          }
        }
        Block degBlock = new Block(this,keeps);
        Block wrkBlocks[] = new Block[] { this, degBlock };

        Object castBlockDefValue = null;
        TreeSet<Cell> castBlockCells = createTreeSet();
        for (BlockIterator blockIter=new BlockIterator(wrkBlocks);blockIter.hasNext();)
        {
          blockIter.next();
          Object castObj = ((Tuple)blockIter.getCurrentTuple()).retain(srcDimension).getMember(0);
          if (blockIter.isAtDefaultValuePos())
          {
            castBlockDefValue = castObj;
          }
          else
          {
            Block.addCellSurrogateId(castBlockCells, blockIter.pos(), castObj, false, false, interpreterContext.getOrdinalMath());
          }
        }
        setDefaultValue(castBlockDefValue);
        sets = castBlockSets.toArray(new Set[0]);
        cellSet = castBlockCells;
      }
      else
      if (blockFirstObj instanceof IMember)
      {
        // nothing to do, it is already a member
      }
      else
      {
        throw new InterpreterException("X01461",new String[]{blockFirstObj.getClass().getSimpleName(),destClass.getSimpleName()});
      }
    }
    else
    if( destClass == String.class)
    {
      for (Iterator<Cell> cellIter = cellSet.iterator();cellIter.hasNext();)
      {
        Cell blockCell = cellIter.next();
        Object cellObj = blockCell.getObjectValue();
        if (cellObj == NullObject.instance())
        {
          blockCell.setValue(cellObj);
        }
        else
        {
          String strValue = blockCell.getStringValue();
          blockCell.setValue(strValue);
        }
      }
    }
    else
    {
      throw new InterpreterException("X01461",new String[]{blockFirstObj.getClass().getSimpleName(),destClass.getSimpleName()});
    }
  }


  public void removeInvalidTuples()
  {
    // Metadata requests skip this reduction.
    if ("Metadata".equals(interpreterContext.getXDataContext().getEnvironment().getRequestEnvironment().getOperationName()))
    {
      return;
    }
    Object blockFirstObj = first();
    if (blockFirstObj == null)
    {
      return;
    }
    if( !(blockFirstObj instanceof ISet))
    {
      return;
    }
    Set contentSet = (Set)blockFirstObj;
    if(!contentSet.multipleHierarchySupport(interpreterContext.getCube() )) {
    	return;
    }
    ArrayList<IHierarchy> skipHiers = null;
    ArrayList<IHierarchy[]> queryAxesHierarchies = interpreterContext.getQueryAxesHierarchies();
    if (queryAxesHierarchies != null)
    {
      for (IHierarchy[] hiers : queryAxesHierarchies)
      {
        boolean excludeAxis = true;
        for (IHierarchy hier: hiers)
        {
          if (contentSet.contains(hier))
          {
            excludeAxis = false;
          }
        }
        // Axes with no hierarchy in the content set are removed from the context tuples before
        // validation.
        if (excludeAxis)
        {
          if (skipHiers == null)
          {
            skipHiers = new ArrayList<IHierarchy>();
          }
          for (IHierarchy hier: hiers)
          {
            skipHiers.add(hier);
          }
        }
      }
    }
    boolean nonDegSets[] = new boolean [contextSets.length];
    List<Set> newSets = new ArrayList<Set>();
    IDimension[] contentDims = contentSet.getDimensions();

    for(int setIdx = 0; setIdx < contextSets.length; setIdx++)
    {
      nonDegSets[setIdx] = false;
      if (isDegenerated(setIdx))
      {
        for(int dimIdx=0;dimIdx < contentDims.length;dimIdx++)
        {
          if(contextSets[setIdx].contains(contentDims[dimIdx]))
          {
            List<IHierarchy> dimHiers = contentDims[dimIdx].getHierarchies();
            for (IHierarchy hier : dimHiers)
            {
              if (contextSets[setIdx].contains(hier) && !contentSet.contains(hier))
              {
                nonDegSets[setIdx] = true;
                newSets.add(contextSets[setIdx]);
                break;
              }
            }
          }
          if (nonDegSets[setIdx]) 
            break;
        }  
      }
      else
      {
        nonDegSets[setIdx] = true;
        newSets.add(contextSets[setIdx]);
      }
    }

    TreeSet<Cell> newCellSet = createTreeSet();
    Map<ILevel, Map<IMember, int[]>> convLevelMap = new HashMap<ILevel, Map<IMember, int[]>>();
    Block keptBlock = new Block(this,nonDegSets);
    Block wrkBlocks[] = new Block[] { this, keptBlock };
    BlockIterator blockIter = new BlockIterator(wrkBlocks);
    boolean reductionApplied = false;
    while(blockIter.hasNext())
    {
      Object[] blockObjs = (Object[])blockIter.next();
      // Now execute removeInvalidTuples on the set.
      Set set = (Set)blockObjs[0];
      ITuple contextTuple = null;
      if (!blockIter.isAtDefaultValuePos())
      {
        contextTuple = blockIter.getCurrentTuple();
        if (skipHiers != null)
        {
          ArrayList<IMember> mems= new ArrayList<IMember>();
          for (int i = 0; i < contextTuple.size(); i++)
          {
            IMember member = contextTuple.getMember(i);
            if (!skipHiers.contains(member.getHierarchy()))
              mems.add(member);
          }
          contextTuple = new Tuple(mems.toArray(new IMember[mems.size()]), interpreterContext.getCube());
        }
      }
      else
      {
        contextTuple = new Tuple(new IMember[0], interpreterContext.getCube());
      }
      Set newSet = set.removeInvalidTuples(interpreterContext.getCube(), convLevelMap, contextTuple);
      if (blockIter.isAtDefaultValuePos())
      {
        setDefaultValue(newSet);
      }
      else 
      {
        Block.addCellSurrogateId(newCellSet, 
                                 blockIter.pos(), 
                                 newSet,
                                 false, 
                                 false, 
                                 interpreterContext.getOrdinalMath());
      }
      if (newSet != set)
        reductionApplied = true;
    }
    // The block changes only if some set was actually reduced.
    if (reductionApplied)
    {
      cellSet = newCellSet;
      sets = newSets.toArray(new Set[newSets.size()]);
    }
  }

  /**
   * Get the index in context or sets of the argument argument hierarchy,
   * -1 if not contained within the dimension.  Note that this method assumes
   * that every context will have exactly one hierarchy for a particular
   * dimension.  This might require updating for multiple hierarchies and
   * self-referencing.
   */
  protected int getIndexOfSetContainingHierarchy( Set [] setList, IHierarchy hier )
  {
    if( setList.length > 0 && setList[0].multipleHierarchySupport()) {
	    for(int i=0;i<setList.length;i++)
	    {
	      if (setList[i].contains(hier))
	      {
	        return i;
	      }
	    }
    }else{
    	for(int i=0;i<setList.length;i++)
	    {	
	      if (setList[i].contains(hier.getDimension()))
	      {
	        return i;
	      }
	    }
    }
    return -1;
  }
  
  private static boolean containAnyHierarchy(ISet set, IHierarchy[] hierList)
  {
    for (int i=0;i<hierList.length;i++)
    {
      if (set.contains(hierList[i]))
        return true;
    }
    return false;
  }
  private IHierarchy[] getContentHiers()
  {
    Object firstObj = first();
    if ( firstObj == null || ! (firstObj instanceof Set))
       return new IHierarchy[0];
    Set contentSet = (Set) firstObj;
    return contentSet.getHierarchies();
  }

  public void setDefaultValue(Object defValue)
  {
     // Null values are stored as a null default, so a non-null default always holds data.
     if (defValue instanceof NullObject)
     {
       defaultValue = null;
       return;
     }
     if (defValue instanceof Value)
     {
      if (((Value)defValue).isNull())
        {
           defaultValue = null;
           return;
        }
     }
     defaultValue = defValue;
  }

  public Object getDefaultValue()
  {
    return defaultValue;
  }

  public void keepOnlyErrorCells()
  {
     isUnsupportedPipelineFunction(true);
     TreeSet<Cell> newCellSet = createTreeSet();
     for (Iterator<Cell> cellIter=cellSet.iterator();cellIter.hasNext();)
     {
        Cell blockCell = cellIter.next();
        Object cellValue = blockCell.getObjectValue();
        if (ErrorCell.isErrorCell(cellValue))
           addCell(newCellSet,blockCell);
     }
     cellSet = newCellSet;
     defaultValue = null;
  }

  public boolean isConstant()
  {
    // A block with no non-degenerated sets has one value for every context.
    if (sets == null || sets.length == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Create a not-necessary-deep copy of this block as a result set.  The returned result set may be strictly materialized
   * or contain a pipeline from this block's pipeline.  In the latter case, it will not be valid to solicit cells from this
   * block after soliciting them from the returned result set.
   */
  public IResultSet toResultSet()
  {
    // iterator consumption will be enabled in this case and it is inappropriate to call getDefaultValue() to check for a default value
    if (isPipelining() && cellPipelineIterator.hasStartedIteration())
    {
      // A pipeline that has started cannot be materialized, so this throws.
      isUnsupportedPipelineFunction(false);
    }
    CrossJoinedSet contextSet = interpreterContext.getContextSet();
    OrdinalMath ordinalMath = interpreterContext.getOrdinalMath();

    //
    // this builds a equivalent of the contextSet such that the both can be used by the set evaluator to match it up
    //
    ArrayList<Object> contextMts = new ArrayList<Object>();
    ArrayList<Object> contextSts = new ArrayList<Object>();
    ISet context[] = null;
    if (contextSet != null)
      context = contextSet.getSets();
    else
      context = new Set[0];
    for (int i=0;i<context.length;i++)
    {
      // Single-tuple context sets become slicer members; larger or overflowed sets become axes.
      if (context[i].size()<=1L && context[i].size()>=0L)
      {
        ITuple tuple = context[i].getTuple(0L);
        for (int memIdx=0;memIdx<tuple.size();memIdx++)
        {
          contextSts.add(tuple.getMember(memIdx));
        }
      }
      else
      {
        contextMts.add(context[i]);
      }
    }
    CrossJoinedSet axes = new CrossJoinedSet(contextMts.toArray(new Set[0]));
    boolean degSets[] = new boolean[contextSets.length];
    boolean hasDegeneration=false;
    boolean allDegeneration = true;
    for (int i=0;i<contextSets.length;i++)
    {
      degSets[i] = false;
      if (isDegenerated(i))
      {
        degSets[i] = true;
        if (contextSets[i].size()>1L || contextSets[i].size()<0L)
          hasDegeneration=true;
      }
      else
      if (contextSets[i].size()>1L || contextSets[i].size()<0L)
      {
        allDegeneration = false;
      }
    }

    IResultSet retResultSet;
    if (isPipelining() && ! hasDegeneration)
    {
      retResultSet = new NestedPipelineResultSet(new Set[] {axes},
          new Set(new Tuple(contextSts.toArray(new IMember[0]),interpreterContext.getCube())),
          cellPipelineIterator);
      retResultSet.setDefaultValue(this.getDefaultValue());
    }
    else
    {
      retResultSet
          = new ResultSet(new Set[] {axes},
          new Set(new Tuple(contextSts.toArray(new IMember[0]),interpreterContext.getCube())));
      // Cache option on additional degeneration
      boolean allowAdditionalDegenerationByExpression = !PipelineResultSet.usePipelining(interpreterContext);
      // With no multi-tuple non-degenerated set, the first cell value or the default value is the
      // whole result.
      if (allDegeneration && allowAdditionalDegenerationByExpression)
      {
        if (cellSet != null && !cellSet.isEmpty())
          retResultSet.setDefaultValue(cellSet.first().getObjectValue());
        else if (this.getDefaultValue() != null)
          retResultSet.setDefaultValue(this.getDefaultValue());
        return retResultSet;
      }
      retResultSet.setDefaultValue(this.getDefaultValue());
      if (hasDegeneration)
      {
        Block degeneratedBlock = new Block(this,degSets);
        boolean allDegSets = true;
        for(boolean isDegSet:degSets)
        {
          allDegSets = allDegSets && isDegSet;
        }
        // If every context set is degenerated, their full crossjoin is iterated, so its size is
        // checked first.
        if (allDegSets)
        {
          ResourceMonitor.checkMaxSetSize(degeneratedBlock.tupleSetSize(), interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
        }
        IBlockIterator thisBlockIter = getBlockIterator(new Block[] { this, degeneratedBlock });
        while (thisBlockIter.hasNext())
        {
          if (cancelManager != null && cancelManager.isRequestCancelled())
          {
            throw new OperationCanceledException();
          }
          Object blockObj[] = (Object[])(thisBlockIter.next());
          if (blockObj[0]!=null)
          {
            if (thisBlockIter.isAtDefaultValuePos())
            {
              retResultSet.setDefaultValue(blockObj[0]);
            }
            else
            {
              long cellOrdSurrogateId = thisBlockIter.pos();
              Cell rsCell = null;
              
              if (OrdinalMath.isSurrogateId(cellOrdSurrogateId))
              {
                rsCell = new BCell(ordinalMath.getBigInteger(cellOrdSurrogateId), blockObj[0], false, false);
              }
              else
              {
                rsCell = new Cell(blockObj[0], cellOrdSurrogateId, false);
              }
              retResultSet.addCell(rsCell);
            }  
          }
        }
      }
      else
      {
        for (Iterator<Cell> cellIter = cellSet.iterator();cellIter.hasNext();)
        {
          if (cancelManager != null && cancelManager.isRequestCancelled())
          {
            throw new OperationCanceledException();
          }
          Cell cell = cellIter.next();
          retResultSet.addCell(cell);
        }
      }
    }
      
    if (!retResultSet.isPipelining())
    {
      ((ResultSet)retResultSet).setIgnoreChangeContext(true);
    }
    return retResultSet;
  }

  public static class ContextIteratorState
  {
    HashMapLongObject<TreeSet<Cell>> treeSetCache = null;
    TreeSet<Cell> lastTreeSet = null;
    Iterator<Cell> lastTreeSetIter = null;
    boolean reuseTreeSet = false;
    long prevBlockOrdSurrogateId = -1L;
    boolean hasSetPrevBlockOrd = false;
    long ctxtBlockOrd = 0L;
    TreeSet<Cell> contextSetCells = null;
    long[] uSetSetOrds;

    public HashMapLongObject<TreeSet<Cell>> getTreeSetCache()
    {
      return treeSetCache;
    }

    public void setTreeSetCache(HashMapLongObject<TreeSet<Cell>> tsCache)
    {
      treeSetCache = tsCache;
    }

    public TreeSet<Cell> getLastTreeSet()
    {
      return lastTreeSet;
    }

    public void setLastTreeSet(TreeSet<Cell> lastTS)
    {
      lastTreeSet = lastTS;
    }

    public Iterator<Cell> getLastTreeSetIter()
    {
      return lastTreeSetIter;
    }

    public void setLastTreeSetIter(Iterator<Cell> lastTSIter)
    {
      lastTreeSetIter = lastTSIter;
    }

    public boolean isReuseTreeSet()
    {
      return reuseTreeSet;
    }

    public void setReuseTreeSet(boolean reuseTS)
    {
      reuseTreeSet = reuseTS;
    }

    public long getPrevBlockOrdSurrogateId()
    {
      return prevBlockOrdSurrogateId;
    }

    public void setPrevBlockOrdSurrogateId(long prevOrdSurrogateId)
    {
      prevBlockOrdSurrogateId = prevOrdSurrogateId;
    }

    public boolean isHasSetPrevBlockOrd()
    {
      return hasSetPrevBlockOrd;
    }

    public void setHasSetPrevBlockOrd(boolean hasSetPrevOrd)
    {
      hasSetPrevBlockOrd = hasSetPrevOrd;
    }
  }

  private final class TupleValueIterator implements Iterator<TupleValue>
  {
    private final CrossJoinedSet crossJoinedSet;
    private final Iterator<Cell> cellSetIterator;
    private long counter = 0;
    private final long size;
    private Cell currentCell;

    private TupleValueIterator()
    {
      crossJoinedSet = new CrossJoinedSet(sets);
      size = crossJoinedSet.size();
      
      cellSetIterator = cellSet.iterator();
      if (cellSetIterator.hasNext())
        currentCell = cellSetIterator.next();
    }

    @Override
    public boolean hasNext()
    {
      // Iterates every tuple of the crossjoin; ordinals with no stored cell give a TupleValue with
      // a null cell.
      return counter < size;
    }

    @Override
    public TupleValue next()
    {
      if (cancelManager != null && cancelManager.isRequestCancelled())
      {
        throw new OperationCanceledException();
      }
      
      Cell c = null;
      if (currentCell != null && currentCell.getOrdinal() == counter)
      {
        c = currentCell;
        if (cellSetIterator.hasNext())
          currentCell = cellSetIterator.next();
      }
      ITuple t = crossJoinedSet.getTuple(counter);
      TupleValue result = new TupleValue(t, c);
      counter++;
      return result;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public long pos()
    {
      return counter - 1;
    }
  }

  public Iterator<TupleValue> tupleValueIterator()
  {
    isUnsupportedPipelineFunction(true);
    return new TupleValueIterator();
  }

  @Override
  public String toString()
  {
    int cellCount = 0;
    String blockStr = "[";
    
    if (cellSet!=null)
    {
      for (Iterator<Cell> cellIter=cellSet.iterator();cellIter.hasNext();)
      {
        Cell blockCell = cellIter.next();
        Long cellOrd = XQELongPool.getLong(blockCell.getOrdinal());
        Object cellValue = blockCell.getObjectValue();
        if(cellCount > 0)
          blockStr += " ";
        blockStr += "Ord:"+cellOrd.toString()+", Val:"+cellValue.toString();
        cellCount++;
        // Output stops after 1000 cells and reports how many remain.
        if ( cellCount >=TOSTRING_MAXCELLCOUNT )
        {
          Integer moreCount = cellSet.size()-cellCount;
          if (moreCount.intValue()>0)
          {
            blockStr += "... "+moreCount.toString()+" more";
          break;
          }
        }
      }
    }
    else
    {
      blockStr += "Using pipelining for this block.";  
    }
    blockStr += "]";
    
    return blockStr;
  }
  
  /**
   * Returns the number of individual set items the block uses,
   * which represents how large the block might be when persisted
   * to calculation cache.
   */
  public long cachingSize()
  {
    long retVal = 0;
    
    for (int i=0;i<contextSets.length;i++)
    {
      // Sizes are summed without overflow checks; this is an estimate for the cache limit.
      retVal += contextSets[i].size();
    }
    for (int i=0;i<sets.length;i++)
    {
      retVal += sets[i].size();
    }
    
    for (BlockIterator blockIter=iterator();blockIter.hasNext();)
    {
      Object[] blockObj = (Object[])blockIter.next(); 
      if ( blockObj[0] instanceof ISet )
      {
        retVal += ((ISet)blockObj[0]).size();
      }
    }
    return retVal;
  }
  
  /**
   * Returns the cell with the same ordinal as the search cell, or null.
   * Throws UnsupportedOperationException when pipelining.
   * 
   * @param searchCell
   * @return Cell
   */
  public Cell getCellForOrdinal(Cell searchCell)
  {
    if (isPipelining())
      throw new UnsupportedOperationException("Random access is not supported when pipelining.");
    // floor returns the nearest lower cell, so a differing ordinal means no cell at that ordinal.
    Cell cell = cellSet.floor(searchCell);
    if (cell != null  && cell.getOrdinal() != searchCell.getOrdinal())
      cell = null;
    return cell;
  }

  public boolean isUseDefaultValueObject()
  {
    return useDefaultValueObject;
  }

  public static TreeSet<Cell> createTreeSet()
  {
    return new TreeSet<Cell>();
  }
  
  public boolean isErrorBlock()
  {
    // An error block is exactly one cell holding an error value.
    return cellSetSize() == 1 && ErrorCell.isErrorCell(cellSet.first().value);
  }
}
