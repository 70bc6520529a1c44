package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MAExpressionProcessor;
import com.norbevia.xqe.ast.maExp.MAQueryHint;
import com.norbevia.xqe.ast.maExp.MAStartAt;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Abstract class MAQuery
 */

public abstract class MAQuery extends MAQueryNode {

    // List of collections
    private List<MACollection> flatCollectionList = null;

    private final static String QUERY_SUBJECT = "querySubject";
    private final static String DIMENSION = "dimension";
    private final static String PROJECT = "project";
    private final static String SHORTCUT = "shortcut";
    protected final static String NAME = "name";
    private final static String CONSTRAINT = "Constraint";
    private final static String BLOCK_CONSTRAINT = "Blockconstraint";
    private final static String CONDITION = "Condition";
    private final static String CASE_SENSITIVE = "CaseSensitive";
    private final static String CONSTRAINTS = "Constraints";
    private final static String PROPERTIES = "Properties";
    private final static String PROPERTY = "Property";
    private final static String PACKAGE = "package";
    private final static String IS_NOT_A_VALID_CHILD_OF = " is not a valid child of ";
    protected final static String START_AT = "Start_at";
    protected final static String START_ATREF = "Start_atRef";
    private final static String START_ATPATH = "Start_atPath";
    protected final static String PATH = "Path";
    private final static String COLLECTION = "./";

    /**
     * Node factory to perform the creation of the necessary nodes when no next
     * MAQueryNode in the hierarchy.
     */
    protected XQENodeFactory nodeFactory = null;
    /**
     * Planning environment
     */
    protected PlanningEnvironment environment = null;

    private MetadataConnection metadataConnection = null;

    /**
     * Get the type of this node
     * 
     * @return node type
     */

    @Override
    public int getType() {
        return MANodeTypeEnum.MA_FUNCTIONS_QUERY;
    }

    /**
     * Constructor
     *  
     */

    protected MAQuery() {
    }

    /**
     * Build the subtree for this element.
     * 
     * @param env
     *            metadata plan environment being used
     * @param inputNode
     *            rooted at the searchObjects
     * @param defaultCollections
     *            default collections to load
     * 
     */

    public void buildSubtree(PlanningEnvironment env, Element inputNode,
            boolean defaultCollections) {
        // Captured once here so every helper below builds its nodes through the same factory and
        // environment.
        nodeFactory = env.getNodeFactory();
        environment = env;
        // Each attribute on the request element becomes a property value, applied before any child
        // node is built.
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            setPropertyValue(attname, att.getValue());
        }

        // Child containers can be Properties, Constraints, a single Constraint
        // or starting conditions; each one is mapped into child nodes.

        List<Element> containers = inputNode.elements();
        for (Element container : containers) {
            String containerName = container.getName();
            List<Element> childrenAll = container.elements();

            // Children named "measure/aggregateRule" are dropped before any container is mapped,
            // so they never reach the expression processor.
            List<Element> children = filterGarbageProperties(childrenAll);

            if (containerName.equals(PROPERTIES)) {
                createPropertiesAndConstraints(children, PROPERTIES, PROPERTY,
                        NAME, false);
            } else if (containerName.equals(CONSTRAINTS)) {
                createPropertiesAndConstraints(children, CONSTRAINTS,
                        CONSTRAINT, CONDITION, true);
            } else if (containerName.equals(CONSTRAINT)) {
                // the condition has a constraint in it so process that.
                XQENodeFactory factory = env.getNodeFactory();
                // A lone Constraint element carries its expression in its Condition attribute
                // instead of in child elements.
                MAExpressionProcessor maProcessor = new MAExpressionProcessor();
                String expression = container.attributeValue(CONDITION);
                IXQEQueryNode constraintNode = maProcessor.process(expression,
                        factory);
                // The case-sensitivity flag is applied before the node is attached; nodes that are
                // not MAConstraint ignore it.
                setCaseSensitivity(container, constraintNode);
                addChild(constraintNode);
            } else if (containerName.equals(START_ATREF)) {
                processStrartingConditions(children, START_ATREF, PATH, NAME);
            } else if (containerName.equals(START_ATPATH)) {
                processStrartingConditions(children, START_ATPATH, PATH, NAME);
            }

        }
        // Default collections if requested for the metadata query.
        if (defaultCollections) {
            // Runs before the flat list is built, so the added collections appear in it.
            addMandatoryCollections();
        }
        // Create a flat list of collections to serve collections quickly
        createFlatCollectionList();
    }

    /**
     * Maps the Properties or Constraints context in a request XML into AST and
     * add it to the node.
     * 
     * @param children
     *            - list of child Elements under Properties or Constraints
     * @param parentName
     *            - name of the parent element
     * @param childName
     *            - name of child element
     * @param attributeValue
     *            - name of attribute to be obtained from child
     * @param checkCaseSensitivity
     *            - set to true if case sensitivity is to be checked
     */

    public void createPropertiesAndConstraints(List<Element> children,
            String parentName, String childName, String attributeValue,
            boolean checkCaseSensitivity) {

        MAExpressionProcessor maProcessor = new MAExpressionProcessor();

        for (Element child : children) {
            // An element whose name differs from childName is only accepted when it is a
            // Blockconstraint under Constraints; any other mismatch raises an internal error.
            if (!child.getName().equals(childName)) {
                if (isBlockConstraint(parentName, child.getName())) {
                    MABlockConstraint blockConstraintNode = addBlockConstraint();
                    blockConstraintNode.capture(environment, child);
                    continue;
                }
                throwInternalError(child.getName()
                        + IS_NOT_A_VALID_CHILD_OF + parentName);
            }
            // A child without this attribute yields null, and the startsWith call below then fails
            // for Properties.
            String prop = child.attributeValue(attributeValue);
            // When a name is missing a ./ but has a / prepend the costruct
            // with ./.

            if (parentName.equals(PROPERTIES)) {
                // A property such as "x/y" gains a leading "./" and becomes "./x/y"; one such as
                // "abc" has no "/" followed by a word character and is left as it is.
                if (!prop.startsWith(COLLECTION)) {
                    Pattern p = Pattern.compile("/\\w");
                    Matcher m = p.matcher(prop);
                    if (m.find()) {
                        prop = COLLECTION + prop;
                    }
                }
            }
            IXQEQueryNode node = maProcessor.process(prop, nodeFactory);
            // Only the Constraints path asks for this; properties keep whatever case sensitivity
            // the node has by default.
            if (checkCaseSensitivity) {
                setCaseSensitivity(child, node);
            }
            addChild(node);
        }
    }

    /**
     * Capture the details of the MAStartAt node
     * 
     * @param children
     *            - list of children elements
     * @param parentName
     *            - name of the parent element
     * @param childName
     *            - name of child element
     * @param attributeName
     *            - name of attribute to be obtained from child element
     */
    public void processStrartingConditions(List<Element> children,
            String parentName, String childName, String attributeName) {
        // Create a MAStartAt node
        MAStartAt startAtNode = addStartAtNode();

        // One start-at node is created for the whole container; when several children match, each
        // later match overwrites the name and path set by the one before.
        for (Element child : children) {
            if (child.getName().equals(childName)) {
                // capture data and set the name and path
                startAtNode.capture(environment, child);
                startAtNode.setName(parentName);
                startAtNode.setPath(child.attributeValue(attributeName));
            }
        }
    }

    /**
     * Check whether the node is a block constraint
     * 
     * @param parent
     *            - the parent element
     * @param constraint
     *            - the child element
     * @return true is node is a block constraint
     */
    private boolean isBlockConstraint(String parent, String constraint) {
        if (parent.equals(CONSTRAINTS) && constraint.equals(BLOCK_CONSTRAINT)) {
            return true;
        }
        return false;
    }

    /**
     * Add the mandatory collections to the list of properties requested.
     */
    private void addMandatoryCollections() {
        // build flat list of collections
        List<MACollection> collections = createFlatCollectionList();
        List<String> names = new ArrayList<String>();
        for (MACollection collection : collections) {
            names.add(collection.getName());
        }
        // Shortcut, project and package are always ensured, while dimension is added only when
        // querySubject is already requested; names already present are not added twice.
        if (!names.contains(SHORTCUT)) {
            addCollection(SHORTCUT);
        }
        if (!names.contains(PROJECT)) {
            addCollection(PROJECT);
        }
        // If querysubject is being asked for, make sure dimension is present
        if ((names.contains(QUERY_SUBJECT)) && (!names.contains(DIMENSION))) {
            addCollection(DIMENSION);
        }
        if (!names.contains(PACKAGE)) {
            addCollection(PACKAGE);
        }
    }

    /**
     * Create a parent - child link with a MACollection node
     * 
     * @param name
     *            Name of the node
     */
    private void addCollection(String name) {
        // The collection's name and value are both set to the same name.
        MACollection collection = (MACollection) nodeFactory
                .createNode(MANodeTypeEnum.MA_COLLECTION);
        collection.setName(name);
        collection.setValue(name);
        addChild(collection);
    }

    /**
     * Create a parent - child link with a MABlockConstraint node
     * 
     * @return Block constraint node
     */
    private MABlockConstraint addBlockConstraint() {
        MABlockConstraint blockConstraint = (MABlockConstraint) nodeFactory
                .createNode(MANodeTypeEnum.MA_BLOCK_CONSTRAINT);
        addChild(blockConstraint);
        return blockConstraint;
    }

    /**
     * Create parent - child link with a MAStartAt node
     * 
     * @return start-at node
     */
    private MAStartAt addStartAtNode() {
        MAStartAt startAt = (MAStartAt) nodeFactory.createNode(MANodeTypeEnum.MA_START_AT);
        addChild(startAt);
        return startAt;
    }

    /**
     * Captures the case sensitive flag from a given constraint Element and set
     * it to a constraint.
     * 
     * @param inputConstraintNode
     *            - the input element to get the case sensitive info from.
     * @param queryNode
     *            - the node to set the case sensitive to.
     */
    private void setCaseSensitivity(Element inputConstraintNode,
            IXQEQueryNode queryNode) {
        String caseSensitive = inputConstraintNode
                .attributeValue(CASE_SENSITIVE);
        // by default the constraint is case sensitive; only an explicit
        // attribute value other than "true" makes it case insensitive.
        boolean caseSensitivity = Boolean.valueOf(caseSensitive);
        // Boolean.valueOf gives false for null, so a missing attribute has to be forced back to
        // true here; any present value other than "true" in any letter case still gives false.
        if (caseSensitive == null) {
            caseSensitivity = true;
        }
        // ensure that queryNode is a constraint, then set its case sensitivity.
        if (queryNode instanceof MAConstraint) {
            MAConstraint constraintNode = (MAConstraint) queryNode;
            constraintNode.setCaseSensitive(caseSensitivity);
        }
    }

    /**
     * serialize this node
     * 
     * @param writer
     *            XMLWriter object
     */

    @Override
    public void writeFormattedXML(XMLWriter writer) {
        // This node writes no element of its own; it only serializes its children in order.
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            child.writeFormattedXML(writer);
        }
    }

    /**
     * Create a flat list of collections under MAQuery
     * 
     * @return list of collections
     */
    protected List<MACollection> createFlatCollectionList() {
        // Rebuilds the cache from the current children on each call, so the list reflects nodes
        // added since the last build.
        IXQEQueryNode[] list = getChildrenOfType(MANodeTypeEnum.MA_COLLECTION);
        flatCollectionList = new ArrayList<MACollection>();
        for (IXQEQueryNode collection : list) {
            flatCollectionList.add((MACollection) collection);
        }
        return flatCollectionList;
    }

    /**
     * Get the collections in a query
     * 
     * @return flat collection list
     */
    public List<MACollection> getCollectionList() {
        // The cache is built lazily when buildSubtree has not run; once built, it is not refreshed
        // by this method.
        if (null == flatCollectionList) {
            createFlatCollectionList();
        }
        return flatCollectionList;
    }

    /**
     * Filters out the unnecessary properties in a request, namely the
     * "measure/aggregateRule" property.
     * 
     * @param children
     * @return List of properties/conditions with necessary elements only.
     */
    List<Element> filterGarbageProperties(List<Element> children) {
        List<Element> filtered = new ArrayList<Element>();
        for (Element child : children) {
            String value = child.attributeValue(NAME);
            // Elements without a name attribute are kept, so the Constraint and Start_at
            // containers pass through unchanged.
            if (value != null) {
                if (value.equals("measure/aggregateRule")) {
                    continue;
                } else {
                    filtered.add(child);
                }
            } else {
                // elements without a name attribute are kept
                filtered.add(child);
            }
        }
        return filtered;
    }

    @Override
    public void setMetadataConnection(MetadataConnection metadataConnection) {
        this.metadataConnection = metadataConnection;
    }

    @Override
    public MetadataConnection getMetadataConnection() {
        return metadataConnection;
    }

    @Override
    public boolean isMemberQuery() {
        // walk children to see if this query requests members
        IXQEQueryNode[] children = getChildren();
        // Returns true on the first RootMembers hint or the first nested "member" collection; the
        // type numbers match the ones used for hint and collection nodes elsewhere in this class.
        for (IXQEQueryNode child : children) {
            if (child.getType() == MANodeTypeEnum.MA_QUERY_HINT) {
                MAQueryHint hint = (MAQueryHint) child;
                if (hint.getName().equals("RootMembers")) {
                    return true;
                }
            }
            else if (child.getType() == MANodeTypeEnum.MA_COLLECTION) {
                // Descendants of the same collection type are searched, so a "member" collection
                // nested at any depth counts.
                IXQEQueryNode[] collections = child.getDescendantsOfType(MANodeTypeEnum.MA_COLLECTION,true);
                for (IXQEQueryNode childCollection : collections) {
                    MACollection collection = (MACollection)childCollection;
                    if (collection.getName().equals("member")) {
                        return true;
                    }                        
                }                
            }
        }
        return false;
    }    
}
