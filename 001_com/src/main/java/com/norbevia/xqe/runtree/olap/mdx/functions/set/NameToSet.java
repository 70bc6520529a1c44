package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;

/**
 * The Class NameToSet.
 */
public class NameToSet implements Function {

	/** The Constant NAMETOSET_FUNCTION_NAME. */
	private static final String NAMETOSET_FUNCTION_NAME = "NameToSet";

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
		return (new Class[][] { { String.class } });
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
		return (NAMETOSET_FUNCTION_NAME);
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
		// Looks up one member per name value; unknown names give an empty set instead of an error.
		InterpreterContext ic = the_parameters.getInterpreterContext();
		Block stringParamB = (Block) (the_parameters.getParameter(0));
		stringParamB.cast(String.class);
		Block[] wrkBlocks = new Block[] { stringParamB };
		Block block = new Block(ic, wrkBlocks);
		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		Object blockObj[];
		Set set;
		while (blockIter.hasNext()) {
			blockObj = (Object[]) blockIter.next();
			set = nameToSet(blockObj[0], the_parameters);
			block.add(blockIter, set);
		}

		block.removeInvalidTuples();
		return (block);
	}

	//
	// PRIVATE METHODS
	//

	/**
	 * Name to set.
	 * 
	 * @param memberNameObject
	 *            the member name, as a Value or a String
	 * @param the_parameters
	 *            the the_parameters
	 * @return the set
	 */
	private Set nameToSet(Object memberNameObject, ParameterFetcher the_parameters) {
		Set result = null;
		ICube cube = the_parameters.getInterpreterContext().getCube();

		String memberName;
		if (memberNameObject instanceof Value) {
			// Names may arrive wrapped in a Value or as plain Strings, so both forms are accepted.
			memberName = ((Value) memberNameObject).getString();
		} else {
			memberName = (String) memberNameObject;
		}

		// The cube is cast to Cube for findMember, so a cube of any other ICube type fails here
		// with a ClassCastException.
		IMember m = ((Cube) cube).findMember(memberName);
		if (m != null) {
			result = new Set(new Tuple(m));
		} else {
			result = new Set(new Tuple[] {});
		}
		return (result);
	}

}
