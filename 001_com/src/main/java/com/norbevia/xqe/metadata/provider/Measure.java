/*
 * Represents a measure member. It adds precision, scale, units, and regular and semi aggregate
 * types to Member, and overrides the Member aggregate getters, which throw
 * UnsupportedOperationException, so that measures report their stored values. The aggregate
 * getters run initialiseProperties before reading their fields, while the setters assign directly.
 * copyFrom extends Member.copyFrom with these five fields, and most other IMeasure queries return
 * fixed empty, null or false results.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class Measure extends Member implements IMeasure
{
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
		new BeanPropertySupport( Measure.class );

	static final long serialVersionUID = 7647274105530911872L;

    int precision;
    int scale;
    /**
     * Both aggregate kinds start as UNKNOWN until a setter or initialiseProperties assigns them.
     */
    AggregateTypeEnum regularAggregate = AggregateTypeEnum.UNKNOWN;
    AggregateTypeEnum semiAggregate = AggregateTypeEnum.UNKNOWN;
    String units;    
    
    public Measure(String name)
	{
		super(name);
         precision = 0;
         scale = 0;
         units = null;
	}

	public Measure()
	{		
		precision = 0;
        scale = 0;
        units = null;				
	}

    /**
     * Overrides the Member check, which asks the member's dimension, so a measure reports true
     * even when no level or dimension resolves.
     */
    public boolean isMeasure()
    {
        return true;
    }

    /**
     * Returns the dataType field inherited from Metadata, where Member itself always reports
     * MemberType.MEMBERTYPE.
     */
    public IDataType getDataType()
    {
        return dataType;
    }

    public int getPrecision()
    {
        return precision;
    }
    
    public void setPrecision( int thePrecision ) {
       precision = thePrecision;
    }

    public int getScale()
    {
        return scale;
    }
    
    public void setScale( int theScale ) {
    	scale = theScale;
    }

    public String getUnits()
    {
        return units;
    }
    
    public void setUnits( String theUnits ) {
    	units = theUnits;
    }

    public AggregateTypeEnum getRegularAggregate()
    {
        initialiseProperties();
    	return regularAggregate;
    }

    public AggregateTypeEnum getSemiAggregate()
    {
        initialiseProperties();
    	return semiAggregate;
    }
    
    public void setRegularAggregate(AggregateTypeEnum theRegularAggregate) {
    	regularAggregate = theRegularAggregate;
    }
    
    public void setSemiAggregate(AggregateTypeEnum theSemiAggregate) {
    	semiAggregate = theSemiAggregate;
    }
		
	/**
	 * A new zero-length array is returned on each call, where Member throws
	 * UnsupportedOperationException instead.
	 */
	public IAggregateRule[] getAggregateRules()
	{
		return new IAggregateRule[ 0 ];
	}

	public IScopeRelationship getScopeRelationship( IMetadata theMetadata )
	{
		return null;
	}
    
    
	public IScopeRelationship[] getScopeRelationships()
	{
		return new IScopeRelationship[ 0 ];
	}
	
    
	public IQuerySubject getQuerySubject()
	{
		return null;
	}


   	public String getExpression()
	{
		return null;
	}


	public AllocationRule getAllocationRule()
	{
		return null;
	}

	
	
	
	public BeanPropertySupport getBeanPropertySupport()
	{
		return BEAN_PROPERTY_SUPPORT;
	}

	public boolean isMFWMeasure()
	{
		return false;
	}

	public String getFormat()
	{
		return null;
	}

	public Integer getSolveOrder()
	{
		return null;
	}
	
	protected void copyFrom(Metadata from)
	{
	    // The cast throws ClassCastException when from is not a Measure; super.copyFrom runs
	    // first, so the Member and Metadata fields are copied before the five measure fields.
	    Measure fromMeasure = (Measure) from;
	    super.copyFrom(from);
		precision = fromMeasure.precision;                     
		regularAggregate = fromMeasure.regularAggregate;             
		scale = fromMeasure.scale;
		semiAggregate = fromMeasure.semiAggregate;                  
		units = fromMeasure.units;
	}
	

}
