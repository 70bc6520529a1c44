/*
 * Presents one or two source members (mA, and optionally mB) from other hierarchies as a single
 * member of a virtual hierarchy. Property lookups are answered from the virtual parent or
 * delegated to mA first and mB second. fetchChildMembers builds the next level by matching the
 * sources' children on their resolved output names. Children counts consult the session user and
 * the cube's security manager, and the unrestricted count is computed once and cached in
 * unrestrictedChildrenCount.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
A combination of two members
*/
public class VirtualMember extends Member implements IServerMember
{
  /**
   * Holds -1 until initUnrestrictedChildrenCount stores a real count; any other value is returned
   * as is by getUnrestrictedChildrenCount.
   */
  private int unrestrictedChildrenCount = -1;
    /**
     * mA is the primary source and is consulted first everywhere; mB is null for a single-source
     * member.
     */
    IMember mA;
    IMember mB;
    public VirtualMember( IMember memberA, String name, ILevel level)   {
        super(name, level);
        mA = memberA;
        mB = null;
        // The cast requires the level's dimension to be a Dimension; the id is whatever
        // getmaxMemberId returns at construction time.
        this.setMemberId( ((Dimension) this.getDimension()).getmaxMemberId() );
    }
    public VirtualMember( IMember memberA, IMember memberB, String name, ILevel level)   {
        super(name, level);
        mA = memberA;
        mB = memberB;
        this.setMemberId( ((Dimension) this.getDimension()).getmaxMemberId() );
    }

    /**
     * A member counts as combined only when both sources are set, so a member built with a null mB
     * is single.
     */
    public boolean isCombinedMember()
    {
        return (mA !=null && mB !=null);
    }
    public boolean isSingleMember()
    {
        return !isCombinedMember();
    }
    /**
     * return the sources of this member
     */
    public IMember[] getSourceMembers()
    {
        IMember[] result;
        // For example, a single member yields a one-element array holding mA, and a combined
        // member yields [mA, mB] in that order.
        if (isCombinedMember())
        {
            result = new IMember[2];
            result[0] = mA;
            result[1] = mB;
        }
        else
        {
            result = new IMember[1];
            result[0] = mA;
        }
        return result;
    }
    @Override
    public Object getProperty(String propName) {
        Object result = null;
        // Parent properties are answered from this virtual member's own parent through getCSParent
        // rather than from mA or mB.
        if ("PARENT_UNIQUE_NAME".equalsIgnoreCase(propName))
        {
            IServerMember parent = this.getCSParent();
            if (parent != null)
            {
                return parent.getUniqueName();
            }
            else
            {
                return null;
            }
        }
        if ("PARENT_LEVEL".equalsIgnoreCase(propName))
        {
            IServerMember parent =  this.getCSParent();
            if (parent != null)
            {
                // Returns the level number of the parent's level, or null when there is no parent.
                return parent.getCSLevel().getCSLevelNumber();
            }
            else
            {
                return null;
            }
        }

        if ("PARENT_COUNT".equalsIgnoreCase(propName))
        {
            return getCSParentCount();
        }

        if ("CHILDREN_CARDINALITY".equalsIgnoreCase(propName))
        {
            return getCSChildrenCount();
        }

        // A true value from mA wins outright; otherwise mB's value is returned, even if it is
        // false or null. For example, mA false and mB true gives true, while mA false with no mB
        // gives false.
        if("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propName))
        {
            Boolean b = null;
            if(mA != null)
            {
                b = (Boolean)mA.getProperty(propName);
                if(b != null && b == true)
                    return b;
            }
            if(mB != null)
            {
                b = (Boolean)mB.getProperty(propName);
            }
            return b;
        }
        // Every other property comes from mA, and mB is asked only when mA's value is null.
        if (this.mA != null)
        {
            result = this.mA.getProperty(propName);
        }
        if (result == null && this.mB!=null)
        {
            result = this.mB.getProperty(propName);
        }
        return result;
    }
    /**
    This will take the children of mA and mB, merge them into one child list, and return the resulting
    VirtualMembers.
    */
    public OrderedMap fetchChildMembers() throws MetadataException, ProviderException
    {
        // Keys take the form "[cube]." plus the dimension unique name and index the cube's
        // per-dimension name translations; dBUname stays null for a single-source member.
        String dAUname = "["+this.mA.getDimension().getCube().getName()+"]."+this.mA.getDimension().getUniqueName();
        String dBUname = null;
        if (this.mB != null)
            dBUname = "["+this.mB.getDimension().getCube().getName()+"]."+this.mB.getDimension().getUniqueName();
        
        CSVirtualCube cube = (CSVirtualCube)this.getDimension().getCube();
        HashMap translationA = cube.fqDimensionNameToTranslation.get(dAUname);
        HashMap translationB = cube.fqDimensionNameToTranslation.get(dBUname);
        // All children are created on the level after this member's level.
        ILevel nextLevel = this.getLevel().getNextLevel();
        
        OrderedMap result = new OrderedMap();  // use this map so members are returned in correct order (in the same order they were added in)
        HashSet hiddenMembers = cube.getHiddenMembers();
        HashMap fnNameToOutputName = cube.getFqMemberNameToOutputName();
        HashSet addedToOutput = new HashSet();
        // Maps resolved output names to mB's visible children, and is built first so each mA child
        // can find its partner by name; if two mB children share an output name, the later one is
        // kept.
        HashMap d2Members = new HashMap();
        if (this.mB != null)
        {
            IMember[] d2m = this.mB.getChildMembers();
            for (int i=0; i< d2m.length; i++)
            {
                IMember member = d2m[i];          
                String fqName = "["+member.getDimension().getCube().getName()+"]."+member.getUniqueName();
                if (!hiddenMembers.contains(fqName))
                {  
                    String outputName = (String)fnNameToOutputName.get(fqName);
                    if (outputName == null)
                    {
                        outputName = member.getName();
                        if ((translationB != null) && translationB.containsKey(outputName))
                        {
                            outputName = (String)translationB.get(outputName);
                        }
                    }
                    d2Members.put(outputName,member);   
                }  
            }
        }
        IMember[] m = this.mA.getChildMembers();
        for (int i=0; i<m.length; i++)
        {
            IMember memberA = m[i];
            String fqName = "["+memberA.getDimension().getCube().getName()+"]."+memberA.getUniqueName();
            if (!hiddenMembers.contains(fqName))
            {
                // An explicit output name for the fully qualified member wins; otherwise the
                // member name is used, replaced by translationA's entry when one exists. For
                // example, an mA child "CA" with translation "California" pairs with an mB child
                // named "California".
                String outputName = (String)fnNameToOutputName.get(fqName);
                if (outputName == null)
                {
                    outputName = memberA.getName();
                    if ((translationA != null) && translationA.containsKey(outputName))
                    {
                        outputName = (String)translationA.get(outputName);
                    }
                }
                // A name match yields one combined member, and recording the name in addedToOutput
                // keeps the final pass from adding the same mB child again.
                if (d2Members.containsKey(outputName))
                {
          // we may hide all left members so we have to check to see if d2Members contains this member
                    IMember memberB = (IMember)d2Members.get(outputName);
                    VirtualMember cm = new VirtualMember(memberA,memberB,outputName,nextLevel); 
                    cm.setParentMember(this);
                    result.put(cm);
                    addedToOutput.add(outputName);
                }
                else
                {
                    // mA children with no partner in mB become single-source members.
                    VirtualMember cm = new VirtualMember(memberA,outputName,nextLevel);
                    cm.setParentMember(this);
                    result.put(cm);
                }
            }
        }
        // mB children that no mA child matched are appended after all mA-derived children, in mB's
        // order; hidden members are skipped as in the earlier passes.
        if (this.mB != null)
        {
            IMember[] d2m = this.mB.getChildMembers();
            for (int i=0; i< d2m.length; i++)
            {
                IMember memberB = d2m[i];          
                String fqName = "["+memberB.getDimension().getCube().getName()+"]."+memberB.getUniqueName();
                if (!hiddenMembers.contains(fqName))
                {  
                    String outputName = (String)fnNameToOutputName.get(fqName);
                    if (outputName == null)
                    {
                        outputName = memberB.getName();
                        if ((translationB != null) && translationB.containsKey(outputName))
                        {
                            outputName = (String)translationB.get(outputName);
                        }
                    }
                    if (!addedToOutput.contains(outputName))
                    {
                        VirtualMember cm = new VirtualMember(memberB,outputName,nextLevel);
                        cm.setParentMember(this);
                        result.put(cm);
                    }
                }
            }
        }
        return result;
    }
    /* Returns the children count, only estimated when security is enabled.
    */
    public int getCSChildrenCount() { 
          // Uses the cheap estimate, which only distinguishes zero from non-zero children when
          // security applies.
          return getCSChildrenCount(true);
  }
  /*
   *  Supports the ability to return the actual children count when security is enabled.
   */
  public int getCSChildrenCount(boolean onlyEstimateCountWhenSecurityIsEnabled)
  {
    int childrenCount = 0;
    String userIdentifier = null;
    // A user is identified only for a non-system session; without a user or a security manager,
    // the exact unrestricted branch below is taken.
    Session csSession = Common.getLocal();
    if (csSession != null && !csSession.isSystem()) 
    {
      userIdentifier = csSession.getUserName();
    }    
    Cube cube = (Cube)this.getDimension().getCube();

    SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
    if (userIdentifier != null && securityManager != null)
    {
      // The estimate ignores security and returns only 0 or 1; for example, 5 unrestricted
      // children and no calculated members give 1.
      if(onlyEstimateCountWhenSecurityIsEnabled)
          {
              // use the count prior to applying security: 0 if there are no children, 1 otherwise
              if(this.getUnrestrictedChildrenCount(true) + getCSCalculatedMembers(true).size() == 0)
                  childrenCount = 0;
              else
                  childrenCount = 1;
      }
      else
      {
        // fetch the children to get the exact count, relatively expensive
        ArrayList relationList =  new  ArrayList(); 
        // Any failure while fetching children leaves the count at 0, because the partly filled
        // list is cleared.
        try
        {
          getRelationsOf( 1, true, relationList);  // 1 = children
        }
        catch(Exception ex)
        {
          relationList.clear();
        }
        childrenCount = relationList.size();
          }
      }
      else
      {
          // Without security, the count is the children fetched without calculated members plus
          // this member's calculated members.
          childrenCount = getUnrestrictedChildrenCount(false) + getCSCalculatedMembers(true).size();
      }
      return childrenCount;
    }
  
      /**
       * Synchronized and guarded by the -1 check, so only the first caller computes the value, and
       * the securityEnabled mode of that first call fixes the cached count for every later call.
       */
      private synchronized void initUnrestrictedChildrenCount(boolean securityEnabled)
      {
        // Only do this once.
       if(this.unrestrictedChildrenCount == -1)
    {
      if(securityEnabled)
          {
        // With security the count is the larger of the sources' own counts, so children found
        // only in the second source are also seen.
        this.unrestrictedChildrenCount = ((IServerMember)mA).getCSChildrenCount();
        if (mB instanceof IServerMember)
            this.unrestrictedChildrenCount = Math.max(this.unrestrictedChildrenCount, ((IServerMember)mB).getCSChildrenCount());
      }
      else
      {
        // count the children by fetching them
        ArrayList relationList =  new  ArrayList(); 
        try
            {
            // Calculated members are excluded here because callers add getCSCalculatedMembers
            // separately.
            getRelationsOf( 1, false, relationList);  // 1 = children
        }   
        catch(Exception ex)
            {
          relationList.clear();
        }   
        this.unrestrictedChildrenCount = relationList.size();
            }
        }
      }
      
      /**
       * The unsynchronized check skips locking once the count is cached; the synchronized
       * initializer checks again before computing.
       */
      private int getUnrestrictedChildrenCount(boolean securityEnabled)
      {
      if(this.unrestrictedChildrenCount == -1)
          this.initUnrestrictedChildrenCount(securityEnabled);
      return this.unrestrictedChildrenCount;
      }
    
    /**
     * Get the cube of this object
     * 
     * @return the cube
     */
    public ICSCube getCSCube() throws Exception
    {
        // Resolves the cube through the level's dimension rather than the member's own dimension.
        return (ICSCube)this.getLevel().getDimension().getCube();
    }

    /**
     * Get the dimension of this object
     * 
     * @return the dimension
     */
    public IServerDimension getCSDimension()
    {
        return (IServerDimension)this.getLevel().getDimension();
  }
    
    /**
     * Get the hierarchy of this object
     * 
     * @return the hierarchy
     */
    public IServerHierarchy getCSHierarchy()
    {
        return (IServerHierarchy)this.getHierarchy();
    }
    
    /**
     * Get the level of this object
     * 
     * @return the level
     */
    public IServerLevel getCSLevel()
    {
        return (IServerLevel)this.getLevel();
    }

    /**
     * Get the ordinal position of this member in the level.<br>
     * 
     * @return the member's ordinal position
     */
    public int getCSOrdinal()
    {
        return this.getIndex();
    }

    /**
     * Get the parent of this object
     * 
     * @return the parent or null of no parent
     */
    public IServerMember getCSParent()
    {
        // Parent resolution is delegated to CSMemberOperations, which all parent-based properties
        // here depend on.
        return CSMemberOperations.getCSParent(this);
    }

    /** 
     * returns 1 if this member has a parent.
     * 
     * @return 1 if this member has a parent, 0 otherwise
     */
    public int getCSParentCount()
    {
        int parentCount = 0;
        // For example, a member whose parent resolves to null reports 0 and any other reports 1.
        IServerMember parent = this.getCSParent();
        if (parent != null)
            parentCount = 1;
        return parentCount;
    }

    /**
     * Defaults to 1 when mA is not an IServerMember or when the two sources report different
     * types; otherwise mA's type is returned, or the shared type of both.
     */
    public int getCSType() 
    {
        int result = 1;
        if (mA instanceof IServerMember)
        {
            result = ((IServerMember)mA).getCSType();
            if (this.mB != null && this.mB instanceof IServerMember) {
                int mValue = ((IServerMember)mB).getCSType();                
                if (mValue != result)
                {
                    result = 1;
                }
            }
        }
        return result;
    }


    /**
     * Collects property names from mA then mB without duplicates, and fills each value through
     * getProperty, so the values line up index by index with that name order.
     */
    public Object[] getProperties() {
        ArrayList<String> names = new ArrayList<String>();
        this.fetchMemberPropertyNames(names, mA);
        this.fetchMemberPropertyNames(names, mB);
        
        Object[] props = new Object[names.size()];
        for (int index=0;index < names.size();index++) 
        {
            props[index] = this.getProperty(names.get(index));
        }
        return props;
    }

    private void fetchMemberPropertyNames(ArrayList<String> names, IMember member)
    {
        if (member != null)
        {
            // Server members list their level's property names; other members fall back to the
            // level's available property set.
            if (member instanceof IServerMember)
        {
                IServerPropertyName[] propertiesNames = ((IServerMember)member).getCSLevel().getPropertyNames();
                for (int index=0;index < propertiesNames.length;index++) 
                {
                    String propName = propertiesNames[index].getName();
                    if(!names.contains(propName))
              names.add(propName);
                }
            }
            else
            {
                  Set<String> propertiesNames = member.getLevel().getAvailableProperties();
                  Iterator<String> itr = propertiesNames.iterator();
                  while(itr.hasNext())
                  {
                      String propName = itr.next();
                      if(!names.contains(propName))
                          names.add(propName);
                  }
            
            }
        }
    }
    
  /**
   * Uses the estimated count, which is still enough to tell whether the count is zero.
   */
  public boolean isNonNullLeaf() throws Exception
  {
        return this.isNonNullLeaf(true);
    }

  public boolean isNonNullLeaf(boolean onlyEstimateCountWhenSecurityIsEnabled) throws Exception 
  {
    return this.getCSChildrenCount(onlyEstimateCountWhenSecurityIsEnabled) == 0;
  }


  /**
   * In this file treeOp 1 is used to request children, and includeCalcMembers controls whether
   * calculated members are added to relationList.
   */
  public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList) throws Exception
  {
    CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
  }


  /**
   * Returns the calculated members related to this member, including session-scoped ones
   * when <code>includeSessionScoped</code> is true.
   */
  public ArrayList getCSCalculatedMembers(boolean includeSessionScoped)
  {
    return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
  }

    /**
     * Clears the cached children so the next fetch reloads them; the cached
     * unrestrictedChildrenCount is left unchanged.
     */
    public void flushChildren() {
    gotAllChildren = false;
    children.clear();
    }
}
