/*
 * Renders a list of plain strings as an HTML select element through an HtmlBurner. Items, the
 * chosen value and event actions are gathered with add, setSelected and addAction before draw is
 * called. Draw then writes each item as an option and marks the one equal to the chosen value as
 * selected.
 */
package com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class StringOnlyDDList implements Control
{
	protected final String name;
	protected List<String> items = new ArrayList<String>();
	protected String selectedItem = null;
	protected List<Action> actions = new ArrayList<Action>();
	boolean disabled = false;
	protected String classType;
	protected String vAlign="center";
	protected String hAlign = "left";
	private static final String FALSE = "false";	
	/**
	 * Only the exact, case-sensitive string "false" disables the list, and any other value leaves
	 * it enabled; a null canWrite throws NullPointerException.
	 */
	public StringOnlyDDList(String nm,String canWrite )
	{
		name = nm;
		if (canWrite.equals(FALSE)) {
			disabled = true;
		} else {
			disabled = false;
		}
	}
	public void draw(HtmlBurner burner) throws XMLStreamException {
		burner.elementStart("select");
		burner.addAttribute("name", name);
		burner.addAttribute("id", name);
		burner.addAttribute("style", "width:95%");
		burner.addAttribute("height", "10");	
		// Each action becomes one attribute on the select, with its name as the attribute name and
		// its operation as the value.
		for (Iterator<Action> it = actions.iterator(); it.hasNext();) {
			Action action = it.next();
			burner.addAttribute(action.getActionName(), action.getOperation());
		}
		if (disabled) {
			burner.addAttribute("disabled", "true");
		}
		for (Iterator<String> it = items.iterator(); it.hasNext();) {
			String  string = it.next();
			burner.elementStart("option");
			burner.addAttribute("id", string);
			burner.addAttribute("value", string);
			burner.addAttribute("title", string);
			// Matching is exact and case-sensitive, so a null selection marks no option, and every
			// item equal to it is marked.
			if (string.equals(selectedItem)) {
				burner.addAttribute("selected", "");
			}
			burner.addText(string);
			burner.elementEnd("option");
		}	
		burner.elementEnd("select");
	}
	public void setDisabled(boolean dsbld) {
		disabled = dsbld;
	}
	
	public void setSelected(String item) {
		selectedItem = item;
	}
	
	/**
	 * Reads the item at that index immediately, so items must be added first; an index outside 0
	 * to size-1 throws IndexOutOfBoundsException.
	 */
	public void setSelected(int pos) {
		selectedItem = items.get(pos);
	}
	
	public String getSelected() {
		return selectedItem;
	}
	
	public void addAction(String actionName, String operation) {
		Action action = new Action(actionName, operation);
		addAction(action);
	}
	
	public void addAction(Action action) {
		actions.add(action);
	}
	
	public void add(String item) {
		items.add(item);
	}
	public String getClassType(){
		return classType;
	}
	public void setClassType(String cType) {
		classType = cType;
	}
	
	public String getVAlign() {
		return vAlign;
	}
	
	public void setVAlign(String align) {
		vAlign = align;
	}
	
	public String getHAlign() {
		return hAlign;
	}
	
	public void setHAlign(String align) {
		hAlign = align;
		
	}
}
