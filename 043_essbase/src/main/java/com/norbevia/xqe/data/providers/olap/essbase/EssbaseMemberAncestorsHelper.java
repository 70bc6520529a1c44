package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.metadata.IEssMember;

/**
 * Small class for collecting member ancestors information
 * 
 */
public class EssbaseMemberAncestorsHelper {
    private String[] ancestorNames = null;
    private String parentName = null;
    private String parentUniqueName = null;
    boolean isParentExist = false;
    private String dimensionName = null;

    /**
     * Constructor. It parses the ancestor names out of unique member name.
     * 
     * @param connection
     * @param essMember
     * @param memberUniqueName
     */
    public EssbaseMemberAncestorsHelper(EssbaseConnection connection, IEssMember essMember,
            String memberUniqueName)
    {
        EssbaseWrappers essbaseAPI = connection.getEssAPI();
        dimensionName = essbaseAPI.getDimensionName(essMember);
        String memberName = essbaseAPI.getMemberName(essMember);

        // for dimension it is not required to get parent info:
        if (!dimensionName.equals(memberName)) {
            // The unique name includes the member itself as its last part when it matches, and
            // that part is dropped so that only ancestors remain.
            String[] parts = EssbaseMetadataNames.parseUniqueName(memberUniqueName);
            int ancestorCount = parts.length;
            if (memberName.equals(parts[ancestorCount - 1]))
                --ancestorCount;
            ancestorNames = new String[ancestorCount];
            for (int i = 0; i < ancestorCount; ++i)
                this.ancestorNames[i] = parts[i];
            // A parent exists only if at least one ancestor remains after dropping the member's own part.
            if (ancestorCount > 0) {
                isParentExist = true;
                parentName = ancestorNames[ancestorNames.length - 1];
            }
        }
    }
    
    /**
     * Constructor. It reads the ancestor names from the ANCESTOR_NAMES property
     * of the member.
     * 
     * @param connection
     * @param memberMd
     */
    public EssbaseMemberAncestorsHelper(EssbaseConnection connection, IEssMdMember memberMd) {
        EssbaseWrappers essbaseAPI = connection.getEssAPI();
        dimensionName = essbaseAPI.getMdMemberName(essbaseAPI.getDimension(memberMd));

        IEssValueAny propertyValue;
        propertyValue = essbaseAPI.getPropertyValueAny(memberMd, "ANCESTOR_NAMES");
        
        // A data type value of 0 is treated as "no ancestors available".
        if (null != propertyValue && 0 != essbaseAPI.getDataTypeIntValue(propertyValue)) {
            String partsString = essbaseAPI.getString(propertyValue);
            if (null != partsString) {
                ancestorNames = EssbaseMetadataNames.parseAncestorNames(partsString);
                if (ancestorNames != null && ancestorNames.length > 0) {
                    isParentExist = true;
                    parentName = ancestorNames[ancestorNames.length - 1];
                }
            }
        }
    }
    
    public String getParentName() {
        return parentName;
    }

    public String getParentUniqueName() {
        if (isParentExist) {
            if (null == parentUniqueName)
                parentUniqueName = UniqueNameGenerator.createUniqueName(ancestorNames);
            return parentUniqueName;
        }
        else
            return null;
    }
    public boolean isParentExist() {
        return isParentExist;
    }
    
    public String getDimensionName() {
        return dimensionName;
    }

    public int getParentNumber() {
        // Example: ancestors [Year, Qtr1] give 1, and a member with no parent gives -1.
        if (isParentExist)
            return ancestorNames.length - 1;
        else
            return -1;
    }
}
