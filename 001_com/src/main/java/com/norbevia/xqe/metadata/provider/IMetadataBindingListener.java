package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.IMetadata;

/**
 * A way for other classes to be notified when a metadata object 
 * is bound to a named binding.
 */
public interface IMetadataBindingListener
{
    /**
     * Callback method which indicates to the listener that a value was bound 
     * to the binding named 'name' of the metadata object 'pobj'.
     * @param name
     * @param pobj
     * @param value
     */
    public void notifyBind(String name, IMetadata pobj, String value);
}
