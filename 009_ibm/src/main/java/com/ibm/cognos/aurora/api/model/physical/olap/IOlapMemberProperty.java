package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;

/**
 * A property the members of a level have (their caption, an attribute).
 */
public interface IOlapMemberProperty extends IOlapMetadata
{
    IOlapCube getCube();

    IOlapLevel getLevel();

    IDataType getDataType();

    /**
     * The role tells a caption property from a plain attribute.
     */
    EPropertyRole getRole();
}
