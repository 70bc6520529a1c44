/*
 * Registers every class in three fixed lists on an Axis client Call, pairing each Java class with
 * the XML type name that the class's own type metadata declares. register walks the bean list,
 * then the enumeration list, then the simple-content list. It attaches the matching Axis
 * serializer and deserializer factory pair to each entry. The XML names are read at registration
 * time through xmlType, so the lists hold only classes and the names come from the QNames set in
 * each class's static block. register has to run on a Call before that Call writes or reads any of
 * these types.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Registers the bus types on an Axis call, so that the call writes and reads them: beans with the
 * bean serializers, enumerations with the enum serializers, simple-content types with the simple
 * serializers.
 */
public final class BusTypeMappings {

    /**
     * Private and empty, so the class is used only through its static members and is never
     * instantiated.
     */
    private BusTypeMappings() {
    }

    /**
     * Classes handled as beans, each written and read element by element from its type metadata;
     * CAF, CAM and CAMPassport are examples, and their static blocks list their fields.
     */
    private static final java.lang.Class[] BEANS = {
        Account.class,
        AddOptions.class,
        AncestorInfo.class,
        AncestorInfoArrayProp.class,
        AnyTypeMIMEProp.class,
        AnyTypeProp.class,
        AnyURIProp.class,
        AsynchDetailMIMEAttachment.class,
        AsynchDetailMessages.class,
        AsynchDetailROLAPDataSourceState.class,
        AsynchDetailReportOutput.class,
        AsynchDetailReportStatus.class,
        AsynchDetailUnstructuredData.class,
        AsynchOptionInt.class,
        AsynchReply.class,
        AsynchRequest.class,
        AuditLevelEnumProp.class,
        Base64BinaryMIMEProp.class,
        BaseClassArrayProp.class,
        BaseROLAPDataSource.class,
        BaseReportActionEnumProp.class,
        BiBusHeader.class,
        BooleanProp.class,
        BoundRangeParmValueItem.class,
        CAF.class,
        CAM.class,
        CAMPassport.class,
        CAMSettings.class,
        ClassEnumProp.class,
        ConversationContext.class,
        CookieVar.class,
        Credential.class,
        DataSourceCommandBlockProp.class,
        DataSourceConnection.class,
        DataSourceCredential.class,
        DataSourceSignon.class,
        DateTimeProp.class,
        DeleteOptions.class,
        DeploymentReferenceArrayProp.class,
        DispatcherTransportVar.class,
        Dispatcher_Type.class,
        EnvironmentVar.class,
        EventManagementService_Type.class,
        Exploration.class,
        FaultDetail.class,
        FaultDetailMessage.class,
        FormFieldVar.class,
        GenericOptionAnyURI.class,
        GenericOptionBoolean.class,
        GenericOptionXMLEncodedXML.class,
        GovernorArrayProp.class,
        Group.class,
        GuidProp.class,
        HdrSession.class,
        HierarchicalParmValueItem.class,
        HistoryDetail.class,
        IntProp.class,
        InteractiveReport.class,
        LanguageProp.class,
        Model.class,
        ModelView.class,
        MonitorOptionGUID.class,
        MultilingualStringProp.class,
        MultilingualToken.class,
        MultilingualTokenProp.class,
        Namespace.class,
        NavigationPathArrayProp.class,
        Nil.class,
        NmtokenArrayProp.class,
        NmtokenProp.class,
        NonNegativeIntegerProp.class,
        OptionArrayProp.class,
        ParameterValue.class,
        ParameterValueArrayProp.class,
        Permission.class,
        Policy.class,
        PolicyArrayProp.class,
        PositiveIntegerProp.class,
        QueryCacheResult.class,
        QueryOptions.class,
        RefProp.class,
        ReportServiceQueryOptionBoolean.class,
        ReportServiceQueryOptionSpecificationFormat.class,
        RetentionRuleArrayProp.class,
        Role.class,
        RoutingInfo.class,
        RunOptionBoolean.class,
        RunOptionString.class,
        RunningStateEnumProp.class,
        SaCAMService_Type.class,
        SchemaInfo.class,
        SecuredFeature.class,
        SecuredFunction.class,
        Session.class,
        SetCookieVar.class,
        SeverityEnumProp.class,
        SimpleParmValueItem.class,
        SmartsModule.class,
        Sort.class,
        StringArrayProp.class,
        StringProp.class,
        TokenProp.class,
        Tracking.class,
        UnboundedEndRangeParmValueItem.class,
        UnboundedStartRangeParmValueItem.class,
        UpdateOptions.class,
        UploadedFile.class,
        UserCapabilityCache.class,
        UserCapabilityEnumArrayProp.class,
        UserCapabilityEnumProp.class,
        UserPreferenceVar.class,
        _package.class
    };

    /**
     * Classes handled by the enum serializer pair instead of the bean pair.
     */
    private static final java.lang.Class[] ENUMS = {
        AccessEnum.class,
        AsynchDetailReportStatusEnum.class,
        AsynchOptionEnum.class,
        AsynchReplyStatusEnum.class,
        ClassEnum.class,
        EncodingEnum.class,
        FormatEnum.class,
        InstalledComponentEnum.class,
        MonitorOptionEnum.class,
        OrderEnum.class,
        ParameterCapabilityEnum.class,
        PropEnum.class,
        ReportServiceQueryOptionEnum.class,
        RunOptionEnum.class,
        SeverityEnum.class,
        SpecificationFormatEnum.class,
        UpdateActionEnum.class,
        UserCapabilityEnum.class
    };

    /**
     * Classes handled by the simple serializer pair, for types with simple content rather than
     * child elements.
     */
    private static final java.lang.Class[] SIMPLE = {
        DataSourceCommandBlock.class,
        Guid.class,
        SearchPathMultipleObject.class,
        SearchPathSingleObject.class,
        XmlEncodedXML.class
    };

    /**
     * Reads the XML type from the class's TypeDesc, which Axis obtains through the class's static
     * getTypeDesc; for CAF this is the QName with local part CAF in the bus namespace, set in
     * CAF's static block.
     */
    private static javax.xml.namespace.QName xmlType(java.lang.Class cls) {
        return org.apache.axis.description.TypeDesc.getTypeDescForClass(cls).getXmlType();
    }

    public static void register(org.apache.axis.client.Call call) {
        for (java.lang.Class cls : BEANS) {
            // The final false tells Axis not to replace a mapping already registered for the same
            // class and XML type, so a second call to register on the same Call leaves the first
            // registrations in place.
            call.registerTypeMapping(cls, xmlType(cls),
                    org.apache.axis.encoding.ser.BeanSerializerFactory.class,
                    org.apache.axis.encoding.ser.BeanDeserializerFactory.class, false);
        }
        // Enumerations go through the same call with the enum factory pair; if a class appeared in
        // two lists, the first loop to reach it would win, because later registrations of that
        // pair are skipped.
        for (java.lang.Class cls : ENUMS) {
            call.registerTypeMapping(cls, xmlType(cls),
                    org.apache.axis.encoding.ser.EnumSerializerFactory.class,
                    org.apache.axis.encoding.ser.EnumDeserializerFactory.class, false);
        }
        // Simple-content classes come last, with the simple factory pair.
        for (java.lang.Class cls : SIMPLE) {
            call.registerTypeMapping(cls, xmlType(cls),
                    org.apache.axis.encoding.ser.SimpleSerializerFactory.class,
                    org.apache.axis.encoding.ser.SimpleDeserializerFactory.class, false);
        }
    }
}
