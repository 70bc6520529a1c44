/*
 * Gathers the transformations that bind a relational query tree and assigns each one to a numbered
 * pass, from 0 up to HIGHEST_PASS_NUMBER. The constructor names the passes, and
 * buildTransformationLibrary fills the inherited transformations collection from
 * getTransformations with a base of 0. The two static methods let another TransformationLibrary
 * reuse the same transformations and pass name at a shifted base. The library reports its mode as
 * BOTTOM_UP and its applicable iterations as UNDEFINED.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation library class
 */
public final class SQLBinder extends TransformationLibrary
{ 

    /**
     * Creates an instance of the transformation library.
     * @param startingPassNumber the number to assign to the first pass.
     */
    public SQLBinder(final int startingPassNumber)
    {
        // HIGHEST_PASS_NUMBER (5) is given as the upper bound, so every offset constant used below
        // must stay at or below 5.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);

        // Names are registered under the raw pass constants without adding startingPassNumber.
        // Pass 1, the env-injection pass, gets no name here.
        assignPassName(BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER, BIND_USER_DEFINED_FUNCTIONS_PASS_NAME);
        assignPassName(BIND_SQLRANGEVAR_PASS_NUMBER, BIND_SQLRANGEVAR_PASS_NAME);
        assignPassName(BIND_SQLRELATION_PASS_NUMBER, BIND_SQLRELATION_PASS_NAME);
        assignPassName(BIND_REMOVE_ALIAS_NODES_PASS_NUMBER, BIND_REMOVE_ALIAS_NODES_PASS_NAME);
        assignPassName(BIND_FLINT_SELFJOIN_RELATIONS_PASS_NUMBER, BIND_FLINT_SELFJOIN_RELATIONS_PASS_NAME);
    }
    
    /**
     * Returns UNDEFINED instead of a fixed iteration count; how the base class reads this value is
     * not decided here.
     */
    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
    {
        return QTEAbstractTransformation.ApplicableIterations.UNDEFINED;
    }

    /**
     * BOTTOM_UP is the mode handed to the base class for walking the tree in every pass of this
     * library.
     */
    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        return QTEAbstractTransformation.Mode.BOTTOM_UP;
    }
    
    @Override
    protected void buildTransformationLibrary()
    {
        // BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER is 0, so each transformation's pass equals its
        // offset constant. For example, BindSQLRelation lands on pass 3 and
        // BindFlintSelfJoinRelations on pass 5, which matches the names assigned in the
        // constructor.
        transformations.addAll(getTransformations(BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER));
    }
    
    /**
     * Gets the complete set of transformations needed to perform binding of the tree
     */
    public static List<RQETransformation> getTransformations(final int basePassNumber)
    {        
        // A fresh list is built on every call, so callers can add its contents to their own
        // collections without sharing a list between libraries.
        List<RQETransformation> transformationList = new ArrayList<>();

        // create transformation objects
        RQETransformation transformation = new InjectEnvIntoSQLValueExpression(basePassNumber + INJECT_ENV_INTO_SQLVALUEEXPRESSION_PASS_NUMBER);

        // A single variable is reused: each new instance is added before the variable is
        // overwritten. Dropping an add call would silently drop that transformation.
        transformationList.add(transformation);
        // The pass is basePassNumber plus an offset. With base 10, injection runs at 11,
        // query-block addition at 12, relation binding at 13, alias removal at 14 and Flint
        // self-join resolution at 15.
        transformation = new AddSQLQueryBlock(basePassNumber + BIND_SQLRANGEVAR_PASS_NUMBER);

        transformationList.add(transformation);
        // This transformation shares pass offset 0 with ReplaceSQLTableFunction, the
        // user-defined-functions pass.
        transformation = new AssignContextNumbers(basePassNumber + BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindDataSources(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindRSAPIDataset(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSPARQLQuery(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLCall(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLColumnStar(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        // BIND_ADD_DATASOURCES_PASS_NUMBER equals the alias-removal offset of 4, so function
        // binding, parameter binding, decoration binding and RemoveSQLAlias all share one pass.
        transformation = new BindSQLFunction(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLGroupBy(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLJoin(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLNativeSql(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLParameter(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLProject(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLQueryBlock(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLRangeVar(basePassNumber + BIND_SQLRANGEVAR_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLRelation(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLSetOperator(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLSort(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLSubQuery(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLTableFunction(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLTableValueConstructor(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new BindSQLValueDecoration(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new GenerateXMLTableFunction(basePassNumber + BIND_SQLRELATION_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new ReplaceSQLFunction(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new ReplaceSQLTableFunction(basePassNumber + BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER);

        transformationList.add(transformation);
        transformation = new RemoveSQLAlias(basePassNumber + BIND_ADD_DATASOURCES_PASS_NUMBER);

        transformationList.add(transformation);
        // Offset 5 is the highest pass, so self-join resolution comes after every other pass in
        // this list.
        transformation = new BindFlintSelfJoinRelations(basePassNumber + BIND_FLINT_SELFJOIN_RELATIONS_PASS_NUMBER);

        transformationList.add(transformation);
        // The list holds transformations in insertion order. Grouping into passes comes from the
        // numbers given to each constructor, not from their position in the list.
        return transformationList;
    }

    /**
     * Assigns pass names to the transformation library provided, where that library is largely composed 
     * of the complete set of transformations needed to perform binding against a tree.
     */
    public static void getPassNames(TransformationLibrary transformationLibrary, int basePassNumber)
    {
        // Only the relation pass (base + 3) is named. The other passes of a library built from
        // getTransformations keep whatever names that library assigns to them.
        transformationLibrary.assignPassName(basePassNumber + BIND_SQLRELATION_PASS_NUMBER, BIND_SQLRELATION_PASS_NAME);
    }
    
    public static final String INJECT_ENV_INTO_SQLVALUEEXPRESSION = "Inject env into sqlvalueexpression.";
    
    /**
     * Offset 1 falls between the user-defined-functions pass (0) and the range-variable pass (2),
     * so env injection gets its own pass between them.
     */
    public static final int INJECT_ENV_INTO_SQLVALUEEXPRESSION_PASS_NUMBER = 1;
    
    public static final int BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER = 0;
    
    public static final String BIND_USER_DEFINED_FUNCTIONS_PASS_NAME = "Bind user-defined functions.";
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final int BIND_SQLRANGEVAR_PASS_NUMBER = 2;
    
    /**
     * AddSQLQueryBlock and BindSQLRangeVar both use offset 2, which is why this name covers both.
     */
    public static final String BIND_SQLRANGEVAR_PASS_NAME = "Add query blocks & bind SQLRangeVar nodes.";
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final int BIND_SQLRELATION_PASS_NUMBER = 3;
    
    /**
     * BIND_SQLQUERYBLOCK_PASS_NUMBER aliases this value, so query-block and relation binding are
     * one pass.
     */
    public static final String BIND_SQLRELATION_PASS_NAME = "Bind SQLRelation & SQLQueryBlock nodes.";
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final int BIND_SQLQUERYBLOCK_PASS_NUMBER = BIND_SQLRELATION_PASS_NUMBER;     // same pass number
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final int BIND_REMOVE_ALIAS_NODES_PASS_NUMBER = 4;
    
    /**
     * This name covers offset 4, which BIND_ADD_DATASOURCES_PASS_NUMBER also uses.
     */
    public static final String BIND_REMOVE_ALIAS_NODES_PASS_NAME = "Remove SQLAlias nodes & bind data sources to query blocks.";
    
    public static final int BIND_ADD_DATASOURCES_PASS_NUMBER = BIND_REMOVE_ALIAS_NODES_PASS_NUMBER;   // same pass number
    
    public static final int BIND_FLINT_SELFJOIN_RELATIONS_PASS_NUMBER = 5;
    
    public static final String BIND_FLINT_SELFJOIN_RELATIONS_PASS_NAME = "Resolve SelfJoin Flint SQLRelations.";
    
    /**
     * Must equal the largest offset used in getTransformations. If a pass above 5 is added, this
     * value has to rise with it, because the constructor passes it to the base class as the upper
     * bound.
     */
    public static final int HIGHEST_PASS_NUMBER = 5;
}
