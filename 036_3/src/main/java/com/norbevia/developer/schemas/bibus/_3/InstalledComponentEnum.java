/*
 * Defines a fixed set of named component values that behave like an enumeration, each a single
 * shared instance wrapping one string. Every instance registers itself in a static map keyed by
 * its string when the class initializes, and fromValue and fromString look instances up there.
 * Because only one instance exists per string, equality is identity. readResolve keeps that true
 * after Java deserialization. The static Axis hooks and type metadata let SOAP encoding read and
 * write these values as a schema enumeration type.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Instances can only come from the protected constructor, so outside the package only the
 * constants below and the results of the lookups exist.
 */
public class InstalledComponentEnum implements java.io.Serializable {
    /**
     * The wire string for this instance, which is also its key in _table_ and the basis of
     * hashCode and toString.
     */
    private String _value_;
    /**
     * Shared registry from string value to instance, filled only by the constructor. It must stay
     * declared above the instance constants, because static initializers run in textual order and
     * the constructor would otherwise put into a null map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected InstalledComponentEnum(String value) {
        // The value is stored before registration so that the map key below is already set.
        _value_ = value;
        // Registers this instance under its value. A second instance with the same string would
        // replace the first in the map, and lookups would then return the newer one.
        _table_.put(_value_,this);
    }

    /**
     * Raw string forms of the values. Each is passed to the matching instance constant below, so
     * _reportService holds "reportService" and becomes the map key for reportService.
     */
    public static final String _adaptiveAnalytics = "adaptiveAnalytics";
    public static final String _adaptiveAnalyticsService = "adaptiveAnalyticsService";
    public static final String _agentService = "agentService";
    public static final String _analysisStudio = "analysisStudio";
    public static final String _annotationService = "annotationService";
    public static final String _batchReportService = "batchReportService";
    public static final String _contentManagerCacheService = "contentManagerCacheService";
    public static final String _contentManagerService = "contentManagerService";
    public static final String _controllerStudio = "controllerStudio";
    public static final String _dashboardViewer = "dashboardViewer";
    public static final String _dataAdvisorService = "dataAdvisorService";
    public static final String _dataIntegrationService = "dataIntegrationService";
    public static final String _dataMovementService = "dataMovementService";
    public static final String _deliveryService = "deliveryService";
    public static final String _dimensionManagementService = "dimensionManagementService";
    public static final String _eventManagementService = "eventManagementService";
    public static final String _eventStudio = "eventStudio";
    public static final String _EVService = "EVService";
    public static final String _EVStudio = "EVStudio";
    public static final String _graphicsService = "graphicsService";
    public static final String _humanTaskService = "humanTaskService";
    public static final String _idVizService = "idVizService";
    public static final String _indexDataService = "indexDataService";
    public static final String _indexSearchService = "indexSearchService";
    public static final String _indexUpdateService = "indexUpdateService";
    public static final String _jobService = "jobService";
    public static final String _logService = "logService";
    public static final String _metadataService = "metadataService";
    public static final String _metricsManagerService = "metricsManagerService";
    public static final String _metricStudio = "metricStudio";
    public static final String _migrationService = "migrationService";
    public static final String _mobileService = "mobileService";
    public static final String _monitorService = "monitorService";
    public static final String _myDataSets = "myDataSets";
    public static final String _planningAdministrationConsoleService = "planningAdministrationConsoleService";
    public static final String _planningContributor = "planningContributor";
    public static final String _planningDataService = "planningDataService";
    public static final String _planningRuntimeService = "planningRuntimeService";
    public static final String _planningTaskService = "planningTaskService";
    public static final String _powerPlayService = "powerPlayService";
    public static final String _powerPlayStudio = "powerPlayStudio";
    public static final String _presentationService = "presentationService";
    public static final String _queryService = "queryService";
    public static final String _queryStudio = "queryStudio";
    public static final String _relationalMetadataService = "relationalMetadataService";
    public static final String _reportDataService = "reportDataService";
    public static final String _reportService = "reportService";
    public static final String _reportStudio = "reportStudio";
    public static final String _repositoryIntegration = "repositoryIntegration";
    public static final String _repositoryService = "repositoryService";
    public static final String _reserved = "reserved";
    public static final String _restBridgeService = "restBridgeService";
    public static final String _saCAMService = "saCAMService";
    public static final String _systemService = "systemService";
    public static final String _tm1Studio = "tm1Studio";
    /**
     * Instance constants, created in this order during class initialization, each one adding
     * itself to _table_ through the constructor. Adding a value takes a string constant plus an
     * instance constant built from it.
     */
    public static final InstalledComponentEnum adaptiveAnalytics = new InstalledComponentEnum(_adaptiveAnalytics);
    public static final InstalledComponentEnum adaptiveAnalyticsService = new InstalledComponentEnum(_adaptiveAnalyticsService);
    public static final InstalledComponentEnum agentService = new InstalledComponentEnum(_agentService);
    public static final InstalledComponentEnum analysisStudio = new InstalledComponentEnum(_analysisStudio);
    public static final InstalledComponentEnum annotationService = new InstalledComponentEnum(_annotationService);
    public static final InstalledComponentEnum batchReportService = new InstalledComponentEnum(_batchReportService);
    public static final InstalledComponentEnum contentManagerCacheService = new InstalledComponentEnum(_contentManagerCacheService);
    public static final InstalledComponentEnum contentManagerService = new InstalledComponentEnum(_contentManagerService);
    public static final InstalledComponentEnum controllerStudio = new InstalledComponentEnum(_controllerStudio);
    public static final InstalledComponentEnum dashboardViewer = new InstalledComponentEnum(_dashboardViewer);
    public static final InstalledComponentEnum dataAdvisorService = new InstalledComponentEnum(_dataAdvisorService);
    public static final InstalledComponentEnum dataIntegrationService = new InstalledComponentEnum(_dataIntegrationService);
    public static final InstalledComponentEnum dataMovementService = new InstalledComponentEnum(_dataMovementService);
    public static final InstalledComponentEnum deliveryService = new InstalledComponentEnum(_deliveryService);
    public static final InstalledComponentEnum dimensionManagementService = new InstalledComponentEnum(_dimensionManagementService);
    public static final InstalledComponentEnum eventManagementService = new InstalledComponentEnum(_eventManagementService);
    public static final InstalledComponentEnum eventStudio = new InstalledComponentEnum(_eventStudio);
    public static final InstalledComponentEnum EVService = new InstalledComponentEnum(_EVService);
    public static final InstalledComponentEnum EVStudio = new InstalledComponentEnum(_EVStudio);
    public static final InstalledComponentEnum graphicsService = new InstalledComponentEnum(_graphicsService);
    public static final InstalledComponentEnum humanTaskService = new InstalledComponentEnum(_humanTaskService);
    public static final InstalledComponentEnum idVizService = new InstalledComponentEnum(_idVizService);
    public static final InstalledComponentEnum indexDataService = new InstalledComponentEnum(_indexDataService);
    public static final InstalledComponentEnum indexSearchService = new InstalledComponentEnum(_indexSearchService);
    public static final InstalledComponentEnum indexUpdateService = new InstalledComponentEnum(_indexUpdateService);
    public static final InstalledComponentEnum jobService = new InstalledComponentEnum(_jobService);
    public static final InstalledComponentEnum logService = new InstalledComponentEnum(_logService);
    public static final InstalledComponentEnum metadataService = new InstalledComponentEnum(_metadataService);
    public static final InstalledComponentEnum metricsManagerService = new InstalledComponentEnum(_metricsManagerService);
    public static final InstalledComponentEnum metricStudio = new InstalledComponentEnum(_metricStudio);
    public static final InstalledComponentEnum migrationService = new InstalledComponentEnum(_migrationService);
    public static final InstalledComponentEnum mobileService = new InstalledComponentEnum(_mobileService);
    public static final InstalledComponentEnum monitorService = new InstalledComponentEnum(_monitorService);
    public static final InstalledComponentEnum myDataSets = new InstalledComponentEnum(_myDataSets);
    public static final InstalledComponentEnum planningAdministrationConsoleService = new InstalledComponentEnum(_planningAdministrationConsoleService);
    public static final InstalledComponentEnum planningContributor = new InstalledComponentEnum(_planningContributor);
    public static final InstalledComponentEnum planningDataService = new InstalledComponentEnum(_planningDataService);
    public static final InstalledComponentEnum planningRuntimeService = new InstalledComponentEnum(_planningRuntimeService);
    public static final InstalledComponentEnum planningTaskService = new InstalledComponentEnum(_planningTaskService);
    public static final InstalledComponentEnum powerPlayService = new InstalledComponentEnum(_powerPlayService);
    public static final InstalledComponentEnum powerPlayStudio = new InstalledComponentEnum(_powerPlayStudio);
    public static final InstalledComponentEnum presentationService = new InstalledComponentEnum(_presentationService);
    public static final InstalledComponentEnum queryService = new InstalledComponentEnum(_queryService);
    public static final InstalledComponentEnum queryStudio = new InstalledComponentEnum(_queryStudio);
    public static final InstalledComponentEnum relationalMetadataService = new InstalledComponentEnum(_relationalMetadataService);
    public static final InstalledComponentEnum reportDataService = new InstalledComponentEnum(_reportDataService);
    public static final InstalledComponentEnum reportService = new InstalledComponentEnum(_reportService);
    public static final InstalledComponentEnum reportStudio = new InstalledComponentEnum(_reportStudio);
    public static final InstalledComponentEnum repositoryIntegration = new InstalledComponentEnum(_repositoryIntegration);
    public static final InstalledComponentEnum repositoryService = new InstalledComponentEnum(_repositoryService);
    public static final InstalledComponentEnum reserved = new InstalledComponentEnum(_reserved);
    public static final InstalledComponentEnum restBridgeService = new InstalledComponentEnum(_restBridgeService);
    public static final InstalledComponentEnum saCAMService = new InstalledComponentEnum(_saCAMService);
    public static final InstalledComponentEnum systemService = new InstalledComponentEnum(_systemService);
    public static final InstalledComponentEnum tm1Studio = new InstalledComponentEnum(_tm1Studio);
    /**
     * Returns the exact string the instance was built with, the same one used for lookup.
     */
    public String getValue() { return _value_;}
    /**
     * Resolves a string to its registered instance by exact, case-sensitive map lookup. For
     * example, "reportService" returns reportService, but "ReportService" or an unknown string
     * finds no entry. A null finds no entry either.
     */
    public static InstalledComponentEnum fromValue(String value)
          throws IllegalArgumentException {
        InstalledComponentEnum enumeration = (InstalledComponentEnum)
            _table_.get(value);
        // A missing entry is reported as an IllegalArgumentException with no message rather than
        // as a null return, so callers never receive null.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    /**
     * Alias for fromValue with identical results and exceptions.
     */
    public static InstalledComponentEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity comparison is enough because each value has one registered instance, and
     * readResolve maps deserialized copies back to it.
     */
    public boolean equals(Object obj) {return (obj == this);}
    /**
     * Hashes the value string. This stays consistent with identity equality because equal objects
     * are the same object and so share the same string.
     */
    public int hashCode() { return toString().hashCode();}
    /**
     * Returns the raw value, which is also what hashCode hashes.
     */
    public String toString() { return _value_;}
    /**
     * Called by Java deserialization to swap the freshly read copy for the registered instance
     * with the same value, keeping identity equality valid. An unknown value in the stream
     * surfaces as fromValue's unchecked IllegalArgumentException.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * Supplies the Axis enum serializer for this type. mechType is accepted but not used.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
        }
    /**
     * Supplies the matching Axis enum deserializer. mechType is likewise unused.
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
        }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(InstalledComponentEnum.class);

    static {
        // Binds this class to the XML type "installedComponentEnum" in the schema namespace used
        // across this package.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "installedComponentEnum"));
    }
    /**
     * Returns the shared metadata object configured in the static block above.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
