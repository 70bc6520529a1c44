package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWMetadata;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;

/**
 * A shell Level in a Hierarchy.
 */
public class VirtualLevel extends Level implements ILevel{

	/**
	 * Constructor
	 * @param levelName name of level
	 * @param levelHierarchy hierarchy of the level
	 */
	public VirtualLevel(String levelName, IHierarchy levelHierarchy) {
		this.name = levelName;
		this.hierarchy = levelHierarchy;
	}

	/**
	 * @return always true, a virtual level is a shell
	 */
	public boolean isShell() {
		return true;
	}
	
	/**
	 * adds a child to this metadata node
	 * 
	 * @param child the child metadata object
	 */
	synchronized public void addChildMetadataObject(IMetadata child) {
		// The child list is created lazily; the method is synchronized so two threads cannot each
		// create a list.
		if (childMetadataObjects == null) {
			childMetadataObjects = new ArrayList<IMetadata>();
		}
		// A child is added only once; a repeated add leaves the list and the child's parent
		// unchanged.
		if (!childMetadataObjects.contains(child)) {
			childMetadataObjects.add(child);
			((MFWMetadata) child).setParentMetadataObject(this);
		}
	}

	/**
	 * Cache the value as there are internal string operations
	 * which can be avoided if we generate and cache the value once.
	 * 
	 * {@inheritDoc}
	 */
    public String getUniqueName() {
       // The name is built once and cached, so a later change to the level or hierarchy name is
       // not reflected.
       if(uniqueName == null){
            StringBuffer sb = new StringBuffer();
            // The result has the form hierarchy.level, each part passed through the unique name
            // generator.
            sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
            sb.append(".");
            sb.append(UniqueNameGenerator.createUniqueName(getName()));
            uniqueName = sb.toString();
        }
        return uniqueName;
    }    
}
