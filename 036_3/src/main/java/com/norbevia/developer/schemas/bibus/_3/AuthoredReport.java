/*
 * Abstract bean that adds 36 property wrappers for reports to the fields its UiClass parent
 * carries. Subclasses supply the concrete type. The full constructor passes the first 29 arguments
 * to the parent and stores the rest in this class's fields. equals and hashCode first use the
 * parent's result and then fold in each added field null-safely, in declaration order. The static
 * typeDesc lists every added field as an optional, nillable element with its XML type, for the
 * Axis bean serializer and deserializer the factory methods build.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The authoredReport type of the bus schema, a kind of uiClass.
 */
public abstract class AuthoredReport  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * BooleanProp written as the element allowNotification; like every field declared here it may
     * be null, which equals matches only with another null and hashCode skips.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp allowNotification;

    /**
     * Another BooleanProp, set on its own; nothing in this class links it to allowNotification.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp allowSubscription;

    /**
     * One of six BaseClassArrayProp fields, with executionPageDefinition, notificationList,
     * metadataModel, metadataModelPackage and module; because they share a type, the compiler
     * cannot catch two of them being swapped in the constructor.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact;

    /**
     * StringProp; this class performs no format check on what it wraps.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp contactEMail;

    /**
     * NmtokenArrayProp, the only field of that type, mapped to nmtokenArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp defaultOutputFormat;

    /**
     * The only BaseReportActionEnumProp field, mapped to the baseReportActionEnumProp XML type.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseReportActionEnumProp defaultPortalAction;

    /**
     * NmtokenProp, sharing its type with executionPageOrientation, so only argument position
     * separates the two in the constructor.
     */
    private com.norbevia.developer.schemas.bibus._3.NmtokenProp executionFormat;

    /**
     * LanguageProp, the only field of that type, mapped to languageProp.
     */
    private com.norbevia.developer.schemas.bibus._3.LanguageProp executionLocale;

    /**
     * BaseClassArrayProp like contact, with the same swap risk in the constructor.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp executionPageDefinition;

    /**
     * NmtokenProp like executionFormat.
     */
    private com.norbevia.developer.schemas.bibus._3.NmtokenProp executionPageOrientation;

    /**
     * BooleanProp; a null field and a set wrapper never compare equal, whatever the wrapper holds.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp executionPrompt;

    /**
     * BaseClassArrayProp; kept separately from notificationListIsEmpty.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp notificationList;

    /**
     * BooleanProp stored independently of notificationList; neither setter updates the other.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp notificationListIsEmpty;

    /**
     * OptionArrayProp, the only field of that type, mapped to optionArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.OptionArrayProp options;

    /**
     * AnyTypeProp, sharing its type with specification.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp ownerPassport;

    /**
     * StringProp, one of seven StringProp fields, with contactEMail, routingServerGroup,
     * routingServerGroupEdition, serverGroup, defaultTriggerDescription and triggerName.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp packageBase;

    /**
     * ParameterValueArrayProp, mapped to parameterValueArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters;

    /**
     * RetentionRuleArrayProp, mapped to retentionRuleArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions;

    /**
     * StringProp, independent of serverGroup and routingServerGroupEdition; each is set and
     * compared on its own.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup;

    /**
     * StringProp, separate from routingServerGroup.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroupEdition;

    /**
     * BooleanProp, independent of runWithOwnerCapabilities.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp runAsOwner;

    /**
     * StringProp, separate from routingServerGroup.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp serverGroup;

    /**
     * BooleanProp, mapped to booleanProp like the other seven BooleanProp fields.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp canBurst;

    /**
     * Single StringProp, whereas triggerDescription uses MultilingualStringProp; the two are
     * stored and compared separately.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp defaultTriggerDescription;

    /**
     * StringArrayProp, sharing its type with references.
     */
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences;

    /**
     * BaseClassArrayProp like contact.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModel;

    /**
     * BaseClassArrayProp, separate from metadataModel.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModelPackage;

    /**
     * NavigationPathArrayProp, the only field of that type, mapped to navigationPathArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.NavigationPathArrayProp paths;

    /**
     * BaseClassArrayProp like contact.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp module;

    /**
     * AnyURIProp, the same wrapper type as the iconURI argument handed to the parent.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyURIProp queryMode;

    /**
     * StringArrayProp like externalReferences.
     */
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp references;

    /**
     * BooleanProp.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp runInAdvancedViewer;

    /**
     * BooleanProp, separate from runAsOwner.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp runWithOwnerCapabilities;

    /**
     * AnyTypeProp like ownerPassport.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification;

    /**
     * MultilingualStringProp, the only added field of that type, mapped to multilingualStringProp.
     */
    private com.norbevia.developer.schemas.bibus._3.MultilingualStringProp triggerDescription;

    /**
     * StringProp, the last field in declaration, equals, hashCode and typeDesc order.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp triggerName;

    /**
     * Leaves all 36 added fields null and runs the parent's no-argument constructor implicitly;
     * deserialization of a concrete subclass relies on such constructors.
     */
    public AuthoredReport() {
    }

    /**
     * Takes 65 arguments by position; the first 29 go to the parent unchanged and the last 36 set
     * this class's fields in declaration order. Many share a wrapper type, eight BooleanProp and
     * seven StringProp among them, so a misordered call still compiles and silently stores values
     * in the wrong fields.
     */
    public AuthoredReport(
           com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp ancestors,
           com.norbevia.developer.schemas.bibus._3.DateTimeProp creationTime,
           com.norbevia.developer.schemas.bibus._3.TokenProp defaultName,
           com.norbevia.developer.schemas.bibus._3.BooleanProp disabled,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp extensions,
           com.norbevia.developer.schemas.bibus._3.BooleanProp hasChildren,
           com.norbevia.developer.schemas.bibus._3.DateTimeProp modificationTime,
           com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp name,
           com.norbevia.developer.schemas.bibus._3.ClassEnumProp objectClass,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp owner,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp parent,
           com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp permissions,
           com.norbevia.developer.schemas.bibus._3.PolicyArrayProp policies,
           com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp position,
           com.norbevia.developer.schemas.bibus._3.StringProp searchPath,
           com.norbevia.developer.schemas.bibus._3.StringProp searchPathForURL,
           com.norbevia.developer.schemas.bibus._3.GuidProp storeID,
           com.norbevia.developer.schemas.bibus._3.StringProp tenantID,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp usage,
           com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp version,
           com.norbevia.developer.schemas.bibus._3.StringProp defaultDescription,
           com.norbevia.developer.schemas.bibus._3.StringProp defaultScreenTip,
           com.norbevia.developer.schemas.bibus._3.MultilingualStringProp description,
           com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp displaySequence,
           com.norbevia.developer.schemas.bibus._3.BooleanProp hidden,
           com.norbevia.developer.schemas.bibus._3.AnyURIProp iconURI,
           com.norbevia.developer.schemas.bibus._3.MultilingualStringProp screenTip,
           com.norbevia.developer.schemas.bibus._3.BooleanProp shown,
           com.norbevia.developer.schemas.bibus._3.BooleanProp viewed,
           com.norbevia.developer.schemas.bibus._3.BooleanProp allowNotification,
           com.norbevia.developer.schemas.bibus._3.BooleanProp allowSubscription,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact,
           com.norbevia.developer.schemas.bibus._3.StringProp contactEMail,
           com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp defaultOutputFormat,
           com.norbevia.developer.schemas.bibus._3.BaseReportActionEnumProp defaultPortalAction,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp executionFormat,
           com.norbevia.developer.schemas.bibus._3.LanguageProp executionLocale,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp executionPageDefinition,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp executionPageOrientation,
           com.norbevia.developer.schemas.bibus._3.BooleanProp executionPrompt,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp notificationList,
           com.norbevia.developer.schemas.bibus._3.BooleanProp notificationListIsEmpty,
           com.norbevia.developer.schemas.bibus._3.OptionArrayProp options,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp ownerPassport,
           com.norbevia.developer.schemas.bibus._3.StringProp packageBase,
           com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters,
           com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions,
           com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup,
           com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroupEdition,
           com.norbevia.developer.schemas.bibus._3.BooleanProp runAsOwner,
           com.norbevia.developer.schemas.bibus._3.StringProp serverGroup,
           com.norbevia.developer.schemas.bibus._3.BooleanProp canBurst,
           com.norbevia.developer.schemas.bibus._3.StringProp defaultTriggerDescription,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModel,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModelPackage,
           com.norbevia.developer.schemas.bibus._3.NavigationPathArrayProp paths,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp module,
           com.norbevia.developer.schemas.bibus._3.AnyURIProp queryMode,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp references,
           com.norbevia.developer.schemas.bibus._3.BooleanProp runInAdvancedViewer,
           com.norbevia.developer.schemas.bibus._3.BooleanProp runWithOwnerCapabilities,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification,
           com.norbevia.developer.schemas.bibus._3.MultilingualStringProp triggerDescription,
           com.norbevia.developer.schemas.bibus._3.StringProp triggerName) {
        // Java requires the parent constructor first, so the inherited fields are set before any
        // field below.
        super(
            ancestors,
            creationTime,
            defaultName,
            disabled,
            extensions,
            hasChildren,
            modificationTime,
            name,
            objectClass,
            owner,
            parent,
            permissions,
            policies,
            position,
            searchPath,
            searchPathForURL,
            storeID,
            tenantID,
            usage,
            version,
            defaultDescription,
            defaultScreenTip,
            description,
            displaySequence,
            hidden,
            iconURI,
            screenTip,
            shown,
            viewed);
        // Each argument is stored as given, including null, with no copy or check.
        this.allowNotification = allowNotification;
        this.allowSubscription = allowSubscription;
        this.contact = contact;
        this.contactEMail = contactEMail;
        this.defaultOutputFormat = defaultOutputFormat;
        this.defaultPortalAction = defaultPortalAction;
        this.executionFormat = executionFormat;
        this.executionLocale = executionLocale;
        this.executionPageDefinition = executionPageDefinition;
        this.executionPageOrientation = executionPageOrientation;
        this.executionPrompt = executionPrompt;
        this.notificationList = notificationList;
        this.notificationListIsEmpty = notificationListIsEmpty;
        this.options = options;
        this.ownerPassport = ownerPassport;
        this.packageBase = packageBase;
        this.parameters = parameters;
        this.retentions = retentions;
        this.routingServerGroup = routingServerGroup;
        this.routingServerGroupEdition = routingServerGroupEdition;
        this.runAsOwner = runAsOwner;
        this.serverGroup = serverGroup;
        this.canBurst = canBurst;
        this.defaultTriggerDescription = defaultTriggerDescription;
        this.externalReferences = externalReferences;
        this.metadataModel = metadataModel;
        this.metadataModelPackage = metadataModelPackage;
        this.paths = paths;
        this.module = module;
        this.queryMode = queryMode;
        this.references = references;
        this.runInAdvancedViewer = runInAdvancedViewer;
        this.runWithOwnerCapabilities = runWithOwnerCapabilities;
        this.specification = specification;
        this.triggerDescription = triggerDescription;
        this.triggerName = triggerName;
    }


    /**
     * Gets the allowNotification value for this AuthoredReport.
     *
     * @return allowNotification
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getAllowNotification() {
        return allowNotification;
    }


    /**
     * Sets the allowNotification value for this AuthoredReport.
     *
     * @param allowNotification
     */
    public void setAllowNotification(com.norbevia.developer.schemas.bibus._3.BooleanProp allowNotification) {
        // Stores the reference itself, as every setter here does, so later changes to the passed
        // object show through this bean's equals and hashCode.
        this.allowNotification = allowNotification;
    }


    /**
     * Gets the allowSubscription value for this AuthoredReport.
     *
     * @return allowSubscription
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getAllowSubscription() {
        return allowSubscription;
    }


    /**
     * Sets the allowSubscription value for this AuthoredReport.
     *
     * @param allowSubscription
     */
    public void setAllowSubscription(com.norbevia.developer.schemas.bibus._3.BooleanProp allowSubscription) {
        this.allowSubscription = allowSubscription;
    }


    /**
     * Gets the contact value for this AuthoredReport.
     *
     * @return contact
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getContact() {
        return contact;
    }


    /**
     * Sets the contact value for this AuthoredReport.
     *
     * @param contact
     */
    public void setContact(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact) {
        this.contact = contact;
    }


    /**
     * Gets the contactEMail value for this AuthoredReport.
     *
     * @return contactEMail
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getContactEMail() {
        return contactEMail;
    }


    /**
     * Sets the contactEMail value for this AuthoredReport.
     *
     * @param contactEMail
     */
    public void setContactEMail(com.norbevia.developer.schemas.bibus._3.StringProp contactEMail) {
        this.contactEMail = contactEMail;
    }


    /**
     * Gets the defaultOutputFormat value for this AuthoredReport.
     *
     * @return defaultOutputFormat
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp getDefaultOutputFormat() {
        return defaultOutputFormat;
    }


    /**
     * Sets the defaultOutputFormat value for this AuthoredReport.
     *
     * @param defaultOutputFormat
     */
    public void setDefaultOutputFormat(com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp defaultOutputFormat) {
        this.defaultOutputFormat = defaultOutputFormat;
    }


    /**
     * Gets the defaultPortalAction value for this AuthoredReport.
     *
     * @return defaultPortalAction
     */
    public com.norbevia.developer.schemas.bibus._3.BaseReportActionEnumProp getDefaultPortalAction() {
        return defaultPortalAction;
    }


    /**
     * Sets the defaultPortalAction value for this AuthoredReport.
     *
     * @param defaultPortalAction
     */
    public void setDefaultPortalAction(com.norbevia.developer.schemas.bibus._3.BaseReportActionEnumProp defaultPortalAction) {
        this.defaultPortalAction = defaultPortalAction;
    }


    /**
     * Gets the executionFormat value for this AuthoredReport.
     *
     * @return executionFormat
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenProp getExecutionFormat() {
        return executionFormat;
    }


    /**
     * Sets the executionFormat value for this AuthoredReport.
     *
     * @param executionFormat
     */
    public void setExecutionFormat(com.norbevia.developer.schemas.bibus._3.NmtokenProp executionFormat) {
        this.executionFormat = executionFormat;
    }


    /**
     * Gets the executionLocale value for this AuthoredReport.
     *
     * @return executionLocale
     */
    public com.norbevia.developer.schemas.bibus._3.LanguageProp getExecutionLocale() {
        return executionLocale;
    }


    /**
     * Sets the executionLocale value for this AuthoredReport.
     *
     * @param executionLocale
     */
    public void setExecutionLocale(com.norbevia.developer.schemas.bibus._3.LanguageProp executionLocale) {
        this.executionLocale = executionLocale;
    }


    /**
     * Gets the executionPageDefinition value for this AuthoredReport.
     *
     * @return executionPageDefinition
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getExecutionPageDefinition() {
        return executionPageDefinition;
    }


    /**
     * Sets the executionPageDefinition value for this AuthoredReport.
     *
     * @param executionPageDefinition
     */
    public void setExecutionPageDefinition(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp executionPageDefinition) {
        this.executionPageDefinition = executionPageDefinition;
    }


    /**
     * Gets the executionPageOrientation value for this AuthoredReport.
     *
     * @return executionPageOrientation
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenProp getExecutionPageOrientation() {
        return executionPageOrientation;
    }


    /**
     * Sets the executionPageOrientation value for this AuthoredReport.
     *
     * @param executionPageOrientation
     */
    public void setExecutionPageOrientation(com.norbevia.developer.schemas.bibus._3.NmtokenProp executionPageOrientation) {
        this.executionPageOrientation = executionPageOrientation;
    }


    /**
     * Gets the executionPrompt value for this AuthoredReport.
     *
     * @return executionPrompt
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getExecutionPrompt() {
        return executionPrompt;
    }


    /**
     * Sets the executionPrompt value for this AuthoredReport.
     *
     * @param executionPrompt
     */
    public void setExecutionPrompt(com.norbevia.developer.schemas.bibus._3.BooleanProp executionPrompt) {
        this.executionPrompt = executionPrompt;
    }


    /**
     * Gets the notificationList value for this AuthoredReport.
     *
     * @return notificationList
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getNotificationList() {
        return notificationList;
    }


    /**
     * Sets the notificationList value for this AuthoredReport.
     *
     * @param notificationList
     */
    public void setNotificationList(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp notificationList) {
        // Does not touch notificationListIsEmpty; the two values are kept independently.
        this.notificationList = notificationList;
    }


    /**
     * Gets the notificationListIsEmpty value for this AuthoredReport.
     *
     * @return notificationListIsEmpty
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getNotificationListIsEmpty() {
        return notificationListIsEmpty;
    }


    /**
     * Sets the notificationListIsEmpty value for this AuthoredReport.
     *
     * @param notificationListIsEmpty
     */
    public void setNotificationListIsEmpty(com.norbevia.developer.schemas.bibus._3.BooleanProp notificationListIsEmpty) {
        // Does not read or change notificationList.
        this.notificationListIsEmpty = notificationListIsEmpty;
    }


    /**
     * Gets the options value for this AuthoredReport.
     *
     * @return options
     */
    public com.norbevia.developer.schemas.bibus._3.OptionArrayProp getOptions() {
        return options;
    }


    /**
     * Sets the options value for this AuthoredReport.
     *
     * @param options
     */
    public void setOptions(com.norbevia.developer.schemas.bibus._3.OptionArrayProp options) {
        // Replaces the whole OptionArrayProp wrapper reference; null clears it.
        this.options = options;
    }


    /**
     * Gets the ownerPassport value for this AuthoredReport.
     *
     * @return ownerPassport
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getOwnerPassport() {
        return ownerPassport;
    }


    /**
     * Sets the ownerPassport value for this AuthoredReport.
     *
     * @param ownerPassport
     */
    public void setOwnerPassport(com.norbevia.developer.schemas.bibus._3.AnyTypeProp ownerPassport) {
        this.ownerPassport = ownerPassport;
    }


    /**
     * Gets the packageBase value for this AuthoredReport.
     *
     * @return packageBase
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getPackageBase() {
        return packageBase;
    }


    /**
     * Sets the packageBase value for this AuthoredReport.
     *
     * @param packageBase
     */
    public void setPackageBase(com.norbevia.developer.schemas.bibus._3.StringProp packageBase) {
        this.packageBase = packageBase;
    }


    /**
     * Gets the parameters value for this AuthoredReport.
     *
     * @return parameters
     */
    public com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp getParameters() {
        return parameters;
    }


    /**
     * Sets the parameters value for this AuthoredReport.
     *
     * @param parameters
     */
    public void setParameters(com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters) {
        this.parameters = parameters;
    }


    /**
     * Gets the retentions value for this AuthoredReport.
     *
     * @return retentions
     */
    public com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp getRetentions() {
        return retentions;
    }


    /**
     * Sets the retentions value for this AuthoredReport.
     *
     * @param retentions
     */
    public void setRetentions(com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions) {
        this.retentions = retentions;
    }


    /**
     * Gets the routingServerGroup value for this AuthoredReport.
     *
     * @return routingServerGroup
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getRoutingServerGroup() {
        return routingServerGroup;
    }


    /**
     * Sets the routingServerGroup value for this AuthoredReport.
     *
     * @param routingServerGroup
     */
    public void setRoutingServerGroup(com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup) {
        this.routingServerGroup = routingServerGroup;
    }


    /**
     * Gets the routingServerGroupEdition value for this AuthoredReport.
     *
     * @return routingServerGroupEdition
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getRoutingServerGroupEdition() {
        return routingServerGroupEdition;
    }


    /**
     * Sets the routingServerGroupEdition value for this AuthoredReport.
     *
     * @param routingServerGroupEdition
     */
    public void setRoutingServerGroupEdition(com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroupEdition) {
        this.routingServerGroupEdition = routingServerGroupEdition;
    }


    /**
     * Gets the runAsOwner value for this AuthoredReport.
     *
     * @return runAsOwner
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getRunAsOwner() {
        return runAsOwner;
    }


    /**
     * Sets the runAsOwner value for this AuthoredReport.
     *
     * @param runAsOwner
     */
    public void setRunAsOwner(com.norbevia.developer.schemas.bibus._3.BooleanProp runAsOwner) {
        // Independent of setRunWithOwnerCapabilities; neither setter changes the other field.
        this.runAsOwner = runAsOwner;
    }


    /**
     * Gets the serverGroup value for this AuthoredReport.
     *
     * @return serverGroup
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getServerGroup() {
        return serverGroup;
    }


    /**
     * Sets the serverGroup value for this AuthoredReport.
     *
     * @param serverGroup
     */
    public void setServerGroup(com.norbevia.developer.schemas.bibus._3.StringProp serverGroup) {
        this.serverGroup = serverGroup;
    }


    /**
     * Gets the canBurst value for this AuthoredReport.
     *
     * @return canBurst
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getCanBurst() {
        return canBurst;
    }


    /**
     * Sets the canBurst value for this AuthoredReport.
     *
     * @param canBurst
     */
    public void setCanBurst(com.norbevia.developer.schemas.bibus._3.BooleanProp canBurst) {
        this.canBurst = canBurst;
    }


    /**
     * Gets the defaultTriggerDescription value for this AuthoredReport.
     *
     * @return defaultTriggerDescription
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getDefaultTriggerDescription() {
        return defaultTriggerDescription;
    }


    /**
     * Sets the defaultTriggerDescription value for this AuthoredReport.
     *
     * @param defaultTriggerDescription
     */
    public void setDefaultTriggerDescription(com.norbevia.developer.schemas.bibus._3.StringProp defaultTriggerDescription) {
        // Sets only the single-string description; triggerDescription is left as it was.
        this.defaultTriggerDescription = defaultTriggerDescription;
    }


    /**
     * Gets the externalReferences value for this AuthoredReport.
     *
     * @return externalReferences
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getExternalReferences() {
        return externalReferences;
    }


    /**
     * Sets the externalReferences value for this AuthoredReport.
     *
     * @param externalReferences
     */
    public void setExternalReferences(com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences) {
        this.externalReferences = externalReferences;
    }


    /**
     * Gets the metadataModel value for this AuthoredReport.
     *
     * @return metadataModel
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getMetadataModel() {
        return metadataModel;
    }


    /**
     * Sets the metadataModel value for this AuthoredReport.
     *
     * @param metadataModel
     */
    public void setMetadataModel(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModel) {
        this.metadataModel = metadataModel;
    }


    /**
     * Gets the metadataModelPackage value for this AuthoredReport.
     *
     * @return metadataModelPackage
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getMetadataModelPackage() {
        return metadataModelPackage;
    }


    /**
     * Sets the metadataModelPackage value for this AuthoredReport.
     *
     * @param metadataModelPackage
     */
    public void setMetadataModelPackage(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp metadataModelPackage) {
        this.metadataModelPackage = metadataModelPackage;
    }


    /**
     * Gets the paths value for this AuthoredReport.
     *
     * @return paths
     */
    public com.norbevia.developer.schemas.bibus._3.NavigationPathArrayProp getPaths() {
        return paths;
    }


    /**
     * Sets the paths value for this AuthoredReport.
     *
     * @param paths
     */
    public void setPaths(com.norbevia.developer.schemas.bibus._3.NavigationPathArrayProp paths) {
        this.paths = paths;
    }


    /**
     * Gets the module value for this AuthoredReport.
     *
     * @return module
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getModule() {
        return module;
    }


    /**
     * Sets the module value for this AuthoredReport.
     *
     * @param module
     */
    public void setModule(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp module) {
        this.module = module;
    }


    /**
     * Gets the queryMode value for this AuthoredReport.
     *
     * @return queryMode
     */
    public com.norbevia.developer.schemas.bibus._3.AnyURIProp getQueryMode() {
        return queryMode;
    }


    /**
     * Sets the queryMode value for this AuthoredReport.
     *
     * @param queryMode
     */
    public void setQueryMode(com.norbevia.developer.schemas.bibus._3.AnyURIProp queryMode) {
        this.queryMode = queryMode;
    }


    /**
     * Gets the references value for this AuthoredReport.
     *
     * @return references
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getReferences() {
        return references;
    }


    /**
     * Sets the references value for this AuthoredReport.
     *
     * @param references
     */
    public void setReferences(com.norbevia.developer.schemas.bibus._3.StringArrayProp references) {
        this.references = references;
    }


    /**
     * Gets the runInAdvancedViewer value for this AuthoredReport.
     *
     * @return runInAdvancedViewer
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getRunInAdvancedViewer() {
        return runInAdvancedViewer;
    }


    /**
     * Sets the runInAdvancedViewer value for this AuthoredReport.
     *
     * @param runInAdvancedViewer
     */
    public void setRunInAdvancedViewer(com.norbevia.developer.schemas.bibus._3.BooleanProp runInAdvancedViewer) {
        this.runInAdvancedViewer = runInAdvancedViewer;
    }


    /**
     * Gets the runWithOwnerCapabilities value for this AuthoredReport.
     *
     * @return runWithOwnerCapabilities
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getRunWithOwnerCapabilities() {
        return runWithOwnerCapabilities;
    }


    /**
     * Sets the runWithOwnerCapabilities value for this AuthoredReport.
     *
     * @param runWithOwnerCapabilities
     */
    public void setRunWithOwnerCapabilities(com.norbevia.developer.schemas.bibus._3.BooleanProp runWithOwnerCapabilities) {
        // Changes only this flag, not runAsOwner.
        this.runWithOwnerCapabilities = runWithOwnerCapabilities;
    }


    /**
     * Gets the specification value for this AuthoredReport.
     *
     * @return specification
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getSpecification() {
        return specification;
    }


    /**
     * Sets the specification value for this AuthoredReport.
     *
     * @param specification
     */
    public void setSpecification(com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification) {
        this.specification = specification;
    }


    /**
     * Gets the triggerDescription value for this AuthoredReport.
     *
     * @return triggerDescription
     */
    public com.norbevia.developer.schemas.bibus._3.MultilingualStringProp getTriggerDescription() {
        return triggerDescription;
    }


    /**
     * Sets the triggerDescription value for this AuthoredReport.
     *
     * @param triggerDescription
     */
    public void setTriggerDescription(com.norbevia.developer.schemas.bibus._3.MultilingualStringProp triggerDescription) {
        // Sets only the multilingual description; defaultTriggerDescription is left as it was.
        this.triggerDescription = triggerDescription;
    }


    /**
     * Gets the triggerName value for this AuthoredReport.
     *
     * @return triggerName
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getTriggerName() {
        return triggerName;
    }


    /**
     * Sets the triggerName value for this AuthoredReport.
     *
     * @param triggerName
     */
    public void setTriggerName(com.norbevia.developer.schemas.bibus._3.StringProp triggerName) {
        this.triggerName = triggerName;
    }

    /**
     * Holds the argument of the equals call in progress on this instance, null otherwise; read by
     * the cycle guard below.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized on this object only, so the guard field is not shared between threads during a
     * comparison; the argument is not locked.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // A null argument fails instanceof and returns false before the cast.
        if (!(obj instanceof AuthoredReport)) return false;
        AuthoredReport other = (AuthoredReport) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The parent check runs first, then the 36 fields in declaration order, and && stops at
        // the first mismatch. Each field counts as matching when both sides are null or when this
        // side's equals accepts the other's value; the other side is read through its getters.
        _equals = super.equals(obj) &&
            ((this.allowNotification==null && other.getAllowNotification()==null) || 
             (this.allowNotification!=null &&
              this.allowNotification.equals(other.getAllowNotification()))) &&
            ((this.allowSubscription==null && other.getAllowSubscription()==null) || 
             (this.allowSubscription!=null &&
              this.allowSubscription.equals(other.getAllowSubscription()))) &&
            ((this.contact==null && other.getContact()==null) || 
             (this.contact!=null &&
              this.contact.equals(other.getContact()))) &&
            ((this.contactEMail==null && other.getContactEMail()==null) || 
             (this.contactEMail!=null &&
              this.contactEMail.equals(other.getContactEMail()))) &&
            ((this.defaultOutputFormat==null && other.getDefaultOutputFormat()==null) || 
             (this.defaultOutputFormat!=null &&
              this.defaultOutputFormat.equals(other.getDefaultOutputFormat()))) &&
            ((this.defaultPortalAction==null && other.getDefaultPortalAction()==null) || 
             (this.defaultPortalAction!=null &&
              this.defaultPortalAction.equals(other.getDefaultPortalAction()))) &&
            ((this.executionFormat==null && other.getExecutionFormat()==null) || 
             (this.executionFormat!=null &&
              this.executionFormat.equals(other.getExecutionFormat()))) &&
            ((this.executionLocale==null && other.getExecutionLocale()==null) || 
             (this.executionLocale!=null &&
              this.executionLocale.equals(other.getExecutionLocale()))) &&
            ((this.executionPageDefinition==null && other.getExecutionPageDefinition()==null) || 
             (this.executionPageDefinition!=null &&
              this.executionPageDefinition.equals(other.getExecutionPageDefinition()))) &&
            ((this.executionPageOrientation==null && other.getExecutionPageOrientation()==null) || 
             (this.executionPageOrientation!=null &&
              this.executionPageOrientation.equals(other.getExecutionPageOrientation()))) &&
            ((this.executionPrompt==null && other.getExecutionPrompt()==null) || 
             (this.executionPrompt!=null &&
              this.executionPrompt.equals(other.getExecutionPrompt()))) &&
            ((this.notificationList==null && other.getNotificationList()==null) || 
             (this.notificationList!=null &&
              this.notificationList.equals(other.getNotificationList()))) &&
            ((this.notificationListIsEmpty==null && other.getNotificationListIsEmpty()==null) || 
             (this.notificationListIsEmpty!=null &&
              this.notificationListIsEmpty.equals(other.getNotificationListIsEmpty()))) &&
            ((this.options==null && other.getOptions()==null) || 
             (this.options!=null &&
              this.options.equals(other.getOptions()))) &&
            ((this.ownerPassport==null && other.getOwnerPassport()==null) || 
             (this.ownerPassport!=null &&
              this.ownerPassport.equals(other.getOwnerPassport()))) &&
            ((this.packageBase==null && other.getPackageBase()==null) || 
             (this.packageBase!=null &&
              this.packageBase.equals(other.getPackageBase()))) &&
            ((this.parameters==null && other.getParameters()==null) || 
             (this.parameters!=null &&
              this.parameters.equals(other.getParameters()))) &&
            ((this.retentions==null && other.getRetentions()==null) || 
             (this.retentions!=null &&
              this.retentions.equals(other.getRetentions()))) &&
            ((this.routingServerGroup==null && other.getRoutingServerGroup()==null) || 
             (this.routingServerGroup!=null &&
              this.routingServerGroup.equals(other.getRoutingServerGroup()))) &&
            ((this.routingServerGroupEdition==null && other.getRoutingServerGroupEdition()==null) || 
             (this.routingServerGroupEdition!=null &&
              this.routingServerGroupEdition.equals(other.getRoutingServerGroupEdition()))) &&
            ((this.runAsOwner==null && other.getRunAsOwner()==null) || 
             (this.runAsOwner!=null &&
              this.runAsOwner.equals(other.getRunAsOwner()))) &&
            ((this.serverGroup==null && other.getServerGroup()==null) || 
             (this.serverGroup!=null &&
              this.serverGroup.equals(other.getServerGroup()))) &&
            ((this.canBurst==null && other.getCanBurst()==null) || 
             (this.canBurst!=null &&
              this.canBurst.equals(other.getCanBurst()))) &&
            ((this.defaultTriggerDescription==null && other.getDefaultTriggerDescription()==null) || 
             (this.defaultTriggerDescription!=null &&
              this.defaultTriggerDescription.equals(other.getDefaultTriggerDescription()))) &&
            ((this.externalReferences==null && other.getExternalReferences()==null) || 
             (this.externalReferences!=null &&
              this.externalReferences.equals(other.getExternalReferences()))) &&
            ((this.metadataModel==null && other.getMetadataModel()==null) || 
             (this.metadataModel!=null &&
              this.metadataModel.equals(other.getMetadataModel()))) &&
            ((this.metadataModelPackage==null && other.getMetadataModelPackage()==null) || 
             (this.metadataModelPackage!=null &&
              this.metadataModelPackage.equals(other.getMetadataModelPackage()))) &&
            ((this.paths==null && other.getPaths()==null) || 
             (this.paths!=null &&
              this.paths.equals(other.getPaths()))) &&
            ((this.module==null && other.getModule()==null) || 
             (this.module!=null &&
              this.module.equals(other.getModule()))) &&
            ((this.queryMode==null && other.getQueryMode()==null) || 
             (this.queryMode!=null &&
              this.queryMode.equals(other.getQueryMode()))) &&
            ((this.references==null && other.getReferences()==null) || 
             (this.references!=null &&
              this.references.equals(other.getReferences()))) &&
            ((this.runInAdvancedViewer==null && other.getRunInAdvancedViewer()==null) || 
             (this.runInAdvancedViewer!=null &&
              this.runInAdvancedViewer.equals(other.getRunInAdvancedViewer()))) &&
            ((this.runWithOwnerCapabilities==null && other.getRunWithOwnerCapabilities()==null) || 
             (this.runWithOwnerCapabilities!=null &&
              this.runWithOwnerCapabilities.equals(other.getRunWithOwnerCapabilities()))) &&
            ((this.specification==null && other.getSpecification()==null) || 
             (this.specification!=null &&
              this.specification.equals(other.getSpecification()))) &&
            ((this.triggerDescription==null && other.getTriggerDescription()==null) || 
             (this.triggerDescription!=null &&
              this.triggerDescription.equals(other.getTriggerDescription()))) &&
            ((this.triggerName==null && other.getTriggerName()==null) || 
             (this.triggerName!=null &&
              this.triggerName.equals(other.getTriggerName())));
        // Reset so later top-level comparisons run in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Synchronized like equals, so the re-entry flag belongs to one computation at a time.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A re-entrant call during this computation returns 0, ending cycles through the
            // wrapped objects.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts from the parent's hash; each non-null field below adds its own hash and each null
        // one adds nothing. With a parent hash of 100 and only triggerName set to a wrapper
        // hashing to 5, the result is 105. Addition ignores order and wraps on overflow.
        int _hashCode = super.hashCode();
        // Same order as equals, though order does not change a sum.
        if (getAllowNotification() != null) {
            _hashCode += getAllowNotification().hashCode();
        }
        if (getAllowSubscription() != null) {
            _hashCode += getAllowSubscription().hashCode();
        }
        if (getContact() != null) {
            _hashCode += getContact().hashCode();
        }
        if (getContactEMail() != null) {
            _hashCode += getContactEMail().hashCode();
        }
        if (getDefaultOutputFormat() != null) {
            _hashCode += getDefaultOutputFormat().hashCode();
        }
        if (getDefaultPortalAction() != null) {
            _hashCode += getDefaultPortalAction().hashCode();
        }
        if (getExecutionFormat() != null) {
            _hashCode += getExecutionFormat().hashCode();
        }
        if (getExecutionLocale() != null) {
            _hashCode += getExecutionLocale().hashCode();
        }
        if (getExecutionPageDefinition() != null) {
            _hashCode += getExecutionPageDefinition().hashCode();
        }
        if (getExecutionPageOrientation() != null) {
            _hashCode += getExecutionPageOrientation().hashCode();
        }
        if (getExecutionPrompt() != null) {
            _hashCode += getExecutionPrompt().hashCode();
        }
        if (getNotificationList() != null) {
            _hashCode += getNotificationList().hashCode();
        }
        if (getNotificationListIsEmpty() != null) {
            _hashCode += getNotificationListIsEmpty().hashCode();
        }
        if (getOptions() != null) {
            _hashCode += getOptions().hashCode();
        }
        if (getOwnerPassport() != null) {
            _hashCode += getOwnerPassport().hashCode();
        }
        if (getPackageBase() != null) {
            _hashCode += getPackageBase().hashCode();
        }
        if (getParameters() != null) {
            _hashCode += getParameters().hashCode();
        }
        if (getRetentions() != null) {
            _hashCode += getRetentions().hashCode();
        }
        if (getRoutingServerGroup() != null) {
            _hashCode += getRoutingServerGroup().hashCode();
        }
        if (getRoutingServerGroupEdition() != null) {
            _hashCode += getRoutingServerGroupEdition().hashCode();
        }
        if (getRunAsOwner() != null) {
            _hashCode += getRunAsOwner().hashCode();
        }
        if (getServerGroup() != null) {
            _hashCode += getServerGroup().hashCode();
        }
        if (getCanBurst() != null) {
            _hashCode += getCanBurst().hashCode();
        }
        if (getDefaultTriggerDescription() != null) {
            _hashCode += getDefaultTriggerDescription().hashCode();
        }
        if (getExternalReferences() != null) {
            _hashCode += getExternalReferences().hashCode();
        }
        if (getMetadataModel() != null) {
            _hashCode += getMetadataModel().hashCode();
        }
        if (getMetadataModelPackage() != null) {
            _hashCode += getMetadataModelPackage().hashCode();
        }
        if (getPaths() != null) {
            _hashCode += getPaths().hashCode();
        }
        if (getModule() != null) {
            _hashCode += getModule().hashCode();
        }
        if (getQueryMode() != null) {
            _hashCode += getQueryMode().hashCode();
        }
        if (getReferences() != null) {
            _hashCode += getReferences().hashCode();
        }
        if (getRunInAdvancedViewer() != null) {
            _hashCode += getRunInAdvancedViewer().hashCode();
        }
        if (getRunWithOwnerCapabilities() != null) {
            _hashCode += getRunWithOwnerCapabilities().hashCode();
        }
        if (getSpecification() != null) {
            _hashCode += getSpecification().hashCode();
        }
        if (getTriggerDescription() != null) {
            _hashCode += getTriggerDescription().hashCode();
        }
        if (getTriggerName() != null) {
            _hashCode += getTriggerName().hashCode();
        }
        // Cleared before returning so the next call computes afresh.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AuthoredReport.class, true);

    static {
        // The typeDesc initializer precedes this block in the text, so the field is already set
        // when the block runs.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "authoredReport"));
        // Each description names the Java property, an unqualified element of the same name, and
        // an XML type from the schema namespace. Every one of the 36 here is optional (min occurs
        // 0) and nillable, matching fields that may be null. The field name text must match the
        // getter and setter names or that property is not mapped.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("allowNotification");
        elemField.setXmlName(new javax.xml.namespace.QName("", "allowNotification"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // allowSubscription maps to booleanProp like allowNotification.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("allowSubscription");
        elemField.setXmlName(new javax.xml.namespace.QName("", "allowSubscription"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // contact maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contact");
        elemField.setXmlName(new javax.xml.namespace.QName("", "contact"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // contactEMail maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contactEMail");
        elemField.setXmlName(new javax.xml.namespace.QName("", "contactEMail"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // defaultOutputFormat maps to nmtokenArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultOutputFormat");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultOutputFormat"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // defaultPortalAction maps to baseReportActionEnumProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultPortalAction");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultPortalAction"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseReportActionEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // executionFormat maps to nmtokenProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("executionFormat");
        elemField.setXmlName(new javax.xml.namespace.QName("", "executionFormat"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // executionLocale maps to languageProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("executionLocale");
        elemField.setXmlName(new javax.xml.namespace.QName("", "executionLocale"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "languageProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // executionPageDefinition maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("executionPageDefinition");
        elemField.setXmlName(new javax.xml.namespace.QName("", "executionPageDefinition"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // executionPageOrientation maps to nmtokenProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("executionPageOrientation");
        elemField.setXmlName(new javax.xml.namespace.QName("", "executionPageOrientation"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // executionPrompt maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("executionPrompt");
        elemField.setXmlName(new javax.xml.namespace.QName("", "executionPrompt"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // notificationList maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("notificationList");
        elemField.setXmlName(new javax.xml.namespace.QName("", "notificationList"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // notificationListIsEmpty maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("notificationListIsEmpty");
        elemField.setXmlName(new javax.xml.namespace.QName("", "notificationListIsEmpty"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // options maps to optionArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("options");
        elemField.setXmlName(new javax.xml.namespace.QName("", "options"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "optionArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // ownerPassport maps to anyTypeProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ownerPassport");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ownerPassport"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // packageBase maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("packageBase");
        elemField.setXmlName(new javax.xml.namespace.QName("", "packageBase"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // parameters maps to parameterValueArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parameters");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parameters"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "parameterValueArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // retentions maps to retentionRuleArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("retentions");
        elemField.setXmlName(new javax.xml.namespace.QName("", "retentions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "retentionRuleArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // routingServerGroup maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routingServerGroup");
        elemField.setXmlName(new javax.xml.namespace.QName("", "routingServerGroup"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // routingServerGroupEdition maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routingServerGroupEdition");
        elemField.setXmlName(new javax.xml.namespace.QName("", "routingServerGroupEdition"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // runAsOwner maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("runAsOwner");
        elemField.setXmlName(new javax.xml.namespace.QName("", "runAsOwner"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // serverGroup maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("serverGroup");
        elemField.setXmlName(new javax.xml.namespace.QName("", "serverGroup"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // canBurst maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("canBurst");
        elemField.setXmlName(new javax.xml.namespace.QName("", "canBurst"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // defaultTriggerDescription maps to stringProp, not to the multilingual type used by
        // triggerDescription.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultTriggerDescription");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultTriggerDescription"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // externalReferences maps to stringArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("externalReferences");
        elemField.setXmlName(new javax.xml.namespace.QName("", "externalReferences"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // metadataModel maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("metadataModel");
        elemField.setXmlName(new javax.xml.namespace.QName("", "metadataModel"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // metadataModelPackage maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("metadataModelPackage");
        elemField.setXmlName(new javax.xml.namespace.QName("", "metadataModelPackage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // paths maps to navigationPathArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("paths");
        elemField.setXmlName(new javax.xml.namespace.QName("", "paths"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "navigationPathArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // module maps to baseClassArrayProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("module");
        elemField.setXmlName(new javax.xml.namespace.QName("", "module"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // queryMode maps to anyURIProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("queryMode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "queryMode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyURIProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // references maps to stringArrayProp like externalReferences.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("references");
        elemField.setXmlName(new javax.xml.namespace.QName("", "references"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // runInAdvancedViewer maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("runInAdvancedViewer");
        elemField.setXmlName(new javax.xml.namespace.QName("", "runInAdvancedViewer"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // runWithOwnerCapabilities maps to booleanProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("runWithOwnerCapabilities");
        elemField.setXmlName(new javax.xml.namespace.QName("", "runWithOwnerCapabilities"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // specification maps to anyTypeProp like ownerPassport.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("specification");
        elemField.setXmlName(new javax.xml.namespace.QName("", "specification"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // triggerDescription maps to multilingualStringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("triggerDescription");
        elemField.setXmlName(new javax.xml.namespace.QName("", "triggerDescription"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "multilingualStringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // triggerName, the last description added, maps to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("triggerName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "triggerName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared static description itself, so changes made through it affect every
        // later serializer and deserializer built from it.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; each call returns a new BeanSerializer built from the shared
        // typeDesc, so element names and types come from the static block.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Reading uses the same description; since this class is abstract, only a concrete
        // subclass can be created.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
