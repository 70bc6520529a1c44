/*
 * Implements the MDX ParallelPeriod function. For each member it finds the member's ancestor at
 * the given level and steps back by the given index among that level's members. It then returns
 * the member's cousin under the member found there. execute first fills in omitted arguments and
 * then runs every combination of level, index and member through parallelPeriod, collecting one
 * result per combination. The defaults are: member is the current member of the level's dimension
 * or of the cube's time dimension; level is the level above each member; index is 1. Ragged or
 * unbalanced hierarchies are rejected unless the data source capability
 * engine.forceOperationsOnRaggedTimeHierarchies is exactly "true".
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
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
import java.util.List;

public class ParallelPeriod extends PeriodFunction
{
    // STATIC MEMBERS
    private final static String PARALLELPERIOD_FUNCTION_NAME = "ParallelPeriod";

    private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR );


    @Override
    public Class<?> getSubjectType()
    {
        return null;
    }

    @Override
    public Class<?>[] [] getArguments()
    {
        // Accepted signatures: a level alone, a level with a numeric index, or a level, an index
        // and a member.
        return new Class[] [] {
                { Level.class }, { Level.class, Double.class },
                { Level.class, Double.class, IMember.class } };
    }

    @Override
    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType()
    {
        return IMember.class;
    }

    @Override
    public String getName()
    {
        return PARALLELPERIOD_FUNCTION_NAME;
    }

    @Override
    public Object execute( Object subject, ParameterFetcher parameterFetcher )
            throws InterpreterException
    {
        InterpreterContext interpreterContext;
        Block levelParamB    = null;
        Block indexParamB    = null;
        Block memberParamB   = null;

        interpreterContext = parameterFetcher.getInterpreterContext();
        int paramCount = parameterFetcher.getParameterCount();

        // Arguments are read positionally, so an index can only be given with a level, and a
        // member only with both.
        if ( paramCount > 0 )
        {
            levelParamB = (Block)parameterFetcher.getParameter( 0 );
            levelParamB = Caster
                    .cast( levelParamB, Level.class, interpreterContext, this.getName() );

            if( paramCount > 1 )
            {
                indexParamB = (Block)parameterFetcher.getParameter( 1 );
                indexParamB.getValues(interpreterContext);
                indexParamB = Caster.castToInt( indexParamB, interpreterContext);

                if( paramCount > 2 )
                {
                    memberParamB = (Block)parameterFetcher.getParameter( 2 );
                    memberParamB = Caster
                            .cast( memberParamB, IMember.class, interpreterContext, this.getName() );
                }
            }
        }

        if (memberParamB == null) 
        {
          // by default the member is the current member of the level's dimension, or of the time dimension
            ICube cube = interpreterContext.getCube();
            Dimension timeDimension = null;
            // With an explicit level, the default member comes from that level's dimension;
            // otherwise the cube's time dimension is used.
            if (levelParamB != null) 
              {
                ILevel level = (Level) levelParamB.first();
                timeDimension = (Dimension)level.getDimension();
              }
            else
              {
                timeDimension = (Dimension)getTimeDimension(cube);
              }
              
            memberParamB = new Block(interpreterContext, timeDimension);
            memberParamB.getCurrentMembers();
        }


        if ( levelParamB == null  )
        {
            // get implicit level

        Block[] wrkBlocks = { memberParamB };
            levelParamB = new Block( interpreterContext, wrkBlocks );
            BlockIterator blockIter = new BlockIterator( wrkBlocks );

            while (blockIter.hasNext())
            {
                Object[] blockObj = (Object[])blockIter.next();

                IMember member = (IMember)blockObj[0];

                // Null members get no entry in the implicit-level block.
                if( !( member instanceof NullMember ) )
                {
                    Level level = (Level)member.getLevel();

                    // Level index 0 keeps its own level, so a root member is compared against its
                    // siblings. A member on level index 2 gets the level at index 1.
                    if (level.getIndex() > 0)
                        level = (Level)level.getPreviousLevel();

                    levelParamB.add( blockIter, level );
                }
            }
        }
        
        if ( indexParamB == null )
        {            
            // A plain Integer is used here; parallelPeriod accepts either an Integer or a Value
            // for the index.
            indexParamB = new Block (interpreterContext, new Integer(1));    
        }

        IDataSource dataSource = null;
        if( ( interpreterContext.getXDataContext() != null )
                && ( interpreterContext.getXDataContext().getEnvironment() != null ) )
        {
            dataSource = interpreterContext
                    .getXDataContext()
                    .getEnvironment()
                    .getDataSource();
        }

        boolean forceOperationOnRaggedUnbalanced = false;
        if( dataSource != null )
        {
            // Only the exact string "true" enables the override; a missing capability defaults to
            // "false".
            forceOperationOnRaggedUnbalanced = dataSource
                    .getCapabilities()
                    .getStringValue( "engine.forceOperationsOnRaggedTimeHierarchies", "false" )
                    .equals( "true" );
        }

        Block[] wrkBlocks2 = { levelParamB, indexParamB, memberParamB };
        Block block = new Block( interpreterContext, wrkBlocks2 );
        BlockIterator blockIter = new BlockIterator( wrkBlocks2 );

        // Each iteration yields one entry per block, in the order of wrkBlocks2: level at 0, index
        // at 1, member at 2.
        while (blockIter.hasNext())
        {
          Object[] blockObj = (Object[])blockIter.next();
            Level level = (Level)blockObj[0];
            IMember member = (IMember)blockObj[2];
            IMember parallelPeriodMem = parallelPeriod(level, 
                                                       blockObj[1], 
                                                       member, 
                                                       forceOperationOnRaggedUnbalanced, 
                                                       interpreterContext);
            block.add( blockIter, parallelPeriodMem );
        }

        return block;
    }
    

    private IMember parallelPeriod(Level level, Object indexParam, IMember member, 
        boolean forceOperationOnRaggedUnbalanced, 
        InterpreterContext interpreterContext)
        throws InterpreterException
    {
        // A null level is never treated as ragged or unbalanced, so it skips the X01460 check.
        boolean mayContainFillers = level != null &&
            ( level.getHierarchy().isRagged() || 
            level.getHierarchy().isUnbalanced() );
    
        if ( mayContainFillers && !(forceOperationOnRaggedUnbalanced) )
        {
            throw new InterpreterException( "X01460", new String[] { this.getName() } );
        }
            
        // A null or NullMember input is returned unchanged, so null stays null rather than
        // becoming a NullMember.
        if ( member instanceof NullMember || member == null)
        {
            return member;
        }
                 
        // Calculated members are replaced by their original member before the ancestor walk, so
        // parent links are followed from that member.
        member = (IMember)MemberOperations.getOriginalCalculatedMember( member );
        
        int index = 0;
        
        // An index that is neither an Integer nor a non-null Value stays 0. The target is then the
        // ancestor itself, and the result is the member's cousin under its own ancestor.
        if ( indexParam instanceof Integer )
        {
            index = ((Integer)indexParam).intValue();
        }    
        else if ( indexParam instanceof Value )
        {
            Value value =  (Value)indexParam;
            if ( !value.isNull() )
                index = value.getInteger();
        }    
            
        IMember resultMember = null;
        
        // find the ancestor of the member at the requested level
        IMember nextLevelMember = member;
        // Levels are compared by reference. If no ancestor sits on the requested level, the walk
        // ends at null and a NullMember is returned.
        while ( nextLevelMember != null && nextLevelMember.getLevel() != level )
        {
          nextLevelMember = nextLevelMember.getParent();
        }
        
        if ( nextLevelMember == null )
          return NullMember.getNullMember( member );
      
        int ancestorLevelPosition = -1;
        
        try
        {

          List<IMember> list = null;
          
          // Ordinary members are positioned within all members of the level. Extended calculated
          // members are positioned only among the child-ref calculated members the calculation
          // engine reports for that level.
          if (!member.isExtendedCalculatedMember())
          {
            list = level.getMembers();
            ancestorLevelPosition = level.getMemberIndex(nextLevelMember);
          }
          else
          {
            // Create list
            list = new ArrayList<IMember>();
            ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
            ArrayList<IMember> calcMembers = calcEngine.getCalculatedMembers(level);
            for (int i = 0 ; i < calcMembers.size(); i++)
            {
              IMember calcMember = calcMembers.get(i);
              if (calcMember.isExtendedCalculatedMemberTypeChildRef())
              { 
                list.add(calcMember);
                // The position is matched by identity. If the ancestor is not in the list,
                // ancestorLevelPosition stays -1, and a non-negative index then yields a
                // NullMember.
                if (calcMember == nextLevelMember)
                  ancestorLevelPosition = list.size() - 1;
              } 
            }
          }
          IMember[] array = list.toArray(new IMember[0]);
          
          // A positive index moves backward in the list. With the ancestor at position 5, index 1
          // gives 4; index -2 gives 7, which is used only if the list has more than 7 members.
          int targetIndex = ancestorLevelPosition - index;

          if( targetIndex >= 0 && targetIndex < array.length )
          {
              resultMember = ( (IMemberCubics)member )
                      .cousin( array[targetIndex] );
          }
          else
          {
              // result null Member . no index
              resultMember = NullMember.getNullMember( member );
          }
        }
        catch( MetadataException e )
        {
            // After a MetadataException, resultMember is still null, so the caller receives null
            // rather than a NullMember.
            mErrorLogger.log( e );
        }
        
        return resultMember;
    }
 
}
