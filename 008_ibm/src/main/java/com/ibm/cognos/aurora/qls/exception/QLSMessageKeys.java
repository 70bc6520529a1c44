/*
 * Defines the fixed set of message keys for this module's errors, grouped by area: module parsing,
 * metadata providers, connections, configuration, query execution, query specs and listeners. Each
 * key is an instance of a private nested class, built once in a static field, whose name string
 * repeats the field name. The declared type, Param0 through Param6, records how many substitution
 * values the key expects. That type picks the QLSRuntimeException overload taking that many
 * values; for example, MOD_TableNotFound, a Param3, goes with three.
 */
package com.ibm.cognos.aurora.qls.exception;

import com.norbevia.xqe.exception.IMessageKey;

public class QLSMessageKeys {
    
    
    /**
     * Base for every key: it holds the name and supplies the bundle data, which is identical for
     * all keys. It does not override equals or hashCode, so two keys are equal only when they are
     * the same object, and each constant here is a single object.
     */
    private static class MessageKey implements IMessageKey {
        /**
         * Set once by the constructor and never reassigned in this class; both getName and
         * toString return it.
         */
        private String name;

        public MessageKey(String nam) {
            name = nam;
        }
        
        /**
         * Returning the bare name makes a key in a log line or string concatenation read the same
         * as getName, for example "MOD_CubeNotFound".
         */
        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        /**
         * Same value for every instance, so keys here differ only by name; giving one key another
         * bundle would take a subclass overriding this method.
         */
        public String getBundleFileName() {
            return "qlsmsgs";
        }

        /**
         * Same prefix for every key; how the IMessageKey consumer combines it with the name is not
         * decided here.
         */
        public String getBundleKeyPrefix() {
            return "QLS";
        }

    }
    
    
    /**
     * Each ParamN subclass adds nothing beyond its marker interface, which is what lets a
     * constant's static type carry its expected count of substitution values.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

        public MessageKey0Param(String name) {
            super(name);
        }

    }
    
    
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

        public MessageKey1Param(String name) {
            super(name);
        }

    }
    
    
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {

        public MessageKey2Param(String name) {
            super(name);
        }

    }
    
    
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {

        public MessageKey3Param(String name) {
            super(name);
        }

    }
    
    
    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {

        public MessageKey4Param(String name) {
            super(name);
        }

    }
    
    
    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {

        public MessageKey5Param(String name) {
            super(name);
        }

    }
    
    
    /**
     * Highest count declared here, matching the six-value QLSRuntimeException constructors.
     */
    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {

        public MessageKey6Param(String name) {
            super(name);
        }

    }
    

    /*
     * parsing errors for module and profile specifications
     */
    public static final IMessageKey.Param1 MOD_DuplicatePhysicalMetadataChildParam = new MessageKey1Param("MOD_DuplicatePhysicalMetadataChildParam");
    /**
     * Each string repeats its field name, so the name a thrown key reports matches the constant
     * the caller wrote.
     */
    public static final IMessageKey.Param1 MOD_UnableToParseTimeStamp = new MessageKey1Param("MOD_UnableToParseTimeStamp");
    public static final IMessageKey.Param2 MOD_WrongRecordSize = new MessageKey2Param("MOD_WrongRecordSize");
    public static final IMessageKey.Param0 MOD_UnableToFindMeasureDimension = new MessageKey0Param("MOD_UnableToFindMeasureDimension");
    public static final IMessageKey.Param0 MOD_DefaultHierarchyNotKnown = new MessageKey0Param("MOD_DefaultHierarchyNotKnown");
    public static final IMessageKey.Param1 MOD_HierarchyNotFound = new MessageKey1Param("MOD_HierarchyNotFound");
    public static final IMessageKey.Param0 MOD_AllMemberNotKnown = new MessageKey0Param("MOD_AllMemberNotKnown");
    public static final IMessageKey.Param1 MOD_MemberNotFound = new MessageKey1Param("MOD_MemberNotFound");
    public static final IMessageKey.Param0 MOD_DefaultMemberNotKnown = new MessageKey0Param("MOD_DefaultMemberNotKnown");
    public static final IMessageKey.Param1 MOD_DimensionNotFound = new MessageKey1Param("MOD_DimensionNotFound");
    public static final IMessageKey.Param0 MOD_TimeDimensionNotKnown = new MessageKey0Param("MOD_TimeDimensionNotKnown");
    public static final IMessageKey.Param1 MOD_MeasureNotFound = new MessageKey1Param("MOD_MeasureNotFound");
    public static final IMessageKey.Param2 MOD_CubeNotFound = new MessageKey2Param("MOD_CubeNotFound");
    /**
     * The only three-value key in this group, so changing its declared type means changing the
     * argument count at every place that throws it.
     */
    public static final IMessageKey.Param3 MOD_TableNotFound = new MessageKey3Param("MOD_TableNotFound");
    public static final IMessageKey.Param1 MOD_FKColumnNotFound = new MessageKey1Param("MOD_FKColumnNotFound");
    public static final IMessageKey.Param1 MOD_PKColumnNotFound = new MessageKey1Param("MOD_PKColumnNotFound");
    public static final IMessageKey.Param1 MOD_ColumnNotFound = new MessageKey1Param("MOD_ColumnNotFound");
    public static final IMessageKey.Param0 MOD_ReferencedPhysicalModelNotFound = new MessageKey0Param("MOD_ReferencedPhysicalModelNotFound");
    public static final IMessageKey.Param1 MOD_NodeNotAnAttribute = new MessageKey1Param("MOD_NodeNotAnAttribute");
    public static final IMessageKey.Param1 MOD_NodeNotACategory = new MessageKey1Param("MOD_NodeNotACategory");
    public static final IMessageKey.Param1 MOD_ColumnNameAlreadyUsed = new MessageKey1Param("MOD_ColumnNameAlreadyUsed");

    /*
     * metadata provider errors
     */
    public static final IMessageKey.Param3 PRV_JDBCError = new MessageKey3Param("PRV_JDBCError");
    public static final IMessageKey.Param1 PRV_UnsupportedDatasourceType = new MessageKey1Param("PRV_UnsupportedDatasourceType");
    public static final IMessageKey.Param0 PRV_MonetDBNotEnabled = new MessageKey0Param("PRV_MonetDBNotEnabled");
    public static final IMessageKey.Param1 PRV_UniqueNameParseError = new MessageKey1Param("PRV_UniqueNameParseError");
    public static final IMessageKey.Param1 PRV_ProviderNotWatchable = new MessageKey1Param("PRV_ProviderNotWatchable");
    
    /*
     * connection provider errors
     */
    public static final IMessageKey.Param1 CON_MissingConnectionParam = new MessageKey1Param("CON_MissingConnectionParam");
    /**
     * Zero-value keys like this carry no detail values, so they are raised through the
     * constructors that take only a key, with or without a cause.
     */
    public static final IMessageKey.Param0 CON_InvalidCredentials = new MessageKey0Param("CON_InvalidCredentials");
    public static final IMessageKey.Param0 CON_InvalidConnection = new MessageKey0Param("CON_InvalidConnection");

    /*
     * configuration errors
     */
    public static final IMessageKey.Param1 CFG_RequiredConfigurationPropertyMissing = new MessageKey1Param("CFG_RequiredConfigurationPropertyMissing");
    public static final IMessageKey.Param1 CFG_PMTAEmbeddedTM1DirMissing = new MessageKey1Param("CFG_PMTAEmbeddedTM1DirMissing");

    /*
     * internal querying errors
     */
    public static final IMessageKey.Param2 EXE_WrongResultType = new MessageKey2Param("EXE_WrongResultType");
    public static final IMessageKey.Param0 EXE_UnsupportedOperationDrillUpOnRootMember = new MessageKey0Param("EXE_UnsupportedOperationDrillUpOnRootMember");
    public static final IMessageKey.Param0 EXE_UnsupportedDrillHierarchy = new MessageKey0Param("EXE_UnsupportedDrillHierarchy");
    public static final IMessageKey.Param0 EXE_UnsupportedDrillContext = new MessageKey0Param("EXE_UnsupportedDrillContext");
    public static final IMessageKey.Param0 EXE_UnsupportedCountContext = new MessageKey0Param("EXE_UnsupportedCountContext");
    public static final IMessageKey.Param1 EXE_UnsupportedCalculation = new MessageKey1Param("EXE_UnsupportedCalculation");
    /**
     * Takes two values, while EXE_OffsetIncorrect below takes none; each key's count is fixed by
     * its declared type.
     */
    public static final IMessageKey.Param2 EXE_OffsetOutOfBounds = new MessageKey2Param("EXE_OffsetOutOfBounds");
    public static final IMessageKey.Param0 EXE_OffsetIncorrect = new MessageKey0Param("EXE_OffsetIncorrect");

    /*
     * QuerySpec Errors
     */
    public static final IMessageKey.Param1 QSP_HierarchyNotBoundToModel = new MessageKey1Param("QSP_HierarchyNotBoundToModel");
    public static final IMessageKey.Param0 QSP_SelectionNotBoundToQuerySpec = new MessageKey0Param("QSP_SelectionNotBoundToQuerySpec");
    public static final IMessageKey.Param0 QSP_SelectionNotBoundToViewSpec = new MessageKey0Param("QSP_SelectionNotBoundToViewSpec");
    public static final IMessageKey.Param2 QSP_InvalidHierarchyDepth = new MessageKey2Param("QSP_InvalidHierarchyDepth");
    public static final IMessageKey.Param0 QSP_NoPhysicalModelInViewSpec = new MessageKey0Param("QSP_NoPhysicalModelInViewSpec");
    public static final IMessageKey.Param1 QSP_AxisOptionTupleSizeIncorrect = new MessageKey1Param("QSP_AxisOptionTupleSizeIncorrect");
    public static final IMessageKey.Param2 QSP_AxisOptionHierarchyIncorrect = new MessageKey2Param("QSP_AxisOptionHierarchyIncorrect");
    public static final IMessageKey.Param0 QSP_AxisOptionNoTuples = new MessageKey0Param("QSP_AxisOptionNoTuples");
    /**
     * A Param2 key, raised with two values through the two-value constructors.
     */
    public static final IMessageKey.Param2 QSP_MultipleMembersSameHierarchyInContext = new MessageKey2Param("QSP_MultipleMembersSameHierarchyInContext");
    public static final IMessageKey.Param1 QSP_NoMeasureInContext = new MessageKey1Param("QSP_NoMeasureInContext");
    public static final IMessageKey.Param2 QSP_AxisInvalidNumberOfSelection = new MessageKey2Param("QSP_AxisInvalidNumberOfSelection");
    
    /*
     * Listener errors
     */
    public static final IMessageKey.Param1 LST_StorageNotAvailable = new MessageKey1Param("LST_StorageNotAvailable");
    
}
