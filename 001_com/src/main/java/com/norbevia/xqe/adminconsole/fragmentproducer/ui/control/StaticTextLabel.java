/*
 * Holds a text string and draws it by passing it to ControlHelper.addLocalizedString, without
 * writing a wrapping element of its own. A change made with setText shows at the next draw.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;

import javax.xml.stream.XMLStreamException;

public class StaticTextLabel implements Control
{

    /**
     * Width starts at 0 and alignment at center and left. classType stays null until setClassType
     * is called.
     */
    public StaticTextLabel(final String txt)
    {
        width = 0;
        vAlign = "center";
        hAlign = "left";
        text = txt;
    }

    public void draw(final HtmlBurner burner)
        throws XMLStreamException
    {
        ControlHelper.addLocalizedString(burner, text);
    }

    public String getText()
    {
        return text;
    }

    public void setText(final String txt)
    {
        text = txt;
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

    protected String text;
    protected String classType;
    protected int width;
    protected String vAlign;
    protected String hAlign;
}
