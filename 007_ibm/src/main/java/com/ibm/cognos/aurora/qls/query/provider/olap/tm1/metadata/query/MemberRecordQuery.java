/*
 * Looks up a cube's members and returns them as member records. The members are either the ones
 * related to a single member through tree operations, or every member in a dimension, hierarchy or
 * level scope. Callers set the cube name and any selectors through the setters, then call execute,
 * which reads the selectors only at that point. A member unique name takes precedence over all
 * other selectors. Otherwise a level name beats a hierarchy name, a hierarchy name beats a
 * dimension name, and with none of them set every hierarchy of every dimension is scanned. The
 * loader appends all matching members to one list, then the inherited from/size range picks a
 * slice and each record gets a depth.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MemberDepthHelper;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Query to retrieve member records for a variety of scopes from a model.
 */
public class MemberRecordQuery extends MetadataQuery<IMemberRecord> {
  /**
   * A null selector means it is not set, and only the cube name is required. The level number is
   * applied only when neither a member name nor a level name is set.
   */
  private String mCubeName;
  private String mDUN;
  private String mHUN;
  private String mLUN;
  private Integer mLevelNumber;
  private String mMUN;
  /**
   * execute treats null here as an empty set of operations.
   */
  private EnumSet<ETreeOp> mTreeOps;
  /**
   * Built once in the constructor from the session loader, and consulted only for members of
   * ragged hierarchies.
   */
  private final MemberDepthHelper mDepthHelper;

  public MemberRecordQuery(TM1MetadataSession session) {
    super(session);

    mTreeOps = null;
    mCubeName = null;
    mDUN = null;
    mHUN = null;
    mLUN = null;
    mLevelNumber = null;
    mMUN = null;
    mDepthHelper = new MemberDepthHelper(getLoader());
  }

  public void setCubeName(String cubeName) {
    mCubeName = cubeName;
  }

  public void setDUN(String dun) {
    mDUN = dun;
  }

  public void setHUN(String hun) {
    mHUN = hun;
  }

  public void setLUN(String lun) {
    mLUN = lun;
  }

  public void setLevelNumber(Integer levelNumber) {
    mLevelNumber = levelNumber;
  }

  public void setMUN(String mun) {
    mMUN = mun;
  }

  public void setTreeOps(EnumSet<ETreeOp> treeOps) {
    mTreeOps = treeOps;
  }

  @Override
  public List<IMemberRecord> execute() throws TM1Exception {
    // A negative from or size is rejected here, before any loading.
    checkRangeRestrictions();

    if (null == mCubeName)
      throw new IllegalArgumentException("A cube name was not specified.");

    // A size of zero returns an empty list without loading the cube, so an unknown cube name goes
    // unreported in that case.
    if (mRangeSize < 1)
      return Collections.<IMemberRecord> emptyList();

    TM1Cube cube = getLoader().loadCube(mCubeName);

    if (null == cube)
      throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound, mCubeName);

    EnumSet<TreeOperator> tm1TreeOps;
    // The request's tree operations are mapped to the provider's enum before any member is loaded.
    if (null != mTreeOps)
      tm1TreeOps = convertTreeOps(mTreeOps);
    else
      tm1TreeOps = EnumSet.noneOf(TreeOperator.class);

    List<TM1Member> membersFound = new ArrayList<TM1Member>();

    // A member unique name switches to the tree-operation path, and the dimension, hierarchy,
    // level and level-number selectors are then ignored.
    if (null != mMUN)
      findMembersWithTreeOps(cube, tm1TreeOps, membersFound);
    else
      findMembers(cube, membersFound);

    // For example, 10 members with from 8 and size 5 give min(5, 2) = 2, so indices 8 and 9 are
    // returned. With from 12 the result is -2, which yields an empty list.
    int effectiveSize = Math.min(mRangeSize, membersFound.size() - mRangeFrom);
    if (effectiveSize <= 0)
      return Collections.<IMemberRecord> emptyList();

    List<IMemberRecord> records = new ArrayList<IMemberRecord>(effectiveSize);

    // The loop end never exceeds the list size, so the default size of Integer.MAX_VALUE cannot
    // overflow the index here.
    for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
      TM1Member mem = membersFound.get(i);
      TM1Hierarchy hierarchy = mem.getLevel().getHierarchy();

      MemberRecord rec = MetadataRecordBuilder.buildMember(mem, mSharedFieldIndex);
      // In a ragged hierarchy the level number may not match the real depth, so depth is computed
      // from the member's provider unique name. Other hierarchies use the level number directly.
      if (hierarchy.isRagged())
        rec.setDepth(mDepthHelper.getMemberDepth(hierarchy, mem.getProviderUniqueName()));
      else
        rec.setDepth(mem.getLevelNumber());

      records.add(rec);
    }
    return records;
  }

  @Override
  public void release() {
    // no-op
  }

  private void findMembersWithTreeOps(TM1Cube cube, EnumSet<TreeOperator> treeOps,
      List<TM1Member> result) throws TM1Exception {
    if (null == treeOps)
      throw new IllegalArgumentException("treeOps missing");

    // Dimension, hierarchy and member names are all derived from the one member unique name, so
    // every lookup stays inside that member's hierarchy.
    String providerMUN = TM1Utils.convertMDDSMUNToProviderMUN(mMUN); // MUN
    String providerDUN = TM1Utils.extractProviderDUNFromMDDSMUN(mMUN); // DUN
    String providerHUN = TM1Utils.extractProviderHUNFromMDDSMUN(mMUN); // HUN

    TM1Dimension dimension = cube.findDimension(providerDUN);
    if (null == dimension)
      throw new QLSRuntimeException(TM1MessageKeys.MET_DimensionNotFound, providerDUN);

    TM1Hierarchy hierarchy = dimension.findHierarchy(providerHUN);
    if (null == hierarchy)
      throw new QLSRuntimeException(TM1MessageKeys.MET_HierarchyNotFound, providerHUN);

    // The loader appends the members related to the given member by the requested operations into
    // the shared result list.
    getLoader().loadMembersTreeOp(hierarchy, providerMUN, treeOps, result);
  }

  private void findMembers(TM1Cube cube, List<TM1Member> result) throws TM1Exception {
    // Scopes are tried from narrowest to widest, and only the first selector that is set is used.
    if (null != mLUN) {
      TM1Level level = TM1Utils.findLevel(cube, mLUN, true);
      getLoader().loadLevelMembers(level, result);
    }
    else if (null != mHUN) {
      TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);
      findMembers(hierarchy, result);
    }
    else if (null != mDUN) {
      TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, true);

      // Each hierarchy of the dimension appends its members in turn, so the range indices follow
      // hierarchy order.
      for (TM1Hierarchy hierarchy : dimension.getHierarchies())
        findMembers(hierarchy, result);
    }
    else {
      // Measures dimensions allowed
      for (TM1Dimension dimension : cube.getDimensions()) {
        // Measure dimensions are included here, unlike in the property query.
        for (TM1Hierarchy hierarchy : dimension.getHierarchies())
          findMembers(hierarchy, result);
      }
    }
  }

  private void findMembers(TM1Hierarchy hierarchy, List<TM1Member> result) throws TM1Exception {
    if (null != mLevelNumber) {
      // A hierarchy without a level at that number adds nothing and raises no error, so a scan
      // across dimensions can return an empty list.
      TM1Level level = hierarchy.findLevel(mLevelNumber.intValue());

      if (null != level)
        getLoader().loadLevelMembers(level, result);
    }
    else {
      getLoader().loadHierarchyMembers(hierarchy, result);
    }
  }

  private static EnumSet<TreeOperator> convertTreeOps(EnumSet<ETreeOp> xqeTreeOps) {
    // Because the result is an EnumSet, repeated or reordered inputs give the same set.
    EnumSet<TreeOperator> result = EnumSet.noneOf(TreeOperator.class);
    for (ETreeOp op : xqeTreeOps) {
      switch (op) {
      case ANCESTORS:
        result.add(TreeOperator.Ancestors);
        break;
      case CHILDREN:
        result.add(TreeOperator.Children);
        break;
      case DESCENDANTS:
        result.add(TreeOperator.Descendants);
        break;
      case PARENT:
        result.add(TreeOperator.Parent);
        break;
      case SELF:
        result.add(TreeOperator.Self);
        break;
      case SIBLINGS:
        result.add(TreeOperator.Siblings);
        break;
      default:
        // Any ETreeOp constant not listed above fails here, before any members are loaded.
        throw new RuntimeException("Unsupported ETreeOp value: " + op.toString()); //$NON-NLS-1$
      }
    }
    return result;
  }
}
