/*
 * Binds an OLAP hierarchy to this query hierarchy's attribute levels and serves its members
 * through a member tree. The constructor pairs each OLAP level with the attribute whose node's
 * data item has that level as its physical metadata, and records the pairing in two maps. It then
 * builds a MemberTree whose loaders all read the same OLAP hierarchy. It passes the hierarchy's
 * default member to the tree by unique name and copies the tree's root and default members into
 * the inherited fields. Member lookups by attribute go through the map to a level number and then
 * to the tree.
 */
package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberLoader;
import com.ibm.cognos.aurora.api.model.IMemberLoaderFactory;
import com.ibm.cognos.aurora.api.model.IMemberTree;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.qls.model.member.ChildMembersLoaderOLAP;
import com.ibm.cognos.aurora.qls.model.member.DepthBasedMemberLoaderOLAP;
import com.ibm.cognos.aurora.qls.model.member.HierarchyMemberLoaderOLAP;
import com.ibm.cognos.aurora.qls.model.member.MemberAndAncestorsLoader;
import com.ibm.cognos.aurora.qls.model.member.MemberTree;
import com.ibm.cognos.aurora.qls.model.member.RootMembersLoaderOLAP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHierarchyOLAP extends QueryHierarchy {
    
    private final IOlapHierarchy olapHierarchy;
    /**
     * Filled once in the constructor as the inverse of attributeToOlapLevel, one entry per level
     * that getLevels() on the OLAP hierarchy returns.
     */
    private final Map<IOlapLevel, IAttribute> olapLevelToAttribute = new HashMap<IOlapLevel, IAttribute>();
    private final Map<IAttribute, IOlapLevel> attributeToOlapLevel = new HashMap<IAttribute, IOlapLevel>();
    
    private final IMemberTree memberTree;
    

    /**
     * Inner, not static, so every loader it makes reads the enclosing olapHierarchy; each call
     * builds a new loader.
     */
    class OLAPMemberLoaderFactory implements IMemberLoaderFactory {
        
        public IMemberLoader createHierarchyMembersLoader() {
            return new HierarchyMemberLoaderOLAP(olapHierarchy);
        }
        
        /**
         * The depth bounds are passed to the loader unchanged.
         */
        public IMemberLoader createHierarchyMembersLoader(int startDepth, int endDepth) {
            return new DepthBasedMemberLoaderOLAP(olapHierarchy, startDepth, endDepth);
        }

        public IMemberLoader createRootMembersLoader() {
            return new RootMembersLoaderOLAP(olapHierarchy);
        }
        
        public IMemberLoader createMemberLoader(String uniqueName) {
            return new MemberAndAncestorsLoader(olapHierarchy, uniqueName);
        }

        public IMemberLoader createChildMembersLoader(IMember aMember) {
            // The child loader is keyed by the parent's unique name, not by the member object.
            return new ChildMembersLoaderOLAP(olapHierarchy, aMember.getUniqueName());
        }
        
    }
    
    public QueryHierarchyOLAP(String hierarchyName, String hierarchyCaption, List<IAttribute> hierarchyLevels,
            IOlapHierarchy hierarchy, IAssociativeModel model) {
        super(hierarchyName, hierarchyCaption, hierarchyLevels, model);
        this.olapHierarchy = hierarchy;
        
 
        // Both maps are filled before the member tree is built, so they are already in place when
        // MemberTree receives this.
        List<IOlapLevel> levels = olapHierarchy.getLevels();
        for (IOlapLevel aLevel : levels) {
            IAttribute attribute = findAttribute(aLevel);
            olapLevelToAttribute.put(aLevel, attribute);
            attributeToOlapLevel.put(attribute, aLevel);
        }
        memberTree = new MemberTree(this, new OLAPMemberLoaderFactory());
        
        // The default member is optional; when the hierarchy reports none, the tree is not given
        // one here.
        IOlapMember defaultMemberOLAP = olapHierarchy.getDefaultMember();
        if (defaultMemberOLAP != null) {
            memberTree.setDefaultMember(defaultMemberOLAP.getUniqueName());
        }
        // rootMembers and defaultMember are read only after setDefaultMember, so the default
        // passed above is what the tree reports.
        rootMembers.addAll(memberTree.getRootMembers());
        defaultMember = memberTree.getDefaultMember();
    }
    
    Map<IOlapLevel, IAttribute> getLevelToAttributeMap() {
        return olapLevelToAttribute;
    }
    
    /**
     * Linear search that returns the first attribute whose data item's physical metadata is this
     * very level object, compared by reference. Attributes without a node or data item are
     * skipped, and the result is null when nothing matches.
     */
    private IAttribute findAttribute(IOlapLevel level) {
        for (IAttribute attribute : getLevels()) {
            INode node = attribute.getNode();
            if (node == null) {
                continue;
            }
            IDataItem dataItem = node.getDataItem();
            if (dataItem == null || dataItem.getPhysicalMetadata() != level) {
                continue;
            }
            return attribute;
        }
        return null;
    }

    /**
     * Copied into a new list, so callers can change the result without touching the tree's own
     * collection.
     */
    public List<IMember> getMembers() {
        return new ArrayList<IMember>(memberTree.getMembers());
    }

    /**
     * An attribute with no mapped level gets the immutable empty list; otherwise the tree is asked
     * for the members at that level's number, and the result is copied.
     */
    public List<IMember> getMembers(IAttribute attributeLevel) {
        IOlapLevel level = attributeToOlapLevel.get(attributeLevel);
        if (level == null) {
            return Collections.emptyList();
        }
        return new ArrayList<IMember>(memberTree.getMembers(level.getLevelNumber()));
    }
   
    public IMember getMember(String uniqueName) {
        return memberTree.getMember(uniqueName);
    }
    
    public IOlapHierarchy getOLAPHierarchy() {
        return olapHierarchy;
    }
    
    public IPhysicalModel getModel() {
        return olapHierarchy.getModel();
    }  
    
    /* true if this hierarchy belongs to the measure dimension */
    public boolean isValues(){
        return olapHierarchy.getDimension().isMeasureDimension();
    } 
}
