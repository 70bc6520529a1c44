/*
 * Renders a single-line text input element with a name, a size and a current value, optionally
 * marked disabled. Both constructors start from the same defaults before applying their arguments.
 * Setters change the state that the next draw call writes.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;

import javax.xml.stream.XMLStreamException;

public class EditBoxControl
    implements Control
{

    public EditBoxControl(final String nm, final int sz)
    {
        // Defaults are set first and the arguments overwrite them, so size ends as sz and, in this
        // constructor, value stays the empty string.
        value = "";
        size = 0;
        width = 0;
        vAlign = "center";
        hAlign = "left";
        enabled = true;
        name = nm;
        size = sz;
    }

    public EditBoxControl(final String nm, final int sz, final String val)
    {
        value = "";
        size = 0;
        width = 0;
        vAlign = "center";
        hAlign = "left";
        enabled = true;
        name = nm;
        size = sz;
        // Replaces the empty default with val exactly as given.
        value = val;
    }

    public void draw(final HtmlBurner burner)
        throws XMLStreamException
    {
        burner.elementStart("input");
        burner.addAttribute("name", name);
        burner.addAttribute("type", "text");
        // The int size is written as its decimal string, so a size of 20 gives the attribute value
        // "20".
        burner.addAttribute("size", String.valueOf(size));
        burner.addAttribute("value", value);
        // enabled starts true, so disabled is written only after setEnabled(false).
        if (!enabled)
        {
            burner.addAttribute("disabled", "true");
        }
        burner.elementEnd("input");
    }

    public void setName(final String nm)
    {
        name = nm;
    }

    public String getName()
    {
        return name;
    }

    public void setValue(final String val)
    {
        value = val;
    }

    public String getValue()
    {
        return value;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(final int sz)
    {
        size = sz;
    }

    public String getClassType()
    {
        return classType;
    }

    public void setWidth(final int wdth)
    {
        width = wdth;
    }

    public int getWidth()
    {
        return width;
    }

    public void setClassType(final String cType)
    {
        classType = cType;
    }

    public String getVAlign()
    {
        return vAlign;
    }

    public void setVAlign(final String align)
    {
        vAlign = align;
    }

    public String getHAlign()
    {
        return hAlign;
    }

    public void setHAlign(final String align)
    {
        hAlign = align;
    }

    public void setEnabled(final boolean enbld)
    {
        enabled = enbld;
    }

    protected String name;
    protected String value;
    protected int size;
    protected String classType;
    protected int width;
    protected String vAlign;
    protected String hAlign;
    protected boolean enabled;
}
