package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CMSessionIdentity
    implements ICMSessionIdentity
    {

    /**
     * @param anIdentity identity string; the default name is taken from the text
     *      after the last colon (or after the first double quote if there is no colon)
     *      up to the last double quote.
     * @param aType type string; the part after the first colon is kept as the type.
    */
    public CMSessionIdentity(
            String anIdentity,
            String aType
            ) 
        {
        String COLON= ":";
        String DOUBLE_QUOTE ="\"";
        this.identity = anIdentity;
        this.type = aType.substring( aType.indexOf(COLON) +1 );
        // anIdentity must be non-null and contain a double quote after the chosen start, or
        // substring throws. For example, 'u:"abc"' gives the default name 'abc', and 'a:b:"c"'
        // gives 'c' because the last colon wins.
        if ( (anIdentity.lastIndexOf(COLON) )!= -1)
            {
            this.defaultName=anIdentity.substring(anIdentity.lastIndexOf(COLON)+1, anIdentity.lastIndexOf(DOUBLE_QUOTE));
            }
        else
            {
            this.defaultName=anIdentity.substring(anIdentity.indexOf(DOUBLE_QUOTE)+1, anIdentity.lastIndexOf(DOUBLE_QUOTE));
            }  
        }
    
    /** 
     * Creates a new Session identity based on defaultName, searchPath, and objectClass
     *
     */
    public CMSessionIdentity(
            String aDefaultName,
            String aSearchPath,
            String anObjectClass
            ) 
        {
        this.defaultName = aDefaultName;
        this.identity = aSearchPath;
        this.type = anObjectClass;
        }
    
    
    @Override
    public String getDefaultName( )
        {
        return this.defaultName;
        }
    
    @Override
    public String getIdentity( )
        {                
        return this.identity;
        }
    
    @Override
    public String getType( )
        {           
        return this.type;
        }  
    
    /**
     * Returns a String representation of the SessionIdentity
     * @return string
     */
    @Override
    public String toString()
        {
        StringBuilder buf = new StringBuilder();
        buf.append( "(name: " )
           .append( this.defaultName )
           .append( ", identity: " )
           .append( this.identity )
           .append( ", type: " )
           .append( this.type )
           .append( ")" );           
        return buf.toString();
        }
    
    
    /**
     * Compares two CMSessionIdentity objects
     * @param other
     * @return boolean
     */
    @Override
    public boolean equals( Object other) 
        {
        // check for null
        if (null==other)
            {
            return false;
            }
        // check for same class
        if (!(other instanceof CMSessionIdentity))
            {
            return false;
            }
        // compare properties
        CMSessionIdentity otherKey =  (CMSessionIdentity)other;
        EqualsBuilder eb = new  EqualsBuilder();
        eb.append( this.defaultName, otherKey.defaultName );
        eb.append( this.identity, otherKey.identity );
        eb.append( this.type, otherKey.type );
        return (eb.isEquals());
        }


    // for parameter support
    @Override
    public void  addParameter(
            String name,
            String parameter
            )
        {
        // The parameter map is created lazily on the first add. A later add with the same name
        // replaces the earlier value.
        if ( parameters == null )
            {
            parameters = new HashMap<String,String>( );
            }
        
        parameters.put( name, parameter  );
        }

    // get a parameter value or null
    @Override
    public String getParameterValue(
            String name
            )
        {
        String  ans = null;
        if ( parameters != null)
            {
            ans   = this.parameters.get( name );     
            }
        return ans;
        }

    /**Get hash code for object
     * @return integer**/
    @Override
    public int hashCode() 
        {
        //use cached value if present
        if (this.cachedHashCode!= Integer.MIN_VALUE)
            return this.cachedHashCode;
            
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append( this.defaultName );
        hcb.append( this.identity );
        hcb.append( this.type );
        this.cachedHashCode = hcb.toHashCode();
        
        //Integer.MIN_VALUE marks a hash not yet computed, so map it to 0
        if (this.cachedHashCode == Integer.MIN_VALUE)
            { 
            this.cachedHashCode = 0;
            }
        return this.cachedHashCode;
        }

    
    // local object variables
    String identity;
    String type;
    String defaultName;
    /**
     * Integer.MIN_VALUE is the "not yet computed" sentinel.
     */
    private int cachedHashCode = Integer.MIN_VALUE;
    private Map<String, String> parameters;
    }
