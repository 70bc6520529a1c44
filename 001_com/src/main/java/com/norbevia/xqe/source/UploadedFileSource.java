/*
 * Uploaded file entry: sets type to UPLOADEDFILE, category DATA; live is always false, as the
 * constructor takes no live argument.
 */
package com.norbevia.xqe.source;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public class UploadedFileSource extends AbstractSource
{

    private static final long serialVersionUID = -711472281587694692L;

    public UploadedFileSource(final String name, final String storeId, final String searchPath,
        final long lastModified)
    {
        super(name, storeId, searchPath, lastModified, false);
        this.type = SourceType.UPLOADEDFILE;
    }

}
