package com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.Page;
import com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.control.StringOnlyDDList;
import com.norbevia.xqe.adminconsole.qsat.server.OptionsXMLProcessor;
import com.norbevia.xqe.mib.XqeSALMetrics;

import javax.xml.stream.XMLStreamException;

/**
 * <code>XqeQSATPage.java</code> extends <code>Page</code>
 * This Page draws the cache operation and the data source, catalog and cube fields of a cache task
 *
 */
public class XqeQSATPage extends Page  {
	
	public static final String LOCALIZED_DS_CAPTION = "XQE_UI_xqeDatasourceCaption";
	public static final String LOCALIZED_CATALOG_CAPTION = "XQE_UI_xqeCatalogCaption";
	public static final String LOCALIZED_CUBE_CAPTION = "XQE_UI_xqeCubeCaption";
	public static final String LOCALIZED_OPERATION_CAPTION = "XQE_UI_xqeOperationCaption";

	public static final String CLEARCACHE_CM_INTERNAL_CODE= "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache";	
	public static final String DUMPCACHE_CM_INTERNAL_CODE= "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState";	
	
	String inputDs=null;
	String inputCtlg=null;
	String inputCube=null;
	String inputOperation=null;
	String options=null;
	

	private static final String COLON = ":";
	private static final String UNDERSCORE="_";
	private static final String HIDDEN="Hidden";
	public static final String DATASOURCE = "Datasource";
	public static final String CATALOG = "Catalog";
	public static final String CUBE = "Cube";
	public static final String OPERATION = "Operation";
	public static final String DS_HTML_DDLIST_NAME = "DataSources";
	public static final String CATALOGS_HTML_DDLIST_NAME = "Catalogs";
	public static final String CUBES_HTML_DDLIST_NAME = "Cubes";
	public static final String OPERATION_HTML_DDLIST_NAME = "Operations";
	
	private static final String STR_PORTAL_TABLE_HEADER = "portlet-form-field-label";
	
	public static final String ID = "xqeQSATPage";
	private static final String STR_ELEVEN ="11";
	private static final String STR_ZERO="0";
	
	private String canWrite="false";
	
	StringOnlyDDList ddlistDatasources = null;
	StringOnlyDDList ddlistCatalogs = null;
	StringOnlyDDList ddlistCubes = null;
	StringOnlyDDList ddlistOperations = null;
	

	String [] cachedDs = null;
	String [] cachedCatalogs = null;
	String [] cachedCubes = null;
	String [] cacheOperations = null;

	protected RequestContext context;
	
	public XqeQSATPage(RequestContext ctxt, String title, String href) {
		super(title, href);
		context = ctxt;

		// Without ui.options all four input values become empty strings rather than null. That
		// keeps the indexOf check in getDropdownlist from failing on that path.
		options = context.getParameter("ui.options");
		if (options != null)
		{
			OptionsXMLProcessor inputOptionsProcessor = new OptionsXMLProcessor();
			inputOptionsProcessor.initializeInputOptionsXML(options);
	    	inputOptionsProcessor.getInputTaskParameters();

			inputOperation = inputOptionsProcessor.getInputTaskType();
			inputDs = inputOptionsProcessor.getInputElement(DS_HTML_DDLIST_NAME);
			inputCtlg = inputOptionsProcessor.getInputElement(CATALOGS_HTML_DDLIST_NAME);
			inputCube = inputOptionsProcessor.getInputElement(CUBES_HTML_DDLIST_NAME);			
		}
		else
		{
			inputOperation = "";
			inputDs = "";
			inputCtlg = "";
			inputCube = "";			
		}
		// This value reaches every drop-down list built on the page, and only "false" disables
		// them.
		canWrite = context.getParameter("ui.canWrite", "true");

		// Loads the available cache operations
		loadCacheData();
		
	}

	/**
	 * This method draws the page: the hidden input fields, the operation list
	 * and the data source, catalog and cube fields
	 * 
	 * @param burner html generator
	 * @throws XMLStreamException
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException {

		setPageID(burner, ID);
		setPageHeader(burner, "XQE_UI_xqeQSATIntroductionText");
		addVerticalSpace(burner);
		
		// Hidden fields carry the incoming values back with the form under names like
		// "xqeQSATPage_DataSources_Hidden".
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+DS_HTML_DDLIST_NAME+"_"+HIDDEN);
		burner.addAttribute("value", inputDs);
		burner.elementEnd("input");
		
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+CATALOGS_HTML_DDLIST_NAME+"_"+HIDDEN);
		burner.addAttribute("value", inputCtlg);
		burner.elementEnd("input");

		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+CUBES_HTML_DDLIST_NAME+"_"+HIDDEN);
		burner.addAttribute("value", inputCube);
		burner.elementEnd("input");
		
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+OPERATION_HTML_DDLIST_NAME+"_"+HIDDEN);
		burner.addAttribute("value", inputOperation);
		burner.elementEnd("input");

		// The FLUSH and DUMP fields carry fixed captions and do not depend on the request.
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+"FLUSH"+"_"+HIDDEN);
		burner.addAttribute("value", "Clear cache");
		burner.elementEnd("input");
		
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", ID+"_"+"DUMP"+"_"+HIDDEN);
		burner.addAttribute("value", "Write cache state");
		burner.elementEnd("input");
			
		// Fields are emitted in this order: operation, data source, catalog, cube. Each one is
		// followed by a spacer table.
		drawCachedObject(burner,OPERATION+COLON,inputOperation);
		addVerticalSpace(burner);	

		//Drawing the Datasource field
		drawCachedObject(burner,DATASOURCE+COLON,inputDs);
		addVerticalSpace(burner);

		//Drawing the Catalog field
		drawCachedObject(burner,CATALOG+COLON,inputCtlg);
		addVerticalSpace(burner);

		//	Drawing the Cube field
		drawCachedObject(burner,CUBE+COLON,inputCube);
		addVerticalSpace(burner);
	}

	/**
	 * This method returns the state parameters which is used to restore the page
	 * 
	 * @return String 
	 * 		 the state parameters is returned 	
	 */
    @Override
    public String getStateParameters() {
        // Only the page id is kept, giving "page=xqeQSATPage". The field values are not part of
        // the restored state.
        StringBuffer buffer = new StringBuffer();
        buffer.append("page=").append(ID);

        return buffer.toString();
    }

	/**
	 * This method adds vertical white space in a page
	 * 
	 */
    public void addVerticalSpace(HtmlBurner burner) throws XMLStreamException {
		// A spacer: a full-width table 11 high with no spacing, padding or border, holding a
		// single line break.
		burner.elementStart("table");
	  	burner.addAttribute("width","100%");
	  	burner.addAttribute("height",STR_ELEVEN);
	  	burner.addAttribute("cellspacing",STR_ZERO);
	  	burner.addAttribute("cellpadding",STR_ZERO);
	  	burner.addAttribute("border",STR_ZERO);
	  	
	  	burner.elementStart("tr");  
	  	burner.elementStart("td");
	  	burner.addEmptyElement("br");
	  	burner.elementEnd("td");  
	  	burner.elementEnd("tr");  
	  	
	  	burner.elementEnd("table");		
	}
    
    /**
     * Draws the given objects in a dd list
     * @param burner - HTML generator
     * @param objects - Items of the dd list
     * @param inputted - Input value used to select an item
     * @param categoryName - Category used in the dd list name
     * 		for eg: Operations
     * @throws XMLStreamException
     */
    public void drawDDList(HtmlBurner burner, String[] objects, String inputted, String categoryName) throws XMLStreamException
    {
    	// For category "Operations" the list name and id become "xqeQSATPage_Operations". The
    	// built list is stored in ddlistOperations whatever category is passed.
    	String componentName = ID+UNDERSCORE+categoryName;
    	ddlistOperations = getDropdownlist(objects, inputted, componentName);			
		ddlistOperations.draw(burner);	
    }
    
    /**
     * Creates a new instance of StringOnlyDDList and sets the selected item
     * @param objs - Items of the list
     * @param inputFetched - Input value; an item contained in it (ignoring case) is selected
     * @param name - HTML component name
     * @return - instance of StringOnlyDDList
     */
    protected StringOnlyDDList getDropdownlist(String[] objs, String inputFetched, String name)
    {
		StringOnlyDDList ddlst = new StringOnlyDDList(name,canWrite);
		for(int i = 0; i < objs.length; i++)
		{
			ddlst.add(objs[i]);
			// Selection is a case-insensitive substring test of the item inside the input, not
			// equality. For example, an input of "xyz_Abc" selects item "abc". When several items
			// are contained in the input, the last one in array order wins. Both objs and its
			// elements and inputFetched must be non-null.
			if (inputFetched.toLowerCase().indexOf(objs[i].toLowerCase())>=0)
			{
				ddlst.setSelected(objs[i]);
			}
		}    	
		return ddlst;
    }
    
    /**
	 * This method draws the input type text field
	 * 
	 * @param HtmlBurner  burner html generator
	 * @param String identifierName - componenet name
	 * @param String textValue - text value to be displayed
	 * @param String displayName - Name to be displayed
	 * @throws XMLStreamException 
	 */
	private void addEditBox(HtmlBurner burner, String identifierName, String textValue,
			String displayName) throws XMLStreamException {
		burner.elementStart("input");
		burner.addAttribute("type", "text");
		burner.addAttribute("style", "width:95%");
		burner.addAttribute("height", "200px;");
		burner.addAttribute("name", identifierName);
		burner.addAttribute("id", identifierName);
		burner.addAttribute("value", textValue);
		burner.addAttribute("height", "20");
		burner.elementEnd("input");

	}

	/**
	 * This method reads the available cache operations
	 * and stores them in the local variable.
	 * 
	 */
	private void loadCacheData() {

		// For getting the cache operations through the metrics
		cacheOperations = XqeSALMetrics.getCacheOperations();
	}
	
    private void drawCachedObject(HtmlBurner burner,String cachedObjectType, String value) throws XMLStreamException {


		String formFieldId=null;
		String formFieldName=null;
		String formFieldWidth=null;
		String cachedObjectDisplayCaption=null;

		// The type string must be one of the four captions with a trailing colon. Any other type
		// leaves the width and caption null. For the operation, the id and name stay null because
		// the drop-down list builds its own name.
		if(cachedObjectType.equals(DATASOURCE+COLON))
		{
			formFieldId=ID+"_"+DS_HTML_DDLIST_NAME;
			formFieldName=DS_HTML_DDLIST_NAME;	
			formFieldWidth="40%";		
			cachedObjectDisplayCaption=LOCALIZED_DS_CAPTION;
		}	
		else if(cachedObjectType.equals(CATALOG+COLON))
		{
			formFieldId=ID+"_"+CATALOGS_HTML_DDLIST_NAME;
			formFieldName=CATALOGS_HTML_DDLIST_NAME;	
			formFieldWidth="40%";
			cachedObjectDisplayCaption=LOCALIZED_CATALOG_CAPTION;			
		}
		else if(cachedObjectType.equals(CUBE+COLON))
		{
			formFieldId=ID+"_"+CUBES_HTML_DDLIST_NAME;
			formFieldName=CUBES_HTML_DDLIST_NAME;
			formFieldWidth="40%";	
			cachedObjectDisplayCaption=LOCALIZED_CUBE_CAPTION;			
		}
		else if(cachedObjectType.equals(OPERATION+COLON))
		{
			formFieldWidth="25%";
			cachedObjectDisplayCaption=LOCALIZED_OPERATION_CAPTION;			
		}
		

	 	burner.elementStart("table"); 
	  	burner.addAttribute("border",STR_ZERO);
	    burner.addAttribute("width", formFieldWidth);
	  	burner.addAttribute("cellspacing",STR_ZERO);
	  	burner.addAttribute("cellpadding",STR_ZERO); 
	  	burner.addAttribute("style", "padding-left:10px;");	  	
	  	
	  	burner.elementStart("tr");  
	  	
	  	burner.elementStart("td");  
	  	burner.addAttribute("align", "left");
	 	burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
	 	burner.addAttribute("nowrap", "true");
	 	ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);	 	
	  	burner.elementEnd("td");  
	  	
	  	burner.elementEnd("tr");  
	  	
	  	burner.elementStart("tr");  	  	
	  	
		burner.elementStart("td");
		burner.addAttribute("align", "left");
		burner.addAttribute("class", "tableText");
		burner.addAttribute("nowrap", "true");				

		// Only the operation is offered as a choice, drawn from the operations loaded in the
		// constructor. The data source, catalog and cube are free text boxes prefilled with the
		// incoming values.
		if(cachedObjectType.equals(OPERATION+COLON))
		{
			drawDDList(burner, cacheOperations,value,OPERATION_HTML_DDLIST_NAME);
		}
		else
			addEditBox(burner,formFieldId,value, formFieldName);
		
		burner.elementEnd("td");
		
		burner.elementEnd("tr");
		
		burner.elementEnd("table");
		
	}	
}
