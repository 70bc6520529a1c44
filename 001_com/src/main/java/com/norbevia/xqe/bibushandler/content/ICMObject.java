/*
 * Content object read and written by property name. It offers raw, string, boolean (with a caller
 * default) and child-object list access, plus type, default name, search path, connection name,
 * isolation level and token.
 */
package com.norbevia.xqe.bibushandler.content;

import java.util.List;

public interface ICMObject
{
    String getType();

    void setType(String aType);

    Object getProperty(String aPropertyName);

    void addProperty(String aPropertyName, Object aPropertyObject);

    List<ICMObject> getArrayProperty(String aPropertyName);

    String getStringProperty(String aPropertyName);

    boolean getBooleanProperty(String aPropertyName, boolean defValue);

    String getDefaultName();

    String getSearchPath();

    String getDataSourceConnectionName();

    String getIsolationLevel();

    String getApiToken();
}
