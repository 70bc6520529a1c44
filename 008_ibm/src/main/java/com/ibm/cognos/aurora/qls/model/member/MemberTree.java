/*
 * Keeps a lazily loaded tree of hierarchy members in a property graph. Each member is a light
 * handle that holds only an integer key from a string dictionary of unique names. Every other
 * attribute (caption, depth, level, child cardinality, ordinal, children-loaded flag) is stored as
 * a graph node property. Members enter only through loadMembers, which reads MemberRecords from
 * loaders made by the factory and links each record to its parent with an edge. The constructor
 * loads the roots, while child, by-name and by-depth lookups load more on demand under the
 * memberGraph lock, record fully loaded depths in a bit set, and sort their results by ordinal.
 */
package com.ibm.cognos.aurora.qls.model.member;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberLoader;
import com.ibm.cognos.aurora.api.model.IMemberLoaderFactory;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.model.IMemberTree;
import com.ibm.cognos.aurora.api.model.MemberRecord;
import com.ibm.cognos.aurora.core.util.Pair;
import com.ibm.cognos.fpm.common.graph.IPropertyGraph;
import com.ibm.cognos.fpm.common.graph.NodePropertyFilters;
import com.ibm.cognos.fpm.common.graph.PropertyGraphImpl;
import com.ibm.cognos.fpm.common.graph.PropertyGraphNodeFilter;
import com.ibm.cognos.fpm.common.utility.KeyedHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MemberTree implements IMemberTree
{
    /**
     * Upper bound on the graph's initial capacity. For example, a hierarchy with three levels
     * gives 10^2 = 100, which is capped to 22.
     */
    private static final int MAX_INITIAL_CAPACITY = 22;  
    private static final String MEMBER_ORDINAL= "memberOrdinal";  
    private final IHierarchy hierarchy;
    private final IPropertyGraph<IMember> memberGraph;
    /**
     * Maps unique names to integer keys. A member's key is its whole identity for equals and
     * hashCode.
     */
    private final KeyedHashSet<String> stringDictionary;
    protected IMember defaultMember;    
    /**
     * Only stored by setDefaultMember; loadMembers and getDefaultMember use it to fill
     * defaultMember.
     */
    protected String defaultMemberUniqueName;    
    protected List<IMember> rootMembers;
    /**
     * Deepest valid depth, equal to the number of levels minus one; getMembers(int) rejects
     * anything outside 0..maxDepth.
     */
    private int maxDepth; 
    private final IMemberLoaderFactory memberLoaderFactory;    
    /**
     * Bit i is set once every member at depth i has been loaded; a load for depth d also sets
     * every bit below d.
     */
    private final BitSet depthsFullyLoaded;
    /**
     * Reusable probe handle for findMemberFromGraph; each lookup rekeys this same object.
     */
    private final Member searchMember=new Member(-1);
      
    /**
     * Handle whose equality and hash come only from the dictionary key, so a new Member(key) finds
     * the same graph node and properties as the one created during loading.
     */
    public class Member implements IMember, Comparable<Member> 
    {
        private static final String CAPTION_PROPERTY = "caption";
        private static final String DEPTH_PROPERTY = "depth";
        private static final String LEVEL_PROPERTY = "level";        
        private static final String CHILDREN_CARDINALITY_PROPERTY ="childrenCardinality";        
        private static final String CHILDREN_LOADED_PROPERTY ="childrenLoaded";        
        
        private int memberKey;
        
        /**
         * Registers the name in the dictionary and adds a graph node; only loadMembers creates
         * members this way.
         */
        Member(String uniqueName) {
            memberKey = stringDictionary.addAndReturnKey(uniqueName);
            memberGraph.addNode(this);
        }
        
        /**
         * Wraps an existing key without touching the graph or the dictionary.
         */
        Member(int key) {
            memberKey = key;
        }
        
        public IAssociativeModel getReferencedModel() {
            return hierarchy.getReferencedModel();
        }
    
        public String getUniqueName() {
            return stringDictionary.get(memberKey);        
        }
        
        public String getCaption() {
            return (String) memberGraph.getNodeProperty(this, CAPTION_PROPERTY);           
        }
        
        void setCaption(String caption) {
            memberGraph.addNodeProperty(this, CAPTION_PROPERTY, caption);            
        }
       
        public IMember getParentMember() {
            // Roots return whatever the graph gives for a node with no incoming edge, because
            // loadMembers adds no edge for them.
            return memberGraph.getIncomingNode(this);
        }
        
        public List<IMember> getChildMembers() 
        {
            Collection<IMember> children;
            // Access to graph must be protected
            synchronized (memberGraph) 
            {
                boolean loadChildren = true;
                int nextDepth=getMemberDepth()+1;
                // Skips loading when the child depth was already filled by getMembers. For
                // example, after getMembers(1), a depth-0 member sees bit 1 set and makes no
                // loader call. The size() check guards indexes beyond the bit set's capacity.
                if (nextDepth <depthsFullyLoaded.size() && depthsFullyLoaded.get(nextDepth))
                {
                    // Child depth is loaded. Don't try to load specific children
                    loadChildren = false;
                }
                // If children loaded hint is set, don't try to load specific children
                if (loadChildren && getChildrenLoaded())
                {
                    loadChildren = false;
                }

                if (loadChildren) {
                    // The flag is set even when the loader returns no children, so a childless
                    // member is not queried again.
                    loadMembers(memberLoaderFactory.createChildMembersLoader(this));
                    setChildrenLoaded();
                }
                children = memberGraph.getOutgoingNodes(this, 1);
            }
            // Copied out of the lock so the returned list is independent of the graph's
            // collection.
            List<IMember> childrenList=new ArrayList<IMember>(children);
            // The ordinal reads go through the graph, so sorting holds the graph lock too.
            synchronized (memberGraph)
            {
                Collections.sort(childrenList, new MemberComparator<IMember>());
            }
            return childrenList;
        }
        
        public IHierarchy getHierarchy() {
            return hierarchy;
        }
        
        public IAttribute getAttribute() {
            return (IAttribute) memberGraph.getNodeProperty(this, LEVEL_PROPERTY);
        }
        
        void setAttribute(IAttribute attribute) {
            memberGraph.addNodeProperty(this, LEVEL_PROPERTY, attribute);
        }
        
        public int getMemberDepth() {
            // Unboxes directly; loadMembers sets a depth on every member it creates.
            return (Integer) memberGraph.getNodeProperty(this, DEPTH_PROPERTY);
        } 
        
        void setMemberDepth(int memberDepth) {
            memberGraph.addNodeProperty(this, DEPTH_PROPERTY, memberDepth);
        }
        
        /**
         *  Gets the cardinality (number of children nodes) for this node.  
         *  @return Stored number of children; if it is unknown (-1), the children are loaded and counted
         */
        public long getChildrenCardinality()
        {
            // loadMembers always stores the record's cardinality; -1 means unknown and triggers a
            // child load and count.
            long cardinality =  (Long) memberGraph.getNodeProperty(this, CHILDREN_CARDINALITY_PROPERTY);
            if ( cardinality == -1 ){
                return getChildMembers().size();
            }
            else
            {
                return cardinality;
            }
        }
        
        public void setChildrenCardinality(long  numChildren )
        {
            memberGraph.addNodeProperty(this, CHILDREN_CARDINALITY_PROPERTY, numChildren );
        }
        
        public void setChildrenLoaded(){            
            memberGraph.addNodeProperty(this, CHILDREN_LOADED_PROPERTY, Boolean.TRUE);
        }
        
        public boolean getChildrenLoaded(){
            Object o=memberGraph.getNodeProperty(this, CHILDREN_LOADED_PROPERTY);
            if (o==null)
            {
                return false;
            }
            return true;
        }
        
        /**
         * Members without an ordinal report -1, so they sort before members whose ordinal is 0 or
         * more.
         */
        protected long getOrdinal() {
            Long ordinal=(Long) memberGraph.getNodeProperty(this, MEMBER_ORDINAL);
            if (ordinal==null)
            {// No ordinal set
                return -1;
            }
            return ordinal;
        }
               
        protected void setOrdinal(long ordinal)
        {
            memberGraph.addNodeProperty(this,  MEMBER_ORDINAL,ordinal );
        }
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Member)) {
                return false;
            }
            Member otherMember = (Member) o;
            if (otherMember == this) {
                return true;
            }
            return this.memberKey == otherMember.memberKey; 
        }

        @Override
        public int hashCode() {
            return memberKey;
        }
        
        @Override
        public String toString() {
            return getUniqueName();
        }

        protected void setKey(int key) 
        {
            memberKey=key;
        }

        /**
         * Orders by ordinal alone. Equal ordinals compare as 0, and Collections.sort is stable, so
         * ties keep their prior order.
         */
        public int compareTo(final Member o)
        {
            long ordinal=getOrdinal();
            long otherOrdinal=o.getOrdinal();
            if (ordinal<otherOrdinal) {
                return -1;
            }
            
            if (ordinal==otherOrdinal) {
                return 0;
            }
            
            return 1;
        }        
             
        public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec)
        {
            // This implementation offers no sort-spec comparator.
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Selects nodes whose distance to a root, counted by following incoming edges, equals the
     * given depth. For depth 1, a child of a root has one parent and a null grandparent, so the
     * count is 1 and it matches.
     */
    private static class NodeDepthFilter<K> implements PropertyGraphNodeFilter<K> 
    {
        private final IPropertyGraph<K> graph;
        private final int depth;

        public NodeDepthFilter(IPropertyGraph<K> graph, int depth)
        {
            this.graph=graph;
            this.depth=depth;
        }

        public boolean evaluate(K nodeKey)
        {
            int currentDepth=0;
            K parentNodeKey=graph.getIncomingNode(nodeKey);
            
            while (parentNodeKey!=null)
            {
                currentDepth++;          
                // Once the count passes the target the node cannot match, so the walk stops
                // without climbing to the root.
                if (currentDepth>depth)
                {// Early out once too deep
                    break;
                }
                parentNodeKey=graph.getIncomingNode(parentNodeKey);
            }
            
            return currentDepth==depth;
        }
        public NodePropertyFilters getNodePropertyFilters(){
            return null;
        }
        /**
         * No property or type filters are supplied, so the depth test rests entirely on evaluate.
         */
        public boolean callEvaluate(){
            return true;        
        }
        public List<K> getNodeTypeFilters() {
            return Collections.emptyList();                    
        }
    }
   
    private class MemberComparator<T> implements Comparator<IMember>
    {

        public int compare(final IMember member1, final IMember member2)
        {
            // The casts accept only this tree's Member; any other IMember implementation throws
            // ClassCastException.
            Member m1=(Member)member1;
            Member m2=(Member)member2;
            return m1.compareTo(m2);
        }
    }

    /**
     * Fields must be set before the final root load, because loadMembers uses the hierarchy,
     * dictionary, graph and rootMembers.
     */
    public MemberTree(IHierarchy logicalHierarchy,IMemberLoaderFactory loaderFactory)
    {
        rootMembers=new ArrayList<IMember>();
        maxDepth=0;
        hierarchy=logicalHierarchy;
        memberLoaderFactory=loaderFactory;
        int numLevels=hierarchy.getLevels().size();
        maxDepth=numLevels-1;
        depthsFullyLoaded=new BitSet(numLevels);
        depthsFullyLoaded.clear();
        
        int initialCapacity=(int)Math.pow(10,maxDepth);
        if (initialCapacity>MAX_INITIAL_CAPACITY) {
            initialCapacity=MAX_INITIAL_CAPACITY;
        }
        // The dictionary always gets at least MAX_INITIAL_CAPACITY, while the graph gets the
        // capped, possibly smaller value.
        stringDictionary = new KeyedHashSet<String>(Math.max(initialCapacity,MAX_INITIAL_CAPACITY));
        memberGraph = new PropertyGraphImpl<IMember>(initialCapacity);
        
        // setDefaultMember cannot have run yet, so the default member is resolved later by
        // getDefaultMember or by a later load.
        loadMembers(memberLoaderFactory.createRootMembersLoader());
    }

    public Member getMember(String uniqueName)
    {
        // Only return the member if it is known (i.e. in the graph)
        // Protect access to the graph until we are done with this method
        synchronized(memberGraph)
        {
             int key=stringDictionary.getKey(uniqueName);
             // -1 means the name has never been registered, so no member exists for it yet.
             if (key==-1) {
                 // Not in the graph. See if we can load from the datasource
                 loadMembers(memberLoaderFactory.createMemberLoader(uniqueName));                
                key=stringDictionary.getKey(uniqueName);
             }
             if (key==-1){
                 return null;
             }
             // Returns a fresh handle per call, equal by key to the stored node.
             Member aMember=new Member(key);
             assert memberGraph.containsNode(aMember);        
             return aMember;
        }
    }


    /**
     * Returns the shared searchMember rather than a new object, so the result reflects only the
     * most recent call. A name can be in the dictionary yet absent from the graph, in which case
     * null is returned.
     */
    private Member findMemberFromGraph(String uniqueName)
    {
        int key=stringDictionary.getKey(uniqueName);
        if (key==-1) {
            return null;
        }
        searchMember.setKey(key);
        if (memberGraph.containsNode(searchMember)) {
            return searchMember;
        }
        
        return null;
    }

    
    public Collection<IMember> getMembers(int depth) {
        if (depth < 0 || depth > maxDepth) {
            throw new IllegalArgumentException();
        }
        List<IMember> sortedMembers;
        
        synchronized(memberGraph)
        {
           // One loader call fetches depths 0..depth. For example, depth 2 sets bits 0, 1 and 2,
           // so later calls for 0–2 skip loading.
           if (!depthsFullyLoaded.get(depth))
           {
               loadMembers(memberLoaderFactory.createHierarchyMembersLoader(0,depth));
               for (int i = 0; i <= depth; i++) 
               {
                   depthsFullyLoaded.set(i);
               }
           }
           // Scans the whole graph and keeps the nodes whose parent chain has exactly the
           // requested length.
           sortedMembers=new ArrayList<IMember>(memberGraph.findNodes(new NodeDepthFilter<IMember>(memberGraph, depth)));    
           Collections.sort(sortedMembers, new MemberComparator<IMember>());
        }
        return sortedMembers;
    }
    
  
    
    public Collection<IMember> getMembers() {
        List<IMember> hierarchyMembers = new LinkedList<IMember>();
        synchronized(memberGraph)
        {
            // Only the deepest bit is checked, because a full load sets every bit.
            boolean lowestDepthLoaded = depthsFullyLoaded.get(maxDepth);
            if (!lowestDepthLoaded) 
            {
                loadMembers(memberLoaderFactory.createHierarchyMembersLoader());
                for (int i = 0; i <= maxDepth; i++) 
                {
                    depthsFullyLoaded.set(i);
                }
            }
            for (int i = 0; i <= maxDepth; i++) {
                // Calls getMembers(int) while already holding the lock; Java monitors are
                // reentrant, so this does not block.
                hierarchyMembers.addAll(getMembers(i));
            }

            List<IMember> sortedMembers=new ArrayList<IMember>(hierarchyMembers);
            // Sorts across all depths by ordinal only; stable sorting keeps shallower members
            // first among equal ordinals.
            Collections.sort(sortedMembers, new MemberComparator<IMember>());
            return sortedMembers;
        }
    }
    
    /**
     * Creates one member per new record and adds an edge to its parent when the parent is already
     * in the graph. Records whose parent arrives later in the same batch are kept aside and linked
     * after the loop. The graph is then optimized.
     */
    private void loadMembers(IMemberLoader memberLoader) {
        Member currentParent = null;        // cache for performance
        Member currentMember = null;
        List<IAttribute> levelAttributes = hierarchy.getLevels();
        Iterator<MemberRecord> records = memberLoader.load();
        List<Pair<String, IMember>> orphanList=new LinkedList<Pair<String, IMember>>();
        while (records.hasNext()) {
            MemberRecord record = records.next();
            String memberUniqueName = record.getMemberUniqueName();
            String parentUniqueName = record.getParentUniqueName();
            
            // Skips names already in the graph, so overlapping loads, such as depth 0..2 after
            // depth 0..1, add no duplicates.
            if (findMemberFromGraph(memberUniqueName)!=null)
            {// Backstop check
                continue;
            }
           
            // The record's depth indexes the hierarchy's level list, so it must lie in
            // 0..maxDepth.
            IAttribute levelAttribute = levelAttributes.get(record.getDepth());
            // A null parent name marks a root, which is also appended to rootMembers.
            if (parentUniqueName == null) {
                currentMember = new Member(memberUniqueName);
                currentMember.setCaption(record.getCaption());
                currentMember.setAttribute(levelAttribute);
                currentMember.setMemberDepth(record.getDepth());
                currentMember.setChildrenCardinality(record.getChildrenCardinality());
                currentMember.setOrdinal(record.getOrdinal());
                rootMembers.add(currentMember);
            }
            else 
            {
                // Consecutive records usually share a parent, so the parent is looked up again
                // only when the name changes.
                if ( currentParent==null
                  || (parentUniqueName.equals(currentParent.getUniqueName())==false))
                {// Cache for performance. Check if we need an update
                    currentParent=findMemberFromGraph(parentUniqueName);
                    
                }                               
                currentMember = new Member(memberUniqueName);
                currentMember.setCaption(record.getCaption());
                currentMember.setAttribute(levelAttribute);
                currentMember.setMemberDepth(record.getDepth());
                currentMember.setChildrenCardinality(record.getChildrenCardinality());
                currentMember.setOrdinal(record.getOrdinal());       
                // The parent is not in the graph yet, so the edge is deferred until after the
                // loop.
                if (currentParent==null)
                {
                    orphanList.add(new Pair<String, IMember>(parentUniqueName, currentMember));
                }
                else
                {
                    memberGraph.addEdge(currentParent, currentMember, null);
                }
            }
            
            // Remember the default member the first time it is loaded
            if (defaultMember == null && memberUniqueName.equals(defaultMemberUniqueName)) {
                defaultMember = currentMember;
            }
            
        }
        // Attach children whose parent was loaded after them
        for (Pair<String, IMember> pair:orphanList)
        {
            String parentUniqueName=pair.getFirst();
            IMember member=pair.getSecond();            
            // The parent is expected to have arrived somewhere in the same batch; only the assert
            // checks this.
            IMember parent= findMemberFromGraph(parentUniqueName);
            assert parent!=null;            
            memberGraph.addEdge(parent, member, null);            
        }
        memberGraph.optimize();
    }
    
    /**
     * Only the name is stored; the member is resolved lazily.
     */
    public void setDefaultMember(String memberUniqueName) {
        defaultMemberUniqueName = memberUniqueName;
    }
    
    
    /**
     * Returns the live list, which holds the constructor's roots plus any root records from later
     * loads.
     */
    public Collection<IMember> getRootMembers() {
        // Hierarchy root should be loaded by construction!
        return rootMembers;
    }
    
    public IMember getDefaultMember() {
        if (defaultMemberUniqueName == null) {
            return null;
        }
        // If getMember finds nothing, defaultMember stays null and the lookup is retried on the
        // next call.
        synchronized(memberGraph) {
            if (defaultMember == null )
            {
                defaultMember=getMember(defaultMemberUniqueName);
            }
        }
        return defaultMember;
    }
}
