/*
 * Defines a set of 203 string values as a type-safe enumeration for Apache Axis SOAP encoding of
 * the XML type classEnum. During class initialization the shared lookup table is created first,
 * then one instance is built per string constant. Each constructor call registers its instance
 * under its string, so fromValue and fromString can map text back to that single canonical object.
 * Equality is by identity, which holds because readResolve swaps any deserialized copy for the
 * registered instance. The static getSerializer, getDeserializer and getTypeDesc methods give Axis
 * the enum serializer pair and a type description carrying the XML qualified name.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Instances come from the protected constructor, which only code in this package or a subclass can
 * call, so everyday callers use the public static final fields. Implementing Serializable lets
 * instances pass through Java serialization, where readResolve keeps them canonical.
 */
public class ClassEnum implements java.io.Serializable {
    /**
     * The wire string for this instance. It is set once in the constructor and returned unchanged
     * by getValue and toString. Since _table_ is static, this is the only field of the class
     * written to a serialized stream.
     */
    private String _value_;
    /**
     * Registry keyed by wire string and shared by all instances. It must be declared and
     * initialized above the value1 to value203 fields, because static initializers run in textual
     * order and each constructor call puts into this map. If it were moved below them it would
     * still be null, and the first constructor call would throw NullPointerException. It is a raw
     * HashMap, so lookups need a cast back to ClassEnum.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected ClassEnum(String value) {
        // Assigned before the put, so the registered instance already carries its string by the
        // time fromValue can reach it.
        _value_ = value;
        // Registers this instance under its string. HashMap.put replaces any earlier entry, so if
        // a second instance were built with an existing string, fromValue would from then on
        // return the newer object, and identity equality with the older one would fail.
        _table_.put(_value_,this);
    }

    /**
     * Compile-time constant strings, each paired with the instance of the same number suffix; for
     * example _value188 is "SQL" and backs value188. Because they are constant variables, code
     * that reads them gets the text inlined at compile time and does not trigger this class's
     * initialization, so such callers must be recompiled if a string here changes. The suffix is
     * only a position; lookups go by the string alone.
     */
    public static final String _value1 = "account";
    public static final String _value2 = "adaptiveAnalyticsService";
    public static final String _value3 = "adminFolder";
    public static final String _value4 = "agentDefinition";
    public static final String _value5 = "agentDefinitionView";
    public static final String _value6 = "agentOutputHotList";
    public static final String _value7 = "agentService";
    public static final String _value8 = "agentState";
    public static final String _value9 = "agentTaskDefinition";
    public static final String _value10 = "agentTaskState";
    public static final String _value11 = "aliasRoot";
    public static final String _value12 = "analysis";
    public static final String _value13 = "annotation";
    public static final String _value14 = "annotationFolder";
    public static final String _value15 = "annotationService";
    public static final String _value16 = "archiveLocation";
    public static final String _value17 = "baseModule";
    public static final String _value18 = "batchReportService";
    public static final String _value19 = "cacheOutput";
    public static final String _value20 = "capability";
    public static final String _value21 = "catalog";
    public static final String _value22 = "catalogFolder";
    public static final String _value23 = "configuration";
    public static final String _value24 = "configurationFolder";
    public static final String _value25 = "contact";
    public static final String _value26 = "content";
    public static final String _value27 = "contentManagerCacheService";
    public static final String _value28 = "contentManagerService";
    public static final String _value29 = "contentTask";
    public static final String _value30 = "cosConnection";
    public static final String _value31 = "cosLocation";
    public static final String _value32 = "credential";
    public static final String _value33 = "customization";
    public static final String _value34 = "dashboard";
    public static final String _value35 = "exploration";
    public static final String _value36 = "dataAdvisorService";
    public static final String _value37 = "dataIntegrationService";
    public static final String _value38 = "dataMovementService";
    public static final String _value39 = "dataMovementTask";
    public static final String _value40 = "dataMovementTaskAlias";
    public static final String _value41 = "dataSet2";
    public static final String _value42 = "dataSet";
    public static final String _value43 = "dataSetFolder";
    public static final String _value44 = "dataSource";
    public static final String _value45 = "dataSourceConnection";
    public static final String _value46 = "dataSourceCredential";
    public static final String _value47 = "dataSourceNameBinding";
    public static final String _value48 = "dataSourceSchema";
    public static final String _value49 = "dataSourceSignon";
    public static final String _value50 = "deliveryService";
    public static final String _value51 = "deploymentDetail";
    public static final String _value52 = "dimensionManagementService";
    public static final String _value53 = "directory";
    public static final String _value54 = "dispatcher";
    public static final String _value55 = "distributionList";
    public static final String _value56 = "document";
    public static final String _value57 = "documentContent";
    public static final String _value58 = "documentVersion";
    public static final String _value59 = "drillPath";
    public static final String _value60 = "eventManagementService";
    public static final String _value61 = "EVService";
    public static final String _value62 = "exportDeployment";
    public static final String _value63 = "favoritesFolder";
    public static final String _value64 = "folder";
    public static final String _value65 = "genericHistoryDetail";
    public static final String _value66 = "genericOptionObjectRef";
    public static final String _value67 = "genericOptionObjectRefArray";
    public static final String _value68 = "gatewayDestination";
    public static final String _value69 = "genericDocument";
    public static final String _value70 = "graphic";
    public static final String _value71 = "graphicsService";
    public static final String _value72 = "group";
    public static final String _value73 = "history";
    public static final String _value74 = "historyDetail";
    public static final String _value75 = "historyDetailAgentService";
    public static final String _value76 = "historyDetailDataMovementService";
    public static final String _value77 = "historyDetailDeploymentSummary";
    public static final String _value78 = "historyDetailMigrationService";
    public static final String _value79 = "historyDetailMoserService";
    public static final String _value80 = "historyDetailRelatedHistory";
    public static final String _value81 = "historyDetailRelatedReports";
    public static final String _value82 = "historyDetailReportService";
    public static final String _value83 = "historyDetailRequestArguments";
    public static final String _value84 = "humanTask";
    public static final String _value85 = "humanTaskService";
    public static final String _value86 = "idVizService";
    public static final String _value87 = "importDeployment";
    public static final String _value88 = "indexDataService";
    public static final String _value89 = "indexSearchService";
    public static final String _value90 = "indexUpdateService";
    public static final String _value91 = "indexUpdateTask";
    public static final String _value92 = "installedComponent";
    public static final String _value93 = "interactiveReport";
    public static final String _value94 = "jobDefinition";
    public static final String _value95 = "jobService";
    public static final String _value96 = "jobStepDefinition";
    public static final String _value97 = "jupyterNotebook";
    public static final String _value98 = "launchable";
    public static final String _value99 = "logService";
    public static final String _value100 = "memo";
    public static final String _value101 = "metadataService";
    public static final String _value102 = "metricsDataSourceETLTask";
    public static final String _value103 = "metricsExportTask";
    public static final String _value104 = "metricsFileImportTask";
    public static final String _value105 = "metricsMaintenanceTask";
    public static final String _value106 = "metricsManagerService";
    public static final String _value107 = "migrationService";
    public static final String _value108 = "migrationTask";
    public static final String _value109 = "mobileService";
    public static final String _value110 = "model";
    public static final String _value111 = "modelView";
    public static final String _value112 = "module";
    public static final String _value113 = "monitorService";
    public static final String _value114 = "mruFolder";
    public static final String _value115 = "namespace";
    public static final String _value116 = "namespaceFolder";
    public static final String _value117 = "nil";
    public static final String _value118 = "output";
    public static final String _value119 = "package";
    public static final String _value120 = "packageConfiguration";
    public static final String _value121 = "page";
    public static final String _value122 = "pageDefinition";
    public static final String _value123 = "pagelet";
    public static final String _value124 = "pageletFolder";
    public static final String _value125 = "pageletInstance";
    public static final String _value126 = "periodical";
    public static final String _value127 = "personalization";
    public static final String _value128 = "personalizationFolder";
    public static final String _value129 = "pinboard";
    public static final String _value130 = "planningAdministrationConsoleService";
    public static final String _value131 = "planningApplication";
    public static final String _value132 = "planningDataService";
    public static final String _value133 = "planningEList";
    public static final String _value134 = "planningMacroTask";
    public static final String _value135 = "planningRuntimeService";
    public static final String _value136 = "planningTask";
    public static final String _value137 = "planningTaskService";
    public static final String _value138 = "portal";
    public static final String _value139 = "portalPackage";
    public static final String _value140 = "portalSkin";
    public static final String _value141 = "portalSkinFolder";
    public static final String _value142 = "portlet";
    public static final String _value143 = "portletFolder";
    public static final String _value144 = "portletInstance";
    public static final String _value145 = "portletProducer";
    public static final String _value146 = "powerPlay8Report";
    public static final String _value147 = "powerPlay8ReportView";
    public static final String _value148 = "powerPlayCube";
    public static final String _value149 = "powerPlayReport";
    public static final String _value150 = "powerPlayService";
    public static final String _value151 = "presentationService";
    public static final String _value152 = "printer";
    public static final String _value153 = "productCapability";
    public static final String _value154 = "query";
    public static final String _value155 = "queryService";
    public static final String _value156 = "queryServiceTask";
    public static final String _value157 = "relationalMetadataService";
    public static final String _value158 = "report";
    public static final String _value159 = "reportCache";
    public static final String _value160 = "reportDataService";
    public static final String _value161 = "reportDataServiceAgentDefinition";
    public static final String _value162 = "reportMetadata";
    public static final String _value163 = "reportService";
    public static final String _value164 = "reportTemplate";
    public static final String _value165 = "reportVersion";
    public static final String _value166 = "reportView";
    public static final String _value167 = "repositoryService";
    public static final String _value168 = "resource";
    public static final String _value169 = "resourceFolder";
    public static final String _value170 = "restBridgeService";
    public static final String _value171 = "rolapDataSource";
    public static final String _value172 = "rolapVirtualDataSource";
    public static final String _value173 = "role";
    public static final String _value174 = "root";
    public static final String _value175 = "runTimeState";
    public static final String _value176 = "saCAMService";
    public static final String _value177 = "schedule";
    public static final String _value178 = "secureGateway";
    public static final String _value179 = "secureKey";
    public static final String _value180 = "securedFeature";
    public static final String _value181 = "securedFunction";
    public static final String _value182 = "session";
    public static final String _value183 = "shortcut";
    public static final String _value184 = "shortcutAgentRSSTask";
    public static final String _value185 = "shortcutRSSTask";
    public static final String _value186 = "smartsModule";
    public static final String _value187 = "socialMediaProject";
    public static final String _value188 = "SQL";
    public static final String _value189 = "storedProcedureTask";
    public static final String _value190 = "subscriptionFolder";
    public static final String _value191 = "systemMetricThresholds";
    public static final String _value192 = "systemService";
    public static final String _value193 = "tenant";
    public static final String _value194 = "tenants";
    public static final String _value195 = "transientStateFolder";
    public static final String _value196 = "uiProfile";
    public static final String _value197 = "uiProfileFolder";
    public static final String _value198 = "uploadedFile";
    public static final String _value199 = "URL";
    public static final String _value200 = "userInterfaceProfile";
    public static final String _value201 = "urlRSSTask";
    public static final String _value202 = "visualization";
    public static final String _value203 = "webServiceTask";
    /**
     * Canonical instances, created in this order during class initialization, each adding itself
     * to _table_ as it is built; value1 wraps "account" and value203 wraps "webServiceTask". A
     * call from outside to any static method here first waits for class initialization to finish,
     * so all 203 entries are registered before such a lookup runs.
     */
    public static final ClassEnum value1 = new ClassEnum(_value1);
    public static final ClassEnum value2 = new ClassEnum(_value2);
    public static final ClassEnum value3 = new ClassEnum(_value3);
    public static final ClassEnum value4 = new ClassEnum(_value4);
    public static final ClassEnum value5 = new ClassEnum(_value5);
    public static final ClassEnum value6 = new ClassEnum(_value6);
    public static final ClassEnum value7 = new ClassEnum(_value7);
    public static final ClassEnum value8 = new ClassEnum(_value8);
    public static final ClassEnum value9 = new ClassEnum(_value9);
    public static final ClassEnum value10 = new ClassEnum(_value10);
    public static final ClassEnum value11 = new ClassEnum(_value11);
    public static final ClassEnum value12 = new ClassEnum(_value12);
    public static final ClassEnum value13 = new ClassEnum(_value13);
    public static final ClassEnum value14 = new ClassEnum(_value14);
    public static final ClassEnum value15 = new ClassEnum(_value15);
    public static final ClassEnum value16 = new ClassEnum(_value16);
    public static final ClassEnum value17 = new ClassEnum(_value17);
    public static final ClassEnum value18 = new ClassEnum(_value18);
    public static final ClassEnum value19 = new ClassEnum(_value19);
    public static final ClassEnum value20 = new ClassEnum(_value20);
    public static final ClassEnum value21 = new ClassEnum(_value21);
    public static final ClassEnum value22 = new ClassEnum(_value22);
    public static final ClassEnum value23 = new ClassEnum(_value23);
    public static final ClassEnum value24 = new ClassEnum(_value24);
    public static final ClassEnum value25 = new ClassEnum(_value25);
    public static final ClassEnum value26 = new ClassEnum(_value26);
    public static final ClassEnum value27 = new ClassEnum(_value27);
    public static final ClassEnum value28 = new ClassEnum(_value28);
    public static final ClassEnum value29 = new ClassEnum(_value29);
    public static final ClassEnum value30 = new ClassEnum(_value30);
    public static final ClassEnum value31 = new ClassEnum(_value31);
    public static final ClassEnum value32 = new ClassEnum(_value32);
    public static final ClassEnum value33 = new ClassEnum(_value33);
    public static final ClassEnum value34 = new ClassEnum(_value34);
    public static final ClassEnum value35 = new ClassEnum(_value35);
    public static final ClassEnum value36 = new ClassEnum(_value36);
    public static final ClassEnum value37 = new ClassEnum(_value37);
    public static final ClassEnum value38 = new ClassEnum(_value38);
    public static final ClassEnum value39 = new ClassEnum(_value39);
    public static final ClassEnum value40 = new ClassEnum(_value40);
    public static final ClassEnum value41 = new ClassEnum(_value41);
    public static final ClassEnum value42 = new ClassEnum(_value42);
    public static final ClassEnum value43 = new ClassEnum(_value43);
    public static final ClassEnum value44 = new ClassEnum(_value44);
    public static final ClassEnum value45 = new ClassEnum(_value45);
    public static final ClassEnum value46 = new ClassEnum(_value46);
    public static final ClassEnum value47 = new ClassEnum(_value47);
    public static final ClassEnum value48 = new ClassEnum(_value48);
    public static final ClassEnum value49 = new ClassEnum(_value49);
    public static final ClassEnum value50 = new ClassEnum(_value50);
    public static final ClassEnum value51 = new ClassEnum(_value51);
    public static final ClassEnum value52 = new ClassEnum(_value52);
    public static final ClassEnum value53 = new ClassEnum(_value53);
    public static final ClassEnum value54 = new ClassEnum(_value54);
    public static final ClassEnum value55 = new ClassEnum(_value55);
    public static final ClassEnum value56 = new ClassEnum(_value56);
    public static final ClassEnum value57 = new ClassEnum(_value57);
    public static final ClassEnum value58 = new ClassEnum(_value58);
    public static final ClassEnum value59 = new ClassEnum(_value59);
    public static final ClassEnum value60 = new ClassEnum(_value60);
    public static final ClassEnum value61 = new ClassEnum(_value61);
    public static final ClassEnum value62 = new ClassEnum(_value62);
    public static final ClassEnum value63 = new ClassEnum(_value63);
    public static final ClassEnum value64 = new ClassEnum(_value64);
    public static final ClassEnum value65 = new ClassEnum(_value65);
    public static final ClassEnum value66 = new ClassEnum(_value66);
    public static final ClassEnum value67 = new ClassEnum(_value67);
    public static final ClassEnum value68 = new ClassEnum(_value68);
    public static final ClassEnum value69 = new ClassEnum(_value69);
    public static final ClassEnum value70 = new ClassEnum(_value70);
    public static final ClassEnum value71 = new ClassEnum(_value71);
    public static final ClassEnum value72 = new ClassEnum(_value72);
    public static final ClassEnum value73 = new ClassEnum(_value73);
    public static final ClassEnum value74 = new ClassEnum(_value74);
    public static final ClassEnum value75 = new ClassEnum(_value75);
    public static final ClassEnum value76 = new ClassEnum(_value76);
    public static final ClassEnum value77 = new ClassEnum(_value77);
    public static final ClassEnum value78 = new ClassEnum(_value78);
    public static final ClassEnum value79 = new ClassEnum(_value79);
    public static final ClassEnum value80 = new ClassEnum(_value80);
    public static final ClassEnum value81 = new ClassEnum(_value81);
    public static final ClassEnum value82 = new ClassEnum(_value82);
    public static final ClassEnum value83 = new ClassEnum(_value83);
    public static final ClassEnum value84 = new ClassEnum(_value84);
    public static final ClassEnum value85 = new ClassEnum(_value85);
    public static final ClassEnum value86 = new ClassEnum(_value86);
    public static final ClassEnum value87 = new ClassEnum(_value87);
    public static final ClassEnum value88 = new ClassEnum(_value88);
    public static final ClassEnum value89 = new ClassEnum(_value89);
    public static final ClassEnum value90 = new ClassEnum(_value90);
    public static final ClassEnum value91 = new ClassEnum(_value91);
    public static final ClassEnum value92 = new ClassEnum(_value92);
    public static final ClassEnum value93 = new ClassEnum(_value93);
    public static final ClassEnum value94 = new ClassEnum(_value94);
    public static final ClassEnum value95 = new ClassEnum(_value95);
    public static final ClassEnum value96 = new ClassEnum(_value96);
    public static final ClassEnum value97 = new ClassEnum(_value97);
    public static final ClassEnum value98 = new ClassEnum(_value98);
    public static final ClassEnum value99 = new ClassEnum(_value99);
    public static final ClassEnum value100 = new ClassEnum(_value100);
    public static final ClassEnum value101 = new ClassEnum(_value101);
    public static final ClassEnum value102 = new ClassEnum(_value102);
    public static final ClassEnum value103 = new ClassEnum(_value103);
    public static final ClassEnum value104 = new ClassEnum(_value104);
    public static final ClassEnum value105 = new ClassEnum(_value105);
    public static final ClassEnum value106 = new ClassEnum(_value106);
    public static final ClassEnum value107 = new ClassEnum(_value107);
    public static final ClassEnum value108 = new ClassEnum(_value108);
    public static final ClassEnum value109 = new ClassEnum(_value109);
    public static final ClassEnum value110 = new ClassEnum(_value110);
    public static final ClassEnum value111 = new ClassEnum(_value111);
    public static final ClassEnum value112 = new ClassEnum(_value112);
    public static final ClassEnum value113 = new ClassEnum(_value113);
    public static final ClassEnum value114 = new ClassEnum(_value114);
    public static final ClassEnum value115 = new ClassEnum(_value115);
    public static final ClassEnum value116 = new ClassEnum(_value116);
    public static final ClassEnum value117 = new ClassEnum(_value117);
    public static final ClassEnum value118 = new ClassEnum(_value118);
    public static final ClassEnum value119 = new ClassEnum(_value119);
    public static final ClassEnum value120 = new ClassEnum(_value120);
    public static final ClassEnum value121 = new ClassEnum(_value121);
    public static final ClassEnum value122 = new ClassEnum(_value122);
    public static final ClassEnum value123 = new ClassEnum(_value123);
    public static final ClassEnum value124 = new ClassEnum(_value124);
    public static final ClassEnum value125 = new ClassEnum(_value125);
    public static final ClassEnum value126 = new ClassEnum(_value126);
    public static final ClassEnum value127 = new ClassEnum(_value127);
    public static final ClassEnum value128 = new ClassEnum(_value128);
    public static final ClassEnum value129 = new ClassEnum(_value129);
    public static final ClassEnum value130 = new ClassEnum(_value130);
    public static final ClassEnum value131 = new ClassEnum(_value131);
    public static final ClassEnum value132 = new ClassEnum(_value132);
    public static final ClassEnum value133 = new ClassEnum(_value133);
    public static final ClassEnum value134 = new ClassEnum(_value134);
    public static final ClassEnum value135 = new ClassEnum(_value135);
    public static final ClassEnum value136 = new ClassEnum(_value136);
    public static final ClassEnum value137 = new ClassEnum(_value137);
    public static final ClassEnum value138 = new ClassEnum(_value138);
    public static final ClassEnum value139 = new ClassEnum(_value139);
    public static final ClassEnum value140 = new ClassEnum(_value140);
    public static final ClassEnum value141 = new ClassEnum(_value141);
    public static final ClassEnum value142 = new ClassEnum(_value142);
    public static final ClassEnum value143 = new ClassEnum(_value143);
    public static final ClassEnum value144 = new ClassEnum(_value144);
    public static final ClassEnum value145 = new ClassEnum(_value145);
    public static final ClassEnum value146 = new ClassEnum(_value146);
    public static final ClassEnum value147 = new ClassEnum(_value147);
    public static final ClassEnum value148 = new ClassEnum(_value148);
    public static final ClassEnum value149 = new ClassEnum(_value149);
    public static final ClassEnum value150 = new ClassEnum(_value150);
    public static final ClassEnum value151 = new ClassEnum(_value151);
    public static final ClassEnum value152 = new ClassEnum(_value152);
    public static final ClassEnum value153 = new ClassEnum(_value153);
    public static final ClassEnum value154 = new ClassEnum(_value154);
    public static final ClassEnum value155 = new ClassEnum(_value155);
    public static final ClassEnum value156 = new ClassEnum(_value156);
    public static final ClassEnum value157 = new ClassEnum(_value157);
    public static final ClassEnum value158 = new ClassEnum(_value158);
    public static final ClassEnum value159 = new ClassEnum(_value159);
    public static final ClassEnum value160 = new ClassEnum(_value160);
    public static final ClassEnum value161 = new ClassEnum(_value161);
    public static final ClassEnum value162 = new ClassEnum(_value162);
    public static final ClassEnum value163 = new ClassEnum(_value163);
    public static final ClassEnum value164 = new ClassEnum(_value164);
    public static final ClassEnum value165 = new ClassEnum(_value165);
    public static final ClassEnum value166 = new ClassEnum(_value166);
    public static final ClassEnum value167 = new ClassEnum(_value167);
    public static final ClassEnum value168 = new ClassEnum(_value168);
    public static final ClassEnum value169 = new ClassEnum(_value169);
    public static final ClassEnum value170 = new ClassEnum(_value170);
    public static final ClassEnum value171 = new ClassEnum(_value171);
    public static final ClassEnum value172 = new ClassEnum(_value172);
    public static final ClassEnum value173 = new ClassEnum(_value173);
    public static final ClassEnum value174 = new ClassEnum(_value174);
    public static final ClassEnum value175 = new ClassEnum(_value175);
    public static final ClassEnum value176 = new ClassEnum(_value176);
    public static final ClassEnum value177 = new ClassEnum(_value177);
    public static final ClassEnum value178 = new ClassEnum(_value178);
    public static final ClassEnum value179 = new ClassEnum(_value179);
    public static final ClassEnum value180 = new ClassEnum(_value180);
    public static final ClassEnum value181 = new ClassEnum(_value181);
    public static final ClassEnum value182 = new ClassEnum(_value182);
    public static final ClassEnum value183 = new ClassEnum(_value183);
    public static final ClassEnum value184 = new ClassEnum(_value184);
    public static final ClassEnum value185 = new ClassEnum(_value185);
    public static final ClassEnum value186 = new ClassEnum(_value186);
    public static final ClassEnum value187 = new ClassEnum(_value187);
    public static final ClassEnum value188 = new ClassEnum(_value188);
    public static final ClassEnum value189 = new ClassEnum(_value189);
    public static final ClassEnum value190 = new ClassEnum(_value190);
    public static final ClassEnum value191 = new ClassEnum(_value191);
    public static final ClassEnum value192 = new ClassEnum(_value192);
    public static final ClassEnum value193 = new ClassEnum(_value193);
    public static final ClassEnum value194 = new ClassEnum(_value194);
    public static final ClassEnum value195 = new ClassEnum(_value195);
    public static final ClassEnum value196 = new ClassEnum(_value196);
    public static final ClassEnum value197 = new ClassEnum(_value197);
    public static final ClassEnum value198 = new ClassEnum(_value198);
    public static final ClassEnum value199 = new ClassEnum(_value199);
    public static final ClassEnum value200 = new ClassEnum(_value200);
    public static final ClassEnum value201 = new ClassEnum(_value201);
    public static final ClassEnum value202 = new ClassEnum(_value202);
    public static final ClassEnum value203 = new ClassEnum(_value203);

    /**
     * Returns the wire string the instance was built with, the same text toString gives;
     * value188.getValue() returns "SQL".
     */
    public String getValue() { return _value_;}
    /**
     * Maps a wire string to its canonical instance with a single HashMap lookup, so matching is
     * exact and case-sensitive: "SQL" yields value188, while "sql" or "Sql" finds no entry. The
     * result is the very object held in the public field, which is what lets callers compare it
     * with == or equals.
     */
    public static ClassEnum fromValue(String value)
          throws IllegalArgumentException {
        // The raw map returns Object. The cast cannot fail, because the private table is written
        // only by the constructor and it always stores this, a ClassEnum.
        ClassEnum enumeration = (ClassEnum)
            _table_.get(value);
        // A string with no entry becomes an IllegalArgumentException with no message, so the
        // method never returns null. This includes null, as long as no instance was ever
        // constructed with a null value.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    /**
     * Same lookup under a second name: it delegates straight to fromValue, so it accepts exactly
     * the same strings and throws the same exception for unknown ones.
     */
    public static ClassEnum fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity comparison. It works for this class because each string maps to one registered
     * object, and deserialization is routed through readResolve back to that object. Two instances
     * built separately with the same string would not be equal.
     */
    public boolean equals(Object obj) {return (obj == this);}
    /**
     * Hashes the wire string, so value188.hashCode() equals "SQL".hashCode(). This stays
     * consistent with equals because equal references always share one string, and unlike the
     * identity hash the result is the same across JVM runs.
     */
    public int hashCode() { return toString().hashCode();}
    /**
     * Returns the raw wire string with no decoration. String concatenation of an instance
     * therefore yields exactly the text fromValue accepts, and hashCode is derived from it.
     */
    public String toString() { return _value_;}
    /**
     * Serialization hook. After default deserialization restores _value_ into a fresh object, this
     * replaces that object with the one registered in _table_, so a deserialized value188 is == to
     * ClassEnum.value188. A stream holding an unregistered string makes fromValue throw
     * IllegalArgumentException, which escapes deserialization as an unchecked exception rather
     * than an ObjectStreamException.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * Static factory returning a new EnumSerializer on each call, bound to the given Java class
     * and XML qualified name. mechType is accepted but not read, so the same serializer kind comes
     * back for any mechanism.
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
     * Counterpart of getSerializer: it builds a new EnumDeserializer for the given class and XML
     * type on every call and again ignores mechType. _javaType and _xmlType are forwarded without
     * checks, so pairing them correctly is up to the caller.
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
        new org.apache.axis.description.TypeDesc(ClassEnum.class);

    static {
        // Runs once during class initialization, after all value fields above have been created,
        // since static initializers execute in textual order. It needs typeDesc to be assigned
        // already, which holds because that declaration sits just above this block. It tags the
        // description with the qualified name classEnum in the schema namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "classEnum"));
    }
    /**
     * Returns the single shared TypeDesc rather than a copy, so any change a caller makes to it is
     * seen by every later caller. The XML type is already set when this returns, because the
     * static block finishes before an outside call to a static method can proceed.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
