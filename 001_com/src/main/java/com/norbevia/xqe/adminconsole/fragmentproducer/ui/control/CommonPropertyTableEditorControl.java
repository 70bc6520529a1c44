package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqebifw.adminconsole.server.AbstractXqeUIBean;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigEnum;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationElementBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a table of beans, one row per bean, with one cell per column header whose content
 * depends on the type registered with that header. Row, field and dependency identifiers are all
 * built as elementNameStartsWith + "_" + bean name, so that prefix must be non-null when any bean
 * is drawn.
 */
public class CommonPropertyTableEditorControl implements Control {
	
	// Constants
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String JAVASCRIPT_HIDEANDSHOW =
    		"javascript:hideAndShow(document.getElementById('_THIS_pform'), '"; //$NON-NLS-1$
	private static final String ROWID = "ROWID"; //$NON-NLS-1$
	private static final String STR_CURLY_CLOSING_BRACE = "}"; //$NON-NLS-1$
	private static final String STR_CLOSING_BRACE = ")"; //$NON-NLS-1$
	private static final String STR_UNDERSCORE = "_"; //$NON-NLS-1$
	private static final String STR_SINGLE_QUOTE = "'"; //$NON-NLS-1$
	private static final int INT_HUNDRED = 100;
	private static final int INT_FIFTY = 50;
	private static final String STR_ZERO = "0"; //$NON-NLS-1$
	private static final String STR_ONE = "1"; //$NON-NLS-1$
	private static final String STR_TWO = "2"; //$NON-NLS-1$
	private static final String STR_TEN = "10"; //$NON-NLS-1$
	private static final String STR_FIFTEEN = "15"; //$NON-NLS-1$
	
	/**
	 * Prefix for every generated name and id; the value "xqeConfiguration" also turns on
	 * dependency-based row hiding in drawTableEntry.
	 */
	protected String elementNameStartsWith = null;
	protected final boolean isModifiable;
	/**
	 * columnHeaders and types are parallel lists kept in step by addColumnHeader; index i of one
	 * always pairs with index i of the other.
	 */
	protected List<String> columnHeaders = new ArrayList<String>();
	protected List<String> types = new ArrayList<String>();
	public static final String EDIT_BOX = "editBox"; //$NON-NLS-1$;
	public static final String DDLIST = "dropDownList"; //$NON-NLS-1$;
	public static final String LABEL = "label"; //$NON-NLS-1$;
	public static final String ACTION = "action"; //$NON-NLS-1$;
	public static final String OTHER = "other"; //$NON-NLS-1$;
	/**
	 * May be null, in which case the table body holds only the hidden reset field.
	 */
	protected List<? extends AbstractXqeUIBean> data = null;

	public CommonPropertyTableEditorControl(List<? extends AbstractXqeUIBean> dt, boolean modifiable,
			String nameStartsWith){
		this.isModifiable = modifiable;
		this.elementNameStartsWith = nameStartsWith;
		this.data = dt;
	}
	
	/**
	 * Adds header information to this control. The order in which this method
	 * is called matters and influences the order in which the headers are
	 * displayed.
	 * 
	 * @param headerName
	 *            Name of the column header.
	 * @param type
	 *            (LABEL, ACTION or OTHER).
	 */
	public void addColumnHeader(String headerName, String type)
	{
		// Both lists must grow together, because drawTableEntry reads types.get(colIndex) for
		// every header index.
		this.columnHeaders.add(headerName);
		this.types.add(type);
	}

	/**
	 * Holds a value/text pair; the one-argument form uses the same string for both.
	 */
	public class DropDownListEntry {
		protected final String value;
		protected final String text;
		
		public DropDownListEntry(String val){
			this(val,val);
		}
		
		public DropDownListEntry(String val, String txt){
			value = val;
			text = txt;
		}
		
		public String getValue(){
			return value;
		}
		
		public String getText(){
			return text;
		}
	}
	/**
	 * Draws the control to the HTML stream.
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException {
		burner.elementStart("table"); //$NON-NLS-1$
		burner.addAttribute("border", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("cellpadding", STR_ONE); //$NON-NLS-1$
		burner.addAttribute("cellspacing", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		
		burner.elementStart("tr"); //<tr> //$NON-NLS-1$
		
		burner.elementStart("td"); //<td> //$NON-NLS-1$
		burner.addAttribute("valign", "top"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("colspan", "2"); //$NON-NLS-1$ //$NON-NLS-2$

		burner.addEmptyElement("div"); //$NON-NLS-1$
		
		burner.elementStart("table"); //$NON-NLS-1$
		burner.addAttribute("width", "100%"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("border", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("cellpadding", STR_TWO); //$NON-NLS-1$
		burner.addAttribute("cellspacing", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("class", "cogstyle-table"); //$NON-NLS-1$ //$NON-NLS-2$
		
		burner.elementStart("thead"); // <thead> //$NON-NLS-1$
		burner.addAttribute("id", "Header"); //$NON-NLS-1$ //$NON-NLS-2$
		
		burner.elementStart("tr"); //$NON-NLS-1$
		burner.addAttribute("class", "portlet-table-header"); //$NON-NLS-1$ //$NON-NLS-2$
		
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
		burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
		
		burner.elementStart("table"); //$NON-NLS-1$
		burner.addAttribute("cellpadding", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("cellspacing", STR_ZERO); //$NON-NLS-1$
		burner.addAttribute("border", STR_ZERO); //$NON-NLS-1$
		
		burner.elementStart("tr"); //$NON-NLS-1$
		
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("class", "tableHeaderDivider"); //$NON-NLS-1$ //$NON-NLS-2$
		
		burner.elementStart("img"); //$NON-NLS-1$
		burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
		burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
		burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("img"); //$NON-NLS-1$
		
		burner.elementEnd("td"); //$NON-NLS-1$
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementEnd("table"); //$NON-NLS-1$
		
		burner.elementEnd("td"); //$NON-NLS-1$
		
		// Integer split of the full width across headers, e.g. 3 headers give 33% each (99%
		// total). Needs at least one header: with none, this divides by zero and throws
		// ArithmeticException.
		int width = INT_HUNDRED / columnHeaders.size();
		for (int i = 0; i < columnHeaders.size(); i++) {
			String columnHeader = columnHeaders.get(i);
			burner.elementStart("td"); //$NON-NLS-1$
			burner.addAttribute("height", STR_TEN); //$NON-NLS-1$
			burner.addAttribute("class", "portlet-table-header"); //$NON-NLS-1$ //$NON-NLS-2$
			burner.addAttribute("style", "padding-left:2px;padding-top:2px;"); //$NON-NLS-1$ //$NON-NLS-2$
			burner.addAttribute("width", (width + "%")); //$NON-NLS-1$ //$NON-NLS-2$
			burner.addAttribute("valign", "center"); //$NON-NLS-1$ //$NON-NLS-2$
			burner.addAttribute("halign", "left"); //$NON-NLS-1$ //$NON-NLS-2$
			ControlHelper.addLocalizedString(burner, columnHeader);
			burner.elementEnd("td"); //$NON-NLS-1$
			// Divider cells go only between headers, so n headers produce n-1 dividers; body rows
			// use the same rule to keep their cells aligned with these.
			if (i + 1 < columnHeaders.size()) {
				burner.elementStart("td"); //$NON-NLS-1$
				burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
				burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
				
				burner.elementStart("table"); //$NON-NLS-1$
				burner.addAttribute("cellpadding", STR_ZERO); //$NON-NLS-1$
				burner.addAttribute("cellspacing", STR_ZERO); //$NON-NLS-1$
				burner.addAttribute("border", STR_ZERO); //$NON-NLS-1$
				burner.elementStart("tr"); //$NON-NLS-1$
				
				burner.elementStart("td"); //$NON-NLS-1$
				burner.addAttribute("class", "tableHeaderDivider"); //$NON-NLS-1$ //$NON-NLS-2$
				
				burner.elementStart("img"); //$NON-NLS-1$
				burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
				burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
				burner.addAttribute("src", "$WEB$/ps/images/space.gif"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.elementEnd("img"); //$NON-NLS-1$
				
				burner.elementEnd("td"); //$NON-NLS-1$
				burner.elementEnd("tr"); //$NON-NLS-1$
				burner.elementEnd("table"); //$NON-NLS-1$
				burner.elementEnd("td"); //$NON-NLS-1$
			}
		}
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementEnd("thead"); //$NON-NLS-1$

		burner.elementStart("tbody"); //$NON-NLS-1$
		
		// Hidden field written once per table, ahead of the rows, with an empty value.
		burner.elementStart("input"); //$NON-NLS-1$
		burner.addAttribute("type", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("name", "xqeMetric_resetfield"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.addAttribute("value", EMPTY_STRING); //$NON-NLS-1$
		burner.elementEnd("input"); //$NON-NLS-1$

		//Now loop through the data. Create a row for every entry.
		int rowIndex = 1;
		if(data != null)
		{
			Iterator<? extends AbstractXqeUIBean> iter = data.iterator();
			AbstractXqeUIBean bean = null;
			
			while (iter.hasNext())
			{
				bean = iter.next();
				
				drawTableEntry(burner, bean, rowIndex++);
			}
		}
		burner.elementEnd("tbody"); //$NON-NLS-1$
		burner.elementStart("tfoot"); //$NON-NLS-1$
		burner.addAttribute("id", "Footer"); //$NON-NLS-1$ //$NON-NLS-2$
		burner.elementEnd("tfoot"); //$NON-NLS-1$
		burner.elementEnd("table"); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$
		burner.elementEnd("tr"); //$NON-NLS-1$
		burner.elementEnd("table"); //$NON-NLS-1$
	}

	private void drawTableEntry(HtmlBurner burner, AbstractXqeUIBean bean, int rowIndex) throws XMLStreamException {
		
		// Same id pattern the drop-down onchange script uses for dependentRowId, so hideAndShow
		// can find this row; for example prefix "xqeConfiguration" and bean "x" give
		// "xqeConfiguration_x_ROWID".
		String rowId = elementNameStartsWith + STR_UNDERSCORE + bean.getName() + STR_UNDERSCORE + ROWID;

		burner.elementStart("tr"); //$NON-NLS-1$
		burner.addAttribute("name", rowId); //$NON-NLS-1$
		burner.addAttribute("id", rowId); //$NON-NLS-1$
		
		// Only under this prefix is the bean cast to XqeConfigurationElementBean; any other bean
		// type here would throw ClassCastException.
		if(elementNameStartsWith.equals("xqeConfiguration")){ //$NON-NLS-1$
			
			// A non-null parent means this row's visibility depends on the parent's current value
			// matching the parent's dependent value.
			XqeConfigurationElementBean bn = (XqeConfigurationElementBean) ((XqeConfigurationElementBean)bean).getMDependingParent();
			if(bn != null){
				//This bean is dependent on some other bean.
				if (!bn.getValue().toString().equals(bn.getDependentValue())){
					//Hide it if its parent's value differs from the depending value.
					burner.addAttribute("style", "display:none"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else{
					// Written when the dependency is satisfied, so the row starts out visible.
					burner.addAttribute("style", "display"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		// Leading narrow cell that lines up with the divider cell before the first header.
		burner.elementStart("td"); //$NON-NLS-1$
		burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
		burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
		burner.elementEnd("td"); //$NON-NLS-1$

		// Every column is filled from the same bean; the column type alone decides which of the
		// bean's fields is shown.
		for (int colIndex = 0; colIndex < columnHeaders.size(); colIndex++) {

			burner.elementStart("td"); //$NON-NLS-1$
			burner.addAttribute("height", STR_TEN); //$NON-NLS-1$
	
			String textName = bean.getName();
			String textLabel = bean.getLabel();
			// bean.getValue() must be non-null, because toString() is called for every column,
			// whatever its type.
			String textValue = bean.getValue().toString();
			String controlType = types.get(colIndex);
			String identifierName = elementNameStartsWith + STR_UNDERSCORE + textName;
	
			// Label type
			if (LABEL.equals(controlType)) {
				burner.addAttribute("class", "portlet-form-label"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("style", "padding-left:2px;padding-top:2px;"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("width", INT_FIFTY + "%"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("valign", "center"); //$NON-NLS-1$ //$NON-NLS-2$
				// In a LABEL column, the first column shows the bean's label and every later LABEL
				// column shows its value, both as localized-string references.
				if (colIndex == 0) {
					// Localize Label
					ControlHelper.addLocalizedString(burner, textLabel);
				} else {
					ControlHelper.addLocalizedString(burner, textValue);
				}
	
			}
			// Action type (Reset)
			else if (ACTION.equals(controlType)) {
				burner.addAttribute("class", "portlet-form-label"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("style", "padding-left:2px;padding-top:2px;"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("align", "left"); //$NON-NLS-1$ //$NON-NLS-2$
				// A second class attribute is written after portlet-form-label; the resulting
				// markup depends on how HtmlBurner handles repeated attributes.
				burner.addAttribute("class", "tableText"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("width", "2%"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.addAttribute("nowrap", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				burner.elementStart("a"); //$NON-NLS-1$
				// The name is quoted so it becomes a JavaScript string literal in the reset call;
				// for example x becomes 'x'.
				textName = STR_SINGLE_QUOTE + textName + STR_SINGLE_QUOTE;

				String addRowStr =
					"javascript:resetadminform(document.getElementById('_THIS_pform'), " + textName + STR_CLOSING_BRACE; //$NON-NLS-1$

				burner.addAttribute("href", addRowStr); //$NON-NLS-1$
				ControlHelper.addLocalizedString(burner, "XQE_ADMIN_UI_xqeMetricResetTitle"); //$NON-NLS-1$
				burner.elementEnd("a"); //$NON-NLS-1$
	
			} else if(OTHER.equals(controlType)){
				List<XqeConfigEnum> enums = bean.getEnumerations();
				if(enums != null && enums.size() > 0){
					burner.addAttribute("class", "portlet-form-input-field"); //$NON-NLS-1$ //$NON-NLS-2$
					addDropDownList(burner, identifierName, enums, textValue, bean);
				}
				else{
				// Add Edit Boxes
					addEditBox(burner, identifierName, textValue, bean);
				}
			}
			burner.elementEnd("td"); //$NON-NLS-1$
			// Spacer cells between columns mirror the header dividers, so body and header have the
			// same cell count.
			if (colIndex + 1 < columnHeaders.size()) {
				burner.elementStart("td"); //$NON-NLS-1$
				burner.addAttribute("height", STR_FIFTEEN); //$NON-NLS-1$
				burner.addAttribute("width", STR_ONE); //$NON-NLS-1$
				burner.elementEnd("td"); //$NON-NLS-1$
			}
		}
		burner.elementEnd("tr"); //$NON-NLS-1$
	}

	/**
	 * Writes a text or password input named identifierName; numeric configuration beans also get a
	 * key filter.
	 */
	private void addEditBox(HtmlBurner burner, String identifierName, String textValue, AbstractXqeUIBean bean) throws XMLStreamException {
		boolean isNumberOnly = false;
		//Only for the Xqe Configuration beans, there is a type tag..
		if(bean instanceof XqeConfigurationElementBean )
			if(((XqeConfigurationElementBean)bean).getType().
					equals(XqeConfigurationElementBean.XqeConfigurationElementType.Numeric)){
					isNumberOnly = true;
				}
				
		burner.elementStart("input"); //$NON-NLS-1$
		//Support for passwords.
		if (identifierName.toLowerCase().indexOf("pwd") >= 0){ //$NON-NLS-1$
			burner.addAttribute("type", //$NON-NLS-1$
				"password"); //$NON-NLS-1$
		}
		else{
			burner.addAttribute("type", //$NON-NLS-1$
			"text"); //$NON-NLS-1$
		}
		
		burner.addAttribute("class", //$NON-NLS-1$
				"formText"); //$NON-NLS-1$
		burner.addAttribute("style", //$NON-NLS-1$
				"width:95%"); //$NON-NLS-1$
		burner.addAttribute("name", //$NON-NLS-1$
				identifierName);
		
		//An empty value is shown masked.
		if(textValue.trim().equals(EMPTY_STRING)){
			burner.addAttribute("value", "**********"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else{
			burner.addAttribute("value", textValue); //$NON-NLS-1$
		}
		
		if(isNumberOnly){
			//Only digits may be typed into numeric fields
			burner.addAttribute("onKeyPress", //$NON-NLS-1$
							"return allowNumbersOnly(this, event)"); //$NON-NLS-1$
		}
		burner.elementEnd("input"); //$NON-NLS-1$
		
	}
	
	/**
	 * Builds a select whose onchange script shows and enables, or hides and disables, each
	 * dependent child row. Assumes bean is an XqeConfigurationElementBean and that
	 * getMDependentChildren never returns null.
	 */
	private void addDropDownList(HtmlBurner burner, String identifierName, List<XqeConfigEnum> enumValue,
						String active, AbstractXqeUIBean bean) throws XMLStreamException {
		
		String onChangeEvent = EMPTY_STRING;
		String dependentValue = EMPTY_STRING;
		String s = null;
		String dependentRowId = EMPTY_STRING;
		/*
		 * If the underlying bean has dependent beans,
		 * the dependent values need to be read.
		 * Construct the onchange event.
		 */
		Set<Object> dependents = 
			((XqeConfigurationElementBean)bean).getMDependentChildren();
		
		XqeConfigurationElementBean depChild = null;
		Iterator<Object> iter = dependents.iterator();
		
		// One if/else block is appended per dependent child, so several children produce several
		// consecutive blocks in one onchange script.
		while (iter.hasNext()){
			//Write the on change event over here.
			depChild = (XqeConfigurationElementBean) iter.next();
			dependentValue = depChild.getDependentValue();
			dependentRowId = elementNameStartsWith + STR_UNDERSCORE 
							+ depChild.getName() + STR_UNDERSCORE + ROWID; 
			// Options carry the raw enum value in title (see the option loop), so the comparison
			// is against the dependent value, not the displayed text.
			onChangeEvent = onChangeEvent + "if (this.options[this.selectedIndex].title=='" //$NON-NLS-1$
							+ dependentValue + "'" + STR_CLOSING_BRACE; //$NON-NLS-1$
			onChangeEvent = onChangeEvent + "{"; //$NON-NLS-1$
			//Enable The combo box
			onChangeEvent = onChangeEvent + elementNameStartsWith + STR_UNDERSCORE 
											+ depChild.getName() + ".disabled=false;"; //$NON-NLS-1$
			
			//show the row.
			onChangeEvent = onChangeEvent + JAVASCRIPT_HIDEANDSHOW + dependentRowId + "', 'show');"; //$NON-NLS-1$
			onChangeEvent = onChangeEvent + STR_CURLY_CLOSING_BRACE;
			//If the condition is false, the dependent child should be disabled.
			onChangeEvent = onChangeEvent + " else{"; //$NON-NLS-1$
			/*
			 * Reset the dependent control to its current value before disabling it.
			 */
			if(depChild.getType().equals
					(XqeConfigurationElementBean.XqeConfigurationElementType.Enumeration)){
				
			
				// s is the form field name of the child select, the same name its own
				// addDropDownList call gives it.
				s = elementNameStartsWith + STR_UNDERSCORE + depChild.getName();
				onChangeEvent = onChangeEvent + 
								"for ( var i = 0; i < " + s + ".options.length; i++ ) {" //$NON-NLS-1$ //$NON-NLS-2$
								+ "if ( " + s + ".options[i].title == '" //$NON-NLS-1$ //$NON-NLS-2$
								+ depChild.getValue().toString() + "'){"  + s + ".options[i].selected = true;" //$NON-NLS-1$ //$NON-NLS-2$
								+ "break;" + STR_CURLY_CLOSING_BRACE + STR_CURLY_CLOSING_BRACE;  //$NON-NLS-1$
			}
			else{
				// toString() fails on a null value before the null check below can apply, so only
				// the blank case reaches the else branch.
				String depChildValue =  depChild.getValue().toString();
				if((depChildValue !=null) && !depChildValue.trim().equals("")){ //$NON-NLS-1$
					onChangeEvent = onChangeEvent 
									+ elementNameStartsWith + STR_UNDERSCORE + depChild.getName() 
									+ ".value='" + depChildValue + "';"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else{
					onChangeEvent = onChangeEvent 
									+ elementNameStartsWith + STR_UNDERSCORE + depChild.getName() 
									+ ".value='';"; //$NON-NLS-1$
				}
			}
			// Written for every child type, after its value has been reset, so the disabled field
			// keeps the reset value.
			onChangeEvent = onChangeEvent + elementNameStartsWith + STR_UNDERSCORE + 
							depChild.getName() + ".disabled=true;"; //$NON-NLS-1$

			onChangeEvent = onChangeEvent + JAVASCRIPT_HIDEANDSHOW + dependentRowId + "', 'hide');"; //$NON-NLS-1$
			onChangeEvent = onChangeEvent + STR_CURLY_CLOSING_BRACE;
		}
		
		burner.elementStart("select"); //$NON-NLS-1$
		burner.addAttribute("name", //$NON-NLS-1$
				identifierName);
		burner.addAttribute("class", //$NON-NLS-1$
				"formText"); //$NON-NLS-1$
		burner.addAttribute("style", //$NON-NLS-1$
				"width:95%"); //$NON-NLS-1$
		burner.addAttribute("onchange", //$NON-NLS-1$
				onChangeEvent);
		
		//If the underlying parent bean is dependent on some value
		//and if that value != the current value of that parent bean
		//Mark the combo as disabled.
		XqeConfigurationElementBean bn = (XqeConfigurationElementBean) 
			((XqeConfigurationElementBean)bean).getMDependingParent();
		
		// The select starts out disabled when its own parent's value differs from the parent's
		// dependent value, matching the row hidden by drawTableEntry.
		if((bn != null) && !bn.getValue().toString().equals(bn.getDependentValue())){
			burner.addAttribute("disabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		for (int i = 0; i < enumValue.size(); i++) {
			XqeConfigEnum entry = enumValue.get(i);
			String value = entry.getValue();
			String displayName = entry.getDisplayName();
			burner.elementStart("option"); //$NON-NLS-1$
			// The displayed name is what gets submitted, while title holds the enum value used for
			// matching in the onchange script and in the selection test below.
			burner.addAttribute("value", displayName); //$NON-NLS-1$
			burner.addAttribute("title", value); //$NON-NLS-1$

			// Selection is matched against the raw enum value, so active must be the bean's value,
			// not its display name.
			if (value.equals(active)) {
				burner.addAttribute("selected", //$NON-NLS-1$
						EMPTY_STRING);
			}

			ControlHelper.addLocalizedString(burner, displayName);
			burner.elementEnd("option"); //$NON-NLS-1$
		}
		burner.elementEnd("select"); //$NON-NLS-1$
	}

}
