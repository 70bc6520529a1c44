/*
 * Module entry: sets type to MODULE, category METADATA; live is always false, as the constructor
 * takes no live argument.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class ModuleSource extends AbstractSource
{

    private static final long serialVersionUID = -3016404653165583630L;

    public ModuleSource(final String name, final String storeId, final String searchPath,
        final long lastModified)
    {
        super(name, storeId, searchPath, lastModified, false);
        this.type = SourceType.MODULE;
    }

}
