/*
 * Model entry: sets type to MODEL, category METADATA, and passes the caller's live flag through,
 * so isLive reflects the constructor argument.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class ModelSource extends AbstractSource
{

    private static final long serialVersionUID = 67305693525555488L;

    public ModelSource(final String name, final String storeId, final String searchPath,
        final long lastModified, final boolean live)
    {
        super(name, storeId, searchPath, lastModified, live);
        this.type = SourceType.MODEL;
    }

}
