/*
 * Builds, for each member argument, a set listing that member followed by each of its ancestors up
 * to the root. execute casts the first argument to a member, runs getAncestors for each iterated
 * value, and gathers the resulting sets into one block. Invalid tuples are removed from that block
 * before it is returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

import java.util.ArrayList;

public class Ascendants implements Function
{
  private static final String ASCENDANTS_FUNCTION_NAME = "Ascendants";

  public Class<?> getSubjectType()
  {
    return null;
  }

  public Class<?>[][] getArguments() {
	  return new Class<?>[][]{{IMember.class}};
  }

  public int getMaxNumberOfArguments() {
	  // execute reads only the first argument.
	  return Integer.MAX_VALUE;
  }
  
  public Class<?> getReturnType()
  {
    return Set.class;
  }

  public String getName()
  {
    return ASCENDANTS_FUNCTION_NAME;
  }

  public Object execute(Object subject, ParameterFetcher parameterFetcher)
    throws InterpreterException
    {
      InterpreterContext interpreterContext =
        parameterFetcher.getInterpreterContext();

      Block memberParamB =
          (Block) parameterFetcher.getParameter(0);
        memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext);

      Block[] wrkBlocks = new Block[] {memberParamB};

      Block block = new Block(interpreterContext,wrkBlocks);

      // For each potential datum-indexed tuple snapshot in the parameters
      BlockIterator blockIter = new BlockIterator(wrkBlocks);
      while(blockIter.hasNext())
      {
        Object[] blockObj = (Object[]) blockIter.next();
        Set ascendantsSet = getAncestors((IMember)blockObj[0],
                                         interpreterContext);
        block.add(blockIter,ascendantsSet);
      }
      
      block.removeInvalidTuples();
      return block;
    }

  /**
   * The loop starts at the member itself and climbs through MemberOperations.getParentOp until it
   * gets null or a NullMember, so the member comes first and the topmost ancestor last. For
   * example, a member two steps below the top gives three tuples. A null or NullMember argument
   * gives an empty set.
   */
  private Set getAncestors(IMember m, InterpreterContext interpreterContext)
    throws InterpreterException
  {
    ArrayList<Tuple> tuples = new ArrayList<Tuple>();
    for(;
        m != null && !(m instanceof NullMember);
        m = MemberOperations.getParentOp(m.getParent(), false, interpreterContext))
    {
      tuples.add(new Tuple(m));
    }

    Set s = new Set((Tuple[])tuples.toArray(new Tuple[0]));

    return s;
  }
}
