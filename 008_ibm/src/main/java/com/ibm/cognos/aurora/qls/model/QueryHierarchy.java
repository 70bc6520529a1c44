/*
 * Holds a named, captioned hierarchy whose levels are a fixed list of attributes and whose members
 * form trees under rootMembers. The constructor copies the level list and getLevels hands out a
 * read-only view, while getRootMembers returns the live list that callers fill. getMember searches
 * those trees depth first, and the member-listing methods throw UnsupportedOperationException.
 */
package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryHierarchy implements IHierarchy {

    private final String uniqueName;
    private final String caption;
    /**
     * Copied at construction, so later changes to the caller's list, such as the manager clearing
     * it, do not affect the levels.
     */
    private final List<IAttribute> levels = new ArrayList<IAttribute>();
    protected IMember defaultMember; 
    protected List<IMember> rootMembers = new ArrayList<IMember>();
    protected IMember allMember;
    
    private boolean isValues = false;
    private final IAssociativeModel referencedModel;
    
    public QueryHierarchy(String hierarchyName, String hierarchyCaption, List<IAttribute> hierarchyLevels, IAssociativeModel referencedModel) {
        uniqueName = hierarchyName;
        caption = hierarchyCaption;
        levels.addAll(hierarchyLevels);
        this.referencedModel =referencedModel;
    }

    public String getUniqueName() {
        return uniqueName;
    }
    
    public String getCaption() {
        return caption;
    }
    
    public List<IAttribute> getLevels() {
        return Collections.unmodifiableList(levels);
    }
    
    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append(caption);
        strBldr.append(": ");
        // Formats the caption followed by the levels joined by arrows, e.g. Time: Year -> Month.
        int numLevels = levels.size();
        for (int i = 0; i < numLevels; i++) {
            strBldr.append(levels.get(i).toString());
            if (i < numLevels - 1)
                strBldr.append(" -> ");
        }
        return strBldr.toString();
    }

    //   
    // ***********************  MEMBER SUPPORT INTERFACE ***************************
    //

    public IMember getDefaultMember()
    {
       return defaultMember;
    }

    public IMember getAllMember()
    {
        return allMember;
    }
    
    @Override
    public List<IMember> getRootMembers()
    {
        // Returns the mutable list itself; adding to it is how members are attached, as the
        // manager does for the DMR measures.
        return rootMembers;
    }

    public List<IMember> getMembers()
    {
        throw new UnsupportedOperationException();
    }

    public List<IMember> getMembers(IAttribute attribute)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Searches depth first, one root at a time in list order, and returns the first member whose
     * unique name matches; e.g. with roots A (children A1, A2) and B, A2 is found before B is
     * visited.
     */
    public IMember getMember(String uniqueName)
    {
        for (IMember rootMember:rootMembers)
        {
            IMember aMember = findMember(rootMember, uniqueName);
            if (aMember != null){
                return aMember;
            }
        }
        return null;
        
    }
    
    private IMember findMember (IMember startMember, String uniqueName){
        if (uniqueName.equals(startMember.getUniqueName())){
            return startMember;
        }        
        
        for (IMember childMember:startMember.getChildMembers())
        {
            IMember aMember = findMember(childMember, uniqueName);
            if (aMember != null){
                return aMember;
            }
        }
        return null;       
    }

    @Override
    public IAssociativeModel getReferencedModel()
    {
        // Without a given model, this falls back to the model of the first level's node; it
        // returns null when there are no levels or the first level has no node, as with a values
        // level.
        if(referencedModel!=null)
        {
            return referencedModel;
        }
       
        if (getLevels() == null || getLevels().isEmpty())
        {
            return null;
        }
        if(getLevels().get(0).getNode()==null)
        {
            return null;
        }
        
        return getLevels().get(0).getNode().getModel();
    }

    @Override
    public boolean isValues() {
        return isValues;
    }
    
    public void setIsValues(boolean isValues) {
        this.isValues = isValues;
    }

    /**
     * Returns false when there is more than one root, true when no default member is set, and
     * otherwise true only if the default's unique name equals the first root's.
     */
    public boolean hasAllMemberDefault() {
        List<IMember> roots = getRootMembers();        
        if (roots.size() > 1)
            return false;
        IMember defaultMember = getDefaultMember();
        if (defaultMember == null)
            return true;
        IMember rootMember = roots.get(0);
        if (defaultMember.getUniqueName().equals(rootMember.getUniqueName()))
            return true;
        return false;        
    }

}
