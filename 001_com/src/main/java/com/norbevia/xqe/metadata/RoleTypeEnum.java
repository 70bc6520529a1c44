package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.PPDSCodeType;
import com.norbevia.xqe.data.types.ParentLevelNumberType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;

import java.util.HashMap;
import java.util.Map;

/**
 * Each role carries up to four independent names: an RS API keyword, a data type, a V5 keyword and
 * an MDX keyword, any of which may be null.
 */
public enum RoleTypeEnum {
    BUSINESS_KEY (
        "businessKey", BusinessKeyType.DEFAULTBUSINESSKEYTYPE, "_businessKey", null),
    MULTI_PART_BUSINESS_KEY (
        "MultiPartBusinessKey", null, "_multiPartBusinessKey", null),
    CURRENCY_CODE (
        "currencyCode", null, "_currencyCode", null),
    DIMENSION_UNIQUE_NAME (
        "dimensionUniqueName", DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE, "_dimensionUniqueName", "DIMENSION_UNIQUE_NAME"),
    HIERARCHY_UNIQUE_NAME (
        "hierarchyUniqueName", HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE, "_hierarchyUniqueName", "HIERARCHY_UNIQUE_NAME"),
    LEVEL_UNIQUE_NAME (
        "levelUniqueName", LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE, "_levelUniqueName", "LEVEL_UNIQUE_NAME"),
    LEVEL_NUMBER (
        "levelNumber", LevelNumberType.LEVELNUMBERTYPE, "_levelNumber", "LEVEL_NUMBER"),
    LEVEL_LABEL (
        "levelLabel", LevelLabelType.DEFAULTLEVELLABELTYPE, "_levelLabel", null),
    MEMBER_UNIQUE_NAME (
        "memberUniqueName", MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE, "_memberUniqueName", "MEMBER_UNIQUE_NAME"),
    MEMBER_CAPTION (
        "memberCaption", MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE, "_memberCaption", "MEMBER_CAPTION"),
    MEMBER_DESCRIPTION (
        "memberDescription", MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE, "_memberDescription", "DESCRIPTION"),
    MEMBER_ROLLUP (
        "rollupType", MemberRollupType.DEFAULTMEMBERROLLUPTYPE, "_rollupType", null),
    PARENT_UNIQUE_NAME (
        "parentUniqueName", ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE, "_parentUniqueName", "PARENT_UNIQUE_NAME"),
    PARENT_LEVEL_NUMBER (
        "parentLevelNumber", ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE, "_parentLevelNumber", "PARENT_LEVEL"),
    PPDS_CODE (
        null, PPDSCodeType.PPDSCODETYPE, "_ppdsCode", "PPDS_CODE"),
    SHORT_NAME (
        null, null, "_shortName", null),
    LONG_NAME (
        null, null, "_longName", null),
    MEMBER_KEY (
        null, null, "", "MEMBER_KEY"),
    MEMBER_TYPE (
        "memberType", null, null, "MEMBER_TYPE"),
    NUMBER_OF_PARENTS (
        null, null, null, "PARENT_COUNT"),
    CHILDREN_CARDINALITY (
        null, null, null, "CHILDREN_CARDINALITY"),
    MEMBER_CUSTOM_PROPERTY (
        null, null, null, null),
    PLANNING_DEFAULT (
        null, null, "_planningDefault", null),
    QUERY_ITEM_MODELID (
        null, QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE, "_queryItemModelID", null);


    private final String rsapiKeyword;
    private final IDataType dataType;
    private final String v5Keyword;
    private final String mdxKeyword;
    private static final Map<String,RoleTypeEnum> RSAPI_ENUM_MAP;
    private static final Map<String,RoleTypeEnum> V5_ENUM_MAP;
    private static final Map<String,RoleTypeEnum> MDX_ENUM_MAP;
    private static final Map<String,RoleTypeEnum> DATATYPE_ENUM_MAP;
    
    static {
        // Builds reverse lookup maps from each non-null keyword and data type name; if two
        // constants shared a key, the later one would replace the earlier.
        RSAPI_ENUM_MAP = new HashMap<String,RoleTypeEnum>(RoleTypeEnum.values().length);
        V5_ENUM_MAP = new HashMap<String,RoleTypeEnum>(RoleTypeEnum.values().length);
        MDX_ENUM_MAP = new HashMap<String,RoleTypeEnum>(RoleTypeEnum.values().length);
        DATATYPE_ENUM_MAP = new HashMap<String,RoleTypeEnum>(RoleTypeEnum.values().length);
        for (RoleTypeEnum e : RoleTypeEnum.values()) {
            if (e.toRsapiKeyword() != null) {
                RSAPI_ENUM_MAP.put(e.toRsapiKeyword(), e);
            }
            if (e.toV5Keyword() != null) {
                V5_ENUM_MAP.put(e.toV5Keyword(), e);
            }
            if (e.toMDXKeyword() != null) {
                MDX_ENUM_MAP.put(e.toMDXKeyword(), e);
            }
            if (e.getDataType() != null) {
                DATATYPE_ENUM_MAP.put(e.getDataType().getTypeName(),e);
            }
        }
    }
    
    RoleTypeEnum(String theRsapiKeyword, IDataType theDataType, String theV5Keyword, String theMdxKeyword) {
        rsapiKeyword = theRsapiKeyword;
        dataType = theDataType;
        v5Keyword = theV5Keyword;
        mdxKeyword = theMdxKeyword;
    }
    
    /**
     * Returns the simple pertinent value for the role type.
     */
    public String toRoleValue() {
        return toV5Keyword();
    }
    
    /**
     * Returns the simple pertinent value for the role type
     * used to support MDDS transformation, using an empty
     * string instead of null.
     */
    public String toMDDSType() {
        // Null V5 keywords become "" here, whereas toRoleValue returns the null as is.
        String v5 = toV5Keyword();
        if (v5 == null) { 
            v5 = "";
        }
        return v5;
    }
    
    /**
     * Converts to the V5 keyword.
     */
    public String toV5Keyword() {
        return v5Keyword;
    }

    /**
     * Converts to the associated data type.
     */
    public IDataType getDataType() {
        return dataType;
    }

    /**
     * Converts to the MDX keyword.
     */
    public String toMDXKeyword() {
        return mdxKeyword;
    }
    
    /**
     * Converts to the RS API keyword.
     */
    public String toRsapiKeyword() {
        return rsapiKeyword;
    }
    
    /**
     * Returns the RoleTypeEnum for the specified ordinal value
     * of this enum.
     * @param ordinal the ordinal of the RoleTypeEnum
     * @return the RoleTypeEnum for the ordinal
     */
    public static RoleTypeEnum valueOf(int ordinal) {
        for (RoleTypeEnum e : RoleTypeEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid ordinal (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }

    /**
     * Converts from the v5 keyword.
     */
    public static RoleTypeEnum fromV5(String v5role) {
        // Any unknown or null V5 role maps to MEMBER_CUSTOM_PROPERTY, so this never returns null.
        RoleTypeEnum result = V5_ENUM_MAP.get(v5role);
        if (null == result) {
            // No exact match in the V5 map: treat it as a custom property.
            result = MEMBER_CUSTOM_PROPERTY;
        }
        return result;
    }

    /**
     * Converts from the rsapi keyword.
     */
    public static RoleTypeEnum fromRsapi(String rsapi) {
        // Unlike fromV5, this returns null for an unknown RS API keyword.
        return RSAPI_ENUM_MAP.get(rsapi);
    }
    
    /**
     * Indicates whether the role type  is one that
     * supported natively by Metadata Services.
     */
    public boolean isIntrinsic() {
        // Roles with a null V5 keyword are not intrinsic, since null is never a key in the V5 map.
        return isIntrinsic(v5Keyword);
    }
    
    /**
     * Indicates whether the specified V5 role is
     * supported natively by Metadata Services.
     * @param v5role the V5 role to check
     * @return true if the role is supported natively 
     * by Metadata Services; false otherwise
     */
    public static boolean isIntrinsic(String v5role) {
        RoleTypeEnum role = V5_ENUM_MAP.get(v5role);
        return role != null;
    }

    /**
     * Indicates whether the role type  is one that is returned by default
     * from RS API.
     */
    public boolean isRSAPIDefault() {
        return isRSAPIDefault(mdxKeyword);
    }
    
    /**
     * Indicates whether the specified MDX role is returned
     * by default from RS API.
     * @param mdxProperty the MDX role to check
     * @return true if the MDX role is returned by default 
     * from RS API; false otherwise
     */
    public static boolean isRSAPIDefault(String mdxProperty) {
        // Only the MDX keywords of PARENT_UNIQUE_NAME and CHILDREN_CARDINALITY count as defaults.
        boolean isRSAPIDefault = 
            PARENT_UNIQUE_NAME.toMDXKeyword().equals(mdxProperty) ||
            CHILDREN_CARDINALITY.toMDXKeyword().equals(mdxProperty);
        return isRSAPIDefault;
    }

    /**
     * Indicates whether the role type  is one that is supported by the RS API
     */
    public boolean isRSAPIKeyword() {
        // Passes the RS API keyword, which is looked up in the RS API keyword map.
        return isRSAPIKeyword(rsapiKeyword);
    }
    
    /**
     * Indicates whether the specified roletype keyword is one that is supported
     * by the RS API
     */
    public static boolean isRSAPIKeyword(String keyword) {
        return (RSAPI_ENUM_MAP.containsKey(keyword));
    }

    /**
     * Converts from the V5 role to the MDX role.
     */
    public static String v5ToMdx(String v5) {
        String result = null;
        RoleTypeEnum role = V5_ENUM_MAP.get(v5);
        if (role != null) {
            result = role.toMDXKeyword(); 
        }
        return result;
    }
    
    /**
     * Converts from the MDX role to the RS API role.
     */
    public static String mdxToRsapi(String mdx) {
        // An MDX role with no RS API equivalent is returned unchanged, so the result is null only
        // when the input is null.
        String result = null;
        RoleTypeEnum role = MDX_ENUM_MAP.get(mdx);
        if (role != null) {
            result = role.toRsapiKeyword(); 
        }
        if (result == null) {
            result = mdx;
        }
        return result;
    }
    
    /**
     * Converts from the RS API role to MDX role.
     */
    public static String rsapiToMdx(String rsapi) {
        // Returns null both for an unknown RS API keyword and for a role without an MDX keyword.
        String result = null;
        RoleTypeEnum role = RSAPI_ENUM_MAP.get(rsapi);
        if (role != null) {
            result = role.toMDXKeyword(); 
        }
        return result;
    }

    /**
     * Converts from the dataType to corresponding V5 role.
     */
    public static String dataTypeToV5(IDataType dataType) {
        String result = null;
        // Matches on the type name, not the instance; a null data type throws
        // NullPointerException.
        RoleTypeEnum role = DATATYPE_ENUM_MAP.get(dataType.getTypeName());
        if (role != null) {
            result = role.toV5Keyword(); 
        }
        return result;
    }
}
