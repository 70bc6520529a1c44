/*
 * Evaluates the MDX OpeningPeriod function: for each pairing of a level and a member, it returns
 * the member's first descendant at that level. execute fills in omitted arguments. With none, it
 * uses the cube's time-dimension current member and the level just below that member's level. With
 * only a level, it uses the current member of that level's hierarchy. With two, it casts both
 * arguments. It then reads the ragged-time-hierarchy capability flag and runs openingPeriod on
 * every combination. openingPeriod takes index 0 only when getName() yields "OpeningPeriod"; any
 * other name takes the last descendant.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;

public class OpeningPeriod extends PeriodFunction {

	/**
	 * The logger records descendant-lookup failures, which are then treated as having no
	 * descendants.
	 */
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	private static final String OPENINGPERIOD_FUNCTION_NAME = "OpeningPeriod";

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
	 */
	public Class<?> getSubjectType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher)throws InterpreterException {

		Block levelParamB = null;
		Block memberParamB = null;

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		int paramCount = parameterFetcher.getParameterCount();

		if (paramCount == 0) {

			// getTimeDimension comes from PeriodFunction and locates the time dimension in the
			// context's cube.
			ICube cube = interpreterContext.getCube();
			Dimension timeDimension = (Dimension) getTimeDimension(cube);
			memberParamB = new Block(interpreterContext,timeDimension);
			// The member block is built over the time dimension and filled from its current
			// members. The loop below reads each entry as an IMember.
			memberParamB.getCurrentMembers();

			Block[] wrkBlocks = new Block[] { memberParamB };
			// The level block is built over the member block so that each derived level lands at
			// the same position as its member.
			levelParamB = new Block(interpreterContext, wrkBlocks);

			BlockIterator blockIter = new BlockIterator(wrkBlocks);
			while (blockIter.hasNext()) {
				Object[] blockObj = (Object[]) blockIter.next();

				IMember member = (IMember)blockObj[0];
				// NullMember positions get no level added.
				if (!(member instanceof NullMember)) {

		  			Level level = (Level) member.getLevel();
		  			// The default level is one below the member's level, except at the bottom
		  			// level, where the member's own level is kept. A member at a level with a
		  			// level beneath it yields that lower level; a bottom-level member yields its
		  			// own level.
		  			if ( ! level.isBottomLevel() ) {
		         		level = (Level)level.getNextLevel();
		  			}

			    	levelParamB.add(blockIter, level);
				}

			} // end while


		} else if (paramCount == 1) {

			levelParamB = (Block) parameterFetcher.getParameter(0);
			levelParamB = Caster.cast(levelParamB, Level.class, interpreterContext, getName());

			// Only the first level in the block chooses the hierarchy whose current members supply
			// the member argument.
			ILevel level = (Level)(levelParamB.first());
			IHierarchy levelHierarchy = level.getHierarchy();

			memberParamB = new Block(interpreterContext, levelHierarchy);
			memberParamB.getCurrentMembers();

		} else if (paramCount == 2) {

			levelParamB = (Block) parameterFetcher.getParameter(0);
			levelParamB = Caster.cast(levelParamB, Level.class, interpreterContext, getName());

			memberParamB = (Block) parameterFetcher.getParameter(1);
			memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext, getName());

		} else {
			// More than two arguments is an error, and the message reports the maximum of 2.
			throw new InterpreterException("X01517", new String[] {"2", getName()});
		}

		// The flag defaults to false when there is no data context, environment or data source.
		// Only the exact string "true" sets it.
		boolean forceOperationOnRaggedUnbalanced = false;
		IDataSource dataSource = null; 
        if (interpreterContext.getXDataContext() != null &&
        	interpreterContext.getXDataContext().getEnvironment() != null) {
			dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
	    }
        if (dataSource != null) {
   			forceOperationOnRaggedUnbalanced = dataSource.getCapabilities().getStringValue("engine.forceOperationsOnRaggedTimeHierarchies", "false").equals("true");
        }

		Block[] wrkBlocks = new Block[] { levelParamB, memberParamB };
		Block block = new Block(interpreterContext, wrkBlocks);

		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			Level level = (Level)blockObj[0];
			IMember member = (IMember)blockObj[1];

			IMember openingPeriodMem = openingPeriod(level, member, forceOperationOnRaggedUnbalanced, interpreterContext);
			block.add(blockIter, openingPeriodMem);

		} // end while

		return block;
	}

	/**
	 * Returns the first descendant of the member at the level, or the last
	 * one when the function is not OpeningPeriod.
	 *
	 * @param levelParam
	 * @param memberParam
	 * @param forceOperationOnRaggedUnbalanced
	 * @param interpreterContext
	 * @return the period member, or a NullMember if there is none
	 * @throws InterpreterException
	 */
	private IMember openingPeriod(Level levelParam, IMember memberParam, boolean forceOperationOnRaggedUnbalanced, InterpreterContext interpreterContext) throws InterpreterException {

		// This check runs before the NullMember test, so a ragged or unbalanced hierarchy raises
		// X01460 even for a NullMember input unless the flag is set.
		boolean mayContainFillers = levelParam.getHierarchy().isRagged() || levelParam.getHierarchy().isUnbalanced();
		if (mayContainFillers && !forceOperationOnRaggedUnbalanced) {
			throw new InterpreterException("X01460", new String[]{getName()});
		}

		if (memberParam instanceof NullMember) {
			return memberParam;
		}

		memberParam = (IMember) MemberOperations.getOriginalCalculatedMember(memberParam);

		IMember resultMember = null;
		ArrayList<IMember> descendants = null;

		// fail if hierarchies differ
		if (levelParam.getHierarchy() != memberParam.getHierarchy()) {

			throw new InterpreterException(
				"X01490",
				new String[] {
					levelParam.getHierarchy().toString(),
					getName(),
					memberParam.getHierarchy().toString()
				}
			);
		}

		try {
			// A lookup failure is logged and treated like an empty result, which leads to a
			// NullMember instead of an exception.
			descendants = MemberOperations.getDescendantsOp((IMemberCubics) memberParam, levelParam, false, interpreterContext);
		} catch (MetadataException e) {
			mErrorLogger.log(e);
			descendants = null;
		}

		// For three descendants at the level, OpeningPeriod returns index 0 and any other name
		// returns index 2. A null or empty list yields a NullMember of the resolved member.
		if (descendants != null && descendants.size() > 0) {

            int descendantIdx;
            if(this.getName() == "OpeningPeriod"){
                descendantIdx = 0;//gets the first member of the level
            }else{  //ClosingPeriod
                descendantIdx = descendants.size()-1; //gets the last member of the level
            }
            resultMember = descendants.get(descendantIdx);
		} else {
			resultMember = NullMember.getNullMember(memberParam);
		}

		return resultMember;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return OPENINGPERIOD_FUNCTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
	 */
	public Class<?> getReturnType() {
		return IMember.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		// Three accepted signatures: a level only, a level with a member, or no arguments.
		return new Class[][] { { Level.class }, { Level.class, IMember.class }, {} };
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
	 */
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}
}
