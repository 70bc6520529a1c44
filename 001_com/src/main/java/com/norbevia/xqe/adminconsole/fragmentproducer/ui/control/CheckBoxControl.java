package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * This class renders and adds the support for a checkBoxcontrol to html control
 * stream.
 */
public class CheckBoxControl implements Control
{

	/**
	 * Used as the form field name; a checked box submits under this name.
	 */
	protected String name;

	protected boolean checked;

	/**
	 * Written as the value attribute when set; without it a checked box submits "on".
	 */
	protected String value;

	protected String classType;

	/**
	 * Stored and returned but not used by draw.
	 */
	protected int width = 0;

	/**
	 * hAlign takes "right" from vAlign at construction; the two can be changed separately
	 * afterwards.
	 */
	protected String vAlign = "right";

	protected String hAlign = vAlign;

	protected String style;

	protected List<Action> actions = new ArrayList<Action>();

	//Whether the control is rendered as enabled or disabled.
	protected boolean enabled = true;

	/**
	 * Constructor.
	 * 
	 * @param nm
	 *            name of the check box.
	 * @param chked
	 *            check box flag.
	 */
	public CheckBoxControl(String nm, boolean chked)
	{
		this.name = nm;
		this.checked = chked;
	}

	/**
	 * Constructor for a check box that submits a value of its own (e.g. the name of the row's
	 * object) when checked.
	 * 
	 * @param nm
	 *            name of the check box.
	 * @param val
	 *            value submitted when the box is checked.
	 * @param chked
	 *            check box flag.
	 */
	public CheckBoxControl(String nm, String val, boolean chked)
	{
		this(nm, chked);
		this.value = val;
	}

	/**
	 * sets the name of the check box.
	 * 
	 * @param nm
	 *            name of the check box.
	 */
	public void setName(String nm)
	{
		this.name = nm;
	}

	/**
	 * gets the name of the check box.
	 * 
	 * @return the name of the check box.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * check box is checked or not
	 * 
	 * @param chked
	 *            the check box contains true or false.
	 */
	public void setChecked(boolean chked)
	{
		this.checked = chked;
	}

	/**
	 * returns true if check box is checked or not.
	 * 
	 * @return true if check box is checked otherwise false.
	 */
	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Renders a checkbox control <input type="checkbox"/> to HTMLStream. Eg. <input
	 * type="checkbox" checked="checked"/>
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException
	{
		// Alignment is always written as "center" here; vAlign and hAlign are read only by callers
		// such as ControlHelper.addCheckBox.
		burner.elementStart("input");
		burner.addAttribute("name", name);
		burner.addAttribute("type", "checkbox");
		if (value != null)
		{
			burner.addAttribute("value", value);
		}
		burner.addAttribute("halign", "center");
		burner.addAttribute("valign", "center");
		burner.addAttribute("align", "center");

		Iterator<Action> it = actions.iterator();
		while(it.hasNext())
		{
			Action action = it.next();
			// Action names become attribute names on the input, in insertion order.
			burner.addAttribute(action.getActionName(), action.getOperation());
		}

		// checked and disabled are written only when true, so an unchecked or enabled box has no
		// such attribute.
		if(checked)
		{
			burner.addAttribute("checked", "checked");
		}

		if(!enabled)
		{
			burner.addAttribute("disabled", "true");
		}

		burner.elementEnd("input");

	}

	/**
	 * returns the class name(styles) of check box.
	 * 
	 * @return the class name of check box.
	 */
	public String getClassType()
	{
		return classType;
	}

	public void setClassType(String cType)
	{
		this.classType = cType;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int wdth)
	{
		this.width = wdth;
	}

	public String getVAlign()
	{
		return vAlign;
	}

	public void setVAlign(String align)
	{
		this.vAlign = align;
	}

	public String getHAlign()
	{
		return hAlign;
	}

	public void setHAlign(String align)
	{
		this.hAlign = align;
	}

	public String getStyle()
	{
		return style;
	}

	public void setStyle(String stle)
	{
		this.style = stle;
	}

	/**
	 * adds an action to check box.
	 * 
	 * @param actionName
	 *            name of the action
	 * @param operation
	 *            name of the operation to perform.
	 */
	public void addAction(String actionName, String operation)
	{
		Action action = new Action(actionName, operation);
		addAction(action);
	}

	/**
	 * adds an action to the check box.
	 * 
	 * @param action
	 *            name of the operation.
	 */
	public void addAction(Action action)
	{
		actions.add(action);
	}

	/**
	 * set the check box to enable/disable
	 * 
	 * @param enbld
	 *            The enable/disable value for set the check box
	 */
	public void setEnabled(boolean enbld)
	{
		this.enabled = enbld;
	}
}
