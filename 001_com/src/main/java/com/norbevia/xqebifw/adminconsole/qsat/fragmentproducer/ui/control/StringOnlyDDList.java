/*
 * A Control that draws an HTML select whose options are plain strings. Each item becomes an option
 * whose id, value, title and text all equal the string, and an option equal to selectedItem is
 * marked selected. Actions added before draw become attributes on the select, and the
 * constructor's canWrite argument can disable it. classType and the alignment fields are stored
 * and returned, but draw does not read them.
 */
package com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class StringOnlyDDList implements Control {

	protected final String name;
	protected List<String> items = new ArrayList<String>();
	protected String selectedItem = null;
	protected List<Action> actions = new ArrayList<Action>();
	boolean disabled = false;
	protected String classType;
	protected String vAlign = "center";
	protected String hAlign = "left"; // default is left, can also be right, center
	private static final String FALSE = "false";

	/**
	 * Only the exact string "false" disables the list; every other value leaves it enabled. A null
	 * canWrite throws NullPointerException at equals.
	 */
	public StringOnlyDDList(String nm,String canWrite) {
		name = nm;
		
		if(canWrite.equals(FALSE)) {
			this.disabled = true;
		} else {
			this.disabled = false;
		}
	}

	public void draw(HtmlBurner burner) throws XMLStreamException {
		burner.elementStart("select");
		burner.addAttribute("name", name);
		burner.addAttribute("id", name);
		burner.addAttribute("style", "width:95%");
		burner.addAttribute("height", "10");

		// Each action's name becomes an attribute name and its operation the attribute value; an
		// action named "onchange" becomes an onchange attribute.
		for (Iterator<Action> it = actions.iterator(); it.hasNext();) {
			Action action = it.next();
			burner.addAttribute(action.getActionName(), action.getOperation());
		}
		
		if(disabled) {
			burner.addAttribute("disabled", "true");
		}

		// Options are drawn in insertion order. Duplicate items give several options with the same
		// id, and each one equal to selectedItem is marked selected.
		for (Iterator<String> it1 = items.iterator(); it1.hasNext();) {
			String string = it1.next();
			burner.elementStart("option");
			burner.addAttribute("id", string);
			burner.addAttribute("value", string);
			burner.addAttribute("title", string);
			// When selectedItem is null, no option is selected, because equals(null) is false.
			if (string.equals(selectedItem))
				burner.addAttribute("selected", "");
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
	 * An index outside items throws IndexOutOfBoundsException. The item is stored as its string,
	 * so a duplicate of it is selected as well.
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

	public String getClassType() {
		return classType;
	}

	public void setClassType(String cType) {
		this.classType = cType;
	}

	public String getVAlign() {
		return vAlign;
	}

	public void setVAlign(String align) {
		this.vAlign = align;
	}

	public String getHAlign() {
		return hAlign;
	}

	public void setHAlign(String align) {
		this.hAlign = align;
	}
}
