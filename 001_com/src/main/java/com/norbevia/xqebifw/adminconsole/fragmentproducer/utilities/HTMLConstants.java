/*
 * Holds the fixed text and numbers used to build HTML: tag and attribute names, CSS class names,
 * inline style fragments, JavaScript handler snippets, image paths, and small numbers kept both as
 * strings and as ints. Every member is a public static final field set from a literal, so each is
 * a compile-time constant. The compiler copies such values into every class that uses them, so
 * changing a value only takes effect in callers that are recompiled too.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities;

public class HTMLConstants {

	/**
	 * Digits and separators kept as text, ready to concatenate into markup; each name spells out
	 * its value.
	 */
	public final static String STR_LOCALHOST = "localhost";
	public final static String STR_ONE = "1";
	public final static String STR_HYPHEN = "-";
	public final static String STR_UNDERSCORE = "_";
	public final static String STR_TWO = "2";
	public final static String STR_FIFTEEN = "15";
	public final static String STR_SIXTEEN = "16";
	public final static String STR_SPACE = " ";
	public static final String HTML_BUTTON = "button";
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String STR_PORTLET_MSG_INFO_CLASS = "portlet-msg-info";
	public static final String STR_FIVE = "5";
	/**
	 * The int counterparts of the numeric strings, so either form can be used without parsing.
	 * Each name states its value, so changing a value without renaming the field would make every
	 * use misleading.
	 */
	public static final int INT_ONE = 1;
	public static final int INT_TEN = 10;
	public static final int INT_FIFTY = 50;
	public static final int INT_HUNDRED = 100;
	public static final int INT_TWO = 2;
	public static final int INT_THREE = 3;
	public static final int INT_FOUR = 4;
	public static final int INT_THIRTYTHREE = 33;
	public static final int INT_THIRTY = 30;
	public static final int INT_FIVE = 5;
	public static final int INT_EIGHT = 8;
	public static final int INT_SIXTYFIVE = 65;
	public static final int INT_ZERO = 0;

	/**
	 * The values here are written exactly as the names they stand for, including case and
	 * underscores, because string comparison with equals is case-sensitive.
	 */
	public static final String STR_DMR_RADIO_GROUP = "DMR_Radio_Button_Group";
	public static final String STR_FOOTER = "Footer";
	public static final String STR_HEADER = "Header";
	public static final String STR_HIDDEN = "HIDDEN";
	/**
	 * This value and STR_SERVERGROUPS share the prefix "xqeConfiguration_" and differ only in the
	 * suffix.
	 */
	public static final String STR_DISPATCHERS = "xqeConfiguration_dispatchers";
	public static final String HTML_COGSTYLE_TABLE = "cogstyle-xqe-table";
	public static final String HTML_COGSTYLE_PORTLET_CAPTION_BAR_CLASS = "cogstyle-portlet-caption-bar";
	public static final String HTML_COGSTYLE_PORTLET_CAPTION_CLASS = "cogstyle-portlet-caption";
	public static final String HTML_COGSTYLE_FRAGMENTHEADER_TITLE_CLASS = "cogstyle-fragmentHeader-title";
	public static final String HTML_COGSTYLE_BREADCRUMBS_PATHLEAFNODE_CLASS = "cogstyle-breadcrumbs-pathLeafNode";

	public static final String STR_TOP = "top";
	/**
	 * The value is the single word "All"; the name refers to dispatchers, but nothing in the
	 * string does.
	 */
	public static final String STR_ALL_DISPATCHERS = "All";
	/**
	 * Matches the simple class name of java.lang.NullPointerException, which is what
	 * getSimpleName() returns for that class.
	 */
	public static final String NULLPOINTER_EXCEPTION = "NullPointerException";
	public static final String STR_TWENTY = "20";
	public static final String STR_TEN = "10";
	public static final String STR_SERVERGROUPS = "xqeConfiguration_serverGroups";
	/**
	 * Five lowercase action words; as with the other string values, comparisons against them are
	 * case-sensitive.
	 */
	public static final String STR_FLUSH = "flush";
	public static final String STR_DUMP = "dump";
	public static final String STR_RESET = "reset";
	public static final String STR_RELOAD = "reload";
	public static final String STR_SAVE = "save";
	public static final String STR_MODE = "mode";
	public static final String STR_DISPLAY = "display";
	/**
	 * Camel-cased, unlike the lowercase HTML_ONCHANGE and HTML_ONCLICK. HTML attribute names
	 * ignore case, but Java string comparisons against this value do not.
	 */
	public static final String HTML_KEYPRESS = "onKeyPress";
	/**
	 * Always exactly ten asterisks, whatever the length of any real value it is shown in place of.
	 */
	public static final String DUMMY_PASSWORD = "**********"; 
	/**
	 * The style fragment has no trailing semicolon, so anything appended after it needs its own
	 * ";" separator. HTML_STYLE_DISPLAY holds just the property name "display", without a value.
	 */
	public final static String HTML_STYLE_DISPLAY_NONE = "display:none";
	public final static String HTML_HIDDEN = "hidden";
	public final static String HTML_STYLE_DISPLAY = "display";

	/**
	 * The HTML_ONCHANGE constant string.
	 */
	public static final String HTML_ONCHANGE = "onchange";

	/**
	 * The HTML_INPUT constant string.
	 */
	public static final String HTML_INPUT = "input";

	/**
	 * The HTML_H2 constant string.
	 */
	public static final String HTML_H2 = "h2";

	/**
	 * The HTML_H3 constant string.
	 */
	public static final String HTML_H3 = "h3";

	/**
	 * The HTML_RADIO constant string.
	 */
	public static final String HTML_RADIO = "radio";
	
	/**
	 * The HTML_CHECKBOX constant string.
	 */
	public static final String HTML_CHECKBOX = "checkbox";

	/**
	 * The HTML_TYPE constant string.
	 */
	public static final String HTML_TYPE = "type";

	/**
	 * The HTML_WIDTH constant string.
	 */
	public static final String HTML_WIDTH = "width";

	/**
	 * The HTML_HEIGHT constant string.
	 */
	public static final String HTML_HEIGHT = "height";

	/**
	 * The HTML_NAME constant string.
	 */
	public static final String HTML_NAME = "name";

	/**
	 * The HTML_VALUE constant string.
	 */
	public static final String HTML_VALUE = "value";
	
	/**
	 * The HTML_CLASS constant string.
	 */
	public static final String HTML_CLASS = "class";	

	/**
	 * The HTML_ONMOUSEOVER constant string.
	 */
	public static final String HTML_ONMOUSEOVER = "onmouseover";

	/**
	 * The HTML_ONMOUSEOUT constant string.
	 */
	public static final String HTML_ONMOUSEOUT = "onmouseout";

	/**
	 * The HTML_LABEL constant string.
	 */
	public static final String HTML_LABEL = "label";

	/**
	 * The HTML_FOR constant string.
	 */
	public static final String HTML_FOR = "for";


	/**
	 * JavaScript function call for DMR_Radio_Button_Group
	 */
	public static final String STR_JS_DMR_RADIOBUTTONELEMENT_METHOD = "javascript:dmrRadioButtonSelection(document.getElementById('_THIS_pform'))";
	/**
	 * The DialogButtonHover string.
	 */
	public static final String STR_DLG_BTN_HOVER_INPLACE = "this.className = 'cogstyle-dialog-button-hover-inplace'";

	/**
	 * The DialogButton string.
	 */
	public static final String STR_DLG_BTN = "this.className = 'cogstyle-dialog-button'";

	/**
	 * The HTML_CHECKED constant string.
	 */
	public static final String HTML_CHECKED = "checked";

	/**
	 * The HTML_DISABLED constant string.
	 */
	public static final String HTML_DISABLED = "disabled";

	/**
	 * The STR_TRUE constant string.
	 */
	public static final String STR_TRUE = "true";

	/**
	 * The STR_FALSE constant string.
	 */
	public static final String STR_FALSE = "false";

	/**
	 * The percentage strings include the "%" sign and can go straight into a width attribute.
	 */
	public static final String STR_HUNDREDPERCENT = "100%";
	
	/**
	 * 98% rather than 100% leaves a small margin.
	 */
	public static final String STR_NINTYEIGHTPERCENT = "98%";
	
	public static final String STR_SEVENTYPERCENT = "70%";
	
	public static final String STR_FORTYPERCENT = "40%";
	
	public static final String STR_TWENTYFIVEPERCENT = "25%";
	
	/**
	 * The HTML id attribute name, despite the STR_ prefix.
	 */
	public static final String STR_ID = "id";
	/**
	 * CSS class names, written exactly as the classes they refer to.
	 */
	public static final String STR_TABLE_HEADER = "dialogHeader";
	public static final String STR_FORM_LABEL = "portlet-form-field-label";
	
	public static final String STR_PORTLET_FORM_FIELD = "portlet-form-field";
	
	public static final String STR_TABLE_HEADER_DIV = "tableHeaderDivider";
	/**
	 * Each image path starts with the literal token "$WEB$", stored as-is; this class does not
	 * replace it.
	 */
	public static final String STR_PATH_SPACE_GIF = "$WEB$/ps/images/space.gif";
	public static final String STR_PATH_SERVERGROUP_GIF = "$WEB$/ps/cogadmin/images/icon_server_group.gif";
	public static final String STR_PATH_ROLAP_VDS_GIF = "$WEB$/ps/portal/images/icon_rolapVirtualDataSource.gif";
	public static final String STR_PATH_ROLAP_DS_GIF = "$WEB$/ps/portal/images/icon_rolapDataSource.gif";
	public static final String STR_CENTER = "center";
	public static final String STR_LEFT = "left";
	public static final String STR_RIGHT = "right";
	/**
	 * The padding fragments end in a semicolon, so they can be chained. For example,
	 * STR_PADDING_LEFT_10PX + HTML_STYLE_DISPLAY_NONE gives "padding-left:10px;display:none".
	 * Despite its name, this one also sets top padding.
	 */
	public static final String STR_PADDING_LEFT_2PX = "padding-left:2px;padding-top:2px;";
	/**
	 * Lets a caller turn a number into a percentage. For example, "60" + STR_PERCENT gives "60%",
	 * the same text as in STR_WIDTH_60PC minus the "width:" part.
	 */
	public static final String STR_PERCENT = "%";
	public static final String STR_FORMTEXT = "formText";	
	public static final String STR_PASSWORD = "password";
	public static final String STR_TEXT = "text";
	/**
	 * Unlike the padding fragments, these width declarations have no trailing semicolon.
	 */
	public static final String STR_WIDTH_60PC = "width:60%";
	public static final String STR_WIDTH_95_PERCENT = "width:95%";
	public static final String STR_TABLE_TEXT = "tableText";
	public static final String STR_TAB_BORDER = "tabBorder";
	public static final String STR_PADDING_LEFT_10PX = "padding-left:10px;";
	public static final String STR_PADDING_LEFT_20PX = "padding-left:20px;";
	public static final String STR_PADDING_LEFT_25PX = "padding-left:25px;";
	/**
	 * The HTML_SCRIPT constant.
	 */
	public static final String HTML_SCRIPT = "script"; 

	/**
	 * The HTML_ONCLICK constant.
	 */
	public static final String HTML_ONCLICK = "onclick";

	/**
	 * The HTML_BR constant.
	 */
	public static final String HTML_BR = "br";

	/**
	 * The HTML_TABLE constant.
	 */
	public static final String HTML_TABLE = "table";

	/**
	 * The HTML_BORDER constant.
	 */
	public static final String HTML_BORDER = "border";

	/**
	 * The HTML_CELLPADING constant.
	 */
	public static final String HTML_CELLPADING = "cellpadding";

	/**
	 * The HTML_CELLSPACING constant.
	 */
	public static final String HTML_CELLSPACING = "cellspacing";

	/**
	 * The HTML_TR constant.
	 */
	public static final String HTML_TR = "tr";
	/**
	 * The HTML_TD constant.
	 */
	public static final String HTML_TD = "td";

	/**
	 * The HTML_TH constant.
	 */
	public static final String HTML_TH = "th";

	/**
	 * The HTML_VALIGN constant.
	 */
	public static final String HTML_VALIGN = "valign";

	/**
	 * The HTML_colspan constant.
	 */
	public static final String HTML_COLSPAN = "colspan";

	/**
	 * Block-level container tag name; HTML_SPAN below is its inline counterpart.
	 */
	public static final String HTML_DIV = "div";

	/**
	 * The HTML_THEAD constant.
	 */
	public static final String HTML_THEAD = "thead";

	/**
	 * The HTML_IMG constant.
	 */
	public static final String HTML_IMG = "img";

	/**
	 * The HTML_SRC constant.
	 */
	public static final String HTML_SRC = "src";

	/**
	 * The HTML_STYLE constant.
	 */
	public static final String HTML_STYLE = "style";

	/**
	 * The HTML_halign constant.
	 */
	public static final String HTML_HALIGN = "halign";

	/**
	 * The HTML_TBODY constant.
	 */
	public static final String HTML_TBODY = "tbody";

	/**
	 * The HTML_TFOOT constant.
	 */
	public static final String HTML_TFOOT = "tfoot";

	/**
	 * The HTML_ALIGN constant.
	 */
	public static final String HTML_ALIGN = "align";

	/**
	 * The HTML_NOWRAP constant.
	 */
	public static final String HTML_NOWRAP = "nowrap";

	/**
	 * The HTML_A constant.
	 */
	public static final String HTML_A = "a";

	/**
	 * The HTML_ALT constant.
	 */
	public static final String HTML_ALT = "alt";

	/**
	 * The HTML_HREF constant.
	 */
	public static final String HTML_HREF = "href";

	/**
	 * The HTML_READONLY constant.
	 */
	public static final String HTML_READONLY = "readonly";

	/**
	 * The HTML_SELECT constant.
	 */
	public static final String HTML_SELECT = "select";

	/**
	 * The HTML_OPTION constant.
	 */
	public static final String HTML_OPTION = "option";

	/**
	 * The HTML_TITLE constant.
	 */
	public static final String HTML_TITLE = "title";

	/**
	 * The HTML_SELECTED constant.
	 */
	public static final String HTML_SELECTED = "selected";

	/**
	 * The HTML_SIZE constant.
	 */
	public static final String HTML_SIZE = "size";

	public static final String HTML_SPAN = "span";

	/**
	 * The ARIA role attribute name; A11Y_PRESENTATION holds the WAI-ARIA role value
	 * "presentation".
	 */
	public static final String HTML_ROLE = "role";

	/**
	 * The table summary attribute name.
	 */
	public static final String HTML_SUMMARY = "summary";

	public static final String A11Y_PRESENTATION = "presentation";

	// For HTML table header cell
	public static final String A11Y_HEADERS = "headers";


	/**
	 * Single punctuation pieces for assembling JavaScript calls as text. For example, "f" +
	 * STR_PARENTHESES_OPEN + STR_APOSTROPHE + "x" + STR_APOSTROPHE + STR_PARENTHESES_CLOSE gives
	 * f('x').
	 */
	public static final String STR_APOSTROPHE = "'";
	public static final String STR_PARENTHESES_OPEN = "(";
	public static final String STR_PARENTHESES_CLOSE = ")";
	/**
	 * Two characters in JavaScript: the first closes an array literal and the second ends the
	 * statement.
	 */
	public static final String STR_CLOSE_BRACKET_SEMICOLON = "];";	


}
