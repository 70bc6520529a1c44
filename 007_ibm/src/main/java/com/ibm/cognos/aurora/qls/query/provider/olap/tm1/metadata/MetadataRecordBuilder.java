/*
 * Converts the in-memory TM1 metadata objects (cube, dimension, hierarchy, level, member, measure
 * and attribute) into the generic OLAP record types, each built on the caller's shared field
 * index. Each builder walks up from its object through level, hierarchy and dimension to the cube
 * to fill in the cube name and the ancestor unique names. It also stamps the same fixed catalog
 * name on every record. Provider member unique names are passed through TM1Utils together with the
 * hierarchy's common MUN prefix to produce the MDDS form stored in the records.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.query.provider.dim.EAggregateType;
import com.ibm.cognos.aurora.api.query.provider.dim.EDimensionType;
import com.ibm.cognos.aurora.api.query.provider.dim.EMemberType;
import com.ibm.cognos.aurora.api.query.provider.dim.ERollupType;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.CubeRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.DimensionRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.HierarchyRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.LevelRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MeasureRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.PropertyRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;

public class MetadataRecordBuilder
{
    /**
     * Only cube-level fields are set here; dimensions, hierarchies and lower objects get their own
     * records from the other builders, linked back by cube name.
     */
    public static CubeRecord buildCube(TM1Cube cube, FieldIndex sharedFieldIndex)
    {
        CubeRecord record = new CubeRecord(sharedFieldIndex);
        
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setCaption(cube.getCaption());
        record.setLastDataUpdate(cube.getLastDataUpdate());
        record.setLastSchemaUpdate(cube.getLastSchemaUpdate());
        
        return record;
    }

    /**
     * The dimension must belong to a cube and have a default hierarchy, since both are
     * dereferenced without a null check; the record keeps only the default hierarchy's unique
     * name.
     */
    public static DimensionRecord buildDimension(TM1Dimension dimension, FieldIndex sharedFieldIndex)
    {
        TM1Cube cube = dimension.getCube();
        DimensionRecord record = new DimensionRecord(sharedFieldIndex);

        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setName(dimension.getName());
        record.setCaption(dimension.getCaption());
        record.setUniqueName(dimension.getUniqueName());
        record.setOrdinal(dimension.getOrdinal());
        record.setCardinality(dimension.getCardinality());
        record.setDefaultHierarchy(dimension.getDefaultHierarchy().getUniqueName());
        
        // The measure test comes first, so a dimension flagged as both measure and time is typed
        // MEASURE; one that is neither is REGULAR.
        if (dimension.isMeasureDimension())
        {
            record.setDimensionType(EDimensionType.MEASURE);
        }
        else if (dimension.isTimeDimension())
        {
            record.setDimensionType(EDimensionType.TIME);
        }
        else
        {
            record.setDimensionType(EDimensionType.REGULAR);
        }
        
        return record;
    }

    public static HierarchyRecord buildHierarchy(TM1Hierarchy hierarchy, FieldIndex sharedFieldIndex)
    {
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        HierarchyRecord record = new HierarchyRecord(sharedFieldIndex);

        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setName(hierarchy.getName());
        record.setCaption(hierarchy.getCaption());
        record.setUniqueName(hierarchy.getUniqueName());
        record.setCardinality((int)hierarchy.getCardinality());
        record.setRagged(hierarchy.isRagged());
        record.setBalanced(hierarchy.isBalanced());
        record.setParentChild(hierarchy.isParentChild());

        // The default member is always converted, with no empty check, unlike the all member
        // below.
        String defaultMUN = TM1Utils.convertProviderMUNToMDDSMUN(
                hierarchy.getCommonMUNPrefix(),
                hierarchy.getDefaultMemberUN());
        record.setDefaultMember(defaultMUN);

        // A null or empty all-member name leaves the record's all member null instead of
        // converting an empty string; for example, a hierarchy with no all member yields null.
        String allMUN = null;
        if (null != hierarchy.getAllMemberUN() && !hierarchy.getAllMemberUN().isEmpty())
        {
            allMUN = TM1Utils.convertProviderMUNToMDDSMUN(
                    hierarchy.getCommonMUNPrefix(), hierarchy.getAllMemberUN());
        }
        record.setAllMember(allMUN);

        return record;
    }

    /**
     * The level number is taken from the level object; the ancestor unique names come from its own
     * hierarchy, dimension and cube.
     */
    public static LevelRecord buildLevel(TM1Level level, FieldIndex sharedFieldIndex)
    {
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        LevelRecord record = new LevelRecord(sharedFieldIndex);

        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setHierarchyUniqueName(hierarchy.getUniqueName());
        record.setUniqueName(level.getUniqueName());
        record.setName(level.getName());
        record.setCaption(level.getCaption());
        record.setCardinality(level.getCardinality());
        record.setLevelNumber(level.getLevelNumber());

        return record;
    }

    /**
     * Members are always written as REGULAR members with ROLLUP rollup, whatever the TM1 member
     * is. The level number comes from the member itself, not from its level object as in
     * buildMeasure.
     */
    public static MemberRecord buildMember(TM1Member member, FieldIndex sharedFieldIndex)
    {
        TM1Level level = member.getLevel();
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        MemberRecord record = new MemberRecord(sharedFieldIndex);

        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setHierarchyUniqueName(hierarchy.getUniqueName());
        record.setLevelUniqueName(level.getUniqueName());
        record.setLevelNumber(member.getLevelNumber());
        record.setName(member.getName());
        record.setUniqueName(member.getUniqueName());
        record.setDescription(member.getDescription());
        record.setOrdinal(member.getOrdinal());

        // A non-empty parent MUN means exactly one parent: the count is 1 and the parent name is
        // converted to MDDS form. Root members (null or empty parent) get count 0 and parent level
        // -1, and no parent unique name is set here.
        if (null != member.getParentMUN() && member.getParentMUN().length() > 0)
        {
            record.setParentCount(1);
            record.setParentLevel(member.getParentLevel());
            record.setParentUniqueName(TM1Utils.convertProviderMUNToMDDSMUN(
                    hierarchy.getCommonMUNPrefix(), member.getParentMUN()));
        }
        else
        {
            record.setParentCount(0);
            record.setParentLevel(-1);
        }

        record.setCaption(member.getCaption());
        record.setChildrenCardinality(member.getChildrenCardinality());

        record.setMemberType(EMemberType.REGULAR);
        record.setRollupType(ERollupType.ROLLUP);

        return record;
    }

    /**
     * Measures use provider-side unique names rather than the getUniqueName values used by the
     * other builders. The hierarchy and level names are joined onto the dimension's provider
     * unique name, and the member's provider unique name is converted with the hierarchy prefix.
     */
    public static MeasureRecord buildMeasure(TM1Member measure, FieldIndex sharedFieldIndex)
    {
        TM1Level level = measure.getLevel();
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        MeasureRecord record = new MeasureRecord(sharedFieldIndex);

        String mddsHUN = TM1Utils.joinUniqueNames(
                dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName());
        String mddsLUN = TM1Utils.joinUniqueNames(
                dimension.getProviderUniqueName(), level.getProviderUniqueName());
        String mddsMUN = TM1Utils.convertProviderMUNToMDDSMUN(
                hierarchy.getCommonMUNPrefix(), measure.getProviderUniqueName());

        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        // The raw provider unique name is stored here, matching the first part of the joined
        // hierarchy and level names above.
        record.setDimensionUniqueName(dimension.getProviderUniqueName());
        record.setHierarchyUniqueName(mddsHUN);
        record.setLevelUniqueName(mddsLUN);
        record.setLevelNumber(level.getLevelNumber());
        record.setDataType(DataTypes.getDoubleType()); // TODO : When does TM1 support non-numeric measures?
        record.setAggregateType(EAggregateType.UNKNOWN); // TODO : Measure aggregation
        record.setName(measure.getName());
        record.setUniqueName(mddsMUN);
        record.setCaption(measure.getCaption());

        return record;
    }

    /**
     * An attribute hangs on a dimension, a hierarchy or a level, and the record carries the cube
     * name plus every ancestor unique name down to that owner.
     */
    public static PropertyRecord buildProperty(TM1Attribute attribute, FieldIndex sharedFieldIndex)
    {
    	PropertyRecord record = new PropertyRecord(sharedFieldIndex);
        
        record.setCatalogName("CATALOG");
        record.setUniqueName(attribute.getUniqueName());
        record.setName(attribute.getName());
        record.setCaption(attribute.getCaption());

        record.setRoleType(attribute.getRoleType());
        
        if (attribute.isDimensionAttribute())
        {
            TM1Dimension dimension = attribute.getDimension();
            TM1Cube cube = dimension.getCube();

            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
        }
        else if (attribute.isHierarchyAttribute())
        {
            TM1Hierarchy hierarchy = attribute.getHierarchy();
            TM1Dimension dimension = hierarchy.getDimension();
            TM1Cube cube = dimension.getCube();

            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
        }
        else
        {
            TM1Level level = attribute.getLevel();
            TM1Hierarchy hierarchy = level.getHierarchy();
            TM1Dimension dimension = hierarchy.getDimension();
            TM1Cube cube = dimension.getCube();

            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
            record.setLevelUniqueName(level.getUniqueName());
        }
        
        // The TM1 field type chosen in TM1Attribute.populate (String or Double) is mapped to the
        // generic data type.
        record.setDataType(TM1Utils.convertFieldTypeToDataType(attribute.getDataType()));
        
        return record;
    }

    
    /**
     * Private so that the class is used only through its static builders.
     */
    private MetadataRecordBuilder()
    {
    }
}
