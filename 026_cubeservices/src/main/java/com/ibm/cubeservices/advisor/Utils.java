/*
 * Static helpers for the advisor: small string formatting routines, a deep copy of a cube model
 * made by cloning its whole parent schema under a fresh root, a factory for a COUNT_BIG measure,
 * and a debug dump of a cube model. The dump walks down from the cube model through its
 * dimensions, hierarchies, levels, measures and cubes. Each kind of object is printed by its own
 * toString overload, and every overload appends lines to the one StringWriter passed down. The
 * overloads keep no state between calls, so the output order is the iteration order of the
 * metadata collections.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.AttributeJoin;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.DataType;
import com.ibm.cubeservices.metadata.api.Dimension;
import com.ibm.cubeservices.metadata.api.DimensionInfo;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Join;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.MDSchema;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectRoot;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.metadata.api.MetadataMessage;
import com.ibm.cubeservices.metadata.api.SQLExpression;
import com.ibm.cubeservices.metadata.api.UniqueVector;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

public class Utils
{
    /**
     * Surrounds the name with double quotes, so SALES becomes "SALES".
     */
    public static String wrapName(String name)
    {
        String wrappedName = '"' + name + '"';
        return wrappedName;
    }

    /**
     * Zero-pads by prefixing 25 zeros and keeping the rightmost pLength characters, so padLeft(42,
     * 5) gives 00042. A number with more digits than pLength keeps only its low-order digits, so
     * padLeft(12345, 3) gives 345. pLength must not exceed 25 plus the digit count, or substring
     * throws.
     */
    static public String padLeft(int pNumber, int pLength)
    {
    	String str = Integer.toString(pNumber);
    	str = "0000000000000000000000000"+str;
    	str = str.substring(str.length()-pLength);
    	return str;
    }

    /**
     * Tests for a match at every start index, so overlapping matches each count:
     * countPhrase("aaaa", "aa") returns 3. An empty pString returns 0, while an empty pPhrase
     * matches at every index and returns the length of pString.
     */
    static public int countPhrase(String pString, String pPhrase)
    {
        int occurrences = 0;
        for (int i = 0; i < pString.length(); ++i)
        	if (pString.substring(i).startsWith(pPhrase)) {occurrences++;}
        return occurrences;
    }

    /**
     * Constructs a deep copy of the supplied cube model.
     *
     * @param pOriginalCubeModel Cube model to be copied.
     * @return New cube model object, making a deep copy of the supplied cube model.
     * @throws MetadataException
     */
    static public CubeModel clone(CubeModel pOriginalCubeModel) throws MetadataException
    {
        CubeModel	clonedCubeModel = null;

        // Clone the whole schema under a new root and look the cube model up in the copy.
        MetadataMessage	message = new MetadataMessage();
    	MetaObjectRoot	newMetaObjectRoot = new MetaObjectRoot(message);
    	// The cube model's parent must be an MDSchema, or this cast throws ClassCastException.
    	MDSchema		originalMDSchema = (MDSchema) pOriginalCubeModel.getParent();
        MDSchema		clonedMDSchema = originalMDSchema.clone(message);
        // Gives the cloned schema its own new root instead of the original's root.
        clonedMDSchema.setParent(newMetaObjectRoot);
        newMetaObjectRoot.addMDSchema(clonedMDSchema);
        // The copy is found by the original's schema and name, so the clone must keep those values
        // for the lookup to find it.
        clonedCubeModel = clonedMDSchema.getCubeModel(
                                           pOriginalCubeModel.getSchema(),
                                           pOriginalCubeModel.getName());
        return clonedCubeModel;
    }

    /**
     * Creates a COUNT_BIG measure.
     *
     * @param pName Name of the measure object.
     * @return New fully instantiated measure with specified name.
     */
    static public Measure createMeasureCountBig(String pName)
    {
        // Aggregates the expression template * with COUNT_BIG and types the result as a
        // non-nullable 8-byte BIGINT.
        Measure			aNewMeasure = new Measure("IBM", pName);
        Aggregation		anAggregation = new Aggregation();
        anAggregation.setFunctionName("COUNT_BIG");
        aNewMeasure.setAggregation(anAggregation);
        SQLExpression	aSQLExpression = new SQLExpression();
        aSQLExpression.setTemplate("*");
        DataType		aDataType = new	DataType();
        aDataType.setSchema("SYSIBM");
        aDataType.setName("BIGINT");
        aDataType.setLength(8);
        aDataType.setNullIndicator(false);
        aNewMeasure.setComment("IBM generated measure");
        aNewMeasure.setSQLExpression(aSQLExpression);
        aNewMeasure.setDataType(aDataType);
        return aNewMeasure;
    }

    /**
     * Converts the cube model to a printable representation. This form is primarily intended for debugging.
     *
     * @param pWriter Stream into which printable representation is placed.
     * @param pCubeModel Cube model object to be formatted.
     */
    static public void toString(StringWriter pWriter, CubeModel pCubeModel)
    {
        // Output order is a header with counts, one block per dimension, a full hierarchy section,
        // the cube model's measures, and last each cube.
        pWriter.write("Cube Model:  " + pCubeModel.getSchema() + "." + pCubeModel.getName() + "\n");
        // The fact measure collection is fetched once and used both for the count line and for the
        // measure section further down.
        UniqueVector measureCol = pCubeModel.getFacts().getMeasureCol();
        pWriter.write("Cubes:       " + pCubeModel.getCubeCol().size() + "\n");
        pWriter.write("Dimensions:  " + pCubeModel.getDimensionInfoCol().size() + "\n");
        pWriter.write("Measures:    " + measureCol.size() + "\n");
        pWriter.write("Cube Model Dimensions:\n");
        for (Object object : pCubeModel.getDimensionInfoCol())
        {
            DimensionInfo   aDimensionInfo = (DimensionInfo) object;
            Dimension       aDimension = aDimensionInfo.getDimension();
            Vector			tableCol = aDimension.getTables();
            Join			factDimJoin = aDimensionInfo.getFactsToDimJoin();
            String			msg = "  " + aDimension.getName() + " : ";
            // With no facts-to-dimension join the dimension is reported degenerate, even if it has
            // several tables. Otherwise one table means star schema and more than one means
            // snowflake.
            if (factDimJoin == null)
            {
                msg += "degenerate";
            }
            else if (tableCol.size() == 1)
            {
                msg += "star schema";
            }
            else
            {
                msg += "snowflake";
            }
            msg += ", ";
            // dimension type 1 is time, 0 is regular
            if (aDimension.getDimensionType() == Dimension.TIME_DIMENSION)
            {
                msg += "time dimension";
            }
            else if (aDimension.getDimensionType() == Dimension.REGULAR_DIMENSION)
            {
                msg += "regular dimension";
            }
            if (factDimJoin != null)
            {
                // The category f:d, compared ignoring case, is labelled Fact-Dim, and every other
                // category is labelled Dim-Fact.
                if (factDimJoin.getCategory().equalsIgnoreCase("f:d"))
                {
                    msg += "\n    Fact-Dim Join:";
                }
                else
                {
                    msg += "\n    Dim-Fact Join:";
                }
                msg += " " + factDimJoin.getName();
                String left = "";
                String right = "";
                // Builds parallel comma-separated lists with one pair per attribute join, so the
                // n-th left key goes with the n-th right key. Two joins give Left Keys:A, B and
                // Right Keys:X, Y, with no space after the colon.
                for (int i = 0; i < factDimJoin.getAttributeJoinCol().size(); i++)
                {
                    AttributeJoin aj = (AttributeJoin) factDimJoin.getAttributeJoinCol().get(i);
                    if (i > 0)
                    {
                        left += ", ";
                        right += ", ";
                    }
                    left += aj.getLeftJoinAttribute().getName();
                    right += aj.getRightJoinAttribute().getName();
                }
                msg += "\n        Left Keys:" + left;
                msg += "\n        Right Keys:" + right;
            }
            // Only hierarchy names appear here; their levels are printed in the separate
            // Hierarchies section written after all dimensions.
            msg += "\n    Hierarchies:";
            Iterator hierarchyIterator = aDimension.getHierarchyCol().iterator();
            while (hierarchyIterator.hasNext())
            {
                Object hierObj = hierarchyIterator.next();
                Hierarchy aHierarchy = (Hierarchy) hierObj;
                msg += " " + aHierarchy.getName();
            }
            msg += "\n    Tables:";
            // Each element of the table collection is cast to String, so the collection must hold
            // table names.
            for (Object nameObj : tableCol)
            {
                String name= (String) nameObj;
                msg += " " + name;
            }
            pWriter.write(msg + "\n");
        }
        pWriter.write("\nHierarchies:\n");
        // A second pass over the same dimensions, in the same order, prints each hierarchy with
        // its levels.
        for (Object object : pCubeModel.getDimensionInfoCol())
        {
            DimensionInfo   aDimensionInfo = (DimensionInfo) object;
            Dimension       aDimension = aDimensionInfo.getDimension();
            Iterator hierarchyIterator = aDimension.getHierarchyCol().iterator();
            while (hierarchyIterator.hasNext())
            {
                Object hierObj = hierarchyIterator.next();
                Hierarchy aHierarchy = (Hierarchy) hierObj;
                toString(pWriter, aHierarchy);
            }
        }
        pWriter.write("Cube Model Measures:\n");
        Iterator measureIterator = measureCol.iterator();
        while (measureIterator.hasNext())
        {
            Object object = measureIterator.next();
            Measure aMeasure = (Measure)(object);
            toString(pWriter, aMeasure);
        }
        Iterator cubeIterator = pCubeModel.getCubeCol().iterator();
        while (cubeIterator.hasNext())
        {
            Object object = cubeIterator.next();
            // A blank line comes before each cube block, the first one included.
            pWriter.write("\n");
            Cube aCube = (Cube)(object);
            toString(pWriter, aCube);
        }
    }

    /**
     * Converts the cube to a printable representation. This form is primarily intended for debugging.
     *
     * @param pWriter Stream into which printable representation is placed.
     * @param pCube Cube object to be formatted.
     */
    static void toString(StringWriter pWriter, Cube pCube)
    {
        // Reuses the Hierarchy and Measure overloads, so cube lines have the same form as the cube
        // model sections.
        pWriter.write("Cube: " + pCube.getName() + "\n");
        pWriter.write("Cube Hierarchies:\n");
        for (Object hierarchyObj : pCube.getHierarchyCol())
        {
            Hierarchy aHierarchy = (Hierarchy) hierarchyObj;
            toString(pWriter, aHierarchy);
        }
        pWriter.write("Cube Measures:\n");
        Iterator measureIterator = pCube.getCubeFacts().getMeasureCol().iterator();
        while (measureIterator.hasNext())
        {
            Object measureObj= measureIterator.next();
            Measure aMeasure = (Measure) measureObj;
            toString(pWriter, aMeasure);
        }
    }

    /**
     * Converts the hierarchy to a printable representation. This form is primarily intended for debugging.
     *
     * @param pWriter Stream into which printable representation is placed.
     * @param pHierarchy Hierarchy object to be formatted.
     */
    static private void toString(StringWriter pWriter, Hierarchy pHierarchy)
    {
        String msg = "";
        msg = "  " + pHierarchy.getName() + " :";
        msg += " " + pHierarchy.getDeployment();
        msg += " " + pHierarchy.getHierarchyType();
        // The parent is cast to Dimension, so the hierarchy must belong to a dimension. The line
        // reads NAME : deployment type: Dimension DIM, followed by one line per level.
        msg += ": Dimension " + ((Dimension)pHierarchy.getParent()).getName();
        pWriter.write(msg + "\n");
        Iterator levelIterator = pHierarchy.getLevelCol().iterator();
        while (levelIterator.hasNext())
        {
            Object levelObj = levelIterator.next();
            Level aLevel = (Level) levelObj;
            toString(pWriter, aLevel);
        }
    }

    /**
     * Converts the level to a printable representation. This form is primarily intended for debugging.
     *
     * @param pWriter Stream into which printable representation is placed.
     * @param pLevel Level object to be formatted.
     */
    static private void toString(StringWriter pWriter, Level pLevel)
    {
        String msg = "";
        msg = "    " + pLevel.getName();
        // level type 0 is a regular level
        if (pLevel.getLevelType() != Level.REGULAR_LEVEL)
        {
            // Only non-regular levels get a type tag in parentheses, for example (time_months).
            msg += " (" + getLevelTypeString(pLevel) + ")";
        }
        msg += ": ";
        // For each level key attribute, only the Column parameters of its SQL expression are
        // printed, each after a space; other parameter kinds are skipped.
        Iterator attributeIterator = pLevel.getLevelKeyCol().iterator();
        while (attributeIterator.hasNext())
        {
            Object attrObj = attributeIterator.next();
            Attribute attr = (Attribute) attrObj;
            SQLExpression sqlexpr = attr.getSQLExpression();
            Iterator parameterIterator = sqlexpr.getParameterCol().iterator();
            while (parameterIterator.hasNext())
            {
                Object parm = parameterIterator.next();
                if (parm instanceof Column)
                {
                    Column col = (Column)parm;
                    msg += ' ' + col.getName();
                }
            }
        }
        pWriter.write(msg + "\n");
    }

    /**
     * Converts the measure to a printable representation. This form is primarily intended for debugging.
     *
     * @param pWriter Stream into which printable representation is placed.
     * @param pMeasure Measure object to be formatted.
     */
    static private void toString(StringWriter pWriter, Measure pMeasure)
    {
        String msg = "";
        msg = "  " + pMeasure.getName() + " :";
        Iterator aggregationIterator = pMeasure.getAggregationCol().iterator();
        while (aggregationIterator.hasNext())
        {
            Object aggObj = aggregationIterator.next();
            Aggregation anAggregation = (Aggregation) aggObj;
            // Each aggregation prints as its function name followed by its dimension names run
            // together with no separator. SUM over Time and Store gives SUM(TimeStore), and an
            // aggregation with no dimensions gives SUM().
            msg += " " + anAggregation.getFunctionName() + "(";
            Iterator dimensionIterator = anAggregation.getDimensionCol().iterator();
            while (dimensionIterator.hasNext())
            {
                Object dimObj = dimensionIterator.next();
                Dimension aDimension = (Dimension) dimObj;
                msg += aDimension.getName();

            }
            msg += ")";

        }
        // After the aggregations, the template of every SQL expression of the measure is appended,
        // each after a space.
        UniqueVector sqlExprCol = pMeasure.getSQLExpressionCol();
        Iterator sqlExprIterator = sqlExprCol.iterator();
        while (sqlExprIterator.hasNext())
        {
            Object sqlExprObj = sqlExprIterator.next();
            SQLExpression sqlExpr = (SQLExpression) sqlExprObj;
            msg += " " + sqlExpr.getTemplate();
        }
        pWriter.write(msg + "\n");
    }

    /**
     * Returns a text description of the type of a level. This form is primarily intended for debugging.
     *
     * @param pLevel Level object to be formatted.
     * @return Text description of the level's type.
     */
    static private String getLevelTypeString(Level pLevel)
    {
        String str = "unknown";
        // Maps each known level type constant to a lowercase label. Any value no case matches
        // keeps the initial "unknown", the same label UNKNOWN_LEVEL gets.
        switch (pLevel.getLevelType())
        {
            case Level.REGULAR_LEVEL :
                str = "regular";
                break;
            case Level.TIME_LEVEL :
                str = "time";
                break;
            case Level.TIME_YEARS_LEVEL :
                str = "time_years";
                break;
            case Level.TIME_HALF_YEARS_LEVEL :
                str = "time_half_years";
                break;
            case Level.TIME_QUARTERS_LEVEL :
                str = "time_quarters";
                break;
            case Level.TIME_MONTHS_LEVEL :
                str = "time_months";
                break;
            case Level.TIME_WEEKS_LEVEL :
                str = "time_weeks";
                break;
            case Level.TIME_DAYS_LEVEL :
                str = "time_days";
                break;
            case Level.TIME_HOURS_LEVEL :
                str = "time_hours";
                break;
            case Level.TIME_MINUTES_LEVEL :
                str = "time_minutes";
                break;
            case Level.TIME_SECONDS_LEVEL :
                str = "time_seconds";
                break;
            case Level.TIME_UNDEFINED_LEVEL :
                str = "time_undefined";
                break;
            case Level.UNKNOWN_LEVEL :
                str = "unknown";
                break;
        }
        return str;
    }
}
