/*
 * Represents a reference node that points at a calculated member definition held in its property
 * map, and forwards most questions (unique name, tag status, hierarchy and level info, solve
 * order, referenced hierarchies) to that definition. bind keeps the link two-way: the reference
 * removes itself from the old definition's reference list and registers on the new one. Every
 * extra flag or list (decoration references, copy mode, edge mapping columns, replaced root
 * member) is stored as a named property rather than a field, so copyContentTo can carry them to a
 * copy by walking the property keys. Because nearly every method calls getDefinition(), a
 * reference should be bound before it is used.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.AbstractOLAPDecoration;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MDXCalculatedMemberReference extends AbstractMDXMember 
{ 
    /**
     * Property keys for this node's state; copyContentTo compares keys with ==, which matches
     * because the same interned constant is used when the property is stored.
     */
    public static final String PROPERTY_CALC_MEMBER_DEFINITION = "definition"; //$NON-NLS-1$
    public static final String PROPERTY_ORIGINAL_HIERARCHY    = "originalHierarchy"; //to keep track of original hierarchy pointed at before any modifications //$NON-NLS-1$
    public static final String PROPERTY_ISV5CALCMEMBER = "isV5CalculatedMember"; //$NON-NLS-1$
    public static final String PROPERTY_COPY_DEFINITION = "copyDefinition"; //$NON-NLS-1$
    public static final String PROPERTY_IS_REPORTSUMMARY = "isReportSummary"; //$NON-NLS-1$
    public static final String PROP_IS_NESTED_LEVEL_CALC_REF = "isNestedLevelCalcRef"; //$NON-NLS-1$
    public static final String PROP_IS_ALTERNATE_MEASURE_REF = "isAlternateMeasureRef"; //$NON-NLS-1$
    private static final String PROPERTY_REF_OLAP_DECORATIONS = "olapDecorationRefs"; //$NON-NLS-1$
    public static final String ORIGINAL_GROUP_FOR_THIS_NLC    = "originalGroupForThisNLC"; //to keep track of the members in this group //$NON-NLS-1$
    public static final String REPLACED_ROOTMEMBER    = "replacedRootMember"; //to keep track of replced rootmember in left over if not overridden //$NON-NLS-1$
    private static final String EDGE_MAPPING_COLUMNS = "edgeMappingColumns"; //$NON-NLS-1$
    
    //true if this calc definition is a default member of its hierarchy
    public static final String IS_DEFAULT_MEMBER = "isDefaultMember"; //$NON-NLS-1$ 
    
    /**
     * Removes this reference from the current definition's calcMemberRefs list before the new
     * definition is stored, so a definition does not keep listing a reference that now points
     * elsewhere. Rebinding to the same definition removes and then re-adds this reference. The
     * argument must be non-null because addCalcMemberRef is called on it.
     */
    public void bind(MDXCalculatedMemberDefinition definition) {
        MDXCalculatedMemberDefinition currentDef = getDefinition();
        if (currentDef != null) {
            List<MDXCalculatedMemberReference> refs = (List<MDXCalculatedMemberReference>)currentDef.getPropertyValue(
                    "calcMemberRefs"); //$NON-NLS-1$
            refs.remove(this);
        }

        // The property is set before registering so the reference already points at the new
        // definition when the definition records it.
        setPropertyValue(PROPERTY_CALC_MEMBER_DEFINITION, definition);
        definition.addCalcMemberRef(this);
    }

    public MDXCalculatedMemberDefinition getDefinition() {
        return (MDXCalculatedMemberDefinition)getPropertyValue(PROPERTY_CALC_MEMBER_DEFINITION);
    }

    public int getType() {
        return OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
    }
    
    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
            return true;
        }
        return super.isOfCategory(category);
    }

    public String getUniqueName() {
        return getDefinition().getUniqueName();
    }
    
    public boolean isTag() {
        return getDefinition().isTag();
    }
    
    public boolean isFillerTag() {
        return getDefinition().isFillerTag();
    }

    /**
     * Prefers the definition's external name and falls back to its unique name when none is set.
     */
    public void writeFormattedText(StringBuilder buffer){
        // we will probably want a better presentation of the calculated member reference - what about internal references the external human name?
        String externalName = getDefinition().getExternalName();
        if (externalName == null) {
            externalName = getDefinition().getUniqueName();
        }
        buffer.append(externalName);
    }

    /**
     * Writes an element of the form <ci type="qs:calculatedMember">uniqueName</ci>, taking the
     * name from the definition.
     */
    public void dumpFormattedXMLQuery(XQETrace trace) { 
        trace.beginElement("ci", -1); //$NON-NLS-1$
        trace.attribute("type", "qs:calculatedMember"); //$NON-NLS-1$ //$NON-NLS-2$
        
        trace.data(getDefinition().getUniqueName());
        
        trace.endElement();
    }

    public void dumpExtraInfo(XQETrace trace, boolean forXMLExport) {
        trace.attribute("member", getUniqueName()); //$NON-NLS-1$
    }

    /**
     * Returns this node's id, or -1 when this reference and its definition have MDX_QUERY
     * ancestors with equal ids. If either node has no such ancestor, the id is returned unchanged.
     */
    public int isValidPlannedQuery() {
        //if it has calcMem parent don't remove self
        int status = getId();
        IXQEQueryNode myParent = getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode itsParent = getDefinition().getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if( myParent != null && itsParent != null ){
            if( myParent.getId().equals(itsParent.getId()) ){
                status = -1;
            }
        }
        return status;
    }
    
    public MDXHierInfo getHierarchyInfo() {
        return getDefinition().getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        return getDefinition().getLevelInfo(hierarchy);
    }

    public boolean isCalculatedMember() {
        return true;
    }
    
    public void getReferencedHierarchies(Set<IHierarchy> hiers, Set<AbstractMDXNode> ignoreList) {
        getDefinition().getReferencedHierarchies(hiers, ignoreList);
    }

    /**
     * Nodes of another type never match. In subquery mode with both definitions present, the
     * definitions' own expression comparison decides. Otherwise the two references match only when
     * they hold the very same definition object, so two unbound references also match.
     */
    public boolean isSameExpression(IXQEQueryNode node, boolean subquery) {
        if ( getType() != node.getType() )
            return false;        
        MDXCalculatedMemberReference compareNode = (MDXCalculatedMemberReference)node;
        // we need to check the definitions, but they are probably are shared anyway
        // it isn't that likely we are going to have two different CMR with the same CMD
        MDXCalculatedMemberDefinition defOfThis = getDefinition();
        MDXCalculatedMemberDefinition defOfCompareNode = compareNode.getDefinition();
        if ( subquery && defOfThis != null && defOfCompareNode != null ) {
            return defOfThis.isSameExpression(defOfCompareNode, subquery);
        }
        return defOfThis == defOfCompareNode;
    }

    // the super version does not look into the definition of the cmr, so we "manually" do the search there
    public List<AbstractMDXNode> getDescendantsOfTypes(int types[], boolean checkInside, boolean returnRef, boolean includeRefs, boolean returnTNOp, boolean includeSelf) { 
        // The definition is searched with includeSelf forced to true, so the definition node
        // itself is returned when its type matches; the results of both searches are simply
        // concatenated.
        List<AbstractMDXNode> roots = super.getDescendantsOfTypes(types, checkInside, returnRef, includeRefs, returnTNOp, includeSelf); 
        if ( checkInside ) {
            roots.addAll(getDefinition().getDescendantsOfTypes(types, checkInside, returnRef, includeRefs, returnTNOp, true));
        }
        return roots;
    }

    // the super version does not look into the definition of the cmr, so we "manually" do the search there
    public List<AbstractMDXNode> getDescendantsOfCategories(int categories[], boolean checkInside, boolean returnRef, boolean includeRefs, boolean returnTNOp, boolean includeSelf) { 
        // Same approach as getDescendantsOfTypes, filtering by category instead of type.
        List<AbstractMDXNode> roots = super.getDescendantsOfCategories(categories, checkInside, returnRef, includeRefs, returnTNOp, includeSelf);
        if ( checkInside ) {
            roots.addAll(getDefinition().getDescendantsOfCategories(categories, checkInside, returnRef, includeRefs, returnTNOp, true));
        }
        return roots;
    }
    
    public int getSolveOrder() {
        return getDefinition().getSolveOrder();
    }

    public boolean couldResolveToEmptyMember() {
        // let us suppose the calculated member doesn't resolve to empty for now
        // the proper way of doing this is to check the definition and determine 
        // if it can be null.
        return false;
    }

    /**
     * Only ever sets the flag to true; while the property is absent, isV5CalculatedMember reads
     * false.
     */
    public void setIsV5CalculatedMember()
    {
        setPropertyValue(PROPERTY_ISV5CALCMEMBER, Boolean.TRUE);
    }
    
    public boolean isV5CalculatedMember()
    {
        Boolean propValue = (Boolean)getPropertyValue(PROPERTY_ISV5CALCMEMBER);
        if(propValue!=null)
        {
            return propValue.booleanValue();            
        }        
        return false;        
    }
    
    /**
     * Identity with Boolean.TRUE works here because setIsQueryCalculation stores that exact
     * constant on true and removes the key on false.
     */
    public boolean isQueryCalculation(){
        return getPropertyValue("isQueryCalculation") == Boolean.TRUE; //$NON-NLS-1$
    }
    
    public void setIsQueryCalculation( boolean b ){
        if( b ){
            setPropertyValue("isQueryCalculation", Boolean.TRUE);
        }else{
            removeProperty("isQueryCalculation");
        }
    }    
    
    public void setIsReportSumary()
    {
        setPropertyValue(PROPERTY_IS_REPORTSUMMARY, Boolean.TRUE);        
    }
    
    public boolean isReportSummary()
    {
        Boolean propValue = (Boolean)getPropertyValue(PROPERTY_IS_REPORTSUMMARY);
        if(propValue!=null)
        {
            return propValue.booleanValue();            
        }        
        return false;
    }

    /**
     * Fills an already-created node with this reference's properties. The definition key is
     * handled specially, decoration references are given a fresh list, and replacement-tracking
     * keys are dropped. Properties whose resulting value is null are never set on the copy.
     * Replacement bookkeeping is done once after the loop.
     */
    @Override
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node) { 
        throwOnInvalidChildCategories();
        // The definition's parent is cast to MDXQuery; a deep-copied definition is inserted there.
        MDXQuery mdxQuery = (MDXQuery)getDefinition().getParent();
        MDXCalculatedMemberReference newCalc = (MDXCalculatedMemberReference)node;
        for (Iterator<String> keys = getProperties().keySet().iterator(); keys.hasNext();) {
            String key = keys.next();            
            Object value = null;
            // The copy's definition property is set at the bottom of the loop from value, not
            // through bind.
            if (key == PROPERTY_CALC_MEMBER_DEFINITION) { //deep copy definition and add new calc to mdxQuery as child             
                AbstractMDXNode orgDefinition = (AbstractMDXNode)getPropertyValue(key);
                if(orgDefinition==null || !orgDefinition.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION))
                {
                    throwInternalError("Reference does not point to a MDXCalculatedMemberDefinition node");  //$NON-NLS-1$
                }
                // An unset copy flag counts as true, so the default is a deep copy.
                if(getCopyDefinitionProperty()) 
                {
                    MDXCalculatedMemberDefinition newDefinition = 
                        (MDXCalculatedMemberDefinition)nodeFactory.deepCopyNode(orgDefinition);
                    // The copy is inserted as the first child of the query.
                    mdxQuery.addChild(newDefinition, 0);
                    value = newDefinition;
                    // The copy gets a newly generated unique name before the new reference is
                    // registered on it.
                    newDefinition.generateUniqueName();
                    newDefinition.addCalcMemberRef(newCalc);
                }
                else // shallow/flat copy definition and add new calc as ref 
                {
                    // The shared definition then lists both the original and the new reference.
                    value = orgDefinition;
                    ((MDXCalculatedMemberDefinition)orgDefinition).addCalcMemberRef(newCalc);
                }
            } else if (key == PROPERTY_REF_OLAP_DECORATIONS) {
                // For a filler-tag definition, value stays null and the copy gets no decoration
                // references. Otherwise a new list is built, so later adds or removes on either
                // node leave the other's list alone, while the decoration objects themselves are
                // shared.
                if (!getDefinition().isFillerTag()) { 
                    List<AbstractOLAPDecoration> decorations = new ArrayList<AbstractOLAPDecoration>();
                    decorations.addAll(getOlapDecorationRefsProperty());
                    value = decorations;
                }
            } else if (key.startsWith("replacementsFor")) {  //$NON-NLS-1$
                value = null;
            } else if (key.startsWith("recordReplacementsFor")) {  //$NON-NLS-1$
                value = null;
            } else {
                value = getPropertyValue(key);
            }
            if (value != null) {
                //we add property here... Not the other nodes!
                newCalc.setPropertyValue(key, value);
            }
        }
        addReplacementMemberForTransf(newCalc);
    } 

    /**
     * Stores an explicit FALSE rather than removing the key, because an absent property reads as
     * true in getCopyDefinitionProperty.
     */
    public void setCopyDefinition(boolean copyDefinition)
    {
        if(copyDefinition)
        {
            setPropertyValue(PROPERTY_COPY_DEFINITION, Boolean.TRUE);
        }
        else
        {
            setPropertyValue(PROPERTY_COPY_DEFINITION, Boolean.FALSE);
        }
    }

    /**
     * A missing property means true, so references deep-copy their definition unless
     * setCopyDefinition(false) was called.
     */
    public boolean getCopyDefinitionProperty()
    {
        Boolean propValue = (Boolean)getPropertyValue(PROPERTY_COPY_DEFINITION);
        if(propValue!=null)
        {
            return propValue.booleanValue();            
        }
        return true;
    }

    /**
     * The boolean is autoboxed into the property; isNestedLevelCalcRef uses Boolean.TRUE.equals,
     * so an unset property reads as false.
     */
    public void setIsNestedLevelCalcRef( boolean bool )
    {
        setPropertyValue(PROP_IS_NESTED_LEVEL_CALC_REF, bool);
    }

    public boolean isNestedLevelCalcRef()
    {
        return Boolean.TRUE.equals(getPropertyValue(PROP_IS_NESTED_LEVEL_CALC_REF));                    
    }

    /**
     * Stored and read the same way as the nested-level flag.
     */
    public void setIsAlternateMeasureRef( boolean bool )
    {
        setPropertyValue(PROP_IS_ALTERNATE_MEASURE_REF, bool);
    }

    public boolean isAlternateMeasureRef()
    {
        return Boolean.TRUE.equals(getPropertyValue(PROP_IS_ALTERNATE_MEASURE_REF));                    
    }

    public void getContextDependentValueExpressionLevelInfo( AbstractMDXNode contextBoundary, Set<MDXLevelInfo> setLevelInfo, IHierarchy hier ) {  
        // Do nothing as this is inserted by planner.  
        // They should be referencing context dependent value expressions in the query like 
        // an implement variable value expression or a group by aggregation 
    }

    /**
     * Creates the list on first use and skips a decoration already present, judged by equals, so
     * each decoration appears at most once. The property is written back each time, which is what
     * stores a newly created list.
     */
    public void addOlapDecorationRef(AbstractOLAPDecoration deco)
    {        
        List<AbstractOLAPDecoration> decorations = getOlapDecorationRefsProperty();

        if (decorations == null)
            decorations = new ArrayList<AbstractOLAPDecoration>();
        if (!decorations.contains(deco))
            decorations.add(deco);

        setPropertyValue(PROPERTY_REF_OLAP_DECORATIONS, decorations);
    }

    @SuppressWarnings("unchecked")
    public List<AbstractOLAPDecoration> getOlapDecorationRefsProperty()
    {
        return (List<AbstractOLAPDecoration>)getPropertyValue(PROPERTY_REF_OLAP_DECORATIONS);
    }

    /**
     * The decoration set on this reference, else the first hierarchy decoration it refers to.
     */
    @Override
    public OLAPHierarchyDecoration getOLAPHierarchyDecorationProperty()
    {
        OLAPHierarchyDecoration deco = super.getOLAPHierarchyDecorationProperty();
        return deco != null ? deco : (OLAPHierarchyDecoration) getRefDecorationOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY);
    }

    public void removeOlapDecorationRefsProperty(){
        removeProperty(PROPERTY_REF_OLAP_DECORATIONS);
    }
    
    /**
     * Raises an internal error when there is no list or the old decoration is absent. Each slot
     * holding that exact object is overwritten with set, which changes no list size while the loop
     * runs.
     */
    public void replaceOlapDecorationRef(AbstractOLAPDecoration decoToRemove, AbstractOLAPDecoration newDecoToAdd) {
        List<AbstractOLAPDecoration> decorations = getOlapDecorationRefsProperty();
        if ((decorations == null) || !decorations.contains(decoToRemove)) {
            throwInternalError("replaceOlapDecorationRef - decorations == null || !decorations.contains(deco)");  //$NON-NLS-1$
        }

        for (AbstractOLAPDecoration currDeco : decorations) {
            if (currDeco == decoToRemove) {
                decorations.set(decorations.indexOf(currDeco), newDecoToAdd);
            }
        }
    }

    /**
     * Returns false when no decoration references exist; otherwise membership is tested with
     * equals.
     */
    public boolean doesOlapDecorationApply(AbstractOLAPDecoration deco)
    {   
        List<AbstractOLAPDecoration> decorations = getOlapDecorationRefsProperty();

        if (decorations == null)
            return false;
        else
            return decorations.contains(deco);
    }

    /**
     * Returns the first decoration in list order that is of the given category, or null when there
     * is no list or no match.
     */
    public AbstractOLAPDecoration getRefDecorationOfCategory(int cat) { 
        List<AbstractOLAPDecoration> decorations = getOlapDecorationRefsProperty();

        if (decorations != null) {
            for (AbstractOLAPDecoration currDeco : decorations) {
                if (currDeco.isOfCategory(cat)) {
                    return currDeco;
                }
            }
        } 

        return null;   
    }

    /**
     * Removes only the first hierarchy-category decoration. Once the list is empty, the property
     * itself is dropped so readers get null rather than an empty list; for example, a list holding
     * only a hierarchy decoration ends with no property at all.
     */
    public void removeOlapDecorationRef()
    {
        AbstractOLAPDecoration deco = getRefDecorationOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY);
        if( deco != null ){
            List<AbstractOLAPDecoration> decorations = getOlapDecorationRefsProperty();
            decorations.remove(deco);
            if( decorations.isEmpty() ){
                removeProperty(PROPERTY_REF_OLAP_DECORATIONS);
            }else{
                setPropertyValue(PROPERTY_REF_OLAP_DECORATIONS, decorations);
            }
        }
    }
    
    /**
     * The flag lives on the definition, so every reference bound to the same definition sees the
     * same value; a missing property reads as false.
     */
    public boolean isSlicerCalcIntersectingWithSeveralProjCalc() {
        Boolean prop = getDefinition().getBooleanPropertyValue("IntersectsWithSeveralCalcs");
        if (prop != null && prop.booleanValue()) 
            return true;
        else
            return false;
    }
    
    /**
     * True stores the flag on the definition; false removes it only if it is present.
     */
    public void setSlicerCalcIntersectingWithSeveralProjCalc( boolean prop ) {
        if (prop) {
            getDefinition().setPropertyValue("IntersectsWithSeveralCalcs", true);
        } else if (getDefinition().getPropertyValue("IntersectsWithSeveralCalcs") != null) {
            getDefinition().removeProperty("IntersectsWithSeveralCalcs");
        }
    }     
    
    public boolean isPlannerHierarchy() {
        return getDefinition().isPlannerHierarchy();
    }
    
    /**
     * Null names are ignored. For a non-V5 reference, the definition's caption is always
     * overwritten. For a V5 reference, it is set only while the definition has none, so the first
     * name supplied is kept.
     */
    public void setV5Caption(String refDataItemName){
        if( refDataItemName == null ){
            return;
        }
        if(!isV5CalculatedMember()){
            getDefinition().setV5Caption(refDataItemName);
        }else{
            if( getDefinition().getV5Caption() == null){
                getDefinition().setV5Caption(refDataItemName);
            }
            
        }
    }

    public CogMDXGroup getOriginalGroupForNLC() {
        return (CogMDXGroup)getPropertyValue(ORIGINAL_GROUP_FOR_THIS_NLC);
    }       
    
    /**
     * A null group removes the property, so getOriginalGroupForNLC returns null either way.
     */
    public void setOriginalGroupForNLC( CogMDXGroup group ) {     
        if( group != null ){
            setPropertyValue(ORIGINAL_GROUP_FOR_THIS_NLC, group);
        } else {
            removeProperty(ORIGINAL_GROUP_FOR_THIS_NLC);
        }
    }
    
    public BaseMember getReplacedRootMember() {
        return (BaseMember)getPropertyValue(REPLACED_ROOTMEMBER);
    }
    
    /**
     * Same set-or-remove rule as setOriginalGroupForNLC, applied to the replaced root member.
     */
    public void setReplacedRootMember( BaseMember rootMemberReplaced ) {
        if( rootMemberReplaced != null ) {
            setPropertyValue(REPLACED_ROOTMEMBER,rootMemberReplaced);
        } else {
            removeProperty(REPLACED_ROOTMEMBER);
        }
    }
 
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        // Unsure what the OOM for this node should be, so set to end of line.
        return MDXOOMInfo.oneMemberFromLevel(null);
    }   

    public RSAPIEdgeRowset getRSAPIEdgeRowset() {
        return (RSAPIEdgeRowset)getPropertyValue("RSAPIEdgeRowset");
    }
    
    /**
     * A null rowset removes the property rather than storing null.
     */
    public void setRSAPIEdgeRowset(RSAPIEdgeRowset rsapiRowset) {
        if( rsapiRowset != null ) {
            setPropertyValue("RSAPIEdgeRowset",rsapiRowset);
        } else {
            removeProperty("RSAPIEdgeRowset");
        }
    }
    
    /**
     * Null ids are ignored. The list is created lazily and keeps duplicates in insertion order, so
     * adding 3 and then 3 gives [3, 3].
     */
    public void addEdgeMappingColumn( Integer columnId ) {
        if( columnId == null ){
            return;
        }
        @SuppressWarnings("unchecked") 
        List<Integer> edgeMappingColumns = // columns in listColumn based on hierarchy
            (List<Integer>)getPropertyValue(EDGE_MAPPING_COLUMNS);
        if( edgeMappingColumns == null ){
            edgeMappingColumns = new ArrayList<Integer>();            
        }
        edgeMappingColumns.add(columnId);
        setPropertyValue(EDGE_MAPPING_COLUMNS, edgeMappingColumns);
    }

    @SuppressWarnings("unchecked") 
    public List<Integer> getEdgeMappingColumns() {
        return (List<Integer>) getPropertyValue(EDGE_MAPPING_COLUMNS);
    }
}
