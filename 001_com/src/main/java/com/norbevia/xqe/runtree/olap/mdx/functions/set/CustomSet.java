/*
 * Implements the CustomSet MDX function, which turns a query string, an inject-context flag string
 * and one or more levels into a set. executeImpl reads parameter 0 as the query, parameter 1 as
 * the flag and every later parameter as a Level. When the context cube is a
 * DMRCubeForPreciseLoading, it answers locally with all members of the first level, repeated for
 * each context tuple. Otherwise it hands the query, flag and levels to a PushdownManager and
 * returns the Block that comes back, and any Exception on that path surfaces as MDXEngineException
 * X01433.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpression;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRCubeForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.CacheableFunction;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class CustomSet extends CacheableFunction {
	public static final String CUSTOMSET_FUNCTION_NAME = "CustomSet";
	
	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		return new Class[][] {
				{ Set.class },
				{ Level.class },
				{ String.class }
		};
	}

	public int getMaxNumberOfArguments() {
		// No upper bound is declared, because every parameter from index 2 on is taken as another
		// level.
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return Set.class;
	}

	public String getName() {
		return CUSTOMSET_FUNCTION_NAME;
	}


	public Object executeImpl(
			Object subject,
			ParameterFetcher parameterFetcher)
			throws InterpreterException {
		
		InterpreterContext interpreterContext = 
			parameterFetcher.getInterpreterContext();

		// ************
		// Get parameters
		// ************
		
		// - escaped MAS expression as a string
		Block setParam0 = (Block)parameterFetcher.getParameter(0);
		// Only the first value of parameter 0's block is read as the query.
		String customSetXquery =((Value)setParam0.first() ).getString();		
		// Quotes inside the query may be escaped, so unescape them
		// before the query is handed to the PushdownManager
		customSetXquery = XMdxStringValueExpression.unescapeQuotesInString(customSetXquery);
		
		// Only a string enclosed in single quotes at both ends, ignoring surrounding whitespace,
		// has those quotes stripped.
		String trimmedXquery = customSetXquery.trim();
		// Example: the input "  'abc'  " trims to "'abc'" and becomes "abc". A lone "'" has length
		// 1 and is kept as is, so the length check stops substring(1, 0) from throwing.
		if(trimmedXquery.length() >= 2 && trimmedXquery.startsWith("'") && 
			trimmedXquery.endsWith("'")){
			// Strip the enclosing single quotes
			customSetXquery = trimmedXquery.substring(1, trimmedXquery.length()-1);
		}

	
		// - inject context flag string
		Block setParam1 = (Block)parameterFetcher.getParameter(1);
		String injectContextFlagString =((Value)setParam1.first() ).getString();
		
		
		// 2-n to get level parameters
		List<Level> levels  = new ArrayList<Level>();
		int paramCount = parameterFetcher.getParameterCount();
		// Levels are collected in parameter order; with fewer than three parameters the list stays
		// empty.
		for (int i=2;i<paramCount;i++) {
			Block setParam2 = (Block)parameterFetcher.getParameter(i);
			Level aLevel = (Level)setParam2.first();
			levels.add(aLevel);
		}
		
		
		// ************
		// Don't pass it down to DMR if we are using V5
		// ************
        if(interpreterContext.getCube() instanceof DMRCubeForPreciseLoading){
            
            TreeSet<Cell> retCells = new TreeSet<Cell>();
            Block retBlock = new Block(interpreterContext, retCells);
            
            Set contextSet = interpreterContext.getContextSet();
            
            // Only the first level is used on this path, so levels must hold at least one entry.
            // Its full member list becomes the tuple list of the returned set.
            List<IMember> levelMembers = levels.get(0).getMembers( );
            Set returnSet = new Set(Tuple.createTupleList( levelMembers.toArray(new IMember[ levelMembers.size() ] ) ));
            
            
            // Each context tuple ordinal gets one cell carrying the same set, so a context of 3
            // tuples yields cells at ordinals 0, 1 and 2. An empty context still gets a single
            // cell at ordinal 0.
            if (contextSet.isEmpty()){
                retCells.add(new Cell(returnSet, 0L, false));
            }
            else{
                for (long ordinal = 0; ordinal < contextSet.size(); ordinal++){
                    retCells.add(new Cell(returnSet, ordinal, false));             
                }
            }
            return retBlock;
        }
        
		
		try {
			// get Pushdown Manager
			PushdownManager pushdownManager = 
				PushdownManager.initializePushdownManager(interpreterContext, true);
			if (pushdownManager==null) {
			    // The message arguments are the function name, the query, then each level's name,
			    // so two levels give an array of four.
			    String[] arg = new String[levels.size()+2];
	            arg[0] = getName();
	            arg[1] = customSetXquery;
	            for(int i=0; i < levels.size(); i++) {
	            	arg[2+i] = levels.get(i).getName();
	            }
				throw new MDXEngineException("X01433", arg);
			}	
			
			
			// The unescaped, quote-stripped query is what reaches the pushdown; the flag string
			// and levels are passed through unchanged.
			Block retBlock = pushdownManager.executePushdown(
					customSetXquery, 
					injectContextFlagString, 
					levels, 
					interpreterContext, 
					false);

			return retBlock;
		} catch (Exception e) {
			// Exceptions from initialization or executePushdown are rewrapped with the same
			// argument layout and the cause attached.
			String[] arg = new String[levels.size()+2];
            arg[0] = getName();
            arg[1] = customSetXquery;
            for(int i=0; i < levels.size(); i++) {
            	arg[2+i] = levels.get(i).getName();
            }
            throw new MDXEngineException("X01433", e, arg);
		} 

	}

}
