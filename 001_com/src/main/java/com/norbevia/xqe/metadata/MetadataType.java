package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.providers.DataSourceTypeEnum;

/**
 * Kinds of metadata object, compared against IMetadata.getObjectType() by the static predicates
 * below, which throw NullPointerException on a null argument.
 */
public enum MetadataType {
    CUBE, DIMENSION, HIERARCHY, LEVEL, MEMBER, MEASURE, QUERY_ITEM, 
    PROPERTY, NAMED_SET, CALCULATION, ACTION, ALIAS, CATALOG, DATABASE, 
    DATASOURCE, EMBEDDED_FILTER, FILTER, FOLDER, MACRO, NAMESPACE, 
    PROJECT, QUERY_SUBJECT, RELATIONSHIP, SCOPE_RELATIONSHIP, SHORTCUT, 
    VARIABLE, RELATIONSHIPSHORTCUT, DETERMINANT,
    SECURITYOBJECT, SECURITYFILTERBASEDON, MODELDATASECURITYOBJECT, FUNCTION,
    INDEX;

    /**
     * Indicates whether the specified metadata is an action.
     * @param meta the metadata to check
     * @return true if the metadata is an action; false otherwise
     */
    public static boolean isAction(IMetadata meta) {
        return meta.getObjectType() == ACTION;
    }
    /**
     * Indicates whether the specified metadata is an alias
     * @param meta the metadata to check
     * @return true if the metadata is an alias; false otherwise
     */
    public static boolean isAlias(IMetadata meta) {
        return meta.getObjectType() == ALIAS;
    }
    /**
     * Indicates whether the specified metadata is a calculation
     * @param meta the metadata to check
     * @return true if the metadata is a calculation; false otherwise
     */
    public static boolean isCalculation(IMetadata meta) {
        return meta.getObjectType() == CALCULATION;
    }
    /**
     * Indicates whether the specified metadata is a catalog
     * @param meta the metadata to check
     * @return true if the metadata is a catalog; false otherwise
     */
    public static boolean isCatalog(IMetadata meta) {
        return meta.getObjectType() == CATALOG;
    }
    /**
     * Indicates whether the specified metadata is a cube
     * @param meta the metadata to check
     * @return true if the metadata is a cube; false otherwise
     */
    public static boolean isCube(IMetadata meta) {
        return meta.getObjectType() == CUBE;
    }
    /**
     * Indicates whether the specified metadata is a database
     * @param meta the metadata to check
     * @return true if the metadata is a database; false otherwise
     */
    public static boolean isDatabase(IMetadata meta) {
        return meta.getObjectType() == DATABASE;
    }
    /**
     * Indicates whether the specified metadata is a data source
     * @param meta the metadata to check
     * @return true if the metadata is a data source; false otherwise
     */
    public static boolean isDatasource(IMetadata meta) {
        return meta.getObjectType() == DATASOURCE;
    }
    /**
     * Indicates whether the specified metadata is a dimension
     * @param meta the metadata to check
     * @return true if the metadata is a dimension; false otherwise
     */
    public static boolean isDimension(IMetadata meta) {
        return meta.getObjectType() == DIMENSION;
    }
    /**
     * Indicates whether the specified metadata is a folder
     * @param meta the metadata to check
     * @return true if the metadata is a folder; false otherwise
     */
    public static boolean isFolder(IMetadata meta) {
        return meta.getObjectType() == FOLDER;
    }
    /**
     * Indicates whether the specified metadata is a hierarchy
     * @param meta the metadata to check
     * @return true if the metadata is a hierarchy; false otherwise
     */
    public static boolean isHierarchy(IMetadata meta) {
        return meta.getObjectType() == HIERARCHY;
    }
    /**
     * Indicates whether the specified metadata is a level
     * @param meta the metadata to check
     * @return true if the metadata is a level; false otherwise
     */
    public static boolean isLevel(IMetadata meta) {
        return meta.getObjectType() == LEVEL;
    }
    /**
     * Indicates whether the specified metadata is a macro
     * @param meta the metadata to check
     * @return true if the metadata is a macro; false otherwise
     */
    public static boolean isMacro(IMetadata meta) {
        return meta.getObjectType() == MACRO;
    }
    /**
     * Indicates whether the specified metadata is a measure
     * @param meta the metadata to check
     * @return true if the metadata is a measure; false otherwise
     */
    public static boolean isMeasure(IMetadata meta) {
        // A MEASURE object is always a measure; a MEMBER counts only when it reports itself as
        // one, and every other type is false.
        if (meta.getObjectType() == MEASURE) {
            return true;
        } else if (meta.getObjectType() == MEMBER) {
            return ((IMember)meta).isMeasure();
        } 
        return false;
    }
    /**
     * Indicates whether the specified metadata is a measures dimension
     * @param meta the metadata to check
     * @return true if the metadata is a measures dimension; false otherwise
     */
    public static boolean isMeasureDimension(IMetadata meta) {
        // Besides measures and measure members, this accepts a dimension flagged as the measures
        // dimension and a hierarchy whose dimension is, so it is a superset of isMeasure.
        if (meta.getObjectType() == MEASURE) {
            return true;
        } else if (meta.getObjectType() == MEMBER) {
            return ((IMember)meta).isMeasure();
        } else if (meta.getObjectType() == DIMENSION) {
            return ((IDimension)meta).isMeasuresDimension();
        } else if (meta.getObjectType() == HIERARCHY) {
            // Assumes a hierarchy always has a dimension; a null here throws NullPointerException.
            return ((IHierarchy)meta).getDimension().isMeasuresDimension();
        } 
        return false;
    }
    /**
     * Indicates whether the specified metadata is a member
     * @param meta the metadata to check
     * @return true if the metadata is a member; false otherwise
     */
    public static boolean isMember(IMetadata meta) {
        // MEASURE counts as a member too, so isMember and isMeasure overlap for MEASURE objects.
        return (meta.getObjectType() == MEMBER || meta.getObjectType() == MEASURE);
    }
    /**
     * Indicates whether the specified metadata is a named set
     * @param meta the metadata to check
     * @return true if the metadata is a named set; false otherwise
     */
    public static boolean isNamedSet(IMetadata meta) {
        return meta.getObjectType() == NAMED_SET;
    }
    /**
     * Indicates whether the specified metadata is a namespace
     * @param meta the metadata to check
     * @return true if the metadata is a namespace; false otherwise
     */
    public static boolean isNamespace(IMetadata meta) {
        return meta.getObjectType() == NAMESPACE;
    }
    /**
     * Indicates whether the specified metadata is a project
     * @param meta the metadata to check
     * @return true if the metadata is a project; false otherwise
     */
    public static boolean isProject(IMetadata meta) {
        return meta.getObjectType() == PROJECT;
    }
    /**
     * Indicates whether the specified metadata is a property
     * @param meta the metadata to check
     * @return true if the metadata is a property; false otherwise
     */
    public static boolean isProperty(IMetadata meta) {
        return meta.getObjectType() == PROPERTY;
    }
    /**
     * Indicates whether the specified metadata is a query item
     * @param meta the metadata to check
     * @return true if the metadata is a query item; false otherwise
     */
    public static boolean isQueryItem(IMetadata meta) {
        return meta.getObjectType() == QUERY_ITEM;
    }
    /**
     * Indicates whether the specified metadata is a relationship
     * @param meta the metadata to check
     * @return true if the metadata is a relationship; false otherwise
     */
    public static boolean isRelationship(IMetadata meta) {
        return meta.getObjectType() == RELATIONSHIP;
    }
    /**
     * Indicates whether the specified metadata is a scope relationship
     * @param meta the metadata to check
     * @return true if the metadata is a scope relationship; false otherwise
     */
    public static boolean isScopeRelationship(IMetadata meta) {
        return meta.getObjectType() == SCOPE_RELATIONSHIP;
    }
    /**
     * Indicates whether the specified metadata is a shortcut
     * @param meta the metadata to check
     * @return true if the metadata is a shortcut; false otherwise
     */
    public static boolean isShortcut(IMetadata meta) {
        return meta.getObjectType() == SHORTCUT;
    }
    /**
     * Indicates whether the specified metadata is a variable
     * @param meta the metadata to check
     * @return true if the metadata is a variable; false otherwise
     */
    public static boolean isVariable(IMetadata meta) {
        return meta.getObjectType() == VARIABLE;
    }
    /**
     * Indicates whether the specified metadata is a filter
     * @param meta the metadata to check
     * @return true if the metadata is a filter; false otherwise
     */
    public static boolean isFilter(IMetadata meta) {
        return meta.getObjectType() == FILTER;
    }
    /**
     * Indicates whether the specified metadata is a query subject
     * @param meta the metadata to check
     * @return true if the metadata is a query subject; false otherwise
     */
    public static boolean isQuerySubject(IMetadata meta) {
        return meta.getObjectType() == QUERY_SUBJECT;
    }

    /**
     * Indicates whether the specified metadata is OLAP metadata.
     * @param meta the metadata to check
     * @return true if the metadata is OLAP metadata; false otherwise
     */
    public static boolean isOLAP(IMetadata meta) {
        // Only the listed types can be OLAP; any other type, including MEASURE, falls through to
        // false.
        switch (meta.getObjectType()) {
        case ALIAS:
        case CUBE:
        case DIMENSION:
        case HIERARCHY:
        case LEVEL:
        case PROPERTY:
        case NAMED_SET:
            return true;
        // A member is OLAP unless it is a measure whose query subject is an IDbMeasureDimension.
        case MEMBER:
            if (meta instanceof IMeasure) {
                IMetadata qs = ((IMeasure)meta).getQuerySubject();
                if (qs instanceof IDbMeasureDimension) return false;
            }
            return true;
        case CALCULATION:
            // A calculation is OLAP only when its calc type is exactly "namedSet"; a null calc
            // type throws NullPointerException.
            String calcType = ((ICalculation)meta).getCalcType();
            if (calcType.equals("namedSet")) {
                return true;
            }
            // Other calculation types break out of the switch and reach the final false.
            break;
        case QUERY_ITEM:
            // A query item without a hierarchy falls out of the switch and reports false; with
            // one, it is OLAP unless its query subject is an IDbDimension.
            if (((IQueryItem)meta).getHierarchy() != null) {
                IMetadata qs = ((IQueryItem)meta).getQuerySubject();
                if (qs instanceof IDbDimension) return false;
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether the specified metadata is ROLAP metadata.
     * @param metadata the metadata to check
     * @return true if the metadata is ROLAP metadata; false otherwise
     */
    public static boolean isROLAP(IMetadata metadata) {
        boolean retVal = false;
        IDimension dimension = null;
        // Resolves the owning dimension of the object and asks whether its cube's provider code is
        // ROLAP; a cube is checked directly.
        switch (metadata.getObjectType()) {
        case CUBE: {
            ICube cube = (ICube)metadata;
            String providerCode = MetadataUtil.getProviderCode(cube);
            retVal = DataSourceTypeEnum.isROLAP(providerCode);
            return retVal;
        }
        case DIMENSION:
            dimension = (IDimension)metadata;
            break;
        case HIERARCHY:
            dimension =
                ((IHierarchy)metadata).getDimension();
            break;
        case LEVEL:
            dimension =
                ((ILevel)metadata).getHierarchy().getDimension();
            break;
        case PROPERTY:
            dimension =
                ((IProperty)metadata).getDimension();
            break;
        case NAMED_SET:
            dimension =
                ((INamedSet)metadata).getDimension();
            break;
        // Aliases and calculations take the answer from their parent object, recursing until a
        // type that resolves a dimension or ends the search.
        case ALIAS:
            return isROLAP(metadata.getParentObject());
        case CALCULATION:
            return isROLAP(metadata.getParentObject());
        case MEMBER:
            dimension =
                ((IMember)metadata).getDimension();
            break;
        case QUERY_ITEM: {
            // A query item without a hierarchy leaves the dimension null, giving false.
            IHierarchy hierarchy = ((IQueryItem)metadata).getHierarchy();
            if (hierarchy != null) {
                dimension = hierarchy.getDimension();
            }
            break;
        }
        }
        // Types with no case here, or no dimension found, report false.
        if (dimension != null) {
            ICube cube = dimension.getCube();
            String providerCode = MetadataUtil.getProviderCode(cube);
            retVal = DataSourceTypeEnum.isROLAP(providerCode);
        }       
        return retVal;
    }
}
