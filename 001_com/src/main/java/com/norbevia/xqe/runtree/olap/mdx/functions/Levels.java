/*
 * Evaluates the Levels function for every row of a subject block, which holds hierarchies or
 * dimensions, paired with a block of level arguments. It returns a block holding one resolved
 * level per row. A dimension is replaced by its default hierarchy. The level is then chosen by
 * zero-based number, by name, or as level 0 when the argument is null. When getName() reports
 * Generations, numbers are one-based instead. Out-of-range numbers, unknown names and unsupported
 * argument types all raise InterpreterException.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * Implements the Levels function: returns a level of a hierarchy or dimension
 * by index or by name.
 * 
 */
public class Levels implements Function {

	private final static String LEVELS_FUNCTION_NAME = "Levels";
	/**
	 * Message parameter naming the argument types accepted by the numeric and name lookups.
	 */
	private static final String NUMERIC_OR_STRING_STR = "CMP_TYPENUMERIC, CMP_TYPESTRING";

	/********************************************************************************************************************************************
	 * Metadata
	 ********************************************************************************************************************************************/

	@Override
	public Class<?> getSubjectType() {
		// The subject may be a dimension or a hierarchy; it is checked
		// at runtime.
		return Dimension.class;
	}

	/**
	 * Declares only a Double argument, but levels() also accepts Value, String, NullObject and
	 * null arguments at runtime.
	 */
	@Override
	public Class<?>[][] getArguments() {
		return new Class<?>[][] { { Double.class } };
	}

	@Override
	public int getMaxNumberOfArguments() {
		// No arity limit is declared here; execute() enforces the one-argument limit itself.
		return Integer.MAX_VALUE;
	}

	@Override
	public Class<?> getReturnType() {
		return Level.class;
	}

	@Override
	public String getName() {
		return LEVELS_FUNCTION_NAME;
	}

	/********************************************************************************************************************************************
	 * Evaluation
	 ********************************************************************************************************************************************/

	@Override
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
		// More than one argument is rejected before any block is evaluated.
		if (parameterFetcher.getParameterCount() > 1) {
			throw new InterpreterException("X01517", new String[] { "1", getName() });
		}
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block hierarchyParamB = (Block) subject; // it has been checked in Function Manager that it is a block
		Block levelParamB = (Block) parameterFetcher.getParameter(0);
		// Evaluates the level argument's values in the interpreter context before they are paired
		// with the subject rows.
		levelParamB.getValues(interpreterContext);
		Block[] wrkBlocks = { hierarchyParamB, levelParamB };

		// Create the caller block to put the results into
		Block block = new Block(interpreterContext, wrkBlocks);

		// Iterate across each incoming member
		IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
		// Each iteration pairs one subject entry with one level argument, and block.add uses the
		// iterator to place the level at the matching result position.
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			ILevel level = levels(blockObj[0], blockObj[1]);
			block.add(blockIter, level);
		}

		return block;
	}

	/********************************************************************************************************************************************
	 * Methods
	 ********************************************************************************************************************************************/

	/**
	 * Resolve the level of the given hierarchy (or the default hierarchy of
	 * the given dimension) identified by the level parameter.
	 */
	private ILevel levels(Object hierarchyParam, Object levelParam) throws InterpreterException {
		if (hierarchyParam == null) {
			throw new InterpreterException("X01498", new String[] { getName() });
		}
		Hierarchy hierarchy = null;
		// A Hierarchy is used directly; any type other than Hierarchy or Dimension is rejected.
		if (hierarchyParam instanceof Hierarchy) {
			hierarchy = (Hierarchy) hierarchyParam;
		} else if (hierarchyParam instanceof Dimension) {
			hierarchy = (Hierarchy) ((Dimension) hierarchyParam).getDefaultHierarchy();
		} else {
			throw new InterpreterException("X01434", new String[] { getName(), "CMP_TYPEHIERARCHY" });
		}

		// do work
		ILevel result = null;
		// In the Generations numbering, argument 1 means level 0, so 3 on a four-level hierarchy
		// resolves to getLevel(2).
		if (getName().equals("Generations")) {
			if (levelParam instanceof Double) {
				// One-based: the argument 1 maps to level 0. The range is checked as in the Value
				// path.
				double index = ((Double) levelParam).doubleValue() - 1.0d; // subtract 1 because levels start from 0
				// The range test uses the truncated value, so 1.5 gives index 0.5, which passes
				// and selects level 0, while 0.5 gives -0.5 and is rejected.
				if (index < 0 || (int) index >= hierarchy.getLevelCount()) {
					throw new InterpreterException("X01520", new String[] { levelParam + "", hierarchy.getName() }, 4L);
				}
				result = hierarchy.getLevel((int) index);
			} else if (levelParam instanceof Value) {
				Value v = (Value) levelParam;
				if (v.isNull()) {
					throw new InterpreterException("X01490", new String[] { "(null)", getName(), NUMERIC_OR_STRING_STR });
				} else {
					int levelIndex;
					try {
						// A Value that cannot be converted to an integer is reported as a type
						// error rather than a range error.
						levelIndex = ((Value) levelParam).getInteger() - 1; // levels start from 0
					} catch (ValueConversionException vce) {
						throw new InterpreterException("X01490", new String[] { levelParam.toString(), getName(),
								"CMP_TYPENUMERIC" });
					}
					if (levelIndex < 0 || levelIndex >= hierarchy.getLevelCount()) {
						// The message reports the one-based number the caller supplied, not the
						// internal index.
						throw new InterpreterException("X01520", new String[] { (levelIndex + 1) + "", hierarchy.getName() },
								4L); // value greater than the number of levels
					} else {
						result = hierarchy.getLevel(levelIndex);
					}
					result = hierarchy.getLevel(levelIndex);
				}
			} else {
				throw new InterpreterException("X01490", new String[] {
						levelParam == null ? "(null)" : levelParam.getClass().getSimpleName(), getName(),
						NUMERIC_OR_STRING_STR });
			}
		} else {
			if (levelParam instanceof Double) {
				double index = ((Double) levelParam).doubleValue();
				// A fractional index truncates toward zero, so 2.7 selects level 2; negative
				// values fail the index >= 0 test before the cast.
				if (index >= 0 && (int) index < hierarchy.getLevelCount()) {
					result = hierarchy.getLevel((int) index);
				} else {
					throw new InterpreterException("X01520", new String[] { index + "", hierarchy.getName() }, 4L);
				}
				if (null == result) {
					throw new InterpreterException("X01498", new String[] { getName() }, 2L);
				}

			} else if (levelParam instanceof Value) {
				Value v = (Value) levelParam;
				if (v.isNull()) {
					// A null Value selects the first level rather than raising an error.
					result = hierarchy.getLevel(0);
				} else if (v.isNumeric()) {
					// A numeric Value is treated as a zero-based index, as in the Double path.
					int index = v.getInteger();
					if (index < 0 || index >= hierarchy.getLevelCount()) {
						throw new InterpreterException("X01520", new String[] { index + "", hierarchy.getName() }, 4L);
					}
					result = hierarchy.getLevel(index);
				} else {
					// A non-numeric, non-null Value is looked up as a level name.
					String levelString = v.getString();
					result = hierarchy.getLevel(levelString);
					if (result == null) {
						throw new InterpreterException("X01521", new String[] { levelString, hierarchy.getName() }, 4L);
					}
				}
				// Applies to every Value outcome, including the null case, where the hierarchy may
				// report no level 0.
				if (null == result) {
					throw new InterpreterException("X01498", new String[] { getName() }, 2L);
				}
			} else if (levelParam instanceof String) {
				String levelString = (String) levelParam;
				// A plain String argument is always a name lookup, never parsed as a number.
				result = hierarchy.getLevel(levelString);
				if (null == result) {
					throw new InterpreterException("X01521", new String[] { levelString, hierarchy.getName() }, 4L);
				}
			} else {
				// A missing argument, or a NullObject, defaults to the first level; any other
				// object type is rejected.
				if (levelParam == null || levelParam instanceof NullObject) {
					result = hierarchy.getLevel(0);
				} else {
					throw new InterpreterException("X01490", new String[] { levelParam.getClass().getSimpleName(),
							getName(), NUMERIC_OR_STRING_STR });
				}
			}
		}
		return result;
	}
}
