package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.exception.XQEMessageKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * 
 * Represents a metadata description.
 * 
 * 
 */
public class ROLAPMetaMdSchema extends ROLAPMetaObject {

	private static final String DEFAULTLOCALE_ATTR = "defaultLocale";

	private static final String DEFAULTLOCALE = "en-us";

	// A cached list of children cubes
	private List<ROLAPMetaCube> cubes = null;

	private ROLAPMetaVirtualCube[] virtualCubes = null;

	private boolean capturedVirtualCubes = false;

	// Map from metadata key to the corresponding metadata object. Used to
	// represent a global scope for the metadata.
	private Map<ROLAPMetaObjectKey, ROLAPMetaObject> schemaRefsToObjects = null;

	private String defaultLocale = null;

	private String version = null;

	/**
	 * Overridden to implement a global scope for metadata objects. This is
	 * implemented using a map from metadata key to metadata object stored in
	 * this class. Metadata objects are directly stored in this map and are not
	 * related to each other directly through their properties. This is to allow
	 * the metadata to be represented by a strict tree structure.
	 * 
	 * @param key
	 *            The metadata key identifying the desired metadata object.
	 * @return The stored metadata object. Null is returned if no object was
	 *         found.
	 */
	public ROLAPMetaObject get(ROLAPMetaObjectKey key) {
		// Until the first put the map is null, so every lookup returns null rather than failing.
		ROLAPMetaObject result = null;

		Map<ROLAPMetaObjectKey, ROLAPMetaObject> refsToObjects = getSchemaRefsToObjects();
		if (refsToObjects != null) {
			result = refsToObjects.get(key);
		}
		return result;
	}

	/**
	 * Returns the common ROLAPMetaCubeModel, if there is one, for use mostly by
	 * the ROLAPCubeProviderMetaData class in models that have security.
	 * 
	 * @return The common ROLAPMetaCubeModel, or null.
	 */
	public ROLAPMetaCubeModel getCommonCubeModel() {
		// Both the cube model name in the key and the object name are the literal "Common", with
		// this schema as parent.
		ROLAPMetaObjectKey key = ROLAPMetaObject.createMetaObjectKey("Common",
				ROLAPMetaMdSchema.class, this.getName(),
				ROLAPMetaCubeModel.class, "Common");
		return (ROLAPMetaCubeModel) this.get(key);
	}

	/**
	 * Gets a list that contains the ROLAPMetaCubes this Schema contains.
	 * Implemented by getting the ROLAPMetaCubeModel from the ROLAPSchema's
	 * children and then calling getCubes on the ROLAPMetaCubeModel. May include
	 * Cubes from multiple ROLAPMetaCubeModels.
	 * 
	 * @return An list of ROLAPMetaCube objects.
	 */
	public ROLAPMetaCube[] getCubes() {
		// The list is built once and cached; cube models added after the first call are not seen.
		// Each call returns a fresh array, so callers may change it freely.
		if (this.cubes == null) {
			this.cubes = new ArrayList<ROLAPMetaCube>();
			int ct = this.getChildCount();
			for (int i = 0; i < ct; ++i) {
				ROLAPMetaObject child = this.getChild(i);
				if (child instanceof ROLAPMetaCubeModel) {
					ROLAPMetaCubeModel model = (ROLAPMetaCubeModel) child;
					ROLAPMetaCube[] cubeArray = model.getCubes();
					for (int k = 0; k < cubeArray.length; k++) {
						ROLAPMetaCube cube = cubeArray[k];
						this.cubes.add(cube);
					}
				}
			}
		}
		return this.cubes.toArray(new ROLAPMetaCube[0]);
	}

	/**
	 * Returns the schema references to objects map, which is used to
	 * re-establish object references that do not fit within a strict tree
	 * structure.
	 * 
	 * @return The schema references to objects map.
	 */
	public Map<ROLAPMetaObjectKey, ROLAPMetaObject> getSchemaRefsToObjects() {
		return this.schemaRefsToObjects;
	}

	/**
	 * Returns a collection containing the schema's virtual cube models.
	 * 
	 * @return a collection containing the schema's virtual cube models.
	 */
	public ROLAPMetaVirtualCube[] getVirtualCubes() {
		// The flag, not a null check, marks the capture as done, so a schema without a
		// virtualCubes element is not searched again after the DOM node has been cleared.
		if (!this.capturedVirtualCubes) {
			this.virtualCubes = null;
			Element virtualCubeModels = captureElement("virtualCubes");
			if (virtualCubeModels != null) {
				ROLAPMetaVirtualCubeModels models = new ROLAPMetaVirtualCubeModels();
				models.setNode(virtualCubeModels);
				this.virtualCubes = models.getVirtualCubes();
			}
			this.capturedVirtualCubes = true;
		}
		return this.virtualCubes;
	}

	/**
	 * Places the model object in the schema global scope.
	 * 
	 * @param objKey
	 *            The object holder.
	 * @param obj
	 *            The object to place in the global scope.
	 */
	public void put(ROLAPMetaObjectKey objKey, ROLAPMetaObject obj) {
		// Created lazily so that schemas that never register objects keep no map. A second put
		// with an equal key replaces the earlier object.
		if (this.schemaRefsToObjects == null) {
			this.schemaRefsToObjects = new HashMap<ROLAPMetaObjectKey, ROLAPMetaObject>();
		}
		this.schemaRefsToObjects.put(objKey, obj);
	}

	/**
	 * Clears the DOM tree stored in the ROLAPMetaObject, and resolves the
	 * metadata object cross-references stored in the model.
	 */
	public void captureContents() {
		super.captureContents();
		// Both the locale and the virtual cubes read the DOM, so they must be captured here before
		// clearDOMNode; after that the cached values are the only source.
		getMdSchemaDefaultLocale();
		// the metadata object model does not change after the initial read,
		// but since the virtual cubes have objects that are cross-referenced
		// in the mdschema, we need to create this intermediate object that
		// can be discarded after the xrefs are established
		getVirtualCubes();

		this.clearDOMNode();
	}

	protected String getMdSchemaDefaultLocale() {
		// When the attribute is missing the locale falls back to "en-us", so this never returns
		// null.
		if (this.defaultLocale == null) {
			this.defaultLocale = captureAttribute(DEFAULTLOCALE_ATTR);
			if (this.defaultLocale == null) {
				this.defaultLocale = DEFAULTLOCALE;
			}
		}
		return this.defaultLocale;
	}

	/**
	 * If the given ROLAPMetaSchema has problems, an exception is thrown
	 * indicating the problem. Checks cubeDimRefs have a default hierarchy unset
	 * or if the default hierarchy is set, it specifies an existing hierarchy.
	 * Checks parent-child hierarchies have just two levels, no multi-key
	 * levels, and are the only hierarchy for the cubeDimRef. Checks security
	 * rules do not contain duplicate rule names. Checks security views contain
	 * no duplicate view names. Checks security references exist in the model.
	 * Checks that no security rules of type 'deny_self_and_descendants' can
	 * contain a grant member expression.
	 * 
	 * @throws Exception
	 *             and error occurred during the search.
	 */
	public void validateModel() throws Exception {
		// Validation stops at the first problem found, with an exception for that problem only.
		// Dimension references get hierarchy checks and security objects get view checks.
		ROLAPMetaCube[] cubes = getCubes();
		for (ROLAPMetaCube cube : cubes) {
			// a cube can't contain duplicate security view names
			List<ROLAPMetaObject> cubeChildren = cube.getChildren();
			for (ROLAPMetaObject obj : cubeChildren) {
				if (obj instanceof ROLAPMetaCubeDimensionRef) {
					validateDefaultHierarchy((ROLAPMetaCubeDimensionRef) obj);
					validateHierarchies((ROLAPMetaCubeDimensionRef) obj);
				} else if (obj instanceof ROLAPMetaSecurity) {
					validateSecurity(cube, (ROLAPMetaSecurity) obj);
				}
			}
		}
	}

	/**
	 * Verifies if the hierarchy that is referenced by the defaultHierarchy
	 * property on cubeDim exists on the resolved hierarchy.
	 * 
	 * @param cubeDimRef
	 *            The dimension that has to be validated.
	 * @throws Exception
	 *             thown if "Default hierarchy does not exist or is not set"
	 */
	private static void validateDefaultHierarchy(final ROLAPMetaCubeDimensionRef cubeDimRef)
			throws Exception {
		ROLAPMetaHierarchy defaultHierarchy = cubeDimRef.getDefaultHierarchy();
		// A default hierarchy ref child that names a hierarchy which did not resolve gives the
		// "not in cube" error; with no such child the "no default hierarchy" error is thrown.
		if (defaultHierarchy == null) {
			String defaultHierarchyName = null;
			List<ROLAPMetaObject> cdrChildren = cubeDimRef.getChildren();
			for (ROLAPMetaObject obj2 : cdrChildren) {
				if (obj2 instanceof ROLAPMetaDefaultHierarchyRef) {
					defaultHierarchyName = obj2.getName();
					break;
				}
			}
			String cubeName = cubeDimRef.getParent().getName();
			if (defaultHierarchyName != null) {
				throw new ROLAPModelValidationException(
						XQEMessageKeys.ROL_DefaultHierarchyNotInCube, cubeDimRef
								.getName(), cubeName, defaultHierarchyName);
			}
			throw new ROLAPModelValidationException(
					XQEMessageKeys.ROL_NoDefaultHierarchyInCube, cubeDimRef
							.getName(), cubeName);
		}
	}
	
	/**
	 * Validates that all parent-child hierarchies have just two levels, no
	 * multi-key levels, and are the only hierarchy for the cubeDimRef, and that
	 * no hierarchy contains duplicate rule names.
	 * 
	 * @param cubeDimRef
	 *            The dimension that has to be validated.
	 * @throws Exception
	 *             thrown if a hierarchy is not valid.
	 */
	private static void validateHierarchies(final ROLAPMetaCubeDimensionRef cubeDimRef)
			throws Exception {
		ROLAPMetaHierarchy[] hierarchies = cubeDimRef.getHierarchies();
		String cubeName = cubeDimRef.getParent().getName();
		for (ROLAPMetaHierarchy hierarchy : hierarchies) {
			if (hierarchy.isRecursive()) {
				// A recursive hierarchy must be the only hierarchy of its dimension, have exactly
				// two levels, and each level at most one key.
				if (hierarchies.length > 1) {
					throw new ROLAPModelValidationException(
							XQEMessageKeys.ROL_ParentChildHierarchyWithMultipleHierarchies, hierarchy
									.getName(), cubeDimRef.getName(),
							cubeName);
				}
				ROLAPMetaLevel[] levels = hierarchy.getLevels();
				if (levels.length != 2) {
					throw new ROLAPModelValidationException(
							XQEMessageKeys.ROL_ParentChildHierarchyIncorrectLevels, hierarchy
									.getName(), cubeDimRef.getName(),
							cubeName);
				}
				if (levels[0].getLevelKeys().size() > 1
						|| levels[1].getLevelKeys().size() > 1) {
					throw new ROLAPModelValidationException(
							XQEMessageKeys.ROL_ParentChildHierarchyHasCompositeKeys, hierarchy
									.getName(), cubeDimRef.getName(),
							cubeName);
				}
			}
			// Duplicate rule names are checked for every hierarchy, recursive or not.
			validateHierarchySecurityRules(cubeDimRef, hierarchy);
		}
	}

	/**
	 * This method validate that the hierarchy does not contain duplicate rule names.
	 * @param cubeDimRef dimension that has hierarchy.
	 * @param hierarchy the hierarchy to check.
	 */
	private static void validateHierarchySecurityRules(final ROLAPMetaCubeDimensionRef cubeDimRef, ROLAPMetaHierarchy hierarchy) {
		ROLAPMetaSecurityRules metaSecurityRules = hierarchy.getSecurityRules();
		if (metaSecurityRules != null) {
			List<ROLAPMetaRule> ruleList = metaSecurityRules.getRules();
			if(ruleList != null) {
				Set<String> ruleNames = new HashSet<String>();				
				for(ROLAPMetaRule rule : ruleList) {
					// Set.add returns false for a name already seen, so the second rule with the
					// same name triggers the error.
					if(!ruleNames.add(rule.getName())) {
						String cubeName = cubeDimRef.getParent().getName();
						
						throw new ROLAPModelValidationException(
								XQEMessageKeys.ROL_DuplicateRule, rule.getName(), hierarchy.getName(),
								cubeDimRef.getName(), cubeName);
					}
				}
			}
		}		
	}

	/**
	 * This method validates that a security does not contain duplicate view
	 * names.
	 * <p>
	 * It validates that every security reference to an dimension,
	 * hierarchy, rule or measures exists in the corresponding cube.
	 * It also validates that every security dimension has at least one rule.
	 * <p>
	 * It validates that if a view has a rule with type 'deny_self_and_descendants',
	 * the grant expression does not exist.
	 * </p>
	 * 
	 * @param cube
	 *            The cube that has all the elements.
	 * @param security
	 *            The security that has to be validated.
	 * @throws ROLAPModelValidationException
	 *             throwm when "Duplicate view views[... is found".
	 */
	private static void validateSecurity(final ROLAPMetaCube cube,
			final ROLAPMetaSecurity security) throws ROLAPModelValidationException {
		ROLAPMetaObject viewsObj = security
				.getChild("ROLAPMetaViews");
		Set<String> viewNames = new HashSet<String>();
		// Only a child that really is a ROLAPMetaViews is checked; any other object found under
		// that name is ignored.
		if (viewsObj != null && viewsObj instanceof ROLAPMetaViews) {
			List<ROLAPMetaObject> children = viewsObj.getChildren();
			for (ROLAPMetaObject obj1 : children) {
				if (obj1 instanceof ROLAPMetaView) {
					ROLAPMetaView viewObj = (ROLAPMetaView) obj1;
					// Each view is fully validated before its name is checked for duplicates, so a
					// view that is both malformed and duplicated reports the structural problem
					// first.
					validateSecurityView(cube, viewObj);
					if (!viewNames.add(viewObj.getName())) {
						throw new ROLAPModelValidationException(
								XQEMessageKeys.ROL_DuplicateSecurityView, viewObj.getName(),
								cube.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Checks to see if a particular security view is properly defined.
	 * 
	 * @param cube
	 *            The Cube that contains all the elements to verify against.
	 * @param viewObj
	 *            The security view to check.
	 * @throws ROLAPModelValidationException
	 *             Indicates exactly what's wrong with the security view.
	 */
	private static void validateSecurityView(final ROLAPMetaCube cube,
			final ROLAPMetaView viewObj) throws ROLAPModelValidationException {
		if (viewObj.getChildren() == null) {
			return;
		}
		for (ROLAPMetaObject obj : viewObj.getChildren()) {
			if (obj instanceof ROLAPMetaSecurityDimensionRef) {
				ROLAPMetaSecurityDimensionRef dimRef = (ROLAPMetaSecurityDimensionRef) obj;
				// The measures dimension has no dimension object, so it is exempt from the
				// not-found check.
				if (dimRef.getDimension() == null && !dimRef.isMeasures()) {
					throw new ROLAPModelValidationException(XQEMessageKeys.ROL_SecurityReferenceNotFoundInCube,
							dimRef.getName(),
							viewObj.getName(), cube.getName());
				}
				// A dimension reference without children has no rules and is rejected.
				if (dimRef.getChildren() == null) {
					throw new ROLAPModelValidationException(XQEMessageKeys.ROL_SecurityReferenceNoRules,
							dimRef.getName(),
							viewObj.getName());
				}
				for (ROLAPMetaObject obj2 : dimRef.getChildren()) {
					if (obj2 instanceof ROLAPMetaSecurityHierarchyRef) {
						ROLAPMetaSecurityHierarchyRef hierRef = (ROLAPMetaSecurityHierarchyRef) obj2;
						if (hierRef.getHierarchy(dimRef.getName(), dimRef.getDimensionCategory()) == null && !dimRef.isMeasures()) {
							String name = dimRef.getName() + "." + hierRef.getName();
							throw new ROLAPModelValidationException(XQEMessageKeys.ROL_SecurityReferenceNotFoundInCube,
									name,
									viewObj.getName(), cube.getName());
						}
						// Rule references are checked even for measures, where an unresolved
						// hierarchy was allowed.
						for (ROLAPMetaObject obj3 : hierRef.getChildren()) {
							if (obj3 instanceof ROLAPMetaRuleRef) {
								ROLAPMetaRuleRef ruleRef = (ROLAPMetaRuleRef) obj3;
								// the referenced rule must exist in the model
								ROLAPMetaRule rule = ruleRef.getRule();
								if (rule == null) {
									String name = dimRef.getName() + "." + hierRef.getName() + "." + ruleRef.getName();
									throw new ROLAPModelValidationException(XQEMessageKeys.ROL_SecurityReferenceNotFoundInCube,
										name,
										viewObj.getName(), cube.getName());
								}
								// An empty grant expression counts as absent; only a non-empty one
								// is rejected for deny_self_and_descendants rules.
								if (ROLAPMetaRule.RuleType.deny_self_and_descendants == rule.getType() &&
										rule.getGrantExpression() != null && rule.getGrantExpression().length() > 0) {
									String hierName = "[" + dimRef.getName() + "].[" + hierRef.getName() + "]";
									throw new ROLAPModelValidationException(
											XQEMessageKeys.ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType, rule.getName(),
											hierName, viewObj.getName(), 
											ROLAPMetaRule.RuleType.deny_self_and_descendants.toString());
								}
							}
						}
					}
				}
						
			}
		}
	}

	/**
	 * Sets the md version.
	 * @param pVersion
	 */
	public void setVersion(final String pVersion) {
		this.version = pVersion;
	}
	
	/**
	 * Returns the md version.
	 * 
	 * @return The md version.
	 */
	public String getVersion() {
		return this.version;
	}

}
