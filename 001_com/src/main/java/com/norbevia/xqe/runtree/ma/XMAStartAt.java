/*
 * Runtime tree node holding a name and a list of path strings, both set by callers; executing it
 * reads neither and always yields an XML value marked null.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.ArrayList;

public class XMAStartAt extends XMANode
{

    private static final long serialVersionUID= 1L;
    
    private String name= null;
    /**
     * Starts as an empty list rather than null; setPaths keeps the very list it is handed, not a
     * copy.
     */
    private ArrayList<String> paths = new ArrayList<String>();

    public XMAStartAt()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String nodeName)
    {
        name= nodeName;
    }

    public ArrayList<String> getPaths()
    {
        return paths;
    }

    public void setPaths(ArrayList<String> nodePaths)
    {
        paths= nodePaths;
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMASTARTAT;
    }

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        XmlValue result= DataValueFactory.createXmlValue();
        // A fresh value comes from the factory on each call and is set null before it is returned.
        result.setNull();
        return result;
    }

}
