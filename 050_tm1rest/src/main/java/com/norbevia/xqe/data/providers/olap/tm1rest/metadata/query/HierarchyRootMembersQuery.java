/*
 * Returns member records for the accessible root members of one hierarchy in a named cube. execute
 * requires both the cube name and the hierarchy unique name. It loads the cube, finds the
 * hierarchy, and maps each accessible root through buildRecord in the order the hierarchy supplies
 * them. buildRecord walks from member to level, hierarchy, dimension and cube to fill the record.
 * No range is checked or applied here, so every accessible root is returned.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HierarchyRootMembersQuery extends MetadataQuery<MemberRecord> {
  private String mCubeName = null; ///< Restrict to only this cube.
  private String mHUN = null; ///< Restrict to only this hierarchy.

  public HierarchyRootMembersQuery(TM1RESTMetadataSession session) {
    super(session);
  }

  /**
   * Set the cube name.
   * @param cubeName
   *           The cube name to restrict the results to.
   */
  public void setCubeName(String cubeName) {
    mCubeName = cubeName;
  }

  public void setHUN(String hun) {
    mHUN = hun;
  }

  @Override
  public List<MemberRecord> execute() {
    if (null == mCubeName) {
      // Both names are checked before any cube is loaded, so a missing setter call fails fast.
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
    }

    if (null == mHUN) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "A Hierarchy Unique Name was not specified.");
    }

    // get cube from the loader.
    TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
    if (null == cube) {
      throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
    }

    TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);

    List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();

    List<MemberRecord> records = new ArrayList<MemberRecord>(accessibleRoots.size());

    // The record list is presized to the root count, and records follow root order.
    for (TM1Member root : accessibleRoots) {
      records.add(buildRecord(root));
    }
    return records;
  }

  /**
   * build a member record from a TM1Member.
   * @param m
   *          The member to build a record from.
   * @return a MemberRecord with the attributes of the provided member.
   */
  private MemberRecord buildRecord(TM1Member m) {
    TM1Level l = m.getLevel();
    TM1Hierarchy h = l.getHierarchy();
    TM1Dimension d = h.getDimension();
    TM1Cube c = d.getCube();

    MemberRecord rec = new MemberRecord();
    rec.setCatalogName("CATALOG");
    rec.setCubeName(c.getName());
    rec.setDimensionUniqueName(d.getUniqueName());
    rec.setHierarchyUniqueName(h.getUniqueName());
    // special handling for parent-child hierarchies.
    if (h.isParentChild() && h.isRagged()) {
      rec.setLevelNumber(0);
      rec.setLevelUniqueName(h.findLevel(0).getUniqueName());
    }
    else {
      // Otherwise the member's own level number, narrowed to int, and its level's unique name are
      // used.
      rec.setLevelNumber((int)m.getLevelNumber());
      rec.setLevelUniqueName(l.getUniqueName());
    }

    // Default parent level.
    rec.setParentLevelNumber(-1);

    rec.setName(m.getName());
    rec.setUniqueName(m.getUniqueName());
    rec.setDescription(m.getDescription());
    rec.setChildCardinality((int)m.getChildrenCardinality());
    // Every root is reported with the ROLLUP rollup type.
    rec.setRollupType(RollupTypeEnum.ROLLUP);
    rec.setUniqueId(m.getName());
    rec.setDynamicField("PPDS_KEY", m.getName());
    rec.setCaption(m.getLocalizedCaption());

    Map<String, Object> dynamicFields = m.getDynamicFields();
    // The member's dynamic fields are copied after PPDS_KEY is set, so a member field with that
    // key replaces the name-based value.
    for (Map.Entry<String, Object> prop : dynamicFields.entrySet()) {
      rec.setDynamicField(prop.getKey(), prop.getValue());
    }
    Object memberKey = dynamicFields.get("MEMBER_KEY");
    // MEMBER_KEY is treated as missing when it is absent, renders as an empty string, or is a
    // Value holding null. In those cases it is derived from the last part of the member's unique
    // name.
    if (memberKey == null || memberKey.toString().isEmpty()
        || (memberKey instanceof Value && ((Value) memberKey).isNull())) {
      rec.setDynamicField("MEMBER_KEY", TM1Utils.extractLastUniqueNamePart(m.getUniqueName()));
    }
    return rec;
  }
}
