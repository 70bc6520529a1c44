/*
 * Builds a year-to-date style set for each member in the input. The member comes from the first
 * argument, cast to a member. With no argument, it comes from the current members of the cube's
 * time dimension. A level is found in that member's dimension by the type string from
 * getLevelType. Then each tuple of the member block gets its own periodsToDate set, and the sets
 * are gathered into the result block.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * Implementation of the Ytd MDX Mdx Function. The function returns a set of members starting at the first member
 * of the year and ending with the given member.
 */
public class Ytd extends PeriodsToDate {

        /** The name of the function: "Ytd". */
        private static final String YTD_FUNCTION_NAME = "Ytd";

        /**
         * @see Function#getName()
         */
        @Override
        public String getName() {
        	return YTD_FUNCTION_NAME;
        }

        /**
         * Returns the type of the year level.
         */
        public String getLevelType() {
        	// execute uses this string to pick the level, so a subclass that overrides it changes
        	// the level used for every tuple.
        	return "Year";
        }

	/**
	 * @see Function#execute(Object, ParameterFetcher)
	 */
	@Override
	public Object execute(final Object subject,
	                      final ParameterFetcher parameterFetcher) throws InterpreterException {

		final InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block memberParamB = null;
		int paramCount = parameterFetcher.getParameterCount();
		if (paramCount > 0) {
			memberParamB = (Block) parameterFetcher.getParameter(0);
			memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext, getName());
		} else {
			// Without an argument, a block over the cube's time dimension is built and its current
			// members are requested.
			final ICube cube = interpreterContext.getCube();
			final Dimension timeDimension = (Dimension)super.getTimeDimension(cube);
			memberParamB = new Block(interpreterContext, timeDimension);
			memberParamB.getCurrentMembers();
		}

		String levelType = getLevelType();

		// get the Year level
		IDimension memberDim = ((IMember)memberParamB.first()).getDimension();
		// The level is looked up once, from the first member's dimension only, and is reused for
		// every tuple below.
		Level year = (Level)super.findLevelWithType((Dimension)memberDim, levelType);

		// whether operations are forced on ragged time hierarchies
		IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
		// This stays false when there is no data source or the capability is missing, and the
		// check is case-sensitive, so only the exact string "true" turns it on.
		boolean forceOperationOnRaggedUnbalanced = false;
		if(dataSource != null) {
			forceOperationOnRaggedUnbalanced = dataSource.getCapabilities()
			    .getStringValue("engine.forceOperationsOnRaggedTimeHierarchies", "false").equals("true");
		}

		Block[] wrkBlocks = new Block[] { memberParamB };
		Block block = new Block(interpreterContext, wrkBlocks);
		BlockIterator blockIter = new BlockIterator(wrkBlocks);

		// Each tuple adds one set against the iterator's current position, and removeInvalidTuples
		// then prunes the finished block.
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			IMember member = (IMember)blockObj[0];
			Set periodsToDateSet = super.periodsToDate(year, member, forceOperationOnRaggedUnbalanced);

			block.add(blockIter, periodsToDateSet);
		}
		block.removeInvalidTuples();
		return block;

	}
}
