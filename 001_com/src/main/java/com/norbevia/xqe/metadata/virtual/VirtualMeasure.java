/*
 * Represents a measure with a name and a level, and always reports itself as relational. Its
 * unique name is built on first use from the hierarchy name and the measure name, each passed
 * through the unique-name generator, then cached.
 */
package com.norbevia.xqe.metadata.virtual;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class VirtualMeasure extends Measure implements IMeasure{
	
    /**
     * Construct a new measure.
     * @param memberName
     * @param aLevel
     */
    public VirtualMeasure(String memberName, ILevel aLevel) {
        this.name = memberName;
        this.level = aLevel;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.Measure#isRelational()
     */
    public boolean isRelational() {
        return true;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMetadata#getUniqueName()
     */
    public String getUniqueName() {
        // Cached after the first call; unlike VirtualLevel there is no ROLAP branch, so the prefix
        // is always generated from the hierarchy's plain name.
        if (uniqueName == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
            sb.append(".");
            sb.append(UniqueNameGenerator.createUniqueName(getName()));
            uniqueName = sb.toString();
        }
        return uniqueName;
    }

}
