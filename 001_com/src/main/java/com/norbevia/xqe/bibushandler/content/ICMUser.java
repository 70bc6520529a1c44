/*
 * User with a settable name and a map from each key to a list of string values.
 */
package com.norbevia.xqe.bibushandler.content;

import java.util.ArrayList;
import java.util.Map;

public interface ICMUser
{

    public String getName();

    public void setName(String name);

    public Map<String, ArrayList<String>> getParameterMap();
}
