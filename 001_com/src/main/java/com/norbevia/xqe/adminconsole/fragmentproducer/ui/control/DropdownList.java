/*
 * Renders a named HTML select element whose options come from a list of Page objects, optionally
 * marking one as selected. Pages are added with add, attribute actions with addAction, and the
 * selection is set by reference or by index. draw then writes all of it through the given
 * HtmlBurner in one pass. The index form of setSelected reads the item list, so it only works
 * after the pages it refers to have been added.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class DropdownList implements Control {

    protected final String name;
    protected List<Page> items;
    protected Page selectedPage;
    protected List<Action> actions;
    boolean disabled;
    protected String classType;
    protected String vAlign;
    protected String hAlign;

    public DropdownList(final String nm)
    {
        items = new ArrayList<Page>();
        selectedPage = null;
        actions = new ArrayList<Action>();
        disabled = false;
        vAlign = "center";
        hAlign = "left";
        name = nm;
    }

    public void draw(final HtmlBurner burner)
        throws XMLStreamException
    {
        burner.elementStart("select");
        burner.addAttribute("name", name);
        // Each action becomes one attribute on the select, with its name as the attribute name and
        // its operation as the value. They are written after name and before disabled, so every
        // attribute comes before the first option child is started.
        final Iterator<Action> it = actions.iterator();
        do
        {
            if (!it.hasNext())
            {
                break;
            }
            final Action action = it.next();
            burner.addAttribute(action.getActionName(), action.getOperation());
        } while (true);
        if (disabled)
        {
            burner.addAttribute("disabled", "true");
        }
        final Iterator<Page> it1 = items.iterator();
        do
        {
            if (!it1.hasNext())
            {
                break;
            }
            final Page page = it1.next();
            burner.elementStart("option");
            burner.addAttribute("id", page.getHref());
            burner.addAttribute("value", page.getValue());
            burner.addAttribute("title", page.getTitle());
            // The match uses equals, so a page equal to the selected one is marked even if it is a
            // different object. With no selection set, no option is marked, per the equals
            // contract for null.
            if (page.equals(selectedPage))
            {
                burner.addAttribute("selected", "");
            }
            burner.addText(page.getTitle());
            burner.elementEnd("option");
        } while (true);
        burner.elementEnd("select");
    }

    public void setDisabled(final boolean dsbld)
    {
        disabled = dsbld;
    }

    public void setSelected(final Page page)
    {
        selectedPage = page;
    }

    /**
     * Looks up a zero-based position in insertion order. An out-of-range pos throws
     * IndexOutOfBoundsException from List.get and leaves the previous selection unchanged.
     */
    public void setSelected(final int pos)
    {
        selectedPage = items.get(pos);
    }

    public Page getSelected()
    {
        return selectedPage;
    }

    public void addAction(final String actionName, final String operation)
    {
        final Action action = new Action(actionName, operation);
        addAction(action);
    }

    public void addAction(final Action action)
    {
        actions.add(action);
    }

    public void add(final Page page)
    {
        items.add(page);
    }

    public String getClassType()
    {
        return classType;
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
}
