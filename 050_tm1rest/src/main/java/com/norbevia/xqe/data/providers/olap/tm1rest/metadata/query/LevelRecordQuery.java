package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelRecordQuery extends MetadataQuery<LevelRecord> {
  private String mCubeName = null; ///< Restrict results to this cube by name.
  private String mDUN = null; ///< Restrict results to levels from this dimension.
  private String mHUN = null; ///< Restrict results to levels from this hierarchy.
  private String mLUN = null; ///< Restrict results to this specific level.
  private Integer mLevelNumber = null; ///< Restrict results from hierarchies to this specific level number.

  public LevelRecordQuery(TM1RESTMetadataSession session) {
    super(session);
  }

  /**
   * Set the cube name for the query
   * @param cubeName
   *           The cube name to restrict results to.
   */
  public void setCubeName(String cubeName) {
    mCubeName = cubeName;
  }

  /**
   * Set the dimension unique name to restrict results.
   * @param dun
   *           The dimension name to restrict results to
   */
  public void setDUN(String dun) {
    mDUN = dun;
  }

  /**
   * Set the hierarchy unique name to restrict results.
   * @param hun
   *           The hierarchy name to restrict results to.
   */
  public void setHUN(String hun) {
    mHUN = hun;
  }

  /**
   * Set the level unique name to restrict results.
   * This over-riddes the DUN and HUN settings.
   * @param lun
   *           The level name to restrict the results to.
   */
  public void setLUN(String lun) {
    mLUN = lun;
  }

  /**
   * Set the level number to restrict results when retrieving multiple hierarchies.
   * @param levelNumber
   *           The level number to restrict results to.
   */
  public void setLevelNumber(Integer levelNumber) {
    mLevelNumber = levelNumber;
  }

  /**
   * Add levels found in the hierarchy to the result list with restrictions.
   * @param hier
   *           The hierarchy to find levels for.
   * @param result
   *           The result list to add levels to.
   */
  private void addLevelsFromHierarchy(TM1Hierarchy hier, List<TM1Level> result) {
    // With a level number set, each hierarchy contributes at most the one level at that number;
    // hierarchies without it contribute nothing.
    if (null != mLevelNumber) {
      TM1Level level = hier.findLevel(mLevelNumber.intValue());
      if (null != level) {
        result.add(level);
      }
    }
    else {
      result.addAll(hier.getLevels());
    }
  }

  /**
   * Restriction precedence is mLUN, then mHUN, then mDUN, then every hierarchy of every dimension.
   * The level number filter applies to all except mLUN. Lookups pass false, so unknown names give
   * an empty result rather than an error.
   */
  @Override
  public List<LevelRecord> execute() {
    checkRangeRestrictions();

    if (null == mCubeName) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
    }

    // Non-positive range size returns before the cube is loaded.
    if (mRangeSize < 1) {
      return Collections.emptyList();
    }

    TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
    if (null == cube) {
      throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
    }

    List<TM1Level> levelsFound = new ArrayList<TM1Level>();

    // A unique name is an actual level.
    if (null != mLUN) {
      TM1Level lvl = TM1Utils.findLevel(cube, mLUN, false);
      if (null != lvl) {
        levelsFound.add(lvl);
      }
    }
    // HUN restricts to levels in that hierarchy, with restrictions.
    else if (null != mHUN) {
      TM1Hierarchy hier = TM1Utils.findHierarchy(cube, mHUN, false);
      if (null != hier) {
        addLevelsFromHierarchy(hier, levelsFound);
      }
    }
    // DUN resticts to levels in that dimension, with restrictions.
    else if (null != mDUN) {
      TM1Dimension findDim = TM1Utils.findDimension(cube, mDUN, false);
      if (null != findDim) {
        for (TM1Hierarchy hier : findDim.getHierarchies()) {
          addLevelsFromHierarchy(hier, levelsFound);
        }
      }
    }
    // No UN pattern specified.
    else {
      for (TM1Dimension dim : cube.getDimensions()) {
        for (TM1Hierarchy hier : dim.getHierarchies()) {
          addLevelsFromHierarchy(hier, levelsFound);
        }
      }
    }

    // Clips the requested range. With 6 levels, from 2 and size 3, indexes 2 to 4 are returned;
    // from 6 or more gives an empty list.
    int effectiveSize = Math.min(mRangeSize, levelsFound.size() - mRangeFrom);
    if (effectiveSize <= 0) {
      return Collections.emptyList();
    }
    List<LevelRecord> records = new ArrayList<LevelRecord>(effectiveSize);

    for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
      records.add(buildRecord(levelsFound.get(i)));
    }
    return records;
  }

  /**
   * Build a LevelRecord from the TM1Level.
   * @param lvl
   *           The level to build the record from.
   * @return A LevelRecord with the attributes of the provided level.
   */
  private LevelRecord buildRecord(TM1Level lvl) {
    TM1Hierarchy hier = lvl.getHierarchy();
    TM1Dimension dim = hier.getDimension();
    TM1Cube cube = dim.getCube();

    LevelRecord rec = new LevelRecord();
    rec.setCatalogName("CATALOG");
    rec.setCubeName(cube.getName());
    rec.setDimensionUniqueName(dim.getUniqueName());
    rec.setHierarchyUniqueName(hier.getUniqueName());
    rec.setUniqueName(lvl.getUniqueName());
    rec.setName(lvl.getName());
    // The caption is paired with mLocale rather than a localized caption from the level; the
    // description simply repeats the name.
    rec.setCaption(new LocalizedString(mLocale, lvl.getCaption()));
    rec.setDescription(rec.getName());
    rec.setCardinality((int) lvl.getCardinality());
    rec.setUniqueMemberNames(false);
    rec.setLevelNumber((int)lvl.getLevelNumber());
    // Levels of parent-child hierarchies are reported as hidden.
    rec.setHidden(hier.isParentChild());
    rec.setUniqueId(rec.getName());
    rec.setDynamicField("PPDS_KEY", rec.getName());

    return rec;
  }

  @Override
  public void release() {
  }
}
