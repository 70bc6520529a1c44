package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.CacheableFunction;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ErrorCell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext.PrimingInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.FilterPushdownUtility;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Filter function library.
 */
public class Filter extends CacheableFunction {
	/**
	 * The name of the Filter function.
	 */
	public static final String FILTER_FUNCTION_NAME = "Filter";

	/**
	 * Methods
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType
	 * ()
	 */
	public Class<?> getSubjectType() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		return new Class<?>[][] { { Set.class, Set.class } };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#
	 * getMaxNumberOfArguments()
	 */
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType
	 * ()
	 */
	public Class<?> getReturnType() {
		return Set.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return FILTER_FUNCTION_NAME;
	}
	
	private Object getConditionObject(InterpreterContext interpreterContext, Object obj)
	{
		Provider p = interpreterContext.getProvider();
        // With the precise loading provider every condition is treated as true, so Filter keeps
        // the whole input set.
        if (p instanceof DMRProviderForPreciseLoading)
        {
            return BooleanValue.TRUE;
        }
		return obj;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.CacheableFunction#
	 * executeImpl (java.lang.Object,
	 * com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 * 
	 * The filter operates with the first parameter as the set, and the second
	 * parameter as the search condition. However, there are a number of cases
	 * that we might get for the search condition as it is generated as part of
	 * the virtual expansion of the Filter function call.
	 * 
	 * Error/null type results and set type (converted to their value) would all
	 * be expected to return an empty set with the following case requiring no
	 * tuple iteration:
	 * 
	 * - The set is empty or the tuples in the set overall return null.
	 * 
	 * However, if we have a condition that is a boolean, or can be converted to
	 * a boolean, we can perform a pure filter operation. When we are not dense
	 * iterating, we will generally get a non-default value of boolean, and when
	 * we are dense iterating, we will get a various set of singletons.
	 * 
	 * It is also possible that the condition will be equivalent to a case
	 * statement. In this case, we could receive a wide variety of objects. In
	 * this case we may not be able to iterate to the proper values, but we will
	 * have the full set in the parameter default value. In this case we will
	 * receive empty and null values from the parameter to indicate that we must
	 * intersect with additional sets that may be added on. Due to the fact that
	 * we are not iterating, we will receive only default values.
	 * 
	 * If the parameter is a numeric type, we will interpret that to mean non
	 * zero is true.
	 * 
	 * If the parameter is a string, we will interpret the string to be equal to
	 * "true" regardless of case. (This is an extension to MDX which allows
	 * constant strings to represent conditions, but will never have values that
	 * aren't directly text constants.)
	 */
	public Object executeImpl(Object subject, ParameterFetcher parameterFetcher)
			throws InterpreterException {
		InterpreterContext interpreterContext = parameterFetcher
				.getInterpreterContext();

		Block setParamB = (Block) parameterFetcher.getParameter(0);
		setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

		// v5 pushdown for compatablity block group
		FilterPushdownUtility.configurePushdown(interpreterContext);
		// We do not want to add to sets.
		Block searchCondParamB = new Block(interpreterContext, setParamB,
				parameterFetcher, 1, true, false, setParamB.isConstant());

		Block[] childBlocks = { setParamB, searchCondParamB };

		Block retBlock = new Block(interpreterContext, childBlocks, setParamB,
				searchCondParamB);
		// If we are in priming mode, we just want to ask for our blocks and
		// return
		// the result.
		if (interpreterContext.inPrimingPhase()
				&& (interpreterContext.getPrimingInfo().getPrimingMode() == PrimingInfo.PRIME_WRONG_MEMBERS)) {
			retBlock.setDefaultValue(new Set(new Tuple[0]));

			// Turn off V5 pushdown after used filter function
			PushdownManager.resetPushdownContext(interpreterContext);

			// We need to eliminate invalid tuples in
			// order to make
			// sure we do not return ranges over things that should not be
			// iterated over.
			retBlock.removeInvalidTuples();

			return retBlock;
		}

		// Iterate sparsely unless the search condition default is the
		// constant true.
		boolean useSparseIteration = true;
		Object searchCondDefaultValue = searchCondParamB.getDefaultValue();
		// A constant TRUE condition keeps every tuple, so dense iteration is used; any other
		// default iterates sparsely.
		if (searchCondDefaultValue != null
				&& searchCondDefaultValue instanceof BooleanValue
				&& BooleanValue.TRUE.equals(searchCondDefaultValue)) {
			useSparseIteration = false;
		}

		BlockIterator blockIter = new BlockIterator(childBlocks,
				useSparseIteration);

		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			Set setParam = (Set) blockObj[0];
			// A null set at this position contributes nothing and is added as an empty result.
			if (setParam == null) {
				retBlock.add(blockIter, new Set(new Tuple[0]));
				continue;
			}
			Object searchCondParam = blockObj[1];

			// Get the resulting searchCondition object for filter.
			searchCondParam = getConditionObject(interpreterContext, searchCondParam);

			retBlock.add(blockIter, filter(setParam, searchCondParam));
		}

		if (retBlock.hasEmptyCells()) {
			// The default value is only computed when some cells were not filled by iteration.
			if (setParamB.isConstant()
					&& searchCondParamB.getDefaultValue() != null) {
				// We didn't do any iteration, but we have the second parameter
				// as a TreeSet,
				// so we can use this for filtering out the first set.
				// We know the first set does not have nulls because the default
				// value of the second
				// one is a TreeSet, and it iterates up to the non-default
				// values.
				retBlock.setDefaultValue(filter((Set) setParamB
						.first(), getConditionObject(interpreterContext, searchCondParamB
								.getDefaultValue())));
			} else {
				// We can handle the searchCondParamB here as a boolean case or
				// we were iterating
				// over the set param, in which case the set caster would
				// convert to the default value.
				// We know the first set does not have nulls because the block
				// iterator
				// would have cut it out when the blocks were being built.
				if (setParamB.getDefaultValue() != null
						&& searchCondParamB.getDefaultValue() != null) {
					retBlock.setDefaultValue(filter((Set) setParamB
							.getDefaultValue(), getConditionObject(interpreterContext, searchCondParamB
							.getDefaultValue())));
				} else {
					// If we couldn't resolve the searchParamCondition to
					// boolean at this point,
					// it won't ever be converted to it.
					retBlock.setDefaultValue(new Set(new Tuple[0]));
				}
			}
		}

		// Turn off V5 pushdown after used filter function
		PushdownManager.resetPushdownContext(interpreterContext);

		// We need to eliminate invalid tuples in
		// order to make
		// sure we do not return ranges over things that should not be
		// iterated over.
		retBlock.removeInvalidTuples();

		// Pushdown must be reset and invalid tuples removed before every return path, so the order
		// here matches the priming branch.
		return retBlock;
	}

	/**
	 * Perform Filter function.
	 * 
	 * @param inputSet
	 *            the input set.
	 * @param searchCondition
	 *            the search condition.
	 * @return the resulting set.
	 */
	private Set filter(Set inputSet, Object searchCondition) {
		// Filter calls the evaluate function, which eventually results
		// in a Caster call. The caster will strip out non-ordinals from
		// the set of things to be evaluated, and then evaluate these to
		// null if there was no initial ordinal. It is possible to have
		// hundreds of thousands of singletons in the sets that we are
		// dealing with.
		Set set = inputSet.removeNullMembers();

		// If this is not an empty set and now it is, we want to return the
		// non empty set as part of the compatible case in which we are
		// expecting to include the empty sets. In general this will be a
		// singleton such as Filter({(),(1,1)},[100]>50)
		if (set.isEmpty() && !inputSet.isEmpty()) {
			return inputSet;
		}

		// Now we can check for an empty set or an empty search condition, or a
		// search condition
		// that does not represent a boolean.
		if (set.isEmpty() || (searchCondition == null)) {
			return new Set(new Tuple[0]);
		}

		// Pick off all non treeset argument types here.
		if ((searchCondition instanceof TreeSet) == false) {
			// The "get.." methods in the Cell return a null or exception if the
			// get
			// method doesn't match. The TupleListFilter sub-system doesn't
			// perform a
			// get of an unknown datatype, so we place unknown non-null values
			// and the few known types here, and then return the set if that
			// parameter
			// evaluates to true, or an empty set (0 rows) if not.
			if (searchCondition instanceof Boolean) {
				if (((Boolean) searchCondition).booleanValue()) {
					return inputSet;
				}
			} else if (searchCondition instanceof BooleanValue) {
				BooleanValue searchConditionValue = (BooleanValue) searchCondition;
				if (searchConditionValue.getBoolean()) {
					return inputSet;
				}
			}

			// Default return and the case to resolve the instance of Error to
			// empty set.
			return new Set(new Tuple[0]);
		}

		@SuppressWarnings("unchecked")
		TreeSet<Cell> searchConditionValues = (TreeSet) searchCondition;

		TupleListFilter filter = null;
		// The filter is sized from the set without nulls, and ordinals index into that set;
		// ordinals missing from the condition stay false.
		filter = new TupleListFilter(set.size());

		Iterator<Cell> searchCondIter = searchConditionValues.iterator();

		while (searchCondIter.hasNext()) {
			Cell c = searchCondIter.next();
			long tupleOrdinal = c.getOrdinal();
			boolean searchCondValue = false;

			// If the parameter was an Error, we want to return false, as
			// isEmbeddedNull would return true, but it would not give
			// us a valid search condition value of true or false. Things
			// will remain false in the filter set.
			if (ErrorCell.isErrorCell(c.getObjectValue())) {
				// Error cells count as false, checked before the type tests so that an error never
				// reaches a get method.
				searchCondValue = false;
			} else if (c.isBoolean()) {
				// If this is an unknown, non-null value, then getBoolean would
				// have
				// returned false, so we're still ok.
				searchCondValue = c.getBooleanValue();
			} else if (c.isNumeric()) {
				// MDX would expect that non-zero is true for a numeric.
				searchCondValue = c.getNumericValue() != 0;
			} else if (c.isString()) {
				// If the string is a constant equal to "true" then true value.
				// Else, it is false, but we don't have to set it.
				searchCondValue = c.getStringValue().equalsIgnoreCase("true");
			} 
			else if (c.getObjectValue() instanceof Value){
				searchCondValue = c.getBooleanValue();
			}

			// Record the evaluated condition for this tuple ordinal.
			filter.set((int) tupleOrdinal, searchCondValue);
		}

		Set outputSet = set.getFilteredSet(filter);

		return outputSet;
	}
}
