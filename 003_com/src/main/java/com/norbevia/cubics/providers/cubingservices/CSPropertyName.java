package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.sql.ColumnInfo;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

/**
 * A property name that supports friendly name setting.
 *
 */
public class CSPropertyName extends Property implements IServerPropertyName {
    /**
     * Stays null when the name-and-level constructor is used.
     */
    CSMetaAttribute attribute = null;
    /**
     * VARCHAR unless setCSColumnInfo replaces it.
     */
    ColumnInfo columnInfo = ColumnInfo.VARCHAR;

    /** Constructor with a friendly name, a metadata attribute with a localized name value,
     * and the owning level.
     * @param name Key (internal) property name
     * @param attr properties metadata attribute
     * @param level underlying level
     */
    public CSPropertyName(String name, CSMetaAttribute attr, CSLevel level) {
        super(name, level);
        attribute = attr;
    }

    public CSPropertyName(String name, ILevel level, IHierarchy hier, IDimension dim, boolean isUserDefined) {
        // Unlike the other constructor, no metadata attribute is set, so getAttribute returns
        // null.
        super(name);
        setLevel(level);
        setDimension(dim);
        setHierarchy(hier);
        setUserDefined(isUserDefined);
    }

    public IServerLevel getCSLevel() {
        // The cast fails if the level is not an IServerLevel.
        return (IServerLevel)getLevel();
    }

    public IServerHierarchy getCSHierarchy() {
        return (IServerHierarchy)getHierarchy();
    }

    public CSMetaAttribute getAttribute() {
        return attribute;
    }

    public void setCSColumnInfo(ColumnInfo theColumnInfo)
    {
        columnInfo = theColumnInfo;
    }

    public ColumnInfo getCSColumnInfo()
    {
        return columnInfo;
    }
}
