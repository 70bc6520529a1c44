/*
 * Defines a closed set of user capability names as shared singleton instances, in the
 * typesafe-enum style that Apache Axis uses for XML enumerations. Class initialization first
 * creates the lookup table. Each public string constant is then passed to the protected
 * constructor, which stores the name and registers the new instance in the table under that name.
 * Callers turn a wire string back into an instance through fromValue or fromString. Java
 * deserialization is routed through readResolve to the same lookup, which keeps one instance per
 * name, as the identity-based equals requires. The static serializer and deserializer factories
 * and the type description let Axis map the class to its XML schema type.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Implements Serializable so instances can pass through Java serialization. Only the instance
 * field is written to the stream, because the lookup table and all constants are static and are
 * rebuilt when the class is initialized on the receiving side.
 */
public class UserCapabilityEnum implements java.io.Serializable {
    /**
     * The capability name this instance stands for. It is the key under which this instance is
     * stored in the table, and getValue and toString return it unchanged.
     */
    private String _value_;
    /**
     * Maps each registered name to its instance. It must be declared and initialized above the
     * instance constants, because static initializers run in textual order. If it were placed
     * below them, each constructor call would find a null map. It is a raw map, so lookups need
     * the cast seen in fromValue.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected UserCapabilityEnum(String value) {
        // The field is not final, but nothing shown reassigns it after this point, and that is
        // what keeps the table key and getValue in agreement.
        _value_ = value;
        // Registers this instance under its name. A map put overwrites, so a later construction
        // with an equal name would replace the earlier mapping. fromValue would then return the
        // newer instance while the older constant stayed reachable only through its field. Keeping
        // names unique is what makes the lookup return the same object as the matching constant
        // field.
        _table_.put(_value_,this);
    }

    /**
     * The raw names, exposed as compile-time string constants so callers can compare or switch on
     * the wire value without touching an instance. Each one is reused below as the argument of its
     * matching instance, which keeps the name text in one place.
     */
    public static final String _canAccessMobilePins = "canAccessMobilePins";
    public static final String _canAttach = "canAttach";
    public static final String _canAuthorDashboard = "canAuthorDashboard";
    public static final String _canCollaborate = "canCollaborate";
    public static final String _canCreateAlerts = "canCreateAlerts";
    public static final String _canCreateSnapshots = "canCreateSnapshots";
    public static final String _canDevelopVisualizations = "canDevelopVisualizations";
    public static final String _canEditJupyterNotebook = "canEditJupyterNotebook";
    public static final String _canEmail = "canEmail";
    public static final String _canEmailAsDeliveryOption = "canEmailAsDeliveryOption";
    public static final String _canGenerateCSVOutput = "canGenerateCSVOutput";
    public static final String _canGeneratePDFOutput = "canGeneratePDFOutput";
    public static final String _canGenerateXLSOutput = "canGenerateXLSOutput";
    public static final String _canGenerateXMLOutput = "canGenerateXMLOutput";
    public static final String _canImportRelationalMetadata = "canImportRelationalMetadata";
    public static final String _canIncludeLinkInEmail = "canIncludeLinkInEmail";
    public static final String _canLaunchCollaborationTools = "canLaunchCollaborationTools";
    public static final String _canLearnFromProductUsage = "canLearnFromProductUsage";
    public static final String _canManageCloudConnections = "canManageCloudConnections";
    public static final String _canManageContent = "canManageContent";
    public static final String _canManageNamespaces = "canManageNamespaces";
    public static final String _canManageTenants = "canManageTenants";
    public static final String _canManageVisualizations = "canManageVisualizations";
    public static final String _canOpenPowerPlayInAnalysisStudio = "canOpenPowerPlayInAnalysisStudio";
    public static final String _canOpenPowerPlayInReportStudio = "canOpenPowerPlayInReportStudio";
    public static final String _canReceiveDetailedErrors = "canReceiveDetailedErrors";
    public static final String _canSaveToCloud = "canSaveToCloud";
    public static final String _canSharePinBoard = "canSharePinBoard";
    public static final String _canShareUsingEmail = "canShareUsingEmail";
    public static final String _canTypeInEmail = "canTypeInEmail";
    public static final String _canUpdateRepositoryRules = "canUpdateRepositoryRules";
    public static final String _canUploadFiles = "canUploadFiles";
    public static final String _canUseAdaptiveAnalytics = "canUseAdaptiveAnalytics";
    public static final String _canUseAdaptiveAnalyticsAdministration = "canUseAdaptiveAnalyticsAdministration";
    public static final String _canUseAdministrationPortal = "canUseAdministrationPortal";
    public static final String _canUseAdvancedDashboardFeatures = "canUseAdvancedDashboardFeatures";
    public static final String _canUseAI = "canUseAI";
    public static final String _canUseAnalysisStudio = "canUseAnalysisStudio";
    public static final String _canUseAssistant = "canUseAssistant";
    public static final String _canUseBursting = "canUseBursting";
    public static final String _canUseCapabilitiesTool = "canUseCapabilitiesTool";
    public static final String _canUseNorbeviaInsight = "canUseNorbeviaInsight";
    public static final String _canUseNorbeviaViewer = "canUseNorbeviaViewer";
    public static final String _canUseNorbeviaViewerContextMenu = "canUseNorbeviaViewerContextMenu";
    public static final String _canUseNorbeviaViewerRunWithOptions = "canUseNorbeviaViewerRunWithOptions";
    public static final String _canUseNorbeviaViewerSelection = "canUseNorbeviaViewerSelection";
    public static final String _canUseNorbeviaViewerToolbar = "canUseNorbeviaViewerToolbar";
    public static final String _canUseCollaborationFeatures = "canUseCollaborationFeatures";
    public static final String _canUseConditionalSubscriptions = "canUseConditionalSubscriptions";
    public static final String _canUseContentStoreTool = "canUseContentStoreTool";
    public static final String _canUseControllerAdministration = "canUseControllerAdministration";
    public static final String _canUseControllerStudio = "canUseControllerStudio";
    public static final String _canUseDashboardViewer = "canUseDashboardViewer";
    public static final String _canUseDashboardViewerFileManagement = "canUseDashboardViewerFileManagement";
    public static final String _canUseDataManager = "canUseDataManager";
    public static final String _canUseDataSourcesTool = "canUseDataSourcesTool";
    public static final String _canUseDescriptiveStatistics = "canUseDescriptiveStatistics";
    public static final String _canUseDistributionListsAndContactsTool = "canUseDistributionListsAndContactsTool";
    public static final String _canUseDrillThroughAssistant = "canUseDrillThroughAssistant";
    public static final String _canUseEV = "canUseEV";
    public static final String _canUseEventStudio = "canUseEventStudio";
    public static final String _canUseExploration = "canUseExploration";
    public static final String _canUseExternalData = "canUseExternalData";
    public static final String _canUseGlossary = "canUseGlossary";
    public static final String _canUseHTML = "canUseHTML";
    public static final String _canUseIndexSearch = "canUseIndexSearch";
    public static final String _canUseInteractiveDashboard = "canUseInteractiveDashboard";
    public static final String _canUseInteractiveDashboardFeatures = "canUseInteractiveDashboardFeatures";
    public static final String _canUseJob = "canUseJob";
    public static final String _canUseLineage = "canUseLineage";
    public static final String _canUseMetricsManagerAdministration = "canUseMetricsManagerAdministration";
    public static final String _canUseMetricStudio = "canUseMetricStudio";
    public static final String _canUseMetricStudioEditView = "canUseMetricStudioEditView";
    public static final String _canUseMobileAdministration = "canUseMobileAdministration";
    public static final String _canUseMobileService = "canUseMobileService";
    public static final String _canUseMonitorActivityTool = "canUseMonitorActivityTool";
    public static final String _canUseMyDataSets = "canUseMyDataSets";
    public static final String _canUseMyDataSetsAdministration = "canUseMyDataSetsAdministration";
    public static final String _canUseObjectCapabilities = "canUseObjectCapabilities";
    public static final String _canUsePackageDataSources = "canUsePackageDataSources";
    public static final String _canUsePersonalDataSourceCredentials = "canUsePersonalDataSourceCredentials";
    public static final String _canUsePlanningAdministration = "canUsePlanningAdministration";
    public static final String _canUsePlanningContributor = "canUsePlanningContributor";
    public static final String _canUsePortalAdministrationTool = "canUsePortalAdministrationTool";
    public static final String _canUsePowerPlay = "canUsePowerPlay";
    public static final String _canUsePowerPlayAdministration = "canUsePowerPlayAdministration";
    public static final String _canUsePrintersTool = "canUsePrintersTool";
    public static final String _canUseQueryServiceTool = "canUseQueryServiceTool";
    public static final String _canUseQueryStudio = "canUseQueryStudio";
    public static final String _canUseQueryStudioAdvancedMode = "canUseQueryStudioAdvancedMode";
    public static final String _canUseQueryStudioFileManagement = "canUseQueryStudioFileManagement";
    public static final String _canUseReportStudio = "canUseReportStudio";
    public static final String _canUseReportStudioFileManagement = "canUseReportStudioFileManagement";
    public static final String _canUseRepository = "canUseRepository";
    public static final String _canUseScheduling = "canUseScheduling";
    public static final String _canUseSchedulingByDay = "canUseSchedulingByDay";
    public static final String _canUseSchedulingByHour = "canUseSchedulingByHour";
    public static final String _canUseSchedulingByMinute = "canUseSchedulingByMinute";
    public static final String _canUseSchedulingByMonth = "canUseSchedulingByMonth";
    public static final String _canUseSchedulingByTrigger = "canUseSchedulingByTrigger";
    public static final String _canUseSchedulingByWeek = "canUseSchedulingByWeek";
    public static final String _canUseSchedulingByYear = "canUseSchedulingByYear";
    public static final String _canUseSchedulingPriority = "canUseSchedulingPriority";
    public static final String _canUseSelfServicePackageWizard = "canUseSelfServicePackageWizard";
    public static final String _canUseServerAdministrationTool = "canUseServerAdministrationTool";
    public static final String _canUseShowHiddenObjectsPreference = "canUseShowHiddenObjectsPreference";
    public static final String _canUseSpecifications = "canUseSpecifications";
    public static final String _canUseUserDefinedSQL = "canUseUserDefinedSQL";
    public static final String _canUseUsersGroupsAndRolesTool = "canUseUsersGroupsAndRolesTool";
    public static final String _canUseWebBasedModeling = "canUseWebBasedModeling";
    /**
     * Last name constant. A new capability needs both a string constant here and an instance
     * below, because only constructing an instance registers the name for fromValue.
     */
    public static final String _canViewContentInRepository = "canViewContentInRepository";

    /**
     * One shared instance per name. Each initializer runs the constructor, so by the end of class
     * initialization every instance below is registered in the table and reachable through
     * fromValue. Their textual order affects only the order of registration, not lookup results.
     */
    public static final UserCapabilityEnum canAccessMobilePins = new UserCapabilityEnum(_canAccessMobilePins);
    public static final UserCapabilityEnum canAttach = new UserCapabilityEnum(_canAttach);
    public static final UserCapabilityEnum canAuthorDashboard = new UserCapabilityEnum(_canAuthorDashboard);
    public static final UserCapabilityEnum canCollaborate = new UserCapabilityEnum(_canCollaborate);
    public static final UserCapabilityEnum canCreateAlerts = new UserCapabilityEnum(_canCreateAlerts);
    public static final UserCapabilityEnum canCreateSnapshots = new UserCapabilityEnum(_canCreateSnapshots);
    public static final UserCapabilityEnum canDevelopVisualizations = new UserCapabilityEnum(_canDevelopVisualizations);
    public static final UserCapabilityEnum canEditJupyterNotebook = new UserCapabilityEnum(_canEditJupyterNotebook);
    public static final UserCapabilityEnum canEmail = new UserCapabilityEnum(_canEmail);
    public static final UserCapabilityEnum canEmailAsDeliveryOption = new UserCapabilityEnum(_canEmailAsDeliveryOption);
    public static final UserCapabilityEnum canGenerateCSVOutput = new UserCapabilityEnum(_canGenerateCSVOutput);
    public static final UserCapabilityEnum canGeneratePDFOutput = new UserCapabilityEnum(_canGeneratePDFOutput);
    public static final UserCapabilityEnum canGenerateXLSOutput = new UserCapabilityEnum(_canGenerateXLSOutput);
    public static final UserCapabilityEnum canGenerateXMLOutput = new UserCapabilityEnum(_canGenerateXMLOutput);
    public static final UserCapabilityEnum canImportRelationalMetadata = new UserCapabilityEnum(_canImportRelationalMetadata);
    public static final UserCapabilityEnum canIncludeLinkInEmail = new UserCapabilityEnum(_canIncludeLinkInEmail);
    public static final UserCapabilityEnum canLaunchCollaborationTools = new UserCapabilityEnum(_canLaunchCollaborationTools);
    public static final UserCapabilityEnum canLearnFromProductUsage = new UserCapabilityEnum(_canLearnFromProductUsage);
    public static final UserCapabilityEnum canManageCloudConnections = new UserCapabilityEnum(_canManageCloudConnections);
    public static final UserCapabilityEnum canManageContent = new UserCapabilityEnum(_canManageContent);
    public static final UserCapabilityEnum canManageNamespaces = new UserCapabilityEnum(_canManageNamespaces);
    public static final UserCapabilityEnum canManageTenants = new UserCapabilityEnum(_canManageTenants);
    public static final UserCapabilityEnum canManageVisualizations = new UserCapabilityEnum(_canManageVisualizations);
    public static final UserCapabilityEnum canOpenPowerPlayInAnalysisStudio = new UserCapabilityEnum(_canOpenPowerPlayInAnalysisStudio);
    public static final UserCapabilityEnum canOpenPowerPlayInReportStudio = new UserCapabilityEnum(_canOpenPowerPlayInReportStudio);
    public static final UserCapabilityEnum canReceiveDetailedErrors = new UserCapabilityEnum(_canReceiveDetailedErrors);
    public static final UserCapabilityEnum canSaveToCloud = new UserCapabilityEnum(_canSaveToCloud);
    public static final UserCapabilityEnum canSharePinBoard = new UserCapabilityEnum(_canSharePinBoard);
    public static final UserCapabilityEnum canShareUsingEmail = new UserCapabilityEnum(_canShareUsingEmail);
    public static final UserCapabilityEnum canTypeInEmail = new UserCapabilityEnum(_canTypeInEmail);
    public static final UserCapabilityEnum canUpdateRepositoryRules = new UserCapabilityEnum(_canUpdateRepositoryRules);
    public static final UserCapabilityEnum canUploadFiles = new UserCapabilityEnum(_canUploadFiles);
    public static final UserCapabilityEnum canUseAdaptiveAnalytics = new UserCapabilityEnum(_canUseAdaptiveAnalytics);
    public static final UserCapabilityEnum canUseAdaptiveAnalyticsAdministration = new UserCapabilityEnum(_canUseAdaptiveAnalyticsAdministration);
    public static final UserCapabilityEnum canUseAdministrationPortal = new UserCapabilityEnum(_canUseAdministrationPortal);
    public static final UserCapabilityEnum canUseAdvancedDashboardFeatures = new UserCapabilityEnum(_canUseAdvancedDashboardFeatures);
    public static final UserCapabilityEnum canUseAI = new UserCapabilityEnum(_canUseAI);
    public static final UserCapabilityEnum canUseAnalysisStudio = new UserCapabilityEnum(_canUseAnalysisStudio);
    public static final UserCapabilityEnum canUseAssistant = new UserCapabilityEnum(_canUseAssistant);
    public static final UserCapabilityEnum canUseBursting = new UserCapabilityEnum(_canUseBursting);
    public static final UserCapabilityEnum canUseCapabilitiesTool = new UserCapabilityEnum(_canUseCapabilitiesTool);
    public static final UserCapabilityEnum canUseNorbeviaInsight = new UserCapabilityEnum(_canUseNorbeviaInsight);
    public static final UserCapabilityEnum canUseNorbeviaViewer = new UserCapabilityEnum(_canUseNorbeviaViewer);
    public static final UserCapabilityEnum canUseNorbeviaViewerContextMenu = new UserCapabilityEnum(_canUseNorbeviaViewerContextMenu);
    public static final UserCapabilityEnum canUseNorbeviaViewerRunWithOptions = new UserCapabilityEnum(_canUseNorbeviaViewerRunWithOptions);
    public static final UserCapabilityEnum canUseNorbeviaViewerSelection = new UserCapabilityEnum(_canUseNorbeviaViewerSelection);
    public static final UserCapabilityEnum canUseNorbeviaViewerToolbar = new UserCapabilityEnum(_canUseNorbeviaViewerToolbar);
    public static final UserCapabilityEnum canUseCollaborationFeatures = new UserCapabilityEnum(_canUseCollaborationFeatures);
    public static final UserCapabilityEnum canUseConditionalSubscriptions = new UserCapabilityEnum(_canUseConditionalSubscriptions);
    public static final UserCapabilityEnum canUseContentStoreTool = new UserCapabilityEnum(_canUseContentStoreTool);
    public static final UserCapabilityEnum canUseControllerAdministration = new UserCapabilityEnum(_canUseControllerAdministration);
    public static final UserCapabilityEnum canUseControllerStudio = new UserCapabilityEnum(_canUseControllerStudio);
    public static final UserCapabilityEnum canUseDashboardViewer = new UserCapabilityEnum(_canUseDashboardViewer);
    public static final UserCapabilityEnum canUseDashboardViewerFileManagement = new UserCapabilityEnum(_canUseDashboardViewerFileManagement);
    public static final UserCapabilityEnum canUseDataManager = new UserCapabilityEnum(_canUseDataManager);
    public static final UserCapabilityEnum canUseDataSourcesTool = new UserCapabilityEnum(_canUseDataSourcesTool);
    public static final UserCapabilityEnum canUseDescriptiveStatistics = new UserCapabilityEnum(_canUseDescriptiveStatistics);
    public static final UserCapabilityEnum canUseDistributionListsAndContactsTool = new UserCapabilityEnum(_canUseDistributionListsAndContactsTool);
    public static final UserCapabilityEnum canUseDrillThroughAssistant = new UserCapabilityEnum(_canUseDrillThroughAssistant);
    public static final UserCapabilityEnum canUseEV = new UserCapabilityEnum(_canUseEV);
    public static final UserCapabilityEnum canUseEventStudio = new UserCapabilityEnum(_canUseEventStudio);
    public static final UserCapabilityEnum canUseExploration = new UserCapabilityEnum(_canUseExploration);
    public static final UserCapabilityEnum canUseExternalData = new UserCapabilityEnum(_canUseExternalData);
    public static final UserCapabilityEnum canUseGlossary = new UserCapabilityEnum(_canUseGlossary);
    public static final UserCapabilityEnum canUseHTML = new UserCapabilityEnum(_canUseHTML);
    public static final UserCapabilityEnum canUseIndexSearch = new UserCapabilityEnum(_canUseIndexSearch);
    public static final UserCapabilityEnum canUseInteractiveDashboard = new UserCapabilityEnum(_canUseInteractiveDashboard);
    public static final UserCapabilityEnum canUseInteractiveDashboardFeatures = new UserCapabilityEnum(_canUseInteractiveDashboardFeatures);
    public static final UserCapabilityEnum canUseJob = new UserCapabilityEnum(_canUseJob);
    public static final UserCapabilityEnum canUseLineage = new UserCapabilityEnum(_canUseLineage);
    public static final UserCapabilityEnum canUseMetricsManagerAdministration = new UserCapabilityEnum(_canUseMetricsManagerAdministration);
    public static final UserCapabilityEnum canUseMetricStudio = new UserCapabilityEnum(_canUseMetricStudio);
    public static final UserCapabilityEnum canUseMetricStudioEditView = new UserCapabilityEnum(_canUseMetricStudioEditView);
    public static final UserCapabilityEnum canUseMobileAdministration = new UserCapabilityEnum(_canUseMobileAdministration);
    public static final UserCapabilityEnum canUseMobileService = new UserCapabilityEnum(_canUseMobileService);
    public static final UserCapabilityEnum canUseMonitorActivityTool = new UserCapabilityEnum(_canUseMonitorActivityTool);
    public static final UserCapabilityEnum canUseMyDataSets = new UserCapabilityEnum(_canUseMyDataSets);
    public static final UserCapabilityEnum canUseMyDataSetsAdministration = new UserCapabilityEnum(_canUseMyDataSetsAdministration);
    public static final UserCapabilityEnum canUseObjectCapabilities = new UserCapabilityEnum(_canUseObjectCapabilities);
    public static final UserCapabilityEnum canUsePackageDataSources = new UserCapabilityEnum(_canUsePackageDataSources);
    public static final UserCapabilityEnum canUsePersonalDataSourceCredentials = new UserCapabilityEnum(_canUsePersonalDataSourceCredentials);
    public static final UserCapabilityEnum canUsePlanningAdministration = new UserCapabilityEnum(_canUsePlanningAdministration);
    public static final UserCapabilityEnum canUsePlanningContributor = new UserCapabilityEnum(_canUsePlanningContributor);
    public static final UserCapabilityEnum canUsePortalAdministrationTool = new UserCapabilityEnum(_canUsePortalAdministrationTool);
    public static final UserCapabilityEnum canUsePowerPlay = new UserCapabilityEnum(_canUsePowerPlay);
    public static final UserCapabilityEnum canUsePowerPlayAdministration = new UserCapabilityEnum(_canUsePowerPlayAdministration);
    public static final UserCapabilityEnum canUsePrintersTool = new UserCapabilityEnum(_canUsePrintersTool);
    public static final UserCapabilityEnum canUseQueryServiceTool = new UserCapabilityEnum(_canUseQueryServiceTool);
    public static final UserCapabilityEnum canUseQueryStudio = new UserCapabilityEnum(_canUseQueryStudio);
    public static final UserCapabilityEnum canUseQueryStudioAdvancedMode = new UserCapabilityEnum(_canUseQueryStudioAdvancedMode);
    public static final UserCapabilityEnum canUseQueryStudioFileManagement = new UserCapabilityEnum(_canUseQueryStudioFileManagement);
    public static final UserCapabilityEnum canUseReportStudio = new UserCapabilityEnum(_canUseReportStudio);
    public static final UserCapabilityEnum canUseReportStudioFileManagement = new UserCapabilityEnum(_canUseReportStudioFileManagement);
    public static final UserCapabilityEnum canUseRepository = new UserCapabilityEnum(_canUseRepository);
    public static final UserCapabilityEnum canUseScheduling = new UserCapabilityEnum(_canUseScheduling);
    public static final UserCapabilityEnum canUseSchedulingByDay = new UserCapabilityEnum(_canUseSchedulingByDay);
    public static final UserCapabilityEnum canUseSchedulingByHour = new UserCapabilityEnum(_canUseSchedulingByHour);
    public static final UserCapabilityEnum canUseSchedulingByMinute = new UserCapabilityEnum(_canUseSchedulingByMinute);
    public static final UserCapabilityEnum canUseSchedulingByMonth = new UserCapabilityEnum(_canUseSchedulingByMonth);
    public static final UserCapabilityEnum canUseSchedulingByTrigger = new UserCapabilityEnum(_canUseSchedulingByTrigger);
    public static final UserCapabilityEnum canUseSchedulingByWeek = new UserCapabilityEnum(_canUseSchedulingByWeek);
    public static final UserCapabilityEnum canUseSchedulingByYear = new UserCapabilityEnum(_canUseSchedulingByYear);
    public static final UserCapabilityEnum canUseSchedulingPriority = new UserCapabilityEnum(_canUseSchedulingPriority);
    public static final UserCapabilityEnum canUseSelfServicePackageWizard = new UserCapabilityEnum(_canUseSelfServicePackageWizard);
    public static final UserCapabilityEnum canUseServerAdministrationTool = new UserCapabilityEnum(_canUseServerAdministrationTool);
    public static final UserCapabilityEnum canUseShowHiddenObjectsPreference = new UserCapabilityEnum(_canUseShowHiddenObjectsPreference);
    public static final UserCapabilityEnum canUseSpecifications = new UserCapabilityEnum(_canUseSpecifications);
    public static final UserCapabilityEnum canUseUserDefinedSQL = new UserCapabilityEnum(_canUseUserDefinedSQL);
    public static final UserCapabilityEnum canUseUsersGroupsAndRolesTool = new UserCapabilityEnum(_canUseUsersGroupsAndRolesTool);
    public static final UserCapabilityEnum canUseWebBasedModeling = new UserCapabilityEnum(_canUseWebBasedModeling);
    /**
     * Last instance to be registered. The static block that fills in typeDesc further down runs
     * after this line, again because static initialization follows textual order.
     */
    public static final UserCapabilityEnum canViewContentInRepository = new UserCapabilityEnum(_canViewContentInRepository);

    /**
     * Returns the name the table maps to this instance, so fromValue(x.getValue()) yields x itself
     * for an instance built through the constructor, as long as no later construction reused the
     * name.
     */
    public String getValue() { return _value_;}
    /**
     * Looks the string up in the table by String equality, which is exact and case-sensitive.
     * fromValue("canEmail") returns the canEmail instance, while fromValue("CanEmail") or a name
     * with surrounding spaces finds nothing.
     */
    public static UserCapabilityEnum fromValue(String value)
          throws IllegalArgumentException {
        // The cast is needed because the raw map returns Object. It cannot fail here, since the
        // table is private and only the constructor puts into it, always passing this, an instance
        // of this class or a subclass.
        UserCapabilityEnum enumeration = (UserCapabilityEnum)
            _table_.get(value);
        // An unknown name gives a null lookup and raises IllegalArgumentException with no message.
        // So does null, unless null was ever registered as a name. There is no default value, so
        // callers parsing outside input must catch the exception.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    /**
     * Gives string-parsing code a fromString entry point with exactly the matching and failure
     * behavior of fromValue, since it only delegates.
     */
    public static UserCapabilityEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Equality is identity, so equals gives the same answer as ==. That is correct only because
     * each name maps to one shared instance and readResolve restores that instance after
     * deserialization.
     */
    public boolean equals(Object obj) {return (obj == this);}
    /**
     * Hashes the name text, so an instance hashes the same as its name string: canEmail.hashCode()
     * equals "canEmail".hashCode(). Equal objects are the same object and therefore share a name,
     * which keeps hashCode consistent with the identity equals.
     */
    public int hashCode() { return toString().hashCode();}
    /**
     * Returns the bare name with no class prefix, so string concatenation and logging show the
     * wire value. hashCode is computed from this result, so changing the format here would change
     * hash values too.
     */
    public String toString() { return _value_;}
    /**
     * Called by Java serialization after an instance is read. The new copy carries only its name,
     * and this method returns the registered instance for that name in its place. The copy is
     * discarded and identity equality keeps working. A stream holding a name that is not
     * registered makes fromValue throw IllegalArgumentException, an unchecked exception, rather
     * than an ObjectStreamException.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * Factory that Axis can call to get a serializer for this type. mechType is ignored. A new
     * Axis enumeration serializer is built on every call, so nothing is cached or shared between
     * callers.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // The serializer is bound to the Java class and XML type that the caller passes in, not
        // hard-wired to this class or its schema name. A caller supplying a different pair gets a
        // serializer for that pair.
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    /**
     * Counterpart used when reading XML. It also ignores mechType and returns a new Axis
     * enumeration deserializer on each call.
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Like the serializer, the deserializer is bound to the caller's Java class and XML type
        // arguments, so the pair passed in decides which type it produces.
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UserCapabilityEnum.class);

    static {
        // Binds the class to its XML schema type name. This block runs after typeDesc is created
        // and after all instances above, so once class initialization has finished, getTypeDesc
        // never returns a description without its XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityEnum"));
    }
    /**
     * Returns the single shared description, not a copy. Any change a caller makes to it through
     * its setters affects every later user of this class's metadata.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
