/*
 * Defines paired getters and setters for a context id, an untyped additional context object, and a
 * datasource type string.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

public interface IReusableCube
{

    String getContextId();

    void setContextId(String contextId);

    Object getAdditionalContext();

    void setAdditionalContext(Object additionalContext);

    String getDatasourceType();
    
    void setDatasourceType(String dsType);
    

}
