/*
 * Drills each set in the first argument up, either to an explicitly given level or, when only the
 * set is passed, through the no-argument Set.drillUpLevel. execute casts the first argument to a
 * set block, fetches the optional level block, then walks each combination of the set and level
 * blocks, checking on each row that the level value is a Level before drilling. The drilled sets
 * are collected in a new block, from which NA tuples are removed.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

public class DrillUpLevel implements Function {

    private static final String DRILL_UP_LEVEL_FUNCTION_NAME = "DrillUpLevel";

    @Override
    public Class<?> getSubjectType() {
        return null;
    }

    @Override
    public Class<?>[][] getArguments() {
        // Two argument shapes are accepted: a set alone, or a set followed by a level.
        return new Class<?>[][] { { Set.class }, { Set.class, Level.class } };
    }

    /**
     * @return Integer.MAX_VALUE
     */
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
        return DRILL_UP_LEVEL_FUNCTION_NAME;
    }

    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block setB = (Block)parameterFetcher.getParameter(0);
        setB = Caster.cast(setB, Set.class, interpreterContext);

        int paramCount = parameterFetcher.getParameterCount();

        Block levelB = null;
        if (paramCount > 1) {
            // A failure while fetching the level argument is rewrapped as X01490 with the original
            // as cause; the parameter name is taken from the exception arguments only for an
            // X01405 failure.
            try {
                levelB = (Block)parameterFetcher.getParameter(1);
            } catch (Exception e) {
                String paramString = "";
                Object args = null;
                if (e instanceof InterpreterException) {
                    if (e.getMessage().equals("X01405")) {
                        args = ((InterpreterException)e).getArgs();
                    }
                }
                else if (e instanceof MDXEngineException) {
                    if (e.getMessage().equals("X01405")) {
                        args = ((MDXEngineException)e).getArguments();
                    }
                }
                
                paramString = ParameterFetcher.getParameterName(args);
                
                throw new InterpreterException("X01490", new String[] { paramString, getName(), "CMP_TYPELEVEL" }, e);
            }
        }
        
        Block[] wrkBlocks = null;

        // Exactly one argument leaves the level out of the iteration, so each row holds just the
        // set; otherwise row index 1 is the level.
        if (paramCount == 1) {
            wrkBlocks = new Block[] { setB };
        } else {
            wrkBlocks = new Block[] { setB, levelB };
        }

        Block block = new Block(interpreterContext, wrkBlocks);

        BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            Object blockObj[] = (Object[])blockIter.next();

            Set set = (Set)blockObj[0];
            Set drilledSet = null;

            // This uses the argument count, not the row contents, to choose between the two drill
            // methods, so it agrees with how wrkBlocks was built.
            if (paramCount > 1) {

                Object levelParam = blockObj[1];

                // Checked per row because the level block can hold values that are not levels; the
                // first such value stops the whole call with X01490.
                if (!(levelParam instanceof Level)) {
                    String paramString = ParameterFetcher.getParameterName(levelParam);
                    throw new InterpreterException("X01490", new String[] { paramString, getName(), "CMP_TYPELEVEL" });
                }

                Level drillLevel = (Level)levelParam;

                drilledSet = set.drillUpLevel(drillLevel);
            } else {
                drilledSet = set.drillUpLevel();
            }
            block.add(blockIter, drilledSet);
        }
        
        // Remove invalid tuples - NA ones.
        block.removeInvalidTuples();

        return block;
    }

}
