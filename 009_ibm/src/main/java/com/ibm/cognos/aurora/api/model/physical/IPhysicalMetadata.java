package com.ibm.cognos.aurora.api.model.physical;

import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.IXMLEncodable;

import java.util.List;

/**
 * An object of a physical model (a cube, a level, a table, a column, ...): its kind, its name
 * within its parent and its unique name within the model, and its children.
 */
public interface IPhysicalMetadata extends IBinaryEncodable, IXMLEncodable
{
    EPhysicalMetadataType getType();

    IPhysicalModel getModel();

    IPhysicalMetadata getParent();

    String getInternalName();

    String getInternalUniqueName();

    List<IPhysicalMetadata> getChildren();
}
