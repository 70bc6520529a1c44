/*
 * Implements the PeriodsToDate set function. For a level and a member, it returns the members on
 * the member's level, from the first descendant of the member's ancestor at that level up to the
 * member itself. execute resolves both arguments into parallel blocks. It fills defaults from the
 * current members of the level's hierarchy or of the cube's time dimension. It also reads a data
 * source capability that allows ragged or unbalanced hierarchies. It then calls periodsToDate for
 * each level and member pair. periodsToDate returns a null-member set in the cases it cannot range
 * over, and it throws for ragged or unbalanced hierarchies unless that capability is on.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.functions.member.PeriodFunction;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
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

public class PeriodsToDate extends PeriodFunction {

    private static final String PERIODSTODATE_FUNCTION_NAME = "PeriodsToDate";
    
    private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", 
                                               "Exception", LogLevel.ERROR );

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType() {
        return null;
    }

    /**
     * PeriodsToDate implementation
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object,
     *  com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
     */
    public Object execute(Object subject,
            ParameterFetcher parameterFetcher)
            throws InterpreterException {

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block levelParamB = null;
        Block memberParamB = null;
        
        // The argument count picks the form. None gives a default level and member, one gives a
        // level with a default member, and two give both.
        int paramCount = parameterFetcher.getParameterCount();
        if( paramCount > 0)
        {
          levelParamB = (Block)parameterFetcher.getParameter( 0);
          levelParamB = Caster.cast( levelParamB, Level.class, interpreterContext, this.getName() );  

          if( paramCount > 1)
          {
            memberParamB = (Block)parameterFetcher.getParameter( 1);
            memberParamB = Caster.cast( memberParamB, IMember.class, interpreterContext, this.getName() );
          }
          else
          {  
            // Default member
            // Default memberExpression, which is the current member parameter in 
            // RootXBlockIterator, is captured based on its parent
            Level firstLevelParam = (Level)levelParamB.first();
            IHierarchy levelHier = firstLevelParam.getHierarchy();
            memberParamB = new Block(interpreterContext, levelHier); 
            memberParamB.getCurrentMembers();
          }
        }
        else
        {
          // default case, return YTD; Both level and member are default
          
          // Get time dimension
          ICube cube = interpreterContext.getCube();
          Dimension timeDimension = (Dimension) getTimeDimension( cube );

          // Default memberExpression, which is the current member parameter in 
          // RootXBlockIterator, is captured based on its parent
          memberParamB = new Block(interpreterContext, timeDimension); 
          memberParamB.getCurrentMembers();
          
          Block[] wrkBlocks = {memberParamB};
          levelParamB = new Block(interpreterContext, wrkBlocks);  
          BlockIterator blockIter = new BlockIterator( wrkBlocks );
          while( blockIter.hasNext() ) 
          {
            Object[] blockObj = (Object[])blockIter.next();
            IMember member = (IMember)blockObj[0];
            // Entries whose member is a NullMember get no level added.
            if (!(member instanceof NullMember ) ) 
            {
              ILevel level = (Level)member.getLevel();
              // Uses the previous level when the member's level index is above 0, so a member at
              // index 2 gives the level at index 1. At index 0 the member's own level is kept.
              if ( level.getIndex() > 0 ) 
              {
                level = level.getPreviousLevel();
              }
              levelParamB.add(blockIter, level);
            }
          }
        }
        
        IDataSource dataSource = null;
        if ((interpreterContext.getXDataContext() != null) &&
            (interpreterContext.getXDataContext().getEnvironment() != null))
        {
          dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
        }
        
        boolean forceOperationOnRaggedUnbalanced = false;
        // The capability must equal the exact lowercase string true, and a missing capability
        // counts as false.
        if ( dataSource != null )
            forceOperationOnRaggedUnbalanced = dataSource.getCapabilities().getStringValue("engine.forceOperationsOnRaggedTimeHierarchies", "false").equals("true");

        // The level and member blocks are iterated together, one periodsToDate call per pair, and
        // invalid tuples are removed from the result.
        Block[] wrkBlocks = {levelParamB, memberParamB};  
        Block block = new Block(interpreterContext, wrkBlocks);  
        BlockIterator blockIter = new BlockIterator( wrkBlocks );
        while( blockIter.hasNext() ) 
        {
          Object[] blockObj = (Object[])blockIter.next();
          Set periodsToDateSet = periodsToDate( (Level)blockObj[0], (IMember)blockObj[1],
                                                forceOperationOnRaggedUnbalanced );
          
          block.add(blockIter, periodsToDateSet);
        }
        block.removeInvalidTuples();
        
        return block;
    }

    /**
     * The checks run in this order: null level, ragged or unbalanced hierarchy, NullMember, null
     * member, then off-level calculated member. So the ragged check throws X01460 even when the
     * member is a NullMember.
     */
    protected Set periodsToDate(Level level, IMember member,
            boolean forceOperationOnRaggedUnbalanced) throws InterpreterException {

        // Without a level, return the null member of the parameter member.
        if( level == null ) 
          return new Set( new Tuple( NullMember.getNullMember( member ) ) );

        // extract the original object (CalculatedMember/SolveOrderItem) from the 
        // parsed calculations list when the parameter is provided in an MDX query's calculations list

        member = (IMember) MemberOperations.getOriginalCalculatedMember(member);
        
        /*
         *  Throws an exception if the to-be-traversed hierarchy is ragged/unbalanced
         */
        boolean mayContainFillers = ( level.getHierarchy().isRagged() || 
                                      level.getHierarchy().isUnbalanced());
        // Error X01460 carries the function name, and forceOperationOnRaggedUnbalanced comes from
        // the capability read in execute.
        if( mayContainFillers && !forceOperationOnRaggedUnbalanced)
          throw new InterpreterException("X01460", new String[] { getName() });
        
        if (member instanceof NullMember)
            return new Set(new Tuple(member));
        
        if (member == null)
          return new Set(new Tuple[0]);
        
        // A regular/region extended CalculatedMember, or a parent of a region
        // extended CalculatedMember, that is not on PeriodsToDate's "level"
        // parameter yields the null member
        if ((MemberOperations.isRegularCalculatedMember(member) ||
                MemberOperations.isExtendedCalculatedMemberTypeParent(member)) &&
                member.getLevel() != level) {
            return new Set(new Tuple(NullMember.getNullMember(member)));
        }
        
        Set result = null;

        try {
            // Handle normal case
            // Get member at target level
            IMember ancestorMember = member;
            // Levels are matched by identity. If the walk passes the root without reaching the
            // level, as when the member sits above it or on another hierarchy, the result is the
            // hierarchy's null member.
            while (ancestorMember != null && ancestorMember.getLevel() != level) {
                ancestorMember = ancestorMember.getParent();
            }
        
            if (ancestorMember == null) {
                result = new Set(new Tuple(NullMember.getNullMember(member.getHierarchy())));
            } else {
                // Collect the descendants on the member's level up to and including the member

                ArrayList<IMember> descs = ((IMemberCubics)ancestorMember).getDescendants(member.getLevel());
                
                ArrayList<IMember> periodsSoFar = new ArrayList<IMember>();
                boolean parameterMemberNotAdded = true;
                // Takes descendants in their returned order up to and including the member,
                // matched by identity. For example, descendants d1 to d12 with member d3 give d1,
                // d2, d3. If the member is not found, all descendants are kept.
                for (int j = 0; j < descs.size() && parameterMemberNotAdded; j++) {
                    IMember descMember = descs.get(j);
                    periodsSoFar.add(descMember);
                    if (descMember == member) {
                        parameterMemberNotAdded = false;
                    }
                }
                IMember[] members = periodsSoFar.toArray(new IMember[0]);
                result = new Set(Tuple.createTupleList(members), false);
            }
        } catch (MetadataException e) {
            // On MetadataException the error is logged and null is returned instead of a set.
            mErrorLogger.log(e);
        }
        return result;
    }

    /**
     * Scans from index 0 and returns the first level whose LevelType property equals levelType, or
     * whose name contains it, both ignoring case. Returns null when no level matches.
     */
    protected ILevel findLevelWithType(Dimension time, String levelType) {
        ILevel year = null;

        int levelCount = time.getLevelCount();
        for (int levelIndex = 0; year == null && levelIndex < levelCount; levelIndex++) {
            ILevel l = time.getLevel(levelIndex);
            Object value = l.getProperty("LevelType");
            if (value != null && value instanceof String && ((String) value).equalsIgnoreCase(levelType)) {
                year = l;
            } else if (l.getName().toUpperCase().indexOf(levelType.toUpperCase()) >= 0) {
                year = l;
            }
        }

        return year;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    public String getName() {
        return PERIODSTODATE_FUNCTION_NAME;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType() {
        return Set.class;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments() {
        // Three accepted forms: a level, a level and a member, or no arguments, matching the
        // branches in execute.
        return new Class[][] { {Level.class}, {Level.class, IMember.class}, new Class[]{} };
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }
}
