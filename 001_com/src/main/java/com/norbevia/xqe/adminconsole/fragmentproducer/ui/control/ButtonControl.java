package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * This class renders a html button control.
 */
public class ButtonControl implements Control
{

	protected String name;

	protected String value;

	/**
	 * Each entry becomes an attribute named by the action, written in insertion order when the
	 * button is drawn.
	 */
	protected List<Action> actions = new ArrayList<Action>();
	
	// Whether the button is rendered as enabled or disabled
	protected boolean enabled = true;

	/**
	 * Constructor.
	 * 
	 * @param nm
	 *            The name of the button.
	 * @param vlu
	 *            The value of the button.
	 */
	public ButtonControl(String nm, String vlu)
	{
		this.name = nm;
		this.value = vlu;
	}

	/**
	 * Sets the name of the button.
	 * 
	 * @param nm
	 *            name of the button.
	 */
	public void setName(String nm)
	{
	  this.name = nm;
	}

	/**
	 * Sets the DisplayName of the button.
	 * 
	 * @param displayName
	 *            displayName of the button.
	 */
	public void setValue(String displayName)
	{
		this.value = displayName;
	}
	
	/**
	 * Gets the name of the button.
	 * 
	 * @return the name of the button.
	 */
	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Renders a button control <input type="button".../> to the HTML stream.
	 * Eg. <input type="button" value="value" name="name"/>
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException
	{
		// Attributes must be added between elementStart and elementEnd; anything added after
		// elementEnd would not belong to this input.
		burner.elementStart("input");
		burner.addAttribute("type", "button");
		burner.addAttribute("width", "73");
		burner.addAttribute("height", "18");
		burner.addAttribute("name", name);
		burner.addAttribute("value", value);
		burner.addAttribute("class", "cogstyle-dialog-button");
		// value is written twice; the resulting markup depends on how HtmlBurner handles repeated
		// attributes.
		burner.addAttribute("value", value);

		Iterator<Action> it = actions.iterator();
		while(it.hasNext())
		{
			Action action = it.next();
			// Action names are used as attribute names, e.g. an action "onclick" with operation
			// "f()" gives onclick="f()".
			burner.addAttribute(action.getActionName(), action.getOperation());
		}
		// disabled is written only when the button is disabled; an enabled button has no disabled
		// attribute at all.
		if(!enabled)
		{
			burner.addAttribute("disabled", "true");
		}

		burner.elementEnd("input");
	}

	/**
	 * Adds an action to this button.
	 * 
	 * @param actionName
	 *            name of the action.
	 * @param operation
	 *            opperation to perform.
	 */
	public void addAction(String actionName, String operation)
	{
		Action action = new Action(actionName, operation);
		addAction(action);
	}

	/**
	 * adds an action to the button.
	 * 
	 * @param action
	 *            to perform.
	 */
	public void addAction(Action action)
	{
		actions.add(action);
	}

	/**
	 * set the button to enable/disable
	 * 
	 * @param enbld
	 *            The enable/disable value for set the button
	 */
	public void setEnabled(boolean enbld)
	{
		this.enabled = enbld;
	}

}
