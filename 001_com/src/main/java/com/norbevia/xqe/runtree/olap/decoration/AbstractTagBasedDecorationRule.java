package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.dom4j.Element;

/**
 * Abstract super class of the decoration rules that are tagged with either an actual member or with multiple actual
 * members across a single level, through excluding a hierarchy An example of this could be: [Year].[2002], [2003] All
 * of these rules can be matched directly against a tuple that only has cardinality of one per level.
 */
public abstract class AbstractTagBasedDecorationRule extends AbstractOLAPDecorationRules implements
        ITagBasedDecorationRule {

    /**
     * Element name of this rule's captured levels
     */
    public static final String LEVEL_ELEMENT_NAME = "Level";
    /**
     * The level number decoration attribute
     */
    protected static final String STRING_LEVEL_NUMBER = "levelNumber";
    /**
     * The level decoration attribute
     */
    protected static final String STRING_LEVEL = "level";

    /**
     * Being a set, a level captured twice is counted once, which isSingleLevel relies on.
     */
    protected Set<ILevel> levelsList = new HashSet<>();

    /**
     * the tag member of object
     */
    private String precedingMemberName = null;

    /**
     * Tag type is unknown by default. Decorations may specify the xf:if-non-empty(eachTuple) in the tagged
     * member.
     */
    public static final String TAG_TYPE_UNKNOWN = "unknown";

    /**
     * The cells, rows and columns reference the first tuple across the other axes:
     */
    public static final String TAG_TYPE_FIRST_TUPLE = "firstTuple";
    /**
     * The cells, rows and columns reference all the tuples across the other axes. In this case, xf:if-non-empty(EWC
     * count > 0)
     */
    public static final String TAG_TYPE_EACH_TUPLE = "eachTuple";

    /*
     * Type of this tagged member unknown
     */
    private String tagType = TAG_TYPE_UNKNOWN;

    /**
     * set preceding member name
     * 
     * @param tagMUN The MUN of the tagged member
     */
    public void setPrecedingMemberName(String tagMUN) {
        precedingMemberName = tagMUN;
    }

    /**
     * get preceding member name
     * 
     * @return The MUN of the tagged member
     */
    public String getPrecedingMemberName() {
        return precedingMemberName;
    }

    /**
     * Check if current object is a tagged rule
     * 
     * @return If current object is a tagged rule object
     */
    public boolean isTagBasedDecorationRules() {
        // An empty name counts the same as no tag at all.
        return ((precedingMemberName != null) && (precedingMemberName.length() > 0));
    }

    /**
     * This has nothing unique to it when resetting
     * 
     * @param visitor {@inheritDoc}
     * @param includeCachedValues {@inheritDoc}
     */
    public void reset(INestingVisitor visitor, boolean includeCachedValues) {

    }

    /**
     * Dump attributes associated with this rule Dumps the Preceding member name as an attribute to this rule.
     * 
     * @param trace The XQETrace built when dumping
     */
    protected void dumpAdditionalAttributes(XQETrace trace) {
        if (this.getPrecedingMemberName() != null) {
            trace.attribute("precedingMemberName", this.getPrecedingMemberName());
            // The tag type is written only when a preceding member exists and its type is not the
            // default, so a captured rule and its dump round-trip.
            if (getTagType().equals(TAG_TYPE_UNKNOWN) != true) {
                trace.attribute("tagType", getTagType());
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Capture method for abstract tag-based decoration rules
     */
    public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
        super.capture(env, inputNode, edgeOrdinal);

        // parse all elements that are of level type
        List elements = inputNode.elements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            Element e = (Element) iter.next();
            String elementName = e.getName();

            if (LEVEL_ELEMENT_NAME.equals(elementName)) {
                // edgeOrdinal is passed through to captureLevel, which binds the level from the
                // level attribute or from the hierarchy and levelNumber pair.
                levelsList.add(OLAPSetDecorationRules.captureLevel(env, e, edgeOrdinal));
            }
        }

        // The precedingMemberName is optional
        String attributeValue = inputNode.attributeValue("precedingMemberName");
        if (attributeValue != null) {
            this.setPrecedingMemberName(attributeValue);

            // The tag type is optional
            attributeValue = inputNode.attributeValue("tagType");
            if (attributeValue != null) {
                this.setTagType(attributeValue);
            }
            else {
                this.setTagType(TAG_TYPE_UNKNOWN);
            }
        }
    }

    /**
     * Dumps this rules levels
     * 
     * @param trace The XQETrace build to dump this rules information
     */
    protected void dumpAdditionalElements(XQETrace trace) {
        super.dumpAdditionalElements(trace);

        // Order follows the HashSet, so the dumped level order is not fixed.
        for (Iterator iterRules = levelsList.iterator(); iterRules.hasNext();) {
            ILevel aLevel = (ILevel) iterRules.next();
            trace.beginElement(LEVEL_ELEMENT_NAME, -1);
            OLAPSetDecorationRules.dumpLevel(trace, aLevel);
            trace.endElement();
        }
    }

    /**
     * Calculates whether this rule only applies to one level
     * 
     * @return boolean value of whether this rule only applies to one level
     */
    public boolean isSingleLevel() {
        return (levelsList.size() == 1);
    }

    /**
     * Determines whether two tags rules apply to the same level
     * 
     * @param aRule The other tag rule to compare this rule with
     * @return boolean value of whether two tags apply to the same level
     */
    public boolean levelsOverlap(AbstractTagBasedDecorationRule aRule) {
        for (Iterator iterRules = this.levelsList.iterator(); iterRules.hasNext();) {
            ILevel aLevel = (ILevel) iterRules.next();
            // Overlap is tested by equality of ILevel objects against the other rule's levels.
            if (aRule.applies(aLevel)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Gets the highest level for this rule
     * 
     * @return the level with the largest index for this rule
     */
    public ILevel getHighestLevel() {
        // Returns null when no levels are captured; ties keep the first level met.
        ILevel currLevel;
        ILevel highestLevel = null;
        for (Iterator iterRules = this.levelsList.iterator(); iterRules.hasNext();) {
            currLevel = (ILevel) iterRules.next();
            if (highestLevel == null) {
                highestLevel = currLevel;
                continue;
            }
            if (highestLevel.getIndex() < currLevel.getIndex()) {
                highestLevel = currLevel;
            }

        }

        return (highestLevel);
    }

    /**
     * Gets the lowest level for this rule
     * 
     * @return the level with the smallest index for this rule
     */
    public ILevel getLowestLevel() {
        // Returns null when no levels are captured, like getHighestLevel.
        ILevel currLevel;
        ILevel lowestLevel = null;
        for (Iterator iterRules = this.levelsList.iterator(); iterRules.hasNext();) {
            currLevel = (ILevel) iterRules.next();
            if (lowestLevel == null) {
                lowestLevel = currLevel;
                continue;
            }
            if (lowestLevel.getIndex() > currLevel.getIndex()) {
                lowestLevel = currLevel;
            }

        }

        return (lowestLevel);
    }

    /**
     * get a list of the levels
     * 
     * @return a list of the levels
     */
    protected Set<ILevel> getLevelsList() {
        return (this.levelsList);
    }

    /**
     * Compares two tag rules based on their highest level. If the levels are the same it returns 0, if this rule's
     * level has a smaller index than the other rule's one it returns 1, otherwise it returns -1
     * 
     * @param aRule The other tag rule to compare this rule with
     * @return 0 if both highest levels are equal; 1 if this rule's highest level has a smaller index; -1 otherwise
     */
    public int compareHighestLevels(AbstractTagBasedDecorationRule aRule) {

        // Both rules need at least one level, otherwise getHighestLevel returns null and this
        // throws. A lower index sorts first, which is why a smaller index returns 1.
        if (this.getHighestLevel().equals(aRule.getHighestLevel())) {
            return 0;
        }

        // this rule's level has a smaller index than the other rule's one
        else if (this.getHighestLevel().getIndex() < aRule.getHighestLevel().getIndex()) {
            return 1;
        }

        else {
            return -1;
        }

    }

    /**
     * Dumps a level
     * 
     * @param trace The XQETrace build to dump this rules information
     * @param aLevel The level to dump
     */
    protected static void dumpLevel(XQETrace trace, ILevel aLevel) {
        // A level that isn't auto generated is dumped by its unique name
        if (aLevel.isAutoGenerated() != true) {
            trace.attribute(STRING_LEVEL, aLevel.getV5UniqueName());
        }
        // else if its auto generated
        else {
            IHierarchy hierarchy = aLevel.getHierarchy();

            trace.attribute("hierarchy", hierarchy.getV5UniqueName());
            trace.attribute(STRING_LEVEL_NUMBER, aLevel.getIndex());

        }
    }

    public void addLevel(ILevel aLevel)
    {
    	this.levelsList.add(aLevel);
    }

    /**
     * Does this tag apply to a particular level?
     * 
     * @param aLevel The ILevel object created to bind to the existing level
     * @return Whether or not this tag rule applies to a particular level
     */
    public boolean applies(ILevel aLevel) {

        for (Iterator iterRules = this.levelsList.iterator(); iterRules.hasNext();) {
            ILevel tagLevel = (ILevel) iterRules.next();
            if (tagLevel.equals(aLevel) == true) {
                return (true);
            }

        }
        return (false);

    }

    /**
     * Binds a level to the level passed in
     * 
     * @param env The planning environment
     * @param levelName The level name being bound
     * @return The obtained metadata object
     */
    protected static ILevel bindLevel(PlanningEnvironment env, String levelName) {

        IMetadata mo;
        MetadataService mdService = null;
        MetadataConnection mc = null;

        mdService = MetadataService.getInstance();

        // The connection is fetched each call from the shared MetadataService for the model path
        // of env.
        mc = mdService.getConnection("MFW4J", env.getModelPath(), env.getExecutionEnvironment(), true);

        mo = mc.bindMetadataReference(levelName);

        // Any binding that is not a level, or null, becomes a decoration error carrying the name.
        if ((mo == null) || ((mo instanceof ILevel) != true)) {
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidLevelBinding, levelName);
        }

        return ((ILevel) mo);
    }

    /**
     * Captures a level
     * 
     * @param env The planning environment
     * @param inputNode The XML representation of a level node
     * @return a level
     */
    protected static ILevel captureLevel(PlanningEnvironment env, Element inputNode, int edgeOrdinal ) {
        String levelName = inputNode.attributeValue(STRING_LEVEL);
        // A non-empty level name takes precedence; the hierarchy and levelNumber attributes are
        // then ignored.
        if ((levelName != null) && !("".equals(levelName))) {
            return (OLAPSetDecorationRules.bindLevel(env, levelName));
        }

        // otherwise the level is given by hierarchy and level number
        String hierarchyName = inputNode.attributeValue("hierarchy");
        String levelNumberStr = inputNode.attributeValue(STRING_LEVEL_NUMBER);

        if ((hierarchyName != null) && !("".equals(hierarchyName))) {
            if ((levelNumberStr != null) && !("".equals(levelNumberStr))) {
                // both hierarchy and level number attributes are defined
                IHierarchy hierarchy = OLAPSetDecorationRules.bindHierarchy(env, hierarchyName);
                // A non-numeric levelNumber throws NumberFormatException instead of the decoration
                // error below.
                int levelNumber = Integer.parseInt(levelNumberStr);
                return (hierarchy.getLevel(levelNumber));
            }
        }
        // Reached when either attribute is missing or empty; both values are passed for the
        // message, and either may be null.
        throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidParentChildLevelBinding, levelNumberStr,
                hierarchyName);
    }

    /**
     * Does this tag rule couldBeMatchedStrictlyByName
     * 
     * @return Whether or not this tag rule couldBeMatchedStrictlyByName
     */
    public boolean couldBeMatchedStrictlyByName() {
        return isTagBasedDecorationRules();
    }

    /**
     * Gets the type of rule
     * 
     * @return constant representing the type of rule
     */
    public int getType() {
        return 2;
    }

    /**
     * Gets the a Map of values that can be used to generate a unique id
     * 
     * @return a Map of values that can be used to generate a unique id
     */
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();

        // Only whether a tag exists goes into the checksum, not the member name itself.
        propertiesMap.put("precedingMemberName", Boolean.toString(this
                .isTagBasedDecorationRules()));
        
        // auto generated levels are identified by their index instead of their unique name
        if (this.getType()==12){
            for (Iterator iter = this.levelsList.iterator(); iter.hasNext();)
            {
                ILevel aLevel = (ILevel) iter.next();
                
                StringBuffer levelName = new StringBuffer();
                if (aLevel.isAutoGenerated()!=true){
                    levelName.append(aLevel.getV5UniqueName());
                }
                else{
                    levelName.append(aLevel.getIndex());
                }
                
                propertiesMap.put(STRING_LEVEL, levelName.toString());
            }
        }
        
        return (propertiesMap);
    }

    /**
     * Sets the tagged type
     * 
     * @param type The tagged type of this rule
     */
    public void setTagType(String type) {
        // Only the three TAG_TYPE constants are accepted; null and anything else raise an internal
        // error, so tagType always holds one of them.
        if (type != null) {
            if (type.equals(TAG_TYPE_EACH_TUPLE) != true && type.equals(TAG_TYPE_FIRST_TUPLE) != true
                    && type.equals(TAG_TYPE_UNKNOWN) != true) {
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL,
                        "!type.equals(TAG_TYPE_EACH_TUPLE)&&!type.equals(TAG_TYPE_FIRST_TUPLE)&&!type.equals(TAG_TYPE_UNKNOWN)");
            }
            tagType = type;
        }
        else {
            throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "type == null");
        }
    }

    /**
     * Gets the tag type of this rule
     * 
     * @return the tag type of this rule
     */
    public String getTagType() {
        return this.tagType;
    }
}
