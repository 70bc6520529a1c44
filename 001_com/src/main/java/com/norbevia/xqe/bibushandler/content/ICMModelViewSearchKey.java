/*
 * Supplies the search path for a model view lookup; CMModelViewSearchKey implements it.
 */
package com.norbevia.xqe.bibushandler.content;

public interface ICMModelViewSearchKey
{
    String getSearchPath();
}
