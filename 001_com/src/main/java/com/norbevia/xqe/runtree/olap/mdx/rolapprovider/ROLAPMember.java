package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.providers.relational.jdbc.util.DirectAccessJDBCValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * ROLAPMember
 *
 * A member of a ROLAP level.
 */
public class ROLAPMember extends Member implements IROLAPMember, IROLAPCommonMember
{
	// surround a name with [ and ]
	private static final String OPEN_BRACE =  "[";
	private static final String CLOSE_BRACE = "]";

	public final static String MEMBER_CAPTION = "CAPTION"; //$NON-NLS-1$
	public final static String MEMBER_DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$
	public final static String MEMBER_KEY = "MEMBER_KEY"; //$NON-NLS-1$

	public final static String PADDING_MEMBER = "PADDING_MEMBER"; //$NON-NLS-1$
	public final static String SECURITY_PADDING_MEMBER = "SECURITY_PADDING_MEMBER"; //$NON-NLS-1$

	private static AtomicInteger maxMemberID = new AtomicInteger(0);

	private LevelKeys levelKeys;
	private ROLAPDataMember dm = null;
	private IROLAPMember parent = null;

	private boolean isPaddingMember = false;

	private boolean isSecPaddingMember = false;

  /**
   * Constructs a ROLAPMember.
   *
   * @param name the member's name.
   * @param level the member's level.
   * @param lKeys the member's level keys.
   */
  public ROLAPMember(String name, Level level, LevelKeys lKeys)
  {
    super(name, level);
    // The caption starts out equal to the name; the localized caption getters below return empty
    // strings regardless.
    caption = name;
    // Ids come from one static counter shared by every ROLAPMember in the JVM, so each instance
    // gets a distinct id even across cubes; getAndIncrement keeps this true under concurrent
    // construction.
    setMemberId(maxMemberID.getAndIncrement());
    levelKeys = lKeys;
    setInitialised();
  }

	@Override
	public MetadataConnection getConnection()
	{
		return getLevel().getDimension().getCube().getConnection();
	}

	@Override
	public Object getBusinessKey()
	{
		return name;
	}

  protected void setParentMember(Member p)
  {
    super.setParentMember(p);
  }

  @Override
  public IMember getDataMember()
  {
    // Until a ROLAPDataMember is attached, the data member falls back to whatever the base Member
    // supplies.
    if(dm==null)
    {
      return super.getDataMember();
    }
    return dm;
  }

  public void setDataMember(ROLAPDataMember dm)
  {
    this.dm=dm;
  }

  @Override
  public OrderedMap fetchChildMembers() throws MetadataException, ProviderException
  {
    // Children are reached through getRelationsOf, not this fetch, so any caller relying on the
    // base fetch path fails here.
    throw new UnsupportedOperationException("ROLAPMember.fetchChildMembers not supported");  //$NON-NLS-1$
  }
  
    @Override
    public LevelKeys getLevelKeys()
    {
        return this.levelKeys;
    }

    /**
     * LevelKeys
     */
    public static class LevelKeys implements Serializable
    {
        
        private static final long serialVersionUID = 2066564625300467903L;

        private static final String NULL_STRING = "null"; //$NON-NLS-1$
        
        public static final String KEY_SEPARATOR = "?"; //$NON-NLS-1$
        
        public static final String ESCAPED_KEY_SEPARATOR = "??"; //$NON-NLS-1$

        protected IValue[] mKeyValues;
        
        private int hashCode;

        /**
         * Construct a LevelKeys object with a set of key values
         * 
         * @param keyValues keys
         */
        public LevelKeys(IValue[] keyValues)
        {
            this.mKeyValues = keyValues;
        }

        /**
         * Each key value is handed to the level's string cache before being stored; the array
         * itself is kept, not copied, so later changes by the caller show through.
         */
        public LevelKeys(IValue[] keyValues, ROLAPLevel level)
        {
          for(IValue val: keyValues)
          {
            level.cacheObjectString(val);
          }
          this.mKeyValues = keyValues;
        }


        /**
         * Construct a LevelKeys object with a size
         * 
         * @param numValues num keys
         */
        public LevelKeys(int numValues)
        {
            this.mKeyValues = new IValue[numValues];
        }

        /**
         * getKeyValues
         * 
         * @return the key values.
         */
        public IValue[] getKeyValues()
        {
            return this.mKeyValues;
        }

        /**
         * setKeyValue
         * 
         * @param keyValue the key value
         * @param idx the index
         */
        public void setKeyValue(IValue keyValue, int idx)
        {
            this.mKeyValues[idx] = keyValue;
            // Resetting to 0 forces hashCode to recompute; 0 doubles as "not yet computed", so a
            // key set whose sum is 0 is simply recomputed on every call.
            this.hashCode = 0;
        }

        /**
         * setKeyValues
         * 
         * @param keyValues the key values
         */
        public void setKeyValues(IValue[] keyValues)
        {
            this.mKeyValues = keyValues;
            this.hashCode = 0;
        }

        @Override
        public boolean equals(Object that)
        {
            if (this == that)
            {
                return true;
            }
            if (!(that instanceof LevelKeys))
            {
                return false;
            }
            // Only the first key decides which side's equals drives the comparison, so an empty
            // key array throws ArrayIndexOutOfBoundsException here.
            if (this.mKeyValues[0] instanceof DirectAccessJDBCValue)
            {
                return Arrays.equals(this.mKeyValues, ((LevelKeys) that).mKeyValues);
            }
            // compare with the other side's values first so their equals() is used
            return Arrays.equals(((LevelKeys) that).mKeyValues, this.mKeyValues);
        }

        @Override
        public int hashCode()
        {            
            if(this.hashCode != 0)
            {
                return this.hashCode;
            }
            // The hash is the sum of the element hashes with nulls skipped, so key order does not
            // affect it: keys (a, b) and (b, a) hash alike although equals tells them apart.
            int retVal = 0;
            if (this.mKeyValues != null)
            {
                for (int i = 0; i < this.mKeyValues.length; i++)
                {
                    if (this.mKeyValues[i] != null)
                    {
                        retVal += this.mKeyValues[i].hashCode();
                    }
                }
            }
            
            this.hashCode = retVal;
            return retVal;
        }

        @Override
        public String toString()
        {            
            String strValue = "<Member Keys: "; //$NON-NLS-1$
            for (int i = 0; i < this.mKeyValues.length; i++)
            {
                if (i > 0)
                {
                    strValue += "," ; //$NON-NLS-1$
                }
                if (this.mKeyValues[i] == null)
                {
                    strValue += NULL_STRING; 
                }
                else
                {                    
                    strValue += this.mKeyValues[i].toString(); 
                }
            }
            strValue += ">"; //$NON-NLS-1$
            return strValue;            
        }

        /**
         * getStringValues
         * 
         * @return the string values for the keys.
         */
        public String[] getStringValues()
        {
            String[] stringVals = new String[this.mKeyValues.length];
            for (int i = 0; i < this.mKeyValues.length; i++)
            {
                if(this.mKeyValues[i] != null)
                {
                  stringVals[i] = this.mKeyValues[i].toString();
                }
                else
                {
                  // Null keys become the text "null" here, unlike getMUNKeyIdentifier, which
                  // renders them as empty text.
                  stringVals[i] = NULL_STRING;
                }
            }
            return stringVals;
        }

        /*
         * Joins the values of the keys flagged in bMUNKeys with the key separator.
         * Separators inside a value are escaped; null keys render as empty text.
         */
        public String getMUNKeyIdentifier(boolean[] bMUNKeys)
        {            
          if (bMUNKeys == null)
          {
              return null;
          }
          StringBuilder result = new StringBuilder();
          boolean foundIdentifier = false;
          // Only positions flagged true are read, so bMUNKeys may not be longer than the key
          // array. Example: keys "a?b", null, "c" with all flags true give "a??b??c"; wait, the
          // middle is empty, giving "a??b" + "?" + "" + "?" + "c" = "a??b??c".
          for (int i = 0; i < bMUNKeys.length; i++)
          {
              String idValue = "";   //$NON-NLS-1$
                            
              if (bMUNKeys[i])
              {
                  if ((this.mKeyValues[i] == null) || (this.mKeyValues[i].isNull()))
                  {
                      idValue = ""; 
                  }
                  else
                  {
                      idValue = this.mKeyValues[i].toString();
                  }
                  // Doubling every separator inside a value keeps it apart from the single
                  // separator written between values.
                  idValue = StringUtils.replace(idValue,KEY_SEPARATOR,ESCAPED_KEY_SEPARATOR); 
                  if (foundIdentifier)
                  {
                      result.append(KEY_SEPARATOR);
                  }
                  else
                  {
                      foundIdentifier = true;
                  }
                  result.append(idValue);
              } 
          }
          
          return result.toString();
        }
    } // End of class LevelKeys

////////////////////////////////////////////////////////////////////////////////
// IROLAPMember
////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Count the number of Real and Calculated children the Member has.
     * 
     * @return the number of Real and Calculated children the Member has.
     */
    @Override
    public int getROLAPChildrenCount()
    {
        ArrayList<IMember> newRelations = new ArrayList<IMember>();
        try
        {
            // 1 = children
            getRelationsOf(1,
                           true,
                           newRelations);
        }
        catch (Exception ex)
        {
            // Any failure while collecting children is counted as zero children rather than passed
            // on.
            newRelations.clear();
        }
        return newRelations.size();
    }

    /**
     * Get the default locale for this member.
     * 
     * @return the default locale for this member.
     */
    @Override
    public String getDefaultLocale()
    {
        return getROLAPDimension().getROLAPCube().getDefaultLocale();
    }

	@Override
	public ROLAPDimension getROLAPDimension()
	{
		return (ROLAPDimension)getLevel().getDimension();
	}
	
	@Override
	public ROLAPHierarchy getROLAPHierarchy()
	{
		return (ROLAPHierarchy) getLevel().getHierarchy();
	}

    /**
     * getROLAPOrdinal
     * 
     * @return the index of the member.
     */
    @Override
    public int getROLAPOrdinal()
    {
        int index = this.getIndex();
        return index;
    }

    /**
     * Returns the parent of the member, caching it once found.
     * 
     * @return the parent of the member (null if none).
     */
    @Override
    public IROLAPMember getROLAPParent()
    {
      // A found parent is cached for the life of the member; a missing parent is not cached, so a
      // root member repeats the lookup on every call.
      if(parent != null)
      {
        return parent;
      }
      else
      {
        ArrayList newRelations = new ArrayList();
        IMember member = this;
        try
        {
           // 4 = parent
           ROLAPMemberOperations.getRelationsOf(member,
                                                4,
                                                true,
                                                newRelations);
        }
        catch (Exception ex)
        {
           // A failed lookup is treated as having no parent.
           newRelations.clear();
        }

        if (newRelations.isEmpty())
        {
            return null;
        }
        else
        {
            parent = (IROLAPMember)newRelations.get(0);
            return parent;
        }
      }
    }

    /**
     * getROLAPParentCount
     *
     * @return 1 if the member has a parent, otherwise 0.
     */
    @Override
    public int getROLAPParentCount()
    {
        return getROLAPParent()!=null ? 1 : 0;
    }

    /**
     * Retrieves a property by name. A bracketed name that is not found
     * is looked up again by its last identifier.
     * 
     * @param propertyName The name of the property to be retrieved
     * 
     * @return An object containing the value of the property. Note 
     * that all properties are nullable and the result may be null.
     */
    @Override
    public Object getProperty(String propertyName)
    {
      Object value = super.getProperty(propertyName);
      // The retry by last identifier happens only when the plain lookup returned null and the name
      // is fully bracketed; if parsing fails, the bracketed name is looked up again unchanged.
      if(null == value && propertyName.startsWith(OPEN_BRACE) && 
          propertyName.endsWith(CLOSE_BRACE))
      {
        try {
          propertyName = UniqueNameParser.parseLastIdentifier (propertyName);
        } catch (UniqueNameParserException e) {
          // Ignore
        }
        
        if(null != propertyName)
        {
          value = super.getProperty(propertyName);
        }
      }
      return value;
    }

    /**
     * Get the members related to this member
     * according to the given ROLAP tree op.
     *
     * @param treeOp the tree enumeration property defining the relation to retrieve.
     * @param includeCalcMembers is true if calculated members should be included.
     * @param relationList receives the related members.
     */
    @Override
    public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList<IMember> relationList) throws Exception
    {
    	ROLAPMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }

    /**
     * Determine if the member is a measure, calculation or regular data member.
     * 
     * @return 4 for a calculation, 3 for a measure, 2 for an all member, otherwise 1
     */
    @Override
    public int getROLAPType()
    {
        // Calculated is tested before measure, so a calculated measure reports 4.
        if (isCalculatedMember())
        {
            return 4;
        }
        else if (isMeasure())
        {
            return 3;
        }
        else
        {
            if (getROLAPLevel().isAllLevel())
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * 
     * @return the calculated members the cube defines for this member.
     * @param includeCalcMembers not used.
     */
    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeCalcMembers)
    {
        return CollectionCast.uncheckedCast(((ROLAPCube)this.getLevel().getDimension().getCube()).
                                            getCalculations(this));
    }

    /**
     * Returns this member paired with index 0.
     * 
     * @return a single pair of this member and 0.
     */
    @Override
    public Pair[] getSourceMembers()
    {
    	Pair[] result = new Pair[1];
        result[0] = new Pair(this,XQEIntegerPool.getInteger(0));
        return result;
    }
// End IROLAPMember Interface    

    public ROLAPCube getROLAPCube()
    {
        return (ROLAPCube)getLevel().getDimension().getCube();
    }

// IROLAPCommonMember    
    /**
     * Get the ROLAPLevel that the member is part of.
     * 
     * @return the ROLAPLevel that the member is part of.
     */
    @Override
    public IROLAPLevel getROLAPLevel()
    {
        return (IROLAPLevel)getLevel();
    }

    /*
     * Return the v5UniqueName of this member.
     */
    @Override
    public String getV5UniqueName()
    {
        return getV5UniqueName(null);
    }

    /*
     * Build and return the v5UniqueName of this member for the given cube.
     */
    @Override
    public String getV5UniqueName(String cubeName)
    {
        // The name is rebuilt and stored in the inherited field on every call, so the last cube
        // name passed decides what the field holds.
        v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(cubeName, getLevel(),getUniqueName());
        return v5UniqueName;
    }

	@Override
	public boolean isPaddingMember()
	{
		return this.isPaddingMember;
	}

	/**
	 * @param isPadding whether this is a padding member
	 */
	public void setIsPaddingMember(boolean isPadding)
	{
		this.isPaddingMember = isPadding;
	}
	
	@Override
	public boolean isSecurityPaddingMember()
	{
		return this.isSecPaddingMember;
	}

	@Override
	public void setSecurityPaddingMember(boolean paddingMember)
	{
		this.isSecPaddingMember = paddingMember;
	}

	@Override
	public ILocalizedString getLocalizedCaption()
	{
		return LocalizedString.emptyString();
	}

	@Override
	public ILocalizedString getLocalizedName()
	{
		return LocalizedString.emptyString();
	}

	@Override
	public ILocalizedString getLocalizedDescription()
	{
		return LocalizedString.emptyString();
	}

	@Override
	public List<IMember> getAllChildren(String cubeName) throws MetadataException, ProviderException {
		throw new UnsupportedOperationException("ROLAPmember.getAllChildren not supported");  //$NON-NLS-1$
	}
}
