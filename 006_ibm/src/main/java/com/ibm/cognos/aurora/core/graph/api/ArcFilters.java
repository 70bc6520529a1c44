/*
 * Static factories for IFilter<IArc> predicates that test an arc's id, label, start or end vertex,
 * or a property value. Single tests are anonymous filters, and the connecting filters combine them
 * with the and and or helpers inherited from Filters, so any result can be composed further.
 */
package com.ibm.cognos.aurora.core.graph.api;

import com.ibm.cognos.aurora.core.util.collection.Filters;
import com.ibm.cognos.aurora.core.util.collection.IFilter;

/**
 * Filters on arcs.
 * 
 */
public final class ArcFilters extends Filters
	{
	public static IFilter<IArc> allTrue()
		{
		return allTrue(IArc.class);
		}
	
	public static IFilter<IArc> allFalse()
		{
		return allFalse(IArc.class);
		}
	
	public static IFilter<IArc> hasId( final int arcId )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return arc.getId()==arcId;
				}
			};
		}
	
	/**
	 * An arc passes when its label equals any of the given labels; a null or empty label list lets
	 * every arc pass.
	 */
	public static IFilter<IArc> hasLabel( final String... labels )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				if( null==labels || labels.length==0 )
					return true;
				
				for( String label : labels )
					{
					if( arc.getLabel().equals( label ) )
						return true;
					}
				
				return false;
				}
			};
		}
	
	/**
	 * Matches by the vertex's equals; hasStartId matches on the numeric id alone.
	 */
	public static IFilter<IArc> hasStart( final IVertex start )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return arc.getStart().equals( start );
				}
			};
		}
	
	public static IFilter<IArc> hasStartId( final int startId )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return arc.getStart().getId()==startId;
				}
			};
		}
	
	public static IFilter<IArc> hasEnd( final IVertex end )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return arc.getEnd().equals( end );
				}
			};
		}
	
	public static IFilter<IArc> hasEndId( final int endId )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return arc.getEnd().getId()==endId;
				}
			};
		}
	
	/**
	 * Directed: an arc running from end to start does not pass.
	 */
	public static IFilter<IArc> connects( final IVertex start, final IVertex end )
		{
		return and( hasStart(start), hasEnd(end) );
		}
	
	public static IFilter<IArc> connects( final int startId, final int endId )
		{
		return and( hasStartId(startId), hasEndId(endId) );
		}
	
	/**
	 * Passes an arc in either direction, so for (3, 7) both 3→7 and 7→3 pass.
	 */
	public static IFilter<IArc> connectsUndirected( IVertex v1, IVertex v2 )
		{
		return or( connects(v1,v2), connects(v2,v1) );
		}
	
	public static IFilter<IArc> connectsUndirected( int vId1, int vId2 )
		{
		return or( connects(vId1,vId2), connects(vId2,vId1) );
		}
	
	/**
	 * Applies any vertex filter to the arc's start vertex.
	 */
	public static IFilter<IArc> startPasses( final IFilter<IVertex> vertexFilter )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return vertexFilter.passes( arc.getStart() );
				}
			};
		}
	
	public static IFilter<IArc> endPasses( final IFilter<IVertex> vertexFilter )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				return vertexFilter.passes( arc.getEnd() );
				}
			};
		}
	
	/**
	 * Null-aware equality. A missing (null) property passes only when the wanted value is also
	 * null, and a non-null property passes only when equals holds, so hasPropertyValue("w", null)
	 * selects arcs without w.
	 */
	public static IFilter<IArc> hasPropertyValue( final String propertyName,
			final Object propertyValue )
		{
		return new IFilter<IArc>()
			{
			@Override
			public boolean passes( IArc arc )
				{
				Object value = arc.getPropertyValue( propertyName );
				if( null==value )
					{
					if( null==propertyValue )
						return true;
					else
						return false;
					}
				else
					{
					if( null==propertyValue )
						return false;
					else
						return value.equals( propertyValue );
					}
				}
			};
		}
	
	/**
	 * Private, so the class only serves its static factories and is never instantiated.
	 */
	private ArcFilters()
		{
		//  this space intentionally left blank
		}
	}
