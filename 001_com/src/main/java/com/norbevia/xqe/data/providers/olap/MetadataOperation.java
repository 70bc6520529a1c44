package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.List;

/**
 * Enumeration of the metadata operations available in IOLAPMetadataProvider
 */
public enum MetadataOperation {
    
    /**
     * getActions
     */
    ACTIONS(RecordType.ACTION), 
    /**
     * getAliases
     */
    ALIASES(RecordType.ALIAS),
    /**
     * getCatalogs
     */
    CATALOGS(RecordType.CATALOG),
    /**
     * getCubes
     */
    CUBES(RecordType.CUBE),
    /**
     * getDimensions
     */
    DIMENSIONS(RecordType.DIMENSION),
    /**
     * getHierarchies
     */
    HIERARCHIES(RecordType.HIERARCHY),
    /**
     * getHierarchyNamedSets
     */
    HIERARCHYNAMEDSETS(RecordType.HIERARCHYNAMEDSET),
    /**
     * getHierarchyRootMembers
     */
    HIERARCHYROOTMEMBERS(RecordType.MEMBER),
    /**
     * getHierarchyCalculatedMembers
     */
    HIERARCHYCALCULATEDMEMBERS(RecordType.MEMBER),
    /**
     * getLevels
     */
    LEVELS(RecordType.LEVEL),
    /**
     * getMacros
     */
    MACROS(RecordType.MACRO),
    /**
     * getMeasures
     */
    MEASURES(RecordType.MEASURE),
    /**
     * getMembers
     */
    MEMBERS(RecordType.MEMBER),
    /**
     * getNamedSets
     */
    NAMEDSETS(RecordType.NAMEDSET),
    /**
     * getNamedSetMembers
     */
    NAMEDSETMEMBERS(RecordType.MEMBER),
    /**
     * getNamedSetLevelUniqueNames
     */
    NAMEDSETLEVELUNIQUENAMES(null),
    /**
     * getProperties
     */
    PROPERTIES(RecordType.PROPERTY),
    /**
     * getVariables
     */
    VARIABLES(RecordType.VARIABLE),
    /**
     * getDatasourceLocales
     */
    DATASOURCELOCALES(null),
    /**
     * getCubeDefaultMeasure
     */
    CUBEDEFAULTMEASURE(null);

    /**
     * Null for the three operations whose results are strings rather than metadata records
     * (NAMEDSETLEVELUNIQUENAMES, DATASOURCELOCALES, CUBEDEFAULTMEASURE), so callers must not
     * assume a record type exists.
     */
    private final RecordType recordType;
    private static final String UNSUPPORTED_OPERATION = "Unsupported Metadata Operation";
    
    private MetadataOperation(RecordType theRecordType) {
        recordType = theRecordType;
    }
    
    /**
     * Gets the record type
     * @return the record type
     */
    public RecordType getRecordType() {
        // May return null; see the recordType field.
        return recordType;
    }
    
    /**
     * Invoke the function that returns a list of Metadata Records
     * 
     * @param theOperation the operation to execute
     * @param theMetadataProvider the metadata provider that implements the operation
     * @param theRestrictions restrictions to apply to the operation
     * @return the result of the operation
     * @throws IllegalArgumentException if any of the parameters are null
     * @throws XQERuntimeException if we are unable to process theOperation
     */
    public static List<MetadataRecord> invoke(
            MetadataOperation theOperation,
            IOLAPMetadataProvider theMetadataProvider,
            IRestrictions theRestrictions) {
        
        if (null == theOperation) {
            throw new IllegalArgumentException("theOperation is null");
        }
        if (null == theMetadataProvider) {
            throw new IllegalArgumentException("theMetadataProvider is null");
        }
        if (null == theRestrictions) {
            throw new IllegalArgumentException("theRestrictions is null");
        }
                   
        // Only operations that yield metadata records are handled here. The string-valued
        // operations fall to the default and must go through invokeNonStandard or
        // invokeNonStandardList instead. A new record operation needs a case here as well as an
        // enum constant.
        switch(theOperation) {
        case ACTIONS: 
            // Each provider call returns a list of a specific record subtype, which is widened to
            // a list of MetadataRecord so that every branch has one return type.
            return CollectionCast.upcast(theMetadataProvider.getActions(theRestrictions), MetadataRecord.class);
        case ALIASES:
            return CollectionCast.upcast(theMetadataProvider.getAliases(theRestrictions), MetadataRecord.class);
        case CATALOGS:
            return CollectionCast.upcast(theMetadataProvider.getCatalogs(theRestrictions), MetadataRecord.class);
        case CUBES:
            return CollectionCast.upcast(theMetadataProvider.getCubes(theRestrictions), MetadataRecord.class);
        case DIMENSIONS:
            return CollectionCast.upcast(theMetadataProvider.getDimensions(theRestrictions), MetadataRecord.class);
        case HIERARCHIES:
            return CollectionCast.upcast(theMetadataProvider.getHierarchies(theRestrictions), MetadataRecord.class);
        case HIERARCHYROOTMEMBERS:
            return CollectionCast.upcast(theMetadataProvider.getHierarchyRootMembers(theRestrictions), MetadataRecord.class);
        case HIERARCHYCALCULATEDMEMBERS:
            return CollectionCast.upcast(theMetadataProvider.getHierarchyCalculatedMembers(theRestrictions), MetadataRecord.class);
        case LEVELS:
            return CollectionCast.upcast(theMetadataProvider.getLevels(theRestrictions), MetadataRecord.class);
        case MACROS:
            return CollectionCast.upcast(theMetadataProvider.getMacros(theRestrictions), MetadataRecord.class);
        case MEASURES:
            return CollectionCast.upcast(theMetadataProvider.getMeasures(theRestrictions), MetadataRecord.class);
        case MEMBERS:
            return CollectionCast.upcast(theMetadataProvider.getMembers(theRestrictions), MetadataRecord.class);
        case NAMEDSETS: 
            return CollectionCast.upcast(theMetadataProvider.getNamedSets(theRestrictions), MetadataRecord.class);
        case HIERARCHYNAMEDSETS: 
            return CollectionCast.upcast(theMetadataProvider.getHierarchyNamedSets(theRestrictions), MetadataRecord.class);
        case NAMEDSETMEMBERS:
            return CollectionCast.upcast(theMetadataProvider.getNamedSetMembers(theRestrictions), MetadataRecord.class);
        case PROPERTIES: 
            return CollectionCast.upcast(theMetadataProvider.getProperties(theRestrictions), MetadataRecord.class);
        case VARIABLES:
            return CollectionCast.upcast(theMetadataProvider.getVariables(theRestrictions), MetadataRecord.class);
        // Reached by NAMEDSETLEVELUNIQUENAMES, DATASOURCELOCALES, CUBEDEFAULTMEASURE, or any
        // constant added without a case above.
        default:
            // this should never happen
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, UNSUPPORTED_OPERATION);
        }
    }
    
    
    /**
     * Invoke the function that returns a String from a Metadata Operation
     * 
     * @param theOperation the operation to execute
     * @param theMetadataProvider the metadata provider that implements the operation
     * @param theRestrictions restrictions to apply to the operation
     * @return the result of the operation
     * @throws IllegalArgumentException if any of the parameters are null
     * @throws XQERuntimeException if we are unable to process theOperation
     */
    public static String invokeNonStandard(
            MetadataOperation theOperation,
            IOLAPMetadataProvider theMetadataProvider,
            IRestrictions theRestrictions){
        
        if (null == theOperation) {
            throw new IllegalArgumentException("theOperation was null");
        }
        if (null == theMetadataProvider) {
            throw new IllegalArgumentException("theMetadataProvider was null");
        }
        if (null == theRestrictions) {
            throw new IllegalArgumentException("theRestrictions was null");
        }
            
        // CUBEDEFAULTMEASURE is the only operation with a single String result. Every other
        // constant, including the list-of-string ones, throws here.
        switch(theOperation) {
        case CUBEDEFAULTMEASURE:           
            return theMetadataProvider.getCubeDefaultMeasure(theRestrictions);
        default:
            // this should never occur
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * Invoke the function that returns a List<String> from a Metadata Operation
     * 
     * @param theMetaOperation the operation to execute
     * @param theMetaProvider the metadata provider that implements the operation
     * @param theRestrictions restrictions to apply to the operation
     * @return the result of the operation
     * @throws IllegalArgumentException if any of the parameters are null
     * @throws XQERuntimeException if we are unable to process theOperation
     */
    public static List<String> invokeNonStandardList(
            MetadataOperation theMetaOperation,
            IOLAPMetadataProvider theMetaProvider,
            IRestrictions theRestrictions) {
        if (null == theMetaOperation) {
            throw new IllegalArgumentException("theMetaOperation was null");
        }
        if (null == theMetaProvider) {
            throw new IllegalArgumentException("theMetaProvider was null");
        }
        if (null == theRestrictions) {
            throw new IllegalArgumentException("the restrictions were null");
        }
                  
        // Identity comparison is sufficient because enum constants are singletons.
        if (theMetaOperation == DATASOURCELOCALES) {
            return theMetaProvider.getDatasourceLocales(theRestrictions);
        } else if (theMetaOperation == NAMEDSETLEVELUNIQUENAMES) {
            return theMetaProvider.getNamedSetLevelUniqueNames(theRestrictions);
        }
        else {
            // programming error.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * Creates a metadata operation from string
     * 
     * @param operation the request operation from either a metdata function or
     *            IOLAPMetadataProvider function
     * @return returns the metadata operation instance.
     */
    public static MetadataOperation fromString(String operation) {
        // Every occurrence of the lowercase "get" is removed, not only a leading prefix, and the
        // match is case-sensitive. The rest is upper-cased so that both method names and constant
        // names resolve, e.g. "getHierarchyRootMembers" becomes "HIERARCHYROOTMEMBERS" and "CUBES"
        // stays "CUBES". A null argument throws NullPointerException.
        String op = operation.replaceAll("get", "").toUpperCase();
        // valueOf throws IllegalArgumentException when the stripped, upper-cased text matches no
        // constant.
        return MetadataOperation.valueOf(op);
    }
}
