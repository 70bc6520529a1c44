package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;

import javax.xml.stream.XMLStreamException;

/**
 * Defines a set of helper functions to render common controls, spacers and
 * dividers to the HTML stream.
 */
public final class ControlHelper {


	private static final String STR_ZERO = "0"; //$NON-NLS-1$

	private static final String STR_ONE = "1"; //$NON-NLS-1$

	private static final String STR_FIVE = "5";//$NON-NLS-1$

	private static final String STR_ELEVEN = "11";//$NON-NLS-1$

	private static final int INT_TEN = 10;

	private static final int INT_ONE = 1;


	/**
	 * Private constructor meant to hinder instantiating a ControlHelper.
	 */
	private ControlHelper() {
	}

	/**
	 * adds a editBox to the html.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param editBox
	 *            The editBox to HTML stream.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream.
	 */
	public static void addEditBox(HtmlBurner burner, EditBoxControl editBox) throws XMLStreamException {
		// Each add* helper wraps its control in its own td, so the caller must have a tr open.
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", editBox.getClassType()); //$NON-NLS-1$
		burner.addAttribute("valign", editBox.getVAlign()); //$NON-NLS-1$
		burner.addAttribute("align", editBox.getHAlign()); //$NON-NLS-1$
		editBox.draw(burner);
		burner.elementEnd("td"); //$NON-NLS-1$
	}

	/**
	 * adds ddlistbox to the HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param ddlist
	 *            drop down list.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public static void addDDListBox(HtmlBurner burner, DropdownList ddlist) throws XMLStreamException {
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", ddlist.getClassType()); //$NON-NLS-1$
		burner.addAttribute("valign", ddlist.getVAlign()); //$NON-NLS-1$
		burner.addAttribute("align", ddlist.getHAlign()); //$NON-NLS-1$
		ddlist.draw(burner);
		burner.elementEnd("td"); //$NON-NLS-1$
	}

	/**
	 * Add a static text to the HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param label
	 *            static text label.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public static void addLabelText(HtmlBurner burner, StaticTextLabel label) throws XMLStreamException {
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", label.getClassType()); //$NON-NLS-1$
		// Label cells use only the horizontal alignment; vAlign is not written for labels.
		burner.addAttribute("align", label.getHAlign()); //$NON-NLS-1$

		int width = label.getWidth();
		// Width is written as a plain number; the default of 0 gives width="0".
		burner.addAttribute("width", String.valueOf(width)); //$NON-NLS-1$

		label.draw(burner);
		burner.elementEnd("td"); //$NON-NLS-1$
	}

	/**
	 * Add a space to the HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param height
	 *            height of the space.
	 * @param width
	 *            width of the space.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public static void addSpace(HtmlBurner burner, int height, int width) throws XMLStreamException {
		// The spacer is a transparent image inside a td, sized by the height and width passed in.
		burner.elementStart("td"); //$NON-NLS-1$
		burner.elementStart("img"); //$NON-NLS-1$
		burner.addAttribute("height", height); //$NON-NLS-1$
		burner.addAttribute("width", width); //$NON-NLS-1$
		burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("img"); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$
	}

	/**
	 * Add a checkbox to the HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param checkBox
	 *            check box object.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream.
	 */
	public static void addCheckBox(HtmlBurner burner, CheckBoxControl checkBox) throws XMLStreamException {
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", checkBox.getClassType()); //$NON-NLS-1$
		burner.addAttribute("style", checkBox.getStyle()); //$NON-NLS-1$
		burner.addAttribute("valign", checkBox.getVAlign()); //$NON-NLS-1$
		checkBox.draw(burner);
		burner.elementEnd("td"); //$NON-NLS-1$
	}

	/**
	 * Add an entry to HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to HTML stream.
	 * @param label
	 *            label of the control.
	 * @param editBox
	 *            javascript editBox.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public static void addEntry(HtmlBurner burner, StaticTextLabel label, EditBoxControl editBox) throws XMLStreamException {
		// A label, a 1x2 spacer and the field share one row, followed by a 10-pixel spacer row
		// that separates entries.
		burner.elementStart("tr"); //$NON-NLS-1$
		addLabelText(burner, label);
		addSpace(burner, INT_ONE, 2);
		addEditBox(burner, editBox);
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementStart("tr"); //$NON-NLS-1$
		addSpace(burner, INT_TEN, INT_ONE);
		burner.elementEnd("tr"); //$NON-NLS-1$
	}

	/**
	 * Add an entry to HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @param label
	 *            label of the control.
	 * @param ddlist
	 *            drop down list box.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public static void addEntry(HtmlBurner burner, StaticTextLabel label, DropdownList ddlist) throws XMLStreamException {
		burner.elementStart("tr"); //$NON-NLS-1$
		addLabelText(burner, label);
		addSpace(burner, INT_ONE, 2);
		addDDListBox(burner, ddlist);
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementStart("tr"); //$NON-NLS-1$
		addSpace(burner, INT_TEN, INT_ONE);
		burner.elementEnd("tr"); //$NON-NLS-1$
	}

	/**
	 * Add an entry to HTML stream.
	 * 
	 * @param burner
	 *            HTML burner.
	 * @param label
	 *            label of the control.
	 * @param checkBox
	 *            check box to the html stream.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream.
	 */
	public static void addEntry(HtmlBurner burner, StaticTextLabel label, CheckBoxControl checkBox) throws XMLStreamException {
		// For check boxes the box comes before its label and no spacer row follows, unlike the
		// other addEntry forms.
		burner.elementStart("tr"); //$NON-NLS-1$
		addCheckBox(burner, checkBox);
		addLabelText(burner, label);
		burner.elementEnd("tr"); //$NON-NLS-1$
	}

	/**
	 * Add a divider to HTML stream.
	 * 
	 * @param burner
	 *            HTML burner to the stream.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream.
	 */
	public static void addDivider(HtmlBurner burner) throws XMLStreamException {
		// The divider is an 11-pixel-high table of three rows: 5 px of space, a 1 px tabBorder
		// line and 5 px of space (5 + 1 + 5 = 11).
		burner.elementStart("table"); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("height", STR_ELEVEN); //$NON-NLS-1$
		burner.addAttribute("cellspacing", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("cellpadding", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("border", STR_ZERO); //$NON-NLS-1$

		burner.elementStart("tr"); //$NON-NLS-1$
		burner.elementStart("td"); //$NON-NLS-1$
		burner.elementStart("img"); //$NON-NLS-1$
		burner.addAttribute("height", STR_FIVE); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("img"); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$
		burner.elementEnd("tr"); //$NON-NLS-1$

		burner.elementStart("tr"); //$NON-NLS-1$
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", "tabBorder"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementStart("img"); //$NON-NLS-1$
		burner.addAttribute("height", STR_ONE); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("img"); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$
		burner.elementEnd("tr"); //$NON-NLS-1$

		burner.elementStart("tr"); //$NON-NLS-1$
		burner.elementStart("td"); //$NON-NLS-1$
		burner.elementStart("img"); //$NON-NLS-1$
		burner.addAttribute("height", STR_FIVE); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("img"); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementEnd("table"); //$NON-NLS-1$
	}
	
	/**
     * Adds a localizable string reference to the HTML stream.
     *
     * @param burner        HTML burner.
     * @param strID         ID of the string  
     * @throws XMLStreamException
    */
    public static void addLocalizedString(HtmlBurner burner, String strID)
            throws XMLStreamException {
        //jest:string
        burner.elementStart("jest:string");
        // The id and the text are both the string ID; the page later swaps the jest:string element
        // for the localized text.
        burner.addAttribute("id", strID);
        burner.addText(strID);
        //</jest:string>
        burner.elementEnd("jest:string");
    }

}
