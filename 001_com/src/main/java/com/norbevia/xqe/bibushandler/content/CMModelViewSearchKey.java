/*
 * Builds a fixed model view search path from a base path and an optional predicate, and hands it
 * back unchanged through getSearchPath.
 */
package com.norbevia.xqe.bibushandler.content;

public class CMModelViewSearchKey implements ICMModelViewSearchKey
{
    final String searchPath;

    public CMModelViewSearchKey(final String modelViewSearchPath, final String predicate)
    {
        if (predicate != null)
        {
            // The predicate is joined with no separator, so path "/p" and predicate "[x]" give
            // "/p[x]".
            searchPath = modelViewSearchPath + predicate;
        }
        else
        {
            searchPath = modelViewSearchPath;
        }
    }

    @Override
    public String getSearchPath()
    {
        return searchPath;
    }

}
