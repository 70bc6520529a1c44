package com.norbevia.xqemfw4j;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.record.LevelRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MFWVirtualLevel extends MFWLevel {

    /**
     * All level fields come from the level record; no model handle is passed.
     */
    MFWVirtualLevel(MFWHierarchy mfwHierarchy,LevelRecord levelRecord){

        super(mfwHierarchy.getConnection(),null);

        this.hierarchy = mfwHierarchy;

        this.name = levelRecord.getName();

        // The level index is the record's level number, which the hierarchies use to find a
        // member's level.
        this.levelIndex = new Integer(levelRecord.getLevelNumber());

        this.uniqueName = levelRecord.getUniqueName();

        this.uniqueID = levelRecord.getUniqueId();

        this.isUnique = new Boolean (levelRecord.hasUniqueMemberNames());

        this.cardinality = new Integer (levelRecord.getCardinality());
    }

    @Override
    public String getID() {
        // The ID extends the hierarchy ID, e.g. "D1/Sales/Year" for level "Year".
        return ((MFWHierarchy) getHierarchy()).getID() + "/" + getName();
    }


    //VirtualRoles do not have any SORT Items
    @Override
    public ISortItem[] getSortItems() {
        return null;
    }


    //isUnique of the level is taken from the level record and not calculated.
    @Override
    public boolean isUnique(){
        return isUnique;
    }


    /**
     * Properties are borrowed from the top level of the dimension's first non-shell hierarchy; if
     * there is none, this stays null and is searched again on each call.
     */
    @Override
    public List<IProperty> getMemberProperties() {

        if (memberProperties ==null)
        {
            //First get the dimension
            MFWDimension dimension = (MFWDimension) getDimension();

            //Get the hierarchies from this dimension
            List<IHierarchy> hiers = dimension.getHierarchies();

            //Find the first hierarchy that is not a shell
            MFWHierarchy modelHierarchy = null;

            for (IHierarchy hierarchy:hiers)
            {
                if (!hierarchy.isShell())
                {
                    modelHierarchy = (MFWHierarchy) hierarchy;
                    break;
                }
            }

            if (modelHierarchy !=null)
            {
                // The member properties are taken from the top level of that hierarchy
                ILevel modelLevel = modelHierarchy.getLevel(0);
                List<IProperty> propertyList=new ArrayList<IProperty>();

                // Skipped when that top level is this level itself, since asking it for its own
                // properties would recurse into this method.
                if (!modelLevel.equals(this)) {
                    propertyList.addAll(modelLevel.getMemberProperties());
                }
                memberProperties = Collections.unmodifiableList(propertyList);
            }
        }
        return memberProperties;
    }

}
