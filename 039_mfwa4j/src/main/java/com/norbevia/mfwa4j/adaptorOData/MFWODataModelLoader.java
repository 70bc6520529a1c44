/*
 * Builds a metadata model tree from an OData service's metadata, as nodes under a project node.
 * setupProject creates the project node, and load then fetches the service metadata and adds a
 * namespace and a data source for each schema that has entity containers. loadObjects turns each
 * container's entity sets and function imports into query subjects. getProperties then recurses:
 * simple properties become query items, complex properties become struct folders and navigation
 * properties become multiset folders, while a shared hierarchy list holds the current chain of
 * entity types. Every name comes from the connection's ID generator, and each named node gets a
 * localized name in the design locale.
 */
package com.norbevia.mfwa4j.adaptorOData;

import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.LinkedList;
import java.util.List;

import org.core4j.Enumerable;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.ODataConsumers;
import org.odata4j.consumer.behaviors.OClientBehavior;
import org.odata4j.consumer.behaviors.OClientBehaviors;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;

final class MFWODataModelLoader {

	/**
	 * Usage values written to each simple query item: key properties are identifiers, numeric
	 * types are facts, and all other types are attributes.
	 */
	private static final String USAGE_IDENTIFIER = "identifier";
	private static final String USAGE_ATTRIBUTE = "attribute";
	private static final String USAGE_FACT = "fact";
	
	private MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	private MFWODataConnection mOwnerConnection = null;
	private MFWCrnIDGenerator mIDGenerator = null;
	private String mContentLocale = null;
	/**
	 * Holds the metadata fetched by the most recent load call.
	 */
	private EdmDataServices dataServices;
	
	/**
	 * The generator is taken from the connection once, so every generated name in the tree comes
	 * from one generator. The design locale becomes the project locale and the locale of every
	 * localized name.
	 */
	MFWODataModelLoader(MFWRequestContextUser aContext, MFWODataConnection odataConnection, String designLocale) {
		mOwnerConnection = odataConnection;
		mIDGenerator = odataConnection.getIDGenerator();
		mContentLocale = designLocale;
	}
	
	/**
	 * After this, any further setupProject or load call on this instance throws
	 * NullPointerException, because the model resources and the generator are gone.
	 */
	public void destroy() {
		gModelRes = null;
		mOwnerConnection = null;
		mIDGenerator = null;
	}

	/**
	 * Adds the project node with a fixed ID, a name, both locales, and empty parameter map and
	 * security view containers. load adds its namespaces, data sources and physical source link
	 * under the node passed to it as objProj.
	 */
	public MFWNodeObject setupProject(MFWNodeObject rootNode, String name) {
		MFWNodeObject objProj = rootNode.addObjectNode(gModelRes.RID_project);
		MFWException.ASSERT(objProj != null, "Failed to add the project node");
		objProj.addProperty(gModelRes.RID_ID, "[]");
		objProj.addProperty(gModelRes.RID_name, name);
		objProj.addProperty(gModelRes.RID_locale, mContentLocale);
		objProj.addProperty(gModelRes.RID_defaultLocale, mContentLocale);
		objProj.addObjectNode(gModelRes.RID_parameterMaps);
		objProj.addObjectNode(gModelRes.RID_securityViews);
		return objProj;
	}

	void load(MFWNodeObject objProj, String dataSrcName, MFWDSConnectionSpec connectionSpec, String url) {

		ODataConsumer consumer;

		// Basic authentication is added only when a sign-on user ID is present; otherwise the
		// consumer is created from the URL alone.
		if (connectionSpec.getSignonUserID() != null) {
			OClientBehavior behaviour = OClientBehaviors.basicAuth(connectionSpec.getSignonUserID(), connectionSpec.getSignonUserPWD());
			consumer = ODataConsumers.newBuilder(url).setClientBehaviors(behaviour).build();
		} else {
			consumer = ODataConsumers.create(url);
		}

		// A single metadata request returns every schema. Schemas without entity containers are
		// skipped, so a schema that holds only types produces no namespace and no data source.
		dataServices = consumer.getMetadata();
		List<EdmSchema> schemas = dataServices.getSchemas();

		for (EdmSchema schema : schemas) {
			List<EdmEntityContainer> containers = schema.getEntityContainers();

			if (containers.isEmpty()) {
				continue;
			}

			MFWNodeObject objNamespace = objProj.addObjectNode(gModelRes.RID_namespace);

			String nsName = mIDGenerator.generate(objNamespace, schema.getNamespace(), true);
			addLocalizedProp(objNamespace, nsName);

			// Each qualifying schema gets its own data source node. Its generated ID is passed to
			// loadObjects, so every query subject under that schema refers back to it. The ASSERT
			// stops loading if the generator set no ID.
			MFWNodeObject objDataSrc = objProj.addObjectNode(gModelRes.RID_dataSource);
			String dsName = mIDGenerator.generate(objDataSrc, dataSrcName, true);

			String sDataSourceID = objDataSrc.getPropertyValue(gModelRes.RID_ID);
			MFWException.ASSERT(sDataSourceID != null, "Failed to generate an ID property");

			objDataSrc.addProperty(gModelRes.RID_name, dsName);
			objDataSrc.addProperty(gModelRes.RID_cmDataSource, dataSrcName);
			objDataSrc.addProperty(gModelRes.RID_queryType, "relational");
			objDataSrc.addProperty(gModelRes.RID_interface, "ODATA");

			loadObjects(objNamespace, containers, dataSrcName, sDataSourceID);
		}

		// After all schemas are loaded, one physical source keyed by the data source name is found
		// or added through the cluster's link manager and linked to the project. This happens even
		// when no schema produced a namespace.
		MFWMetadataSource aPhysSourceStatic = MFWMetadataSource.create("modelPhysicalFM");
		aPhysSourceStatic.addConnectionItem("modelFilePath", dataSrcName);
		short idLinkSrcStatic = mOwnerConnection.getCluster().getLinkManager().findOrAddLink(aPhysSourceStatic, objProj);
		objProj.addLinkNode(gModelRes.RID_physicalSource, idLinkSrcStatic, "/physicalSources/physicalSource");
	}
	
	/**
	 * Each container becomes a child namespace of the schema namespace. Entity sets become query
	 * subjects with a SQL definition and a PK determinant, and function imports become query
	 * subjects with procedure parameters. The hierarchy list is reused and emptied after each
	 * subject, so every cycle check starts from that subject's own type.
	 */
	private void loadObjects(MFWNodeObject rootNs, List<EdmEntityContainer> containers, String sCmDataSrcName, String dataSourceID) {
		LinkedList<EdmEntityType> hierarchy = new LinkedList<>();

		for (EdmEntityContainer container : containers) {
			MFWNodeObject namespace = rootNs.addObjectNode(gModelRes.RID_namespace);

			String name = mIDGenerator.generate(namespace, container.getName(), true);
			addLocalizedProp(namespace, name);

			for (EdmEntitySet eSet : container.getEntitySets()) {
				EdmEntityType eType = eSet.getType();
				// The entity set's own type starts the chain, so a navigation property that points
				// back to this type is skipped.
				hierarchy.add(eType);

				MFWNodeObject qsObj = namespace.addObjectNode(gModelRes.RID_querySubject);
				String qsName = mIDGenerator.generate(qsObj, eSet.getName(), true);
				addLocalizedProp(qsObj, qsName);
				qsObj.addProperty(gModelRes.RID_dataSourceRef, dataSourceID);
				qsObj.addProperty(gModelRes.RID_definitionType, 1);
				qsObj.addProperty(gModelRes.RID_sql, makeSql(sCmDataSrcName, eSet.getName()));
				qsObj.addProperty(gModelRes.RID_tableType, "table");

				getProperties(qsObj, hierarchy);

				MFWNodeObject determinant = qsObj.addObjectNode(gModelRes.RID_determinant);
				determinant.addProperty(gModelRes.RID_name, "PK");
				determinant.addProperty(gModelRes.RID_identifiesRow, true);

				// The key node gets one refobj per key property, each built from the query
				// subject's ID and the key name. For example, keys OrderID and LineNo give two
				// refobj entries.
				MFWNodeObject keyObj = determinant.addObjectNode(gModelRes.RID_key);
				String parentId = qsObj.getPropertyValue(gModelRes.RID_ID);

				List<String> keys = eType.getKeys();
				for (String key : keys) {
					String refObj = MFWCrnIDHelper.addEntryToID(parentId, key);
					keyObj.addProperty(gModelRes.RID_refobj, refObj);
				}

				// Clearing the list keeps one entity set's chain from blocking the navigations of
				// the next entity set.
				hierarchy.clear();
			}

			List<EdmFunctionImport> functions = container.getFunctionImports();

			for (EdmFunctionImport function : functions) {
				MFWNodeObject qsObj = namespace.addObjectNode(gModelRes.RID_querySubject);
				String qsName = mIDGenerator.generate(qsObj, function.getName(), true);
				addLocalizedProp(qsObj, qsName);
				// Unlike entity set subjects, function subjects also get a canonical name and
				// definition type 3 instead of 1, and they carry no SQL and no determinant.
				qsObj.addProperty(gModelRes.RID_canonicalName, qsName);
				qsObj.addProperty(gModelRes.RID_dataSourceRef, dataSourceID);
				qsObj.addProperty(gModelRes.RID_definitionType, 3);

				EdmType eType = function.getReturnType();

				// A missing or simple return type adds no query items. A collection is unwrapped to its item
				// type, and only an entity type result adds query items.
				if (eType != null && !eType.isSimple()) {
					if (eType instanceof EdmCollectionType) {
						eType = ((EdmCollectionType)eType).getItemType();
					}

					if (eType instanceof EdmEntityType) {
						hierarchy.add((EdmEntityType)eType);
						getProperties(qsObj, hierarchy);
						hierarchy.clear();
					}
				}

				List<EdmFunctionParameter> parameters = function.getParameters();

				// Each parameter becomes a procParameter node with its mapped type name and
				// nullability.
				for (EdmFunctionParameter parameter : parameters) {
					MFWNodeObject procParm = qsObj.addObjectNode(gModelRes.RID_procParameter);

					SimpleDataTypeConverter.DataTypeInfo mappedDType = SimpleDataTypeConverter.getMappingInfo(parameter);
					procParm.addProperty(gModelRes.RID_parameterName, parameter.getName());
					procParm.addProperty(gModelRes.RID_datatype, mappedDType.getTypeName());
					procParm.addProperty(gModelRes.RID_nullable, Boolean.toString(mappedDType.isNullable()));
				}
			}
		}
	}

	/**
	 * Reads only the last type in the chain. Its simple and complex properties are added first,
	 * then its navigation properties, so query items come before navigation folders. Navigation
	 * handling pushes onto the chain and calls back into this method.
	 */
	private void getProperties(MFWNodeObject parent, LinkedList<EdmEntityType> hierarchy) {
		EdmEntityType eType = hierarchy.getLast();
		Enumerable<EdmProperty> properties = eType.getProperties();

		for (EdmProperty property : properties) {
			handleProperty(parent, eType, property);
		}

		Enumerable<EdmNavigationProperty> navProperties = eType.getNavigationProperties();

		for (EdmNavigationProperty property : navProperties) {
			handleNavigationProperty(parent, property, hierarchy);
		}
	}
	
	private void handleProperty(MFWNodeObject objParent, EdmStructuralType eType, EdmProperty eProperty) {
		if (eProperty.getType().isSimple()) {
			handleSimpleProperty(objParent, eType, eProperty);
		} else {
			handleComplexProperty(objParent, eType, eProperty);
		}
	}

	/**
	 * Follows a navigation property into its target type as a multiset folder. The loop returns
	 * early if getName of the target matches any type already in the chain. This stops endless
	 * recursion on cyclic associations, such as Order to Customer and back to Order.
	 */
	private void handleNavigationProperty(MFWNodeObject parent, EdmNavigationProperty eProperty, LinkedList<EdmEntityType> hierarchy) {
		String name = eProperty.getName();
		EdmAssociationEnd toRole = eProperty.getToRole();
		EdmAssociationEnd fromRole = eProperty.getFromRole();
		EdmEntityType eType = toRole.getType();

		for (int i = 0; i < hierarchy.size(); i++) {
			if (hierarchy.get(i).getName().equals(eType.getName())) {
				return;
			}
		}

		String dataType = "multiset";

		MFWNodeObject queryItemFolder = parent.addObjectNode(gModelRes.RID_queryItemFolder);
		queryItemFolder.addProperty(gModelRes.RID_datatype, dataType);

		// Multiplicities map to minimum and maximum cardinality: ZERO_TO_ONE gives zero..one, ONE
		// gives one..one, and any other value, such as MANY, gives one..many. The from role sets
		// the left side and the to role sets the right side.
		EdmMultiplicity fromRoleMultiplicity = fromRole.getMultiplicity();

		if (fromRoleMultiplicity == EdmMultiplicity.ZERO_TO_ONE) {
			queryItemFolder.addProperty(gModelRes.RID_leftmincard, "zero");
			queryItemFolder.addProperty(gModelRes.RID_leftmaxcard, "one");
		} else if (fromRoleMultiplicity == EdmMultiplicity.ONE) {
			queryItemFolder.addProperty(gModelRes.RID_leftmincard, "one");
			queryItemFolder.addProperty(gModelRes.RID_leftmaxcard, "one");
		} else {
			queryItemFolder.addProperty(gModelRes.RID_leftmincard, "one");
			queryItemFolder.addProperty(gModelRes.RID_leftmaxcard, "many");
		}

		EdmMultiplicity toRoleMultiplicity = toRole.getMultiplicity();

		if (toRoleMultiplicity == EdmMultiplicity.ZERO_TO_ONE) {
			queryItemFolder.addProperty(gModelRes.RID_rightmincard, "zero");
			queryItemFolder.addProperty(gModelRes.RID_rightmaxcard, "one");
		} else if (toRoleMultiplicity == EdmMultiplicity.ONE) {
			queryItemFolder.addProperty(gModelRes.RID_rightmincard, "one");
			queryItemFolder.addProperty(gModelRes.RID_rightmaxcard, "one");
		} else {
			queryItemFolder.addProperty(gModelRes.RID_rightmincard, "one");
			queryItemFolder.addProperty(gModelRes.RID_rightmaxcard, "many");
		}

		String sUsedName = mIDGenerator.generate(queryItemFolder, name, true);
		addLocalizedProp(queryItemFolder, sUsedName);

		// Add each property of the navigation target type
		hierarchy.add(eType);
		getProperties(queryItemFolder, hierarchy);
		// Removing the target after the recursion restores the chain for the parent's remaining
		// navigation properties.
		hierarchy.removeLast();
	}

	/**
	 * Writes a query item with a generated name, the OData property name as its external name, and
	 * the mapped type facets converted to strings.
	 */
	private void handleSimpleProperty(MFWNodeObject parent, EdmStructuralType eType, EdmProperty property) {

		MFWNodeObject queryItem = parent.addObjectNode(gModelRes.RID_queryItem);

		String sUsedName = mIDGenerator.generate(queryItem, property.getName(), true);
		addLocalizedProp(queryItem, sUsedName);

		queryItem.addProperty(gModelRes.RID_externalName, property.getName());

		SimpleDataTypeConverter.DataTypeInfo mappedDType = SimpleDataTypeConverter.getMappingInfo(property);

		queryItem.addProperty(gModelRes.RID_datatype, mappedDType.getTypeName());
		queryItem.addProperty(gModelRes.RID_precision, Integer.toString(mappedDType.getDefaultPrecision()));
		queryItem.addProperty(gModelRes.RID_scale, Integer.toString(mappedDType.getDefaultScale()));
		queryItem.addProperty(gModelRes.RID_size, Integer.toString(mappedDType.getDefaultSize()));
		queryItem.addProperty(gModelRes.RID_nullable, Boolean.toString(mappedDType.isNullable()));

		String usage = null;

		// Usage is decided in order. A name found in the entity type's keys makes the item an
		// identifier. Otherwise a numeric category, such as Int32 or Decimal, makes it a fact, and
		// any other category makes it an attribute. For the fields of a complex property, eType is
		// the enclosing type that was passed down, so those fields are checked against its keys.
		if (eType instanceof EdmEntityType) {
			List<String> keys = ((EdmEntityType) eType).getKeys();

			if (keys.contains(property.getName())) {
				usage = USAGE_IDENTIFIER;
			}
		}

		if (usage == null) {
			byte typeCategory = mappedDType.getTypeCategory();

			if (typeCategory == SimpleDataTypeConverter.kOperandTypeNumeric) {
				usage = USAGE_FACT;
			} else {
				usage = USAGE_ATTRIBUTE;
			}
		}

		queryItem.addProperty(gModelRes.RID_usage, usage);
	}

	/**
	 * Turns a complex property into a struct folder and passes each field to handleProperty, so a
	 * nested complex field creates a further nested folder. The enclosing eType is passed to the
	 * fields, not the complex type.
	 */
	private void handleComplexProperty(MFWNodeObject parent, EdmStructuralType eType, EdmProperty property) {
		EdmType type = property.getType();
		EdmStructuralType complexType = (EdmStructuralType)type;
		Enumerable<EdmProperty> fields = complexType.getProperties();

		MFWNodeObject queryItemFolder = parent.addObjectNode(gModelRes.RID_queryItemFolder);
		queryItemFolder.addProperty(gModelRes.RID_datatype, "struct");

		String sUsedName = mIDGenerator.generate(queryItemFolder, property.getName(), true);
		addLocalizedProp(queryItemFolder, sUsedName);

		for (EdmProperty field : fields) {
			handleProperty(queryItemFolder, eType, field);
		}
	}

	/**
	 * Example: data source Sales and entity set Orders give <sql type="norbevia">Select
	 * <column>*</column>from<table>[Sales]."Orders"</table></sql>.
	 */
	private String makeSql(String sCmDataSrcName, String resourceName) {
		StringBuilder out = new StringBuilder();
		out.append("<sql type=\"norbevia\">");
		out.append("Select <column>*</column>");
		out.append("from<table>[");
		out.append(sCmDataSrcName);
		out.append("].\"");
		out.append(resourceName);
		out.append("\"</table>");
		out.append("</sql>");
		return out.toString();
	}

	/**
	 * The localized name is a separate child name node that holds the locale and the value, next
	 * to the properties the generator sets on the parent.
	 */
	private MFWNodeObject addLocalizedProp(MFWNodeObject objParent, String name) {
		MFWNodeObject objLocProp = objParent.addObjectNode(gModelRes.RID_name);
		objLocProp.addProperty(gModelRes.RID_locale, mContentLocale);
		objLocProp.addProperty(gModelRes.RID__Value, name);
		return objLocProp;
	}
}
