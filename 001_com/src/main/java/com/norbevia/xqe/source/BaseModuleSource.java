/*
 * Base module entry: sets type to BASEMODULE, which falls in the METADATA category, and always
 * passes false for live, so isLive returns false.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class BaseModuleSource extends AbstractSource
{

    private static final long serialVersionUID = 4257135211972929516L;

    public BaseModuleSource(final String name, final String storeId, final String searchPath,
        final long lastModified)
    {
        super(name, storeId, searchPath, lastModified, false);
        this.type = SourceType.BASEMODULE;
    }

}
