/*
 * Builds in-memory aggregate definitions for a cube from an XML aggregate model, checks each one
 * against the cube's hierarchies and measures, and compares an old list of definitions with a new
 * one to decide which to drop and which to add. load(cube) hands the base cube's model to
 * load(cube, model). That method reads every reference node once, assigns the nodes to each
 * aggregate element, resolves them through findLevel and its All and Root variants, and then
 * enforces hierarchy coverage. Each instance holds a name, levels and measures fixed at
 * construction; callers set the cell count, base increment id and storage location afterwards.
 * isSame compares definitions by the unique names of their measures and levels, ignoring order and
 * name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model.ROLAPMetaInMemoryAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An aggregate definition whose levels fix the granularity of the aggregate and whose measures are
 * the stored values; instances are normally produced by load rather than built directly.
 */
public class ROLAPAggregateDefinition implements AggregateDefinition {

    /**
     * Separator placed between level and measure names in toString output.
     */
    private static final String COMMA_DELIMITER = ", ";

    private String         name                = null;
    private List<ILevel>   levels              = null;
    private IMember[]      measures            = null;
    /**
     * Stays 0 until setCellCount is called; load never sets it.
     */
    private long           cellCount           = 0;
    /**
     * Stays 0 until setBaseIncrementId is called.
     */
    private int            baseIncrementId     = 0;
    /**
     * Stays null until setStorageLocation is called.
     */
    private CubeletStorage storageLocation     = null;

    public ROLAPAggregateDefinition(String aName, List<ILevel> theLevels,
            IMember[] theMeasures) {
        // The list and array references are stored as given, so later changes a caller makes to
        // them show through getLevels and getMeasures and affect isSame.
        name = aName;
        levels = theLevels;
        measures = theMeasures;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getLevels()
     */
    @Override
    public List<ILevel> getLevels() {
        return levels;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getMeasures()
     */
    @Override
    public IMember[] getMeasures() {
        return measures;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getCellCount
     */
    @Override
    public long getCellCount() {
        return cellCount;
    }

    public void setCellCount(long theCellCount) {
        cellCount = theCellCount;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The name goes through UniqueNameGenerator, while level and measure names are already
        // unique names and are appended as they are. For example, levels L1 and L2 with measure M
        // give the generated name followed by ":{L1, L2, M}".
        sb.append(UniqueNameGenerator.createUniqueName(name));
        sb.append(":{");
        boolean needComma = false;
        for (ILevel l : levels) {
            if (needComma) {
                sb.append(COMMA_DELIMITER);
            }
            sb.append(l.getUniqueName());
            needComma = true;
        }
        // Each measure is preceded by the delimiter, because the level loop always runs first and
        // leaves the text ready for a separator.
        for (IMember m : measures) {
            sb.append(COMMA_DELIMITER);
            sb.append(m.getUniqueName());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Loads in-memory aggregate definitions from the cube's metadata model
     */
    public static List<AggregateDefinition> load(ROLAPCube cube) {
        List<AggregateDefinition> aggregateDefinitions = new ArrayList<AggregateDefinition>();
        // Only a ROLAPBaseCube carries an in-memory aggregate model. Any other cube, or a base
        // cube without a model, yields an empty list rather than null.
        if (cube instanceof ROLAPBaseCube) {
            ROLAPMetaInMemoryAggregate model;
            ROLAPBaseCube baseCube = (ROLAPBaseCube)cube;
            model = baseCube.getInMemoryAggregateModel();
            if (model != null) {
                aggregateDefinitions.addAll(load(cube, model));
            }
        }
        return aggregateDefinitions;
    }

    /**
     * Loads in-memory aggregate definitions from the provided model
     */
    public static List<AggregateDefinition> load(ROLAPCube cube,
            ROLAPMetaInMemoryAggregate model) {
        List<AggregateDefinition> aggregates = new ArrayList<AggregateDefinition>();

        // Each tag search runs once over the whole document, and getNodesWithParent then picks out
        // the nodes that belong to the current aggregate element. This avoids searching again for
        // every aggregate.
        Document doc = model.getDocument();
        // get all of the XML nodes at once and divide them up for
        // each aggregate
        NodeList levelRefNodes = doc.getElementsByTagName("levelRef");
        NodeList allLevelRefNodes = doc.getElementsByTagName("allLevel");
        NodeList rootLevelNodes = doc.getElementsByTagName("rootLevel");
        NodeList allAggregateNodes = doc.getElementsByTagName("aggregate");
        NodeList allMeasureRefNodes = doc.getElementsByTagName("measureRef");

        for (int i = 0; i < allAggregateNodes.getLength(); i++) {
            Node aggregateNode = allAggregateNodes.item(i);
            // The name is used both for the new definition and in every error message raised for
            // this aggregate.
            String aggregateName = aggregateNode.getAttribute("name");

            List<Node> levelRefNodesForThisAggregate = getNodesWithParent(aggregateNode, levelRefNodes);
            List<ILevel> levels = new ArrayList<ILevel>();
            for (Node levelRefNode : levelRefNodesForThisAggregate) {
                // A levelRef is expected to sit inside a hierarchy reference, which in turn sits
                // inside a dimension reference, so the hierarchy and dimension names come from its
                // parent and grandparent.
                Node hierarchyRefNode = levelRefNode.getParentNode();
                Node dimensionRefNode = hierarchyRefNode.getParentNode();
                String hierName = hierarchyRefNode.getAttribute("name");
                String dimName  = dimensionRefNode.getAttribute("name");
                String levelName = levelRefNode.getAttribute("name");
                ILevel level = findLevel(cube, dimName, hierName, levelName);
                if (level != null) {
                    levels.add(level);
                } else {
                    // An unresolvable reference aborts the whole load, so one bad aggregate stops
                    // every aggregate in the model from being loaded.
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_InvalidLevel,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            UniqueNameGenerator.createUniqueName(dimName,hierName,levelName));

                }
            } // for

            // An allLevel element names only a dimension and a hierarchy. findAllLevel takes the
            // hierarchy's top level and accepts it only if it is the All level.
            List<Node> allLevelRefNodesForThisAggregate = getNodesWithParent(aggregateNode, allLevelRefNodes);
            for (Node allLevelRefNode : allLevelRefNodesForThisAggregate) {
                Node hierarchyRefNode = allLevelRefNode.getParentNode();
                Node dimensionRefNode = hierarchyRefNode.getParentNode();
                String hierName = hierarchyRefNode.getAttribute("name");
                String dimName  = dimensionRefNode.getAttribute("name");
                ILevel level = findAllLevel(cube, dimName, hierName);
                if (level != null) {
                    levels.add(level);
                } else {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_InvalidAllLevel,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            UniqueNameGenerator.createUniqueName(dimName,hierName));

                }
            } // for

            // A rootLevel element is resolved like allLevel, but the top level must be the Root
            // level.
            List<Node> rootLevelNodesForThisAggregate = getNodesWithParent(aggregateNode, rootLevelNodes);
            for (Node rootLevelNode : rootLevelNodesForThisAggregate) {
                Node hierarchyRefNode = rootLevelNode.getParentNode();
                Node dimensionRefNode = hierarchyRefNode.getParentNode();
                String hierName = hierarchyRefNode.getAttribute("name");
                String dimName  = dimensionRefNode.getAttribute("name");
                ILevel level = findRootLevel(cube, dimName, hierName);
                if (level != null) {
                    levels.add(level);
                } else {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_InvalidRootLevel,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            UniqueNameGenerator.createUniqueName(dimName,hierName));

                }
            } // for

            // hierarchies of internal dimensions are always included at their first level
            Set<IHierarchy> allHiers = new HashSet<IHierarchy>(); // hiers that are in cube but NOT in aggr definition
            // Starts as every hierarchy of the cube. The checks below remove each hierarchy a
            // level covers, and whatever is left must be measure hierarchies.
            allHiers.addAll(cube.getHierarchies());

            for (IHierarchy h : allHiers) {
                if (h.getDimension().getType() == DimensionTypeEnum.INTERNAL) {
                    // Internal-dimension hierarchies are added at level 0 automatically. If the
                    // XML also references one of them, the duplicate check below fails for that
                    // hierarchy.
                    levels.add(h.getLevel(0));
                }
            } // for

            // measures
            List<IMember> measures = new ArrayList<IMember>();
            List<Node> allMeasureRefNodesForThisAggregate = getNodesWithParent(aggregateNode, allMeasureRefNodes);
            for (Node measureRefNode : allMeasureRefNodesForThisAggregate) {
                String measureName = measureRefNode.getAttribute("name");
                IMember measure = cube.getMeasure(measureName);
                if (measure != null) {
                    // Only stored measures can be aggregated here. A measure name the cube does
                    // not know and a calculated measure each raise their own error.
                    if (!measure.isCalculatedMember()) {
                        measures.add(measure);
                    } else {
                        // calculated measures are not allowed
                        throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_InvalidCalculatedMeasure,
                                UniqueNameGenerator.createUniqueName(aggregateName),
                                UniqueNameGenerator.createUniqueName(cube.getName()),
                                UniqueNameGenerator.createUniqueName(measureName));
                    }
                } else {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_InvalidMeasure,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            UniqueNameGenerator.createUniqueName(measureName));

                }
            }
            // The array is sized to the list, so an aggregate with no measureRef nodes gets an
            // empty array, never null.
            IMember[] measuresArray = measures.toArray(new IMember[measures.size()]);

            // each hierarchy may be referenced only once
            for (ILevel l : levels) {
                IHierarchy levelHier = l.getHierarchy();
                // remove returns false when the hierarchy was already removed by an earlier level,
                // or when it was never among the cube's hierarchies. For example, two levelRefs
                // under the same hierarchy make the second remove fail and raise
                // HierarchyReferencedTwice.
                if (!allHiers.remove(levelHier)) {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_HierarchyReferencedTwice,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            levelHier.getUniqueName());
                }
            }

            // all hiers that are missing (allHiers) should be measure only
            for (IHierarchy h : allHiers) {
                // Every non-measure hierarchy must be covered. For a cube with Time, Product and
                // Measures, an aggregate that references only a Time level leaves Product behind
                // and raises MissingHierarchy.
                if (!h.getDimension().isMeasuresDimension()) {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregateDefinition_MissingHierarchy,
                            UniqueNameGenerator.createUniqueName(aggregateName),
                            UniqueNameGenerator.createUniqueName(cube.getName()),
                            h.getUniqueName());
                }
            }

            // Levels are ordered as explicit level references first, then All levels, then Root
            // levels, then the internal first levels. That order appears in getLevels and toString
            // but not in isSame.
            ROLAPAggregateDefinition inMemoryAggregate = new ROLAPAggregateDefinition(aggregateName, levels, measuresArray);
            aggregates.add(inMemoryAggregate);
        } // for

        return aggregates;
    }

    /**
     * Finds the 'All' level of the provided hierarchy
     *
     * @return the level or null if not found
     */
    private static ILevel findAllLevel(ROLAPCube cube, String dimName, String hierName) {
        // A null level name makes findLevel return the hierarchy's level 0. That level is kept
        // only if it is an All level; a level that is not a ROLAPLevel is returned without the
        // check.
        ILevel level = findLevel(cube, dimName, hierName, null);
        if ((level != null) && (level instanceof ROLAPLevel)) {
            // verify that its the 'All' level
            ROLAPLevel rolapLevel = (ROLAPLevel)level;
            if (!rolapLevel.isAllLevel()) {
                // its not the 'All' level
                level = null;
            }
        }
        return level;
    }

    /**
     * Finds the 'Root' level of the provided hierarchy
     *
     * @return the level or null if not found
     */
    private static ILevel findRootLevel(ROLAPCube cube, String dimName, String hierName) {
        // The same lookup as findAllLevel, except the top level must report isRootLevel.
        ILevel level = findLevel(cube, dimName, hierName, null);
        if ((level != null) && (level instanceof ROLAPLevel)) {
            // verify that its the 'Root' level
            ROLAPLevel rolapLevel = (ROLAPLevel)level;
            if (!rolapLevel.isRootLevel()) {
                // its not the 'Root' level
                level = null;
            }
        }
        return level;
    }

    /**
     * Finds a level in the provided hierarchy
     *
     * @return - ILevel or null if not found
     */
    private static ILevel findLevel(ROLAPCube cube, String dimName, String hierName, String levelName) {
        ILevel level = null;
        // An unknown dimension name gives null, which callers turn into an invalid-level error.
        IDimension dim = cube.getDimension(dimName);
        if (dim != null) {
            if (cube.isCubingServicesCompatible()) {
                // a reference to the default hierarchy of a dimension
                // is looked up under the dimension name
                ROLAPMetaCube modelCube = cube.getModelCube();
                ROLAPMetaDimension metaDimension = null;
                // A linear search by name that stops at the first match in the model cube's
                // dimension list.
                for (ROLAPMetaDimension d : modelCube.getDimensions()) {
                    if (dimName.equals(d.getName())) {
                        metaDimension = d;
                        break;
                    }
                }
                if (metaDimension != null) {
                    ROLAPMetaHierarchy defaultHierarchy = modelCube.getDefaultHierarchy(metaDimension);
                    // For example, if dimension Time has default hierarchy Calendar, a reference
                    // to hierarchy Calendar is looked up as hierarchy Time. A reference to any
                    // other hierarchy keeps its own name.
                    if (hierName.equals(defaultHierarchy.getName())) {
                        // change hierName to dimName
                        hierName = dimName; // needed to perform hiearchy lookup
                    }
                }
            }
            IHierarchy hier = dim.getHierarchy(hierName);
            if (hier != null) {
                if (levelName == null) {
                    // Callers resolving All and Root levels pass a null level name to get this top
                    // level.
                    level = hier.getLevel(0); // top level
                } else {
                    level = hier.getLevel(levelName);
                }
            }
        }
        return level;
    }

    private static List<Node> getNodesWithParent(Node parentNode, NodeList nodes) {
        // Keeps each node n of the list for which n.isAParent(parentNode) holds, in the list's
        // order. This lets one document-wide node list be split among the aggregate elements.
        List<Node> sameParentNodes = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.isAParent(parentNode)) {
                sameParentNodes.add(n);
            }
        }
        return sameParentNodes;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getBaseIncrementId()
     */
    @Override
    public int getBaseIncrementId() {
        return baseIncrementId;
    }

    /**
     * Sets the base increment id
     */
    public void setBaseIncrementId(int theBaseIncrementId) {
        baseIncrementId = theBaseIncrementId;
    }

    /**
     * Fills the two output lists, clearing them first, with old definitions that have no matching
     * new one and new definitions that have no matching old one. Every element must be a
     * ROLAPAggregateDefinition because of the casts. For example, old {A, B} and new {A2, C},
     * where A.isSame(A2), give remove {B} and add {C}.
     */
    public static void determineAggregateDefinitionsToRemoveAndAdd(List<AggregateDefinition> oldAggregateDefinitions, List<AggregateDefinition> newAggregateDefinitions,
            List<AggregateDefinition> aggregateDefinitionsToRemove, List<AggregateDefinition> aggregateDefinitionsToAdd) {

        // build a list of old and new aggregate definitions that are the same
        // these need to be ignored
        List<AggregateDefinition>oldAggregateDefinitionsToIgnore = new ArrayList<AggregateDefinition>();
        List<AggregateDefinition>newAggregateDefinitionsToIgnore = new ArrayList<AggregateDefinition>();
        for(AggregateDefinition oldAggregateDefinition : oldAggregateDefinitions) {
            ROLAPAggregateDefinition oldROLAPAggregateDefinition = (ROLAPAggregateDefinition)oldAggregateDefinition;
            for(AggregateDefinition newAggregateDefinition : newAggregateDefinitions) {
                // Matching is one to one. Each old definition pairs with the first new definition
                // that is not already paired and isSame returns true for it, so two identical old
                // definitions need two identical new ones to both be kept.
                if(newAggregateDefinitionsToIgnore.contains(newAggregateDefinition)) {
                    // a new aggregate can only be ignored once
                    continue;
                }
                ROLAPAggregateDefinition newROLAPAggregateDefinition = (ROLAPAggregateDefinition)newAggregateDefinition;
                if(oldROLAPAggregateDefinition.isSame(newROLAPAggregateDefinition)) {
                    oldAggregateDefinitionsToIgnore.add(oldAggregateDefinition);
                    newAggregateDefinitionsToIgnore.add(newAggregateDefinition);
                    break;
                }
            } // for
        } // for

        // old definitions without a matching new one are to be removed
        aggregateDefinitionsToRemove.clear();
        // contains and removeAll rely on equals, which this class does not override, so here they
        // compare by object identity.
        aggregateDefinitionsToRemove.addAll(oldAggregateDefinitions);
        aggregateDefinitionsToRemove.removeAll(oldAggregateDefinitionsToIgnore);

        // new definitions without a matching old one are to be added
        aggregateDefinitionsToAdd.clear();
        aggregateDefinitionsToAdd.addAll(newAggregateDefinitions);
        aggregateDefinitionsToAdd.removeAll(newAggregateDefinitionsToIgnore);
    }

    public boolean isSame(ROLAPAggregateDefinition aggregateDefinition) {
        // Names are not compared, so two aggregates with different names but the same measures and
        // levels count as the same.
        return hasSameMeasures(aggregateDefinition) && hasSameLevels(aggregateDefinition);
    }

    private boolean hasSameMeasures(ROLAPAggregateDefinition aggregateDefinition) {
        // The lengths must match, and every measure of the other definition must appear, by unique
        // name, among this definition's measures; position does not matter.
        IMember[] measures1 = getMeasures();
        IMember[] measures2 = aggregateDefinition.getMeasures();
        if(measures1.length != measures2.length) {
            return false;
        }
        for(int i = 0; i < measures2.length; i++) {
            IMember measure = measures2[i];
            if(!hasMeasure(measure)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasMeasure(IMember measure) {
        String measureUniqueNameToFind = measure.getUniqueName();
        // A linear scan comparing unique names rather than member objects, so equal names from
        // different member instances still match.
        for(int i = 0; i < measures.length; i++) {
            String measureUniqueName = measures[i].getUniqueName();
            if(measureUniqueName.equals(measureUniqueNameToFind)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSameLevels(ROLAPAggregateDefinition aggregateDefinition) {
        // The same check as hasSameMeasures, applied to levels: equal size, and each of the
        // other's levels found here by unique name.
        List<ILevel> levels1 = getLevels();
        List<ILevel> levels2 = aggregateDefinition.getLevels();
        if(levels1.size() != levels2.size()) {
            return false;
        }
        for(ILevel level : levels2) {
            if(!hasLevel(level)) {
                return false;
            }
        }
        return true;
    }
    private boolean hasLevel(ILevel level) {
        // A linear scan over this definition's levels that matches on unique name.
        String levelUniqueNameToFind = level.getUniqueName();
        for(ILevel lvl : levels) {
            String levelUniqueName = lvl.getUniqueName();
            if(levelUniqueName.equals(levelUniqueNameToFind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#getStorageLocation()
     */
    @Override
    public CubeletStorage getStorageLocation() {
        // Returns null until setStorageLocation has been called.
        return storageLocation;
    }

    /**
     * Sets the storage location for this aggregate definition
     */
    public void setStorageLocation(CubeletStorage theStorageLocation) {
        storageLocation = theStorageLocation;
    }

    /**
     * In memory aggregates should never be evicted from aggregate storage
     *
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition#canBeEvicted()
     */
    @Override
    public boolean canBeEvicted() {
        // The result is fixed and does not depend on the cell count, storage location or any other
        // state.
        return false;
    }
}
