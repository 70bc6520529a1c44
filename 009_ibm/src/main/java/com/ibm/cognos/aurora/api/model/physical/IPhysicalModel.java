package com.ibm.cognos.aurora.api.model.physical;

import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.IXMLEncodable;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.List;

/**
 * What a data source holds (its cubes or tables) as read at a time, in a locale.
 */
public interface IPhysicalModel extends IBinaryEncodable, IXMLEncodable
{
    EPhysicalModelType getType();

    IDataSource getDataSource();

    /**
     * Names and captions of the model's objects are as read in this locale.
     */
    ULocale getLocale();

    /**
     * This is the time the model was read, not when the source last changed.
     */
    Date getCreationTime();

    /**
     * These are the objects with no parent; createMetadata with a null parent makes one.
     */
    List<IPhysicalMetadata> getRoots();

    /**
     * @return the object of the model with the internal unique name, or null.
     */
    IPhysicalMetadata lookupMetadata(String internalUniqueName);

    <T extends IPhysicalMetadata> T lookupMetadata(String internalUniqueName, Class<T> clazz);

    /**
     * @return a new object of the kind under the parent (null for a root); it isn't added yet.
     */
    IPhysicalMetadata createMetadata(EPhysicalMetadataType type, IPhysicalMetadata parent);

    /**
     * @return a watcher that tells when the data source's data or metadata change.
     */
    IPhysicalModelWatcher createWatcher(IQueryLogicalStorage qls, boolean isAsynchronous, long updateInterval);
}
