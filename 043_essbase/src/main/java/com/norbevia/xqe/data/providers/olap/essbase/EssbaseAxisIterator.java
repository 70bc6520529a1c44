/*
 * Turns one axis of an Essbase query result into provider tuples, returning one tuple on each call
 * to nextImpl. The constructor takes the axis, its tuple count, the member cache, the connection
 * and the alias table name from the result set. nextImpl then walks the tuple indexes in order
 * through getNextTuple, which builds or reuses a Member for each Essbase member in the tuple.
 * Members are cached by parent and member name in the result set's map, so a repeated member is
 * built only once. Building a member reads its dimension properties and derives its unique name,
 * levels, parent data and rollup type.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.ArrayList;
import java.util.Map;

/**
 * Specific implementation of IIterator for traversing an essbase axis.
 */
public class EssbaseAxisIterator extends ProviderIteratorBase {

    /**
     * The axis is picked from the result set by number, and every tuple count and member read goes
     * through it.
     */
    private final IEssMdAxis essAxis;
    private int tupleCount = 0;
    /**
     * True while an index past currentIndex remains. It starts true only when the axis has at
     * least one tuple, and releaseImpl clears it.
     */
    private boolean mHasNext = false;
    private final ICube mCube;
    /**
     * This is the same map instance the result set holds, so members built here are shared through
     * it.
     */
    private Map<EssbaseMemberCacheKey, Member> resultMemberCache = null;
    private final EssbaseConnection connection;
    private final EssbaseWrappers essbaseAPI;
      
    public EssbaseAxisIterator(EssbaseResultSet resultSet, XDataContext xDataContext, ICube cube, int theAxisNumber, Integer theNodeId) {
      super(resultSet, xDataContext, theNodeId);
      super.setEdgeNumber(theAxisNumber);
      
      // Retain a handle to the Essbase MdAxis object that represents this
      // axis.
      IEssMdAxis[] essmdAxes = resultSet.getAxis();
      // There is no bounds check, so an axis number outside the result set's axes throws
      // ArrayIndexOutOfBoundsException.
      essAxis = essmdAxes[theAxisNumber];
      mCube = cube;
      resultMemberCache = resultSet.getResultMemberCache();
      this.connection = resultSet.getConnection();
      this.essbaseAPI = connection.getEssAPI();
      this.aliasTableName = resultSet.getAliasTableName();
      
      // A zero or negative count leaves mHasNext false and tupleCount 0, so the first nextImpl
      // call returns null.
      int theTupleCount = essbaseAPI.getTupleCount(essAxis);
      if(theTupleCount > 0) {
          mHasNext = true;
          tupleCount = theTupleCount;
      }
  }
  
  /**
   * Declared after the constructor but assigned in it. It identifies the alias property whose
   * non-blank value becomes the caption.
   */
  private final String aliasTableName;
  private final XQELogger logger  = XQELog.getLogger(ServiceEnumeration.XQEODP, "Essbase", "DataQuery", LogLevel.TRACE);
  
   @Override
  public Object nextImpl() {
      ITuple result = null;
      IMember[] tuple = null;

      if (!mHasNext) {
          return null;
      }
      // Asks for the tuple after currentIndex. getNextTuple returns an empty array past the end or
      // when the tuple has no members.
      tuple = getNextTuple((int)currentIndex+1);
      
      // An empty tuple ends iteration here without advancing currentIndex.
      if(tuple.length == 0) {
          return null;
      }

      currentIndex++;
      
      // currentIndex now equals the index just read. With tupleCount 3, reading index 2 gives 3 <
      // 3, which is false, so the next call returns null.
      mHasNext = (currentIndex + 1 < tupleCount);
      
      return new Tuple(tuple, false);
  }
    // Looks up the dimension, takes its default hierarchy and returns the
    // level with the given number, or null if any of them is missing.
    private ILevel determineLevel(String dimensionUniqueName, int levelNumber) {
        IDimension aDimension = mCube.getDimension(dimensionUniqueName);
        
        if (aDimension == null )
            return null;
        IHierarchy aHierarchy = aDimension.getDefaultHierarchy();
        
        if (aHierarchy == null)
            return null;

        return aHierarchy.getLevel(levelNumber);
    }

    /**
     * Builds the members of the tuple at tupleIndex in axis order. An index at or past tupleCount
     * gives an empty array instead of an error. Calling it directly does not move currentIndex.
     */
    public IMember[] getNextTuple(int tupleIndex) {
      IMember [] tuple = new IMember[0]; 
      
        if (tupleIndex >= tupleCount) {
            return tuple;
        }
        
        EssbaseMetadataCache metadataCache = connection.getMetadataCache();
        Map<String, IEssMember> essRootMembers = metadataCache.getEssRootMemberMap();
        String measureDimensionName = metadataCache.getMeasureDimensionName();

        //Populate For Dimensional Properties...
        IEssMdMember[] essMbrs = essbaseAPI.getAllTupleMembers(essAxis, tupleIndex);
        ArrayList<Member> membersFound = new ArrayList<Member>(essMbrs.length);
        for (IEssMdMember mbr: essMbrs){
            
            String memberName = essbaseAPI.getMdMemberName(mbr);

            // The parent name is part of the cache key, so the same member name under two parents
            // yields two separate cached members.
            EssbaseMemberAncestorsHelper ancestorNames = new EssbaseMemberAncestorsHelper(connection, mbr);
            String parentName = ancestorNames.getParentName();
            
            Member currentMember = null;
            
            //Search the resultMemberCache, and populate currentMember if a match is found and continue.
            EssbaseMemberCacheKey memberKey = new EssbaseMemberCacheKey(parentName, memberName);
            currentMember = resultMemberCache.get(memberKey);
            if (currentMember == null) {
                // The caption starts as the member name and is replaced only by a non-blank alias
                // below.
                currentMember = new Member(memberName);
                currentMember.setCaption(memberName);

	            IEssMdMember essDim = essbaseAPI.getDimension(mbr);
                String dimensionName = essbaseAPI.getMdMemberName(essDim);
	            boolean isMeasure = false;
	            // Measure members get one extra level step removed below, and their member type is
	            // computed with this flag.
	            if (dimensionName.equals(measureDimensionName)) {
	              isMeasure = true;
	            }
	            
                // Names come from the dimension but values are read from the member by the same
                // index ii, so both lists must share their order.
                String[] propertyNames = essbaseAPI.getPropertyNames(essDim);
                int propertyCount = propertyNames.length;
                int levelNumber = -1;
                int genNumber = -1;
                String caption = null;

                for (int ii = 0; ii < propertyCount; ii++) {
                    String propertyName = propertyNames[ii];
                    IEssValueAny propertyValue = essbaseAPI.getPropertyValueAny(mbr, ii);
                    
                    // Null values and values with data type code 0 are skipped, so those
                    // properties stay unset and LEVEL_NUMBER or GEN_NUMBER can stay -1.
                    if (propertyValue==null || essbaseAPI.getDataTypeIntValue(propertyValue) == 0)
                        continue;
                    
                    IEssValueAny.EEssDataType type = essbaseAPI.getPropertyDataType(mbr, ii);

                    if (propertyName.equalsIgnoreCase("LEVEL_NUMBER")) {
                        // Kept as the raw Essbase level. It is stored below and passed to
                        // isRollupComputed.
                        levelNumber = (int)essbaseAPI.getLong(propertyValue);
                    }
                    else if (propertyName.equalsIgnoreCase("GEN_NUMBER")) {
                        genNumber = (int)essbaseAPI.getLong(propertyValue);
                    }
                    else if (propertyName.equalsIgnoreCase("ANCESTOR_NAMES")) {
                        Value v =  DataValueFactory.createStringValue();
                        v.set(propertyValue.toString());
                        currentMember.setProperty(propertyName, v);

                        // Only members whose helper reports a parent get PARENT_UNIQUE_NAME, so
                        // root members have none.
                        if (ancestorNames.isParentExist()){
                            String pun = ancestorNames.getParentUniqueName();
                            v =  DataValueFactory.createStringValue();
                            v.set(pun);
                            currentMember.setProperty("PARENT_UNIQUE_NAME", v);
                            currentMember.setParentUniqueName(pun);
                        }
                    }
                    else if (propertyName.equalsIgnoreCase(aliasTableName)) {
                        // A non-blank alias becomes the member caption.
                        caption = propertyValue.toString();
                        if (caption != null && caption.trim().length() > 0) {
                            Value v =  DataValueFactory.createStringValue();
                            v.set(caption);
                            currentMember.setProperty(propertyName, v);
                            currentMember.setCaption(caption);                            
                        }
                    }
                    else if (propertyName.equalsIgnoreCase("COMMENTS")) {
                        String description = propertyValue.toString();
                        Value v =  DataValueFactory.createStringValue();
                        v.set(description);
                        currentMember.setProperty("DESCRIPTION", v);
                    }
                    else if (propertyName.equalsIgnoreCase("MEMBER_NAME")) {
                        // The business key is the plain member name, not the alias or the unique
                        // name.
                        currentMember.setProperty("MEMBER_NAME", memberName);

                        StringValue keyValue =  DataValueFactory.createStringValue();
                        keyValue.set(memberName);
                        currentMember.setBusinessKey(keyValue);
                    }
                    else if (propertyName.equalsIgnoreCase("MEMBER_ALIAS")) {
                        Value v =  DataValueFactory.createStringValue();
                        v.set(propertyValue.toString());
                        currentMember.setProperty("MEMBER_ALIAS", v);
                    }
			        else if ("MEMBER_TYPE".equals(propertyName)) {
                        currentMember.
                            setType(EssbaseUtil.getMemberType(connection, mbr, isMeasure));
			        }
			        else {
			            // Any other property is stored under a unique name built from the
			            // dimension and property names, with its value converted according to the
			            // property's data type.
			            String propertyUNAme = UniqueNameGenerator.createUniqueName(dimensionName, propertyName);
		                Value v = EssbaseUtil.getPropertyValue(connection, propertyName, type, propertyValue, aliasTableName);
			            currentMember.setProperty(propertyUNAme, v);
			        }
                }
	          
                String externalMUN = null;
                // Under a parent, the unique name extends the parent's unique name. A root whose
                // name equals its dimension uses its own name alone, and any other root is
                // qualified by the dimension name.
                if (ancestorNames.isParentExist()) {
                  externalMUN = UniqueNameGenerator.appendUniqueName(ancestorNames.getParentUniqueName(), memberName);
		        } else {
		          if (dimensionName.equals(memberName)) {
		            externalMUN = UniqueNameGenerator.createUniqueName(memberName);
		          } else {
		            externalMUN = UniqueNameGenerator.createUniqueName(dimensionName, memberName);
		          } 
		        }
	            currentMember.setUniqueName(externalMUN);
                	              
                // If either number is missing, the level comes from the dimension's root member
                // and the generation is taken as 1, which gives level index 0.
                if (levelNumber == -1 || genNumber == -1) {
                    IEssMember essRootMember = essRootMembers.get(dimensionName);
                    levelNumber = essbaseAPI.getLevelNumber(essRootMember);
                    genNumber = 1;
                }
                
                // Add LEVEL_NUMBER to ODP member
                Value vLevelNumber =  DataValueFactory.createIntegerValue();
                vLevelNumber.set(levelNumber);
                vLevelNumber.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                currentMember.setProperty("LEVEL_NUMBER", vLevelNumber);
                
                // The level index is the zero-based generation, one less for measures.
                int actualLevelIndex = genNumber - 1;
                // Example: a measure at generation 3 gives 3 - 1 - 1 = 1, a non-measure gives 2,
                // and a measure at generation 1 stays 0.
                if (isMeasure && actualLevelIndex > 0) {
                    actualLevelIndex = actualLevelIndex -1;
                }
    
                // Add GEN_NUMBER to ODP member
                Value vGenNumber =  DataValueFactory.createIntegerValue();
                // GEN_NUMBER holds this derived zero-based index, not the raw Essbase generation.
                vGenNumber.set(actualLevelIndex);
                vGenNumber.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                currentMember.setProperty("GEN_NUMBER", vGenNumber);
                
                if (ancestorNames.isParentExist()) {
                    // The parent sits one index above. A measure at generation 2 has index 0, so
                    // its parent level becomes -1, the same value roots get.
                    currentMember.setParentLevelNumber(actualLevelIndex - 1);
                    currentMember.setNumberOfParents(1);
                } else {
                    currentMember.setParentLevelNumber(-1);
                    currentMember.setNumberOfParents(0);
                }                
                    ILevel refLevel = null;
                    // Checked before the cube is used for the level lookup and its connection; a
                    // null cube aborts the whole tuple.
                    if(mCube == null) {
                        throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_CUBE_OBJECT);
                    }
    
                    String norbeviaDUN = EssbaseMetadataNames.createDimensionUniqueName(dimensionName);
                    // The level is looked up in the dimension's default hierarchy by the derived
                    // index. If none matches, the member gets no level and no LEVEL_UNIQUE_NAME.
                    refLevel = determineLevel(norbeviaDUN, actualLevelIndex);
                    if (refLevel != null) {
                        // Add LEVEL_UNIQUE_NAME to ODP member
                        Value vLevelUN =  DataValueFactory.createStringValue();
                        vLevelUN.set(refLevel.getUniqueName());
                        currentMember.setProperty("LEVEL_UNIQUE_NAME", vLevelUN);
                        currentMember.setLevel(refLevel);
                    }
                    MetadataConnection iConnection = mCube.getConnection();
                    if (iConnection != null) {
                      currentMember.setConnection(iConnection);
                    }
                    
                    // Passes the raw Essbase level, not the derived index, so that leaf members at
                    // level 0 can be told apart.
                    if (isRollupComputed(dimensionName, memberName, levelNumber)) {
                      currentMember.setRollupType(RollupTypeEnum.COMPUTED);
                    } else {
                      currentMember.setRollupType(RollupTypeEnum.ROLLUP);
                    }
                
                // Stored only after every field is set, so later lookups with the same parent and
                // name get the finished member.
                resultMemberCache.put(memberKey, currentMember);
            }
            membersFound.add(currentMember);
        }
        tuple = membersFound.toArray(new IMember[0]);
        return tuple;
    }

    /**
     * Only members of SCENARIO dimensions above level 0 can be COMPUTED. This happens either when
     * they have a formula or when some child has a consolidation type other than 0. Any other case
     * returns ROLLUP. Reaching the child check costs a member-selection query against the server.
     */
    private boolean isRollupComputed(String dimensionName, String memberName, int essbaseLevelNumber) {
      EssbaseMetadataCache metadataCache = connection.getMetadataCache();
      
      EssbaseDimensionCacheItem cachedDimension = metadataCache.getDimension(dimensionName);
      if (cachedDimension.getType() != DimensionTypeEnum.SCENARIO) {
        return false;
      }
      
      // Level 0 members are treated as ROLLUP.
      if (essbaseLevelNumber == 0) {
        return false;
      }

      // All formulas are to be treated as COMPUTED
      boolean isMemberFormula = EssbaseUtil.isFormula(connection, memberName);
      if (isMemberFormula) {
        return true;
      }

      // Find all children of this member and see if all are "consolidated with
      // +". If you
      // find one that is not, then set this member as COMPUTED
      boolean foundNonSumRollup = false;
      IEssMemberSelection mbrSel = connection.openMbrSel();
      essbaseAPI.executeQuery(mbrSel, memberName, 1, dimensionName, "", "");
      IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);

      int essMembersCount = essbaseAPI.getCount(essMembers);
      for (int i = 0; i < essMembersCount; i++) {
        IEssMember essChild = (IEssMember) essbaseAPI.getAt(essMembers, i);

        int type = essbaseAPI.getConsolidationType(essChild);
        // One child with another type settles the answer, so the scan stops at the first one.
        if (type != 0) {
          foundNonSumRollup = true;
          break;
        }
      }
      connection.releaseMbrSel(mbrSel);

      if (foundNonSumRollup) {
        return true;
      }

      return false;
    }

    /**
     * Only clears mHasNext, so later nextImpl calls return null. The cache and axis handles are
     * kept.
     */
    public void releaseImpl() {
      if ((null != logger) && logger.isOn()) {
          logger.log("Release called on AxisIterator.");
      }
      mHasNext = false;
    }
}
