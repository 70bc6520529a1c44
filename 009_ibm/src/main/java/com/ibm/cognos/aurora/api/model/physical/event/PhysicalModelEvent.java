package com.ibm.cognos.aurora.api.model.physical.event;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;

/**
 * A change of a physical model's data source: its kind and the object (a cube, say) it concerns,
 * or null when it concerns the whole source.
 */
public class PhysicalModelEvent
{
    private final IPhysicalModel mModel;
    private final EPhysicalModelEventType mEventType;
    /**
     * This is null when the event concerns the whole data source.
     */
    private final IPhysicalMetadata mMetadata;

    public PhysicalModelEvent(IPhysicalModel model, EPhysicalModelEventType eventType, IPhysicalMetadata metadata)
    {
        mModel = model;
        mEventType = eventType;
        mMetadata = metadata;
    }

    public IPhysicalModel getModel()
    {
        return mModel;
    }

    public EPhysicalModelEventType getEventType()
    {
        return mEventType;
    }

    public IPhysicalMetadata getMetadata()
    {
        return mMetadata;
    }

    @Override
    public String toString()
    {
        // Source-wide events print only their kind. Others print the kind, a space and the
        // object's internal unique name.
        return mEventType + (mMetadata == null ? "" : " " + mMetadata.getInternalUniqueName());
    }
}
