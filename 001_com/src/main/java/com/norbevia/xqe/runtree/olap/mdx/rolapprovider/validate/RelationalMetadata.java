package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.validate;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for navigating relational metadata. After construction, we
 * lazily load the metadata objects depending on the getter called.The
 * correctness of the results obtained from these getters assumes that the
 * model is not going to be concurrently published. Also caches the fetched
 * objects so that it can be re-used multiple times.
 */
public class RelationalMetadata
{
    private final ROLAPCube cube;

    // Enum for the purposes of determining what sort
    // of relationships we need. A relationship between querysubjects
    // has a left side and a right side, and one of the sides is
    // a reference to the primary key side of the relationship, the other
    // side being the foreign key side of the relationship.
    //
    // This only makes sense in the context of querysubject based
    // relationships.
    public enum QuerySubjectRelationshipUse
    {
        /**
         * All is accepted alongside the two sides, for callers that want relationships regardless
         * of which side a query subject is on.
         */
        PrimaryKey, ForeignKey, All;
    }

    private List<IQuerySubject> querySubjects = null;

    private List<IRelationship> relationships = null;

    public RelationalMetadata(ROLAPCube aCube)
    {
        this.cube = aCube;
    }

    /**
     * Get a list of the query subjects for to the associated cube.
     *
     * @return list of query subjects for the cube. You should not try to modify
     *         the returned list.
     */
    public List<IQuerySubject> getQuerySubjects()
    {
        // Loaded on the first call and then reused; the lazy check is not synchronized, so one
        // instance should not be shared across threads that may call this at the same time.
        if (querySubjects == null)
        {
            querySubjects = fetchQuerySubjects();
        }
        // The cached list is wrapped on every call, so callers cannot change the cache through the
        // returned view.
        return Collections.unmodifiableList(querySubjects);
    }

    /**
     * Get all the relationships that are connected to a cube.
     *
     * @return list of relationships for the cube. You should not try to modify
     *         the returned list.
     */
    public List<IRelationship> getRelationships()
    {
        if (relationships == null)
        {
            relationships = fetchAllRelationships();
        }
        return Collections.unmodifiableList(relationships);
    }

    /**
     * Find the metadata object in the supplied relationship that represents the primary
     * key side. Only applies when querysubjects are used to create the relationship.
     *
     * @param relationship relationship containing a querysubject on what
     *        should be the primary key side of the relationship.
     *
     * @return the primary key side of the relationship or null if the relationship does not have a
     *         row in the primary key table as one it's sides.
     */
    public IMetadata getPrimaryKeySide(IRelationship relationship)
    {
        // A side whose cardinality is at most one row (1..1 or 0..1) is taken as the primary key
        // side.
        return findSide(relationship, EnumSet.of(IRelationship.Cardinality.ONE_ONE,
            IRelationship.Cardinality.ZERO_ONE));
    }

    /**
     * Find the metadata object in the supplied relationship that represents the foreign
     * key side. Only applies when querysubjects are used to create the relationship.
     *
     * @param relationship relationship containing a querysubject on what
     *        should be the foreign key side of the relationship.
     *
     * @return the foreign key side of the relationship or null if the relationship does not have a
     *         row in the foreign key table as one it's sides.
     */
    public IMetadata getForeignKeySide(IRelationship relationship)
    {
        // A side whose cardinality can be many rows (1..n or 0..n) is taken as the foreign key
        // side.
        return findSide(relationship, EnumSet.of(IRelationship.Cardinality.ONE_MANY,
            IRelationship.Cardinality.ZERO_MANY));
    }

    private IMetadata findSide(IRelationship relationship, Set<IRelationship.Cardinality> searchFor)
    {
        Enum<IRelationship.Cardinality> lhsCard = relationship.getLeftCardinality();
        Enum<IRelationship.Cardinality> rhsCard = relationship.getRightCardinality();
        // The left side is checked first, so when both sides match, for example a one-to-one
        // relationship, the left reference object is returned.
        if (searchFor.contains(lhsCard))
        {
            return relationship.getLeftRefObject();
        }
        else if (searchFor.contains(rhsCard))
        {
            return relationship.getRightRefObject();
        }
        else
        {
            // neither side has a matching cardinality
            return null;
        }
    }

    private List<IQuerySubject> fetchQuerySubjects()
    {
        MetadataConnection mfwConnection = cube.getConnection();
        List<IMetadata> entities = mfwConnection.getEntities();
        // Only query subjects that are in the physical model.
        List<IQuerySubject> physicalModelSubjects = new ArrayList<IQuerySubject>();
        for (IMetadata entity : entities)
        {
            if (entity instanceof IQuerySubject)
            {
                IQuerySubject mfwSubject = (IQuerySubject) entity;
                IMetadata parentObj = mfwSubject.getParentObject();
                // Keeps only query subjects whose parent is a namespace not named "Business View",
                // compared ignoring case; subjects with no parent are dropped.
                if (parentObj != null && parentObj.getObjectType().equals(MetadataType.NAMESPACE)
                    && (!"Business View".equalsIgnoreCase(parentObj.getName())))
                {
                    physicalModelSubjects.add(mfwSubject);
                }
            }
        }
        return physicalModelSubjects;
    }

    private List<IRelationship> fetchAllRelationships()
    {
        MetadataConnection mfwConnection = cube.getConnection();
        List<IRelationship> allRelationships = new ArrayList<IRelationship>();
        Governors governors = new Governors();
        // A join that is not a RELATIONSHIP aborts the whole fetch with IllegalStateException, and
        // nothing is cached, so the next getter call tries again.
        List<IMetadata> joins = mfwConnection.getJoins(governors);
        for (IMetadata possibleJoin : joins)
        {
            if (possibleJoin.getObjectType().equals(MetadataType.RELATIONSHIP))
            {
                IRelationship relationship = (IRelationship) possibleJoin;
                allRelationships.add(relationship);
            }
            else
            {
                // not handling joins that are not RELATIONSHIPs
                throw new IllegalStateException("Unexpected join type " + possibleJoin.getObjectType() +
                    " for " + possibleJoin);
            }
        }
        return allRelationships;
    }

}
