/*
 * Entry of type DATASET2 in the DATA category; the constructor takes no live argument and always
 * passes false, so isLive returns false.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class DataSet2Source extends AbstractSource
{

    private static final long serialVersionUID = 5118290191602183092L;

    public DataSet2Source(final String name, final String storeId, final String searchPath,
        final long lastModified)
    {
        super(name, storeId, searchPath, lastModified, false);
        this.type = SourceType.DATASET2;
    }
}
