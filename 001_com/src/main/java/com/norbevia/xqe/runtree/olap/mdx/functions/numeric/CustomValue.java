package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpression;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.CacheableFunction;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Evaluates the CustomValue function: runs a fact-driven query when the second parameter requests
 * it, and otherwise pushes the literal query text down to the data source.
 */
public class CustomValue extends CacheableFunction
{

    // STATIC MEMBERS
    public static final String CUSTOMVALUE_FUNCTION_NAME = "CustomValue";      

    @Override
    public Class<?> getSubjectType()
    {
        return null;

    }

    @Override
    public Class<?>[][] getArguments()
    {
        // The first parameter is the query literal, the second the inject-context flag; any
        // further parameters are levels.
        return new Class[][] {{ String.class }, { String.class }};
    }


    @Override
    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType()
    {
        return Double.class;

    }

    @Override
    public String getName()
    {
        return CUSTOMVALUE_FUNCTION_NAME;
    }

    @Override
    public Object executeImpl(Object subject, ParameterFetcher parameterFetcher)
        throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        // Check if there's an injectContext String param already. If so execute fact-driven CustomValue
        Block setParam1 = (Block)parameterFetcher.getParameter(1);
        String injectContextFlagString = ((Value)setParam1.first()).getString();
        
        Block ret = executeFactDriven(interpreterContext, injectContextFlagString);
        
        // A non-null result means the fact-driven path handled the call, so the pushdown path is
        // skipped.
        if (ret != null)
        { // We've done what we have to do.
            return ret;
        }
        
        // Function was not able to execute fact-driven so continue on with core process.
        Block setParam0 = (Block)parameterFetcher.getParameter(0);

        String queryLiteral = ((Value)setParam0.first()).getString();
        queryLiteral = XMdxStringValueExpression.unescapeQuotesInString(queryLiteral);

        // One character is dropped from each end when either end starts or ends with a quote, so a
        // literal quoted on only one side also loses a character on the other; the checks use the
        // trimmed text but the cut uses the untrimmed text.
        if (queryLiteral.trim().startsWith("'") || 
             queryLiteral.trim().endsWith("'"))
        {
            queryLiteral = queryLiteral.substring(1, queryLiteral.length() - 1);
        }

        //third parameter onwards: levels

        List<Level> levels = new ArrayList<Level>();

        //Already processed the mdx literal and injectContext parameters so starting at index 2
        int paramCount = parameterFetcher.getParameterCount();
        Block setParam2;
        Level aLevel;
        // Each level parameter contributes only its first value.
        for (int i=2; i<paramCount; i++)
        {
            setParam2 = (Block)parameterFetcher.getParameter(i);
     
            aLevel = (Level)setParam2.first();
            levels.add(aLevel);
        }

        try
        {
            PushdownManager pushdownManager =
               PushdownManager.initializePushdownManager(interpreterContext, true);
            if( pushdownManager == null )
                throw new MDXEngineException("X01432");
    
            Block retBlock = pushdownManager.executePushdown(queryLiteral,
															 injectContextFlagString, 
                                                            levels, 
                                                            interpreterContext, 
                                                            true);

            return retBlock;
        }
        catch (Exception e)
        {
            throw new MDXEngineException("X01432");
        }

        
    }


    /**
     * Code to implement the fact-driven CustomValue function. This function will only work for cubes with dimensionality including the inject context.
     * 
     * @param interpreterContext
     * @param injectContextFlagString
     * @return the block of result cells, or null if the call is not fact-driven
     * @throws InterpreterException
     */
    private Block executeFactDriven(InterpreterContext interpreterContext, String injectContextFlagString) throws InterpreterException
    {
        // Only flags ending in "_FactDrivenMDXCustomValue" take this path; any other value returns
        // null.
        if (!injectContextFlagString.endsWith("_FactDrivenMDXCustomValue"))
        {
            return null;
        }
        
        DMRCube cube = (DMRCube)interpreterContext.getCube();

        TreeSet<Cell> retCells = new TreeSet<Cell>();
        Block retBlock = new Block(interpreterContext, retCells);
        
        IMember measure = cube.getMeasure(injectContextFlagString);
        Set[] contextSets = interpreterContext.getContextSet().getSets();
        // The context sets are copied so that substituting the measure does not change the
        // interpreter's own context.
        Set[] contextSetAndMeasure = new Set[contextSets.length];
        System.arraycopy(contextSets, 0, contextSetAndMeasure, 0, contextSets.length);
        
        // Substitute in the measure we want for any calculated member that matches the injectContextFlagString
        for (int i = 0; i < contextSetAndMeasure.length; i++)
        {
            Set set = contextSetAndMeasure[i];
            ITupleList tupleList = set.getTupleList();
            // Only single-tuple, single-member sets are candidates; the first calculated member
            // whose name starts the flag is replaced by the measure, and the loop stops after one
            // replacement.
            if (tupleList.size() == 1)
            { // calcMeasure inside would be an axis context around Measures.[measureName] or Inject into a base measure at the start of a tuple
                ITuple tuple = set.getTuple(0);
                IMember[] members = tuple.getMembers();
                if (members.length == 1)
                { // if we don't have exactly 1 member in this tuple we'll fall back to default CustomValue function handler.
                    IMember member = members[0];
                    if (member instanceof CalculatedMember && injectContextFlagString.startsWith(member.getName()))
                    {
                        contextSetAndMeasure[i] = new Set(new Tuple(measure));
                        break;
                    }
                }
            }
        }
   
        // The query covers the cross join of all context sets, so the results hold one cell for
        // each context combination that the strategy returns.
        CrossJoinedSet cjs = new CrossJoinedSet(contextSetAndMeasure);
        ResultSet resultSet = new ResultSet(cjs);

        QueryStrategy qs;
        
        // Precise-loading providers supply their own query strategy
        Provider p = interpreterContext.getProvider();
        if (p instanceof DMRProviderForPreciseLoading)
        {
        	 qs = p.getQueryStrategy();
        }
        else
        {
        	qs = interpreterContext.getCalculationEngine().getQueryStrategy();
        }
 
        qs.execute(cjs, resultSet);

        ICellStorage resultCells = resultSet.getCellMap();
        
        Iterator<ICell> it = resultCells.getCellIterator();
        Cell cell;
        
        while (it.hasNext())
        {
            // Cells are gathered into the TreeSet that backs the returned block, so the block sees
            // them in the order given by the set.
            cell = (Cell)it.next();
            retCells.add(cell);
        }
        
        return retBlock;
    }
    

}
