package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

/**
 * This class implements the <code>Set|Tuple.Item(index)</code> function.
 * The subject may be a set, a tuple or a member.
 */
public class Item implements Function {
	private final static String ITEM_FUNCTION_NAME = "Item";

	/********************************************************************************************************************************************
	 * Function Metadata
	 ********************************************************************************************************************************************/

	@Override
	public Class<?> getSubjectType() {
		// We will determine the type of the subject from the actual
		// incoming parameter
		return Set.class;
	}

	@Override
	public Class<?>[][] getArguments() {
		// Declared argument types are a number or a string, yet item() also accepts Integer, Value
		// and null at runtime.
		return new Class<?>[][] { { Double.class }, { String.class } };
	}

	@Override
	public int getMaxNumberOfArguments() {
		// The limit reported here is not the real one; execute rejects more than one parameter.
		return Integer.MAX_VALUE;
	}

	@Override
	public Class<?> getReturnType() {
		return IMember.class;
	}

	@Override
	public String getName() {
		return ITEM_FUNCTION_NAME;
	}

	/********************************************************************************************************************************************
	 * Evaluation
	 ********************************************************************************************************************************************/

	@Override
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
		if (parameterFetcher.getParameterCount() > 1) {
			// Only one index is allowed even though getMaxNumberOfArguments reports no limit.
			throw new InterpreterException("X01517", new String[] { "1", getName() });
		}
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block subjectBlock = (Block) subject; // it has been checked in Function Manager that it is a block
		Block param0Block = (Block) parameterFetcher.getParameter(0);
		// Parameter values are loaded before the block iterator is built, so every combination of
		// subject and index sees evaluated values.
		param0Block.getValues(interpreterContext);
		Block[] wrkBlocks = { subjectBlock, param0Block };
		// Create the caller block to put the results into
		Block block = new Block(interpreterContext, wrkBlocks);

		// Iterate across each incoming member
		IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			// The result for each row is stored in the same position as its input within the
			// combined block.
			Object itemObj = item(interpreterContext, blockObj[0], blockObj[1]);
			block.add(blockIter, itemObj);
		}
		return block;
	}

	/********************************************************************************************************************************************
	 * Method
	 ********************************************************************************************************************************************/

	/**
	 * Method for the items(index)
	 * The function returns an Object (tuple or member) being an element from the set/tuple provided.
	 * 
	 * @param interpreterContext
	 *            the interpreter context
	 * @param subject
	 *            the subject can be a set, tuple or member
	 * @param param0
	 *            the index at which the object is returned from set/tuple/member
	 * 
	 * @return Object the object from the set/tuple
	 * 
	 * @throws InterpreterException
	 */
	private Object item(InterpreterContext interpreterContext, Object subject, Object param0) throws InterpreterException {
		// Any index type not listed below throws, so the -1 start value never reaches the lookup.
		int index = -1;
		if (param0 == null || param0 instanceof NullObject) {
			// A missing or null index is read as the first item.
			index = 0;
		} else if (param0 instanceof Double) {
			// Fractional indexes truncate toward zero, so 1.9 selects item 1 and -0.5 selects item
			// 0.
			index = ((Double) param0).intValue();
		} else if (param0 instanceof Integer) {
			index = ((Integer) param0).intValue();
		} else if (param0 instanceof Value) {
			Value v = (Value) param0;
			if (v.isNull()) {
				index = 0; // Item(Null, xxx) means return first occurrence
			} else {
				index = v.getInteger();
			}
		} else {
			throw new InterpreterException("X01490", new String[] { param0.getClass().getSimpleName(), getName(),
					"CMP_TYPENUMERIC" });
		}

		if (subject instanceof Set) {
			Set set = (Set) subject;
			if (index >= 0 && index < set.size()) {
				return set.getTuple(index);
			} else if (index == 0 && set.isEmpty()) {
				return null;
			} else {
				IHierarchy[] setHiers = set.getHierarchies();
				// Any other index outside the set yields a tuple of null members, one for each
				// hierarchy of the set, so its shape still matches the set.
				IMember[] tupleMembers = new NullMember[setHiers.length];
				for (int i = 0; i < setHiers.length; ++i) {
					tupleMembers[i] = NullMember.getNullMember(setHiers[i]);
				}
				return new Tuple(tupleMembers);
			}
		} else if (subject instanceof Tuple) {
			Tuple tuple = (Tuple) subject;
			if (index >= 0 && index < tuple.size()) {
				return ((Tuple) subject).getMember(index);
			} else {
				// Out of range for a tuple gives plain null, unlike a set, which gives a null
				// tuple.
				return null;
			}
		} else if (subject instanceof IMember) {
			IMember member = (IMember) subject;
			// A lone member behaves like a one-item collection: only index 0 returns it.
			if (index == 0) {
				return member;
			} else {
				return null;
			}
		} else if (null == subject) {
			return null;
		} else {
			throw new InterpreterException("X01434", new String[] { subject.getClass().toString(), "Member, Set, Tuple, ..." });
		}
	}
}
