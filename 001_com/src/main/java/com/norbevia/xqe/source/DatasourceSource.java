/*
 * Data source entry: sets type to DATASOURCE, category DATA, and passes the caller's live flag
 * through, as ModelSource does, so isLive reflects the constructor argument.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class DatasourceSource extends AbstractSource
{

    private static final long serialVersionUID = -5113195667265580554L;

    public DatasourceSource(final String name, final String storeId, final String searchPath,
        final long lastModified, final boolean live)
    {
        super(name, storeId, searchPath, lastModified, live);
        this.type = SourceType.DATASOURCE;
    }
}
