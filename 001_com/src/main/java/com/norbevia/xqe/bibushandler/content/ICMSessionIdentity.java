/*
 * Session identity with a name, an identity string and a type, plus string parameters stored and
 * read back by name.
 */
package com.norbevia.xqe.bibushandler.content;

public interface ICMSessionIdentity
{
    String getDefaultName();

    String getIdentity();

    String getType();

    void addParameter(String parameterName, String parameterValue);

    String getParameterValue(String parameterName);
}
