/*
 * Serves a fixed thirteen-dimension shape from four parallel tables indexed by dimension position,
 * so row i of each table describes DIMENSION_NAMES[i]. Lookups index straight into the arrays, so
 * an out-of-range dimension or level index throws ArrayIndexOutOfBoundsException. The member-name
 * prefix for a dimension is simply its name.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

public class SalesBasedMetadata implements IMockMetadata {

    /**
     * The names are sorted alphabetically, which puts Measures at index 4; the other tables must
     * keep this same row order.
     */
    private static final String[] DIMENSION_NAMES = { 
        "Customers",
        "Education Level",
        "Gender",
        "Marital Status",
        "Measures",
        "Product",   
        "Promotion Media", 
        "Promotions", 
        "Store",  
        "Store Size in SQFT", 
        "Store Type", 
        "Time", 
        "Yearly Income" } ;
    
    /**
     * Holds one row of level names per dimension, level 0 first. Measures has a single level, and
     * Time starts at Year with no (All) level.
     */
    private static final String[][] DIMENSION_LEVEL_NAMES = {
            { "(All)", "Country", "State Province", "City", "Name" }, 
            { "(All)", "Education Level" },
            { "(All)", "Gender" },
            { "(All)", "Marital Status" },
            { "MeasuresLevel" },
            { "(All)", "Product Family", "Product Department", "Product Category", "Product Subcategory",
             "Brand Name", "Product Name" },
            { "(All)", "Media Type" },
            { "(All)", "Promotion Name" }, 
            { "(All)", "Store Country", "Store State", "Store City", "Store Name" }, 
            { "(All)", "Store Sqft" }, 
            { "(All)", "Store Type" }, 
            { "Year", "Quarter", "Month"}, 
            { "(All)", "Yearly Income" } 
    };

    /**
     * Holds the cardinality per level, aligned with the level-name rows. Each level 0 entry equals
     * that dimension's root member count, for example 7 measures and 2 years. NoddyMember divides
     * consecutive entries to size child lists; for example, Product level 2 gives 25 / 3 = 8
     * children after truncation.
     */
    private static final int[][] DIMENSION_LEVEL_CARDINALITY = {
        { 1, 3, 15, 100, 10000 }, 
        { 1, 5 }, 
        { 1, 2 }, 
        { 1, 3 }, 
        { 7 }, 
        { 1, 3, 25, 55, 100, 500, 2000 }, 
        { 1, 15 }, 
        { 1, 50 }, 
        { 1, 3, 9, 25, 25 }, 
        { 1, 25 }, 
        { 1, 6 },
        { 2, 12, 24 }, 
        { 1, 8 } 
        };
    
    /**
     * Holds the root members that form level 0 of each dimension; every dimension except Measures
     * and Time has a single All member.
     */
    private static final String[][] DIMENSION_ROOT_MEMBER_NAMES = {
        { "All Customers" }, 
        { "All Education Level" }, 
        { "All Gender" }, 
        { "All Marital Status" },
        { "Unit Sales", "Store Cost", "Store Sales", 
          "Sales Count", "Store Sales Net", "Profit",
          "Sales Average" }, 
        { "All Products" },
        { "All Media" }, 
        { "All Promotions" }, 
        { "All Stores" }, 
        { "All Store Size in SQFT" },
        { "All Store Type" }, 
        { "1997", "1998" }, 
        { "All Yearly Income" }
    };
    
    
    @Override
    public String getCubeName() {
        return "Sales";
    }

    @Override
    public int getDimensionCount() {
        return DIMENSION_NAMES.length;
    }

    @Override
    public String getDimensionName(int idx) {
        return DIMENSION_NAMES[idx];
    }

    @Override
    public String getDimensionPrefix(int dimIndex) {
        return getDimensionName(dimIndex);
    }

    @Override
    public String[] getLevelNames(NoddyCube noddyCube, int dimIndex) {
        return DIMENSION_LEVEL_NAMES[dimIndex];
    }
    
    @Override
    public int getLevelCardinality(NoddyCube noddyCube, int dimIndex, int levelIndex) {
        return DIMENSION_LEVEL_CARDINALITY[dimIndex][levelIndex];
    }

    @Override
    public String[] getRootMemberNames(NoddyCube noddyCube, int dimIndex) {
        return DIMENSION_ROOT_MEMBER_NAMES[dimIndex];
    }
}
