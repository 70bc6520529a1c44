/*
 * Report entry: sets type to REPORT, category METADATA; live is always false, as the constructor
 * takes no live argument.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class ReportSource extends AbstractSource
{

    private static final long serialVersionUID = -2491811361595860744L;

    public ReportSource(final String name, final String storeId, final String searchPath,
        final long lastModified)
    {
        super(name, storeId, searchPath, lastModified, false);
        this.type = SourceType.REPORT;
    }

}
