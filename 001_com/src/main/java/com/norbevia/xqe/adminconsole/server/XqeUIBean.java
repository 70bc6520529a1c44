/*
 * Common shape of every console node: identity, display text, a value and named children.
 */
package com.norbevia.xqe.adminconsole.server;

public interface XqeUIBean
{
    public String getName();

    public String getLabel();

    public String getDescription();

    public Object getValue();

    public XqeUIBean getChild(String childName);

    public void addChild(XqeUIBean child);
}
