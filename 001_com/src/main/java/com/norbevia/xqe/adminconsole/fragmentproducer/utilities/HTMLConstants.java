/*
 * Gathers the literal values used to build HTML: element and attribute names, CSS class names,
 * inline style fragments, image paths, JavaScript snippets, and numbers written both as strings
 * and as ints. Every member is a public static final compile-time constant. Other classes read
 * them directly, so there is no state to share and no call order to keep.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.utilities;

public class HTMLConstants
{
   public static final String STR_LOCALHOST = "localhost";
   /**
    * STR_ONE, STR_FIVE, STR_TEN and STR_TWENTY hold digits as text, separate from the int
    * constants; changing one form does not update the other.
    */
   public static final String STR_ONE = "1";
   public static final String STR_SPACE = " ";
   public static final String HTML_BUTTON = "button";
   public static final String DEFAULT_ENCODING = "UTF-8";
   public static final String STR_PORTLET_MSG_INFO_CLASS = "portlet-msg-info";
   public static final String STR_FIVE = "5";
   /**
    * The names of these int constants only spell out their values and carry no unit or meaning, so
    * changing a value would leave the name stating the old number.
    */
   public static final int INT_THREE = 3;
   public static final int INT_THIRTYTHREE = 33;
   public static final int INT_THIRTY = 30;
   public static final int INT_FIVE = 5;
   public static final int INT_SIXTYFIVE = 65;
   public static final int INT_ZERO = 0;
   public static final String STR_FOOTER = "Footer";
   public static final String STR_HEADER = "Header";
   /**
    * STR_HIDDEN is upper case, while HTML_HIDDEN is lower case; they are different strings, so
    * equals on one will not match the other.
    */
   public static final String STR_HIDDEN = "HIDDEN";
   public static final String STR_DISPATCHERS = "xqeConfiguration_dispatchers";
   public static final String HTML_COGSTYLE_TABLE = "cogstyle-table";
   public static final String HTML_COGSTYLE_PORTLET_CAPTION_BAR_CLASS = "cogstyle-portlet-caption-bar";
   public static final String HTML_COGSTYLE_PORTLET_CAPTION_CLASS = "cogstyle-portlet-caption";
   public static final String STR_TOP = "top";
   public static final String STR_ALL_DISPATCHERS = "All";
   /**
    * Holds the simple name of java.lang.NullPointerException as plain text rather than as a
    * reference to the class.
    */
   public static final String NULLPOINTER_EXCEPTION = "NullPointerException"; 
   public static final String STR_TWENTY = "20";
   public static final String STR_TEN = "10";
   public static final String STR_SERVERGROUPS = "xqeConfiguration_serverGroups";
   public static final String STR_FLUSH = "flush";
   public static final String STR_DUMP = "dump";
   public static final String STR_RESET = "reset";
   public static final String STR_RELOAD = "reload";
   public static final String STR_SAVE = "save";
   public static final String STR_MODE = "mode";
   public static final String STR_DISPLAY = "display";
   /**
    * This value is mixed case, while the other handler names here are lower case. HTML attribute
    * names are case-insensitive, but a Java string comparison against these values is not.
    */
   public static final String HTML_KEYPRESS = "onKeyPress";
   /**
    * Ten asterisks; the length is fixed and does not follow any other value.
    */
   public static final String DUMMY_PASSWORD = "**********";
   public static final String HTML_STYLE_DISPLAY_NONE = "display:none";
   public static final String HTML_HIDDEN = "hidden";
   public static final String HTML_STYLE_DISPLAY = "display";
   public static final String HTML_ONCHANGE = "onchange";
   public static final String HTML_INPUT = "input";
   public static final String HTML_H2 = "h2";
   public static final String HTML_H3 = "h3";
   public static final String HTML_CHECKBOX = "checkbox";
   public static final String HTML_TYPE = "type";
   public static final String HTML_WIDTH = "width";
   public static final String HTML_HEIGHT = "height";
   public static final String HTML_NAME = "name";
   public static final String HTML_VALUE = "value";
   public static final String HTML_CLASS = "class";
   public static final String HTML_ONMOUSEOVER = "onmouseover";
   public static final String HTML_ONMOUSEOUT = "onmouseout";
   /**
    * STR_DLG_BTN_HOVER_INPLACE and STR_DLG_BTN are JavaScript statements that assign the element's
    * className. The first sets the hover class and the second sets the plain dialog-button class.
    * They use single quotes inside, so they fit within a double-quoted attribute value.
    */
   public static final String STR_DLG_BTN_HOVER_INPLACE = "this.className = 'cogstyle-dialog-button-hover-inplace'";
   public static final String STR_DLG_BTN = "this.className = 'cogstyle-dialog-button'";
   public static final String HTML_CHECKED = "checked";
   public static final String HTML_DISABLED = "disabled";
   public static final String STR_TRUE = "true";
   public static final String STR_FALSE = "false";
   /**
    * These percent values are bare sizes such as "70%", and "60" + STR_PERCENT gives the same
    * kind. STR_WIDTH_60PC and STR_WIDTH_95_PERCENT instead include the "width:" property, so the
    * two kinds are not interchangeable.
    */
   public static final String STR_HUNDREDPERCENT = "100%";
   public static final String STR_SEVENTYPERCENT = "70%";
   public static final String STR_FORTYPERCENT = "40%";
   public static final String STR_TWENTYFIVEPERCENT = "25%";
   public static final String STR_ID = "id";
   public static final String STR_PORTLET_TABLE_HEADER = "portlet-table-header";
   public static final String STR_PORTLET_FORM_LABEL = "portlet-form-label";
   public static final String STR_PORTLET_FORM_FIELD = "portlet-form-field";
   public static final String STR_TABLE_HEADER_DIV = "tableHeaderDivider";
   /**
    * Both image paths keep the literal "$WEB$" token at their start; nothing here replaces it.
    */
   public static final String STR_PATH_SPACE_GIF = "$WEB$/ps/images/space.gif";
   public static final String STR_PATH_SERVERGROUP_GIF = "$WEB$/ps/cogadmin/images/icon_server_group.gif";
   public static final String STR_CENTER = "center";
   public static final String STR_LEFT = "left";
   public static final String STR_RIGHT = "right";
   /**
    * Sets padding-top as well as padding-left, both to 2px. It ends in a semicolon, as
    * STR_PADDING_LEFT_10PX does, so further style declarations can be appended directly.
    */
   public static final String STR_PADDING_LEFT_2PX = "padding-left:2px;padding-top:2px;";
   public static final String STR_PERCENT = "%";
   public static final String STR_FORMTEXT = "formText";
   public static final String STR_PASSWORD = "password";
   public static final String STR_TEXT = "text";
   public static final String STR_WIDTH_60PC = "width:60%";
   public static final String STR_WIDTH_95_PERCENT = "width:95%";
   public static final String STR_TABLE_TEXT = "tableText";
   public static final String STR_TAB_BORDER = "tabBorder";
   public static final String STR_PADDING_LEFT_10PX = "padding-left:10px;";
   public static final String HTML_SCRIPT = "script";
   public static final String HTML_ONCLICK = "onclick";
   public static final String HTML_BR = "br";
   public static final String HTML_TABLE = "table";
   public static final String HTML_BORDER = "border";
   public static final String HTML_CELLPADING = "cellpadding";
   public static final String HTML_CELLSPACING = "cellspacing";
   public static final String HTML_TR = "tr";
   public static final String HTML_TD = "td";
   public static final String HTML_VALIGN = "valign";
   public static final String HTML_COLSPAN = "colspan";
   public static final String HTML_DIV = "div";
   public static final String HTML_THEAD = "thead";
   public static final String HTML_IMG = "img";
   public static final String HTML_SRC = "src";
   public static final String HTML_STYLE = "style";
   public static final String HTML_HALIGN = "halign";
   public static final String HTML_TBODY = "tbody";
   public static final String HTML_TFOOT = "tfoot";
   public static final String HTML_ALIGN = "align";
   public static final String HTML_NOWRAP = "nowrap";
   public static final String HTML_A = "a";
   public static final String HTML_HREF = "href";
   public static final String HTML_READONLY = "readonly";
   public static final String HTML_SELECT = "select";
   public static final String HTML_OPTION = "option";
   public static final String HTML_TITLE = "title";
   public static final String HTML_SELECTED = "selected";
   public static final String HTML_SIZE = "size";
   public static final String HTML_SPAN = "span";
}
