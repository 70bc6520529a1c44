/*
 * Gathers the attributes of a cube's dimensions, hierarchies and levels within one scope and
 * returns the slice picked by the inherited range as property records. A property unique name
 * beats a level name, a level name beats a hierarchy name, a hierarchy name beats a dimension
 * name, and with none of them set every dimension of the cube is scanned. When a finder returns
 * null, its branch adds nothing and the result is an empty list rather than an error. Measure
 * dimensions contribute no attributes in any scope-based branch, and parent-child hierarchies
 * contribute no level attributes.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Attribute;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query to retrieve property records for a variety of scopes from a model.
 */
public class PropertyRecordQuery extends MetadataQuery<IPropertyRecord> {

  /**
   * A null selector means it is not set, and only the cube name is required.
   */
  private String mCubeName;
  private String mDUN;
  private String mHUN;
  private String mLUN;
  private String mPUN;

  public PropertyRecordQuery(TM1MetadataSession session) {
    super(session);

    mCubeName = null;
    mDUN = null;
    mHUN = null;
    mLUN = null;
    mPUN = null;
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

  public void setPUN(String pun) {
    mPUN = pun;
  }

  @Override
  public List<IPropertyRecord> execute() throws TM1Exception {
    checkRangeRestrictions();

    if (null == mCubeName)
      throw new IllegalArgumentException("A cube name was not specified.");

    // A size of zero returns an empty list without loading the cube, so an unknown cube name goes
    // unreported in that case.
    if (mRangeSize < 1)
      return Collections.<IPropertyRecord> emptyList();

    TM1Cube cube = getLoader().loadCube(mCubeName);

    if (null == cube)
      throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound, mCubeName);

    List<TM1Attribute> attributesFound = new ArrayList<TM1Attribute>();

    if (null != mPUN) {
      // A property name that is not found leaves the list empty, and the other selectors are not
      // consulted.
      TM1Attribute attribute = TM1Utils.findAttribute(cube, mPUN);
      if (null != attribute)
        attributesFound.add(attribute);

    }
    else if (null != mLUN) {
      TM1Level level = TM1Utils.findLevel(cube, mLUN, false);
      if (null != level) {
        TM1Hierarchy hierarchy = level.getHierarchy();
        // A level in a measure dimension or in a parent-child hierarchy yields no attributes.
        if (!(hierarchy.getDimension().isMeasureDimension() || hierarchy.isParentChild()))
          attributesFound.addAll(level.getAttributes());
      }
    }
    else if (null != mHUN) {
      TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
      // A hierarchy in a measure dimension yields nothing. Otherwise its own attributes come
      // first, then each level's attributes in level order.
      if ((null != hierarchy) && !hierarchy.getDimension().isMeasureDimension()) {
        // Add hierarchy attributes and level attributes
        attributesFound.addAll(hierarchy.getAttributes());
        if (!hierarchy.isParentChild()) {
          for (TM1Level level : hierarchy.getLevels())
            attributesFound.addAll(level.getAttributes());
        }
      }
    }
    else if (null != mDUN) {
      // Dimension attributes come first, then for each hierarchy its attributes followed by those
      // of its levels. This order fixes what each range index refers to.
      TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);

      if ((null != dimension) && !dimension.isMeasureDimension()) {
        // Add dimension attributes, and hierarchy and level attributes
        attributesFound.addAll(dimension.getAttributes());

        // Add hierarchy attributes
        for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
          attributesFound.addAll(hierarchy.getAttributes());

          // only non parent-child hierarchies contribute level attributes
          if (!hierarchy.isParentChild()) {
            for (TM1Level level : hierarchy.getLevels())
              attributesFound.addAll(level.getAttributes());
          }
        }
      }
    }
    else {
      // Skip measures dimensions
      for (TM1Dimension dimension : cube.getDimensions()) {

        // Only non-measure dimensions are gathered, in the same dimension, hierarchy, level order
        // as the single-dimension branch.
        if (!dimension.isMeasureDimension()) {
          // Add dimension attributes, and hierarchy and level attributes
          attributesFound.addAll(dimension.getAttributes());

          // Add hierarchy attributes
          for (TM1Hierarchy hierarchy : dimension.getHierarchies()) {
            attributesFound.addAll(hierarchy.getAttributes());

            // only non parent-child hierarchies contribute level attributes
            if (!hierarchy.isParentChild()) {
              for (TM1Level level : hierarchy.getLevels())
                attributesFound.addAll(level.getAttributes());
            }
          }
        }
      }
    }

    // For example, 7 attributes with from 5 and size 10 give min(10, 2) = 2, so indices 5 and 6
    // are returned. With from 7 the result is 0, which yields an empty list.
    int effectiveSize = Math.min(mRangeSize, attributesFound.size() - mRangeFrom);
    if (effectiveSize <= 0)
      return Collections.<IPropertyRecord> emptyList();

    List<IPropertyRecord> records = new ArrayList<IPropertyRecord>(effectiveSize);
    for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
      TM1Attribute attr = attributesFound.get(i);

      // Every record is built with the same inherited field index.
      records.add(MetadataRecordBuilder.buildProperty(attr, mSharedFieldIndex));
    }
    return records;
  }
}
