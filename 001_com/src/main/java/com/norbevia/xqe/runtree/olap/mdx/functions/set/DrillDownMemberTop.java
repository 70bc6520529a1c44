/*
 * Drills down the members of a first set that a second, single-hierarchy set selects, keeping the
 * top N drilled members, with optional recursion. execute checks that both sets and the count are
 * present, reads the optional RECURSIVE keyword once, then walks each combination of the set, set
 * and count blocks. For each combination drillDownMemberTop checks types, handles empty sets,
 * checks that set2's hierarchy is one of set1's and converts the count. It then delegates the
 * drilling to Set.drillDownMemberTopOrBottom, passing the index of the optional numeric
 * expression. Results are gathered in a new block and NA tuples are removed at the end.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

import java.util.Arrays;
import java.util.HashSet;

/**
 * DrillDownMemberTop drills down the members of set1 that are specified 
 * in set2, keeping the top N drilled members. 
 * 
 * DrillDownMemberTop( set1 , set2 , Count , ?Numeric_Expression? , ?recursive? )
 */
public class DrillDownMemberTop implements Function {

    /**
     * Zero-based position of the optional recursive keyword, the fifth argument; it is read only
     * when more than four arguments are passed.
     */
    private static final int PARAMETER_INDEX_4 = 4;
    /**
     * Zero-based position of the optional numeric expression, the fourth argument, which is handed
     * on to the drill method when present.
     */
    private static final int NUMBER_3 = 3;
    private static final String DRILL_DOWN_MEMBER_TOP = "DrillDownMemberTop";
    /**
     * Expected-type text placed in X01490 errors when either set argument is not a Set.
     */
    private static final String SET_OR_NAMED_SET_STR = "CMP_TYPESET, CMP_TYPENAMEDSET";
    private static final String RECURSIVE_STR = "RECURSIVE";
    private static final String NULL_STR = "NULL";

    @Override
    public Class<?> getSubjectType() {
        return null;
    }

    @Override
    public Class<?>[][] getArguments() {
        return new Class<?>[][] { { Set.class, Double.class } };
    }
    
    @Override
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType() {
        return Set.class;
    }

    @Override
    public String getName() {
        return DRILL_DOWN_MEMBER_TOP;
    }

    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException {

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
    
        Block set1ParamB = (Block)parameterFetcher.getParameter(0);

        Block set2ParamB = (Block)parameterFetcher.getParameter(1);

        // Null blocks for either set are rejected before any iteration; both cases raise the same
        // error text, so it does not say which set was missing.
        if (set1ParamB == null || set2ParamB == null) {
            throw new InterpreterException("X01490", new String[] { NULL_STR, getName(), "CMP_TYPESET" }); 
        }         
        
        Block countParamB = (Block)parameterFetcher.getParameter(2);
        
        if (countParamB == null) {
            throw new InterpreterException("X01490", new String[] { NULL_STR, getName(), "CMP_TYPENUMERIC" });
        } 
        
        // Evaluate the count values up front.
        countParamB.getValues(interpreterContext);

        int paramCount = parameterFetcher.getParameterCount();
        
        // get the optional parameter.
        boolean recurse = false;
        // The keyword is positional and comes after the numeric expression, so it can only be
        // given together with that expression, making five arguments in all.
        if (paramCount > PARAMETER_INDEX_4){
            Block recurseParamB = null;
            Object recurseParam = null;
            // Fetching or evaluating the keyword can fail; the catch rewraps any failure as X01490
            // with the original as cause. Only for an X01405 failure is the offending name taken
            // from the exception arguments; otherwise the name is left empty.
            try{
                recurseParamB = (Block)parameterFetcher.getParameter(PARAMETER_INDEX_4);
                recurseParam = recurseParamB.first(); 
            }catch(Exception e){
                
                String recurseString = "";
                Object args = null;
                if(e instanceof InterpreterException){
                    args = ((InterpreterException)e).getArgs();
                    if(e.getMessage().equals("X01405")){
                        recurseString = ParameterFetcher.getParameterName(args);
                    }
                }
                else if(e instanceof MDXEngineException){
                    args =  ((MDXEngineException)e).getArguments();
                    if(e.getMessage().equals("X01405")){
                        recurseString = ParameterFetcher.getParameterName(args);
                    }
                }               
               
                throw new InterpreterException("X01490", new String[] { recurseString, getName(), RECURSIVE_STR }, e);
            }
            // Only the first value of the block is checked, so the flag is the same for every
            // combination. Any word other than RECURSIVE, ignoring case, is an error, so recurse
            // is true whenever this step completes.
            recurse = recurseParam.toString().equalsIgnoreCase(RECURSIVE_STR);
            
            if (!recurse){
                String recurseString = ParameterFetcher.getParameterName(recurseParam);
                throw new InterpreterException("X01490", new String[]{ recurseString, getName(), RECURSIVE_STR });
            }         
        }

        // The order fixes the row layout read below: index 0 is set1, 1 is set2 and 2 is the
        // count. The keyword and the numeric expression are not iterated here.
        Block[] wrkBlocks = new Block[] {set1ParamB, set2ParamB, countParamB};

        Block block = new Block(interpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            Object blockObj[] = (Object[])blockIter.next();

            Set drilledSet = drillDownMemberTop(parameterFetcher, blockObj[0], 
                    blockObj[1], blockObj[2], recurse);
            
            block.add(blockIter, drilledSet);
        }

        // Remove invalid tuples - NA ones.
        block.removeInvalidTuples();

        return block;
    }
    
    
    /**
     * Validates the parameters of one block entry and drills down the
     * top N members of set1 given by set2.
     * 
     * @param parameterFetcher parameter fetcher
     * @param set1Param the first data parameter, the original set.
     * @param set2Param the second data parameter, selection
     * @param countParam the third data parameter, number
     * @param recurse the boolean recurse
     * 
     * @return drill result set
     * 
     * @throws InterpreterException if any error
     */
    private Set drillDownMemberTop(ParameterFetcher parameterFetcher, Object set1Param, 
            Object set2Param, Object countParam, boolean recurse) throws InterpreterException  {
        
        // These checks run per combination because a block may hold values that are not sets; set1
        // is checked first, so when both are wrong only set1 is reported.
        if (!(set1Param instanceof Set)) {
            String param1Name = ParameterFetcher.getParameterName(set1Param);
            throw new InterpreterException("X01490", new String[] { param1Name, getName(), SET_OR_NAMED_SET_STR });
        } else if (!(set2Param instanceof Set)) {
            String param2Name = ParameterFetcher.getParameterName(set2Param);
            throw new InterpreterException("X01490", new String[] { param2Name, getName(), SET_OR_NAMED_SET_STR });
        }
        
        Set set1 = (Set)set1Param;
        Set set2 = (Set)set2Param;
        
        // An empty set1 yields a new empty set, while an empty set2 selects nothing and returns
        // set1 itself. Both returns come before the count is read, so a bad count is not reported
        // in these cases.
        if (set1.isEmpty()) {
            return new Set(new Tuple[0]);
        }
        
        if (set2.isEmpty()) {
            return set1;
        }
        
        // Only the first tuple is checked: set2 must hold one member per tuple, or X01482 is
        // raised.
        if (set2.getTuple(0L).size() > 1) {
            throw new InterpreterException("X01482", new String[] { getName() });
        }
        
        // we need to make sure that the hierarchy of set2 is a member
        // of the set of hierarchies in set1.
        HashSet<IHierarchy> s1Hierarchies = new HashSet<IHierarchy>();
        IHierarchy[] hiers = set1.getHierarchies();
        s1Hierarchies.addAll(Arrays.asList(hiers));
        
        IHierarchy[] s2Hierarchies = set2.getHierarchies();
        
        // The hierarchy of set2 is taken from its first entry and must be among set1's
        // hierarchies; the error lists set2's hierarchy and set1's hierarchies by name.
        if (!s1Hierarchies.contains(s2Hierarchies[0])) {
            String s2Hierarchy = ParameterFetcher.getParameterName(s2Hierarchies[0]);
            String hiersName = ParameterFetcher.getParameterName(hiers);
            throw new InterpreterException("X01490", new String[] { s2Hierarchy, getName(), hiersName });
        }
        
        double count = 0.0;
        // Null, the interpreter's null object, numbers and booleans go through getDoubleOperand. A
        // null Value counts as 0. A Value that cannot convert to double, or any other type, raises
        // X01490 naming the parameter.
        if (countParam == null || countParam == NullObject.instance() 
                || countParam instanceof Number || countParam instanceof Boolean){
            count = parameterFetcher.getInterpreterContext().getDoubleOperand(countParam);
        } else if (!(countParam instanceof Value)) { 
            String countString = ParameterFetcher.getParameterName(countParam);
            throw new InterpreterException("X01490", new String[] { countString, getName(), "CMP_TYPENUMERIC" });
        } else { //countParam instanceof mdx Value
            Value v = (Value) countParam;
            if (v.isNull()) { 
                count = 0.0;
            } else {
                try {
                    count = v.getDouble();
                } catch (ValueConversionException vce) {
                    String countString = ParameterFetcher.getParameterName(countParam);
                    throw new InterpreterException("X01490", new String[] { countString, getName(), "CMP_TYPENUMERIC" }, vce);
                }
            }
        }

        // Only positive infinity compares greater than Double.MAX_VALUE, so this rejects an
        // infinite count.
        if (count > Double.MAX_VALUE) {
            throw new InterpreterException("X01490", new String[] { count + "", getName(), "<= " + Double.MAX_VALUE });
        }
        
        // getName returns DRILL_DOWN_MEMBER_TOP in this class, so drillTop is true unless getName
        // is overridden.
        boolean drillTop = getName().equals(DRILL_DOWN_MEMBER_TOP);

        int paramCount = parameterFetcher.getParameterCount();
        
        // Index of the optional numeric expression parameter, if present.
        int paramIdx = paramCount > NUMBER_3 ? NUMBER_3 : Integer.MAX_VALUE;
            
        // The int cast truncates toward zero, so a count of 2.9 is passed as 2 and -1.5 as -1.
        // Counts above Integer.MAX_VALUE become Integer.MAX_VALUE, and NaN becomes 0.
        Set retSet = set1.drillDownMemberTopOrBottom(set2, (int)count, parameterFetcher, 
                paramIdx, drillTop, recurse);
        
        return retSet;
    }  
}
