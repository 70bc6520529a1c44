package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.AttributeJoin;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeFacts;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.CubeSlice;
import com.ibm.cubeservices.metadata.api.DataType;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.DimensionInfo;
import com.ibm.cubeservices.metadata.api.Facts;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Join;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.metadata.api.MetadataMessage;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.cubeservices.metadata.api.UniqueVector;
import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.util.ArrayList;

/**
 * This class takes a CubeModel and modifies it using the rewrite() method.
 *
 */
public class AdvisorModel
{
    //iVars
    private CubeModel mCubeModel;
    private DWELogger mLogger;
    private ArrayList<Hierarchy> mDistinctHiers;

    //Counter used to keep generated names unique
    static int nameID = 100;

    /**
     * @param CubeModel pCubeModel
     * @param DWELogger pLogger
     */
    public AdvisorModel (CubeModel pCubeModel, DWELogger pLogger)
    {
        // Both arguments are required because every pass reads the model and writes to the log.
        if(pCubeModel == null)
            throw new IllegalArgumentException("CubeModel is null.");
        if(pLogger == null)
            throw new IllegalArgumentException("Logger is null.");
        mCubeModel = pCubeModel;
        mLogger = pLogger;
        mDistinctHiers = new ArrayList<Hierarchy>();  
    }

    public ArrayList<Hierarchy> getDistinctHiers()
    {
        // The live list is returned, not a copy, and it is filled only during
        // rewriteCountDistinctMeasures.
        return mDistinctHiers;
    }
    
    /**
     * Main access method for the AdvisorModel that modifies the CubeModel
     * <p>
     * @throws Exception
     */
    public void rewrite () throws Exception
    {
        mLogger.logDebug("AdvisorModel.rewrite - entry");
        // The order of these passes matters. The COUNT_BIG measure is added first, so the blank
        // cube built in the degenerate pass also receives it, and the distinct pass still sees the
        // old templates of measures that the asymmetric pass later reads.
        rewriteCountBigMeasure();
        rewriteAvgMeasures(); 
        degenerateRewrite();
        rewriteCountDistinctMeasures();
        rewriteAsymmetricMeasures();
        mLogger.logDebug("AdvisorModel.rewrite - exit");
    }

    /**
     * Determines if the join in question is an ideal join, i.e. an inner join that is not n:m and whose
     * join attributes are not nullable. This does not mean that it has the constraints and indexes suggested.
     * <p>
     * @param pJoin
     * @return boolean Join is Ideal
     */
    private boolean isJoinIdeal(Join pJoin) 
    {      
        // A join is ideal only if it is an inner join, is not "n:m", and no attribute on either
        // side of any attribute pair is nullable.
        if ( ! pJoin.getJoinType().equals("inner") )
            return false;
        if ( pJoin.getCardinality().equals("n:m") ) 
            return false;
        for ( int ajIdx = 0; ajIdx<pJoin.getAttributeJoinCol().size(); ajIdx ++ ) 
        {
            AttributeJoin aAJ = (AttributeJoin)pJoin.getAttributeJoinCol().get(ajIdx);
            Attribute leftAttr = aAJ.getLeftJoinAttribute();
            if(leftAttr.getDataType().getNullIndicator())
                return false;
            Attribute rightAttr = aAJ.getRightJoinAttribute();
            if(rightAttr.getDataType().getNullIndicator())
                return false;
        }     
        return true;
    }

    /**
     * Removes the level at the given index from every cube slice of the cube
     * <p>
     * @param Cube pCube
     * @param int pIndex
     */
    private void removeLevelFromCubeSlice(Cube pCube, int pIndex)
    {
        for (int sliceIdx = 0; sliceIdx < pCube.getCubeSliceCol().size(); sliceIdx++) 
        {    
            CubeSlice aSlice = (CubeSlice)pCube.getCubeSliceCol().get(sliceIdx);
            // Every slice is expected to have a level at pIndex.
            Level tempLevel = (Level)aSlice.getLevelCol().get(pIndex);
            aSlice.removeLevel(tempLevel);
        }
    }


    /**
     * Advisor rewrite #1.
     * <p>
     * This method will determine if any non ideal joins are present between the fact
     * table and the dimension tables, or between the tables of a dimension, and if it detects one will
     * rewrite the dimension as a degenerate dimension. If the model has no cubes, every joined dimension
     * is rewritten as degenerate and placed in a newly created cube.
     * @throws MetadataException
     */
    void degenerateRewrite() throws MetadataException
    {

        MetadataMessage message = new MetadataMessage();
        Cube blankCube = null;
        int numDI = mCubeModel.getDimensionInfoCol().size();
        for (int diIdx = 0; diIdx < numDI; diIdx++) 
        {
            DimensionInfo currDI = (DimensionInfo)mCubeModel.getDimensionInfoCol().get(diIdx);
            Dimension currDim = currDI.getDimension();
            Join currJoin = currDI.getFactsToDimJoin();
            boolean foundNIDDJoin = false;
            boolean removedHierFromCube = false;
            //Only look for non ideal joins, or rewrite every dim if the model has no cubes
            if (currJoin != null) {
                // When the model has cubes, a dimension is rewritten only if its facts join or one
                // of its own internal joins is not ideal; with no cubes every dimension that has a
                // facts join is rewritten.
                if ( mCubeModel.getCubeCol().size() > 0 ) 
                {
                    if ( isJoinIdeal(currJoin) ) {   
                        for (int ddIdx = 0; ddIdx < currDim.getJoinCol().size(); ddIdx++) 
                        { 
                            Join ddJoin = (Join)currDim.getJoinCol().get(ddIdx);
                            if ( ! isJoinIdeal(ddJoin) ) {
                                foundNIDDJoin = true;
                                mLogger.logDebug("AdvisorModel.rewrite - Non ideal Dim-Dim join found in dim:"+currDim.getName()+". Rewriting to be degenerate");
                                break;
                            }
                        }
                        //If all dim joins are ideal, leave this dim as it is
                        if ( foundNIDDJoin == false )
                            continue;
                    }
                    else {
                        mLogger.logDebug("AdvisorModel.rewrite - Non ideal Fact-Dim join found in dim:"+currDim.getName()+". Rewriting to be degenerate");
                    }
                }
                else {
                    //With no cubes, make a degen dim and put the degen dims in a cube of their own
                    if (blankCube == null) 
                    //only make the cube once
                    blankCube = new Cube(mCubeModel.getSchema(), "IBM_CUBE");
                    mLogger.logDebug("AdvisorModel.rewrite - CubeModel has 0 Cubes. Rewriting dim:"+currDim.getName()+" to be degenerate.");
                }
                //Look for a conflict in names
                String newDimName = currDim.getName();
                // Suffixes are taken from the shared counter until the qualified name
                // "schema.name" is free, for example SALES, then SALES_100, then SALES_101.
                while (mCubeModel.getDimension(currDim.getSchema()+"."+newDimName) != null)
                {
                    // The suffix always goes on the original name, not on the last candidate, so
                    // the names do not pile up suffixes.
                    newDimName = currDim.getName()+"_"+ (nameID++);
                }
                //Make a named new private dim and a default hier and 1 level
                Dimension newDim = new Dimension(currDim.getSchema(), newDimName);
                Level newLevel = new Level(currDim.getSchema(), "IBM_LEVEL_"+(nameID++)+" ("+newDim.getName()+")");
                Hierarchy newHier = new Hierarchy(currDim.getSchema(), "IBM_HIER_"+(nameID++)+" ("+newDim.getName()+")");

                //Add the fact side attributes of the join to the new Level
                if (currJoin.getCategory().compareTo("f:d") == 0 ) 
                {
                    //for a facts to dim join, the fact side attributes are the left join attributes
                    for (int joinIndex = 0; joinIndex < currJoin.getAttributeJoinCol().size(); joinIndex++)
                    {
                        AttributeJoin tempAJ = (AttributeJoin)currJoin.getAttributeJoinCol().get(joinIndex);
                        newLevel.addLevelKey(tempAJ.getLeftJoinAttribute(), message);
                        newDim.addAttribute(tempAJ.getLeftJoinAttribute(), message);
                    }
                }
                else if (currJoin.getCategory().compareTo("d:f") == 0 ) 
                {
                    //for a dim to facts join, the fact side attributes are the right join attributes
                    for (int joinIndex = 0; joinIndex < currJoin.getAttributeJoinCol().size(); joinIndex++)
                    {
                        AttributeJoin tempAJ = (AttributeJoin)currJoin.getAttributeJoinCol().get(joinIndex);
                        newLevel.addLevelKey(tempAJ.getRightJoinAttribute(), message);
                        newDim.addAttribute(tempAJ.getRightJoinAttribute(), message);
                    }
                }
                //Set parents, link the new dim to the dimension info and drop its facts to dim join
                newHier.addLevel(newLevel,message);
                newDim.addLevel(newLevel,message);
                newDim.addHierarchy(newHier,message);
                newLevel.setParent(newDim);
                newHier.setParent(newDim);
                newDim.setParent(mCubeModel);
                newDim.setCategory("private");
                currDI.setDimension(newDim);
                // The dimension info now points at the new dimension and loses its facts join, so
                // a later lookup of a facts join for this dimension finds none.
                currDI.setFactsToDimJoin(null);
                //Add the new dimension to the model, replacing the old one if the model owns it
                if ( mCubeModel.equals(currDim.getParent()) )
                {     
                    mCubeModel.removeDimension(currDim,message);
                    mCubeModel.addDimension(newDim, message);
                } 
                else 
                {
                    mCubeModel.addDimension(newDim, message);
                }
                //In the 0 cube case, add the new hier to the blank cube
                if (mCubeModel.getCubeCol().size() == 0)
                {
                    blankCube.addHierarchy(newHier, message);
                }
                //Replace the old dim's hiers with the new hier in each cube, and add its level to the cube slices
                for (int cubeIndex = 0; cubeIndex < mCubeModel.getCubeCol().size(); cubeIndex++) {
                    Cube myCube = (Cube)mCubeModel.getCubeCol().get(cubeIndex);

                    //Only cubes that used the old dim get the new hier.
                    //Private dims have 1 hier and the hier has 1 level (see above)
                    int numHier = myCube.getHierarchyCol().size();
                    removedHierFromCube = false;
                    for (int hierIndex = 0; hierIndex < numHier; hierIndex++) 
                    {
                        Hierarchy tempHier = (Hierarchy)myCube.getHierarchyCol().get(hierIndex);
                        if (tempHier.getParent().equals(currDim))
                        {
                            myCube.removeHierarchy(tempHier);
                            //remove the matching levels from the cube slices in that cube as well
                            removeLevelFromCubeSlice(myCube, hierIndex);
                            //Adjust counters
                            numHier--;
                            // The hierarchy was removed from the list being walked, so the index
                            // steps back and the bound shrinks; without this the element that
                            // moved into this slot would be skipped.
                            hierIndex--;
                            removedHierFromCube = true;
                        }
                    }
                    if (removedHierFromCube)
                    {
                        // The new hierarchy is added only once per cube, even when several
                        // hierarchies of the old dimension were removed from it.
                        myCube.addHierarchy(newHier,message);
                        //Add the level to each cubeSlice of this cube. Private dims have 1 hier and the hier has 1 level 
                        for (int sliceIdx = 0; sliceIdx < myCube.getCubeSliceCol().size(); sliceIdx++)
                        {
                            CubeSlice mySlice = (CubeSlice)myCube.getCubeSliceCol().get(sliceIdx);
                            // The new hierarchy was appended last, so its single level is appended
                            // last to every slice, keeping the positions of slice levels and cube
                            // hierarchies matched.
                            mySlice.addLevel(newLevel);
                        }
                    }
                } //end for each cube...
                //iterate over all the measures in the cubemodel and replace the original dimension with the new dimension in the measures aggregations
                //If the measure doesn't have the original dimension in the aggregation we do nothing (common case)
                Facts tempFacts = mCubeModel.getFacts();
                for (int measIdx = 0; measIdx < tempFacts.getMeasureCol().size(); measIdx++)
                {
                    Measure tempMeasure = (Measure)tempFacts.getMeasureCol().get(measIdx); 
                    for (int aggIdx = 0; aggIdx < tempMeasure.getAggregationCol().size(); aggIdx++)
                    {
                        Aggregation tempAgg = (Aggregation)tempMeasure.getAggregationCol().get(aggIdx);
                        if ( tempAgg.getDimensionCol().indexOf(currDim) != -1) 
                        {   
                            // The position is taken before the old dimension is removed, so the
                            // new dimension goes back in at the same place and the order of the
                            // aggregation dimensions is kept.
                            int dimRefIdx = tempAgg.getDimensionCol().indexOf(currDim);
                            //Lets add in the now degen dim at the same point where the normal dim was.
                            tempAgg.removeDimension(currDim);
                            tempAgg.getDimensionCol().add(dimRefIdx, newDim);
                        }   
                    }
                }
            } //end if currJoin is not null
        } //end for all dims
        //Finish the blank cube if one had to be made
        if ( blankCube != null ) {
            //Link up the blank cubeFacts
            CubeFacts blankCF = new CubeFacts(blankCube.getSchema(), "FACTS ("+blankCube.getName()+")");
            //The blank cube facts get the same measures as the CubeModel facts
            blankCF.getMeasureCol().addAll(mCubeModel.getFacts().getMeasureCol());
            blankCube.setCubeFacts(blankCF);
            blankCF.setParent(blankCube);
            //Finally link the cube to the model
            mCubeModel.addCube(blankCube, message);
            blankCube.setParent(mCubeModel);
        }
    }

    /**
     * Determines if the CubeModel has a measure using the 'COUNT_BIG' function with the '*' expression
     * <p>
     * @return boolean
     */
    private boolean hasCountBigMeasure()
    {
        Facts facts = mCubeModel.getFacts();
        UniqueVector measureCol = facts.getMeasureCol();
        for (int i=0; i<measureCol.size(); i++)
        {
            Measure aMeasure = (Measure)measureCol.get(i);
            UniqueVector aggregationCol = aMeasure.getAggregationCol();
            for (int j=0; j<aggregationCol.size(); j++)
            {
                Aggregation aAggregation = (Aggregation) aggregationCol.get(j);
                // The function name is compared without regard to case, but the template has to be
                // exactly "*".
                if (aAggregation.getFunctionName().toLowerCase().compareTo("count_big") == 0){
                    UniqueVector sqlExpressionCol = aMeasure.getSQLExpressionCol();
                    for (int k=0; k<sqlExpressionCol.size(); k++)
                    {
                        SQLExpression aSQLExpression = (SQLExpression) sqlExpressionCol.get(k);
                        if (aSQLExpression.getTemplate().compareTo("*")==0){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Add a Measure 'COUNT_BIG(*)'
     *<p>
     */
    private void addCountBigMeasure()
    {
        Aggregation anAggregation = new Aggregation();
        anAggregation.setFunctionName("COUNT_BIG");

        SQLExpression aSQLExpression = new SQLExpression();
        aSQLExpression.setTemplate("*");

        DataType aDataType = new DataType();
        aDataType.setSchema("SYSIBM");
        aDataType.setName("BIGINT");
        aDataType.setLength(8);
        aDataType.setNullIndicator(false);

        // The new measure is added to the model facts and to the facts of every existing cube; a
        // cube created later does not get it from this method.
        Measure aNewMeasure = new Measure("IBM", "IBM_COUNT_BIG");
        aNewMeasure.setComment("IBM generated measure");
        aNewMeasure.setAggregation(anAggregation);
        aNewMeasure.setSQLExpression(aSQLExpression);
        aNewMeasure.setDataType(aDataType);

        Facts facts = mCubeModel.getFacts();
        aNewMeasure.setParent(facts);
        aSQLExpression.setParent(aNewMeasure);
        anAggregation.setParent(aNewMeasure);
        aDataType.setParent(aNewMeasure);

        UniqueVector measureCol = facts.getMeasureCol();
        measureCol.add(aNewMeasure);

        UniqueVector cubeCol = mCubeModel.getCubeCol();
        for (int i=0; i<cubeCol.size(); i++){
            Cube aCube = (Cube)cubeCol.get(i);
            CubeFacts aCubeFacts = aCube.getCubeFacts();
            measureCol = aCubeFacts.getMeasureCol();
            measureCol.add(aNewMeasure);
        }
    }

    /**
     * Makes all average (AVG) measures with a single aggregation into SUM measures.
     * <p>
     */
    private void makeAverageMeasuresDistributive(){
        Facts facts = mCubeModel.getFacts();
        UniqueVector measureCol = facts.getMeasureCol();
        for (int i=0; i<measureCol.size(); i++){
            Measure aMeasure = (Measure)measureCol.get(i);
            UniqueVector aggregationCol = aMeasure.getAggregationCol();
            // Only measures with exactly one aggregation are changed, and the name has to be
            // exactly "AVG" in upper case; an asymmetric measure that uses AVG keeps it.
            if (aggregationCol.size() == 1){
                Aggregation anAggregation = (Aggregation)aggregationCol.get(0);
                if (anAggregation.getFunctionName().compareTo("AVG") == 0) {
                    mLogger.logDebug("AdvisorModel.rewrite - Found an AVG measure:"+aMeasure.getName()+" rewriting to be a SUM measure");
                    anAggregation.setFunctionName("SUM");
                }
            }
        }
    }

    /**
     * Inserts a 'COUNT_BIG(*)' measure if the model doesn't have one
     * <p>
     */
    void rewriteCountBigMeasure()
    {
        //add the COUNT_BIG(*) measure if the model doesn't have one
        if(!hasCountBigMeasure())
        {
            mLogger.logDebug("AdvisorModel.rewrite - Add COUNT_BIG measure to model since model didn't have one");
            addCountBigMeasure();
        }
    }

    /**
     * Makes all AVERAGE measures distributive
     * <p>
     */
    void rewriteAvgMeasures()
    {
        makeAverageMeasuresDistributive();
    }

    /**
     * Creates a new private (degenerate) dimension based on the expression of a distinct measure
     * and adds its hierarchy to every cube.
     * Used for Distinct Count Measures
     * @param Measure pMeasure
     * @throws Exception
     */
    void createDegenerateDimFromDistinctMeasure ( Measure pMeasure ) throws Exception
    {
        MetadataMessage message = new MetadataMessage();
        DimensionInfo newDI = new DimensionInfo();
        String newDimName = pMeasure.getName();

        //Check to see if the Dim name is already in the model
        while (mCubeModel.getDimension(pMeasure.getSchema() + "." + newDimName) != null) 
        {
            //Since it is we add some info.
            newDimName = pMeasure.getName()+"_"+(nameID++);
        }
        Dimension newDim = new Dimension(pMeasure.getSchema(), newDimName);
        Level newLevel = new Level(pMeasure.getSchema(), "IBM_LEVEL_"+(nameID++)+" ("+newDim.getName()+")");
        Hierarchy newHier = new Hierarchy(pMeasure.getSchema(), "IBM_HIER_"+(nameID++)+" ("+newDim.getName()+")");

        // The new hierarchy is also recorded in the list returned by getDistinctHiers, one entry
        // for each rewritten distinct measure.
        mDistinctHiers.add(newHier);

        //Set objects containment
        newHier.addLevel(newLevel,message);
        newDim.addLevel(newLevel,message);
        newDim.addHierarchy(newHier,message);
        newLevel.setParent(newDim);
        newHier.setParent(newDim);
        newDim.setParent(mCubeModel);
        newDim.setCategory("private");
        newDI.setDimension(newDim);
        newDI.setParent(mCubeModel);

        mCubeModel.addDimension(newDim, message);
        mCubeModel.addDimensionInfo(newDI);

        //Setup the Level Keys
        Attribute newKey = null;
        // Only the first SQL expression is read; the caller makes sure there is exactly one.
        SQLExpression aSql = (SQLExpression) pMeasure.getSQLExpressionCol().get(0);
        int numParams = aSql.getParameterCol().size();

        //Columns and attributes become parameters of the key; measures are searched recursively
        for (int paramIdx = 0; paramIdx < numParams; paramIdx++) {
            MetaObjectBase param = aSql.getParameterCol().get(paramIdx);
            if ( (param instanceof Column) || (param instanceof Attribute) )
            {
                // The key attribute is created lazily by whichever parameter comes first. A column
                // or attribute parameter copies the template directly, while a nested measure
                // leaves the template unset unless the expression has several parameters.
                if (newKey == null) {
                    newKey = new Attribute(pMeasure.getSchema(), pMeasure.getName());
                    SQLExpression aSQLExpression = new SQLExpression();
                    aSQLExpression.setTemplate(aSql.getTemplate());
                    aSQLExpression.addParameter(param);
                    newKey.setSQLExpression(aSQLExpression);
                    aSQLExpression.setParent(newKey);
                }
                else
                    newKey.getSQLExpression().addParameter(param);
            }
            else if (param instanceof Measure){
                //Nested measure: collect its columns or attributes into the key
                if (newKey == null) {
                    newKey = new Attribute(pMeasure.getSchema(), pMeasure.getName());
                    SQLExpression aSQLExpression = new SQLExpression();
                    //Only take over the template when the expression combines several parameters
                    if (numParams > 1)
                        aSQLExpression.setTemplate(aSql.getTemplate());
                    newKey.setSQLExpression(aSQLExpression);
                    aSQLExpression.setParent(newKey);
                }

                getAttributesOrColumnsFromMeasure((Measure)param, newKey);
            }
        }
        //Set key and objects containment
        if (newKey != null)
        {
            newLevel.addLevelKey(newKey, message);
            newKey.setParent(newDim);
            newDim.addAttribute(newKey, message);
        }
        //Add the new hier to all cubes and its level to all their cube slices
        for (int cubeIdx = 0; cubeIdx < mCubeModel.getCubeCol().size(); cubeIdx++) {
            Cube myCube = (Cube)mCubeModel.getCubeCol().get(cubeIdx);
            myCube.addHierarchy(newHier, message);
            mLogger.logDebug("AdvisorModel.rewrite - Adding a new hierarchy:"+newHier.getName()+" to cube:"+myCube.getName()+" as part of distinct measure optimization");
            for (int slcIdx = 0; slcIdx < myCube.getCubeSliceCol().size(); slcIdx++)
            {
                CubeSlice mySlice = (CubeSlice)myCube.getCubeSliceCol().get(slcIdx);
                mySlice.addLevel(newLevel);
            }
        }
    }

    /**
     * Utility to get the Columns or Attributes out of a Measure for use in degen dims
     * a recursive worker method
     * @param Measure pMeasure
     * @param Attribute pKey
     */
    void getAttributesOrColumnsFromMeasure ( Measure pMeasure, Attribute pKey )
    {
        SQLExpression aSql = (SQLExpression) pMeasure.getSQLExpressionCol().get(0);
        int numParams = aSql.getParameterCol().size();
        //The template is only taken over while the key still has the "NA" template, so it is not applied twice
        if (numParams > 1){
            String keyTemplate = pKey.getSQLExpression().getTemplate();
            if (keyTemplate.equals("NA")){
                pKey.getSQLExpression().setTemplate(aSql.getTemplate());
            }
        }
        for (int paramIdx = 0; paramIdx < numParams; paramIdx++) {       
            MetaObjectBase param = aSql.getParameterCol().get(paramIdx);
            if ( (param instanceof Column) || (param instanceof Attribute) )
            {   
                //See above for why the template is only set once
                String keyTemplate = pKey.getSQLExpression().getTemplate();
                if (keyTemplate.equals("NA")){
                    pKey.getSQLExpression().setTemplate(aSql.getTemplate());
                }
                pKey.getSQLExpression().addParameter(param);
            }
            else if (param instanceof Measure){
                //Nested measure: search it as well
                getAttributesOrColumnsFromMeasure((Measure)param, pKey);
            }
        }
    }
    /**
     * This method identifies sql expressions that start with the "distinct" key word and
     * then rewrites them as degenerate dimensions.  
     * 
     * @throws Exception
     */
    void rewriteCountDistinctMeasures() throws Exception
    {       
        Facts aFacts = mCubeModel.getFacts();
        for ( int measIdx = 0; measIdx < aFacts.getMeasureCol().size(); measIdx++) 
        {
            Measure aMeasure = (Measure)aFacts.getMeasureCol().get(measIdx);
            //Only measures with exactly one sql expression and not exactly two aggregations
            if ( (aMeasure.getSQLExpressionCol().size() == 1) && (aMeasure.getAggregationCol().size() != 2) )
            {
                //Look for the "DISTINCT" kw
                SQLExpression aSql = (SQLExpression) aMeasure.getSQLExpressionCol().get(0);
                String template = aSql.getTemplate();
                //Convert the template to upper case for matching
                if (template.toUpperCase().startsWith("DISTINCT") && ( (template.charAt(8) == ' ' ) || (template.charAt(8) == '\t') || (template.charAt(8) == '(') ) )
                {
                    mLogger.logDebug("AdvisorModel.rewrite - Found a COUNT distinct measure:"+aMeasure.getName()+" rewriting to a COUNT measure");
                    //Strip the DISTINCT keyword from the template
                    aSql.setTemplate(template.substring(8,template.length()));
                    // The template is stripped before the new dimension is built, so the level key
                    // of that dimension copies the template without the keyword.
                    createDegenerateDimFromDistinctMeasure(aMeasure);
                }
            }
        }
    }
    /**
     * Returns the dimensions of the cube's hierarchies that are not referenced by any aggregation of the measure
     * @param Measure pMeasure
     * @param Cube pCube
     * @return ArrayList
     */
    ArrayList<Dimension> getEmptyAggDimsFromAsymMeasureInCube ( Measure pMeasure, Cube pCube )
    {
        // The result lists every dimension of the cube's hierarchies, minus those that any
        // aggregation of the measure refers to.
        ArrayList<Dimension> dimList = new ArrayList<Dimension>();

        //Go find all the dims in the cube and add to this list
        for ( int hierIdx = 0; hierIdx < pCube.getHierarchyCol().size(); hierIdx++ )
        {
            Hierarchy aHier = (Hierarchy) pCube.getHierarchyCol().get(hierIdx);
            dimList.add((Dimension)aHier.getParent());
        }
        //Remove the dimensions we find in the aggregations of the measure
        for ( int aggIdx = 0; aggIdx < pMeasure.getAggregationCol().size(); aggIdx++ )
        {
            Aggregation aAgg = (Aggregation) pMeasure.getAggregationCol().get(aggIdx);

            for ( int dimIdx = 0; dimIdx < aAgg.getDimensionCol().size(); dimIdx++ )
            {
                Dimension dimRef = (Dimension) aAgg.getDimensionCol().get(dimIdx);
                // List removal deletes only the first match, so when several cube hierarchies
                // share one dimension, the duplicate copies stay in the list.
                dimList.remove(dimRef);
            }
        }

        return dimList;
    }
    /**
     * This method is the final pass of the CubeModel rewrite and rewrites all asymmetric measures
     * @throws Exception
     */
    void rewriteAsymmetricMeasures() throws Exception
    {
        for (int cubeIdx=0; cubeIdx< mCubeModel.getCubeCol().size(); cubeIdx++)
        {
            Cube aCube = (Cube) mCubeModel.getCubeCol().get(cubeIdx);
            CubeFacts aCFacts = aCube.getCubeFacts();
            for (int measIdx=0; measIdx<aCFacts.getMeasureCol().size(); measIdx++)
            {
                Measure aMeasure = (Measure) aCFacts.getMeasureCol().get(measIdx);
                ArrayList<Dimension> emptyAggDimRefList = new ArrayList<Dimension>();

                //See if the measure has more than 1 agg (asymmetric)
                if ( aMeasure.getAggregationCol().size() > 1)
                {
                    mLogger.logDebug("AdvisorModel.rewrite - Optimizing asymmetric measure:"+aMeasure.getName()+" in cube:"+aCube.getName());
                    //The cube dims not referenced by any agg of the measure
                    emptyAggDimRefList = getEmptyAggDimsFromAsymMeasureInCube(aMeasure, aCube);

                    //Walk all the aggs after the first one
                    for ( int aggIdx = 1; aggIdx < aMeasure.getAggregationCol().size(); aggIdx++)
                    {
                        Aggregation aAgg = (Aggregation) aMeasure.getAggregationCol().get(aggIdx);
                        //See if we have any dims in the agg
                        if ( aAgg.getDimensionCol().size() == 0 )
                        {
                            //rewrite each dim in the empty agg list
                            for ( Dimension aDim : emptyAggDimRefList){
                                rewriteAsymmetricDimensionInCube(aDim, aCube);
                            }
                        }
                        else
                        {
                            //Rewrite each dim in this agg
                            for (int dimIdx = 0; dimIdx < aAgg.getDimensionCol().size(); dimIdx++)
                            {
                                Dimension aDim = (Dimension) aAgg.getDimensionCol().get(dimIdx);
                                rewriteAsymmetricDimensionInCube(aDim, aCube);
                            }
                        }
                    }   // end for each agg...
                }
            }
        }
    }

    /**
     * Adds a grain level keyed on the dimension's join attribute to the dimension's hierarchy in the cube
     * if its bottom level does not already have that key
     * @param Dimension pDim
     * @param Cube pCube
     * @throws Exception
     */
    void rewriteAsymmetricDimensionInCube ( Dimension pDim, Cube pCube ) throws Exception
    {
        MetadataMessage aMessage = new MetadataMessage();
        Join aJoin = null;

        //Find the facts to dim join of the dimension
        for ( int diIdx = 0; diIdx < mCubeModel.getDimensionInfoCol().size(); diIdx++)
        {
            DimensionInfo aDI = (DimensionInfo) mCubeModel.getDimensionInfoCol().get(diIdx);
            if ( aDI.getDimension().equals(pDim) )
            {
                aJoin = aDI.getFactsToDimJoin();
                break;
            }
        }
        // A dimension without a facts join is skipped, and this includes the degenerate dimensions
        // whose join was cleared earlier.
        if ( aJoin == null )
            return;

        //The dim side join attribute
        Attribute dimPK = getDimPK(aJoin);

        //Find the correct hierarchy and add the levelkey
        for ( int hierIdx = 0; hierIdx < pCube.getHierarchyCol().size(); hierIdx++)
        {
            Hierarchy aHier = (Hierarchy) pCube.getHierarchyCol().get(hierIdx);
            if ( aHier.getParent().equals(pDim) )
            {
                //The bottom level is the last level of the hierarchy
                Level bottomLevel = (Level) aHier.getLevelCol().get(aHier.getLevelCol().size()-1);

                //Only add a grain level if the bottom level doesn't already have the key
                if ( ! bottomLevel.getLevelKeyCol().contains(dimPK) )
                {
                    Level grainLevel = new Level(pDim.getSchema(), "IBM_LEVEL_"+(nameID++)+"("+pDim.getName()+")");
                    mLogger.logDebug("AdvisorModel.rewrite - Create new grain level and adding to hierarchy:"+aHier.getName()+" in dimension:"+pDim.getName());
                    mLogger.logDebug("AdvisorModel.rewrite - Adding level key:"+dimPK.getName());
                    grainLevel.addLevelKey(dimPK, aMessage);
                    grainLevel.setDefaultAttribute(dimPK);
                    aHier.addLevel(grainLevel, aMessage);
                    // Only the first matching hierarchy that lacks the key gets a grain level; the
                    // method returns after that one is added.
                    return;
                }
            }
        }
    }
    /**
     * Utility to return a dimension primary key from a join involving a dimension
     * @param Join pJoin
     * @return Attribute dimPK
     */
    private Attribute getDimPK(Join pJoin)
    {
        AttributeJoin aAJ = null;

        // Only the first attribute pair of the join is used. Any category other than "f:d" or
        // "d:f" gives null.
        aAJ = (AttributeJoin)pJoin.getAttributeJoinCol().get(0);
        if (pJoin.getCategory().equals("f:d"))
            return aAJ.getRightJoinAttribute();
        else if (pJoin.getCategory().equals("d:f"))
            return aAJ.getLeftJoinAttribute();
        else
        {
            return null;
        }
    }
}
