/*
 * Keeps a client-side cube's metadata tree together with a cache of members keyed by dimension
 * number and member id. Name lookups split a qualified name into symbols, match the last symbol
 * against local names, and let each candidate check the remaining symbols through
 * matchParentSymbols; the cube ends that chain. readMember decodes members from server messages
 * and reuses cached ones, so the same member comes back as the same object. Status queries,
 * relation queries and lifecycle commands go to the CubeServerClient. linkTree must run whenever
 * the dimension array is replaced, and both the full constructor and updateInfo call it.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.StringUtils;
import com.ibm.cubeservices.mdx.protocol.CubeStatusMessage;
import com.ibm.cubeservices.mdx.protocol.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The client's copy of a cube: its metadata tree (dimensions, hierarchies, levels) as the server
 * sent it, and the members read so far. A cube made from a result set or member set alone has no
 * metadata yet (isEmpty); CubeServerClient fetches it and copies it in with updateInfo.
 */
public class Cube implements ICube, ICubeSymbol {
    /**
     * Every server-side operation below goes through this connection.
     */
    private CubeServerClient con;
    private String name;
    private String version;
    private Date createDate;
    private Date startDate;
    private Date stopDate;
    private Date lastSchemaUpdate;
    private Date lastDataUpdate;
    private int status;
    /**
     * The name-only constructor starts this as an empty array, so loops over an unfetched cube run
     * zero times instead of failing.
     */
    private Dimension[] dimensions;
    private String desc;
    /**
     * This is true only from the name-only constructor, and updateInfo copies the flag from the
     * fetched cube.
     */
    private boolean empty;

    /** Members read from the server, keyed by dimension number and member id */
    private HashMap members = new HashMap();

    /**
     * A cube known only by name and state; its metadata is still to be fetched.
     */
    public Cube(CubeServerClient con, String name, int status, Date lastDataUpdate) {
        this.con = con;
        this.name = name;
        this.status = status;
        this.lastDataUpdate = lastDataUpdate;
        this.dimensions = new Dimension[0];
        this.empty = true;
    }

    public Cube(CubeServerClient con, String name, String version, Date createDate, Date startDate, Date stopDate,
            Date lastSchemaUpdate, Date lastDataUpdate, int status, Dimension[] dimensions, String desc) {
        this.con = con;
        this.name = name;
        this.version = version;
        this.createDate = createDate;
        this.startDate = startDate;
        this.stopDate = stopDate;
        this.lastSchemaUpdate = lastSchemaUpdate;
        this.lastDataUpdate = lastDataUpdate;
        this.status = status;
        this.dimensions = dimensions;
        this.desc = desc;
        this.empty = false;
        // linkTree runs after dimensions is assigned because it walks that array to set
        // back-references and fill the member cache.
        linkTree();
    }

    /**
     * Points the dimensions and the global calculated members (read before this cube existed) at
     * this cube.
     */
    private void linkTree() {
        try {
            for (int i = 0; i < dimensions.length; i++) {
                dimensions[i].cube = this;
                IHierarchy[] hiers = dimensions[i].getHierarchies();
                for (int j = 0; j < hiers.length; j++) {
                    ICalcMember[] calcs = hiers[j].getCalculatedMembers();
                    for (int k = 0; k < calcs.length; k++) {
                        if (calcs[k] instanceof Member) {
                            ((Member) calcs[k]).setCube(this);
                            // Calculated members are cached under the same key that readMember
                            // builds, so a later readMember of the same dimension and id with an
                            // equal unique name returns this object.
                            members.put(key(dimensions[i].getOrdinal(), ((Member) calcs[k]).getMemberID()), calcs[k]);
                        }
                    }
                }
            }
        } catch (MDXException e) {
            // The metadata getters used here only return fields; they do not throw.
        }
    }

    /**
     * Reads one member as MemberSetMessage.writeMember wrote it, or returns the member of the same
     * dimension and id the cube already holds.
     */
    public static IMember readMember(ICube cube, int dimId, Message msg) throws Exception {
        // Fields are read in the exact order the writer produced them; reading one out of order
        // shifts every later field.
        int memberID = msg.readInt();
        String uniqueName = msg.readString();
        int generation = msg.readInt();
        int ordinal = msg.readInt();
        int childrenCount = msg.readInt();
        boolean isMeasure = msg.readBoolean();
        boolean isCalculated = msg.readBoolean();
        boolean isNonNullLeaf = msg.readBoolean();
        int parentCount = msg.readInt();
        int numProps = msg.readInt();
        Object[] props = new Object[numProps];
        for (int i = 0; i < numProps; i++)
            props[i] = msg.readObject();
        // The aggregation type is on the wire only for stored measures; for every other member it
        // stays 0.
        int aggrType = 0;
        if (isMeasure && !isCalculated)
            aggrType = msg.readInt();
        String withSpec = null;
        String memberExpr = null;
        String expr = null;
        int solveOrder = 0;
        boolean hasTupleValueExpr = false;
        // These five fields are present only for calculated members, so for plain members they
        // keep their null, 0 and false defaults.
        if (isCalculated) {
            withSpec = msg.readString();
            memberExpr = msg.readString();
            expr = msg.readString();
            solveOrder = msg.readInt();
            hasTupleValueExpr = msg.readBoolean();
        }

        // The cube must be a Cube or null, because the cast throws ClassCastException for any
        // other ICube implementation.
        Cube c = (Cube) cube;
        if (c != null) {
            Member known = (Member) c.members.get(key(dimId, memberID));
            // The whole record is read before this check, so the message stays positioned at the
            // next record even when the cached member is returned. If the key matches but the
            // unique name differs, a new member is built and replaces the cache entry.
            if (known != null && known.getUniqueName().equals(uniqueName))
                return known;
        }
        Member m = new Member(c, dimId, memberID, uniqueName, generation, ordinal, isNonNullLeaf, parentCount,
                isMeasure, isCalculated, childrenCount, props, aggrType, withSpec, memberExpr, expr, solveOrder,
                hasTupleValueExpr);
        if (c != null)
            c.members.put(key(dimId, memberID), m);
        return m;
    }

    private static Long key(int dimId, int memberID) {
        // The dimension goes in the high 32 bits and the id in the low 32. For dimId 2 and
        // memberID -1 the key is 0x2FFFFFFFF. Without the mask, -1 would sign-extend to all ones
        // and give -1 for every dimension.
        return Long.valueOf(((long) dimId << 32) | (memberID & 0xffffffffL));
    }

    public CubeServerClient getConnection() {
        return con;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Copies the metadata of a freshly fetched cube into this one, so that references to this
     * object stay valid.
     */
    public void updateInfo(Cube newCube) {
        // The name and the connection are not copied, so this object keeps its own.
        this.version = newCube.version;
        this.createDate = newCube.createDate;
        this.startDate = newCube.startDate;
        this.stopDate = newCube.stopDate;
        this.lastSchemaUpdate = newCube.lastSchemaUpdate;
        this.lastDataUpdate = newCube.lastDataUpdate;
        this.status = newCube.status;
        // The array is shared with newCube rather than copied, and linkTree then points its
        // dimensions and calculated members back at this cube.
        this.dimensions = newCube.dimensions;
        this.desc = newCube.desc;
        this.empty = newCube.empty;
        // The member cache is not cleared, so entries read earlier remain, and calculated members
        // with the same key are overwritten.
        linkTree();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only the status and the dates change; the version, description and dimensions are left as
     * they were.
     */
    public void updateStatus(CubeStatusMessage msg) {
        this.status = msg.getStatus();
        this.createDate = msg.getCreateDate();
        this.startDate = msg.getStartDate();
        this.stopDate = msg.getStopDate();
        this.lastDataUpdate = msg.getLastDataUpdate();
        this.lastSchemaUpdate = msg.getLastSchemaUpdate();
    }

    /**
     * Asks the server for the members related to the named object by treeOp.
     */
    public void getRelationsOf(String objectName, int treeOp, boolean includeCalcMembers, ArrayList relationList)
            throws MDXException {
        con.getRelationsOf(this, objectName, treeOp, includeCalcMembers, relationList);
    }

    public String getName() throws MDXException {
        return name;
    }

    public String getUniqueName() throws MDXException {
        // For a cube named Sales this returns "[Sales]".
        return "[" + name + "]";
    }

    public String getVersion() throws MDXException {
        return version;
    }

    public String getDesc() throws MDXException {
        return desc;
    }

    public Date getCreateDate() throws MDXException {
        return createDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStopDate() throws MDXException {
        return stopDate;
    }

    public Date getLastSchemaUpdate() {
        return lastSchemaUpdate;
    }

    public Date getLastDataUpdate() throws MDXException {
        return lastDataUpdate;
    }

    /**
     * The state as the server reports it now.
     */
    public int getStatus() throws MDXException {
        // Every call makes a round trip to the server; getStatus(false) returns the locally held
        // value instead.
        return getStatus(true);
    }

    public int getStatus(boolean fromServer) throws MDXException {
        if (fromServer)
            return con.getCubeStatus(this);
        return status;
    }

    public IDataSource getDataSource() throws MDXException {
        return con.getDataSource();
    }

    public IDimension[] getDimensions() throws MDXException {
        return dimensions;
    }

    public IHierarchy[] getHierarchies() throws MDXException {
        // Hierarchies are listed in dimension order and then in each dimension's own order, so
        // lookups over this list find the first match in that order.
        ArrayList list = new ArrayList();
        for (int i = 0; i < dimensions.length; i++) {
            IHierarchy[] hiers = dimensions[i].getHierarchies();
            for (int j = 0; j < hiers.length; j++)
                list.add(hiers[j]);
        }
        return (IHierarchy[]) list.toArray(new IHierarchy[list.size()]);
    }

    /**
     * Returns the first hierarchy flagged as measure, or null when there is none, for example on
     * an unfetched cube.
     */
    private IHierarchy getMeasureHierarchy() throws MDXException {
        IHierarchy[] hiers = getHierarchies();
        for (int i = 0; i < hiers.length; i++) {
            if (hiers[i].isMeasure())
                return hiers[i];
        }
        return null;
    }

    public IMeasure[] getMeasures() throws MDXException {
        IHierarchy h = getMeasureHierarchy();
        if (h == null)
            return new IMeasure[0];
        // Members are taken from the measure hierarchy's whole dimension, and only those that both
        // implement IMeasure and report isMeasure are kept.
        IMember[] all = h.getDimension().getMembers();
        ArrayList list = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof IMeasure && all[i].isMeasure())
                list.add(all[i]);
        }
        return (IMeasure[]) list.toArray(new IMeasure[list.size()]);
    }

    public IMeasure getDefaultMeasure() throws MDXException {
        IHierarchy h = getMeasureHierarchy();
        if (h == null)
            return null;
        // The cast expects the measure hierarchy's default member to implement IMeasure.
        return (IMeasure) h.getDefaultMember();
    }

    public IMeasure getMeasure(String measureName) throws MDXException {
        return lookupMeasure(measureName);
    }

    public IMeasure lookupMeasure(String measureName) throws MDXException {
        // lookupMember may query the server when the member is not cached, so measure lookups can
        // cost a round trip.
        IMember m = lookupMember(measureName);
        if (m != null && m.isMeasure())
            return (IMeasure) m;
        return null;
    }

    public ICalcMember[] getCalcMembers() throws MDXException {
        ArrayList list = new ArrayList();
        IHierarchy[] hiers = getHierarchies();
        for (int i = 0; i < hiers.length; i++) {
            ICalcMember[] calcs = hiers[i].getCalculatedMembers();
            for (int j = 0; j < calcs.length; j++)
                list.add(calcs[j]);
        }
        return (ICalcMember[]) list.toArray(new ICalcMember[list.size()]);
    }

    public ICalcMember[] getCalcMeasures() throws MDXException {
        IHierarchy h = getMeasureHierarchy();
        if (h == null)
            return new ICalcMember[0];
        return h.getCalculatedMembers();
    }

    public IDimension lookupDimension(String dimName) throws MDXException {
        // The last symbol is compared with each dimension's name, and matchParentSymbols receives
        // the index of the symbol just above it. For a two-symbol name that index is 1, and the
        // cube's own check succeeds only once the index has reached 0.
        String[] symbols = parse(dimName);
        // A name that parses to no symbols matches nothing.
        if (symbols.length == 0)
            return null;
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].getName().equals(symbols[symbols.length - 1])
                    && dimensions[i].matchParentSymbols(symbols, symbols.length - 1))
                return dimensions[i];
        }
        return null;
    }

    public IHierarchy lookupHierarchy(String hierName) throws MDXException {
        String[] symbols = parse(hierName);
        if (symbols.length == 0)
            return null;
        IHierarchy[] hiers = getHierarchies();
        // Each hierarchy must implement ICubeSymbol, or the cast throws.
        for (int i = 0; i < hiers.length; i++) {
            if (hiers[i].getName().equals(symbols[symbols.length - 1])
                    && ((ICubeSymbol) hiers[i]).matchParentSymbols(symbols, symbols.length - 1))
                return hiers[i];
        }
        return null;
    }

    public ILevel lookupLevel(String levelName) throws MDXException {
        String[] symbols = parse(levelName);
        if (symbols.length == 0)
            return null;
        IHierarchy[] hiers = getHierarchies();
        for (int i = 0; i < hiers.length; i++) {
            ILevel[] levels = hiers[i].getLevels();
            for (int j = 0; j < levels.length; j++) {
                // Every level of every hierarchy is scanned, and the first level whose name and
                // parent symbols match is returned.
                if (levels[j].getName().equals(symbols[symbols.length - 1])
                        && ((ICubeSymbol) levels[j]).matchParentSymbols(symbols, symbols.length - 1))
                    return levels[j];
            }
        }
        return null;
    }

    /**
     * A member already read is returned as it is; otherwise the server is asked for it (tree
     * operation 8: the member itself).
     */
    public IMember lookupMember(String memberName) throws MDXException {
        // This is a linear scan over every cached member using exact, case-sensitive string
        // equality, so its cost grows with the cache.
        java.util.Iterator it = members.values().iterator();
        while (it.hasNext()) {
            IMember m = (IMember) it.next();
            if (m.getUniqueName().equals(memberName))
                return m;
        }
        ArrayList found = new ArrayList();
        // The server fills found; only the first entry is used, and an empty result gives null.
        getRelationsOf(memberName, 8, true, found);
        if (found.size() > 0)
            return (IMember) found.get(0);
        return null;
    }

    /**
     * Looks the name up as a level, a hierarchy, a dimension and then a member, in that order.
     */
    public Object lookupName(String name) throws MDXException {
        // The first non-null result wins, so a level shadows a hierarchy, dimension or member with
        // the same name. The member lookup, which may reach the server, runs only when no metadata
        // object matches.
        Object o = lookupLevel(name);
        if (o == null)
            o = lookupHierarchy(name);
        if (o == null)
            o = lookupDimension(name);
        if (o == null)
            o = lookupMember(name);
        return o;
    }

    private String[] parse(String name) throws MDXException {
        // Any exception from parsing is turned into IllegalMetadataObjectName carrying the
        // offending name.
        try {
            return StringUtils.ParseQualifiedName(name);
        } catch (Exception e) {
            throw new MDXException.IllegalMetadataObjectName(name);
        }
    }

    public boolean matchParentSymbols(String[] symbols, int nextParentIdx) throws MDXException {
        // The cube is the top of the tree, so no names may remain above it.
        return nextParentIdx == 0;
    }

    /**
     * The lifecycle commands below only pass this cube to the connection and change no local
     * field, so the stored status is stale until getStatus(true) is called or updateStatus runs.
     */
    public void emptyCache() throws MDXException {
        con.emptyCache(this);
    }

    public void start() throws MDXException {
        con.startCube(this);
    }

    public void stop() throws MDXException {
        con.stopCube(this);
    }

    public void rebuild() throws MDXException {
        con.rebuildCube(this);
    }
}
