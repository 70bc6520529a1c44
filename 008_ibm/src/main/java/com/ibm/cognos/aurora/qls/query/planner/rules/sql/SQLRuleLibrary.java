/*
 * Defines the six SQL planning passes, from PREPROCESS to CLEANUP, and registers the rules that
 * run in them. Each rule states its own pass numbers and node types in its constructor, so the
 * place of a rule in this list does not put it in a pass. For example, PreprocessSort and
 * PreprocessSortByAttributeTemporal run in PREPROCESS, ProjectBusinessHierarchy in CONVERT_TO_AST
 * and RemoveNodes in CLEANUP. A new rule needs both its pass set in its constructor and an entry
 * in buildTransformationLibrary.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRuleLibrary;

public class SQLRuleLibrary extends AbstractRuleLibrary
{
    /**
     * Pass numbers run consecutively from 0; rules refer to them through mPassNumbers.
     */
    public final static int PREPROCESS = 0;
    public final static int CONVERT_TO_AST = 1;
    public final static int FINALIZE_AST = 2;
    public final static int CONSTRUCT_SQL_QUERY = 3;
    public final static int FINALIZE_QUERY = 4;
    public final static int CLEANUP = 5;
    /**
     * Equals CLEANUP, the last pass; a pass added after CLEANUP needs this value raised with it.
     */
    public final static int HIGHEST_PASS_NUMBER = 5;

    /**
     * Creates an instance of this rules library.
     * @param passNumber specifies the first planning pass for which the rule library will be used
     */
    public SQLRuleLibrary(int passNumber)
    {
        // The library covers the passes from passNumber through HIGHEST_PASS_NUMBER, so a library
        // started at CONVERT_TO_AST, for example, leaves out PREPROCESS.
        super(passNumber, HIGHEST_PASS_NUMBER);
        // Only the first three passes get names here; CONSTRUCT_SQL_QUERY, FINALIZE_QUERY and
        // CLEANUP are left without one.
        assignPassName(PREPROCESS, "Preprocess.");
        assignPassName(CONVERT_TO_AST, "Convert to SQL AST.");
        assignPassName(FINALIZE_AST, "Finalize SQL AST.");
    }

    /**
     * Fills the inherited transformations list with 28 rules, one new instance of each, covering
     * conversion, preprocessing, SQL building, cleanup and hierarchy projection.
     */
    protected void buildTransformationLibrary()
    {
        AbstractRule transformation = new ConvertViewToSQLSelect();
        transformations.add(transformation);

        transformation = new ConvertCategoryToSQLColumn(); 
        transformations.add(transformation);

        transformation = new ConvertAttributeToSQLColumn(); 
        transformations.add(transformation);

        transformation = new ConvertMetricToSQLAggregate(); 
        transformations.add(transformation);

        transformation = new ConvertCategoryMetricToSQLColumn(); 
        transformations.add(transformation);

        transformation = new ConvertLiteralToSQLLiteral(); 
        transformations.add(transformation);

        transformation = new ConvertOperatorToSQLOperator(); 
        transformations.add(transformation);

        transformation = new ConvertScalarFunctionToSQLFunction(); 
        transformations.add(transformation);

        transformation = new ConvertValueListToSQLValueList(); 
        transformations.add(transformation);

        transformation = new PreprocessSort(); 
        transformations.add(transformation);
        
        transformation = new PreprocessDrillDown(); 
        transformations.add(transformation);
        
        transformation = new PreprocessDrillUp(); 
        transformations.add(transformation);
        
        transformation = new PreprocessLastPeriods(); 
        transformations.add(transformation);

        transformation = new PreprocessCount();
        transformations.add(transformation);

        transformation = new BuildSQLProduct(); 
        transformations.add(transformation);

        transformation = new BuildSQLGroupBy(); 
        transformations.add(transformation);

        transformation = new BuildSQLFilter(); 
        transformations.add(transformation);
        
        transformation = new BuildSQLForTimeSeriesFunctions();
        transformations.add(transformation);
        
        transformation = new BuildSQLForDrillup();
        transformations.add(transformation);        
        
        transformation = new BuildSQLSort();
        transformations.add(transformation);
        
        transformation = new BuildInitialSQLQuery(); 
        transformations.add(transformation);

        transformation = new BuildSQLRowLimit(); 
        transformations.add(transformation);

        transformation = new RemoveNodes(); 
        transformations.add(transformation);

        transformation = new ProjectBusinessHierarchy(); 
        transformations.add(transformation);
        
        transformation = new CheckForUnsupportedSelectionActions(); 
        transformations.add(transformation);
        
        transformation = new ConvertNodesToSQLColumn(); 
        transformations.add(transformation);

        transformation = new PreprocessSortByAttributeTemporal();
        transformations.add(transformation);

        transformation = new ConvertAttributeValueToSQLLiteral(); 
        transformations.add(transformation);
    }
}
