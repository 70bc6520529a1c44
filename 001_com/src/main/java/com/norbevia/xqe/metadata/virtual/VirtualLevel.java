/*
 * Represents a level of a virtual hierarchy, set up from a name and a hierarchy. Child metadata
 * objects are gathered in a lazily created list with no duplicates, and each added child gets this
 * level as its parent. The unique name is built once from the hierarchy and level names and then
 * cached; its prefix depends on whether the cube's model data source is ROLAP.
 */
package com.norbevia.xqe.metadata.virtual;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;

/**
 * This represents a level obtained from a shell hierarchy.
 */
public class VirtualLevel extends Level implements ILevel {
	/**
	 * Creates a virtual level with the specified name and hierarchy.
	 */
	public VirtualLevel(String levelName, IHierarchy levelHierarchy) {
		this.name = levelName;
		this.hierarchy = levelHierarchy;
	}
	
	public boolean isShell() {
		return true;
	}
	
	@Override
	public synchronized void addChildMetadataObject(IMetadata child) {
		if (childMetadataObjects == null) {
			childMetadataObjects = new ArrayList<IMetadata>();
		}
		if (! childMetadataObjects.contains(child)) {
			childMetadataObjects.add(child);
			child.setParentMetadataObject(this);
		}
	}
    public String getUniqueName() {
        // Computed on first call and kept, so later changes to the name or hierarchy are not
        // reflected; unlike addChildMetadataObject this is not synchronized.
        if (uniqueName == null) {
            StringBuilder sb = new StringBuilder();

            // Walks level, dimension, cube and model data source, so each link must be set before
            // the first call.
            if (getDimension().getCube().getModelDataSource().isROLAP()) {
                // ROLAP sources use the hierarchy's full unique name as prefix
                sb.append(getHierarchy().getUniqueName());
            } else {
                // The hierarchy's plain name is run through the generator instead of using its
                // unique name.
                sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
            }

            sb.append(".");
            sb.append(UniqueNameGenerator.createUniqueName(getName()));

            uniqueName = sb.toString();
        }
        return uniqueName;
    }

}
