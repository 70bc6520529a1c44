package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWDimension;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWHierarchy;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWLevel;
import com.norbevia.xqe.metadata.record.LevelRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This level is a virtual entity that is used to represent a level of the default hierarchy
 */
public class MFWVirtualLevel extends MFWLevel {

    MFWVirtualLevel(MFWHierarchy mfwHierarchy, LevelRecord levelRecord) {

        // The level record is not passed to the superclass; the fields below are copied from it by
        // hand.
        super(mfwHierarchy.getConnection(), null);

        this.hierarchy = mfwHierarchy;

        // Copy the values from the level record
        this.name = levelRecord.getName();
        this.levelIndex = new Integer(levelRecord.getLevelNumber());
        this.uniqueName = levelRecord.getUniqueName();
        this.uniqueID = levelRecord.getUniqueId();
        this.isUnique = new Boolean(levelRecord.hasUniqueMemberNames());
        this.cardinality = new Integer(levelRecord.getCardinality());

    }

    /**
     * @return level id
     */
    public String getID() {
        // The id extends the hierarchy id, so a hierarchy "D1/Years" with level "Month" gives
        // "D1/Years/Month".
        return ((MFWHierarchy) getHierarchy()).getID() + "/" + getName();
    }

    /**
     * @return sort items
     */
    public ISortItem[] getSortItems() {
        return null;
    }

    /**
     * @return true if the members of this level have unique names
     */
    public boolean isUnique() {
        return isUnique;
    }

    /**
     * @return the properties of members of this level
     */
    public List<IProperty> getMemberProperties() {

        // All virtual levels report the member properties of the first level of the first
        // non-shell hierarchy in the dimension.
        if (memberProperties == null) {

            // Get the properties for the model hierarchy for member of the first level
            MFWDimension dimension = (MFWDimension) getDimension();

            // Iterate through hierarchies because shells won't give properties
            List<IHierarchy> hiers = dimension.getHierarchies();
            MFWHierarchy modelHierarchy = null;
            for (IHierarchy hierarchy : hiers) {
                // Shell hierarchies return no properties, so the first hierarchy that is not a
                // shell is used.
                if (!hierarchy.isShell()) {
                    modelHierarchy = (MFWHierarchy) hierarchy;
                    break;
                }
            }

            // This is a copy wrapped as read-only, so the cached list is not shared with the model
            // level.
            List<IProperty> propertyList = new ArrayList<IProperty>(modelHierarchy.getLevel(0).getMemberProperties());

            // Use the member properties of the model hierarchy's first level
            memberProperties = Collections.unmodifiableList(propertyList);

        }

        return memberProperties;

    }

}
