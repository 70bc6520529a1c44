package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class is the base class for all the other classes. This class provides
 * implementation, which is used by all the classes.
 * 
 */

public class MetaObjectBase
{
    private String mSchema = "NA";

    private String mName = "NA";

    private String mBName = "NA";

    private String mComment = "";

    private MetaObjectBase mParent = null;
    private MetaObjectRoot mMetaRoot = null;

    private int mObjectType = -1; // store its object type

    private int mValid = UNCHECKED; // valid, invalid, unchecked

    /**
     * Holds MetaInvalidObject entries. The add methods keep at most one entry for each wrapped
     * meta object.
     */
    private Vector mInvalidObjects = new Vector(); // store the invalid objects

    // shared by all meta objects (static fields)
    private static String mCreateTime;
    private static String mCreator;

    // default schema and administrator name
    private static final String mDefaultSchema = "MDX";
    private static final String mAdminName = "CubingServicesAdmin";

    public static final int VECTOR_LENGTH_SHORT = 2;
    public static final int VECTOR_LENGTH_LONG = 4;

    // used in mValid flag.
    public static final int VALID = 0;
    public static final int INVALID = 1;
    public static final int UNCHECKED = 2;

    /***********************************************************************
     * Save modes (INSERT, REPLACE, IGNORE, RENAME, MERGE)
     * 
     * IGNORE -- (if the MetaObject is in the database then return false)
     * REPLACE -- (if the MetaObject is in the database then replace it, else
     * insert in to the database) INSERT -- (insert the MetaObject into the
     * database) RENAME -- (if the tableName in the MetaObject already exists in
     * the database then generate a different table name, else set this table
     * name be this MetaObject's Name) MERGE -- (if the MetaObject is in the
     * database then merge it, else insert it into the database)
     * 
     *************************************************************************/

    public static final int INSERT = 0;
    public static final int REPLACE = 1;
    public static final int IGNORE = 2;
    public static final int RENAME = 3;
    public static final int MERGE = 4;
    public static final int MERGE_REPLACE = 41;
    public static final int MERGE_IGNORE = 42;
    public static final int MERGE_RENAME = 43;
    public static final int MERGE_DEPLOY = 44;

    // message levels
    public static final int INFO = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2;

    // Define the object labels
    public static final String commonCubeModelObjLabel = "MDX.Common";
    public static final String attributeObjLabel = "attribute";
    public static final String joinObjLabel = "join";
    public static final String levelObjLabel = "level";
    public static final String hierarchyObjLabel = "hierarchy";
    public static final String dimensionObjLabel = "dimension";
    public static final String measureObjLabel = "measure";
    public static final String factsObjLabel = "facts";
    public static final String dimensionInfoObjLabel = "dimensionInfo";
    public static final String cubeObjLabel = "cube";
    public static final String cubeModelObjLabel = "cubeModel";
    public static final String attributeJoinObjLabel = "attributeJoin";
    public static final String sqlExpressionObjLabel = "sqlExpression";
    public static final String attributeRefLabel = "attributeRef";
    public static final String columnObjLabel = "column";
    public static final String dataTypeObjLabel = "datatype";
    public static final String measureRefLabel = "measureRef";
    public static final String dimensionRefLabel = "dimensionRef";
    public static final String dataSourceObjLabel = "dataSource";
    public static final String cubeFactsObjLabel = "cubeFacts";
    public static final String hierarchyRefLabel = "hierarchyRef";
    public static final String mdSchemaObjLabel = "mdSchema";
    public static final String optimizationSliceObjLabel = "optimizationSlice";
    public static final String aggregationObjLabel = "aggregation";
    public static final String defaultMeasureRefLabel = "defaultMeasureRef";
    public static final String cMemberObjLabel = "calculatedMember";
    public static final String cMemberRefLabel = "calculatedMemberRef";
    public static final String defaultMemberRefLabel = "defaultMemberRef";
    public static final String cMeasureObjLabel = "calculatedMeasure";
    public static final String cMeasureRefLabel = "calculatedMeasureRef";
    public static final String memberObjLabel = "member";
    public static final String virtualCubeModelsObjLabel = "virtualCubes";
    public static final String virtualDatasourceObjLabel = "VirtualDatasource";
    public static final String virtualVersionObjLabel = "Version";
    public static final String virtualDatasourceNameObjLabel = "Name";
    public static final String virtualDescriptionObjLabel = "Description";
    public static final String virtualTypeObjLabel = "Type";
    public static final String virtualMergeOperatorObjLabel = "MergeOperator";
    public static final String virtualCubesObjLabel = "Cubes";
    public static final String virtualDimensionsObjLabel = "Dimensions";
    public static final String virtualBaseCubeObjLabel = "BaseCube";
    public static final String virtualProviderClassObjLabel = "ProviderClass";
    public static final String virtualBaseCubeNameObjLabel = "Name";
    public static final String virtualCatalogNameObjLabel = "CatalogName";
    public static final String virtualDimensionObjLabel = "VirtualDimension";
    public static final String virtualSourceNameObjLabel = "SourceName";
    public static final String virtualOutputNameObjLabel = "OutputName";
    public static final String virtualHiddenObjLabel = "Hidden";
    public static final String virtualDefaultMemberObjLabel = "DefaultMember";
    public static final String virtualMemberObjLabel = "Member";
    public static final String virtualCalculatedMemberObjLabel = "VirtualCalculatedMember";
    public static final String virtualCalcMbrNameObjLabel = "Name";
    public static final String virtualParentUniqueIDObjLabel = "ParentUniqueID";
    public static final String virtualCalcMbrCalculationObjLabel = "Calculation";
    public static final String virtualCalcMbrSolveOrderObjLabel = "SolveOrder";
    public static final String virtualCalcMbrFormatObjLabel = "Format";
    public static final String virtualPrecidenceObjLabel = "Precidence";

    // Object type codes, used to determine the type of an object without
    // relying upon the Java object class name.
    public static final int OBJECT_TYPE_ATTRIBUTE = 0;
    public static final int OBJECT_TYPE_JOIN = 1;
    public static final int OBJECT_TYPE_LEVEL = 2;
    public static final int OBJECT_TYPE_HIERARCHY = 3;
    public static final int OBJECT_TYPE_DIMENSION = 4;
    public static final int OBJECT_TYPE_MEASURE = 5;
    public static final int OBJECT_TYPE_FACTS = 6;
    public static final int OBJECT_TYPE_DIMENSIONINFO = 7;
    public static final int OBJECT_TYPE_CUBE = 8;
    public static final int OBJECT_TYPE_CUBEMODEL = 9;
    public static final int OBJECT_TYPE_ATTRIBUTEJOIN = 10;
    public static final int OBJECT_TYPE_SQLEXPRESSION = 11;
    public static final int OBJECT_TYPE_ATTRIBUTEREF = 12;
    public static final int OBJECT_TYPE_COLUMN = 13;
    public static final int OBJECT_TYPE_DATATYPE = 14;
    public static final int OBJECT_TYPE_MEASUREREF = 15;
    public static final int OBJECT_TYPE_DIMENSIONREF = 16;
    public static final int OBJECT_TYPE_DATASOURCE = 17;
    public static final int OBJECT_TYPE_CUBEFACTS = 18;
    public static final int OBJECT_TYPE_HIERARCHYREF = 19;
    public static final int OBJECT_TYPE_MDSCHEMA = 20;
    public static final int OBJECT_TYPE_OPTIMIZATIONSLICE = 21;
    public static final int OBJECT_TYPE_AGGREGATION = 22;
    public static final int OBJECT_TYPE_DEFAULTMEASUREREF = 23;
    public static final int OBJECT_TYPE_CMEMBER = 24;
    public static final int OBJECT_TYPE_CMEMBERREF = 25;
    public static final int OBJECT_TYPE_DEFAULTMEMBERREF = 26;
    public static final int OBJECT_TYPE_CMEASURE = 27;
    public static final int OBJECT_TYPE_CMEASUREREF = 28;
    public static final int OBJECT_TYPE_MEMBER = 29;

    // define some other constants.
    public static final String undefined = "NA";
    public static final String separator = "_";
    public static final String emptyString = "";

    // mapping options
    public static final int MAPPING_ALL = 0;
    public static final int MAPPING_SHARED_DIM_ONLY = 1;

    // XML output options
    public static final int XML_REFERENCE = 0;
    public static final int XML_CONTAINMENT = 1;
    public static final int XML_CLONE = 2;

    // verify options
    public static final int VERIFY_BASE = 0; // verify base model only
    public static final int VERIFY_CM = 1; // verify both base and cube
                                           // model
    public static final int VERIFY_OPT = 2; // verify base, cube model and
                                            // optimizationSlice

    // constructor
    public MetaObjectBase( String object_schema, String object_name )
    {
        if ( object_schema != null )
            mSchema = object_schema.trim();

        if ( object_name != null )
            mName = object_name.trim();
    }

    // define the set/get method;
    public String getSchema()
    {
        return mSchema;
    }

    public void setSchema( String schemaName )
    {
        if ( schemaName != null ) mSchema = schemaName.trim();
    }

    public String getName()
    {
        return mName;
    }

    public void setName( String name )
    {
        if ( name != null ) mName = name.trim();
    }

    public String getBusinessName()
    {
        return mBName;
    }

    public void setBusinessName( String BName )
    {
        if ( BName != null ) mBName = BName.trim();
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment( String comment )
    {
        if ( comment != null ) mComment = comment.trim();
    }

    public MetaObjectBase getParent()
    {
        return mParent;
    }

    public void setParent( MetaObjectBase parent )
    {
        mParent = parent;
        // after setting the parent, using the tree structure to set the
        // mMetaRoot value.
        if ( parent != null )
            mMetaRoot = parent.getMetaRoot();
    }

    public MetaObjectRoot getMetaRoot()
    {
        // return field
        return mMetaRoot;
    }

    public void setMetaRoot( MetaObjectRoot MRoot )
    {
        mMetaRoot = MRoot;
    }

    // returns the stored root, or walks up the parent chain to find it
    public MetaObjectRoot getMetaRoot2()
    {
        // if the root is already known, avoid the overhead to find it
        if ( this.getMetaRoot() instanceof MetaObjectRoot )
        {
            return this.getMetaRoot();
        }

        MetaObjectBase objBase = this;
        // This follows parents until it reaches a MetaObjectRoot. An object without such an
        // ancestor reaches a null parent and throws NullPointerException on the next getParent.
        while ( !( objBase instanceof MetaObjectRoot ) )
            objBase = objBase.getParent();

        return (MetaObjectRoot)objBase;
    }

    // getObjectType, setObjectType
    public int getObjectType()
    {
        return mObjectType;
    }

    public void setObjectType( int type )
    {
        mObjectType = type;
    }

    public String getCreateTime()
    {
        return mCreateTime;
    }

    public void setCreateTime( String ctime )
    {
        // Unlike the other setters this one has no null check, and a null value throws. The value
        // is static, so setting it changes the value for every meta object.
        mCreateTime = ctime.trim();
    }

    public String getCreator()
    {
        return mCreator;
    }

    public void setCreator( String creator )
    {
        // Static, like the create time, so it is shared by all meta objects.
        if ( creator != null ) mCreator = creator.trim();
    }

    // get the default schema
    public String getDefaultSchema()
    {
        return mDefaultSchema;
    }

    // get the administrator name
    public String getAdminName()
    {
        return mAdminName;
    }

    public Connection getConnection()
    {
        MetaObjectBase objBase = this;
        // The walk stops at the first MDSchema ancestor, and that ancestor's getConnection is
        // called. An object with no MDSchema above it throws NullPointerException.
        while ( !( objBase instanceof MDSchema ) )
            objBase = objBase.getParent();

        return objBase.getConnection();
    }

    // get XML string for the start tag
    String getXMLOutput( String elementLabel, int option )
    {
        if ( option == XML_CONTAINMENT || option == XML_CLONE )
        {
            // A comment equal to "NA" is treated like an empty one and no comments attribute is
            // written.
            if ( mComment.equals( undefined ) || mComment.length() == 0 )
                return "<" + elementLabel + " " + "name=\""
                    + convertToXMLChars( mName ) + "\"" + " schema=\"" + convertToXMLChars( mSchema ) + "\"" + " businessName=\""
                    + convertToXMLChars( mBName ) + "\"" + ">\r\n";
            else
                return "<" + elementLabel + " " + "name=\""
                    + convertToXMLChars( mName ) + "\"" + " schema=\"" + convertToXMLChars( mSchema ) + "\"" + " businessName=\""
                    + convertToXMLChars( mBName ) + "\"" + " comments=\""
                    + convertToXMLChars( mComment ) + "\"" + ">\r\n";
        } else if ( option == XML_REFERENCE )
        {
            // The reference form adds createTime and creator. These are static, so every object
            // writes the same values, and they are not escaped.
            if ( mComment.equals( undefined ) || mComment.length() == 0 )
                return "<" + elementLabel + " " + "name=\""
                    + convertToXMLChars( mName ) + "\"" + " schema=\"" + convertToXMLChars( mSchema ) + "\"" + " businessName=\""
                    + convertToXMLChars( mBName ) + "\"" + " createTime=\"" + mCreateTime + "\""
                    + " creator=\"" + mCreator + "\"" + ">\r\n";
            else
                return "<" + elementLabel + " " + "name=\""
                    + convertToXMLChars( mName ) + "\"" + " schema=\"" + convertToXMLChars( mSchema ) + "\"" + " businessName=\""
                    + convertToXMLChars( mBName ) + "\"" + " createTime=\"" + mCreateTime + "\""
                    + " creator=\"" + mCreator + "\"" + " comments=\""
                    + convertToXMLChars( mComment ) + "\"" + ">\r\n";
        } else
        {
            // invalid option, just do nothing
            return "";
        }
    }

    // for the end tag
    String getXMLOutputEnd( String elementLabel )
    {
        return "</" + elementLabel + ">\r\n";
    }

    //
    // toString() is very common, needs to be used in other classes and packages
    // thus define it with public.
    @Override
    public String toString()
    {
        return generateID( mSchema, mName );
    }

    // ID followed by the business name, if there is one
    String toString2()
    {
        // A business name of "NA" is not empty, so it is still appended after a dot.
        if ( mBName.length() == 0 )
            return generateID( mSchema, mName );
        else 
            return generateID( mSchema, mName) + "." + mBName; 
    }

    // generateID(String,String), using which the other classes can get
    // the ID directly without first creating an instance.
    public static String generateID( String arg_schema, String arg_name )
    {
        String schema = "";
        if ( arg_schema != null ) schema = arg_schema.trim();
        String name = "";
        if ( arg_name != null ) name = arg_name.trim();

        String id = "";

        // Examples of the ID: ("MDX", "Sales") gives "MDX.Sales", (null, "Sales") gives "Sales",
        // ("MDX", "") gives "MDX.", and (null, null) gives "".
        if ( ( schema.length() != 0 ) && ( name.length() != 0 ) )
            id = schema + "." + name;
        else if ( ( schema.length() == 0 ) && ( name.length() != 0 ) )
            id = name;
        else if ( ( schema.length() != 0 ) && ( name.length() == 0 ) )
            id = schema + ".";
        else if ( ( schema.length() == 0 ) && ( name.length() == 0 ) )
            id = "";

        return id;
    }

    // to get the schema substring in the ID string
    public static String getSchemaString( String ID )
    {
        // discard the input with null
        if ( ID == null ) return null;

        // The split is at the first dot, so "A.B.C" gives schema "A". An ID without a dot, such as
        // one built with an empty schema, has no schema and yields null.
        int index = ID.indexOf( "." );
        // discard invalid inputs
        if ( index == -1 ) return null;

        return ID.substring( 0, index );
    }

    // to get the name substring in the ID string
    public static String getNameString( String ID )
    {
        // discard the input with null
        if ( ID == null ) return null;

        int index = ID.indexOf( "." );
        // no schema part, the whole ID is the name
        if ( index == -1 ) return ID;

        // Everything after the first dot is the name, so "A.B.C" gives "B.C" and "MDX." gives "".
        return ID.substring( index + 1 );
    }

    // Appends the suffix "_1" to the name, or increments an existing
    // numeric suffix.
    public void padName()
    {
        // Only the text after the last separator is taken as a counter. For example "SALES_3"
        // becomes "SALES_4", "SALES" becomes "SALES_1", and "SALES_Q" becomes "SALES_Q_1".
        int pos = mName.lastIndexOf( separator );
        if ( pos == -1 )
        {
            mName += MetaObjectBase.separator + "1";
        } else
        {
            String str = mName.substring( 0, pos );
            String strTmp = mName.substring( pos + separator.length() );

            int i = 0;
            try
            {
                // A value such as "-1" also parses, so "A_-1" becomes "A_0". A number past the int
                // range throws and takes the catch branch.
                i = Integer.parseInt( strTmp ) + 1;

                mName = str + separator + String.valueOf( i );
            } catch ( NumberFormatException e )
            {
                // A non-numeric tail is kept and a new "_1" is appended, so the existing separator
                // is not reused as a counter position.
                mName += separator + "1";
            }
        }
    }

    //
    // construct the object from the attributes of the start tag
    // (e.g., <attribute name="..." schema="..." ...>)
    MetaObjectBase( String input )
    {
        // get the right bound of the header, then only search the
        // substring before it.
        int indexRightClosingSign = input.indexOf( ">" );

        // The leading space keeps " name" from matching inside another attribute name that ends in
        // "name". The search can still match a longer attribute that starts with " name".
        int indexName = input.indexOf( " name", 0 );
        if ( ( ( indexName != -1 ) && ( indexName <= indexRightClosingSign ) ) )
        {
            // The offset 4 skips "name" after the leading space, so the search for '=' starts
            // inside the key. Offsets 6, 12 and 8 below do the same for " schema", " businessName"
            // and " comments".
            int indexEqual = input.indexOf( '=', indexName + 4 );
            if ( ( ( indexEqual != -1 ) && ( indexEqual <= indexRightClosingSign ) ) )
            {
                int indexBeginQuote = input.indexOf( '"', indexEqual + 1 );
                if ( ( ( indexBeginQuote != -1 ) && ( indexBeginQuote <= indexRightClosingSign ) ) )
                {
                    int indexEndQuote = input.indexOf( '"',
                        indexBeginQuote + 1 );
                    if ( ( ( indexEndQuote != -1 ) && ( indexEndQuote <= indexRightClosingSign ) ) )
                    {
                        mName = input.substring( indexBeginQuote + 1,
                            indexEndQuote );
                        // Values are decoded here but not trimmed, unlike the values taken by the
                        // setters and the String constructor.
                        mName = convertFromXMLChars( mName );
                    }
                }
            }
        }

        // Attribute order in the tag does not matter, because each key is searched from the start
        // of the input.
        int indexSchema = input.indexOf( " schema", 0 );
        if ( ( ( indexSchema != -1 ) && ( indexSchema <= indexRightClosingSign ) ) )
        {
            int indexEqual = input.indexOf( '=', indexSchema + 6 );
            if ( ( ( indexEqual != -1 ) && ( indexEqual <= indexRightClosingSign ) ) )
            {
                int indexBeginQuote = input.indexOf( '"', indexEqual + 1 );
                if ( ( ( indexBeginQuote != -1 ) && ( indexBeginQuote <= indexRightClosingSign ) ) )
                {
                    int indexEndQuote = input.indexOf( '"',
                        indexBeginQuote + 1 );
                    if ( ( ( indexEndQuote != -1 ) && ( indexEndQuote <= indexRightClosingSign ) ) )
                    {
                        mSchema = input.substring( indexBeginQuote + 1,
                            indexEndQuote );
                        mSchema = convertFromXMLChars( mSchema );
                    }
                }
            }
        }

        int indexBName = input.indexOf( " businessName", 0 );
        if ( ( ( indexBName != -1 ) && ( indexBName <= indexRightClosingSign ) ) )
        {
            int indexEqual = input.indexOf( '=', indexBName + 12 );
            if ( ( ( indexEqual != -1 ) && ( indexEqual <= indexRightClosingSign ) ) )
            {
                int indexBeginQuote = input.indexOf( '"', indexEqual + 1 );
                if ( ( ( indexBeginQuote != -1 ) && ( indexBeginQuote <= indexRightClosingSign ) ) )
                {
                    int indexEndQuote = input.indexOf( '"',
                        indexBeginQuote + 1 );
                    if ( ( ( indexEndQuote != -1 ) && ( indexEndQuote <= indexRightClosingSign ) ) )
                    {
                        mBName = input.substring( indexBeginQuote + 1,
                            indexEndQuote );
                        mBName = convertFromXMLChars( mBName );
                    }
                }
            }
        }

        int indexComment = input.indexOf( " comments", 0 );
        if ( ( ( indexComment != -1 ) && ( indexComment <= indexRightClosingSign ) ) )
        {
            int indexEqual = input.indexOf( '=', indexComment + 8 );
            if ( ( ( indexEqual != -1 ) && ( indexEqual <= indexRightClosingSign ) ) )
            {
                int indexBeginQuote = input.indexOf( '"', indexEqual + 1 );
                if ( ( ( indexBeginQuote != -1 ) && ( indexBeginQuote <= indexRightClosingSign ) ) )
                {
                    int indexEndQuote = input.indexOf( '"',
                        indexBeginQuote + 1 );
                    if ( ( ( indexEndQuote != -1 ) && ( indexEndQuote <= indexRightClosingSign ) ) )
                    {
                        mComment = input.substring( indexBeginQuote + 1,
                            indexEndQuote );
                        mComment = convertFromXMLChars( mComment );
                    }
                }
            }
        }
    }

    String findFieldValue( String input, String key, int offset )
    {
        int indexKey = -1;
        int indexBeginQuote = -1;
        int indexEndQuote = -1;

        // Appending "=" means the key must be directly followed by '=' with no space, as in
        // name="x".
        key += "=";

        indexKey = input.indexOf( key, offset );
        indexBeginQuote = input.indexOf( '"', indexKey + key.length() );
        indexEndQuote = input.indexOf( '"', indexBeginQuote + 1 );

        // The checks happen after the searches. If the key is missing, indexKey is -1 and the
        // quote search starts near the start of the input, but the result is still discarded here.
        if ( indexKey == -1 || indexBeginQuote == -1 || indexEndQuote == -1 )
            return null;

        return input.substring( indexBeginQuote + 1, indexEndQuote );
    }

    // extract the following field value and return
    int extractFieldValue( String input, String key, int offset,
        Vector<String> value )
    {
        // offset is the next index number after the previous occurred key
        // use it to limit the search loop
        int indexKey = -1;
        // A negative offset is treated as 0 instead of being passed to indexOf.
        if ( offset >= 0 )
            indexKey = input.indexOf( key, offset );
        else
            indexKey = input.indexOf( key, 0 );

        // The key may be separated from '=' by spaces, unlike findFieldValue. If no key is found
        // the following searches run from small offsets, but the -1 check below discards their
        // results.
        int indexEqual = input.indexOf( '=', indexKey + key.length() );
        int indexBeginQuote = input.indexOf( '"', indexEqual + 1 );
        int indexEndQuote = input.indexOf( '"', indexBeginQuote + 1 );

        if ( indexKey == -1 || indexEqual == -1 || indexBeginQuote == -1
            || indexEndQuote == -1 )
            return -1;

        // Values are appended to the vector in order and are not XML-decoded.
        value.add( input.substring( indexBeginQuote + 1, indexEndQuote ) );

        // The returned index is the closing quote, so a caller can pass it as the next offset to
        // read the next occurrence of the same key.
        return indexEndQuote;
    }

    //
    // extract the following XML content, which is enclosed with
    // <name ... > and </name>
    // support both one-close-only and tailor-made cases.
    //
    // return the offset after the end of the entire element.
    int findXMLContent( String input, String name, int offset,
        Vector<String> value, MetadataMessage mdMessage ) throws MetadataException {
        int indexName = -1;
        int indexSearchStart = -1;
        int indexClosingSign = -1;
        int indexClosingSign2 = -1;

        // The trailing space makes "<level " not match "<levelKeyRef". The bare "<name>" form is
        // tried only when no start tag with attributes exists after offset.
        String myName = "<" + name + " ";
        indexName = input.indexOf( myName, offset );
        // 2 covers "<" and the space. In the fallback below 1 covers "<" only, so the search for
        // the closing sign starts at or before the '>' of the start tag.
        indexSearchStart = indexName + name.length() + 2;

        if ( indexName == -1 )
        {
            myName = "<" + name + ">";
            indexName = input.indexOf( myName, offset );
            indexSearchStart = indexName + name.length() + 1;

            if ( indexName == -1 ) return -1;
        }

        // "/>" may belong to a nested child, so it is compared against the first '>' to decide
        // whether this element closes itself.
        indexClosingSign = input.indexOf( "/>", indexSearchStart );
        indexClosingSign2 = input.indexOf( ">", indexSearchStart );

        if ( ( indexClosingSign == -1 ) && ( indexClosingSign2 == -1 ) )
        {
            Object[] arguments = {name};
            String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                arguments );
            logMessage( message, ERROR, mdMessage );
            throw new MetadataException.ClosingTagNotFound( arguments );
        }

        // in some case, both indexClosingSign and indexClosingSign2 exist.
        if ( ( indexClosingSign >= 0 ) && ( indexClosingSign2 >= 0 ) )
        {
            // indexClosingSign2 is at the current object's ending or
            // the nested object
            if ( indexClosingSign > indexClosingSign2 )
            {
                myName = "</" + name + ">";
                // The first "</name>" after the start tag is used, so a nested element with the
                // same name would end the content early.
                int indexEndTag = input.indexOf( myName, indexClosingSign2 + 1 );

                if ( indexEndTag == -1 )
                {
                    Object[] arguments = {name};
                    String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                        arguments );
                    logMessage( message, ERROR, mdMessage );
                    throw new MetadataException.ClosingTagNotFound( arguments );
                }

                // value must already hold an element at index 0, because set does not grow the
                // vector. The stored text runs from '<' to just before the end tag and excludes
                // "</name>".
                value.set( 0, input.substring( indexName, indexEndTag ) );
                // 3 is the length of "</" plus ">". For example, for name "level" and an end tag
                // at index 100, the next offset is 108, just past "</level>".
                offset = indexEndTag + name.length() + 3;
            } else
            // the element closes itself with "/>"
            {
                value.set( 0, input
                    .substring( indexName, indexClosingSign + 2 ) );

                // 2 moves past "/>", so the caller resumes right after the self-closing element.
                offset = indexClosingSign + 2;
            }
        } else if ( indexClosingSign >= 0 ) // only <xx..../>
        {
            value.set( 0, input.substring( indexName,
                indexClosingSign + 2 ) );

            offset = indexClosingSign + 2;
        } else
        {
            myName = "</" + name + ">";
            int indexEndTag = input.indexOf( myName, indexClosingSign2 + 1 );

            if ( indexEndTag == -1 )
            {
                Object[] arguments = {name};
                String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                    arguments );
                logMessage( message, ERROR, mdMessage );
                throw new MetadataException.ClosingTagNotFound( arguments );
            }

            value.set( 0, input.substring( indexName, indexEndTag ) );
            offset = indexEndTag + name.length() + 3;
        }
        return offset;
    }

    // this method is used to read complex virtual data model XML fragments
    int findXMLContentVirtualCubes( String input, String name, int offset,
        Vector<String> value, MetadataMessage mdMessage ) throws MetadataException {
        // call findXMLContent
        int rc = findXMLContent( input, name, offset, value, mdMessage );

        // post-process xml fragment, strip everything up to the end of the start tag
        if ( rc != -1 )
        {
            String xmlString = value.get( 0 );
            if ( value.get( 0 ).indexOf( ">" ) >= 0 )
            {
                // This keeps only the text after the first '>'. For a self-closing element that is
                // an empty string.
                xmlString = xmlString.substring( xmlString.indexOf( ">" ) + 1 );
            }
            value.set( 0, xmlString );
        }
        return rc;
    }

    // get the xml tag
    String getXMLTag( String name, String value )
    {
        String returnString = "";

        // An empty or null value yields no element at all, so the output never holds empty tags
        // such as "<x></x>".
        if ( value == null || value.equals( MetaObjectBase.emptyString ) )
            return "";

        returnString += "<" + name + ">";
        // The value is written as given, without convertToXMLChars, so callers must pass text that
        // is already escaped.
        returnString += value;
        returnString += "</" + name + ">\r\n";

        return returnString;
    }

    //
    // compare only the common meta fields, i.e.,
    // name, schema, BName, and Comment.
    //
    boolean equals( MetaObjectBase object )
    {
        // both objects must be of the same class
        if ( !getClass().getName().equals( object.getClass().getName() ) )
            return false;

        if ( mSchema != null )
        {
            if ( !mSchema.equals( object.getSchema() ) ) return false;
        } else
        {
            if ( object.getSchema() != null ) return false;
        }

        if ( mName != null )
        {
            if ( !mName.equals( object.getName() ) ) return false;
        } else
        {
            if ( object.getName() != null ) return false;
        }

        if ( mBName != null )
        {
            if ( !mBName.equals( object.getBusinessName() ) ) return false;
        } else
        {
            if ( object.getBusinessName() != null ) return false;
        }

        if ( mComment != null )
        {
            if ( !mComment.equals( object.getComment() ) ) return false;
        } else
        {
            if ( object.getComment() != null ) return false;
        }

        return true;
    }

    // delegates to equals(MetaObjectBase) for meta objects
    @Override
    public boolean equals( Object object )
    {
        if ( ( object instanceof MetaObjectBase ) )
        {
            return equals( (MetaObjectBase)object );
        }
        return false;

    }

    // default message output, to standard output
    public void message( String message )
    {
        System.out.println( message );
    }

    // empty here, subclasses may provide their own implementation
    void dump( int indentLevel, boolean bChildren )
    {
    }

    // empty here, subclasses may provide their own implementation
    void writeXMLString( Object outputDev, int option )
    {

    }

    //
    // XML strings for frequently-used references
    //
    String getXMLOutputRef( String refLabel )
    {
        if ( refLabel.equals( "leftAttr" ) )
        {
            return "<leftAttributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "rightAttr" ) )
        {
            return "<rightAttributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "keyAttr" ) )
        {
            return "<levelKeyRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "defaultAttr" ) )
        {
            return "<defaultAttributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "relatedAttr" ) )
        {
            return "<relatedAttributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "levelRef" ) )
        {
            // This branch casts this to Level and must only be used on Level objects, or it throws
            // ClassCastException.
            Level myLevel = (Level)this; // convert from MetaObjectBase to Level
            // needed by getLevelCategory
            if ( myLevel.getLevelCategory() == Level.ANY_CUBELEVEL ) // any level
                return "<anyLevel/>\r\n";
            else if ( myLevel.getLevelCategory() == Level.ALL_CUBELEVEL ) // all level
                return "<allLevel/>\r\n";
            else return "<levelRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "attributeRef" ) )
        {
            return "<attributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "measureRef" ) )
        {
            return "<measureRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "dimensionRef" ) )
        {
            return "<dimensionRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "hierarchyRef" ) )
        {
            // the parent is assumed to be a dimension
            Dimension myDimension = (Dimension)this.getParent();
            String strDimensionCategory;
            if ( myDimension.getParent().toString().equals( "MDX.Common" ) )
                strDimensionCategory = "public";
            else strDimensionCategory = "private";
            return "<hierarchyRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" "
                +
                // pass dimension attribute
                "dimensionName=\""
                + convertToXMLChars( myDimension.getName() ) + "\" "
                + "dimensionSchema=\""
                + convertToXMLChars( myDimension.getSchema() ) + "\" "
                + "dimensionCategory=\"" + strDimensionCategory + "\""
                + "/>\r\n";
        } else if ( refLabel.equals( "defaultMeasureRef" ) )
        {
            return "<defaultMeasureRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "joinRef" ) )
        {
            return "<joinRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "hierarchyRefR3" ) )
        {
            return "<hierarchyRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "cubeDimensionRef" ) )
        {
            return "<cubeDimensionRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "cubeHierarchyRef" ) )
        {
            return "<cubeHierarchyRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "cubeLevelRef" ) )
        {
            return "<cubeLevelRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "cubeModelRef" ) )
        {
            return "<cubeModelRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else if ( refLabel.equals( "cubeFactsRef" ) )
        {
            return "<cubeFactsRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "optimizationSliceBegin" ) )
        {
            return "<optimizationSlice " + "type=\"drilldown\">\r\n";
        } else if ( refLabel.equals( "optimizationSliceEnd" ) )
        {
            return "</optimizationSlice>\r\n";
        } else if ( refLabel.equals( "optimizationLevelBegin" ) )
        {
            return "<optimizationLevel>\r\n";
        } else if ( refLabel.equals( "optimizationLevelEnd" ) )
        {
            return "</optimizationLevel>\r\n";
        } else if ( refLabel.equals( "anyLevel" ) )
        {
            return "<anyLevel/>\r\n";
        } else if ( refLabel.equals( "allLevel" ) )
        {
            return "<allLevel/>\r\n";
        } else if ( refLabel.equals( "factsRef" ) )
        {
            return "<factsRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        }

        else
        {
            // An unknown label writes nothing, not an error.
            return "";
        }
    }

    //
    // XML strings for references that carry an extra property
    //
    String getXMLOutputRef( String refLabel, String property )
    {
        if ( refLabel.equals( "orderAttr" ) )
        {
            return "<orderAttributeRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" " + "order=\""
                + property + "\"/>\r\n";
        } else if ( refLabel.equals( "dimensionRef" ) )
        {
            return "<dimensionRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" "
                + "category=\"" + property + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "cubeDimensionRef" ) )
        {
            // the property is appended to the name in parentheses
            String strTmp = this.getName() + " (" + property + ")";

            return "<cubeDimensionRef " + "name=\""
                + convertToXMLChars( strTmp ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "defaultMemberRef" ) )
        {
            return "<defaultMemberRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" "
                + "parentName=\"" + property + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "defaultMeasureRef" ) )
        {
            return "<defaultMeasureRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" "
                + "parentName=\"" + property + "\"" + "/>\r\n";
        } else if ( refLabel.equals( "calculatedMeasureRef" ) )
        {
            return "<calculatedMeasureRef " + "name=\""
                + convertToXMLChars( this.getName() ) + "\" " + "schema=\""
                + convertToXMLChars( this.getSchema() ) + "\" "
                + "parentName=\"" + property + "\"" + "/>\r\n";
        }

        else
        {
            return "";
        }
    }

    //
    // write a reference to the given output device
    //
    void writeXMLStringRef( Object outputDev, String refLabel )
    {
        try
        {
            // Use instanceof operator to recognize the passed output device
            if ( outputDev instanceof FileWriter )
            {
                FileWriter fw = (FileWriter)outputDev;
                fw.write( getXMLOutputRef( refLabel ) );
            } else if ( outputDev instanceof OutputStreamWriter )
            {
                OutputStreamWriter osw = (OutputStreamWriter)outputDev;
                osw.write( getXMLOutputRef( refLabel ) );
            }

            else if ( outputDev instanceof TextArrayRef )
            {
                TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText( getXMLOutputRef( refLabel ) );
            }

        } catch ( Exception ex )
        {
            System.out.println( ex );
        }
    }

    // property is the attribute for the XML element
    void writeXMLStringRef( Object outputDev, String refLabel, String property )
    {
        try
        {
            // Use instanceof operator to recognize the passed output device
            if ( outputDev instanceof FileWriter )
            {
                FileWriter fw = (FileWriter)outputDev;
                fw.write( getXMLOutputRef( refLabel, property ) );
            } else if ( outputDev instanceof OutputStreamWriter )
            {
                OutputStreamWriter osw = (OutputStreamWriter)outputDev;
                osw.write( getXMLOutputRef( refLabel, property ) );
            }

            else if ( outputDev instanceof TextArrayRef )
            {
                TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText( getXMLOutputRef( refLabel, property ) );
            }

        } catch ( Exception ex )
        {
            System.out.println( ex );
        }
    }

    // re-define the verify() method, based upon the each object.
    // the parameter mdMessage is used to return the message strings.
    // Return value is used to indicate if the current object is valid or
    // not. true -- valid; false -- invalid.
    public boolean verify( int option, MetadataMessage mdMessage )
    {
        // the base class has nothing to check
        boolean bValid = true;

        // set the verify flag at the end of verify() method.
        if ( bValid )
            setVerifyStatus( VALID );
        else
            setVerifyStatus( INVALID );

        return bValid;
    }

    // get the current verify() status
    public int getVerifyStatus()
    {
        return mValid;
    }

    // set the verifyStatus
    public void setVerifyStatus( int verifyStatus )
    {
        mValid = verifyStatus;
    }

    public String getVerifyStatusString()
    {
        String verifyStatus = "unknown";
        switch ( mValid )
        {
            case VALID:
                verifyStatus = "valid";
                break;
            case INVALID:
                verifyStatus = "invalid";
                break;
            case UNCHECKED:
                verifyStatus = "unchecked";
                break;
            default:
                break;
        }
        return verifyStatus;
    }

    public void setVerifyStatus( String verifyStatus )
    {
        // default value
        mValid = UNCHECKED;
        // Any other string, including an unknown one, leaves the status UNCHECKED. A null value
        // throws.
        if ( verifyStatus.equals( "valid" ) ) mValid = VALID;
        else if ( verifyStatus.equals( "invalid" ) ) mValid = INVALID;
        else if ( verifyStatus.equals( "unchecked" ) ) mValid = UNCHECKED;
    }

    // add an invalid object, skipping duplicates
    protected void addInvalidObject( MetaInvalidObject invalidObj )
    {
        boolean bFound = false;
        for ( int i = 0; i < mInvalidObjects.size(); ++i )
        {
            MetaInvalidObject metaInvalidObj = (MetaInvalidObject)mInvalidObjects
                .get( i );

            // Duplicates are judged by the identity of the wrapped meta object, not by equals, so
            // two wrappers of the same object are added only once.
            if ( metaInvalidObj.getMetaObject() == invalidObj.getMetaObject() )
            {
                bFound = true;
                break;
            }
        }

        // add it to the vector if not the duplicated object
        if ( !bFound ) mInvalidObjects.add( invalidObj );

    }

    // bFlag:
    // true: insert the invalidObject at the head of the vector
    // false: append it at the end
    protected void addInvalidObject( MetaInvalidObject invalidObj,
        boolean bFlag )
    {
        boolean bFound = false;
        for ( int i = 0; i < mInvalidObjects.size(); ++i )
        {
            MetaInvalidObject metaInvalidObj = (MetaInvalidObject)mInvalidObjects
                .get( i );

            if ( metaInvalidObj.getMetaObject() == invalidObj.getMetaObject() )
            {
                bFound = true;
                break;
            }
        }

        // add it to the vector if not the duplicated object
        if ( !bFound )
        {
            if ( !bFlag )
                mInvalidObjects.add( invalidObj );
            else
            // insert at the first position
                mInvalidObjects.insertElementAt( invalidObj, 0 );
        }

    }

    protected void addInvalidObjects( Vector vInvalidObj )
    {
        // Appends only, through the duplicate-skipping overload.
        for ( int i = 0; i < vInvalidObj.size(); ++i )
            addInvalidObject( (MetaInvalidObject)vInvalidObj.get( i ) );
    }

    protected void clearInvalidObjects()
    {
        mInvalidObjects.clear();
    }

    public Vector getInvalidObjects()
    {
        // This returns the live vector, so changes made by the caller affect this object's list.
        return mInvalidObjects;
    }

    // remove all <!-- ... --> comment blocks from the XML input
    String removeXMLComments( String xmlInput, MetadataMessage mdMessage )
      throws MetadataException {
        StringBuffer myInput = new StringBuffer( xmlInput );

        int idxStartPos;
        int idxEndPos;

        // begin tag
        String myString = "<!--";
        // closing tag
        String myStringClose = "-->";

        // step 1: get the begin tag
        while ( ( ( idxStartPos = myInput.indexOf( myString, 0 ) ) != -1 ) )
        {
            // step 2: search the closing tag
            idxEndPos = myInput.indexOf( myStringClose, idxStartPos + 4 );

            if ( idxEndPos == -1 )
            {
                Object[] arguments = {"comment block"};
                String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                    arguments );
                logMessage( message, ERROR, mdMessage );
                throw new MetadataException.ClosingTagNotFound( arguments );
            }
            // include the closing tag
            idxEndPos += myStringClose.length();

            // step 3: remove the comment block
            myInput = myInput.delete( idxStartPos, idxEndPos );
        }

        // now convert the block back to string style object
        myString = new String( myInput );
        return myString;
    }

    // remove the <?xml ...?> declaration and the <olap:metadata ...> start tag
    String removeXMLHeader( String xmlInput, MetadataMessage mdMessage )
      throws MetadataException {
        StringBuffer myInput = new StringBuffer( xmlInput );

        int idxStartPos;
        int idxEndPos;

        // begin header tag
        String myString = "<?xml";
        // closing tag
        String myStringClose = "?>";

        // step 1: get the begin tag
        if ( ( idxStartPos = myInput.indexOf( myString, 0 ) ) != -1 )
        {
            // step 2: search the closing tag
            idxEndPos = myInput.indexOf( myStringClose, idxStartPos
                + myString.length() );

            if ( idxEndPos == -1 )
            {
                Object[] arguments = {"header block (1)"};
                String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                    arguments );
                logMessage( message, ERROR, mdMessage );
                throw new MetadataException.ClosingTagNotFound( arguments );
            }
            // include the closing sign
            idxEndPos += myStringClose.length();

            myInput = myInput.delete( idxStartPos, idxEndPos );
        }

        // same for the olap:metadata start tag
        myString = "<olap:metadata";
        myStringClose = ">";

        if ( ( idxStartPos = myInput.indexOf( myString, 0 ) ) != -1 )
        {
            // search the closing tag
            idxEndPos = myInput.indexOf( myStringClose, idxStartPos
                + myString.length() );

            if ( idxEndPos == -1 )
            {
                Object[] arguments = {"header block (2)"};
                String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                    arguments );
                logMessage( message, ERROR, mdMessage );
                throw new MetadataException.ClosingTagNotFound( arguments );
            }
            // include the closing sign
            idxEndPos += myStringClose.length();

            myInput = myInput.delete( idxStartPos, idxEndPos );
        }

        // now convert the block back to string style object
        myString = new String( myInput );

        return myString;
    }

    // remove the footer: </olap:metadata>
    String removeXMLFooter( String xmlInput, MetadataMessage mdMessage )
      throws MetadataException {
        StringBuffer myInput = new StringBuffer( xmlInput );

        int idxStartPos;
        int idxEndPos;

        // begin footer tag
        String myString = "</olap:metadata";
        // closing sign
        String myStringClose = ">";

        // step 1: get the begin tag
        if ( ( idxStartPos = myInput.indexOf( myString, 0 ) ) != -1 )
        {
            // step 2: search the closing sign
            idxEndPos = myInput.indexOf( myStringClose, idxStartPos
                + myString.length() );

            if ( idxEndPos == -1 )
            {
                Object[] arguments = {"foot block"};
                String message = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND",
                    arguments );
                logMessage( message, ERROR, mdMessage );
                throw new MetadataException.ClosingTagNotFound( arguments );
            }
            // include the closing sign
            idxEndPos += myStringClose.length();

            myInput = myInput.delete( idxStartPos, idxEndPos );
        }

        // now convert the block back to string style object
        myString = new String( myInput );

        return myString;
    }

    // generate the begin tag contents
    String getXMLHeader()
    {
        // Paired with removeXMLHeader and removeXMLFooter, which strip exactly these two tags when
        // the text is read back.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<olap:metadata xmlns:olap=\"http://www.ibm.com/olap\" xmlns=\"http://www.ibm.com/olap\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.0.0\">\r\n";
    }

    // generate end tag
    String getXMLFooter()
    {
        return "</olap:metadata>\r\n";
    }

    //
    // Return the path of this object in the tree, up to (excluding) the
    // MetaObjectRoot: [schema,name].[schema,name]...
    // DimensionInfo, Aggregation and CubeSlice are shown by their class name.
    //
    public String getFullPath()
    {
        StringBuffer fullPath = new StringBuffer();
        MetaObjectBase currObj = this;
        // At least one segment is always written. The walk needs a MetaObjectRoot ancestor, or it
        // fails on a null parent.
        do
        {
            StringBuffer name = new StringBuffer();
            name.append( '[' );
            if ( currObj instanceof DimensionInfo
                || currObj instanceof Aggregation
                || currObj instanceof CubeSlice )
            {
                String fullClassName = currObj.getClass().getName();
                int index = fullClassName.lastIndexOf( "." );
                name.append( fullClassName.substring( index + 1, fullClassName
                    .length() ) );
            } else
            {
                name.append( currObj.getSchema() );
                name.append( ',' );
                name.append( currObj.getName() );
            }
            name.append( ']' );
            if ( fullPath.length() > 0 )
                fullPath.insert( 0, '.' );
            // Each ancestor's segment is put in front, so the path reads from the top down, for
            // example "[MDX,Model].[MDX,Dim]".
            fullPath.insert( 0, name );
            currObj = currObj.getParent();
        } while ( !( currObj instanceof MetaObjectRoot ) );

        return fullPath.toString();
    }

    // Return a name that is unique in the collection, padding the object's
    // name with a suffix when needed. Returns null if the object itself is
    // already in the collection.
    public String getUniqueName( UniqueVector collection,
        MetaObjectBase object, MetadataMessage mdMessage )
    {
        int i = 0;

        // store the error message
        String message = "";
        String name = object.getName();
        boolean bFound = true;
        int size = collection.size();
        // Each collision pads the name and restarts the scan from the first element, because the
        // new name may collide with an element already checked. The loop ends only when a full
        // pass finds no collision, or returns null when the object itself is in the collection.
        while ( bFound == true )
        {
            for ( i = 0; i < size; ++i )
            {
                MetaObjectBase base = collection.get( i );

                // 1. the object is already in the collection
                if ( base.equals( object ) )
                {
                    message = "The input object is in the collection";

                    if ( mdMessage != null )
                        mdMessage.addErrorMessage( message );
                    else
                        message( message );

                    return null;
                }
                // 2. name collision, pad the name and start over
                else if ( object.toString().equals( base.toString() ) )
                {
                    // padName changes the object passed in, not only the returned string, so the
                    // caller's object keeps the padded name.
                    object.padName();
                    name = object.getName();

                    break;
                }
            }

            // the whole collection was checked without collision
            if ( i == size ) bFound = false;
        }

        return name;
    }

    //
    // convert the meta data columns from text string
    // into XML content.
    // Mapping: from (< > " & ') to (&lt; &gt; &quot; &amp; &apos;)
    //
    public static String convertToXMLChars( String arg )
    {
        String returnArgument = arg;
        if ( returnArgument != null )
        {
            // '&' must be escaped first, or the '&' of every entity added by the later passes
            // would become "&amp;". For example "a<b" gives "a&lt;b", not "a&amp;lt;b".
            returnArgument = returnArgument.replaceAll( "&", "&amp;" );
            returnArgument = returnArgument.replaceAll( "<", "&lt;" );
            returnArgument = returnArgument.replaceAll( ">", "&gt;" );
            returnArgument = returnArgument.replaceAll( "\"", "&quot;" );
            returnArgument = returnArgument.replaceAll( "\'", "&apos;" );
        }
        return returnArgument;

    }

    //
    // convert the meta data columns from XML semantic character
    // into original meta data values
    // Mapping: from (&lt; &gt; &quot; &amp; &apos;) to (< > " & ')
    //
    public static String convertFromXMLChars( String arg )
    {
        String returnArgument = arg;
        if ( returnArgument != null )
		{
			// Every entity decoded below starts with '&', so text without '&' cannot change and
			// the five replaceAll passes are skipped.
			if( returnArgument.contains("&") ) // only if the argument contains '&', it could contain a special XML character
			{
				returnArgument = returnArgument.replaceAll( "&lt;", "<" );
				returnArgument = returnArgument.replaceAll( "&gt;", ">" );
				returnArgument = returnArgument.replaceAll( "&apos;", "\'" );
				returnArgument = returnArgument.replaceAll( "&quot;", "\"" );
				// "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<". Decoding
				// it first would unescape twice.
				returnArgument = returnArgument.replaceAll( "&amp;", "&" );
			}
		}
        return returnArgument;

    }

    // if mdMessage is not null output to mdMessage at level info,
    // warn, or error. If null, write to standard output.
	public void logMessage(String outMsg, int messageLevel, MetadataMessage mdMessage )
	{
		if( mdMessage != null ){
			if (messageLevel == ERROR){
				mdMessage.addErrorMessage( outMsg );
			} else if (messageLevel == WARN){
				mdMessage.addWarningMessage( outMsg );
			} else {
				mdMessage.addInfoMessage( outMsg );
			}
		} else {
			// write message into standard output
			message( outMsg );
		}
	}

    // get the resource bundle from the root
    public ResourceBundle getBundle()
    {
        return getMetaRoot2().getBundle();
    }

	public String getObjectLabel()
	{
		// Order matters for subclasses. An instance of two listed types gets the label of the
		// first match, so Level is checked before Hierarchy and Member before Dimension.
		if (this instanceof Attribute)
			return attributeObjLabel;
		else if (this instanceof Join)
			return joinObjLabel;
		else if (this instanceof Level)
			return levelObjLabel;
		else if (this instanceof Hierarchy)
			return hierarchyObjLabel;
		else if (this instanceof Member)
			return memberObjLabel;
		else if (this instanceof Dimension)
			return dimensionObjLabel;
		else if (this instanceof Measure)
			return measureObjLabel;
		else if (this instanceof Facts)
			return factsObjLabel;
		else if (this instanceof DimensionInfo)
			return dimensionInfoObjLabel;
		else if (this instanceof Cube)
			return cubeObjLabel;
		else if (this instanceof CubeModel)
			return cubeModelObjLabel;
		else if (this instanceof AttributeJoin)
			return attributeJoinObjLabel;
		else if (this instanceof SQLExpression)
			return sqlExpressionObjLabel;
		else if (this instanceof Column)
			return columnObjLabel;
		else if (this instanceof DataType)
			return dataTypeObjLabel;
		else if (this instanceof DataSource)
			return dataSourceObjLabel;
		else if (this instanceof CubeFacts)
			return cubeFactsObjLabel;
		else if (this instanceof MDSchema)
			return mdSchemaObjLabel;
		else if (this instanceof CubeSlice)
			return "cubeSlice";
		else if (this instanceof Aggregation)
			return aggregationObjLabel;
		else if (this instanceof MetaObjectBase)
			return "metaObjectBase";
		else if (this instanceof MetaObjectRoot)
			return "metaObjectRoot";		
		else return "unknown";
	}

	public static String checkAndSurroundWithQuotes(String name){
		String nameNew = name;
		// A null name throws. A lone quote character counts as both quoted ends and is returned
		// unchanged.
		if(!name.startsWith("\"")){
			nameNew = "\"" + nameNew;
		}
		if(!nameNew.endsWith("\"")){
			nameNew = nameNew + "\"";
		}
		return nameNew;
	}

	public static String checkAndRemoveQuotes(String name){
		if(name == null || name.length() == 0){
			return name;
		}
		// Each side is stripped on its own, so an unbalanced quote is also removed. For example,
		// "\"A" becomes "A".
		if(name.startsWith("\"")){
			name = name.substring(1);
		}
		if(name.endsWith("\"")){
			name = name.substring(0, name.length()-1);
		}
		return name;
	}

  // builds "SYSTEMNAME.DBNAME" (upper case) from the connection URL
  public static String getDataSourceID (java.sql.Connection con)
  {
    if ( con == null)
      return null;
    try
    {
      DatabaseMetaData dbMetaData = con.getMetaData();
      if (dbMetaData == null)
        return null;
      
      String dbURL = dbMetaData.getURL();
      if (dbURL == null)
         return null;
    
      // strip off the ":retrieveMessagesFromServerOnGetMessage" property from the URL
      int urlend = dbURL.indexOf(":retrieveMessagesFromServerOnGetMessage");
      // The property is removed only when it is not at position 0.
      if ( urlend > 0)
        dbURL = dbURL.substring(0, urlend);

      // first look for "//" in the database URL
      int urlbegin = dbURL.indexOf("//");
      
      // if there is a slash-slash in the URL, then strip-them off
      if ( urlbegin > 0 )
        dbURL = dbURL.substring(urlbegin + 2);

      // look for a database name
      int dbbegin = dbURL.indexOf("/");
      // A URL with no '/' after the host yields no ID.
      if ( dbbegin == -1 )
        return null;
      
      // The database part is everything after the first '/', including any further suffix.
      String dbName = dbURL.substring(dbbegin + 1);
      String systemName = dbURL.substring(0, dbbegin);
      
      // now see if there is a port number or :database name after the systemname,
      // if so, exclude it from the systemName
      urlend = systemName.indexOf(":");
      if ( urlend > 0)
        systemName = systemName.substring(0, urlend);
      // LOCALHOST means the server is on the client,
      // so translate it to the canonical local host name
      if (systemName.toUpperCase().equals("LOCALHOST"))  
      {
        InetAddress machineAddr = InetAddress.getLocalHost();
        systemName = machineAddr.getCanonicalHostName();
      } 
  
      String relDataSourceID     = systemName + "." + dbName;
      // The ID is upper-cased, so IDs built from URLs that differ only in case are equal.
      return relDataSourceID.toUpperCase();
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
}
