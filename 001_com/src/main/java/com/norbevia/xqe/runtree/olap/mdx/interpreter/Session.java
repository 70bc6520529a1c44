package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 *
 * Object to track session objects.
 */
public class Session
{
    /**
     * Open bracket string used to form unique names.
     */
    private static final String OPEN_BRACKET_STR            = "[";

    /**
     * Close bracket string used to form unique names.
     */
    private static final String CLOSE_BRACKET_DOT_STR       = "].";

    /**
     * The Id string associated with this session.
     */
    private String              sessionId;

    /**
     * Map used to hold the calculated members and named sets of this session.
     *
     * Key: A unique name of the object. Form =
     * {[CubeName].UniqueName} Value: the session object.
     */
    private SequencedHashMap    sessionObjects;

    /**
     * The last time this session was accessed.
     */
    private long                lastAccessTime;

    /**
     * Constructor for class Session.
     *
     * @param theSessionId
     */
    public Session(String theSessionId)
    {
        sessionId = theSessionId;
        sessionObjects = new SequencedHashMap();
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Sets the last access time of this session to the current time.
     */
    public void setLastAccessTime()
    {
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Gets the last access time of this session.
     *
     * @return
     */
    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    /**
     * Gets the id associated with this Session object.
     *
     * @return
     */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Adds a new session member to this session.
     *
     * @param calc
     */
    public void addSessionMember(CalculatedMember calc)
    {
        // The cube's string form is placed between the brackets here, while getCalculation and
        // isNamedSetSessionObject look entries up by cube.getName(). Both must produce the same
        // text for a stored member to be found.
        String id = OPEN_BRACKET_STR + calc.getDimension().getCube() + CLOSE_BRACKET_DOT_STR
                + calc.getUniqueName();
        // Calculated members and named sets share one map, so an entry of either kind replaces an
        // earlier one under the same key.
        sessionObjects.put(id, calc);
    }

    /**
     * Gets a reference to all the objects of this session. The key is the
     * id "[CubeName].uniqueName"; the value is the session object itself.
     *
     * @return
     */
    public Map<String,CalculatedMember> getSessionObjects()
    {
        return sessionObjects;
    }

    /**
     * Add a session named set object to this session.
     *
     * @param set
     */
    public void addSessionSet(NamedSet set)
    {
        String id = set.getUniqueName();
        if(set.getCubeName() != null)
        {
            // A set with no cube name is stored under its bare unique name. The cube-qualified
            // lookups below can never find it.
            id = OPEN_BRACKET_STR + set.getCubeName() + CLOSE_BRACKET_DOT_STR + id;
        }
        sessionObjects.put(id, set);
    }

    /**
     * Drop the session calculated member from this session.
     *
     * @param name
     */
    public void dropSessionMember(String name)
    {
        // The name must be the full stored key, including the cube prefix. Removing an absent key
        // does nothing.
        sessionObjects.remove(name);
    }

    /**
     * Drop the session named set from this session.
     *
     * @param name
     */
    public void dropSessionSet(String name)
    {
        sessionObjects.remove(name);
    }

    /**
     * Determines if the user has issued a session scoped WITH Member.
     * This determination is made my looking into the map for the member
     * by its unique name based on its cube. If member exists and is a
     * calculated member, it is returned. If found in map and it is a Named Set,
     * return null.
     *
     * @param memberUniqueName
     * @return the calculated member, null if member not found or it is
     * a NamedSet object.
     */
    public CalculatedMember getCalculation(String memberUniqueName, Cube cube)
    {
        CalculatedMember result = null;
        if(sessionObjects != null)
        {
            String uniqueSessionId = OPEN_BRACKET_STR + cube.getName() + CLOSE_BRACKET_DOT_STR +
                memberUniqueName;
            // A named set stored under this key makes this method return null, the same as when
            // nothing is found.
            if(sessionObjects.containsKey(uniqueSessionId))
            {
                Object sessionObject = sessionObjects.get(uniqueSessionId);
                if(sessionObject instanceof CalculatedMember)
                {
                    result = (CalculatedMember) sessionObject;
                }
            }
        }
        return result;
    }

    /**
     * Determines whether this session holds an object with the given unique
     * name for the cube.
     *
     * @param memberUniqueName
     * @param cube
     * @return
     */
    public boolean isNamedSetSessionObject(String memberUniqueName, Cube cube)
    {
        boolean result = false;
        if (sessionObjects != null)
        {
            String uniqueSessionId = OPEN_BRACKET_STR + cube.getName() + CLOSE_BRACKET_DOT_STR +
                    memberUniqueName;
            // This returns true for any object under the key, including a calculated member, not
            // only for named sets.
            if (sessionObjects.containsKey(uniqueSessionId))
            {
                return true;
            }
        }
        return result;
    }

    /**
     * Return all the calculated members within the given metadata object.
     *
     * @param parentObj the parent object, it can only be Member, Level, Hierarchy or
     *  Dimension.
     *
     * @return List of the CalculatedMember objects.
     */
    public ArrayList<CalculatedMember> getCalculatedMembers (IMetadata parentObj)
    {
        ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();
        if (sessionObjects == null)
            return result;

        // SequencedHashMap keeps insertion order, so members come back in the order they were
        // added.
        java.util.Set<Map.Entry<String, Object>> objs = sessionObjects.entrySet();
        Iterator<Map.Entry<String, Object>> it = objs.iterator();
        while(it.hasNext())
        {
            Object obj = it.next().getValue();
            if (obj instanceof CalculatedMember)
            {
                CalculatedMember calcMember = (CalculatedMember) obj;
                if (parentObj == null)
                {
                    result.add(calcMember);
                }
                else
                {
                    // gets the parent of the calculated member for comparison.
                    IMetadata calcMemberParentObj = null;
                    switch (parentObj.getObjectType())
                    {
                        case DIMENSION : calcMemberParentObj = calcMember.getDimension(); break;
                        case HIERARCHY : calcMemberParentObj = calcMember.getHierarchy(); break;
                        case LEVEL : calcMemberParentObj = calcMember.getLevel(); break;
                        case MEMBER : calcMemberParentObj = calcMember.getParent(); break;
                        default : break;
                    }
                    // Parents are compared by identity, not equals(). Types other than the four
                    // listed give a null parent and never match.
                    if (calcMemberParentObj == parentObj)
                        result.add(calcMember);
                }
            }

        }
        return result;
    }
}
