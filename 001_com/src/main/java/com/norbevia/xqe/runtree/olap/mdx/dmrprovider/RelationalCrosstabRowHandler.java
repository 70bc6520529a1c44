package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.DMRLevelMemberLoader;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row callback that builds the member tree from a relational result and loads measure cells into
 * the parent cube. With storage type 1 it can take two passes over the rows, and the second pass
 * adds roll-up aggregates.
 */
public final class RelationalCrosstabRowHandler implements RSAPIRowCallback
{

    /**
     * Measure property that holds a map from a list of scope levels to the column index of that
     * scope's aggregate value.
     */
    private static final String ROLLUPSCOPE = "externalRollUpScopes";

    /**
     * One entry per dimension position, the measure dimension included. That entry is never read,
     * so currentMembers stays aligned with the tuple layout.
     */
    private List<Level> lowestLevelInDimension;          // one lowestLevel for each dimension
    private List<IMember> measures;
    private IMember[] currentMembers;
    private Map<IMetadata, Integer> columnMap = new HashMap<IMetadata, Integer>(); //id column map for levels and properties
    private IMember[] scopeMembers;
    private Map<IMember, Integer> measureToColumn = new HashMap<IMember, Integer>(); //column map for measures
    /**
     * Starts at 1 and is raised to 2 only by reRun when roll-ups need a second pass over the rows.
     * consumeRow uses it to pick firstRun or secondRun.
     */
    private int countOfRun = 1;
    private boolean hasRollUp = false;

    //in memory storage mapping
    private int currentRowNum = 0;
    /**
     * True when at least one measure has a value column or a roll-up scope. When false, no tuples
     * are kept for in-memory storage.
     */
    private boolean hasCells = false; 
    private List<Tuple> allTuples = null;
    private List<List<Value>> allValues = null;
    private RelationalCrosstabCube parentCube = null;
    /**
     * Shared with the caller and keyed by wrapped level, so members with the same key path are
     * rebuilt with the same name and caption.
     */
    private HashMap<ILevel, HashMap<ArrayList<Value>, DMRMember>> cahcedDMRMembers = null;
    
    // data structures for creating DummyRollup
    private HashMap<IHierarchy, List<ILevel>> dummyRollUps = null; //<hierarchy, Levels>
    /**
     * Reused scratch collections, allocated only when dummyRollUps exists, so doDummyRollUps must
     * not run unless dummyRollUps is non-null.
     */
    private HashMap<IHierarchy, Integer> tempHierSet = null; //<hierarchy, position>
    private ArrayList<ILevel> tempBaseLevels = null;
    private ArrayList<ILevel> tempCurrentLevels = null;
    private ArrayList<ILevel> tempRollUpLevels = null;
    
    
    public RelationalCrosstabRowHandler(XMdxLocal xmdxLocal, RelationalCrosstabCube cube, List<Level> lowestLevels, List<IMember> measuresList,
            HashMap<ILevel, HashMap<ArrayList<Value>, DMRMember>> cachedMember)
    {
        cahcedDMRMembers = cachedMember;
        parentCube = cube;

        lowestLevelInDimension = lowestLevels;
        measures = measuresList;
        currentMembers = new IMember[lowestLevels.size()];
        
        // Must run before any row is read, so every non-measure position already has a member even
        // if its level has no mapped column.
        initializeRootMembers();  //put the root members into currentMembers first.
        initializeColumnMappings(); 
        for (IMember measure : measures) {
            String column = (String) measure.getProperty("expression");
            if (column != null) {
                // The expression property holds a column index as a decimal string, for example
                // "3" maps the measure to column 3. A non-numeric string throws
                // NumberFormatException.
                measureToColumn.put(measure, Integer.parseInt(column));
                hasCells = true;
            }
            if (measure.getProperty(ROLLUPSCOPE) != null) {
                hasRollUp = true;
                hasCells = true;
            }
        }
        scopeMembers = new IMember[currentMembers.length];
        // With storage type 1, tuples are kept in a list during the first pass. Values are kept
        // alongside them only when there are no roll-ups, since with roll-ups every cell is
        // written in the second pass.
        if (parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE && hasCells) {
            allTuples = new ArrayList<Tuple>();
            if (!hasRollUp) {
                allValues = new ArrayList<List<Value>>();
            }
        }
        //Collect the levels that need to be considered as dummy roll ups.
        initializeLevelsForDummyRollups(xmdxLocal);
    }

    /**
     * Maps each level from the lowest level up to the root, and each of their member properties,
     * to its result column. A level without an expression is left out of the map, but a property
     * without one makes parseInt throw.
     */
    private void initializeColumnMappings()
    {
        for (int i = 0; i < lowestLevelInDimension.size(); i++) {
            if (i != parentCube.getMeasureDimensionIndex()) { //skip the measure dimension
                Level aLevel = lowestLevelInDimension.get(i);
                Level currentLevel = aLevel;
                while (true) {
                    String columnStr = (String) currentLevel.getProperty("expression");
                    if (columnStr != null) {
                        columnMap.put(currentLevel, Integer.parseInt(columnStr));
                    }
                    List<IProperty> memberProperties = currentLevel.getMemberProperties();
                    for (IProperty property : memberProperties) {
                        columnStr = (String) property.getProperty("expression");
                        columnMap.put(property, Integer.parseInt(columnStr));
                    }
                    currentLevel = (Level) currentLevel.getPreviousLevel();
                    if (currentLevel == null) {
                        break;
                    }
                }
            }
        }
    }

     /**
      * The root member is marked as having all its children, so the members added under it by the
      * rows are treated as the complete set.
      */
     private void initializeRootMembers()
     {
        for (int i = 0; i < lowestLevelInDimension.size(); i++) {
            if (i != parentCube.getMeasureDimensionIndex()) {
                Level lowestLevel = lowestLevelInDimension.get(i);

                Level rootLevel;
                if (lowestLevel.getIndex() == 0) {
                    rootLevel = lowestLevel;
                } else {
                    rootLevel = (Level) lowestLevel.getHierarchy().getLevel(0);
                }
                DMRMember rootMember = (DMRMember) rootLevel.getMember(0);
                rootMember.setGotAllChildren();
                currentMembers[i] = rootMember;
            }
        }
    }
     
    /**
     * Collects, for each non-empty edge that projects two or more hierarchies, the intermediate
     * levels of the last hierarchy. Both the top level and the lowest level are left out.
     */
    private void initializeLevelsForDummyRollups(XMdxLocal xmdxLocal)
    {
        if (parentCube == null) {
            return;
        }
        if (xmdxLocal == null) {
            return;
        }
        MDXQuery mq = xmdxLocal.getMDXQuery();
        if (mq == null) {
            return;
        }
        // 1006 selects the edge nodes of the query
        IXQEQueryNode[] edges = mq.getChildrenOfType(OLAPNodeTypeEnum.MDX_EDGE);
        for (IXQEQueryNode e : edges) {
            MDXEdge mdxEdge = (MDXEdge) e;
            if (mdxEdge.getMDXNonEmptyProperty()) {
                //Only consider the non-empty edges
                MDXHierInfo hier = mdxEdge.getHierarchyInfo();
                List<IHierarchy> projHiers = hier.getProjectedHierarchies();
                if (projHiers.size() >= 2) { //only consider "set of tuples"
                    IHierarchy lastHier = projHiers.get(projHiers.size() - 1);
                    if (lastHier.getDimension().isMeasuresDimension() == false) {
                        List<ILevel> levels = lastHier.getLevels();
                        // A hierarchy with only two levels has no intermediate level, since the
                        // first and last levels are excluded.
                        if (levels.size() > 2) { //The Hierarchy has the "All" level, which cannot be a level for DummyRollup
                            //Consider all intermediate levels for DummyRollup.
                            if (dummyRollUps == null) {
                                dummyRollUps = new HashMap<IHierarchy, List<ILevel>>();
                            }
                            List<ILevel> levelList = dummyRollUps.get(lastHier);
                            if (levelList == null) {
                                levelList = new ArrayList<ILevel>();
                                dummyRollUps.put(lastHier, levelList);
                            }
                            //Add all intermediate levels to this HashMap.
                            for (int i = 1; i < levels.size() - 1; i++) {
                                levelList.add(levels.get(i));
                            }
                        }
                    }
                }
            }
        }
        if (dummyRollUps != null) {
            tempHierSet = new HashMap<IHierarchy, Integer>();
            tempBaseLevels = new ArrayList<ILevel>();
            tempCurrentLevels = new ArrayList<ILevel>();
            tempRollUpLevels = new ArrayList<ILevel>();
        }
    }

    @Override
    public boolean reRun()
    {
        currentRowNum = 0; //reset the current row number
        if (countOfRun == 1) { //The first run will populate the DMRkeyMembers and the allCells (if appropriate).
            int i = 0;
            for (i = 0; i < lowestLevelInDimension.size(); i++) { //iterate through the dimension
                if (i != parentCube.getMeasureDimensionIndex()) { // if it is not the measure dimension
                    Level level = lowestLevelInDimension.get(i);
                    Level currentLevel = (Level) level.getHierarchy().getLevel(0);
                    Level rootLevel = currentLevel;
                    int nLevels = 0;
                    while (currentLevel != null) { //iterate through all levels of dim i
                        // All members have now been read from the rows, so every level is marked
                        // complete.
                        currentLevel.setGotAllMembers(); //set gotAllMembers so freejmdx won't fetch again.
                        currentLevel = (DMRLevel) currentLevel.getNextLevel();
                        nLevels++;
                    }
                    // A hierarchy with only a root level and one lower level needs no reordering.
                    if (nLevels > 2) { // more then "all" level and lowestLevelInDimension
                        DMRLevelMemberLoader.sortMembersInHierarchyOrder(rootLevel, null);
                    }
                } //end if not measure dimension
            } //end for each dimension

            if (parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE) { // private column storage
                //Now we know every possible y axis point, build the list of from columns.
                parentCube.buildDimensionMemberSize();
                //If there is no roll up aggregates, can populate the allCells now; otherwise need 
                // to get all the members sorted before populating the cell map.
                if (!hasRollUp) {// No roll up aggregates
                    //create the allCells and place them into the map for use later when fetching cells.
                    buildInMemoryCellMap();
                    // fixStorage is called only once the cells are in place: here at the end of
                    // the first pass, or at the end of the second pass when there are roll-ups.
                    parentCube.fixStorage();
                    return false;
                } else {
                    // build the sortedMembers now before getting all the aggregates.
                    parentCube.createSortedMembers();
                    countOfRun += 1;
                    return true;
                }
            } else {
                return false;
            }
        } else { //The second run only deals with calcuating the pseudo rollups.
            parentCube.fixStorage();
            // allTuples is cleared only here, after the second pass, because secondRun reads it by
            // row number.
            allTuples.clear();
            return false;
        }
    }

    @Override
    public boolean needReIterateRows() 
    {
        if (parentCube.getStorageType() != RelationalCrosstabCube.INMEMORY_STORAGE) {
            return false; // only for in memory
        } else {
            //should only need to iterate through a 2nd time if there are aggregates
            return hasRollUp;
        }
    }


    /**
     * Pairs allTuples with allValues by index. The j-th value belongs to the j-th measure that has
     * a column, because loadCellValuesToMemory adds exactly one entry, possibly null, for each
     * such measure in the same order.
     */
    protected void buildInMemoryCellMap()
    {
        if (!hasCells) {
            return;
        }
        //retrieve the list of measures that have columns mapped to them
        List<IMember> requiredMeasures = new ArrayList<IMember>();
        for (IMember measure : measures) {
            if (measureToColumn.containsKey(measure)) {
                requiredMeasures.add(measure);
            }
        }

        //important piece of data structure logic: iterating through the tuples and values
        // in parallel. The indexes have to match up. It works because only the non roll-up
        // measures end up in the "values" list.
        for (int i = 0; i < allTuples.size(); i++) {
            Tuple tuple = allTuples.get(i);
            List<Value> values = allValues.get(i);
            //Setup the Tuple
            for (int j = 0; j < requiredMeasures.size(); j++) {
                //Only fill in the allCells for the valid measures (ie non roll-up)
                Value v = values.get(j);
                if (v != null) {
                    //populate the members into the cellMap
                    IMember[] members = tuple.getMembers();
                    // This writes into the tuple's own member array, so each measure overwrites
                    // the measure position before the cell is added.
                    members[parentCube.getMeasureDimensionIndex()] = requiredMeasures.get(j);
                    parentCube.addValueToCellMap(members, v, false);
                }
            }
        }
        //clear the arrays since they have been processed
        allTuples.clear();
        allValues.clear();
    }

    @Override
    public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs)
    {
        if (countOfRun == 1) {
            firstRun(row, columns, formatIDs);
        } else {
            secondRun(row, columns, formatIDs);
        }
        // Counted for every row, and used by secondRun to find the tuple stored for the same row
        // in the first pass.
        currentRowNum += 1;
    }

    /**
     * Finds or creates the member path for each dimension from this row's key columns, then
     * records the cells. In the second pass the rows must arrive in the same order as in the
     * first.
     */
    protected void firstRun(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs)
    {
        Value v = null;

        for (int i = 0; i < lowestLevelInDimension.size(); i++) {
            if (i != parentCube.getMeasureDimensionIndex()) { //skip the measure dimension
                Level aLevel = lowestLevelInDimension.get(i);
                Integer columnNum = columnMap.get(aLevel);
                if (columnNum != null) {
                    IHierarchy hierarchy = aLevel.getHierarchy();
                    List<ILevel> allLevels = hierarchy.getLevels();
                    IMember parentMember = null;

                    for (ILevel level : allLevels) {
                        // The first level is the root and has no column. Its single member is the
                        // parent of the member for the next level.
                        if (parentMember == null) {
                            parentMember = ((Level) level).getMember(0);
                        } else {
                            // Every level below the root must have a mapped column. A missing one
                            // returns null here and fails when it is unboxed.
                            columnNum = columnMap.get(level);
                            v = (Value) row.getColumn(columnNum);
                            v.setFormatId(formatIDs[columnNum]);
                            parentMember = addNewMember(v, (Level) level, parentMember);
                            List<IProperty> memberProperties = level.getMemberProperties();
                            for (IProperty property : memberProperties) {
                                columnNum = columnMap.get(property);
                                v = (Value) row.getColumn(columnNum);
                                v.setFormatId(formatIDs[columnNum]);
                                
                                ((DMRMember) parentMember).setProperty(property.getUniqueName(), v.copy());
                                IDataType propDT = property.getDataType();
                                // A property with no data type takes it from the first value that
                                // has one.
                                if (propDT == null && v.getDataType() != null) {
                                    ((DMRProperty) property).setDataType(v.getDataType());
                                }
                            }
                        }
                    }
                    currentMembers[i] = parentMember;
                } //end if
            } //end if not measure dimension
        } //end for each dimension

        List<Value> measureValues = null;

        //If there are rollups, we need to get all the members before we can populate the allCells.
        //We only need to collect to column cell values if there are no rollups or if we are using our standard Storage method(HashMap).
        if (parentCube.getStorageType() != RelationalCrosstabCube.INMEMORY_STORAGE || !hasRollUp) {
            measureValues = loadCellValuesToMemory(row, columns, formatIDs);
        }

        //with the private columnar storage, keep the tuples (and the values when there are no roll ups) from the first runthrough.
        if (parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE && hasCells) { //Has cells
            if (!hasRollUp) { //No roll up aggregates.
                allValues.add(measureValues);
            }
            IMember[] newMembers = new IMember[currentMembers.length];
            System.arraycopy(currentMembers, 0, newMembers, 0, currentMembers.length);
            // The measure position stays empty in the stored tuple and is filled for each measure
            // when the cells are built.
            newMembers[parentCube.getMeasureDimensionIndex()] = null;
            
            allTuples.add(new Tuple(newMembers, false));
            
        } //end if has cells
    }

    /**
     * loads the cell values of a row into the allCells HashMap.
     * @param row
     * @param columns
     * @param formatIDs
     * @return the list of values (only filled for the private columnar storage without roll ups)
     */
    protected List<Value> loadCellValuesToMemory(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs)
    {
        List<Value> measureValuesRtn = null;
        Value v = null;

        if ((parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE) && !hasRollUp) {
            measureValuesRtn = new ArrayList<Value>();
        }
        for (IMember measure : measures) {

            if (measureToColumn.containsKey(measure)) {
                int measureColumn = measureToColumn.get(measure).intValue();
                v = (Value) row.getColumn(measureColumn);
                // A missing or null value is skipped unless its format defines how missing values
                // are shown, in which case the null is still stored so it can be formatted.
                if (v == null || v.isNull()) {
                    boolean hasNullFormatting = hasNullFormatting(formatIDs, measureColumn);
                    if (v == null || !hasNullFormatting) {
                        if ((parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE ) && !hasRollUp) {
                            // A placeholder null keeps this list aligned with the measures that
                            // have columns.
                            measureValuesRtn.add(null);
                        }
                        //do nothing for null values.
                        continue;
                    }
                }

                v.setFormatId(formatIDs[measureColumn]);
                currentMembers[parentCube.getMeasureDimensionIndex()] = measure;

                if (parentCube.getStorageType() == RelationalCrosstabCube.DIRECT_STORAGE) {
                    //Set the member[dimension].
                    IMember[] newMembers = new IMember[currentMembers.length];
                    System.arraycopy(currentMembers, 0, newMembers, 0, currentMembers.length);
                    Value newValue = (Value) v.copy();
                    //Create a TupleValue and then a value cell
                    parentCube.getAllCells().add(new TupleValue(new Tuple(newMembers), new Cell(newValue)));
                } else if (parentCube.getStorageType() == RelationalCrosstabCube.INMEMORY_STORAGE && !hasRollUp) {
                    //maintain the values
                    measureValuesRtn.add((Value) v.copy());
                }
            } else {
                // A measure without a value column is still set as the current measure.
                currentMembers[parentCube.getMeasureDimensionIndex()] = measure;
            }

        }
        return measureValuesRtn;
    }

    private boolean hasNullFormatting(FormatId[] formatIDs, int measureColumn)
    {
        boolean hasNullFormatting = false;
        FormatId formatId = formatIDs[measureColumn];
        FormatService formatService = FormatService.getInstance();
        String format = formatService.retrieveFormatString(formatId);
        if (format != null) {
            // Looks only for the "whenMissing" text in the format string.
            if (format.contains("whenMissing")) {
                hasNullFormatting = true;
            }
        }
        return hasNullFormatting;
    }

    /**
     * Second pass, used only with storage type 1 and roll-ups. It writes the real cells, then the
     * roll-up aggregates whose scope tuple does not already hold a value.
     */
    protected void secondRun(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs)
    {
        Value v = null;
        
        for (IMember measure : measures) {
            //The allTuples was stored during the first iteration so they should be ordered the same.
            Tuple tuple = allTuples.get(currentRowNum);
            IMember[] members = null;

            //Get the id column for this Measure
            
            if (measureToColumn.containsKey(measure)) {
                int measureColumn = measureToColumn.get(measure).intValue();
                v = (Value) row.getColumn(measureColumn);
                if (v == null || v.isNull()) {
                    boolean hasNullFormatting = hasNullFormatting(formatIDs, measureColumn);
                    if (v == null || !hasNullFormatting) {
                        continue;
                    }
                }
                v.setFormatId(formatIDs[measureColumn]);
                
                Value newValue = (Value) v.copy();
                members = tuple.getMembers();
                //Set the member[dimension].
                members[parentCube.getMeasureDimensionIndex()] = measure;
                //populate the members into the cellMap
                parentCube.addValueToCellMap(members, newValue, false);
            }

            //check to see if this measure requires pseudo roll up aggregate calculations
                HashMap<ArrayList<ILevel>, String> rollUp = (HashMap<ArrayList<ILevel>, String>) measure.getProperty(ROLLUPSCOPE);
                if (rollUp == null) {
                    continue;
                }
                //we know that there are pseudo roll up aggregates for this measure, so we 
                // need to do a "pseudo aggregation"
                
                //first get the current set of members from the tuple
                members = tuple.getMembers();
                // Copies the stored tuple back into currentMembers, because getRollUpTuple works
                // from currentMembers.
                System.arraycopy(members, 0, currentMembers, 0, members.length);
                currentMembers[parentCube.getMeasureDimensionIndex()] = measure;
                
                //deal with the rollup case
                for (Map.Entry<ArrayList<ILevel>, String> entry : rollUp.entrySet()) {
                    //Get the column value and check to see if it is null.
                    int colPos = Integer.parseInt(entry.getValue());
                    v = (Value) row.getColumn(colPos);
                    if (v == null || v.isNull()) {
                        boolean hasNullFormatting = hasNullFormatting(formatIDs, colPos);
                        if (v == null || !hasNullFormatting) {
                            continue;
                        }
                    }
                    
                    Tuple tp = getRollUpTuple(entry.getKey());
                    if (tp != null) {
                        // A cell that already exists is not overwritten, so the first value
                        // written for a tuple is kept.
                        if (!parentCube.tupleExist(tp.getMembers())) {
                            //the tuple does not exist.
                            
                            v.setFormatId(formatIDs[colPos]);
                            Value newValue = (Value) v.copy();
                            IMember[] membersInScope = tp.getMembers();
                            parentCube.addValueToCellMap(membersInScope, newValue, true);
                        }
                    }
                }
                
                // Adds marker cells with value one for intermediate levels above each scope level,
                // so those ancestor tuples are not treated as empty.
                if (dummyRollUps != null) {
                    for (Map.Entry<ArrayList<ILevel>, String> entry : rollUp.entrySet()) {
                        //Get the column value and check to see if it is null.
                        int colPos = Integer.parseInt(entry.getValue());
                        v = (Value) row.getColumn(colPos);
                        if (v == null || v.isNull()) {
                            continue;//We will not consider the case of "missing" attribute with mesaure value(with formatting)
                        }
                        doDummyRollUps(entry.getKey());
                    }
                }
        } //end for each measure

    }

    /**
     * For each hierarchy in the scope that has dummy roll-up levels, each of those levels above
     * the scope's level is put in its position in turn, and a cell is added for each resulting
     * tuple that does not already exist.
     */
    private void doDummyRollUps(ArrayList<ILevel> scope)
    {
        tempHierSet.clear();
        for (int i = 0; i < scope.size(); i++) {
            ILevel level = scope.get(i);
            IHierarchy h = level.getHierarchy();
            if (dummyRollUps.containsKey(h)) {//Found a match
                tempHierSet.put(h, i);
            }
        }
        if (tempHierSet.isEmpty()) {
            return;
        }

        tempBaseLevels.clear(); //Basic Levels
        tempBaseLevels.addAll(scope);

        //Found a usable hierarchy, Let us process all the rollups. 
        for (Map.Entry<IHierarchy, Integer> entry : tempHierSet.entrySet()) {
            int pos = entry.getValue();
            tempCurrentLevels.clear(); //Current Levels
            tempCurrentLevels.addAll(tempBaseLevels);
            tempRollUpLevels.clear(); //Temp Rollup levels
            List<ILevel> rollUpList = dummyRollUps.get(entry.getKey());
            for (ILevel rollLevel : rollUpList) {
                // Only levels above the scope level are used. For example, if the scope is at
                // Month (index 3), Year (1) and Quarter (2) qualify.
                if (rollLevel.getIndex() < scope.get(pos).getIndex()) { 
                    tempRollUpLevels.add(rollLevel);
                }
            }
            for (ILevel rollLvl : tempRollUpLevels) {
                tempCurrentLevels.set(pos, rollLvl);//Replace the current level with this rollup level
                Tuple tp = getRollUpTuple(tempCurrentLevels);
                if (tp != null) {
                    if (!parentCube.tupleExist(tp.getMembers())) {
                        IMember[] membersInScope = tp.getMembers();
                        parentCube.addValueToCellMap(membersInScope, IntegerValue.ONE, true);
                    }
                } 
            } //end of each rollup level
        } // end of each hierarchy
    }
    
    /**
     * Returns the tuple that should be updated for the given scope.
     */
    protected Tuple getRollUpTuple(ArrayList<ILevel> scope)
    {
        // scopeMembers is a single shared array, and each call refills all of it.
        for (int i = 0; i < currentMembers.length; i++) { //iterate through the members

            if (i == parentCube.getMeasureDimensionIndex()) {
                //The roll up scope will not contain a measure so move on. 
                // The first current measure will be set for the tuple, the the measure will be updated for each aggregate.
                scopeMembers[i] = currentMembers[i];
                continue;
            }
            IMember scopeMemebr = null;
            IMember currentMember = null;

            //Find the correct level from the scope that corresponds to this dimension position
            ILevel scopeLevel = getScopeLevel(scope, currentMembers[i].getLevel().getHierarchy());
            if (scopeLevel == null) {
                currentMember = currentMembers[i];
                while (true) {
                    //Navigate up the tree to find the root
                    if (currentMember.getParent() == null) {
                        break;
                    }
                    currentMember = currentMember.getParent();
                }
                scopeMemebr = currentMember;
            } else {
                //curentMember is on this level.
                currentMember = currentMembers[i];
                while (!currentMember.getLevel().equals(scopeLevel)) { //find the ancestor on this level
                    currentMember = currentMember.getParent();
                    if (currentMember == null) { //Cannot find an ancestor on that level. This member is outside of the scope. Leave this Rollup.
                        return null;
                    }
                }
                scopeMemebr = currentMember;
            } //end of else
            //Set the scope member in the corresponding Dimension position
            scopeMembers[i] = scopeMemebr;
        } //end of for
        //Create the tuple with the scope members
        return new Tuple(scopeMembers);
    }

    /**
     * Returns the level from a list of levels that corresponds to the current hierarchy.
     * @param scope The list of levels to look in. Looking for a level that is part of the provided scope.
     * @param hier The current hierarchy used for determining the corresponding level.
     * @return An ILevel object that is part of the scope list. Null if the scope list does not contain an
     * object on the current hierarchy.
     */
    protected ILevel getScopeLevel(ArrayList<ILevel> scope, IHierarchy hier)
    {
        for (ILevel level : scope) {
            if (level.getHierarchy().equals(hier)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Returns the existing child with this business key under the parent, or creates one. Key text
     * comes from the value without its format, and a null key becomes the empty text.
     */
    private DMRMember addNewMember(Value v, Level level, IMember parentMember)
    {
        Value keyValueCopy = (Value) v.copy();
        keyValueCopy.setFormatId(FormatId.INVALID_FORMAT_FID);

        String businessKeyText = keyValueCopy.getV5formattedString();
        if (keyValueCopy.isNull()) {
            businessKeyText = "";
        }

        DMRMember member = (DMRMember) parentMember.getChildMember(businessKeyText);

        if (member != null) {
            return member;
        } //already in map

        Value captionValue = (Value) v.copy();

        ILevel cachedLevel = null;
        ArrayList<Value> key = null;
        //use a different DMR member constructor if this is a cacheddmrMember
        if (cahcedDMRMembers != null) {
            cachedLevel = (ILevel) parentCube.getWrapped(level);
            if (cachedLevel != null && cahcedDMRMembers.containsKey(cachedLevel)) { // there is a hashmap for this level
                key = new ArrayList<Value>();
                key.add(keyValueCopy);
                getKeyValues(key, parentMember);
                
                HashMap<ArrayList<Value>, DMRMember> memberMap = cahcedDMRMembers.get(cachedLevel);
                if (memberMap.containsKey(key)) { //there is an existing member that was previously created
                    DMRMember existM = memberMap.get(key);
                    // Rebuilds the member from the cached name, caption and key, so members
                    // created in earlier runs keep the same identity.
                    member = new DMRMember(existM.getName(), existM.getCaption(), existM.getCaptionValue(), existM.getBusinessKeyValue(), level);
                }

            }
        }
        //create a new member if there is no cached member
        if (member == null) {
            member = new DMRMember(captionValue, keyValueCopy, level);
            //this is a new dmrMember that needs to be cached.
            if (cachedLevel != null) {
                //check to see if the hashmap exists fot this key
                if (key == null) {
                    key = new ArrayList<Value>();
                    key.add(keyValueCopy);
                    getKeyValues(key, parentMember);
                }
                HashMap<ArrayList<Value>, DMRMember> memberMap = null;
                if (cahcedDMRMembers.containsKey(cachedLevel)) {
                    memberMap = cahcedDMRMembers.get(cachedLevel);
                } else {
                    memberMap = new HashMap<ArrayList<Value>, DMRMember>();
                    cahcedDMRMembers.put(cachedLevel, memberMap);
                }
                //if it does not exist, then put it in.
                memberMap.put(key, member);

            }//caching memberKeys

        }//NOT Cached Members.

        // Members built from rows are complete, so no child fetch is ever attempted.
        member.setGotAllChildren();

        ((DMRMember) parentMember).addMemberToChildrenOrderedMap(member);

        member.setParentMember(parentMember);
        level.addMember(member);

        return member;
    }

    /**
     * Appends the business keys of the ancestors from the parent upward, leaving out the root. For
     * example, a Month key under Quarter and Year gives [month, quarter, year].
     */
    private void getKeyValues(ArrayList keyValues, IMember parentMember)
    {
        DMRMember m = (DMRMember) parentMember;
        int pos = 1;
        while (m.getParent() != null) {
            keyValues.add(m.getBusinessKeyValue());
            m = (DMRMember) m.getParent();
        }
    }

    
}
