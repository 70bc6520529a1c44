package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class LastPeriods.
 * 
 */
public class LastPeriods implements Function {

	/** The Constant LASTPERIODS_FUNCTION_NAME. */
	private static final String LASTPERIODS_FUNCTION_NAME = "LastPeriods";

	//
	// PUBLIC METHODS
	//

	/**
	 * Gets the subject type.
	 * 
	 * @return the subject type
	 */
	public Class<?> getSubjectType() {
		return null;
	}

	/**
	 * Gets the arguments.
	 * 
	 * @return the arguments
	 */
	public Class<?>[][] getArguments() {
		return (new Class[][] { { Double.class }, { Double.class, IMember.class } });
	}

	/**
	 * Gets the max number of arguments.
	 * 
	 * @return the max number of arguments
	 */
	public int getMaxNumberOfArguments() {
		return (Integer.MAX_VALUE);
	}

	/**
	 * Gets the return type.
	 * 
	 * @return the return type
	 */
	public Class<?> getReturnType() {
		return (Set.class);
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return (LASTPERIODS_FUNCTION_NAME);
	}

	/**
	 * Execute.
	 * 
	 * @param subject
	 *            the subject
	 * @param the_parameters
	 *            the the_parameters
	 * @return the object
	 * @throws InterpreterException
	 *             the interpreter exception
	 */
	public Object execute(Object subject, ParameterFetcher the_parameters) throws InterpreterException {
		// Evaluates LastPeriods(count[, member]) once per combination of the index and member
		// values, collecting one set per combination into the returned block.
		InterpreterContext ic = the_parameters.getInterpreterContext();

		// get index parameter and convert a number to integer
		Block indexParamB = (Block) (the_parameters.getParameter(0));
		indexParamB.getValues(ic);
		// Index values may arrive as doubles; casting to int here lets lastPeriods receive Integer
		// values, while Value inputs are still clamped there.
		indexParamB = Caster.castToInt(indexParamB, ic);
		Block memberParamB = null;

		// get member parameter
		int paramCount = the_parameters.getParameterCount();
		if (paramCount > 1) {
			memberParamB = (Block) (the_parameters.getParameter(1));
			memberParamB = Caster.cast(memberParamB, IMember.class, ic, getName());

		}

		// if no member expression is passed, we have an implicit time
		// dimension reference, so construct an equivalent block
		else {
			// With only the index argument, the members come from the current members of the
			// cube's time dimension, so the cube must have one the lookup below can find.
			ICube cube = ic.getCube();
			Dimension timeDimension = getTimeDimension(cube);
			memberParamB = new Block(ic, timeDimension);
			memberParamB.getCurrentMembers();

		}

		// If the current member's hierarchy is ragged or unbalanced, throw an
		// exception unless the data source forces operations on such
		// time hierarchies.
		IMember firstMember = (IMember) memberParamB.first();
		if (firstMember != null) {
			boolean mayContainFillers = firstMember.getHierarchy().isRagged()
					|| firstMember.getHierarchy().isUnbalanced();
			IDataSource dataSource = null;
			if (ic.getXDataContext() != null && ic.getXDataContext().getEnvironment() != null) {
				dataSource = ic.getXDataContext().getEnvironment().getDataSource();
			}
			boolean forceOperationOnRaggedUnbalanced = false;
			if (dataSource != null) {
				// The capability must be exactly the string "true"; any other value, or a missing
				// data source, keeps the check enforced.
				forceOperationOnRaggedUnbalanced = dataSource.getCapabilities()
						.getStringValue("engine.forceOperationsOnRaggedTimeHierarchies", "false").equals("true");
			}
			if (mayContainFillers && !forceOperationOnRaggedUnbalanced) {
				throw new InterpreterException("X01460", new String[] { getName() });
			}
		}

		Block[] wrkBlocks = new Block[] { indexParamB, memberParamB };
		Block block = new Block(ic, wrkBlocks);
		IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
		Object blockObj[];
		while (blockIter.hasNext()) {
			blockObj = (Object[]) blockIter.next();
			Set lastPeriodsSet = lastPeriods(blockObj[0], (IMember) blockObj[1], ic);
			block.add(blockIter, lastPeriodsSet);
		}

		// Tuples marked invalid while building are dropped before the block is returned.
		block.removeInvalidTuples();

		return (block);
	}

	//
	// PRIVATE METHODS
	//

	/**
	 * Last periods.
	 * 
	 * @param indexParam
	 *            the number of periods
	 * @param member
	 *            the member to start from
	 * @param ic
	 *            the interpreter context
	 * @return the set
	 * @throws InterpreterException
	 *             the interpreter exception
	 */
	private Set lastPeriods(Object indexParam, IMember member, InterpreterContext ic) throws InterpreterException {

		// Navigation starts from the original member behind a calculated one, and only extended
		// calculated members let filler members be stepped over.
		member = (IMember) MemberOperations.getOriginalCalculatedMember(member);

		boolean includeFillerMembers = false;
		if (member != null && member.isExtendedCalculatedMember()) {
			includeFillerMembers = true;
		}

		int index = 0;
		if (indexParam instanceof Integer)
			index = ((Integer) indexParam).intValue();
		else if (indexParam instanceof Value) {
			Value v = (Value) indexParam;
			if (!v.isNull()) {
				double d = v.getDouble();
				// Doubles beyond the int range are clamped rather than narrowed, so 1e12 becomes
				// Integer.MAX_VALUE and -1e12 becomes Integer.MIN_VALUE; a null Value leaves the
				// index at 0, giving an empty set.
				if (d > (double) Integer.MAX_VALUE)
					index = Integer.MAX_VALUE;
				else if (d < (double) Integer.MIN_VALUE)
					index = Integer.MIN_VALUE;
				else
					index = v.getInteger();
			}
		}

		boolean lag = true;
		if (index < 0) {
			lag = false;
			// Negating Integer.MIN_VALUE would overflow back to itself, so it maps to
			// Integer.MAX_VALUE; for example -3 becomes 3 steps forward.
			if (index == Integer.MIN_VALUE)
				index = Integer.MAX_VALUE;
			else
				index = -index;
		}

		ArrayList<IMember> al = new ArrayList<IMember>();
		// The loop stops early at the start or end of the level when navigation yields null or a
		// NullMember, so a large count returns only the members that exist.
		for (int i = 0; member != null && !(member instanceof NullMember) && i < index; i++) {
			al.add(member);
			try {
				if (lag) {
					member = MemberOperations.getPreviousMemberOp(member, includeFillerMembers, ic);
				} else {
					member = MemberOperations.getNextMemberOp(member, includeFillerMembers, ic);
				}
			} catch (MetadataException e) {
				throw new InterpreterException("X01427", new String[] { "NULL: " + e.toString() }, e);
			}
		}

		// Backward collection is reversed so the set is in time order, e.g. count 3 from Mar
		// yields Jan, Feb, Mar.
		if (lag)
			Collections.reverse(al);
		Set result = new Set(Tuple.createTupleList(al.toArray(new IMember[0])));
		return (result);

	}

	/**
	 * Gets the time dimension.
	 * 
	 * @param c
	 *            the cube
	 * @return the time dimension
	 */
	protected Dimension getTimeDimension(ICube c) {
		Dimension result = null;
		@SuppressWarnings("unchecked")
		List<IDimension> dimensionList = c.getDimensions();
		Dimension[] dims = dimensionList.toArray(new Dimension[]{});
		// The first dimension flagged as time, or whose name starts with "Time", wins; if none
		// matches, null is returned after logging.
		for (int i = 0; i < dims.length && result == null; i++) {
			Dimension dim = dims[i];
			if (dim.isTimeDimension() || dim.getName().indexOf("Time") == 0) {
				result = dim;
			}
		}

		if (result == null) {
			XQEDebugLog.out.println(" Error getting time dimension of cube " + c.getName());
		}
		return result;
	}

}
