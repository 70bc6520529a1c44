/*
 * Runs an MDX SELECT over a cube: callers size the axes with setNumberOfAxes, set the cube (which
 * marks every hierarchy as unassigned) and the where tuple, then fill each axis with setAxis and
 * optionally attach properties and non-empty flags. execute builds a one-tuple slicer from the
 * where tuple plus default members, applies the cube's security manager, strips null members, and
 * creates the secured result set. Unless an axis or the slicer comes out empty, it then runs the
 * calculation engine, inline or through the pipelined CallExecute task, and finalizes the result
 * with the non-empty flags.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.IPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineCallable;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMediator;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.concurrent.UnboundedThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class SelectQuery extends Query
{
	private static final String ERROR_MESSAGE_PARM = "axisNumber > axes.length - 1";
	private static final String ERR_MSG_PARAM = "axes[";
	/**
	 * One set per query axis, sized by setNumberOfAxes; execute replaces each entry with its
	 * null-stripped form, so a rerun sees the stripped sets.
	 */
	private ISet[ ] axes;
	private ITuple whereTuple;
	/**
	 * Maps each cube hierarchy to the axis it was placed on, or -1 while it is on no axis;
	 * createSlicer fills slicer members only for hierarchies still at -1.
	 */
	private Hashtable<IHierarchy, Integer> hierarchiesToAxes;
	private IResultSet resultSet;
	/**
	 * Per-axis NON EMPTY flags passed to finalizeResultSet; the null-suppression routine can force
	 * all of them to true.
	 */
	private boolean [ ] nonEmptyAxes;
	/**
	 * Per-axis property lists, left null for axes with no properties set.
	 */
	private ArrayList < IProperty >[] axisToProperties;
	private final ICalculationEngine calculationEngine;
	private boolean isSubQuery;
	private boolean isMemberSearchQuery;
	private boolean isCalculationPrime;
	private final ArrayList < String > cellProperties;
	private boolean nonEmptyQuery;
	private boolean applySecurity = true; // set to false when Security has already been processed
	private Boolean containsNullTag = false;
	
	/**
	 * A new query starts as a subquery, so canPrimed stays false and the alwaysSuppressNulls path
	 * in hasNonEmptyAxes is skipped until setSubQuery(false) is called.
	 */
	public SelectQuery(ICalculationEngine ce)
	{		
		calculationEngine = ce;
		isSubQuery = true;
		isMemberSearchQuery = false;
		nonEmptyQuery = false;
		cellProperties = new ArrayList<String>();
		isCalculationPrime = false;
	}
	
	/**
	 * The source must have its axes, where tuple, hierarchy map and flag arrays set, since each is
	 * read without a null check; axis sets and the where tuple are copied through copy(), while
	 * property lists become new lists holding the same IProperty objects.
	 */
	public SelectQuery(SelectQuery toClone, ICalculationEngine ce)
	{
		setCube( toClone.getCube() ); 
		calculationEngine = ce;
		axes = new ISet[ toClone.axes.length ];
		int i = 0;
		for ( i = 0; i < toClone.axes.length; i++ )
		{
			axes[i] = ( ISet ) toClone.axes[i].copy();
		}
		whereTuple = ( ITuple ) toClone.whereTuple.copy();
		// Runs after setCube, so the source's axis assignments overwrite the all -1 map that
		// setCube just built.
		hierarchiesToAxes = new Hashtable< IHierarchy, Integer >( toClone.hierarchiesToAxes );
		nonEmptyAxes = Arrays.copyOf( toClone.nonEmptyAxes, toClone.nonEmptyAxes.length );
		
		axisToProperties = new ArrayList[ toClone.axisToProperties.length ];
		for( i = 0; i < toClone.axisToProperties.length; i++ )
		{
			if( toClone.axisToProperties[i] != null )
			{
				axisToProperties[i] = new ArrayList< IProperty >(toClone.axisToProperties[i]);
			}
		}
		isSubQuery = toClone.isSubQuery;
		isMemberSearchQuery = toClone.isMemberSearchQuery;
		isCalculationPrime = toClone.isCalculationPrime;
		cellProperties = new ArrayList<String>(toClone.cellProperties);
		nonEmptyQuery = toClone.nonEmptyQuery;
		applySecurity = toClone.applySecurity;
		containsNullTag = toClone.containsNullTag;
	}

	public void addCellProperty(String propertyName)
	{
		cellProperties.add(propertyName);
	}
	
	public boolean isMemberSearchQuery()
	{
		return isMemberSearchQuery;
	}
	
	public boolean hasPrimed()
	{
		return isCalculationPrime;
	}
	
	public boolean canPrimed()
	{
		// Priming is allowed once, and never for member-search queries or subqueries.
		return !hasPrimed() && !isMemberSearchQuery() && !isSubQuery();
	}
	
	public void setPrimed(boolean isPrimed)
	{
		isCalculationPrime = isPrimed;
	}
	
	public void setMemberSearchQuery(boolean memberSearchQuery)
	{
		this.isMemberSearchQuery = memberSearchQuery;
	}
	
	public boolean isSubQuery()
	{
		return isSubQuery;
	}
	
	public void setSubQuery(boolean subQuery)
	{
		isSubQuery = subQuery;
	}
	
	public boolean hasMeasureDimensions()
	{
		// Every axis must already be set, because each entry is dereferenced.
		for( ISet set : getAxes() )
		{
			for( IDimension dim : set.getDimensions() )
			{
				if( dim.isMeasuresDimension() )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Discards any previously set axes, properties and non-empty flags; call this before setAxis,
	 * setPropertiesOnAxis or setNonEmptyAxis.
	 */
	public void setNumberOfAxes( int num )
	{
		axes = new Set[ num ]; 
		axisToProperties = new ArrayList[ num ];
		nonEmptyAxes = new boolean[ num ];
		for ( int i = 0; i < nonEmptyAxes.length; i++ )
		{
			nonEmptyAxes[ i ] = false ;
		}
	}
	
	/**
	 * Marking any single axis also marks the whole query as non-empty.
	 */
	public void setNonEmptyAxis( int i )
	{
		nonEmptyAxes[ i ] = true ;
		nonEmptyQuery = true;
	}

	public boolean isNonEmptyQuery()
	{
		return nonEmptyQuery;
	}

	public void setApplySecurity( boolean theApplySecurity )
	{
		applySecurity = theApplySecurity;
	}

	public void setPropertiesOnAxis( int axisNumber , ArrayList < IProperty > properties ) throws InterpreterException
	{
		// Only the upper bound is checked here; a negative number fails at the array access
		// instead.
		if( axisNumber > axes.length - 1 ) throw new InterpreterException( "X60002", new String[ ]{ axisNumber + "", ERROR_MESSAGE_PARM } );
		axisToProperties[ axisNumber ] = properties;
	}

	ArrayList < IProperty > getPropertiesOnAxis ( int axisNumber ) throws InterpreterException 
	{
	    if( axisNumber > axes.length - 1 )
	    {
	        throw new InterpreterException( "X60002", new String[ ]{ axisNumber + "", ERROR_MESSAGE_PARM } );
	    }
		return axisToProperties[ axisNumber ];
	}
	
	public IResultSet getResultSet( )
	{
		return resultSet;
	}

	public ISet[] getAxes()
	{
		return axes;
	}
	
	/**
	 * Replaces each axis with a copy that has its null members removed; sets that are neither
	 * CrossJoinedSet nor Set are kept unchanged.
	 */
	public void removeNullMembers( )
	{
	    ISet axisSet;
		for ( int j = 0 ; j < axes.length ; j++ )
		{
			axisSet = axes[ j ];
			if ( axisSet instanceof CrossJoinedSet )
			{			
				axisSet = ( ( CrossJoinedSet ) axisSet ).removeNullMembersFromCrossJoinedSet( );
			}
			else if ( axisSet instanceof Set )
			{
				axisSet = ( ( Set ) axisSet ).removeNullMembers( );
			}
			
			axes[ j ] = axisSet;
		}	
	}

	@Override
	public void setCube( ICube c )
	{
		super.setCube( c );

		// Needs a Cube, since the cast fails for other ICube types; each of its hierarchies starts
		// unassigned at -1.
		List <IHierarchy> hierList = ( ( Cube ) c ).getHierarchies( true );
		hierarchiesToAxes = new Hashtable< IHierarchy, Integer >();

		for( int i = 0; i < hierList. size( ); i++ )
		{
			hierarchiesToAxes.put( hierList.get( i ), new Integer( -1 ) );
		}
	}
	
	/**
	 * Set axes of the select query.
	 * The execute() of the query will appropriate security and empty sets if needed
	 * 
	 * @param axisNumber  
	 * @param s
	 */
	public void setAxis( int axisNumber, ISet s ) throws InterpreterException
	{
		// Rejects axis numbers past the end and refuses to overwrite an axis that is already set.
		if( axisNumber > axes.length - 1 )
		{
			throw new InterpreterException( "X60002", new String[ ]{ axisNumber + "", ERROR_MESSAGE_PARM } );
		}
		
		if( axes[ axisNumber ] != null )
		{
			throw new InterpreterException( "X60002", new String[ ]{ axes[ axisNumber ].toString( ), ERR_MSG_PARAM + axisNumber + "] != NULL" } );
		}

		// An empty set records no hierarchy assignments but is still stored on the axis.
		if( s.size( ) != 0 )
		{
			IHierarchy hiers[ ] = s.getHierarchies( );
			for( int i = 0; i < hiers.length; i++ )
			{
				IHierarchy hierarchy = hiers[ i ];
	
				// Is hierarchy assigned any axis already?
				if( hierarchiesToAxes.get( hierarchy ).equals( new Integer( -1 ) ) )
				{
					// Fail when there is no slicer or the hierarchy exists in the slicer
					if ( whereTuple == null || whereTuple.contains( hierarchy ) )
					{
						String axisInfo = null;
						if ( axes[ axisNumber ] != null )
						{
							axisInfo = axes[ axisNumber ].toString( );
						}
						else
						{
							axisInfo = ERR_MSG_PARAM + axisNumber + "]";
						}
						throw new InterpreterException( "X01441", new String[ ] { hierarchy.getName( ), axisInfo } );
					}
					// A hierarchy that is already on another axis keeps its first axis number; the
					// duplicate is rejected later in execute.
					hierarchiesToAxes.put( hierarchy, new Integer( axisNumber ) );
				}
	        }
		}
		axes[ axisNumber ] = s;
	}

	public void setWhereTuple( ITuple t )
	{
		whereTuple = t;
	}

	public ITuple getWhereTuple( )
	{
		return whereTuple;
	}
	
	/**
	 * Returns a Set holding one tuple with one member for each cube hierarchy that is on no axis:
	 * its slicer member when the where tuple has one, otherwise a default member, or an empty Set
	 * when no hierarchy qualifies.
	 */
	private Set createSlicer( Provider provider, InterpreterContext interpreterContext) throws InterpreterException
	{
		ArrayList< IMember > members = new ArrayList< IMember >( );
		Cube cube = ( Cube )getCube();
		// isTMR holds only for an LOLAPTM1Cube with multiple-hierarchy support; it enables the
		// projected-dimension bookkeeping below.
		final boolean isTMR = cube instanceof LOLAPTM1Cube && cube.multipleHierarchySupport();
 
		ArrayList< IHierarchy > queryHierarchies = new ArrayList< IHierarchy >( );
		ArrayList< IDimension> projDimensions = new ArrayList< IDimension>( );

		if ( isTMR )
		{
			// create a list of projected dimensions
			MDXHierInfo hierInfo = calculationEngine.getMDXLocalHierarchyInfo();
			for (IHierarchy hier : hierInfo.getProjectedHierarchies())
			{
				projDimensions.add(hier.getDimension());
			}
		}

		// Get the default members of all dimension and hierarchies not on the query axes or slicer.
		for( ISet axis : axes )
		{
			for( IHierarchy hier : axis.getHierarchies() )
			{
				queryHierarchies.add( hier );
				// save projected dimensions
				if ( isTMR && !projDimensions.contains( hier.getDimension( ) ) )
				{
					projDimensions.add( hier.getDimension( ) );
				}
			}
		}
		// The where tuple is dereferenced here, so createSlicer requires one to be set.
		for( IHierarchy hier : whereTuple.getHierarchies() )
		{
			queryHierarchies.add( hier );
		}
		List< IHierarchy > hiersList = cube.getHierarchies( queryHierarchies );
		// The mediator's condition is isTMR, and it compares the cube's server version supplier
		// against the version strings used below.
		LOLAPMediator< Boolean > mediator = new LOLAPMediator<>( () -> isTMR, 
				() -> {  return ( ( LOLAPTM1Cube ) cube ).getTM1ServerVersion( );  } );

		for (int i = 0; i < hiersList.size(); i++)
		{
			final IHierarchy h = hiersList.get(i);
			// For such cubes below the given server version, a hierarchy of a multi-hierarchy
			// dimension that is not in the slicer is skipped when its dimension is projected, or
			// it is neither queried nor the default, or the slicer holds its dimension and it is
			// the default. For example, a dimension with default hierarchy A and second hierarchy
			// B, neither queried nor projected: B is skipped and A gets a slicer member.
			if ( mediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6", 
				() -> {
					IDimension d = h.getDimension( );
					if ( d.getHierarchyCount( ) > 1 && !whereTuple.contains( h ) &&
						 ( projDimensions.contains( d ) ||
										( !queryHierarchies.contains( h ) &&
									 		!d.getDefaultHierarchy( ).equals( h ) ) ||
											( whereTuple.contains( d ) &&
											  d.getDefaultHierarchy( ).equals( h ) ) ) )
									return true;
								return false;
						} )
				&& Boolean.TRUE.equals( mediator.getResult( ) ) )
			
				continue;
			// Unboxing requires h to be a key from setCube; -1 means the hierarchy is on no axis.
			int axisNumber = hierarchiesToAxes.get(h).intValue();

			// If the hierarchy currently being analyzed doesn't exist on any axis 
			// Then its default member should be slicer member.
			if (axisNumber == -1)
			{
				// If the current hierarchy is present in the slicer, add it
				if (whereTuple != null && whereTuple.contains(h))
				{	
					IMember slicerMember = whereTuple.getMember(h);
					//Is it going to go away after c8  security is applied?
					SecurityManagerInterface sec = ((Cube)getCube()).getSecurityManager (provider);
					// When security removes the slicer member, a null member of that hierarchy
					// replaces it, which later makes execute treat the query as empty.
					if ( sec != null )
					{
						IMember[] memIn = { slicerMember };
						IHierarchy hier = null;
						if( slicerMember !=null ){
							hier =slicerMember.getHierarchy();
						}
						IMember[] memOut = sec.applySecurity ( memIn, hier);
						if ( memOut.length == 0 )
							slicerMember = NullMember.getNullMember ( h ); 
					}
					members.add(slicerMember);					
					
				}
				else
				{
					// Get the default members from the hierarchy
					Dimension dim = (Dimension) h.getDimension();
					try
					{
						// For attribute dimension we return the dummy memeber.
						if (dim.isAttributeDimension())
						{
							// Attribute dimensions contribute their dummy member instead of a
							// default member.
							members.add(dim.getDummyMember (h));
						}
						else
						{
							// Assume our dimension is included unless we find out otherwise.
							boolean bProjDimension = true;
							// Projection is assumed, and is checked against projDimensions only
							// when the version condition applies.
							if (mediator.applicable(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6"))
							{
								// The more expensive determination for the last unsupported combinations
								bProjDimension = projDimensions.contains(dim);
							} 
							// Projected non-measure dimensions on such cubes use the provider's
							// default member, bypassing the secured default lookup used below.
							if (isTMR && !dim.isMeasuresDimension() && bProjDimension) 
							{
									IMember defaultMember = ((Hierarchy)h).getProviderDefaultMember();
									members.add(defaultMember);
							}
							else
							{
								IMember defaultMember = ((Hierarchy)h).getDefaultMemberWithSecurity(cube);
								// resolve the calculated member from the calculations of the interpreter context
								if (defaultMember instanceof CalculatedMember)
								{
									// A calculated default member is swapped for its copy in the
									// context's calculations, so the slicer refers to the member
									// the engine will evaluate.
									defaultMember = resolveCalculatedDefaultMemberFromContext((CalculatedMember)defaultMember, interpreterContext);
								}
								members.add(defaultMember);
							}
						}
					}
					catch (MetadataException e)
					{
						// A metadata failure is rethrown with the dimension's unique name in the
						// message.
						throw new InterpreterException("X01408", new String[]{"DIMENSION: " + dim.getUniqueName( )}, e);
					}
				}
			}
		}
		
		// Now convert the ArrayList to an Tuple
		if (members.size() == 0)
		{ 
			return new Set(new Tuple[0]);
		}
		
		// Null entries are dropped, so the tuple can be shorter than the number of hierarchies
		// visited.
		ArrayList< IMember > removeNulls = new ArrayList< IMember >();
		for (IMember mem : members)
		{
			if (mem != null)
			{
				removeNulls.add(mem);
			}
		}
		IMember[] tuplemMembers = removeNulls.toArray( new IMember[0]);
		// The tuple is bound to the interpreter context's cube, not to this query's cube field.
		return new Set(new Tuple[]{ new Tuple(tuplemMembers,(interpreterContext.getCube()))});
	}

	/**
	 * Matches by identity on getOriginalCalculatedMember; when no calculation in the root context
	 * set matches, the provider's member is returned unchanged.
	 */
	private IMember resolveCalculatedDefaultMemberFromContext(CalculatedMember providerDefaultMember, InterpreterContext interpreterContext)
	{
		CrossJoinedSet s = interpreterContext.getRootContextSet(); //look up the whole thing
		Member[] calcList = s.getCalculations();
		for (Member member: calcList)
		{
			if (member instanceof CalculatedMember)
			{
				if (((CalculatedMember)member).getOriginalCalculatedMember() == providerDefaultMember)
				{
					return member;
				}
			}
		}
		return providerDefaultMember;
	}

	
	@Override 
	public boolean execute(InterpreterContext interpreterContext) throws InterpreterException
	{
		
		Provider provider = interpreterContext.getProvider();
		
		// Create slicer
		Set slicer = createSlicer(provider, interpreterContext);
		boolean emptyAxis = false;

		SecurityManagerInterface sec = ( ( Cube )getCube() ).getSecurityManager ( provider );
		if ( sec != null )
		{
			// applySecurity is cleared by callers whose axes were already secured, so they are not
			// filtered twice.
			if ( applySecurity )
			{
				axes = sec.applySecurity ( axes, interpreterContext );
			}
			
			ISet [ ] s = new Set [ ] { slicer };
			// An empty slicer is not passed to security; a non-empty slicer that security empties
			// makes the whole query empty.
			if ( slicer.size( ) > 0 )
			{
				s = sec.applySecurity ( s, interpreterContext );
				slicer = ( Set ) s [ 0 ];
				
				if ( slicer.size( ) == 0 )
				{
					emptyAxis = true;
				}
			}
		}
		
		if ( slicer.containsNullMembers( ) )
		{
			emptyAxis = true;
		}
		
		// The set is copied before it is modified because this
		// query may be executed again, and it would need the original
		// set.
		ISet [] copiedAxes = new ISet[ axes.length ];
		for ( int i = 0; i < copiedAxes.length; i++ )
		{
			copiedAxes[ i ] = axes[ i ];
		}
		
		for ( int i = 0 ; i < axes.length ; i++ )
		{
			ISet axis = axes[ i ];
			if ( axis instanceof CrossJoinedSet )
			{			
				axes[ i ] = ( ( CrossJoinedSet ) axis ).removeNullMembersFromCrossJoinedSet( );
			}
			else if ( axis instanceof Set )
			{
				axes[ i ] = ( ( Set ) axis ).removeNullMembers( );
			}
		}
		
		// One empty axis after stripping is enough to skip calculation for the whole query.
		for ( int i = 0 ; i < axes.length ; i++ )
		{
			if ( axes[ i ].isEmpty( ) )
			{
				emptyAxis = true ;
			}
		}
		// The last argument tells the helper whether cells will be computed.
		resultSet = SecuredResultSetHelper.createSecuredResultSet(copiedAxes, slicer, interpreterContext, !emptyAxis);
		
		/*
		 * The same hierarchy is not allowed on more than one axis.
		 */
		HashSet<IHierarchy> hs = new HashSet<IHierarchy>();
		// Hierarchies of axis 0 seed the set, and each later axis is checked against all earlier
		// ones; for example, a hierarchy on axes 0 and 2 fails with axis number 2 in the message.
		if(axes.length > 0 && !axes[0].isEmpty()){
			hs.addAll(Arrays.asList(axes[0].getHierarchies()));
		}
		for(int i = 1; i < axes.length; i++){
		    IHierarchy [] axisDims = axes[i].getHierarchies();
		    for (int j = 0; j < axisDims.length; j++){
		        if (hs.contains(axisDims[j])){
		            //throw the exception to prevent inconsistent query result
		            throw new InterpreterException("X01448", new String[] { Integer.toString(i), axisDims[j].toString()});
		        }
		        hs.add(axisDims[j]);
		    }
		}
		
		boolean isPipelineResultSet = resultSet.isPipelining();
		
		if ( ! emptyAxis )
		{
			long ticks = System.currentTimeMillis();
			// The engine is told whether the slicer holds a tuple before any cells are calculated.
			calculationEngine.slicerInitalized(!slicer.isEmpty());
			ticks = System.currentTimeMillis() - ticks;

			
			if( isPipelineResultSet )
			{
				ticks = System.currentTimeMillis();
				ExecutorService executorService = UnboundedThreadPool.getThreadPool();
				
				// The execution gets its own copy of the interpreter context.
				
				InterpreterContext clonedContext = new InterpreterContext( interpreterContext );
				
				Callable<Void> thread = new CallExecute( this, (IPipelineResultSet)resultSet, clonedContext );
				thread = ROLAPCallable.decorateCallable( thread );
				
				// Parallel-capable result sets are submitted and execute returns at once;
				// otherwise the task runs on this thread, rethrowing InterpreterException and
				// wrapping any other exception as a runtime exception.
				if( resultSet.supportsParallelAccess() )
				{
					executorService.submit( thread );
				}
				else
				{
					try
					{
						thread.call();
					} 
					catch (InterpreterException e)
					{
						throw e;
					}
					catch (Exception e)
					{
						RuntimeException re = XQERuntimeException.wrap(e);
						throw re;
					}
				}
			}
			else
			{
				ticks = System.currentTimeMillis();
				resultSet = calculationEngine.execute( resultSet, this );
			}

			// Axis properties, cell properties and the engine's calculated members are attached
			// whether or not the result set is pipelined.
			resultSet.setPropertiesOnAxes( axisToProperties );
			resultSet.setCellProperties( cellProperties );
			resultSet.addLocalScopedCalculatedMembers(calculationEngine.getAllCalcedMembers());
			
			ticks = System.currentTimeMillis() - ticks;

			// May also remove cells through the null-suppression routine, which must happen before
			// finalizeResultSet reads the flags.
			boolean processNonEmpty = hasNonEmptyAxes( );
			
			ticks = System.currentTimeMillis();
			// Pipelined result sets are not finalized here.
			if ( ! isPipelineResultSet )
			{
				if ( processNonEmpty )
				{
					// Passing null instead of the flags finalizes without non-empty processing.
					resultSet.finalizeResultSet( nonEmptyAxes );
					ticks = System.currentTimeMillis() - ticks;
				}
				else
				{
					resultSet.finalizeResultSet( null );
				}
			}
		}
		else
		{
			// The empty path finalizes with the flags but attaches no cell properties or
			// calculated members.
			if ( ! isPipelineResultSet )
			{
				resultSet.finalizeResultSet( nonEmptyAxes );
			}
			
			resultSet.setPropertiesOnAxes( axisToProperties );
			
			// Distinguishes an empty result caused by a null slicer member from one caused by an
			// empty axis.
			if ( slicer.containsNullMembers( ) )
			{
				resultSet.setSlicerEmpty( );		
			}			
		}
		return true;
	}
	
	/*
	 * Iterates through every cell in the result set and removes the cells whose tuples contain members
	 * that only occur in tuples without a COG_OQP_INT_ marker member.
	 */
	private void suppressNullsInNorbevia8ResultSet() throws InterpreterException
	{
		// Works only on a materialized result, since it iterates the cells twice and removes some
		// of them.
		if (resultSet.isPipelining()) throw new UnsupportedOperationException("Suppress nulls not supported on a pipelined result set.");
		HashMap<IMember, Boolean> memsToNotNull = new HashMap<IMember, Boolean>();
		CrossJoinedSet cjs = resultSet.getAxisCrossJoinedSet();
		
		// First pass: members of every cell whose tuple holds no marker are recorded as members to
		// keep.
		Iterator<ICell> it = resultSet.iterator();
		
		while (it.hasNext())
		{
			Cell c = ( Cell ) it.next();
			ITuple t = cjs.getTuple( c.getOrdinal() );
			boolean foundMarker = false;
			for (int i=0;i<t.size()&&!foundMarker;i++)
			{
				if (isC8Marker(t.getMember( i )))
				{
					foundMarker = true;
				}
			}
			if (!foundMarker)
			{
				for (int i=0;i<t.size()&&!foundMarker;i++)
				{
					IMember m = t.getMember( i );
					if (!memsToNotNull.containsKey( m ))
					{
						memsToNotNull.put(m, Boolean.TRUE);
					}
				}
			}

		}
		
		
		// Second pass: a cell is removed when any member of its tuple is neither recorded nor a
		// marker. For example, if cell (M1, X) has no marker, then X is kept, and a cell (Y,
		// marker) is removed because Y never appeared there.
		it = resultSet.iterator();
		while (it.hasNext())
		{
			Cell c = ( Cell ) it.next();
			ITuple t = cjs.getTuple( c.getOrdinal() );
			boolean removed = false;
			for (int i = 0; i < t.size()&&!removed; i++)
			{
				IMember m = t.getMember( i );
				if (!memsToNotNull.containsKey( m )&&!isC8Marker(m))
				{
					it.remove();
					removed = true;
				}
			}
		}
		// Every axis is then flagged non-empty, so finalizeResultSet also prunes the empty rows
		// and columns left behind.
		for (int i=0;i<nonEmptyAxes.length;i++)
		{
			nonEmptyAxes[i]=true;
		}
	}
	private boolean isC8Marker(IMember m)
	{
		String markerString = "COG_OQP_INT_";
		// A marker is a calculated member whose name starts with the prefix and whose calculation
		// string equals "1", ignoring case.
		return (m.isCalculatedMember()&&m.getName().startsWith(markerString)&&((CalculatedMember)m).getCalculationString().equalsIgnoreCase( "1"));
	}
	public void setContainsNullTag(Boolean b)
	{
		containsNullTag = b;
	}
	
	public boolean containsNullTag()
	{
		return containsNullTag;
	}
	
	/**
	 * Returns true when any axis is flagged non-empty; with zero axes it returns false. As a side
	 * effect, a top-level query with the alwaysSuppressNulls environment setting to true first
	 * runs the null-suppression routine, which flags every axis and so makes this return true.
	 */
	public boolean hasNonEmptyAxes() throws InterpreterException
	{
		boolean hasNonEmpty = false;
		boolean explicitNonEmptyOnSingleAxis = false;
		if ( nonEmptyAxes.length == 1 && nonEmptyAxes[0]) 
		{
			explicitNonEmptyOnSingleAxis = true;  
		}
		String alwaysSuppressNulls = Environment.getEnvironmentVariable("alwaysSuppressNulls");
		if (!isSubQuery&&(alwaysSuppressNulls!= null && alwaysSuppressNulls.equalsIgnoreCase( "true" )))
		{
			suppressNullsInNorbevia8ResultSet();
			
		}
		// Only checked if the query has more than one axis or its single axis is explicitly non-empty
		if ( nonEmptyAxes.length > 1  || ( nonEmptyAxes.length == 1 && explicitNonEmptyOnSingleAxis ) ) 
		{
			for ( int i = 0; i < nonEmptyAxes.length ; i++ )
			{
				if ( nonEmptyAxes[ i ] )
				{
					hasNonEmpty = true;
				}
			}
		}

		return hasNonEmpty;
	}
	public boolean[ ] axesHaveNonEmpty()
	{
		// Returns the live flags array, so changes by the caller affect finalization.
		return nonEmptyAxes;
	}
	
	/**
	 * Runs the calculation for a pipelined result set on its own context, binding that context to
	 * the current data context and popping that data context when done only if it was pushed here.
	 */
	private class CallExecute extends PipelineCallable<Void>
	{
		private final SelectQuery selectQuery;
		private final InterpreterContext ourContext;
		
		CallExecute( SelectQuery sQuery, IPipelineResultSet pipelineResultSet, InterpreterContext clonedContext )
		{
			super( pipelineResultSet );
			selectQuery = sQuery;
			ourContext = clonedContext;
		}

		@Override /* From PipelineCallable<Void> */
		public Void callImpl() throws Exception
		{
			// The engine comes from the cloned context, not from the query's own calculationEngine
			// field.
			ICalculationEngine ourEngine  = ourContext.getCalculationEngine();
        	IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
        	XDataContext dc = env.getDataContext();
        	boolean pushed = false;
        	// A data context is pushed only when this thread has none, and only that pushed
        	// context is popped afterwards, leaving an existing one in place.
        	if( dc == null )
        	{
        		dc = env.pushDataContext();
        		pushed = true;
        	}
        	// The context and data context are linked both ways before the engine runs, so code
        	// reached during evaluation can find the interpreter context.
        	ourContext.setXDataContext(dc);
        	dc.setInterpreterContext(ourContext);

        	
        	try
			{
	        	ourEngine.execute( getPipelineRS(), selectQuery );
	        	return null;
			}
			finally
			{
				// The pop runs in finally, so a failing calculation still releases the data
				// context this task pushed.
				if( pushed )
				{
					env.popDataContext( dc );
				}
			}
		}
	}
}
