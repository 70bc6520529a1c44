/*
 * Builds the metadata wrapper object for a node in a model tree, picking the concrete class by the
 * resource ID of the node's name. A static, read-only map ties each resource ID to a small
 * factory; newInstance looks up the last handle's ID and passes the connection and the whole
 * handle path on unchanged. Some factories query the connection for an extra property first, or
 * walk up the handle's parents, to pick a subtype. IDs that have no entry, and some property
 * values, produce null rather than an object, so callers must handle a null result.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.DimensionTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class MFWMetadataFactory
{
	/**
	 * The last element of handles is the node being wrapped, and earlier elements are passed on as
	 * its path, so the array must not be empty. Because the map's get falls back to DEFAULT, an
	 * unknown resource ID returns null from the default factory instead of failing on a null
	 * factory.
	 */
	public static MFWMetadata newInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
	{
		return FACTORY.get(handles[handles.length - 1].getNameRID()).newMfwInstance(connection, handles);
	}

	/**
	 * Each map entry implements this with the same arguments newInstance received, so a subclass
	 * sees the full handle path and not just the target handle.
	 */
	protected abstract MFWMetadata newMfwInstance(MFWMetadataConnection connection, MFWMultiRequestHandle[] handles);

	/**
	 * Compared with the definitionType property of a dimension node to choose the database-query
	 * variant of a dimension class.
	 */
	private static String dbQuery = "dbQuery";

	/**
	 * An anonymous HashMap subclass filled by its instance initializer, then wrapped read-only, so
	 * no entries can be added after class loading. The wrapper delegates get to the inner map, so
	 * the overridden get with the DEFAULT fallback still applies to lookups through FACTORY.
	 */
	private static final Map<Short, MFWMetadataFactory> FACTORY = Collections
	    .<Short, MFWMetadataFactory> unmodifiableMap(new HashMap<Short, MFWMetadataFactory>()
	    {
		    // Field initializers and instance initializers run in the order they are written, so
		    // modelRes is set before the block below reads its resource IDs.
		    MFWModelRes modelRes = MFWModelRes.getInstance();
		    {
			    put(modelRes.RID_project, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWProject(connection, handles);
				    }
			    });
			    put(modelRes.RID_folder, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFolder(connection, handles);
				    }
			    });
			    put(modelRes.RID_namespace, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWNamespace(connection, handles);
				    }
			    });
			    put(modelRes.RID_dataSource, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWDataSource(connection, handles);
				    }
			    });
			    put(modelRes.RID_dimension, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // Both the type and the definitionType of the target handle are read,
					    // because the choice is a two-by-two matrix. For example, a MEASURE type
					    // with definitionType "dbQuery" gives MFWdbMeasureDimension, and any other
					    // type with a definitionType other than "dbQuery" gives MFWDimension.
					    MFWDimension dimension = null;
					    String type = connection.queryValue(handles[handles.length - 1], MFWModelRes.getInstance().RID_type,
					        new short[] {});
					    DimensionTypeEnum dimensionType = DimensionTypeEnum.fromFMDimensionTypeString(type);
					    String queryType = connection.queryValue(handles[handles.length - 1], MFWModelRes.getInstance().RID_definitionType,
					        new short[] {});
					    // Any type that does not map to MEASURE, including an unrecognized one,
					    // goes to the non-measure branch.
					    if (dimensionType == DimensionTypeEnum.MEASURE)
					    {
						    // Calling equals on the constant means a null definitionType simply
						    // counts as not "dbQuery".
						    if (dbQuery.equals(queryType))
						    {
							    dimension = new MFWdbMeasureDimension(connection, handles);
						    }
						    else
						    {
							    dimension = new MFWMeasureDimension(connection, handles);
						    }
					    }
					    else
					    {
						    if (dbQuery.equals(queryType))
						    {
							    dimension = new MFWdbDimension(connection, handles);
						    }
						    else
						    {
							    dimension = new MFWDimension(connection, handles);
						    }
					    }
					    return dimension;
				    }
			    });
			    put(modelRes.RID_hierarchy, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    MFWHierarchy hierarchy = null;
					    // Only the exact string "true" selects the parent-child class. A null,
					    // missing or differently cased value falls back to the plain hierarchy.
					    boolean parentChild = ("true".equals(connection.queryValue(handles[handles.length - 1],
					        MFWModelRes.getInstance().RID_parentChild,
					        new short[] {})));
					    if (parentChild)
					    {
						    hierarchy = new MFWParentChildHierarchy(connection, handles);
					    }
					    else
					    {
						    hierarchy = new MFWHierarchy(connection, handles);
					    }
					    return hierarchy;
				    }
			    });
			    put(modelRes.RID_level, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWLevel(connection, handles);
				    }
			    });
			    put(modelRes.RID_member, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWMember(connection, handles);
				    }
			    });
			    put(modelRes.RID_measure, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWMeasure(connection, handles);
				    }
			    });
			    put(modelRes.RID_relationship, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWRelationship(connection, handles);
				    }
			    });
			    put(modelRes.RID_scopeRelationship, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWScopeRelationship(connection, handles);
				    }
			    });
			    put(modelRes.RID_querySubject, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWQuerySubject(connection, handles);
				    }
			    });
			    put(modelRes.RID_updateSubject, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // Update subjects are built with the same class as query subjects.
					    return new MFWQuerySubject(connection, handles);
				    }
			    });
			    put(modelRes.RID_queryItem, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // The owning object decides the query item subtype, and folders between
					    // the item and its owner are only grouping. For example, an item whose
					    // parents are queryItemFolder, then queryItemFolder, then a hierarchy
					    // resolves to MFWQueryItemOfHierarchy.
					    MFWQueryItem queryItem = null;
					    MFWMultiRequestHandle parent = null;
					    for (parent = handles[handles.length - 1].getParent(); parent != null
					        && "queryItemFolder".equals(parent.getName()); parent = parent.getParent())
					    {
						    // find out the real parent, skipping any nested queryItemFolder levels
					    }
					    // The walk assumes the item has an ancestor whose name is not
					    // queryItemFolder. An owner whose ID is not one of the four checked below
					    // leaves queryItem null, and that null is returned.
					    short parentRID = parent.getNameRID();
					    if (modelRes.RID_dimension == parentRID)
					    {
						    queryItem = new MFWQueryItemOfDimension(connection, handles);
					    }
					    else if (modelRes.RID_hierarchy == parentRID)
					    {
						    queryItem = new MFWQueryItemOfHierarchy(connection, handles);
					    }
					    else if (modelRes.RID_level == parentRID)
					    {
						    queryItem = new MFWQueryItemOfLevel(connection, handles);
					    }
					    else if (modelRes.RID_querySubject == parentRID)
					    {
						    queryItem = new MFWQueryItemOfQuerySubject(connection, handles);
					    }
					    return queryItem;
				    }
			    });
			    put(modelRes.RID_shortcut, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWShortcut(connection, handles);
				    }
			    });
			    // This ID is looked up by name rather than through a field of modelRes, and a
			    // dimension folder is built as an MFWProject.
			    put(modelRes.getResourceID("dimensionFolder"), new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWProject(connection, handles);
				    }
			    });
			    put(modelRes.RID_hierarchyFolder, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFolder(connection, handles);
				    }
			    });
			    put(modelRes.RID_measureFolder, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFolder(connection, handles);
				    }
			    });
			    put(modelRes.RID_queryItemFolder, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFolder(connection, handles);
				    }
			    });
			    put(modelRes.RID_calculation, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    MFWCalculation calculation = null;
					    // The calcType property of the target handle chooses the calculation
					    // subclass. Any value other than "unknown", "namedSet" or "macros",
					    // including null, returns null.
					    String calcType = connection.queryValue(handles[handles.length - 1],
					        MFWModelRes.getInstance().RID_calcType, new short[] {});
					    if ("unknown".equals(calcType))
					    {
						    calculation = new MFWCalculationUnknown(connection, handles);
					    }
					    else if ("namedSet".equals(calcType))
					    {
						    calculation = new MFWCalculationNamedSet(connection, handles);
					    }
					    else if ("macros".equals(calcType))
					    {
						    calculation = new MFWCalculationMacros(connection, handles);
					    }
					    return calculation;
				    }
			    });
			    put(modelRes.RID_parameterMap, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // Parameter maps and their entries are wrapped as alias objects.
					    return new MFWAlias(connection, handles);
				    }
			    });
			    put(modelRes.RID_parameterMapEntry, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWAliasEntry(connection, handles);
				    }
			    });
			    put(modelRes.RID_filterDefinition, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // Filter definitions, preview filters and security filter definitions all
					    // map to the same embedded-filter class.
					    return new MFWEmbeddedFilter(connection, handles);
				    }
			    });
			    put(modelRes.RID_previewFilter, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWEmbeddedFilter(connection, handles);
				    }
			    });
			    put(modelRes.RID_securityFilterDefinition, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWEmbeddedFilter(connection, handles);
				    }
			    });
			    put(modelRes.RID_securityObject, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWSecurityObject(connection, handles);
				    }
			    });
			    put(modelRes.RID_basedOn, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWSecurityFilterBasedOn(connection, handles);
				    }
			    });
			    put(modelRes.RID_modelDataSecurityObjects, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWModelDataSecurityObject(connection, handles);
				    }
			    });
			    put(modelRes.RID_filter, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFilter(connection, handles);
				    }
			    });
			    put(modelRes.RID_cube, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWCube(connection, handles);
				    }
			    });
			    put(modelRes.RID_property, new MFWMetadataFactory()
			    {
				    // only properties nested under the "SAP BW Variables" property are treated as variables
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    // The parent must itself be named "property", and its name value is
					    // queried from the connection and compared with the fixed string. A
					    // property without a parent, or under any other parent, returns null.
					    MFWMultiRequestHandle parent = handles[handles.length - 1].getParent();
					    boolean isVariable = (parent != null && parent.getName().equals("property") && "SAP BW Variables".equals(connection
					        .queryValue(
					            parent, MFWModelRes
					                .getInstance().RID_name,
					            new short[] {})));
					    if (isVariable)
					    {
						    return new MFWVariable(connection, handles);
					    }
					    else
					    {
						    return null;
					    }
				    }
			    });
			    put(modelRes.RID_relationshipShortcut, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWRelationshipShortcut(connection, handles);
				    }
			    });
			    put(modelRes.RID_determinant, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWDeterminant(connection, handles);
				    }
			    });
			    put(modelRes.RID_index, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWIndex(connection, handles);
				    }
			    });
			    put(modelRes.RID_physicalSource, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalSource(connection, handles);
				    }
			    });
			    put(modelRes.RID_table, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalTable(connection, handles);
				    }
			    });
			    put(modelRes.RID_column, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalColumn(connection, handles);
				    }
			    });
			    put(modelRes.RID_subroutine, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalSubroutine(connection, handles);
				    }
			    });
			    put(modelRes.RID_procArgument, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalProcArgument(connection, handles);
				    }
			    });
			    put(modelRes.RID_procResult, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWPhysicalProcResult(connection, handles);
				    }
			    });
			    put(modelRes.RID_procParameter, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWProcParameter(connection, handles);
				    }
			    });
			    put(modelRes.RID_result, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWProcResult(connection, handles);
				    }
			    });
			    put(modelRes.RID_function, new MFWMetadataFactory()
			    {
				    @Override
				    protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
				    {
					    return new MFWFunction(connection, handles);
				    }
			    });
		    }

		    // Used by newInstance so that a lookup always yields a factory object. DEFAULT is read
		    // at call time, after class initialization has assigned it, even though it is declared
		    // below FACTORY.
		    @Override
		    public MFWMetadataFactory get(Object key) // get() can't return null
		    {
			    MFWMetadataFactory f = super.get(key);
			    if (f == null)
			    {
				    f = DEFAULT;
			    }
			    return f;
		    }
	    });

	/**
	 * Used for every resource ID with no map entry. It returns null, so unrecognized node types
	 * produce no metadata object.
	 */
	private static final MFWMetadataFactory DEFAULT = new MFWMetadataFactory()
	{
		@Override
		protected MFWMetadata newMfwInstance(final MFWMetadataConnection connection, final MFWMultiRequestHandle[] handles)
		{
			return null;
		}
	};

}
