package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.ArrayList;

/**
 * Constructs a new set by drilling down the members of the specified level
 * (or the lowest level of the set) and keeping the top N drilled members.
 * 
 * DrillDownLevelTop( set , Count , ?Level_Expression? , ?Numeric_Expression? )
 */
public class DrillDownLevelTop implements Function {

    private static final String DRILL_DOWN_LEVEL_TOP = "DrillDownLevelTop";
    private static final int NUMBER_3 = 3;

    @Override
    public String getName() {
        return DRILL_DOWN_LEVEL_TOP;
    }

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
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block setParamB = (Block)parameterFetcher.getParameter(0);
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext, getName());

        Block countParamB = (Block)parameterFetcher.getParameter(1);
        
        if (countParamB == null) {
            throw new InterpreterException("X01490", new String[] { "NULL", getName(), "CMP_TYPENUMERIC" });
        } 
        
        // Evaluate the count values up front.
        countParamB.getValues(interpreterContext);

        // for optional params, set up empty blocks so that the left
        // and right blocks will line up correctly inside block loop.
        Block levelParamB = null;
        
        int paramCount = parameterFetcher.getParameterCount();
            
        // A null level argument is replaced by a block holding null so the iterator still gets
        // three aligned blocks; the null then means the lowest level of the set.
        if (paramCount > 2){
            levelParamB = (Block)parameterFetcher.getParameter(2); 
            
            if (levelParamB == null) {
                levelParamB = new Block(interpreterContext, (Object) null);
            }
        }
        // Either two or three blocks are iterated together; the level block is included only when
        // a third argument was passed, so blockObj[2] exists only in that case.
        Block[] wrkBlocks = null;

        if (paramCount > 2) {
            wrkBlocks = new Block[] { setParamB, countParamB, levelParamB };
        } else {
            wrkBlocks = new Block[] { setParamB, countParamB };
        }

        Block block = new Block(interpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);

        // Each iteration yields one combination of set, count and optional level; each drilled
        // result is added at the iterator's current position.
        while (blockIter.hasNext()) {
            Object blockObj[] = (Object[])blockIter.next();
            Object drillLevel = null;
            if (paramCount > 2){
                drillLevel = blockObj[2];
            }
            
            Set drilledSet = drillDownLevelTop(parameterFetcher, blockObj[0], blockObj[1], drillLevel);
            block.add(blockIter, drilledSet);
        }
        
        // Remove invalid tuples - NA ones.
        block.removeInvalidTuples();

        return block;
    }
    
    
    /**
     * Validates the parameters of one block entry and drills down the
     * top N members of the given level.
     * 
     * @param parameterFetcher parameter fetcher
     * @param setParam set parameter
     * @param countParam count parameter
     * @param drillLevelParam level parameter
     * 
     * @return set
     * 
     * @throws InterpreterException if any error
     */
    private Set drillDownLevelTop(ParameterFetcher parameterFetcher, Object setParam,
            Object countParam, Object drillLevelParam) throws InterpreterException {

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Set set = (Set)Caster.cast(setParam, Set.class, interpreterContext, getName());
        
        if (set.isEmpty()) {
            return new Set(new Tuple[0]);
        }
        
        // A null, NullObject, Number or Boolean count goes through getDoubleOperand; a null Value
        // gives 0; any other type is rejected as non-numeric.
        double count = 0.0;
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
                count = v.getDouble();
            }
        }

        // For finite doubles this test is never true; only positive infinity passes it.
        if (count > Double.MAX_VALUE) {
            throw new InterpreterException("X01490", new String[] { count + "", getName(), "<= " + Double.MAX_VALUE });
        }

        Level drillLevel = null;
        if (drillLevelParam == null || drillLevelParam == NullObject.instance() 
                || drillLevelParam instanceof Level){
            drillLevel = drillLevelParam instanceof Level ? (Level)drillLevelParam : null;
        } else {
            String paramString = ParameterFetcher.getParameterName(drillLevelParam);
            throw new InterpreterException("X01490", new String[] { paramString, getName(), "CMP_TYPELEVEL" });
        }
        
        // A level from a hierarchy the set does not contain is rejected rather than matching no
        // members.
        if (drillLevel != null && !set.contains(drillLevel.getHierarchy())) { 
            throw new InterpreterException("X01456", new String[] { drillLevel.getHierarchy().getName() }); 
        }

        // The cast truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0; values beyond the
        // int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        Set retSet = rank(set, drillLevel, (int)count, parameterFetcher);
        
        return retSet;
    }

    /**
     * Collects the members of the set at the given level (or the lowest
     * level of the set if none is given) and drills down the top or bottom
     * N of them.
     * 
     * @param set the original set
     * @param level level parameter
     * @param count count parameter
     * @param paramFetcher parameterFetcher
     * 
     * @return set
     * 
     * @throws InterpreterException if any error
     */
    Set rank(Set set, Level level, int count,
            ParameterFetcher paramFetcher) throws InterpreterException {
        IHierarchy drillDownHier;

        if (level != null) {
            drillDownHier = level.getHierarchy();
        } else {
            // With no level given, the lowest level at tuple position 0 is used, and its hierarchy
            // becomes the drill hierarchy.
            level = set.getLowestLevel(0);
            drillDownHier = level.getHierarchy();
        }
        
        ArrayList<IMember> drillDownMembers = new ArrayList<IMember>();
        int drillDownHierIdx = set.getHierarchyIndex(drillDownHier);
        
        // Only members whose level is the same object as the chosen level are collected; members
        // of other levels in that hierarchy are not drilled.
        for (int i = 0; i < set.size(); i++) {
            IMember setMember = set.getTuple(i).getMember(drillDownHierIdx);
            if (setMember.getLevel() == level) {
                drillDownMembers.add(setMember);
            }
        }

        // getName() always returns DRILL_DOWN_LEVEL_TOP here, so drillTop is always true in this
        // class.
        boolean drillTop = getName().equals(DRILL_DOWN_LEVEL_TOP);
        
        int paramCount = paramFetcher.getParameterCount();
        
        // Index of the optional numeric expression parameter, if present.
        int paramIdx = paramCount > NUMBER_3 ? NUMBER_3 : Integer.MAX_VALUE;
            
        Set drillDownSet = new Set(Tuple.createTupleList(drillDownMembers.toArray(new IMember[0])));
        Set retSet =  set.drillDownMemberTopOrBottom(drillDownSet, count, paramFetcher, paramIdx,  
                drillTop, false);
        
        return retSet;
        
    }
}
