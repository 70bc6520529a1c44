package com.ibm.cognos.aurora.api.model.cache;

import com.norbevia.xqe.util.IReleasable;

/**
 * Keeps associative models by key while they are reserved, and for a linger time after.
 */
public interface IAssociativeModelCache extends IReleasable
{
    /**
     * How long a model stays cached after its last reservation is released.
     */
    long getReservationLingerTime();

    void setReservationLingerTime(long lingerTime);

    /**
     * @return a reservation of the model held under the key, made by the factory when there is
     *         none.
     */
    IAssociativeModelReservation reserveModel(Object key, IAssociativeModelFactory factory);

    IAssociativeModelReservation[] getReservations();
}
