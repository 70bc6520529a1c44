/*
 * Declares the metadata entry point: accessors for seven sub-toolkits and the top-level Metadata,
 * plus factories that build catalog, schema, table, view, synonym and reference objects from
 * names, object ids or other metadata objects. Several results feed other methods: sqlObjectType
 * yields the EType that sqlObject needs, sqlObject's result goes to synonymTarget, and that target
 * goes to synonym. Each deprecated short-named accessor near the end points to a metadata-prefixed
 * method declared above.
 */
package com.ibm.cognos.relmd.metadata;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableView;
import com.ibm.norbevia.relmd.metadata._schema.elements.DefaultSchema;
import com.ibm.norbevia.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaLevelObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface MetadataToolkit {

	MetadataImportToolkit metadataImportToolkit();

	MetadataBrowseToolkit metadataBrowseToolkit();

	MetadataObjectSelectionsToolkit metadataObjectSelectionsToolkit();

	MetadataObjectPathsToolkit metadataObjectPathsToolkit();

	MetadataSourceToolkit metadataSourceToolkit();

	MetadataXmlToolkit metadataXmlToolkit();

	MetadataSqlColumnConversionToolkit metadataSqlColumnConversionToolkit();

	Metadata metadata();

	/**
	 * Catalog, schema and view each have two overloads, one taking a Referenceable and one taking
	 * a plain name. Table has only the Referenceable form.
	 */
	Catalog catalog(Referenceable referenceable);

	Catalog catalog(String name);

	Schema schema(Referenceable referenceable);

	Schema schema(String name);

	/**
	 * These three methods take the same catalog and schema names but return different types, so
	 * the caller picks one by the type needed.
	 */
	DefaultSchema defaultSchema(String catalogName, String schemaName);

	ParentCatalogSchema parentCatalogSchema(String catalogName, String schemaName);

	/**
	 * This is one of three columnContainerObjectRef overloads. The others start from a TableView
	 * or a SchemaObjectPath.
	 */
	ColumnContainerObjectRef columnContainerObjectRef(SchemaLevelObjectRef schemaLevelObjectRef);

	DefaultCatalogSchema defaultCatalogSchema(String catalogName, String schemaName);

	/**
	 * Builds a Referenceable from an object id, which is the form the Referenceable-based
	 * factories take.
	 */
	Referenceable referenceable(String objectId);

	Table table(Referenceable referenceable);

	View view(Referenceable referenceable);

	View view(String name);

	/**
	 * Table and view both map to the one TableView type, which a columnContainerObjectRef overload
	 * also accepts.
	 */
	TableView tableView(Table table);

	TableView tableView(View view);

	/**
	 * Adapts a ParentCatalogSchemaHandler into a Handler over SchemaPath values.
	 */
	Handler<SchemaPath> contextHandler(ParentCatalogSchemaHandler handler);

	ColumnContainerObjectRef columnContainerObjectRef(TableView tableView);

	ColumnContainerObjectRef columnContainerObjectRef(SchemaObjectPath sop);

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataImportToolkit()
	 */
	@Deprecated
	MetadataImportToolkit importToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataBrowseToolkit()
	 */
	@Deprecated
	MetadataBrowseToolkit browseToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataObjectSelectionsToolkit()
	 */
	@Deprecated
	MetadataObjectSelectionsToolkit objectSelectionsToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataObjectPathsToolkit()
	 */
	@Deprecated
	MetadataObjectPathsToolkit objectPathsToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataSourceToolkit()
	 */
	@Deprecated
	MetadataSourceToolkit sourceToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataXmlToolkit()
	 */
	@Deprecated
	MetadataXmlToolkit xmlToolkit();

	/**
	 * @see com.ibm.cognos.relmd.metadata.MetadataToolkit#metadataSqlColumnConversionToolkit()
	 */
	@Deprecated
	MetadataSqlColumnConversionToolkit sqlColumnConversionToolkit();

	SqlObject sqlObject(Referenceable referent, SqlObject.EType type);

	/**
	 * Takes the current SchemaPath alongside the reference, so the result can depend on where the
	 * caller stands.
	 */
	ExternalSchemaReference resolvedExternalSchemaReference(ExternalSchemaReference externalEsr,
			SchemaPath currentSchemaPath);

	SynonymTarget synonymTarget(ExternalSchemaReference externalEsr, SqlObject sqlObject);

	Synonym synonym(Referenceable referenceable, SynonymTarget target);

	SqlObject.EType sqlObjectType(String typeName);

}
