package com.ibm.cognos.aurora.core.logging;

/**
 * Types of objects referred to by log events.
 */
public enum ObjectType {
	
	/**
	 * Used when no object type applies. Its name is empty, so traces built from it have an empty
	 * traced object.
	 */
	UNKNOWN(""),

    /**
     * url field
     */
    URL("URL"),

    /**
     * OAuth account that represent the Norbevia client requesting the API
     */
    ACCOUNT("account"),

    /**
     * IdVizServer credential
     */
    CREDENTIAL("credential"),

    /**
     * name of IDViz server the request is being used against
     */
    DATASOURCE("dataSource"),

    /**
     * connection payload required to connect to IDViz server. Not to be
     * confused with the credential
     */
    DSCONNECTION("dataSourceConnection"),

    /**
     * set of credentials used when connecting to datasource
     */
    DSSIGNON("dataSourceSignon"),

    /**
     * Dispatcher Id
     */
    DISPACHER("dispatcher"),

    /**
     * Output name
     */
    OUTPUT("output"),

    /**
     * Query name
     */
    QUERY("query"),

    /**
     * ID or name of saved visualization
     */
    REPORT("report"),

    /**
     * Session name
     */
    SESSION("session"),

 
    IDVIZSERVICE("idVizService"),

    FACETSERVICE("FacetService"),

    IDVIZSERVER("idVizServer"),

    QLSFORMATSERVICE("QLSFormatService"),

    QLSSERVICE("QLSService"),

    QLSIMPORTSERVICE("QLSImportService"),

    QLSBISERVICE("QLSBIService"),

    SMDSERVICE("SMDService"),
    
    /**
     * The constant and the name string differ in spelling. Code that matches by name must use the
     * string, because it is what gets logged.
     */
    DATARETRIVER("DataRetriever"),
    
    METRICSPLUGIN("Metricsplugin"),
    
    TM1DATAPROVIDER("TM1DataProvider"),
    
    VIZCLIENT("VizClient")
    
    
    ;

    /**
     * This returns the display name passed to the constructor, which is not Enum.name(). The trace
     * helpers use this value as the traced object.
     */
    public final String getName() {
        return name;
    }

    private final String name;

    ObjectType(String name) {
        this.name = name;
    }
}
