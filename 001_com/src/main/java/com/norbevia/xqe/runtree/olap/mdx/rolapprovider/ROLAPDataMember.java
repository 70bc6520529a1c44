package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;

/**
 * Special member class that represents the data member of a dimension.
 * 1. The caption appears blank unless the parent caption is requested
 * 2. The MUN is fixed (it does not depend on the caption)
 */
public class ROLAPDataMember extends ROLAPMemberProxy {

    /**
     * Appended to the regular member's MUN key, so the data member's MUN does not depend on its
     * caption.
     */
    public static final String DATA_MEMBER_MUN_SUFFIX = "?data";

    static final String STRING_BLANK = " ";

    public ROLAPDataMember(MetadataCacheKey memKey, String memName, ILevel memLevel, IMember parent, boolean isHidden) {
        super(memKey, memName, memLevel, parent);
        super.setHidden(isHidden);

    }

    /**
     * Gets the LevelKeys for this member, which are taken from its parent member.
     * 
     * @return LevelKeys of the parent member
     */
    @Override
    protected ROLAPMember.LevelKeys getLevelKeysFromHierarchy() {
        return ((ROLAPMemberProxy) getParent()).getLevelKeysFromHierarchy();
    }

    /**
     * A null name gives an empty caption; otherwise a single blank unless the parent caption type
     * is asked for.
     */
    public static String generateCaption(String dataMemberName, IROLAPHierarchy.FillerCaptionType captionType) {
        String caption = "";
        if (dataMemberName != null) {
            if (captionType == IROLAPHierarchy.FillerCaptionType.PARENT_CAPTION) {
                caption = dataMemberName;
            } else {
                caption = STRING_BLANK;
            }
        }
        return caption;

    }

    /**
     * For example "[A]" becomes "[A]?data"; null gives an empty string.
     */
    public static String generateMUNKeyIdentifier(String regularMemberMunKeyIdentifier) {
        String munKeyIdentifier = "";
        if (regularMemberMunKeyIdentifier != null) {
            munKeyIdentifier = regularMemberMunKeyIdentifier + DATA_MEMBER_MUN_SUFFIX;
        }
        return munKeyIdentifier;
    }

}
