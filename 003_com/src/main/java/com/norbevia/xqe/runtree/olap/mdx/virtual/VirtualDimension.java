/*
 * Merges one or two source dimensions, drawn from other cubes, into a single dimension of a
 * virtual cube. The constructors first record the sources. They then give the default hierarchy
 * the combined ragged and unbalanced flags and build its levels pairwise by depth. Finally they
 * set a time or measure type only when each source has that type. fetchFirstLevelMembers merges
 * first-level members by output name, using the hidden-member, rename and translation data held by
 * the owning CSVirtualCube. The IServerDimension methods expose the dimension through casts to the
 * default hierarchy and the cube.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.zalnenex.mdx.util.MemStats;
import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class VirtualDimension extends Dimension implements
		IServerDimension
{
	/**
	 * Primary source dimension; both constructors set it, and level building and first-level
	 * member lookup always start from it.
	 */
	IDimension dA;
	/**
	 * Second source dimension, null when built from one dimension; each use of it is guarded by a
	 * null check.
	 */
	IDimension dB;
	

	/**
	 * Wraps a single source. The hierarchy is built before initialiseLevels, which reads the
	 * default hierarchy and passes it to each new VirtualLevel.
	 */
	public VirtualDimension( IDimension dimension, String dimensionName, Cube cube )
	{
		super( dimensionName, cube );
		
	    dA = dimension;
		dB = null;
	
		VirtualHierarchy hierarchy = new VirtualHierarchy( dimensionName, this );
		initHierTypeAttributes( hierarchy, dimension, null );

		initialiseLevels();
		
        if( dimension.isTimeDimension() )
        {
            setType( DimensionTypeEnum.TIME );
        }
		else if( dimension.isMeasuresDimension() )
			setType( DimensionTypeEnum.MEASURE );
	}

	/**
	 * A mixed pair, such as one time and one regular dimension, gets neither TIME nor MEASURE:
	 * setType is called only when both sources agree.
	 */
	public VirtualDimension( IDimension dimensionA, IDimension dimensionB, String dimensionName, Cube cube )
	{
		super( dimensionName, cube );

		dA  = dimensionA;
		dB  = dimensionB;
	
		VirtualHierarchy hierarchy = new VirtualHierarchy( dimensionName, this );
		initHierTypeAttributes( hierarchy, dimensionA, dimensionB );
		
		initialiseLevels();
		
        if( dimensionA.isTimeDimension() && dimensionB.isTimeDimension() )
        {
            setType( DimensionTypeEnum.TIME );
        }
		else if( dimensionA.isMeasuresDimension() && dimensionB.isMeasuresDimension() )
			setType( DimensionTypeEnum.MEASURE );
	}	

	/**
	 * Pairs the default-hierarchy levels of both sources by depth index and makes one VirtualLevel
	 * per index, so the level count is the larger of the two counts. Example: A has Year, Quarter,
	 * Month and B has YEAR, Period. Index 0 gives Year (names equal ignoring case), index 1 gives
	 * "Quarter Period", and index 2 gives Month from A alone.
	 */
	private void initialiseLevels()
	{	
		ILevel[] levelsA = dA.getDefaultHierarchy().getLevels().toArray( new ILevel[0] );
		// Starts empty, so a single-source dimension runs the loop over A's levels only.
		ILevel[] levelsB = new VirtualLevel[0];
	    VirtualHierarchy defHier = (VirtualHierarchy) getDefaultHierarchy();
		if(dB != null)
			 levelsB = dB.getDefaultHierarchy().getLevels().toArray( new ILevel[0] );

		for(int i = 0; i < levelsB.length || i < levelsA.length; i++)
		{
			ILevel levelA = null;
			if(i < levelsA.length)
				levelA = levelsA[i];

			ILevel levelB = null;
			if(i < levelsB.length)
				levelB = levelsB[i];
			
			  // Both sources reach this depth: the level keeps both, takes A's data type, and
			  // receives B's member properties before A's.
			  if(levelB != null && levelA != null)
			  {
				  String nameA = levelA.getName();
				  String nameB = levelB.getName();
				  String levelName;
				  if(nameA.equalsIgnoreCase(nameB))
				  {
					  levelName = nameA;
				  }
				  else 
				  {
					  levelName = nameA + " " + nameB;
				  }
				  VirtualLevel output = new VirtualLevel(levelName, defHier);
				  output.levelA = levelA;
				  output.levelB = levelB;
				  output.setDataType(levelA.getDataType());
				  addMemberProperties( output, levelB);
				  addMemberProperties( output, levelA);
			  }
			  else if(levelB != null)
			  {
				  String levelName = levelB.getName();
				  VirtualLevel output = new VirtualLevel(levelName, defHier);
				  output.levelA = levelB;
				  output.setDataType(levelB.getDataType());
				  addMemberProperties( output, levelB);
			  }
			  else if(levelA != null)
			  {
				  String levelName = levelA.getName();
				  VirtualLevel output = new VirtualLevel(levelName, defHier);
				  output.levelA = levelA;
				  output.setDataType(levelA.getDataType());
				  addMemberProperties( output, levelA);
			  }
		    
		}
	}
	
	 @SuppressWarnings("unchecked")
	private void addMemberProperties( VirtualLevel outputLevel, ILevel level )
	   {
	       List<IProperty> properties = level.getMemberProperties();
	       for ( IProperty prop : properties )
	       {
	            Property property = (Property) prop;
	            VirtualPropertyName virtualProp = new VirtualPropertyName( prop.getName(), outputLevel );
	            
	            if ( property instanceof IServerPropertyName )
	            {
	                virtualProp.setCSColumnInfo( (( IServerPropertyName) prop).getCSColumnInfo() ); 
	            }
	    
	            outputLevel.addMemberProperty( virtualProp );
	        }
	   }
	
	/**
	 * Either source being ragged (or unbalanced) marks the hierarchy so; an absent B counts as
	 * false. These stored flags are the unsecured shape that VirtualHierarchy.getCSHierarchyType
	 * falls back to.
	 */
	private void initHierTypeAttributes( VirtualHierarchy hierarchy, IDimension dimensionA, IDimension dimensionB)
	{
		boolean isRaggedA = dimensionA.getDefaultHierarchy().isRagged();
		boolean isUnbalancedA = dimensionA.getDefaultHierarchy().isUnbalanced();
		boolean isRaggedB = false;
		boolean isUnbalancedB = false;
		
		if ( dimensionB != null )
		{
			isRaggedB = dimensionB.getDefaultHierarchy().isRagged();
			isUnbalancedB = dimensionB.getDefaultHierarchy().isUnbalanced();
		}
		
		hierarchy.setIsRagged( isRaggedA || isRaggedB );
		hierarchy.setIsUnbalanced( isUnbalancedA || isUnbalancedB );
	}

	/**
	 * Builds the first level in three passes. First it indexes B's visible members by output name.
	 * Next it walks A's visible members, pairing each with the B member of the same output name.
	 * Last it appends B members whose output name no A member took. The output name is the cube's
	 * rename for the qualified name, else the member name passed through the source's translation
	 * map, else the plain name. Example: A's Canada and B's Canada give one merged member, and a
	 * B-only Mexico is appended at the end.
	 */
	protected OrderedMap fetchFirstLevelMembers() throws MetadataException, ProviderException
	{
		CSVirtualCube cube = (CSVirtualCube) getCube();
		// Key form is the bracketed source cube name, a dot, then the unique name; member keys
		// checked against hiddenMembers and the rename map use the same form.
		String dAUname = "["+dA.getCube().getName() + 
								"]." +  
								dA.getUniqueName();   


		HashMap translationA = (HashMap) cube.fqDimensionNameToTranslation.get( dAUname );
		HashMap translationB = null;
		VirtualLevel level0 = (VirtualLevel) getLevel( 0 );
		boolean isMeasureDim = dA.isMeasuresDimension();


		OrderedMap result = new OrderedMap();

		HashSet hiddenMembers = cube.getHiddenMembers();
		HashMap fnNameToOutputName = cube.getFqMemberNameToOutputName();
		HashSet addedToOutput = new HashSet();

		// Output name to B member; a later B member with the same output name replaces an earlier
		// one.
		HashMap secondMembers = new HashMap();


		if(dB != null)
		{
			String dBUname = "["+dB.getCube().getName() + 
			"]." +  
			dB.getUniqueName();   

			
			
			translationB = (HashMap) cube.fqDimensionNameToTranslation.get( dBUname );	
			IMember[] secondLevelMembers = dB.getLevel(0).getMembers().toArray(new IMember[0]);

			for (int i = 0; i < secondLevelMembers.length; i++ )
			{
				IMember member = secondLevelMembers[i];
				String fqName = "["+member.getDimension().getCube().getName()+"]." + member.getUniqueName();
				if(!hiddenMembers.contains(fqName))
				{
					String outputName = (String) fnNameToOutputName.get(fqName);
					if ( outputName == null )
					{
						outputName = member.getName();
						if ( ( translationB != null ) && ( translationB.containsKey( outputName ) ) )
						{
							outputName = (String) translationB.get( outputName );
						}
					}
					secondMembers.put(outputName, member);
				}
			}
		}



		IMember[] membersA = dA.getLevel(0).getMembers().toArray(new IMember[0]);

		for(int i = 0; i < membersA.length; i++)
		{
			IMember mA = membersA[i];
			String fqName = "["+mA.getDimension().getCube().getName()+"]." + mA.getUniqueName();
			if(!hiddenMembers.contains(fqName))
			{
				String outputName = (String) fnNameToOutputName.get(fqName);
				if ( outputName == null )
				{
					outputName = mA.getName();
					if ( ( translationA != null ) && ( translationA.containsKey( outputName ) ) )
					{
						outputName = (String) translationA.get( outputName );
					}
				}

				IMember virtualMember = null;
				// Recording the name in addedToOutput stops the final B pass from adding this name
				// a second time.
				if(secondMembers.containsKey(outputName))
				{
					IMember mB = (IMember) secondMembers.get(outputName);
					// Measures become VirtualMeasure. Other members become a VirtualMemberProxy
					// over data cached by the cube when proxies are enabled, else a VirtualMember
					// holding the sources directly.
					if(!isMeasureDim)
					{
						if ( CSVirtualCube.useVirtualMemberProxy() )
						{
							MetadataCacheKey cacheKey = cube.cacheVirtualMemberData( mA, mB, outputName, level0, null );
							virtualMember = new VirtualMemberProxy( cacheKey, outputName, level0, null );
						}
						else
						{
							virtualMember = new VirtualMember(mA, mB, outputName, level0);
						}
					}
					else
					{
						virtualMember = new VirtualMeasure(mA, mB, outputName, level0);
					}
					result.put(virtualMember);
					addedToOutput.add(outputName);
				}
				else
				{
					// No B counterpart, so the member is built from A alone.
					if(!isMeasureDim)
					{
						if ( CSVirtualCube.useVirtualMemberProxy() )
						{
							MetadataCacheKey cacheKey = cube.cacheVirtualMemberData( mA, null, outputName, level0, null );
							virtualMember = new VirtualMemberProxy( cacheKey, outputName, level0, null );
						}
						else
						{
							virtualMember = new VirtualMember(mA, outputName, level0);
						}
					}
					else
					{
						virtualMember = new VirtualMeasure(mA, outputName, level0);
					}
					result.put(virtualMember);
				}
				// Runs for each visible A member, paired or not; B-only members appended below are
				// not passed here.
				getMemoryStatistics(virtualMember);
			}
		}

		// B's first level is read again after A, so B-only members follow all A members in the
		// result.
		if(dB != null)
		{
			IMember[] secondLevelMembers = dB.getLevel(0).getMembers().toArray(new IMember[0]);
			for (int i = 0; i < secondLevelMembers.length; i++ )
			{
				IMember mB = secondLevelMembers[i];
				String fqName = "["+mB.getDimension().getCube().getName()+"]." + mB.getUniqueName();
				if(!hiddenMembers.contains(fqName))
				{
					String outputName = (String) fnNameToOutputName.get(fqName);
					if ( outputName == null )
					{
						outputName = mB.getName();
						if ( ( translationB != null ) && ( translationB.containsKey( outputName ) ) )
						{
							outputName = (String) translationB.get( outputName );
						}
					}

					if(!addedToOutput.contains(outputName))
					{
						IMember virtualMember = null;
						if(!isMeasureDim)
						{
							if ( CSVirtualCube.useVirtualMemberProxy() )
							{
								MetadataCacheKey cacheKey = cube.cacheVirtualMemberData( mB, null, outputName, level0, null );
								virtualMember = new VirtualMemberProxy( cacheKey, outputName, level0, null );
							}
							else
							{
								virtualMember = new VirtualMember(mB, outputName, level0);
							}
						}
						else
						{
							virtualMember = new VirtualMeasure(mB, outputName, level0);
						}
						result.put(virtualMember);
					}
				}
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * Does nothing unless MemStats system stats are on. It then sizes merged non-measure
	 * VirtualMembers that are not single members, and every proxy.
	 */
	private void getMemoryStatistics( IMember member )
	{
		if ( !MemStats.systemStatsEnabled() )
			return;

		if ( member instanceof VirtualMember )
		{
			VirtualMember virtualMember = (VirtualMember) member;
			boolean isVirtualMeasure = ( member instanceof VirtualMeasure );
			if ( !isVirtualMeasure && !( virtualMember.isSingleMember() ) )
				sizeObject( virtualMember );
		}
		else if ( member instanceof VirtualMemberProxy )
		{
			VirtualMemberProxy virtualMemberProxy = (VirtualMemberProxy) member;
			sizeObject( virtualMemberProxy );
		}
	}


	/**
	 * Gives MemStats the member class with the (IMember, IMember, String, ILevel) constructor
	 * signature and matching values. Reading sourceMembers[1] relies on a second source member,
	 * which is why the caller skips single members.
	 */
	private void sizeObject( VirtualMember virtualMember )
	{
		Class[] constructorParameterTypes = {
				IMember.class, 	// param 1
				IMember.class, 	// param 2
				String.class, 	// param 3
				ILevel.class 	// param 4
			 };

		IMember[] sourceMembers = virtualMember.getSourceMembers();
		Object[] constructorParameters = {
				sourceMembers[0], 					// param 1
				sourceMembers[1], 					// param 2
				virtualMember.getName(), 			// param 3
				virtualMember.getLevel()	// param 4
		};

		MemStats.sizeObject( (virtualMember).getClass(), constructorParameterTypes, constructorParameters );
	}

	/**
	 * Same sizing for proxies, with the (ICacheKey, String, ILevel, IMember) signature and the
	 * proxy's parent as the fourth value.
	 */
	private void sizeObject( VirtualMemberProxy virtualMemberProxy )
	{
		Class[] constructorParameterTypes = {
				ICacheKey.class, 	// param 1
				String.class, 	// param 2
				ILevel.class, 	// param 3
				IMember.class 	// param 4
			 };

		Object[] constructorParameters = {
				virtualMemberProxy.getCacheKey(), 			// param 1
				virtualMemberProxy.getName(), 				// param 2
				virtualMemberProxy.getLevel(), 		// param 3
				virtualMemberProxy.getParent()				// param 4
		};

		MemStats.sizeObject( (virtualMemberProxy).getClass(), constructorParameterTypes, constructorParameters );
	}
	
	
	
	
	public boolean isShell()
	{
		return false;
	}

	public long getCSCardinality()
	{
		// Delegates to the hierarchy, which sums the cardinality of every level.
		return (( VirtualHierarchy ) getDefaultHierarchy()).getCSCardinality();
	}

	public ICSCube getCSCube()
	{
		return (ICSCube) getCube();
	}

	public IServerHierarchy[] getCSHierarchies()
	{
		return getHierarchies().toArray( new IServerHierarchy[0] );
	}

	public IServerLevel[] getCSLevels()
	{
		return getDefaultHierarchy().getLevels().toArray( new IServerLevel[0] );
	}

	public IServerMember[] getCSMembers() throws Exception
	{
		// Each member is cast to IServerMember; a member of another type throws
		// ClassCastException.
		IMember[] members = getMembers();
		IServerMember[] membersOut = new IServerMember[members.length];
		for ( int i = 0; i < members.length; i++ )
			membersOut[i] = ( IServerMember ) members[i];
		return membersOut;
	}

	public int getCSOrdinal()
	{
		return getIndex();
	}

	// 1 = time, 2 = measures, 0 = other
	public int getCSType()
	{
	    // Time comes from isTimeDimension, but measures are recognised only by the exact name
	    // "Measures", not by the MEASURE type the constructors may set.
	    if ( isTimeDimension() )
            return 1;
	    else if ( getName().equals("Measures") )
			return 2;
		return 0;
	}

	public IServerHierarchy getDefaultCSHierarchy()
	{
		return (IServerHierarchy) getDefaultHierarchy();
	}

    public IServerMember getDefaultCSMember() throws Exception
    {
    	return (IServerMember) getDefaultMember();
    }
    
	public ArrayList getCSCalculatedMembers( boolean includeSessionScoped )
	{
		return CSMemberOperations.getCSCalculatedMembers( this, includeSessionScoped );
	}

	public boolean isDMR()
	{
		return false;
	}
}
