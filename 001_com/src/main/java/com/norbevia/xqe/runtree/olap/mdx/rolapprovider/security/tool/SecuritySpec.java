/*
 * Moves the security of a ROLAP data source between three forms: a standalone security file, the
 * XML of a cube model, and model views that carry policies. Each factory method fills an ordered
 * map of views keyed by view name, either from a security file or from a parsed cube model plus
 * model views. The serializers then write that map back as a security file, into a cube model, or
 * as model view updates. Every XML walk goes through children and descendants, which match
 * elements by local name, so namespace prefixes in a cube model do not affect lookups.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import com.norbevia.developer.schemas.bibus._3.AccessEnum;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ModelView;
import com.norbevia.developer.schemas.bibus._3.Permission;
import com.norbevia.developer.schemas.bibus._3.Policy;
import com.norbevia.developer.schemas.bibus._3.PolicyArrayProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDeny;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaGrant;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLookupTableQueryItem;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaRule;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPSecurityDimHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool.SecurityPolicySpec.AccessType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool.SecurityPolicySpec.SecurityObjectType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool.SecurityRuleSpec.ExpressionType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool.SecurityRuleSpec.RuleSpecExpressionObj;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The security of one ROLAP data source as the security tool moves it: the security views of its
 * cube model, each with the rules it applies and the policies of the model view of the same name.
 * <p>
 * The security file holds one element per spec object:
 * <pre>
 * &lt;rolapSecurity dataSource="..."&gt;
 *   &lt;view name="..."&gt;
 *     &lt;rule name="..." dimension="..." hierarchy="..." type="basic" securityType="member"&gt;
 *       &lt;grant all="false" scope="self"&gt;expression&lt;/grant&gt;
 *       &lt;deny scope="self"&gt;expression&lt;/deny&gt;
 *     &lt;/rule&gt;
 *     &lt;rule name="..." dimension="..." hierarchy="..."&gt;
 *       &lt;grant&gt;&lt;lookupTableQueryItem levelRef="..." queryItemRef="..."/&gt;&lt;lookupTableFilter&gt;filter&lt;/lookupTableFilter&gt;&lt;/grant&gt;
 *     &lt;/rule&gt;
 *     &lt;policy securityObject="search path" type="Account|Group|Role" access="grant|deny"/&gt;
 *   &lt;/view&gt;
 * &lt;/rolapSecurity&gt;
 * </pre>
 * In the cube model a rule sits in the securityRules of its hierarchy (of its dimension when it
 * names no hierarchy, of the facts for the measures), and a view sits in the cube's security/views
 * and names its rules through securityDimensionRef, securityHierarchyRef and ruleRef.
 */
public class SecuritySpec
{
	/**
	 * Element and attribute names are shared by the security file and the cube model. They are
	 * compared with dom4j local names, so a prefixed cube model element matches the same constant.
	 */
	private static final String ROOT = "rolapSecurity";
	private static final String DATA_SOURCE = "dataSource";
	private static final String VIEW = "view";
	private static final String VIEWS = "views";
	private static final String RULE = "rule";
	private static final String POLICY = "policy";
	private static final String NAME = "name";
	private static final String DIMENSION = "dimension";
	private static final String HIERARCHY = "hierarchy";
	private static final String FACTS = "facts";
	private static final String CUBE = "cube";
	private static final String CUBE_MODEL = "cubeModel";
	private static final String TYPE = "type";
	private static final String SECURITY_TYPE = "securityType";
	private static final String ALL = "all";
	private static final String SCOPE = "scope";
	private static final String SECURITY_OBJECT = "securityObject";
	private static final String ACCESS = "access";
	private static final String SECURITY = "security";
	private static final String SECURITY_RULES = "securityRules";
	private static final String SECURITY_DIMENSION_REF = "securityDimensionRef";
	private static final String SECURITY_HIERARCHY_REF = "securityHierarchyRef";
	private static final String RULE_REF = "ruleRef";
	private static final String CATEGORY = "category";
	private static final String DIMENSION_NAME = "dimensionName";
	private static final String DIMENSION_CATEGORY = "dimensionCategory";
	private static final String LOOKUP_ITEM = "lookupTableQueryItem";
	private static final String LOOKUP_FILTER = "lookupTableFilter";
	private static final String LEVEL_REF = "levelRef";
	private static final String QUERY_ITEM_REF = "queryItemRef";
	/**
	 * The cube model whose dimensions are shared. Rules on its dimensions get category "public",
	 * and rules on any other dimension get "private".
	 */
	private static final String COMMON_CUBE_MODEL = "Common";
	/**
	 * Only a permission with this name sets a policy's access; other permissions are ignored.
	 */
	private static final String READ_PERMISSION = "read";

	/**
	 * Null when the spec is built from a cube model; the security file then gets no dataSource
	 * attribute.
	 */
	private final String dataSource;
	/**
	 * A LinkedHashMap keeps views in the order they were first read, and every serializer writes
	 * them in that order.
	 */
	private final Map<String, SecurityViewSpec> views = new LinkedHashMap<String, SecurityViewSpec>();

	private SecuritySpec(String ds)
	{
		dataSource = ds;
	}

	/**
	 * Reads the views, their rules and their policies from a security file.
	 */
	public static SecuritySpec createInstanceFromSecurityFile(String ds, String securityFile) throws Exception
	{
		SecuritySpec spec = new SecuritySpec(ds);
		Element root = DocumentHelper.parseText(securityFile).getRootElement();
		// Only direct view children of the root are read; the root's own name is not checked.
		for (Element v : children(root, VIEW))
		{
			SecurityViewSpec view = new SecurityViewSpec(v.attributeValue(NAME));
			// All rules are read before any policy, whatever their order in the file.
			for (Element r : children(v, RULE))
			{
				view.addRule(readRule(r));
			}
			for (Element p : children(v, POLICY))
			{
				view.addPolicy(new SecurityPolicySpec(p.attributeValue(SECURITY_OBJECT), SecurityObjectType.getObjectType(p.attributeValue(TYPE)),
						AccessType.getAccessType(p.attributeValue(ACCESS))));
			}
			// A later view with the same name replaces the earlier one, together with its rules
			// and policies.
			spec.views.put(view.getName(), view);
		}
		return spec;
	}

	/**
	 * Reads the security views of the cube model with their rules, and the policies of the model
	 * views named like them.
	 */
	public static SecuritySpec createInstanceFromCubeModel(String cubeModel, BaseClass[] modelViews) throws Exception
	{
		// A cube model carries no data source name.
		SecuritySpec spec = new SecuritySpec(null);
		ROLAPMetaMdSchema schema = ROLAPMetaObject.parse(cubeModel);
		for (ROLAPMetaCube cube : schema.getCubes())
		{
			// A cube without security views has nothing to contribute.
			Map<String, ROLAPMetaView> cubeViews = cube.getSecurityViews();
			if (cubeViews == null)
				continue;
			for (ROLAPMetaView metaView : cubeViews.values())
			{
				// Views of the same name in several cubes merge into one spec view. Rules are
				// matched by name, so the first rule of each name is kept.
				SecurityViewSpec view = spec.views.get(metaView.getName());
				if (view == null)
				{
					view = new SecurityViewSpec(metaView.getName());
					spec.views.put(view.getName(), view);
				}
				for (ROLAPMetaRule rule : metaView.getRules())
				{
					// An unresolved rule reference gives a null entry; it has nothing to export.
					if (rule != null && findRule(view, rule.getName()) == null)
						view.addRule(readRule(rule));
				}
			}
		}
		// Policies come only from model views whose default name matches a security view;
		// unmatched model views and null policy lists are skipped.
		if (modelViews != null)
		{
			for (BaseClass modelView : modelViews)
			{
				SecurityViewSpec view = spec.views.get(nameOf(modelView));
				if (view != null && modelView.getPolicies() != null && modelView.getPolicies().getValue() != null)
				{
					for (Policy policy : modelView.getPolicies().getValue())
					{
						view.addPolicy(readPolicy(policy));
					}
				}
			}
		}
		return spec;
	}

	/**
	 * The cube model with its security replaced by this spec's: the former rules and views are
	 * removed, each rule is placed where its dimension and hierarchy are defined, and every cube
	 * gets the views.
	 */
	public String serializeSecuritySpecToCubeModel(String cubeModel) throws Exception
	{
		Document doc = DocumentHelper.parseText(cubeModel);
		// Every existing securityRules element anywhere is removed, so the new rules are not added
		// next to the old ones. descendants builds its list before the loop, so detaching elements
		// does not change the list being walked.
		for (Element old : descendants(doc.getRootElement(), SECURITY_RULES))
		{
			old.detach();
		}
		// Each cube gets a copy of every view in the spec, not just the views read from that cube.
		for (Element cube : descendants(doc.getRootElement(), CUBE))
		{
			for (Element old : children(cube, SECURITY))
			{
				old.detach();
			}
			// Null when the cube is not inside a cubeModel; findDimension and placeRule then fall
			// back to the common model or the whole document.
			Element ownModel = ancestor(cube, CUBE_MODEL);
			Element views = addChild(addChild(cube, SECURITY), VIEWS);
			for (SecurityViewSpec view : this.views.values())
			{
				Element viewElement = addChild(views, VIEW);
				viewElement.addAttribute(NAME, view.getName());
				for (SecurityRuleSpec rule : view.getRuleSpecs())
				{
					// A rule used by several views or cubes is written once per owner, but each
					// view gets its own ruleRef.
					placeRule(doc, ownModel, viewElement, rule);
				}
			}
		}
		return doc.asXML();
	}

	/**
	 * The model views, among the given ones, that this spec holds policies for, each carrying only
	 * its search path and the new policies; null when there are none.
	 */
	public ModelView[] fillMappingForModelViewList(BaseClass[] modelViews)
	{
		List<ModelView> toUpdate = new ArrayList<ModelView>();
		if (modelViews != null)
		{
			for (BaseClass modelView : modelViews)
			{
				SecurityViewSpec view = views.get(nameOf(modelView));
				// A view without policies yields no update, so its model view keeps its current
				// policies.
				if (view == null || view.getPolicySpecs().isEmpty())
					continue;
				List<Policy> policies = new ArrayList<Policy>();
				for (SecurityPolicySpec policySpec : view.getPolicySpecs())
				{
					Policy policy = new Policy();
					policy.setSecurityObject(policySpec.createCMSecurityObject());
					// Each policy carries exactly one permission, built from its spec.
					policy.setPermissions(new Permission[] { policySpec.createCMPermissionObject() });
					policies.add(policy);
				}
				ModelView update = new ModelView();
				// The update holds only the search path and the new policies, which is enough to
				// identify the model view and replace its policies.
				update.setSearchPath(new StringProp(null, modelView.getSearchPath().getValue()));
				PolicyArrayProp prop = new PolicyArrayProp();
				prop.setValue(policies.toArray(new Policy[policies.size()]));
				update.setPolicies(prop);
				toUpdate.add(update);
			}
		}
		// Callers get null rather than an empty array when there is nothing to update.
		return toUpdate.isEmpty() ? null : toUpdate.toArray(new ModelView[toUpdate.size()]);
	}

	/**
	 * The security file of this spec.
	 */
	public String serializeAsSecurityFile() throws Exception
	{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(ROOT);
		if (dataSource != null)
			root.addAttribute(DATA_SOURCE, dataSource);
		for (SecurityViewSpec view : views.values())
		{
			Element v = root.addElement(VIEW);
			v.addAttribute(NAME, view.getName());
			for (SecurityRuleSpec rule : view.getRuleSpecs())
			{
				// writeRule writes name, types, grant and deny. Dimension and hierarchy are added
				// only here, because in a cube model a rule's place is given by where it sits. In
				// dom4j a null attribute value adds no attribute, so a rule on a whole dimension
				// has no hierarchy attribute.
				Element r = writeRule(v, rule);
				r.addAttribute(DIMENSION, rule.getDimension());
				r.addAttribute(HIERARCHY, rule.getHierarchy());
			}
			for (SecurityPolicySpec policy : view.getPolicySpecs())
			{
				Element p = v.addElement(POLICY);
				p.addAttribute(SECURITY_OBJECT, policy.getSecurityObject());
				p.addAttribute(TYPE, policy.getSecurityObjectType().toString());
				p.addAttribute(ACCESS, policy.getAccess().toString());
			}
		}
		StringWriter out = new StringWriter();
		// Pretty printing only adds indentation; readRule trims the text of expressions, so the
		// extra whitespace does not change them.
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(doc);
		// Closing flushes the writer into the StringWriter before its text is read.
		writer.close();
		return out.toString();
	}

	private static SecurityRuleSpec readRule(Element r) throws Exception
	{
		SecurityRuleSpec rule = new SecurityRuleSpec(r.attributeValue(NAME), r.attributeValue(DIMENSION), r.attributeValue(HIERARCHY),
				r.attributeValue(TYPE), r.attributeValue(SECURITY_TYPE));
		// All children are visited, but only grant and deny elements are read; any other child is
		// skipped.
		for (Element e : children(r, null))
		{
			String kind = e.getName();
			if (!kind.equals(ExpressionType.grant.name()) && !kind.equals(ExpressionType.deny.name()))
				continue;
			ExpressionType type = ExpressionType.getExpressionType(kind);
			List<Element> items = children(e, LOOKUP_ITEM);
			// A grant or deny with no lookupTableQueryItem children is a plain expression taken
			// from its trimmed text. Otherwise its items and optional filter become a lookup table
			// spec.
			if (items.isEmpty())
			{
				rule.addExpr(e.getTextTrim(), type, e.attributeValue(ALL), e.attributeValue(SCOPE));
			}
			else
			{
				LookupTableQueryItem[] queryItems = new LookupTableQueryItem[items.size()];
				for (int i = 0; i < queryItems.length; i++)
				{
					queryItems[i] = new LookupTableQueryItem(items.get(i).attributeValue(LEVEL_REF), items.get(i).attributeValue(QUERY_ITEM_REF));
				}
				Element filter = e.element(LOOKUP_FILTER);
				rule.setGrantDenySpec(new LookupTableSpec(queryItems, filter == null ? null : filter.getTextTrim()), type, e.attributeValue(ALL),
						e.attributeValue(SCOPE));
			}
		}
		return rule;
	}

	private static SecurityRuleSpec readRule(ROLAPMetaRule metaRule)
	{
		ROLAPSecurityDimHierarchy place = metaRule.getDimensionHierarchy();
		// A rule on a whole dimension gets a null hierarchy. A "none" type or security type
		// becomes null, so no attribute is written for it.
		SecurityRuleSpec rule = new SecurityRuleSpec(metaRule.getName(), place.getDimensionName(), place.isDimension() ? null : place.getHierarchyName(),
				metaRule.getType() == ROLAPMetaRule.RuleType.none ? null : metaRule.getType().name(),
				metaRule.getSecurityType() == ROLAPMetaRule.SecurityType.none ? null : metaRule.getSecurityType().name());
		ROLAPMetaGrant grant = metaRule.getGrant();
		if (grant != null)
		{
			// The all flag applies only to grants; a deny always passes null.
			String all = String.valueOf(grant.isAllGranted());
			// A non-empty list of query items means a lookup table rule; a null or empty list
			// means a plain expression.
			if (isLookup(grant.getLookupTableQueryItems()))
				rule.setGrantDenySpec(lookupSpec(grant.getLookupTableQueryItems(), grant.getLookupTableFilter()), ExpressionType.grant, all, grant.getScope().name());
			else
				rule.addExpr(grant.getExpression(), ExpressionType.grant, all, grant.getScope().name());
		}
		ROLAPMetaDeny deny = metaRule.getDeny();
		if (deny != null)
		{
			if (isLookup(deny.getLookupTableQueryItems()))
				rule.setGrantDenySpec(lookupSpec(deny.getLookupTableQueryItems(), deny.getLookupTableFilter()), ExpressionType.deny, null, deny.getScope().name());
			else
				rule.addExpr(deny.getExpression(), ExpressionType.deny, null, deny.getScope().name());
		}
		return rule;
	}

	private static boolean isLookup(List<ROLAPMetaLookupTableQueryItem> items)
	{
		return items != null && !items.isEmpty();
	}

	private static LookupTableSpec lookupSpec(List<ROLAPMetaLookupTableQueryItem> items, String filter)
	{
		LookupTableQueryItem[] queryItems = new LookupTableQueryItem[items.size()];
		for (int i = 0; i < queryItems.length; i++)
		{
			queryItems[i] = new LookupTableQueryItem(items.get(i).getLevelRef(), items.get(i).getQueryItemRef());
		}
		return new LookupTableSpec(queryItems, filter);
	}

	private static SecurityPolicySpec readPolicy(Policy policy) throws Exception
	{
		BaseClass securityObject = policy.getSecurityObject();
		// The default is deny, so a policy without a read permission denies. If several read
		// permissions exist, the last one decides.
		AccessType access = AccessType.deny;
		if (policy.getPermissions() != null)
		{
			for (Permission permission : policy.getPermissions())
			{
				if (READ_PERMISSION.equals(permission.getName()))
					access = AccessEnum.grant.equals(permission.getAccess()) ? AccessType.grant : AccessType.deny;
			}
		}
		// The security object's type is chosen from its Java class name, and its search path
		// identifies it.
		return new SecurityPolicySpec(securityObject.getSearchPath().getValue(), SecurityObjectType.getObjectType(securityObject.getClass().getName()), access);
	}

	/**
	 * Writes a rule (name, types, grant and deny) under the given element.
	 */
	private static Element writeRule(Element parent, SecurityRuleSpec rule)
	{
		Element r = addChild(parent, RULE);
		r.addAttribute(NAME, rule.getName());
		r.addAttribute(TYPE, rule.getRuleType());
		r.addAttribute(SECURITY_TYPE, rule.getSecurityType());
		for (RuleSpecExpressionObj expr : rule.getExprList())
		{
			Element e = addChild(r, expr.getExpressionType().name());
			e.addAttribute(ALL, expr.getExpressionAllAttr());
			e.addAttribute(SCOPE, expr.getExpressionScopeAttr());
			// A null expression is written as empty text so the element still appears.
			e.setText(expr.getExpression() == null ? "" : expr.getExpression());
		}
		RuleSpecExpressionObj lookup = rule.getGrantDenySpec();
		if (lookup != null)
		{
			// A lookup grant or deny is written as the same element name with item children and an
			// optional filter instead of text. For example, two items and no filter give two
			// lookupTableQueryItem children and no lookupTableFilter.
			Element e = addChild(r, lookup.getExpressionType().name());
			e.addAttribute(ALL, lookup.getExpressionAllAttr());
			e.addAttribute(SCOPE, lookup.getExpressionScopeAttr());
			for (LookupTableQueryItem item : lookup.getLookupTableSpec().getQueryItems())
			{
				Element i = addChild(e, LOOKUP_ITEM);
				i.addAttribute(LEVEL_REF, item.getLevelRef());
				i.addAttribute(QUERY_ITEM_REF, item.getQueryItem());
			}
			if (lookup.getLookupTableSpec().getFilterExpression() != null)
				addChild(e, LOOKUP_FILTER).setText(lookup.getLookupTableSpec().getFilterExpression());
		}
		return r;
	}

	/**
	 * Puts the rule into the securityRules of its hierarchy, dimension or facts (once per cube
	 * model) and refers to it from the view.
	 */
	private void placeRule(Document doc, Element ownModel, Element viewElement, SecurityRuleSpec rule)
	{
		// The dimension is searched for in the cube's own model first and then in the common
		// model; see findDimension.
		Element dimension = findDimension(doc, ownModel, rule.getDimension());
		Element owner;
		String category;
		if (dimension != null)
		{
			Element model = ancestor(dimension, CUBE_MODEL);
			category = (model != null && COMMON_CUBE_MODEL.equals(nameOf(model))) ? "public" : "private";
			// With a hierarchy name, the hierarchy is searched for anywhere below the dimension.
			// Without one, the dimension itself owns the rule.
			owner = isEmpty(rule.getHierarchy()) ? dimension : findNamed(dimension, HIERARCHY, rule.getHierarchy());
		}
		else
		{
			// The measures have no dimension element; their rules belong to the facts.
			category = "private";
			// The facts element must carry the rule's dimension name as its name.
			owner = findNamed(ownModel != null ? ownModel : doc.getRootElement(), FACTS, rule.getDimension());
		}
		// A dimension, hierarchy or facts element that cannot be found stops the whole
		// serialization with a validation error naming the rule and its place.
		if (owner == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolCubeModelValidation,
					"rule " + rule.getName() + ": " + rule.getDimension() + (isEmpty(rule.getHierarchy()) ? "" : "." + rule.getHierarchy()));
		}
		Element rules = owner.element(SECURITY_RULES);
		if (rules == null)
			rules = addChild(owner, SECURITY_RULES);
		// The rule is written only if its owner has no rule of that name yet, so later cubes and
		// views reuse the copy already written.
		if (findNamed(rules, RULE, rule.getName()) == null)
			writeRule(rules, rule);

		// Each view holds one securityDimensionRef per dimension, which is shared by all its rules
		// on that dimension.
		Element dimRef = findNamed(viewElement, SECURITY_DIMENSION_REF, rule.getDimension());
		if (dimRef == null)
		{
			dimRef = addChild(viewElement, SECURITY_DIMENSION_REF);
			dimRef.addAttribute(NAME, rule.getDimension());
			dimRef.addAttribute(CATEGORY, category);
		}
		Element refParent = dimRef;
		// A hierarchy ref is added only when the rule names a hierarchy. For a rule on
		// Product.Lines, the view gets securityDimensionRef Product, then securityHierarchyRef
		// Lines, then ruleRef.
		if (!isEmpty(rule.getHierarchy()) && owner != dimension)
		{
			refParent = findNamed(dimRef, SECURITY_HIERARCHY_REF, rule.getHierarchy());
			if (refParent == null)
			{
				refParent = addChild(dimRef, SECURITY_HIERARCHY_REF);
				refParent.addAttribute(NAME, rule.getHierarchy());
				refParent.addAttribute(DIMENSION_NAME, rule.getDimension());
				refParent.addAttribute(DIMENSION_CATEGORY, category);
			}
		}
		// A ruleRef is added on every call, with no check for an existing one.
		addChild(refParent, RULE_REF).addAttribute(NAME, rule.getName());
	}

	/**
	 * The dimension of that name in the cube's own cube model, else in the common one.
	 */
	private static Element findDimension(Document doc, Element ownModel, String name)
	{
		if (ownModel != null)
		{
			Element found = findNamed(ownModel, DIMENSION, name);
			if (found != null)
				return found;
		}
		// The first cubeModel named Common decides the result, even when it holds no such
		// dimension.
		for (Element model : descendants(doc.getRootElement(), CUBE_MODEL))
		{
			if (COMMON_CUBE_MODEL.equals(nameOf(model)))
				return findNamed(model, DIMENSION, name);
		}
		// The whole document is searched only when the cube has no cubeModel ancestor. For
		// example, with no own model and no Common model, any dimension of that name anywhere is
		// returned.
		return ownModel == null ? findNamed(doc.getRootElement(), DIMENSION, name) : null;
	}

	private static SecurityRuleSpec findRule(SecurityViewSpec view, String name)
	{
		for (SecurityRuleSpec rule : view.getRuleSpecs())
		{
			// Rule names are compared exactly, including case.
			if (rule.getName().equals(name))
				return rule;
		}
		return null;
	}

	/** The first element below the given one with that local name and name. */
	private static Element findNamed(Element from, String localName, String name)
	{
		for (Element e : descendants(from, localName))
		{
			// A null name never matches. Matches are found in depth-first document order, so the
			// first one found is returned.
			if (name != null && name.equals(nameOf(e)))
				return e;
		}
		return null;
	}

	/** The name attribute, else the text of a name child (any locale). */
	private static String nameOf(Element e)
	{
		String name = e.attributeValue(NAME);
		if (name != null)
			return name;
		// Only the first name child is used; the loop returns on its first pass.
		for (Element n : children(e, NAME))
		{
			return n.getTextTrim();
		}
		return null;
	}

	private static String nameOf(BaseClass modelView)
	{
		// Model views are matched to security views by their default name.
		return modelView.getDefaultName() == null ? null : modelView.getDefaultName().getValue();
	}

	private static Element ancestor(Element e, String localName)
	{
		// The search starts at the parent, so the element itself never counts. It returns null
		// when no ancestor has that local name.
		Element parent = e.getParent();
		while (parent != null && !localName.equals(parent.getName()))
			parent = parent.getParent();
		return parent;
	}

	/** A new child in the parent's namespace, so elements added to a cube model keep its prefix. */
	private static Element addChild(Element parent, String localName)
	{
		return parent.addElement(QName.get(localName, parent.getNamespace()));
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String localName)
	{
		List<Element> result = new ArrayList<Element>();
		// The cast is needed because dom4j's elements() returns a raw list.
		for (Element e : (List<Element>) parent.elements())
		{
			// A null local name returns every child element.
			if (localName == null || localName.equals(e.getName()))
				result.add(e);
		}
		return result;
	}

	private static List<Element> descendants(Element from, String localName)
	{
		List<Element> result = new ArrayList<Element>();
		for (Element e : children(from, null))
		{
			// Matches are collected depth-first at any depth, including those nested inside other
			// matches. The starting element itself is not included.
			if (localName.equals(e.getName()))
				result.add(e);
			result.addAll(descendants(e, localName));
		}
		return result;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
