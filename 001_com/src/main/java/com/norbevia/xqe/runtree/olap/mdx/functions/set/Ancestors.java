/*
 * Returns, for each combination of a member and a level or numeric distance, a set holding that
 * member's ancestor at the given level or that many steps up. execute casts the argument blocks
 * and iterates over their combinations, and ancestors does the climb for each one, producing
 * either a one-tuple set or an empty set. The combined block has its invalid tuples removed before
 * it is returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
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
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

import java.util.ArrayList;
import java.util.List;

public class Ancestors implements Function
{
  private static final String ANCESTORS_FUNCTION_NAME = "Ancestors";

  public Class<?> getSubjectType()
  {
    return null;
  }

  /**
   * Two signatures are accepted: a member with a target level, or a member with a numeric
   * distance.
   */
  public Class<?>[][] getArguments() {
	  return new Class<?>[][]{{IMember.class,Level.class},{IMember.class,Double.class}};
  }

  public int getMaxNumberOfArguments() {
	  return 2;
  }

  public Class<?> getReturnType()
  {
    return Set.class;
  }

  public String getName()
  {
    return ANCESTORS_FUNCTION_NAME;
  }

  public Object execute(Object subject, ParameterFetcher parameterFetcher)
    throws InterpreterException
  {
    InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

    Block memberParamB =
      (Block) parameterFetcher.getParameter(0);
    memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext);

    Block distanceParamB =
        (Block) parameterFetcher.getParameter(1);
    // A second argument that is not a Level is treated as a distance. A member there is rejected
    // with an error that names the level and numeric types, and anything else is evaluated and
    // cast to an integer.
    if( !(distanceParamB.first() instanceof Level)){
    	if (distanceParamB.first() instanceof IMember) {
    		String paramString = ParameterFetcher.getParameterName(distanceParamB.first());
    		throw new InterpreterException("X01490",
    	              new String[]{ paramString, getName(),
    				  "CMP_TYPELEVEL, CMP_TYPENUMERIC"});
    	}
        distanceParamB.getValues(interpreterContext);
        distanceParamB = Caster.castToInt(distanceParamB, interpreterContext);
    }

       // Block order matters, because ancestors reads the member from slot 0 and the level or
       // distance from slot 1 of each iterated row.
       Block[] wrkBlocks = new Block[] {memberParamB,distanceParamB};

      Block block = new Block(interpreterContext,wrkBlocks);

      // For each potential datum-indexed tuple snapshot in the parameters
      BlockIterator blockIter = new BlockIterator(wrkBlocks);
      while(blockIter.hasNext())
      {
    	 Object[] blockObj = (Object[]) blockIter.next();
        Set ancestors = ancestors((IMember)blockObj[0],
                                   blockObj[1],
                                   interpreterContext);
        block.add(blockIter,ancestors);
      }
      
      block.removeInvalidTuples();
      return block;

  }

  /**
   * Resolves either a target level index or a required distance, then climbs from the member
   * toward the root. It stops at the first member that matches, at a NullMember, or once the walk
   * lands above the target level.
   */
  private Set ancestors(IMember member, Object distanceParam,
		  						InterpreterContext interpreterContext)
    throws InterpreterException
  {
	Level level = null;
    int targetLevelIndex = 0;
    int requiredDist = 0;
    // The climb starts from whatever MemberOperations.getOriginalCalculatedMember returns for the
    // member.
    member = (IMember)MemberOperations.getOriginalCalculatedMember(member);
    if( distanceParam instanceof Level)
    {
      level = (Level)distanceParam;
      // A level from another hierarchy raises an error listing both hierarchy names.
      if (level.getHierarchy() != member.getHierarchy())
      {
        throw new InterpreterException("X01490",
              new String[]{ level.getHierarchy().getUniqueName() , getName(), member.getHierarchy().getUniqueName() } );
      }
      targetLevelIndex = level.getIndex();
    }
    else
    {
      // A missing or null-valued distance becomes 0, which makes the member itself the result.
      if (  distanceParam == null)
      {
          distanceParam=0;
      }
      if( distanceParam instanceof Value)
      {
    	  Value v = (Value)distanceParam;
    	  if (v.isNull())      {
    		  distanceParam = 0;
    	  }
      }

      if( distanceParam instanceof Value)
      {
    	  Value v = (Value)distanceParam;
    	  requiredDist = v.getInteger();
      }
      else
      {
    	  requiredDist = ((Integer)(distanceParam)).intValue();
      }
    }



    // PRE: Level is valid
    // PRE: distanceParam is a valid distance parameter

    List<Tuple> tuples = new ArrayList<Tuple>();
    int distance = 0;
    IMember parent = member;
    boolean bDistanceReached = false;
    Set resultSet = null;
    // No walk is done for a NullMember, a negative distance, or a target level whose index exceeds
    // the member's own level index. For example, a target at index 3 for a member at index 1 gives
    // an empty set.
    if (member instanceof NullMember 
     || (level == null && requiredDist < 0)
     || (level != null && targetLevelIndex > member.getLevel().getIndex()))
    {
      resultSet = new Set( new Tuple[0]);
    }
    else
	{
	    // Trace for distance 2 from a member at level index 3, if each step moves one level up: at
	    // distance 0 there is no match, so the walk moves to index 2 with distance 1, then to
	    // index 1 with distance 2, which matches and becomes the single tuple.
	    while( !bDistanceReached &&
	        parent != null )
	    {
	      // An extended calculated member with a formula is replaced by its null member, so the
	      // next check ends the walk with that null member as the result.
	      if (parent.isExtendedCalculatedMemberWithFormula())
	      {
	        parent = NullMember.getNullMember(parent);
	      }

	      // Terminate when NULL member is reached or
	      // if level==null check for matching distance
	      // if level!=null check for matching level
	      //
	      if(parent instanceof NullMember ||
	          (level!=null && parent.getLevel().getIndex() == targetLevelIndex) ||
	          (level==null && distance == requiredDist)  )
	      {
	        bDistanceReached = true;
	        tuples.add(new Tuple(parent));
	      }
	      else if (level!=null && parent.getLevel().getIndex() < targetLevelIndex)
	      {
	        // The walk has reached a level above the target without landing on it, so it stops and
	        // the result stays empty.
	        bDistanceReached = true;
	      }
	      else
	      {
	        // Each step takes the parent through MemberOperations.getParentOp and counts one more
	        // step of distance. If that call yields null, the loop ends with no tuple.
	        parent = MemberOperations.getParentOp(parent.getParent(), false, interpreterContext);
	        distance++;
	      }
	    }
	
	
	    // Result holds the ancestor found at the requested level or distance, if any.
	    //
	    resultSet =
	      new Set((Tuple[])tuples.toArray(new Tuple[tuples.size()]) );
	}

    return resultSet;
  }

}
