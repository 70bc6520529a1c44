/*
 * Holds a dimension member's place in a metadata tree: its parent, its children, its level and
 * properties such as type, rollup, suppression and business key. A fair read/write lock guards the
 * children list, and readers always receive copies of it. getLevel resolves the level lazily by
 * walking parent objects through the connection, and the hierarchy, dimension, isMeasure and XML
 * output all build on it. Members also act as values: equals and compareTo match a TextValue
 * against the caption, and hashKey keys on the unique name under a collator.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@BeanClassIntrospection( enabled = false )
public class Member extends Metadata implements IMember
{
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
		new BeanPropertySupport( Member.class );
	
	private static final String UNAME_STR = "UName";
	private static final String DYN_PROP_STR = "DynamicProperty";
	
	static final long serialVersionUID = 7647274105530911872L;

    protected Member parent = null;
    protected String parentUniqueName = null;
    protected ILevel level = null;
    protected int parentLevelNumber = -1; 
    /**
     * Written only under childrenWriteLock in addChild and read under childrenReadLock; copyFrom
     * replaces the reference outright, so the copy and its source then hold one list object.
     */
    protected List< IMember > children = new ArrayList< IMember >();
    protected int numberOfParents = 0;
    protected int childrenCardinality = 0;
    protected MemberTypeEnum type = MemberTypeEnum.UNKNOWN;
    protected RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;
    protected boolean suppressed = false;
    protected Value businessKey = null;

    /**
     * Both locks come from one fair ReentrantReadWriteLock built in each constructor, so many
     * readers can copy the list at once while addChild waits for them to finish.
     */
    protected Lock childrenReadLock;
    protected Lock childrenWriteLock;
    
    public Member( String name )
	{
		super( name );
		ReadWriteLock lock = new ReentrantReadWriteLock( true );
		childrenReadLock = lock.readLock();
		childrenWriteLock = lock.writeLock();
	}

	public Member()
	{
		ReadWriteLock lock = new ReentrantReadWriteLock( true );
		childrenReadLock = lock.readLock();
		childrenWriteLock = lock.writeLock();
	}
	
    public boolean isNull()
	{
		return false;
	}

	public void setNull() throws ValueMethodNotImplementedException
	{
		throw new ValueMethodNotImplementedException( getClass().getName() + ".setNull()" );
	}

    public int hashCode()
    {
        return super.hashCode();
    }
    
    /**
     * Wraps the unique name in a varchar value built with the given collator, so two members give
     * equal keys when the collator treats their unique names as equal.
     */
    public Object hashKey( Collator c ) {

        VarcharValue key = DataValueFactory.createVarcharValue( c );
        key.set( getUniqueName() );
        return key;
    }

    public boolean equals( Object o ) {

        if ( null == o ) {
            return false;
        } else if ( this == o ) {
            return true;
        }

        // Against text, a member is matched by its caption: a null caption equals only a null
        // TextValue, otherwise the strings must match exactly; any other object falls back to
        // Metadata equality.
        if ( o instanceof TextValue ) {
            TextValue that = ( TextValue ) o;
            String tmp = getCaption();
            if ( null == tmp ) {
                return that.isNull();
            }

            return tmp == that.getString() || tmp.equals( that.getString() );
        } else {
            return super.equals( o );
        }
    }

    public int compareTo( Object o ) {
        if ( null == o ) {
            return -1;
        } else if ( this == o ) {
            return 0;
        }

        if ( o instanceof TextValue ) {

            TextValue that = (TextValue)o;
            String tmp = getCaption();

            // A null caption equals a null text and sorts before any non-null text.
            if ( null == tmp ) {
                if ( that.isNull() ) {
                    return 0;
                } 
                return -1;
            } else {
                if ( tmp.equals( that.getString() ) ) {
                    return 0;
                } 
                
                // The comparison is run from the text's side and negated; if
                // that.compareTo(caption) gives 1, the result is -1.
                return that.compareTo( tmp ) * -1;
            }
        } else {
            return super.compareTo( o );
        }
    }
    
    /**
     * Reads the type field directly, without initialiseProperties; any type other than REGULAR or
     * UNKNOWN counts as calculated.
     */
    public boolean isCalculatedMember()
	{
		return type != MemberTypeEnum.REGULAR && type != MemberTypeEnum.UNKNOWN;
	}

	public boolean isExtendedCalculatedMember()
	{
		return false;
	}

	public boolean isExtendedCalculatedMemberTypeChildRef()
	{
		return false;
	}

	public boolean isExtendedCalculatedMemberWithFormula()
	{
		return false;
	}

	public boolean isProviderDefaultMember()
	{
		return false;
	}

	public IMember getDataMember()
	{
		return this;
	}

    /**
     * Returns a copy, so callers can change the list without touching this member's children; the
     * copy is taken under the read lock.
     */
    public List< IMember > getChildren()
	{
		childrenReadLock.lock();
		try {
			return new ArrayList< IMember >( children );
		} finally {
			childrenReadLock.unlock();
		}
	}

	public IMember getParent()
	{
		return parent;
	}

    protected void setParent(Member member) {
        parent = member;        
    }

    /**
     * This getter and the property getters below it run initialiseProperties before reading their
     * field, while the matching setters assign directly.
     */
    public String getParentUniqueName() {
        initialiseProperties();
        return parentUniqueName;
    }

    public MetadataType getObjectType()
	{
		return MetadataType.MEMBER;
	}

   
    /**
     * Synchronized so only one thread resolves and stores the level at a time; a null result is
     * not cached, so the next call walks the parents again.
     */
    public synchronized ILevel getLevel() {
        if ( level == null ) {

        	Metadata obj = (Metadata) getConnection().getParentObject( this );
            // Folders are skipped, so the first non-folder ancestor decides how the level is
            // found.
            while ( obj instanceof Folder )
                obj = (Metadata) getConnection().getParentObject( obj );

            if ( obj instanceof Level ) {

                level = (Level)obj;
            } else if ( obj instanceof Dimension ) {

                // A member hanging directly under a dimension sits on level 0 of the default
                // hierarchy.
                Dimension dim = (Dimension) obj;
                IHierarchy hier = dim.getDefaultHierarchy();
                level = hier.getLevel( 0 );
            } else if ( obj instanceof IMember ) {

                // the level is the depth of the member chain below the dimension,
                // taken from the dimension's default hierarchy

                int levelCount = 0;
                // Counts each ancestor up to the dimension, starting with the parent found above:
                // for a member whose parent member sits directly under the dimension, one step is
                // counted and level 1 is taken.
                while ( obj != null && !( obj instanceof Dimension ) ) {

                    ++levelCount;
                    obj = (Metadata) getConnection().getParentObject( obj );
                }

                Dimension dim = (Dimension)obj;
                Hierarchy hier = (Hierarchy) dim.getDefaultHierarchy();
                level = hier.getLevel( levelCount );
            }

            /*leave level to be null if none of the code above were executed to
                allow it to assigned or retrieved later on. Do not assign to default hierarchy.*/
        }
        return level;
    }

    public int getParentLevelNumber() {
        initialiseProperties();
        return parentLevelNumber;
    }
    
    public void setParentLevelNumber( int theParentLevelNumber ) {
    	parentLevelNumber = theParentLevelNumber;
    }

    public synchronized void setLevel( ILevel refLevel ) {
        level  = refLevel;
    }
    
    public void addChild( Member member ) {
    
		childrenWriteLock.lock();
		try {
			children.add( member );
		} finally {
			childrenWriteLock.unlock();
		}
    }

    /**
     * Returns a copy of the range taken under the read lock, and an index past the size throws.
     */
    public List<IMember> getChildren( int startIndex, int count ) {
            	    	
    	childrenReadLock.lock();
    	try {
    		// For five children, getChildren(3, 2) copies indices 3 and 4 while getChildren(3, 3)
    		// throws; a negative count puts the end before the start, which subList rejects with
    		// IllegalArgumentException.
    		return new ArrayList< IMember >( children.subList( startIndex, startIndex + count ) );
    	} finally {
    		childrenReadLock.unlock();
    	}
    }
    
    public int getChildrenCardinality() {
        initialiseProperties();
        return childrenCardinality;
    }
    
    public void setChildrenCardinality( int theChildrenCardinality ) {
        childrenCardinality = theChildrenCardinality;
    }

    
	public boolean isMeasure()
    {
    	// A member counts as a measure only when its level resolves to a hierarchy whose dimension
    	// is the measures dimension; with no resolvable level the result is false.
    	IDimension dimension = getDimension();
    	if ( dimension != null ) {
    		return getDimension().isMeasuresDimension();
    	} else {
    		return false;
    	}
    }

    public IDataType getDataType()
    {
        return MemberType.MEMBERTYPE;
    }

    /**
     * Returns this same instance rather than a new object.
     */
    public Object copy()
    {
        return this;
    }

    public boolean isContextMember()
	{
		return false;
	}

    public int getChildIndex( IMember child )
	{
		return -1;
	}

    public IMember[] getChildMembers()
	{
		// Built from the locked copy, so the array reflects the children at the moment of the
		// call.
		List< IMember > childList = getChildren();
		IMember[] members = new IMember[ childList.size() ];
		childList.toArray( members );
		return members;
	}

	public IMember getChildMember( String memberName )
	{
		return null;
	}

	public IHierarchy getHierarchy()
	{
		if ( getLevel() != null ) {
			return getLevel().getHierarchy();	
		} else {
			return null;
		}
	}

	public IDimension getDimension()
	{
		IHierarchy hierarchy = getHierarchy();
		if ( hierarchy != null ) {
			return hierarchy.getDimension();
		} else {
			return null;
		}
	}
  
	public IMember[] getSiblings( boolean includeSelf )
	{
		return null;
	}

	/**
	 * Writes a Member element carrying the hierarchy unique name as an attribute, then UName,
	 * Caption, LName and LNum children, and optionally PUN and DynamicProperty children.
	 */
	public void toXML(XMLWriter xmlWriter) {

        xmlWriter.beginElement( "Member", -1);

        ILevel level = getLevel();
        // level is resolved through getLevel and dereferenced here without a null check, so a
        // member whose level cannot be resolved throws before any later null test.
        xmlWriter.attribute( "Hierarchy", level.getHierarchy().getUniqueName() );
                
        xmlWriter.beginElement( UNAME_STR, -1);
		xmlWriter.data( getUniqueName() );
        xmlWriter.endElement();

        xmlWriter.beginElement( "Caption", -1);
		xmlWriter.data( getCaption() );
        xmlWriter.endElement();

        xmlWriter.beginElement( "LName", -1);
		xmlWriter.data( level.getUniqueName() );
        xmlWriter.endElement();

        xmlWriter.beginElement( "LNum", -1);
			xmlWriter.data( String.valueOf(level.getIndex()) );
        xmlWriter.endElement();
        
        // The PUN element is written only for a non-null, non-empty parent unique name.
        if ( getParentUniqueName() != null && !( getParentUniqueName().isEmpty() ) ) {

            xmlWriter.beginElement( "PUN", -1);
			xmlWriter.data( getParentUniqueName() );
            xmlWriter.endElement();
        }

        if ( level != null && hasDynamicProperties() ) {

            for ( String propKey : getDynamicProperties().keySet() ) {

                // Entries whose value is null are left out of the output.
                Object propValue = getProperty( propKey );
                if ( propValue == null ) {
                    continue;
                }

                // a qualified key ends in ".[name]"; strip it down to the bare name
                int lastPos = propKey.lastIndexOf( ".[" );
                String propName = propKey;
                if ( lastPos > 0 ) {
                    // For a key such as [Dim].[Name], lastPos is 5 and substring(7, 11) yields
                    // Name; a key that starts with .[ has lastPos 0 and is used whole.
                    propName = propKey.substring( lastPos + 2, propKey.length() - 1 );
                }
                IProperty prop = level.getMemberProperty( propName );

                // Properties the level knows are written by name only when they are custom, and
                // non-custom ones are dropped; keys the level does not know are written with their
                // full key in a UName attribute.
                if ( null != prop ) {

                    if ( prop.isCustomProperty() ) {

                        xmlWriter.beginElement( DYN_PROP_STR, -1);
							xmlWriter.attribute( "name", prop.getName() );
							xmlWriter.data( propValue.toString() );
                        xmlWriter.endElement();
                    }
                }
                else {

                    xmlWriter.beginElement( DYN_PROP_STR, -1);
						xmlWriter.attribute( UNAME_STR, propKey );
						xmlWriter.data( propValue.toString() );
                    xmlWriter.endElement();
                }
            }
        }

        xmlWriter.endElement();

    }

  

	/**
	 * Plain members have no aggregates, so each of these three methods throws
	 * UnsupportedOperationException; Measure overrides the two aggregate getters.
	 */
	public AggregateTypeEnum getRegularAggregate()
	{
		throw new UnsupportedOperationException();
	}

	public AggregateTypeEnum getSemiAggregate()
	{
		throw new UnsupportedOperationException();
	}

	public IAggregateRule[] getAggregateRules()
	{
        throw new UnsupportedOperationException();
	}

	public Object getBusinessKey()
	{
        initialiseProperties();
		// The property is cast to String, so a MEMBER_KEY stored as another type throws
		// ClassCastException here; getBusinessKeyValue returns the separate businessKey field
		// instead.
		return (String)getProperty( "MEMBER_KEY" );
	}
	
	public Value getBusinessKeyValue() {
	    initialiseProperties();
	    return businessKey;
	}
	
    public Value getCaptionValue()
	{
		// A new string value is created on each call, so callers may change it without affecting
		// the member.
		Value v = DataValueFactory.createStringValue();
        v.set( getCaption() );
		return v;
	}
    
    public int sizeOf() {
        
        return ValueSizeInfo.getSizeOf( ValueSizeInfo.ValueEntry.DEFAULT );
    }
    
    public String toString() {
    	return getCaption();
    }
   
    public int getNumberOfParents() {
    
    	initialiseProperties();
        return numberOfParents;
    }
    
    public void setNumberOfParents( int theNumberOfParents ) {
    	numberOfParents = theNumberOfParents;
    }
    
    public MemberTypeEnum getType() {
    
    	initialiseProperties();
        return type;
    }
    
    
    public void setType( MemberTypeEnum theType ) {
    	type = theType;
    }

    public RollupTypeEnum getRollupType() {
     	initialiseProperties();
        return rollupType;
    }
    
    public void setRollupType( RollupTypeEnum rollupTypeEnum ) {
        rollupType = rollupTypeEnum;
    }
    
    public boolean isSuppressed() {
        
        initialiseProperties();
        return suppressed;
    }

    public void setSuppressed( boolean theIsSuppressed ) {
        suppressed = theIsSuppressed;
    }
    
    public void setParentUniqueName( String theParentUniqueName ) {
    	parentUniqueName = theParentUniqueName;
    }
    
	public void release() {
	}
	
	public BeanPropertySupport getBeanPropertySupport()
	{
		return BEAN_PROPERTY_SUPPORT;
	}
	
	public boolean isRelational()
	{
		return false;
	}
	
	/**
	 * Computed once from the level field as it stands, without calling getLevel, and then kept in
	 * v5UniqueName for later calls.
	 */
	public String getV5UniqueName() {
		
		if ( v5UniqueName == null ) {
			v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName( level, getUniqueName() );
		}
		
		return v5UniqueName;
	}
	
	public String getV5MUN() {
		return null;
	}
	
	public void setBusinessKey( Value theBusinessKey ) {
	    businessKey = theBusinessKey;
	}

	public boolean isDataBaseCalculation()
	{
		return false;
	}

	public boolean isContextValue()
	{
		return false;
	}
	
	protected void copyFrom(Metadata from)
	{
	    // The cast throws ClassCastException for a non-Member source; level, parent, business key
	    // and children are taken as references, while childrenCardinality and the children locks
	    // stay this member's own.
	    Member fromMember = (Member)from;
	    super.copyFrom(from);
		businessKey = fromMember.businessKey;
		children = fromMember.children;
		level = fromMember.level;
		numberOfParents = fromMember.numberOfParents;
		parent = fromMember.parent;
		parentLevelNumber = fromMember.parentLevelNumber;
		parentUniqueName = fromMember.parentUniqueName;
		rollupType = fromMember.rollupType;
	    suppressed = fromMember.suppressed;
		type = fromMember.type;
	}	
}
