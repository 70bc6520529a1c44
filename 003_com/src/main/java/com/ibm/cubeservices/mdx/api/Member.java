package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.StringUtils;

import java.util.ArrayList;

// This is the actual implementation of a (dimension) member which implements
// the interfaces IMember, ICalcMember and IMeasure
public class Member implements IMember, ICalcMember, IMeasure {

    private Cube cube;
    private int memberID;

    private int dimNumber; // ordinal of the dimension this member belongs to

    private String uniqueName;

    private int cardinality;

    private int type;

    private int ordinal;

    private int level;

    private int parentCount;
    protected boolean isMeasure;
    private boolean isNonNullLeaf;
    private Object[] propertyValues;
    private int aggrType;

    private String withSpec;
    private String calcMemberExpr;

    private String expr;
    private boolean hasTupleValueExpression; //Indicates if an MDX set or value expression
    //that is equivalent to this member has the same
    //dimensionality as a tuple

    private int solveOrder;

    private boolean isCalculatedMember;

    /**
     * Set from the unique-name suffix only; getName and getParentName strip that suffix when it is
     * set.
     */
    private boolean isDataMember =                                              false;
    
    /**
     * Values used here: 0 means unset, 1 query scope, 2 session scope and 4 global scope.
     */
    private int scope =                                                         0;                              
    private ScopedMetadata scopedMetadata;

    // When a datamember is present in the cube, the Cube class creates two members
     // ([age].[Minors] and [age].[Minors].DATAMEMBER) to implement the feature.
     // When the unique name of a dimension member has the 'DATAMEMBER' suffix,
     // then it is considered a datamember
     public static final String DATAMEMBER_UNIQUENAME_SUFFIX =                  ".DATAMEMBER";

     //When the name of a data member is returned, it will be returned with this suffix
     public static final String DATAMEMBER_NAME_SUFFIX =                        " data";

    /**
     * The constructor just sets private data.
     */

    public Member(Cube cube, int dimNumber, int memberID, String uniqueName, int level,
            int ordinal, boolean isNonNullLeaf, int parentCount, boolean isMeasure, boolean isCalculatedMember,
            int cardinality, Object[] propertyValues, int aggrType,
            String withSpec, String calcMemberExpr, String expr, int solveOrder, boolean hasTupleValueExpression) {

        this.cube = cube;
        this.memberID = memberID;
        this.dimNumber = dimNumber;
        this.uniqueName = uniqueName;
        this.isMeasure=                                                         false;
        this.isNonNullLeaf = isNonNullLeaf;
        this.parentCount = parentCount;
        this.propertyValues = propertyValues;
        this.isMeasure =                                                        isMeasure;
        this.isCalculatedMember =                                               isCalculatedMember;
        this.cardinality =                                                      cardinality;
        this.level =                                                            level;
        this.ordinal =                                                          ordinal;

        // The suffix test is case-sensitive, so the name must end with exactly ".DATAMEMBER".
        if (this.uniqueName.endsWith(DATAMEMBER_UNIQUENAME_SUFFIX)) {
            isDataMember =                                                      true;
        }   //if

        // The calculated-member fields are stored for every member, but their getters throw unless
        // isCalculatedMember is true.
        setAggrType(aggrType);
        setCalcMemberProperties(withSpec, calcMemberExpr, expr, solveOrder, hasTupleValueExpression);

    } //Member constructor

    /**
     * getName returns the member name.
     @exception MDXException an MDX exception is thrown (in this case not at all)
     */

    public String getName() throws MDXException {
        if (!isDataMember) {
            return StringUtils.getLastName(uniqueName);
        }
        else {
            // A data member is named after the member it belongs to: "[age].[Minors].DATAMEMBER"
            // gives "(Minors data)".
            String memberName = uniqueName.substring(0, uniqueName.length() -   DATAMEMBER_UNIQUENAME_SUFFIX.length());

            memberName = StringUtils.getLastName(memberName);
            memberName= "(" + memberName + DATAMEMBER_NAME_SUFFIX + ")";
            return memberName;
        }

    }

    /**
     * getUniqueName returns the unique name of the member
     @return String the member's unique name.
     @exception MDXException an MDX exception is thrown(in this case not at all)
     */

    public String getUniqueName()throws MDXException{

        return                                                                  uniqueName;
    }

    /**
     * Returns the dimension to which this object belongs.
     @return  the required object implementing the IDimension interface.
     */
    public IDimension getDimension() throws MDXException {

        // The member is matched to its dimension by ordinal; null is returned when none matches,
        // so getHierarchy and getLevel would then throw NullPointerException.
        IDimension[] dimensions =                                               getCube().getDimensions();
        for (int i=0; i < dimensions.length; i++) {

            IDimension dimension =                                              dimensions[i];

            // check if the member's dimension number matches the Dimension ordinal

            if (dimension.getOrdinal() == dimNumber ) {

                return                                                          dimension;
            }
        }
        return                                                                  null;
    }

    /**
     * Returns the hierarchy (of the default dimension) to which this object belongs.
     @return  the required object implementing the IHierarchy interface.
     */
    public IHierarchy getHierarchy() throws MDXException {

        return                                                                  getDimension().getDefaultHierarchy();
    }

    /**
     * Returns the cube to which this member belongs.
     @return  the required object implementing the the ICube interface.
     */
    public ICube getCube() throws MDXException {

        return                                                                  cube;
    }

    /**
     * Returns the level to which this member belongs.
     @return  the required object implementing the the ILevel interface.
     @exception MDXException an MDX exception
     */
    public ILevel getLevel()throws MDXException {
        return                                                                  getHierarchy().getLevel(level);
    }

    /**
     * Returns the ordinal of the member within its level.
     @return  integer numbered from 0 to n
     @exception MDXException an MDX exception is thrown (in this case not at all)
     */
    public int getOrdinal() throws MDXException {
        return                                                                  ordinal;
    }

    /**
     * getType returns the type associated with the member.
     @return integer
     @exception MDXException an MDX exception is thrown (in this case not at all)
     */

    public int getType() throws MDXException {

        // Order matters: calculated (4) is checked first, then measure (3), then the all member
        // (2); anything else is 1. A calculated measure therefore reports 4.
        String allMemberName = null;
        if (getHierarchy().getAllMember() != null) {
            allMemberName =                                                     getHierarchy().getAllMember().getUniqueName();
        }

        if (isCalculatedMember()) {
            return                                                              4;
        }
        if(isMeasure()) {
            return                                                              3;
        }
        else if (getUniqueName().equals(allMemberName)) {
            return                                                              2;
        }

        return                                                                  1;
    }
    /**
     * Returns the number of children of the member.
     @return  the required integer
     @exception MDXException an MDX exception
     */
    public int getChildrenCount() throws MDXException {

        return                                                                  cardinality;

    }

    /**
     * Returns the parent of this member.
     @return   the required object implementing the IMember interface.
     @exception MDXException an MDX exception
     */
    public IMember getParent() throws MDXException {
        // Tree operation 4 asks the cube for the parent relation; a result is returned only if
        // exactly one member comes back.
        if(getParentCount() > 0 ) {
            ArrayList members   =  new ArrayList();
            ((Cube)getCube()).getRelationsOf(getUniqueName(), 4,
                                                true, members); //Invoke the breadth-first search
            if(members.size() == 1 ) {

                return                                                          (IMember)members.get(0);
            }
        }
        return                                                                  null;
    }

    /**
     * Returns the unique name of the parent of the member, derived from this member's unique name.
     @return   String the unique name of the parent of this member.
     @exception MDXException an MDX exception
     */
    public String getParentName()                                               throws MDXException {
        int index;
        if (isDataMember) {
            index =                                                             getUniqueName().length() -
                                                                                DATAMEMBER_UNIQUENAME_SUFFIX.length();
        }
        else {
            // This assumes the last segment has the form ".[name]": the name length plus 3 covers
            // the dot and the two brackets. For "[a].[b]" with name "b", it keeps "[a]".
            index =                                                             getUniqueName()                 .length() - (getName()     .length() + 3);
         }
        return                                                                  getUniqueName().substring(0,
                                                                                index);

    }

    /**
     * Returns the unique name of the parent of the member.
     @return   String the unique name of the parent of   this member.
     @exception MDXException an MDX exception
     */
    public String getParentUniqueName()                                         throws MDXException {
        IMember parent =                                                        getParent();
        if (parent == null) {
            return                                                              null;
        }
        return                                                                  parent.getUniqueName();
    }

    /**
     * Returns the number of parents of the member.
     @return   the required integer
     @exception MDXException an MDX exception
     */
    public int getParentCount() throws MDXException {

        return                                                                  parentCount;

    }

    /**
     * Returns the array of extra property values of the member.
     @return  the required array of objects. The getName() method gets the names of
     these objects in the array.
     @exception MDXException an MDX exception
     */
    public Object[] getPropertyValues() throws MDXException{
        return                                                                  propertyValues;
    }

    /**
     * Adds to <code>relationList</code> the subset of this
     * dimension member's family that is derived by applying a treeop.
     *@param treeOp the tree operation flags
     @throws MDXException an MDX exception
     */
    public void getRelationsOf(int treeOp, boolean includeCalcMembers,                                          ScopedMetadata sm,
                                ArrayList relationList)  throws MDXException {
                                                                                // Remove irrelevant tree ops
        treeOp &=                                                               ~0x1c0;

        boolean excludeSelf =                                                   false;
        String objectName =                                                     getUniqueName();
        // A query-scope calculated member is not in the cube tree, so its relations are worked out
        // through its parent name and the flags are adjusted to match.
        if (isQueryScopeCalculatedMember()) {

            treeOp &=                                                           ~0x10;
            treeOp &=                                                           ~0x200;
            treeOp &=                                                           ~1;

            // Flag 8 adds this member itself, which is only possible here since the cube does not
            // know it; the flag is then cleared.
            if ((treeOp & 8) != 0) {
                if (includeCalcMembers) {
                    relationList.add(this);
                }
                treeOp &=                                                       ~8;
            }

            // Query-scope calculated members are resolved relative to their parent
            objectName =                                                        getParentName();

            // Flags 0x20 and 4 are turned into flag 8 applied to the parent. With no parent there
            // is nothing to look up, so both flags are cleared.
            if ((treeOp & 0x20) != 0 || (treeOp & 4) != 0) {
                treeOp |=                                                       8;
                treeOp &=                                                       ~4;
                if (getParentCount() == 0) {
                    treeOp &=                                                   ~0x20;
                    treeOp &=                                                   ~8;
                }
            }

            // Flag 2 becomes a parent-relative lookup: flag 1 when there is a parent, 0x100 when
            // there is neither a parent nor an all member, otherwise 0xa applied to the all
            // member. excludeSelf keeps this member out of the result.
            if ((treeOp & 2)       != 0) {

                // Exclude self from the resulting relations
                excludeSelf =                                                   true;
                treeOp &=                                                       ~2;

                if (getParentCount() > 0) {

                    treeOp |=                                                   1;

                } else if (getHierarchy().getAllMember() == null) {

                    treeOp |=                                                   0x100;

                } else {

                    treeOp |=                                                   0xa;
                    objectName =                                                getHierarchy().getAllMember().getUniqueName();

                }   // else


            }   // if
            // Every flag may have been handled locally, so the cube is not queried when none
            // remain.
            if (treeOp == 0) {
                return;
            }
            
        }   // if query scope calculated member

        ((Cube)                                                                 getCube()).getRelationsOf(objectName,
                                                                                treeOp, includeCalcMembers,
                                                                                relationList); //Invoke the

        // Query-scope calculated members are added only when scoped metadata is supplied; the
        // public three-argument overload passes null, so it never adds them.
        if(sm != null && includeCalcMembers) {                                  //breadth-first search

            if(((treeOp & 0x10)!=0) ||
                ((treeOp & 0x200)!=0) ||
                ((treeOp & 1)!=0) ||
                ((treeOp & 0x100)!=0)){

                ICalcMember calcMembers[]=                                      sm.getQueryScopeCalculatedMembers();
                for(int i=0; i<calcMembers.length; i++) {
                    // Matching is by name prefix, so any calculated member whose unique name
                    // starts with objectName is added.
                    if (calcMembers[i].getUniqueName().startsWith(objectName))
                    {

                        if (!excludeSelf || calcMembers[i] != this) {

                            relationList.add(calcMembers[i]);

                        }   // if
                        
                    }   // if startsWith
                }
            }   // if

            if((treeOp & 2)!=0) {
                ArrayList calcMembers =                                         sm.getCalcMemberChildren(getParentName());
                if(calcMembers != null) {

                    relationList.addAll(calcMembers);
                    
                }   // if

            }   // if

        }   // if
        
    }   // getRelationsOf

    private ScopedMetadata getScopedMetadata(){
        return                                                                  scopedMetadata;
    }

    private boolean isQueryScopeCalculatedMember() {
        return                                                                  scope ==
                                                                                1;
    }

    /**
     * Cube relations only; passes no scoped metadata.
     */
    public void getRelationsOf(int treeOp, boolean includeCalcMembers,
                                ArrayList relationList) throws MDXException {
        getRelationsOf(treeOp, includeCalcMembers, null, relationList);
    }
    public boolean isMeasure() throws MDXException {

        return                                                                  isMeasure;
    }

    public boolean isNonNullLeaf() throws MDXException {

        return                                                                  isNonNullLeaf;
    }

    public int getMemberID() {

        return                                                                  memberID;

    }

    public String getWithSpec() throws MDXException {
        if(!isCalculatedMember())
            throw new MDXException.NotACalculatedMember(getUniqueName());
        return                                                                  withSpec;
    }

    public boolean isCalculatedMember() throws MDXException {

        return                                                                  isCalculatedMember;
    }

    public int getSolveOrder() throws MDXException {
        if(!isCalculatedMember())
            throw new MDXException.NotACalculatedMember(getUniqueName());
        return                                                                  solveOrder;
    }

    public String getMemberExpression() throws MDXException {
        if(!isCalculatedMember())
            throw new MDXException.NotACalculatedMember(getUniqueName());
        return                                                                  calcMemberExpr;
    }

    public String getExpression()  throws MDXException {
        if(!isCalculatedMember())
            throw new MDXException.NotACalculatedMember(getUniqueName());
        return                                                                  expr;
    }

    public boolean hasTupleValueExpression()  throws MDXException {
        if(!isCalculatedMember())
            throw new MDXException.NotACalculatedMember(getUniqueName());
        return                                                                  hasTupleValueExpression;
    }

    //stub implementations
    public int getDataType() throws MDXException { return 0; }
    public int getPrecision() throws MDXException { return 0; }
    public int getScale() throws MDXException { return 0; }
    public int getUnits() throws MDXException { return 0; }

    //stub implementations ends

    public void setAggrType(int aggrType) {
        this.aggrType =                                                         aggrType;
    }

    /**
     * Values are stored even for members that are not calculated members.
     */
    public void setCalcMemberProperties(String withSpec, String calcMemberExpr, String expr, int solveOrder,
                                        boolean hasTupleValueExpression) {

        this.withSpec = withSpec;
        this.calcMemberExpr = calcMemberExpr;
        this.expr =                                                             expr;
        this.solveOrder = solveOrder;
        this.hasTupleValueExpression =                                          hasTupleValueExpression;
    }

    public int getAggrType() {
        return                                                                  aggrType;
    }

    /**
     * Method to get the value of the user-defined property associated with the member.
     * Method returns null if the property is not found.
     * @param propertyName the name of the property.
     * @return the value of the property associated with the member
     */
    public Object getPropertyValue(String propertyName)  throws                 MDXException {

        ILevel level =                                                          getLevel();
        if ((getPropertyValues()                                                != null) && (level != null) &&
            (level.getPropertyNames() != null)) {

            int numProperties =                                                 level.getPropertyNames().length;
            int numPropertyValues =                                             getPropertyValues().length;

            // Property values pair with the level's property names by position; any values beyond
            // the number of names are ignored.
            for (int i=0; i < numPropertyValues; i++) {
                if (i<numProperties &&
                    level.getPropertyNames()[i].getName().equals(propertyName))
                    return                                                      getPropertyValues()[i];
            }
        }

        return                                                                  null;
    }

    /**
     * Method to get the value of the property associated with the member.
     * If a user-defined property of the given name is found, its value is returned;
     * otherwise the value of the intrinsic property is returned, or null if none matches.
     * <br> if <code>includeUserDefinedProps</code> parameter is set to false, then only
     * XL OLAP Property Catalog intrinsic properties are searched.
     * @param propertyName the name of the property.
     * @return the value of the property associated with the member
     */
    public Object getPropertyValue(String propertyName,
                boolean includeUserDefinedProps)  throws MDXException {
        // When false, only the intrinsic properties are looked up. The intrinsic lookup is also
        // the fallback when no user-defined property matches.
        if (includeUserDefinedProps) {
            ILevel level =                                                      getLevel();
            if ((getPropertyValues()                                            != null) && (level != null)
                 && (level.getPropertyNames() != null)) {

                int numProperties =                                             level.getPropertyNames().length;
                int numPropertyValues =                                         getPropertyValues().length;

                for (int i=0; i < numPropertyValues; i++) {
                    if (i<numProperties &&
                        level.getPropertyNames()[i].getName().equals(
                        propertyName))
                        return                                                  getPropertyValues()[i];
                }
            }
        }

        return                                                                  getIntrinsicPropertyValue(propertyName);
    }

    //Package protected to be used by Cube class for initialization
    protected void setCube(Cube cube) {
        this.cube=                                                              cube;
    }

    public void setIsQueryScopeCalculatedMember() {
        scope=                                                                  1;
    }

    public void setIsSessionScopeCalculatedMember() {
        scope=                                                                  2;
    }

    public void setIsGlobalScopeCalculatedMember() {
        scope=                                                                  4;
    }

    public void setScopedMetadata(ScopedMetadata metadata) {
        scopedMetadata=                                                         metadata;
    }


    long displayInfo = 0;
    public void setDisplayInfo(long displayInfo) throws                         MDXException{
        this.displayInfo=                                                       displayInfo;
    }

	public long getDisplayInfo() throws MDXException {
        return                                                                  displayInfo;
    }

    public int getScope() throws MDXException{
        return                                                                  scope;
    }


    /**
     * This method returns the appropriate value of the intrinsic properties (member properties
     * defined in XL OLAP Property Catalog).
     * If the propertyName does not match any intrinsic property the null is returned.
     * @returns Object - the intrisic property value.
     * @param propertyName - the name of the property whose value should be returned.
     */
	public Object getIntrinsicPropertyValue(String propertyName) throws                     MDXException {
        // The first matching constant is used, and its position selects the case in the switch
        // below; the order of the switch has to match the order of MEMBER_PROPERTIES.
        for(int idx=0; idx<CubeServerConstants.MEMBER_PROPERTIES.length; idx++)
            if(CubeServerConstants.MEMBER_PROPERTIES[idx].equals(propertyName))
                return                                                          getIntrinsicPropertyValue(idx);
        return                                                                  null;
    }

    private Object getIntrinsicPropertyValue(int propertyIndex) throws          MDXException {
        switch (propertyIndex) {
            case                CubeServerConstants.MBR_PROP_CUBE_NAME:
                return                                                          getCube().getName();
            case                CubeServerConstants.MBR_PROP_DIMENSION_UNIQUE_NAME:
                return                                                          getDimension().getUniqueName();
            case                CubeServerConstants.MBR_PROP_HIERARCHY_UNIQUE_NAME:
                return                                                          getHierarchy().getUniqueName();
            case                CubeServerConstants.MBR_PROP_LEVEL_UNIQUE_NAME:
                return                                                          getLevel().getUniqueName();
            case                CubeServerConstants.MBR_PROP_LEVEL_NUMBER:
                return                                                          new Integer(getLevel().getLevelNumber());
            case                CubeServerConstants.MBR_PROP_MEMBER_UNIQUE_NAME:
                return                                                          getUniqueName();
            case                CubeServerConstants.MBR_PROP_MEMBER_NAME:
                return                                                          getName();
            case                CubeServerConstants.MBR_PROP_MEMBER_TYPE:
                return                                                          new Integer(getType());
            case                CubeServerConstants.MBR_PROP_MEMBER_GUID:
                    return                                                      null;
            case                CubeServerConstants.MBR_PROP_MEMBER_CAPTION:
                return                                                          getName();
            case                CubeServerConstants.MBR_PROP_MEMBER_ORDINAL:
                return                                                          new Integer(getOrdinal());
            case                CubeServerConstants.MBR_PROP_CHILDREN_CARDINALITY:
                return                                                          new Integer(getChildrenCount());
            case                CubeServerConstants.MBR_PROP_PARENT_LEVEL:
                // A member with no parent reports null here, and also for parent unique name
                // below.
                if(getParentCount() != 0) {
                    IMember parent =                                            getParent();
                    return                                                      parent == null ? null : new Integer(parent.getLevel().getGeneration());
                } else {
                    return                                                      null;
                }
            case                CubeServerConstants.MBR_PROP_PARENT_UNIQUE_NAME:
                if(getParentCount() != 0) {
                    IMember parent =                                            getParent();
                    return                                                      parent == null ? null : parent.getUniqueName();
                }
                else {
                    return                                                      null;
                }
            case                CubeServerConstants.MBR_PROP_PARENT_COUNT:
                return                                                          new Integer(getParentCount());
            case                CubeServerConstants.MBR_PROP_DESCRIPTION:
                return                                                          getName();
            case                CubeServerConstants.MBR_PROP_CAPTION:
                return                                                          getName();
            case                CubeServerConstants.MBR_PROP_MEMBER_KEY:
            case                CubeServerConstants.MBR_PROP_KEY:
                    // Calculated members have no key, so null is returned. Otherwise the level's
                    // key property is used, or the member name when the level has none.
                    if(isCalculatedMember())
                    return                                                      null;
                String mbrKeyPropertyName =                                     getLevel().getMemberKeyPropertyName();
                if (mbrKeyPropertyName != null) {
                    return                                                      getPropertyValue(mbrKeyPropertyName,
                                                                                true);
                } else{
                    return                                                      getName();
                }
            default: return                                                     null;
        }
    }
}
