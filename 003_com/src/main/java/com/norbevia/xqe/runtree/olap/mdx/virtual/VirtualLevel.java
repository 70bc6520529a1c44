package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.zalnenex.mdx.sql.ColumnInfo;
import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
A combination of two levels
*/
public class VirtualLevel extends Level implements IServerLevel {
  private ColumnInfo memberNameColumnInfo = ColumnInfo.VARCHAR;

  ILevel levelA = null;
  ILevel levelB = null;

  public VirtualLevel(String name, VirtualHierarchy hierarchy) {
    super(name, hierarchy);
  }

    /**
     * Gets level cardinality considering security
     */
    public int getCSCardinality() 
  {
        return getCSCardinality(true);
    }

    /**
     * Gets level cardinality considering security with ability to specify if count should be estimated or expensive (true=estimated)
     */
    public int getCSCardinality(boolean onlyEstimateCount) 
  {
    int cardinality = 0;
    // Session-scoped calculated members are counted in both the estimated and the exact branch.
    ArrayList calcMembers = getCSCalculatedMembers(true);
    if (onlyEstimateCount)
    {
                // never restrict by user; use a fixed estimate based on the level depth
      int memberCount = 1000;
                if (getIndex()<5)
      {
                   // Below depth 5 the estimate grows eightfold per level: index 0 gives 8, index
                   // 2 gives 512, index 4 gives 32768; deeper levels fall back to the flat 1000.
                   memberCount = (int) Math.pow(8,(getIndex()+1));
                }        
      // Calculated members are always added on top of the estimate, so this count is never below
      // the number of calculated members.
      cardinality = calcMembers.size() + memberCount;
    }
    else  // expensive accurate calculation, discounting by user
    {    
                // discount members for security
                String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
                List memberList = this.getMembers();
                Cube cube = (Cube)getDimension().getCube();
                SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
                // Security only applies when there is a session user and the cube supplies a
                // security manager; otherwise the unfiltered totals are returned.
                if (userIdentifier != null && securityManager != null)
    {
                 IMember[] calculatedMembers = (IMember[]) calcMembers.toArray(new IMember[calcMembers.size()]);
                 // Calculated and regular members are filtered separately, and the two surviving
                 // counts are summed.
                 calculatedMembers = securityManager.applySecurity(calculatedMembers, userIdentifier);
                 IMember[] members = (IMember[]) memberList.toArray(new IMember[memberList.size()]);
                 members = securityManager.applySecurity(members, userIdentifier);
                 int memberCount = members.length;
        cardinality = calculatedMembers.length + memberCount;
                }
                else{
                  cardinality = memberList.size() + calcMembers.size();
                }
    }
    return cardinality;
  }

  /**
   * Get the dimension of this object
   * 
   * @return this dimension
   */
  public IServerDimension getCSDimension() {
    return (IServerDimension) getDimension();
  }

  /**
   * Get the generation of this level.
   * 
   * @return the generation count
   */
  public int getCSGeneration() {
    return this.getIndex();
  }

  /**
   * Get the hierarchy of this level.
   * 
   * @return the hierarchy
   */
  public IServerHierarchy getCSHierarchy() {
    return (IServerHierarchy) getHierarchy();
  }

  /**
   * Get the level number of this level.<br>
   * This is the same as getCSGeneration().
   * 
   * @return the number
   */
  public int getCSLevelNumber() {
    return getIndex();
  }

  /**
   * Get a list of all members in this level
   * 
   * @param includeCalcMembers true if calc members should be returned as well.
   * @return a list of member objects
   * 
   * @throws Exception - exception if any error
   */
  public IServerMember[] getCSMembers(boolean includeCalcMembers) throws Exception {
    IMember[] members = null;
    if (includeCalcMembers) {
      ArrayList<IMember> allMembers = new ArrayList<IMember>();
      List<IMember> nonCalcMembers = getMembers();
      List<IMember> calcMembers = getCSCalculatedMembers(true);
      // The top level has no parent level to order by, so regular members come first and
      // calculated members follow in list order.
      if (getIndex() == 0) {
        allMembers.addAll(nonCalcMembers);
        allMembers.addAll(calcMembers);
        members = allMembers.toArray(new IMember[0]);
      }
      else {
        List<IMember> parents = null;
        // The parent is looked up by index on the dimension, so this assumes the dimension's level
        // indexes line up with this hierarchy's.
        ILevel parentLevel = getDimension().getLevel(getIndex() - 1);
        // Ragged or unbalanced hierarchies ask the parent level for its members with the flag set,
        // because filler members must be walked past below.
        if ((getHierarchy().isRagged() || getHierarchy().isUnbalanced()) && parentLevel instanceof Level) {
          parents = ((Level) parentLevel).getMembers(true);
        }
        else {
          parents = parentLevel.getMembers();
        }
        Map<IMember, ArrayList<IMember>> mapping = new HashMap<IMember, ArrayList<IMember>>();
        Iterator<IMember> it = nonCalcMembers.iterator();
        IMember parent = null;
        IMember oldParent = null;
        ArrayList<IMember> childList = new ArrayList<IMember>();
        // Children are grouped by runs of equal parent, compared by reference, so this relies on
        // regular members already being sorted by parent; a parent seen in two separate runs keeps
        // only its last run.
        if (it.hasNext()) {
          IMember mem = it.next();
          parent = mem.getParent();
          oldParent = parent;
          childList.add(mem);
          // next pass, start accumulating into this childList
          while (it.hasNext()) {
            mem = it.next();
            parent = mem.getParent();
            if (parent != oldParent) {
              mapping.put(oldParent, childList);
              childList = new ArrayList<IMember>();
            }
            childList.add(mem);
            oldParent = parent;
          }
          mapping.put(oldParent, childList);
        }

        // Calculated members are appended after the regular children of the same parent, or start
        // a new group if that parent had none.
        it = calcMembers.iterator();
        while (it.hasNext()) {
          IMember calcMem = it.next();
          parent = calcMem.getParent();
          childList = mapping.get(parent);
          // see if a list exists for this parent
          if (childList == null) {
            childList = new ArrayList<IMember>();
          }
          childList.add(calcMem);
          // make sure we put the possibly-changed list back into mem/list pair
          mapping.put(parent, childList);
        }

        // Output order follows the parent level's order, so children of a parent missing from that
        // level are dropped from the result.
        it = parents.iterator();
        while (it.hasNext()) {
          parent = it.next();
          if ((getHierarchy().isRagged() || getHierarchy().isUnbalanced()) && parent instanceof Member) {

            // A filler parent is replaced by its nearest non-filler ancestor, since the children
            // were grouped under the real parent above.
            while (parent != null && ((Member) parent).isFillerMember()) {
              parent = parent.getParent();
            }
          }
          // A null parent after climbing past fillers is still used as a key, so children grouped
          // under null are picked up here.
          childList = mapping.get(parent);
          if (childList != null) {
            allMembers.addAll(childList);
          }
        }
        members = allMembers.toArray(new IMember[0]);
      }
    }
    else {
      members = getMembers().toArray(new IMember[0]);
    }

    // Apply security to all returned members
    String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
    IServerDimension dimension = getCSDimension();
    Cube cube = (Cube) dimension.getCSCube();
    SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
    // Security is applied after ordering, so filtered members leave gaps without changing the
    // order of the rest.
    if (userIdentifier != null && securityManager != null) {
      members = securityManager.applySecurity(members, userIdentifier);
    }
    IServerMember[] serverMembers = new IServerMember[members.length];
    for (int i = 0; i < members.length; i++) {
      // Each member must also implement IServerMember, or this cast throws ClassCastException.
      serverMembers[i] = (IServerMember) members[i];
    }
    return serverMembers;
  }

  public String getMemberKeyPropertyName() {
      return null;
  }
  

  /**
   * Get the names of all the property names of this level.
   * 
   * @return an array of IServerPropertyName
   * @see com.ibm.cubeservices.mdx.sapi.IServerPropertyName
   */
  public IServerPropertyName[] getPropertyNames() {
    List props = getMemberProperties();
    IServerPropertyName[] output = new IServerPropertyName[props.size()];
    // Each property must implement IServerPropertyName; the cast fails otherwise.
    for (int i = 0; i < props.size(); i++)
      output[i] = (IServerPropertyName) props.get(i);
    return output;
  }

  /**
   * Get an array of property types for this level.<br>
   * The array is equal in size to the number of properties exposed for this level.
   * 
   * @return an array of integers corresponding to the datatype codes for the properties returned by getPropertyNames
   * @see java.sql.Types
   */
  public int[] getPropertyTypes() {
    List props = getMemberProperties();
    int[] output = new int[props.size()];
    for (int i = 0; i < props.size(); i++) {
      Property prop = (Property) props.get(i);
      // A declared data type wins; a virtual property falls back to its column info, and anything
      // else is reported as VARCHAR.
      if (prop.getDataType() != null) {
        output[i] = prop.getDataType().getCCLTypeCode();
      }
      else if (prop instanceof VirtualPropertyName) {
        output[i] = ((VirtualPropertyName) prop).getCSColumnInfo().getColumnType();
      }
      else {
        output[i] = Types.VARCHAR;
      }
    }
    return output;
  }

  /**
   * Get the datatype of this level.<br>
   * This is a numeric datatype code based on JDBC types.
   * 
   * @return the numeric datatype code
   * @see java.sql.Types
   */
  public int getType() 
  {
        // a virtual level's type is defined by the underlying levels
        // if they have a common type, we return it, otherwise 0
        if ((levelA != null) && (levelB != null))
        {
            // With two source levels a type is reported only when both expose one and they agree;
            // any mismatch yields 0.
            if ((levelA instanceof IServerLevel) && (levelB instanceof IServerLevel))
            {
                int levelAType = ((IServerLevel)levelA).getType();
                int levelBType = ((IServerLevel)levelB).getType();            
                if (levelAType == levelBType)
                    return levelAType;
                return 0;
            }
            else
                return 0;
        }
        else if ((levelA != null) && (levelA instanceof IServerLevel))
      return ((IServerLevel) levelA).getType();
    else
            return 0;
  }

  /**
   * Sets the ColumnInfo which describes the data type means of retrieving every member in this level.
   */
  public void setMemberNameColumnInfo(ColumnInfo columnInfo) {
    this.memberNameColumnInfo = columnInfo;
  }

  /**
   * Returns the ColumnInfo which describes the data type of this Member. Its default is set
   * to ColumnInfo.VARCHAR if it is not explicitely assigned. 
   */
  public ColumnInfo getMemberNameColumnInfo() 
  {
    return this.memberNameColumnInfo;
  }

  /**
   * Returns the calculated members of this level, including session-scoped ones
   * when <code>includeSessionScoped</code> is true.
   */
  public ArrayList getCSCalculatedMembers(boolean includeSessionScoped) {
    return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
  }

  private boolean isAllLevel(ILevel level)
  {
    if (level != null)
    {
        // A virtual level is all-level when its own source levels are, which is checked
        // recursively.
        return ((level instanceof VirtualLevel && ((VirtualLevel)level).isBaseLevelsAllLevel()) ||
                (level instanceof Level && ((Level)level).isAllLevel()));
  }
      return false;
  }

  public boolean isBaseLevelsAllLevel()
  {
        // With two sources both must be all-levels; with one, that single source decides.
        if (levelA!=null && levelB!=null)
    {
      return (isAllLevel(levelA) && isAllLevel(levelB));
    }
    return (isAllLevel(levelA) || isAllLevel(levelB));
  }

    public ILevel[] getSourceLevels()
  {
        // The array always has two slots; the second is null for a single-source level.
        ILevel[] result = new ILevel[2];
        result[0] = levelA;
        result[1] = levelB;
        return result;
    }
}
