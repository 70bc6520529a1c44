/*
 * Builds and caches the hierarchies and query attributes of one associative model, reading only
 * its first physical model. getHierarchies loads the hierarchies once under a write lock, one per
 * detected hierarchy root with its category identifiers as levels, then appends a measures
 * hierarchy; later calls copy the cached list under the read lock. createHierarchy adds or
 * replaces user-defined hierarchies in that same list, and getHierarchy searches a copy of it by
 * unique name. getQueryAttributes builds its own cached attribute list under the object monitor,
 * and the DMR measures hierarchy takes its members from that list.
 */
package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalModelType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogAction;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.model.NavigationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HierarchyManager {

    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");  
    
    /**
     * Shared values attribute with no node; it reports the fixed values id and caption, is used
     * for every level of a measures hierarchy, and is the last entry of the query attribute list.
     */
    private static final IAttribute SPECIAL_VALUES_ATTRIBUTE = new QueryAttribute(true);
    
    private final IAssociativeModel model;
    /**
     * Volatile so the unlocked check in getHierarchies sees the value written by the loading
     * thread; it is set only after hierarchyList is filled, so true means the list is complete.
     */
    private volatile boolean preDefinedHierarchiesLoaded = false;
    /**
     * Null until the first getHierarchies call and touched only under hierarchyLock; holds the
     * detected hierarchies, then the measures hierarchy, then any added by createHierarchy.
     */
    private List<IHierarchy> hierarchyList;
    private final ReadWriteLock hierarchyLock = new ReentrantReadWriteLock();
        
    /**
     * Flag for the double-checked load in getQueryAttributes, which is guarded by this object's
     * monitor rather than by hierarchyLock.
     */
    private volatile boolean attributesLoaded = false;
    private List<IAttribute> attributeList;
    
    protected HierarchyManager (IAssociativeModel associativeModel) {
        model = associativeModel;
    }
    
    // Returns a copy of the hierarchy list so that callers never get the
    // internal list itself.
    //
    // When this method is called, lock must be held for read or write access.
    // In other words, this method must only be called from within the hierarchyLock
    // context to prevent possible changes in the list contents as long as the lock
    // is held. 
    private List<IHierarchy> createHierarchyView () {
        return new ArrayList<IHierarchy>(hierarchyList);
    }
    
    /**
     * Once loading is done only the read lock is taken; until then the write lock serializes
     * loading so the model is walked by one thread at a time. If loading throws, the flag stays
     * false and the next call rebuilds hierarchyList from scratch.
     */
    protected List<IHierarchy> getHierarchies(ISession userSession) {
        // Hierarchies from model meta data are loaded once and then reused
        // by all future requests.
        
        List<IHierarchy> resultList;
        
        if (preDefinedHierarchiesLoaded) {            
            hierarchyLock.readLock().lock();
            try {
                resultList = createHierarchyView();
            } finally {
                hierarchyLock.readLock().unlock();                
            }
        } else {
            hierarchyLock.writeLock().lock();
            try {
                // After getting the write lock, we have to check the flag again
                // in case it has been changed.
                if (preDefinedHierarchiesLoaded) {
                    // Another thread finished loading while this one waited for the lock;
                    // returning inside the try still releases the write lock in the outer finally.
                    return createHierarchyView();
                }
                // Make the user session available while loading from the model
                LocalSessionContext.set(userSession);
                try {
                    // only the first physical model is used
                    IPhysicalModel physicalModel = model.getPhysicalModels().iterator().next();
    
                    NavigationHelper helper = new NavigationHelper(model);
    
                    List<INode> modelHierarchies = helper.getDetectedHierarchies();
    
                    hierarchyList = new ArrayList<IHierarchy>(modelHierarchies.size());
                    // Local list that shadows the field; it is reused as the level list of each
                    // hierarchy and cleared after each one. QueryHierarchy copies it in its
                    // constructor, so clearing it does not empty hierarchies already built.
                    List<IAttribute> attributeList = new ArrayList<IAttribute>();
                    IOlapCube cube = null;
                    for (INode hierarchyRootNode : modelHierarchies) {
                        IHierarchy hierarchy;
                        // The root's identifier becomes the first level, followed by each part
                        // node's identifier in getPartNodes order, e.g. root Year with parts
                        // Quarter and Month gives the identifiers of Year, Quarter, Month.
                        INode identifier = NavigationHelper.getIdentifierAttributeFromCategory(hierarchyRootNode);
                        attributeList.add(new QueryAttribute(identifier));
                        List<INode> hierarchyCategories = NavigationHelper.getPartNodes(hierarchyRootNode);
                        for (INode category : hierarchyCategories) {
                            identifier = NavigationHelper.getIdentifierAttributeFromCategory(category);
                            attributeList.add(new QueryAttribute(identifier));
                        }
                        
                        String hierarchyUniqueName = null;
                        String hierarchyCaption = null;

                        identifier = NavigationHelper.getIdentifierAttributeFromCategory(hierarchyRootNode);
                        IDataItem dataItem = identifier.getDataItem();
                        // For OLAP, the name and caption come from the physical hierarchy behind
                        // the root's level, and the cube of the first hierarchy is kept so its
                        // measure dimension can be found afterwards.
                        if (physicalModel.getType() == EPhysicalModelType.OLAP) {
                            IOlapLevel levelMetadata = (IOlapLevel) dataItem.getPhysicalMetadata();
                            IOlapHierarchy hierarchyMetadata = levelMetadata.getHierarchy();
                            if (cube == null) {
                                cube = hierarchyMetadata.getCube();
                            }
                            hierarchyUniqueName = hierarchyMetadata.getUniqueName();
                            hierarchyCaption = hierarchyMetadata.getCaption();
                            
                            hierarchy = new QueryHierarchyOLAP(hierarchyUniqueName, hierarchyCaption, attributeList, hierarchyMetadata, model);
                        } else {
                            // For other model types, the root identifier's id is the unique name
                            // and the root concept's name is the caption.
                            hierarchyUniqueName = identifier.getId();
                            hierarchyCaption = hierarchyRootNode.getConcept().getName();
                            
                            hierarchy = new QueryHierarchy(hierarchyUniqueName, hierarchyCaption, attributeList, model);
                        }
                        hierarchyList.add(hierarchy);
                        attributeList.clear();
                    }
                    
                    // The measures hierarchy goes after all detected hierarchies; attributeList is
                    // empty here because it was cleared after the last one.
                    if (physicalModel.getType() == EPhysicalModelType.OLAP) {
                        IOlapDimension dimension = cube.getMeasureDimension();
                        if (dimension != null) {
                            // Only the first hierarchy of the measure dimension is used, with one
                            // values attribute per level, e.g. two levels give [Values, Values];
                            // no measures hierarchy is added when the cube has no measure
                            // dimension.
                            IOlapHierarchy measuresHierarchy = dimension.getHierarchies().get(0);
                            int measuresLevels = measuresHierarchy.getLevels().size();
                            for (int i = 0; i < measuresLevels; i++) {
                                attributeList.add(SPECIAL_VALUES_ATTRIBUTE);
                            }
                            IHierarchy hierarchy = new QueryHierarchyOLAP(measuresHierarchy.getUniqueName(), measuresHierarchy.getCaption(), attributeList, measuresHierarchy, model);
                            hierarchyList.add(hierarchy);
                        }
                    } else {
                        //to create the measure hierarchy in DMR Model
                        attributeList.add(SPECIAL_VALUES_ATTRIBUTE);
                        // The DMR measures hierarchy has a single values level and is flagged as
                        // the values hierarchy.
                        QueryHierarchy measuresHierarchy = new QueryHierarchy("measures", "measures", attributeList, model);
                        measuresHierarchy.setIsValues(true);
                        // getQueryAttributes synchronizes on this object, not on hierarchyLock.
                        // Each attribute whose node is a metric becomes a flat root member, and
                        // getRootMembers returns the live list, so these adds land in the
                        // hierarchy.
                        for (IAttribute attribute : getQueryAttributes(userSession)) {
                            if (attribute.getNode() != null && attribute.getNode().isMetric())
                                measuresHierarchy.getRootMembers().add(new MeasureHierarchyMember(measuresHierarchy, attribute));
                        }   
                        hierarchyList.add(measuresHierarchy);
                    }
                
                    // Set only after the list is complete, so callers taking the read-lock path
                    // never see a partial list.
                    preDefinedHierarchiesLoaded = true;
                    resultList = createHierarchyView();
                } finally {
                    LocalSessionContext.set(null);
                }
            } finally {
                hierarchyLock.writeLock().unlock();
            }
        }
        return resultList;        
    }
    
    /**
     * Loads the hierarchies on first use and returns the first one whose unique name equals the
     * argument exactly (String.equals, case-sensitive), or null when none match.
     */
    protected IHierarchy getHierarchy(ISession userSession, String uniqueName) {
        PerfLogEvent event = null;
        // The perf event is created only when perf debug is on, and the null check below makes
        // sure a stop is logged only after a start.
        if (logger.isPerfDebugEnabled())
            event = logger.startPerfDebug(getClass().getName(), "getHierarchies", "Calling getHierarchies", LogAction.CALL);
            
        List<IHierarchy> hierarchies = getHierarchies(userSession);
        
        if (event != null)
            logger.stopPerfDebug(event, "Returned getHierarchies", LogAction.RETURN);
       
        boolean isAuditDebug = logger.isAuditDebugEventEnabled();
        if(isAuditDebug)
        {
            // Keyed by unique name, so when two hierarchies share a name only the last one is
            // logged.
            Map<String, String> hParams = new HashMap<String, String>();
            
            for (IHierarchy hierarchy : hierarchies) {
                hParams.put(hierarchy.getUniqueName(), hierarchy.toString());
            }
            logger.auditDebugEvent(new AuditLogBaseEvent("", "", "", Operation.GETHIERARCHIES, LogDataHelper.createFunctionDebugLogData("getHierarchies", hParams))); 
        }
       
        
        for (IHierarchy hierarchy : hierarchies) {
            if (hierarchy.getUniqueName().equals(uniqueName)) {
                if(isAuditDebug) 
                {
                    logger.auditDebugEvent(new AuditLogBaseEvent("", "", "", Operation.GETHIERARCHY, LogDataHelper.createFunctionDebugLogData("getHierarchy", "Hierarchy", hierarchy.toString()))); 
                }
                return hierarchy;
            }
        }
        
        return null;        
    }
    
    /**
     * Both checks throw before the lock is taken, so an OLAP model or a null attribute leaves the
     * list unchanged. The attributes become the levels in array order, and name serves as both the
     * unique name and the caption.
     */
    protected IHierarchy createHierarchy (ISession userSession, IAttribute[] attributes, String name) {
        IPhysicalModel physicalModel = model.getPhysicalModels().iterator().next();
        if (physicalModel.getType() == EPhysicalModelType.OLAP)
            throw new UnsupportedOperationException();
        for (IAttribute attribute : attributes)
            if (attribute == null)
                throw new NullPointerException();
        hierarchyLock.writeLock().lock();
        try {
            IHierarchy hierarchy = new QueryHierarchy(name, name, Arrays.asList(attributes), model);
            // hierarchyList is null until getHierarchies has loaded it, so the predefined
            // hierarchies are loaded first. The write lock is reentrant.
            if (!preDefinedHierarchiesLoaded)
                getHierarchies(userSession);
            // A hierarchy with the same name is replaced in place and keeps its position; e.g.
            // with [Time, Product, measures], creating Product replaces index 1 and the length
            // stays 3. Predefined names match too, so they can be replaced, and a new name is
            // appended.
            int numHierarchies = hierarchyList.size();
            // Linear search through all hierarchies for one with the same name
            for (int i = 0; i < numHierarchies; i++) {
                if (hierarchyList.get(i).getUniqueName().equals(name)) {
                    // we found a hierarchy with the same name and replace it
                    hierarchyList.set(i, hierarchy);
                    return hierarchy;
                }
            }
            
            hierarchyList.add(hierarchy);                        
                
            return hierarchy;
        } finally {
            hierarchyLock.writeLock().unlock();
        }
    }
    
    /**
     * Double-checked lazy load: the volatile flag is read first, then checked again under the
     * monitor, so the model's nodes are walked only once.
     */
    protected List<IAttribute> getQueryAttributes (ISession userSession) {
        if (attributesLoaded)
            return attributeList;
        synchronized (this) {
            if (attributesLoaded)
                return attributeList;
            IPhysicalModel physicalModel = model.getPhysicalModels().iterator().next();
            attributeList = new LinkedList<IAttribute>();
            EPhysicalModelType modelType = physicalModel.getType();
            Iterable<INode> iterable = model.getNodes();
            for (INode node : iterable) {
                // Relational models turn every node into an attribute; other model types keep only
                // attribute nodes whose concept is named cIdentifier.
                if (modelType == EPhysicalModelType.RELATIONAL) {
                    IAttribute anAttribute = new QueryAttribute(node);
                    attributeList.add(anAttribute);
                }
                else 
                    if (node.isAttribute() && "cIdentifier".equals(node.getConcept().getName()))  {
                        IAttribute anAttribute = new QueryAttribute(node);
                        attributeList.add(anAttribute);
                    }
            }
            // The values attribute always ends the list, so the list is never empty.
            attributeList.add(SPECIAL_VALUES_ATTRIBUTE);
            // Wrapped before the flag is set, so the unsynchronized fast path only ever returns
            // the unmodifiable view.
            attributeList = Collections.unmodifiableList(attributeList);
            attributesLoaded = true;
            return attributeList;
        }
    }
    
    /**
     * Linear scan by exact unique name, where the values attribute matches its fixed id; returns
     * null when nothing matches.
     */
    protected IAttribute getQueryAttribute (ISession userSession, String name) {
        List<IAttribute> attributeList = getQueryAttributes(userSession);
        for (IAttribute attribute : attributeList)
            if (attribute.getUniqueName().equals(name))
                return attribute;
        return null;
    }
    
    
/**
 * Flat leaf member of the DMR measures hierarchy that wraps one metric attribute and takes its
 * name and caption from it; as an inner class, it returns the manager's model as its referenced
 * model.
 */
private final class MeasureHierarchyMember implements IMember{
    private final IHierarchy hierarchy; 
    private final IAttribute attribute; 
    
    
    public MeasureHierarchyMember(IHierarchy hierarchy, IAttribute attribute) {
        this.hierarchy = hierarchy;
        this.attribute = attribute;
    }
    
    @Override
    public IAssociativeModel getReferencedModel()
    {
        return model;
    }

    @Override
    public String getUniqueName()
    {
        return attribute.getUniqueName();
    }

    @Override
    public String getCaption()
    {
        return attribute.getCaption();
    }

    /**
     * It has no parent and no children, with depth 0 and child count 0, so QueryHierarchy's
     * depth-first search stops at it.
     */
    @Override
    public IMember getParentMember()
    {
        return null;
    }

    @Override
    public List<IMember> getChildMembers()
    {
        return Collections.emptyList();
    }

    @Override
    public IHierarchy getHierarchy()
    {
        return hierarchy;
    }

    public IAttribute getAttribute()
    {
        return attribute;
    }

    public int getMemberDepth()
    {
        return 0;
    }

    public long getChildrenCardinality()
    {
        return 0;
    }

    /**
     * Sorting is supported only by caption, and a null sort type counts as caption. Captions are
     * compared with String.compareTo, which is case-sensitive, e.g. Revenue sorts before cost.
     */
    public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec)
    {
        String sortByAttributeType = memberSortSpec.getSortByAttributeType();
        if (sortByAttributeType != null && !sortByAttributeType.equals("caption"))
            throw new UnsupportedOperationException("Members can only be sorted by caption.");
        return new Comparator<IMember>() {
            public int compare(IMember object1, IMember object2) {
                return object1.getCaption().compareTo(object2.getCaption());
            }
        };
    }
}

}
