package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/** The MDSchema class represents the CubeServices metadata model schema for an MDSchema object.
  * The CubeModel object is a child of MDSchema.
  * MDSchema corresponds to the mdSchema element in a CubeServices metadata model.
  *
  * The class contains a collection of CubeModel objects in the cubeModelCol vector object.
  * @see MetaObjectBase
  */
public class MDSchema extends MetaObjectBase
{ 
    /** CubeModel for enabling common dimensions
    */
    private CubeModel mCommonCubeModel;

	private UniqueVector mCubeModelCol; // collection of CubeModel
	private UniqueVector mVirtualCubeModelCol; // collection of VirtualDatasource
	private Connection mConnection = null;
	private String mModifyTime;
	private String mModifier;
	
	/** MDSchema constructor.
	  *
	  * @param schema		the schema name of the MDSchema object.
	  * @param name			the name of the MDSchema object	  
	  */
	public MDSchema(String schema, String name)
	{
        super(schema, name);
        initialize();
	}
	
    /**
     * Builds a schema from its XML text. It reads only the header fields here; the child models
     * come from a later call to load.
     */
    MDSchema( String input )
    {
        super(input);
        initialize();
        // Each field is searched for starting where the previous field ended. When a field is
        // missing (-1), the search restarts at 0. The modifyTime, modifier and status lookups are
        // expected in that order, but none of them is required.
        int index1 = findAndSetModifyTime(input, 0);
        int index2 = 0;
        if ( index1 == -1 )
        {
            index2 = findAndSetModifier(input, 0);
        } else
        {
            index2 = findAndSetModifier(input, index1);
        }
        if ( index2 == -1 )
        {
            findAndSetStatus(input, 0);
        } else
        {
            findAndSetStatus(input, index2);
        }
    }
	
    /**
     * Every constructor runs this method, so each schema always has a system-defined "Common"
     * CubeModel that is not stored in mCubeModelCol. It starts with the current time and the admin
     * name as modifier.
     */
    void initialize()
    {
        mCubeModelCol = new UniqueVector(2, 2);
        mVirtualCubeModelCol = new UniqueVector(2, 2);
        // The Common model is kept apart from mCubeModelCol. It is written, dumped and verified
        // before the regular models, and load merges into it instead of adding a duplicate.
        mCommonCubeModel = new CubeModel(getDefaultSchema(), "Common");
        mCommonCubeModel.setBusinessName("Common");
        mCommonCubeModel.setParent(this);
        mCommonCubeModel.setSystemDefined(true);
        resetModifyTime();
        mModifier = getAdminName();
    }

    public String getModifyTime()
    {
        return mModifyTime;
    }

    public void setModifyTime( String value )
    {
        mModifyTime = value;
    }

    /**
     * Produces local time at whole-second precision, then appends the nanos of the same instant.
     * For example, 2.5 seconds past a minute gives "...:02.500000000". The nanos are not
     * zero-padded, so 5 ms becomes ".5000000".
     */
    public void resetModifyTime()
    {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long milliTime = System.currentTimeMillis();
        Timestamp myStamp = new Timestamp(milliTime);
        mModifyTime = myFormatter.format(Long.valueOf(myStamp.getTime()));
        mModifyTime = mModifyTime + "." + myStamp.getNanos();
    }

    public String getModifier()
    {
        return mModifier;
    }

    public void setModifier( String value )
    {
        mModifier = value;
    }

    public VirtualDatasource getVirtualCube(String ID)
	{
		return (VirtualDatasource)mVirtualCubeModelCol.getObject(ID);
	}
	/** Gets a VirtualDatasource object from an MDSchema object by the schema and name.
	  *
	  * @param cubeSchema	the schema of the VirtualDatasource object to be retrieved.
	  * @param cubeName		the name of the VirtualDatasource object to be retrieved.
	  * @return 			the VirtualDatasource object requested; null if there is no such object in the MDSchema object.
	  */	
	public VirtualDatasource getVirtualCube(String cubeSchema, String cubeName)
	{
		return (VirtualDatasource)mVirtualCubeModelCol.getObject(cubeSchema, cubeName);
	}

	/** Gets a VirtualDatasource object from an MDSchema object.  The search criterion is based on
	  * case-insensitive schema and name properties of the model parameter.
	  *
	  *	@param model	the VirtualDatasource object to be retrieved.
	  * @return 		the VirtualDatasource object requested; null if there is no such object in the MDSchema object.
	  */	
	public VirtualDatasource getVirtualCube(VirtualDatasource model)
	{
		return (VirtualDatasource)mVirtualCubeModelCol.getObject(model);
	}
	 
	/** Gets a VirtualDatasource object from an MDSchema object.  The search criterion is based on
	  * case-sensitive schema and name properties of the model parameter.
	  *
	  *	@param model	the VirtualDatasource object to be retrieved.
	  * @return 		the VirtualDatasource object requested; null if there is no such object in the MDSchema object.
	  */	
	public VirtualDatasource getVirtualCube2(VirtualDatasource model)
	{
		return (VirtualDatasource)mVirtualCubeModelCol.getObject2(model);
	}

	/** Adds a VirtualDatasource object into an MDSchema object.  
	  *
	  *	@param model	the VirtualDatasource object to be added.
	  */	
	public void addVirtualCube(VirtualDatasource model) throws MetadataException
	{
		mVirtualCubeModelCol.add(model);
	}

	/** Removes a VirtualDatasource object from an MDSchema object.  
	  *
	  *	@param model	the VirtualDatasource object to be removed.
	  */	
	public void removeVirtualCube(VirtualDatasource model)
	{		
		mVirtualCubeModelCol.remove(model);		
	}
 
    public UniqueVector getVirtualCubeModelCol()
	{
		return mVirtualCubeModelCol;
	}
 
	/** Removes all VirtualDatasource objects from an MDSchema object.  
	  *
	  */	
	public void removeVirtualCubeModelCol()
	{
		mVirtualCubeModelCol.removeAllElements();
	}

	public CubeModel getCubeModel(String ID)
	{
		return (CubeModel)mCubeModelCol.getObject(ID);
	}
	 
	/** Gets a CubeModel object from an MDSchema object by the schema and name.
	  *
	  * @param cubeSchema	the schema of the CubeModel object to be retrieved.
	  * @param cubeName		the name of the CubeModel object to be retrieved.
	  * @return 			the CubeModel object requested; null if there is no such CubeModel object in the MDSchema object.
	  */	
	public CubeModel getCubeModel(String cubeSchema, String cubeName)
	{
		return (CubeModel)mCubeModelCol.getObject(cubeSchema, cubeName);
	}
	 
	/** Gets a CubeModel object from an MDSchema object.  The search criterion is based on
	  * case-insensitive schema and name properties of the model parameter.
	  *
	  *	@param model	the CubeModel object to be retrieved.
	  * @return 		the CubeModel object requested; null if there is no such CubeModel object in the MDSchema object.
	  */	
	public CubeModel getCubeModel(CubeModel model)
	{
		return (CubeModel)mCubeModelCol.getObject(model);
	}
	 
	/** Gets a CubeModel object from an MDSchema object.  The search criterion is based on
	  * case-sensitive schema and name properties of the model parameter.
	  *
	  *	@param model	the CubeModel object to be retrieved.
	  * @return 		the CubeModel object requested; null if there is no such CubeModel object in the MDSchema object.
	  */	
	public CubeModel getCubeModel2(CubeModel model)
	{
		return (CubeModel)mCubeModelCol.getObject2(model);
	}

	/** Adds a CubeModel object into an MDSchema object.  
	  *
	  *	@param model	the CubeModel object to be added.
	  * @param messages	the optional error/warning message log object. 
	  */	
	public void addCubeModel(CubeModel model, MetadataMessage messages) throws MetadataException
	{
		mCubeModelCol.addObject(model, messages);
	}

	/** Adds a CubeModel object into an MDSchema object. This method does not throw any exception.
	  *
	  *	@param model	the CubeModel object to be added.
	  */	
	public void addCubeModel(CubeModel model)
	{
		mCubeModelCol.add(model);			
	}

	/** Removes a CubeModel object from an MDSchema object.  
	  *
	  *	@param model	the CubeModel object to be removed.
	  */	
	public void removeCubeModel(CubeModel model)
	{		
		mCubeModelCol.removeObject(model);		
	}
 
	/** Gets the collection object of the CubeModel objects, which are the children of
	  * an MDSchema object.
	  *
	  * @return the collection object of CubeModel objects.
	  */	
	public UniqueVector getCubeModelCol()
	{
		return mCubeModelCol;
	}
 
	/** Removes all CubeModel objects from an MDSchema object.  
	  *
	  */	
	public void removeCubeModelCol()
	{
		mCubeModelCol.removeAllElements();
	}
 
    @Override
    public Connection getConnection()
    {
        return mConnection;
    }

    /** Sets the Connection object of the MDSchema object.
      *
      * @param con          the new Connection object to be set into the MDSchema object.
      */
    public void setConnection( Connection con )
    {
        mConnection = con;
        refresh(); // resets the verify status of the child objects
    }

    /** Gets the system-defined CubeModel object within an MDSchema object.
	  *
	  * @return the system-defined CubeModel object.
	  */
	public CubeModel getCommonCubeModel()
	{
		return mCommonCubeModel;
	}
  
    /** Gets the system-defined DataSource object within an MDSchema object.
	  *
	  * @return the system-defined DataSource object.
	  */
	public DataSource getCommonDataSource()
	{
		return getCommonCubeModel().getDataSource();
	}

	/** Sets the system-defined DataSource object within an MDSchema object.
	  *
	  * @param source	the system-defined DataSource object to be set into the MDSchema object.
	  */
	public void setCommonDataSource(DataSource source)
	{
		getCommonCubeModel().setDataSource(source);
	}

    int findAndSetModifyTime( String inString, int index )
    {
        String myModifyTime;
        if ( index >= 0 )
        {
            myModifyTime = findFieldValue(inString, "modifyTime", index);
        } else
        {
            myModifyTime = findFieldValue(inString, "modifyTime", 0);
        }
        int value = -1;
        if ( myModifyTime != null )
        {
            // The returned end position is the first occurrence of the value text in the whole
            // input, plus its length. If the same text appears earlier in the input, the position
            // points there instead.
            value = inString.indexOf(myModifyTime) + myModifyTime.length();
            // "NA" is treated as having no value. The time is restamped, just as when the field is
            // absent.
            if ( myModifyTime.equals("NA") )
            {
                resetModifyTime();
            } else
            {
                mModifyTime = myModifyTime;
            }
        } else
        {
            resetModifyTime();
        }
        return value;
    }

    int findAndSetModifier( String inString, int index )
    {
        String myModifier;
        if ( index >= 0 )
        {
            myModifier = findFieldValue(inString, "modifier", index);
        } else
        {
            myModifier = findFieldValue(inString, "modifier", 0);
        }
        int value = -1;
        if ( myModifier != null )
        {
            value = inString.indexOf(myModifier) + myModifier.length();
            // "NA" or a missing modifier falls back to the admin name.
            if ( myModifier.equals("NA") )
            {
                mModifier = getAdminName();
            } else
            {
                mModifier = myModifier;
            }
        } else
        {
            mModifier = getAdminName();
        }
        return value;
    }

	public int findAndSetStatus( String inString, int startIndex )
    {
        Vector<String> myVector = new Vector<String>(1, 1); // hold any value(s) of the tag "status"
        int endIndex = extractFieldValue(inString, "status", startIndex, myVector);

        // When there is no status field, the verify status keeps whatever value it had before.
        if ( endIndex == -1 )
        {
            return endIndex;
        }
        String str = myVector.get(0);
        setVerifyStatus(str);
        return endIndex;
    }

	void load( String construct, MetadataMessage messages ) throws MetadataException
	{
		int index = 0;
		int index1 = 0;
		String myConstruct;
        Vector<String> content = new Vector<String>(1, 1); // hold any value(s) of the tag
        content.add("NA");
		while ((index1 = findXMLContent(construct, "cubeModel", index, content, messages)) != -1 )
        {
			myConstruct = content.get(0);
			CubeModel cubeModel = new CubeModel(myConstruct);
			cubeModel.setParent(this);
			cubeModel.load(myConstruct, messages);
			// A cubeModel with the same toString() as the Common model is not added as a regular
			// model. Its DataSource replaces the existing one only when it is not null, and only
			// dimensions that the Common model lacks are added. This keeps the system-defined
			// model unique.
			if ( !cubeModel.toString().equals(getCommonCubeModel().toString()) )
			{
				// regular CubeModel
				mCubeModelCol.addObject(cubeModel, messages);
                // The model is added to the collection before post-processing, so post-processing
                // runs on a model that already belongs to this schema.
                cubeModel.loadPostProcessing(messages); // needs to occur after the DimensionInfo, AttributeInfo, facts and measure objects are populated
			} else
			{
				// system-defined CubeModel must be merged
				CubeModel commonModel = getCommonCubeModel();
				DataSource mySource = cubeModel.getDataSource();
				if ( mySource != null )
				{
					commonModel.setDataSource(mySource);
				}
				for ( int i = 0; i < cubeModel.getDimensionCol().size(); i++ )
				{
					Dimension myDimension = (Dimension)cubeModel.getDimensionCol().get(i);
					if ( commonModel.getDimension(myDimension) == null )
					{
						commonModel.addDimension(myDimension);
					}
				}
			}
			index = index1;
		}
		//virtualCubes added if present
		if ( (index1 = findXMLContent(construct, "virtualCubes",index, content, messages)) != -1 ) //virtualCubes is present 
		{
			while((index1 = findXMLContent(construct, "VirtualDatasource", index, content, messages)) != -1)
			{
				myConstruct = content.get(0);
				VirtualDatasource vcModel = new VirtualDatasource(myConstruct);
				vcModel.setParent(this);
				vcModel.load(myConstruct, messages);
				// Virtual cubes are loaded in the order they appear. A cube is inserted before the
				// first already-loaded virtual cube named among its base cubes. For example, with
				// existing [A, B, C] and base cubes {C, B}, it is inserted at position 1. If no
				// base cube is a loaded virtual cube, it goes at the end.
				int pos = getInsertPosition (mVirtualCubeModelCol, vcModel.getBaseCubes());
				mVirtualCubeModelCol.add(pos, vcModel);
				index = index1;
			}
		}
		
	}
	
	/** Determines the position at which a virtual cube is inserted, so that it does not
	appear in the collection before any of its base cubes. 
	@param existingVirtualCubes  collection of existing virtual cubes
	@param baseCubes  collection of cubes underlying the virtual cube currently being loaded
	@return position in existingVirtualCubes were the virtualCube should be inserted
	**/
	private int getInsertPosition(UniqueVector existingVirtualCubes, UniqueVector baseCubes)
	{
		ArrayList existingVirtualCubeNames = new ArrayList(existingVirtualCubes.size());
		ArrayList baseCubesNames = new ArrayList(baseCubes.size());
		for (int i = 0; i < existingVirtualCubes.size(); i++)
			existingVirtualCubeNames.add(existingVirtualCubes.get(i).getName());
		for ( int i = 0; i < baseCubes.size(); i++)
			baseCubesNames.add(baseCubes.get(i).getName());
		int minPos = existingVirtualCubes.size();
		for (int i = 0; i < baseCubes.size(); i++)
		{
			int currentElementPos = existingVirtualCubeNames.indexOf(baseCubesNames.get(i));
			if ((currentElementPos < minPos) && ( currentElementPos >= 0))
				minPos = currentElementPos;
		}
		return minPos;
	}

	@Override
	public void dump( int indent, boolean bChildren )
    {
        for ( int i = 0; i < indent; i++ )
            System.out.print(" ");
        System.out.println("-------------------------------------------------------------");

        for ( int i = 0; i < indent; i++ )
            System.out.print(" ");
        System.out.println("MDSchema object: " + toString() + " ModifyTime: " + getModifyTime() + " Modifier: " + getModifier());
        if ( !bChildren )
        {
            return;
        }

		mCommonCubeModel.dump(indent + 2, true);
		int size = mCubeModelCol.size();
		for ( int i = 0; i < size; i++ )
		{
			CubeModel myModel = (CubeModel)mCubeModelCol.get(i);
			myModel.dump(indent + 2, true);
		}
		size = mVirtualCubeModelCol.size();
		if(size>0)
		{
			for(int i =0;i<size;i++)
			{
				VirtualDatasource myVirtualModel = (VirtualDatasource)mVirtualCubeModelCol.get(i);
				myVirtualModel.dump(indent + 2, true);
			}
		}
    }

    @Override
    String getXMLOutput( String objectLabel, int option )
    {
        // Only options 1 and 2 produce an element header. Any other option produces an empty
        // string, so nothing is written for this schema's opening tag.
        if ( option != 1 && option != 2 )
        {
            return "";
        }

        String str = "<" + objectLabel + " name=\"" + convertToXMLChars(getName()) + "\" schema=\"" + convertToXMLChars(getSchema());
        // Comments that are null, empty or equal to "NA" are left out of the output. That is how
        // "NA" round-trips to an absent attribute.
        if ( (getComment() != null) && (getComment().length() != 0) &&
             !getComment().equals("NA") )
        {
            str = str + "\" comments=\"" + convertToXMLChars(getComment());
        }

        // modifyTime and modifier are written without convertToXMLChars, unlike name, schema and
        // comments.
        str = str + "\" modifyTime=\"" + mModifyTime + "\" modifier=\"" + mModifier + "\">\r\n";
        return str;
    }

    /**
     * The write order is header, Common model, regular models, an optional virtualCubes wrapper,
     * then the end tag. load and the constructor read back in that same order. Any exception is
     * printed, and the output may be left partly written.
     */
    @Override
    protected void writeXMLString( Object outputDev, int option )
    {
        try
        {
            String xmlString = getXMLOutput("mdSchema", option);
            writeXMLFragment( xmlString, outputDev, option );
                    
            mCommonCubeModel.writeXMLString(outputDev, option); // writes the system-defined CubeModel

            int size = mCubeModelCol.size();
            for ( int i = 0; i < size; i++ )
            {
                CubeModel myModel = (CubeModel)mCubeModelCol.get(i);
                myModel.writeXMLString(outputDev, option);
            }
			
			size = mVirtualCubeModelCol.size();
			// The virtualCubes wrapper is written only when there are virtual cubes. load treats
			// the missing element as meaning no virtual cubes.
			if(size>0)
			{
				xmlString = "<virtualCubes>\r\n";
				writeXMLFragment( xmlString, outputDev, option );
				for(int i =0;i<size;i++)
				{
					VirtualDatasource virtualCube = (VirtualDatasource)mVirtualCubeModelCol.get(i);
					virtualCube.writeXMLString(outputDev, option);
				}
				xmlString = "</virtualCubes>\r\n";
				writeXMLFragment( xmlString, outputDev, option );
			}
            xmlString = getXMLOutputEnd("mdSchema");
            writeXMLFragment( xmlString, outputDev, option );


        } catch ( Exception e )
        {
            System.out.println(e);
        }
    }

    /**
     * Output devices of any other type are silently ignored.
     */
    private void writeXMLFragment( String xmlString, Object outputDev, int option ) throws IOException
    {
        if ( outputDev instanceof FileWriter )
        {
            FileWriter fw = (FileWriter)outputDev;
            fw.write(xmlString);
            
        } else if ( outputDev instanceof OutputStreamWriter )
        {
            OutputStreamWriter osw = (OutputStreamWriter)outputDev;
            osw.write(xmlString);
            
        } else if ( outputDev instanceof TextArrayRef )
        {
            TextArrayRef ref = (TextArrayRef)outputDev;
            ref.appendText( xmlString );
            
        }
    }

    protected void writeXMLDoc( Object outputDev, int option )
    {
        try
        {
            String xmlString = getXMLHeader();
            writeXMLFragment( xmlString, outputDev, option );

            writeXMLString( outputDev, option );
                        
            xmlString = getXMLFooter();
            writeXMLFragment( xmlString, outputDev, option );

        } catch ( Exception e )
        {
            System.out.println(e);
        }
    }

    void populateTreeNode( DefaultMutableTreeNode node )
    {
        DefaultMutableTreeNode myMDSchema = new DefaultMutableTreeNode(toString());
        node.add(myMDSchema);
        DefaultMutableTreeNode myModifyTime = new DefaultMutableTreeNode( getModifyTime() );
        myMDSchema.add(myModifyTime);
        DefaultMutableTreeNode myModifier = new DefaultMutableTreeNode( getModifier() );
        myMDSchema.add(myModifier);
		DefaultMutableTreeNode myCubeModelLabelNode = new DefaultMutableTreeNode("(CubeModels)");
		DefaultMutableTreeNode myVirtualCubeModelLabelNode = new DefaultMutableTreeNode("(VirtualCubeModels)");

		mCommonCubeModel.populateTreeNode(myCubeModelLabelNode); // adds a system-defined CubeModel

		int size = mCubeModelCol.size();
		if ( size > 0 )
		{
			myMDSchema.add(myCubeModelLabelNode);
		}
		for ( int i = 0; i < size; i++ )
		{
			CubeModel myModel = (CubeModel)mCubeModelCol.get(i);
			if ( myModel != null )
			{
				myModel.populateTreeNode(myCubeModelLabelNode);
			}
		}
		
		size = mVirtualCubeModelCol.size();
		if(size>0)
		{
			myMDSchema.add(myVirtualCubeModelLabelNode);
		}
		for ( int i = 0; i < size; i++ )
		{
			VirtualDatasource myVirtualModel = (VirtualDatasource)mVirtualCubeModelCol.get(i);
			if ( myVirtualModel != null )
			{
				myVirtualModel.populateTreeNode(myVirtualCubeModelLabelNode);
			}
		}
		
    }
	
    /** Compares the contents of this MDSchema object against the MDSchema object supplied as a parameter.
	  *
	  *	@param mdschema		the MDSchema object whose contents are to be compared with those of this object.
	  * @return true if the contents of the two objects are equal; false otherwise.
	  */
	@Override
	public boolean equals( MetaObjectBase mdschema )
	{
		if ( !(mdschema instanceof MDSchema) )
		{
			return false;
		}	

		MDSchema mySchema = (MDSchema)mdschema;

		if ( !this.toString().equals(mySchema.toString()) )
		{
			return false;
		}

		if ( mModifier != null )
		{
			if ( !mModifier.equals(mySchema.getModifier()) )
			{
				return false;
			}
		} else if ( mySchema.getModifier() != null )
		{
			return false;
		}

		if ( !mCommonCubeModel.equals(mySchema.getCommonCubeModel()) )
		{
			return false;
		}

		int size1 = this.getCubeModelCol().size();
		int size2 = mySchema.getCubeModelCol().size();

		if ( size1 != size2 )
		{
			return false;
		}

		for ( int i = 0; i < size1; i++ )
		{
			CubeModel model1 = (CubeModel)this.getCubeModelCol().get(i);
			CubeModel model2 = (CubeModel)mySchema.getCubeModelCol().get(i);
			if ( !model1.equals(model2) )
			{
				return false;
			}
		}
		
		size1 = this.getVirtualCubeModelCol().size();
		size2 = mySchema.getVirtualCubeModelCol().size();

		if ( size1 != size2 )
		{
			return false;
		}

		for ( int i = 0; i < size1; i++ )
		{
			VirtualDatasource model1 = (VirtualDatasource)this.getVirtualCubeModelCol().get(i);
			VirtualDatasource model2 = (VirtualDatasource)mySchema.getVirtualCubeModelCol().get(i);
			if ( !model1.equals(model2) )
			{
				return false;
			}
		}

		return true;
	}

    /** Copies the content of this MDSchema object into a new MDSchema object.
	  * The new MDSchema object's name will be a copy of this object plus the prefix "Copy of ".
	  *
	  * @param messages		the optional error/warning message log object.
	  * @return				the copied MDSchema object.
	  * @throws MetadataException.ObjectNotFound		if an Object is not found.
	  * @throws MetadataException.XMLConstructNotFound	if an XML construct is not found.
	  * @throws MetadataException.UnexpectedError	if an unexpected error occurs.	  	  
	  */
	public MDSchema clone( MetadataMessage messages ) throws MetadataException
	{
        TextArrayRef ref = new TextArrayRef("");
        this.writeXMLString(ref, 2);
        MDSchema myMDSchema = new MDSchema(ref.getText());
        myMDSchema.setParent(this.getParent());
        myMDSchema.load(ref.getText(), messages);
        myMDSchema.setName("Copy of " + myMDSchema.getName());
        return myMDSchema;
	}

	/** Verifies an MDSchema object and all objects within it for completeness.
	  * The verification results are logged into an MetadataMessage object.
	  *
	  * @param option		the verification option. The possible values are defined in VerificationOption class.
	  * @param mdMessage	the message log object.
	  * @return				true if the object is complete; false otherwise.
	  */
	@Override
	public boolean verify( int option, MetadataMessage mdMessage )
	{
		boolean isValid = true;

		// Child statuses are reset to 2 before each child verifies itself, so results from an
		// earlier pass do not carry over.
		refresh();
		clearInvalidObjects();

		// Every child is verified even after one fails, so all invalid objects and messages are
		// gathered in a single pass.
		if ( !mCommonCubeModel.verify(option, mdMessage) )
		{
			addInvalidObjects( mCommonCubeModel.getInvalidObjects() );
			isValid = false;
		}
		for ( int i = 0; i < mCubeModelCol.size(); i++ )
        {
			CubeModel cubeModel = (CubeModel)mCubeModelCol.get(i);
			if ( !cubeModel.verify(option, mdMessage) )
			{
				addInvalidObjects( cubeModel.getInvalidObjects() );
				isValid = false;
			}
		}

		for ( int i = 0; i < mVirtualCubeModelCol.size(); i++ )
        {
			VirtualDatasource virtualCubeModel = (VirtualDatasource)mVirtualCubeModelCol.get(i);
			if ( !virtualCubeModel.verify(option, mdMessage) )
			{
				addInvalidObjects( virtualCubeModel.getInvalidObjects() );
				isValid = false;
			}
		}

		MetaInvalidObject invalidObj = new MetaInvalidObject(this);
		// This schema is recorded as an invalid object only when isValid is false, which includes
		// failures of the children.
		if(!verifyVirtualCubesHaveBaseCubes(invalidObj, mdMessage))
		{
			isValid = false;
		}

		if ( !isValid )
		{
			addInvalidObject(invalidObj);
		}

		if ( isValid )
        {
            setVerifyStatus(MetaObjectBase.VALID);
		} else
        {
            setVerifyStatus(MetaObjectBase.INVALID);
        }

		return isValid;
	}
	
	/**
	 * A base cube name is accepted if it names a virtual cube by ID or a cube in any regular
	 * CubeModel. Cubes in the Common model are not searched. Checking stops at the first missing
	 * base cube, and error 4104 is logged only when invalidObj accepts it as new.
	 */
	private boolean verifyVirtualCubesHaveBaseCubes(MetaInvalidObject invalidObj, MetadataMessage mdMessage) 
	{
		for ( int i =0 ; i< getVirtualCubeModelCol().size(); i++)
		{
			VirtualDatasource vc = (VirtualDatasource) getVirtualCubeModelCol().get(i);
			for ( int j =0; j<vc.getBaseCubes().size();j++)
			{
				String baseCubeName = vc.getBaseCubes().get(j).getName();
				if(getVirtualCube(baseCubeName)== null)
				{
					//The VirtualBaseCube may be a cube
					//look for the cube in all cube models
					UniqueVector cubeModels = this.getCubeModelCol();
					boolean found = false;
					for (int k= 0; k< cubeModels.size() && !found; k++ )
					{
						UniqueVector cubes = ((CubeModel)cubeModels.get(k)).getCubeCol();
						for (int l = 0; l<cubes.size() && !found; l++)
						{
							if (baseCubeName.equals(cubes.get(l).getName()))
							{//Found cube with base cube name
								found = true;
							}
						}
					}
					if (!found)
					{//cube does not exist : verification error
						String errorMessage;
						Object[] arguments = { vc.getBaseCubesString(), vc.getName() };
						errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_BASE_CUBES, arguments);
						if(invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_BASE_CUBES, errorMessage))
							logMessage(errorMessage, 2, mdMessage);
						return false;
					}
				}
			}
		}
		return true;
	}
	// converts the UniqueVector2 object into a String object, where each element is separated
	// by a comma in the String object
	private String arrayToString( UniqueVector2 array )
	{
		int size = array.size();
		int sizeMinusOne = size - 1;
		String nameList = "";
		for ( int i = 0; i < size; i++ )
		{
			nameList += (String)array.get(i);
			if ( i < sizeMinusOne )
			{
				nameList += ", ";
			}
		}
		return nameList;
	}

	// resets the verify status of the attributes, parameters, measures and virtual cube
	// objects to not verified
    private void refresh()
    {
        // The loop covers one extra index, which stands for the Common model, so that the regular
        // models and the Common model share one body.
        for ( int i = 0; i < mCubeModelCol.size()+1; i++ )
        {
            CubeModel cm;
            if ( i == mCubeModelCol.size() )
            {
                cm = mCommonCubeModel;
            } else
            {
                cm = (CubeModel)mCubeModelCol.get(i);
            }
            for ( int d = 0; d < cm.getDimensionCol().size(); d++ )
            {
                Dimension dim = (Dimension)cm.getDimensionCol().get(d);

                for ( int a = 0; a < dim.getAttributeCol().size(); a++ )
                {
                    Attribute attr = (Attribute)dim.getAttributeCol().get(a);
                    attr.setVerifyStatus(MetaObjectBase.UNCHECKED);

                    SQLExpression sqlExpr = attr.getSQLExpression();
                    for ( int e = 0; e < sqlExpr.getParameterCol().size(); e++ )
                    {
                        MetaObjectBase param = sqlExpr.getParameterCol().get(e);
                        param.setVerifyStatus(MetaObjectBase.UNCHECKED);
                    }
                }
            }

            Facts facts = cm.getFacts();
            // A model without facts skips only the facts part. Its dimensions have already been
            // reset above.
            if ( facts == null )
            {
                continue;
            }

            for ( int a = 0; a < facts.getAttributeCol().size(); a++ )
            {
                Attribute attr = (Attribute)facts.getAttributeCol().get(a);
                attr.setVerifyStatus(MetaObjectBase.UNCHECKED);

                SQLExpression sqlExpr = attr.getSQLExpression();
                for ( int e = 0; e < sqlExpr.getParameterCol().size(); e++ )
                {
                    MetaObjectBase param = sqlExpr.getParameterCol().get(e);
                    param.setVerifyStatus(MetaObjectBase.UNCHECKED);
                }
            }

            for ( int m = 0; m < facts.getMeasureCol().size(); m++ )
            {
                Measure mea = (Measure)facts.getMeasureCol().get(m);
                mea.setVerifyStatus(MetaObjectBase.UNCHECKED);

                for ( int s = 0; s < mea.getSQLExpressionCol().size(); s++ )
                {
                    SQLExpression sqlExpr = (SQLExpression)mea.getSQLExpressionCol().get(s);
			        for ( int e = 0; e < sqlExpr.getParameterCol().size(); e++ )
			        {
				        MetaObjectBase param = sqlExpr.getParameterCol().get(e);
                        param.setVerifyStatus(MetaObjectBase.UNCHECKED);
                    }
                }
            }
        }
        
		for ( int i = 0; i < mVirtualCubeModelCol.size(); i++ )
        {
			VirtualDatasource cm = (VirtualDatasource)mVirtualCubeModelCol.get(i);
	        for ( int j = 0; j < cm.getBaseCubes().size(); j++ )
	        {
				VirtualBaseCube baseCube = (VirtualBaseCube) cm.getBaseCubes().get(j);
				baseCube.setVerifyStatus(MetaObjectBase.UNCHECKED);
	        }
	        for ( int j = 0; j < cm.getDimensions().size(); j++ )
	        {
				VirtualDimension dimension = (VirtualDimension) cm.getDimensions().get(j);
				dimension.setVerifyStatus(MetaObjectBase.UNCHECKED);
				for (int k = 0; k < dimension.getCalculatedMemberCol().size(); k++)
				{
					VirtualCalculatedMember calcMbr = (VirtualCalculatedMember) dimension.getCalculatedMemberCol().get(k);
					calcMbr.setVerifyStatus(MetaObjectBase.UNCHECKED);					
				}
								
	        }
			cm.setVerifyStatus(MetaObjectBase.UNCHECKED);
		}
    }

    /**
     * Deploying always uses the old merge path with option 41.
     */
    boolean deploy( MDSchema mdSchema, MetadataMessage messages ) throws MetadataException
    {
        return mergeOld(mdSchema, 41, messages);
    }

	/** Merges an MDSchema object with another MDSchema object.
	  *
	  * @param mdSchema		the MDSchema object whose contents is to be merged with this MDSchema object.
	  * @param option		the merge option. The possible values are defined in the MDSchemaMergeOption class.
	  * @param messages		the optional error/warning message log object.
	  * @return				true if the MDSchema object is changed; false otherwise.
	  * @throws MetadataException.ObjectNotFound		if an Object is not found.
	  * @throws MetadataException.XMLConstructNotFound	if an XML construct is not found.
	  * @throws MetadataException.UnexpectedError	if an unexpected error occurs.	  
	  */
	public boolean merge( MDSchema mdSchema, int option, MetadataMessage messages ) throws MetadataException 
	{
 		// Option 44 is mapped to the old merge with option 41. Every other option goes to
 		// mergeNew.
 		if ( option == 44 )
		{
			// for upward compatibility only
			return mergeOld(mdSchema, 41, messages);
		} else
		{
			return mergeNew(mdSchema, option, messages);
		}		
	}

	/** Merges an MDSchema object with another MDSchema object.
	  *
	  * @param mdSchema		the MDSchema object whose contents is to be merged with this MDSchema object.
	  * @param option		the merge option. The possible values are defined in the MDSchemaMergeOption class.
	  * @param messages		the optional error/warning message log object.
	  * @return				true if the MDSchema object is changed; false otherwise.
	  * @throws MetadataException.ObjectNotFound		if an Object is not found.
	  * @throws MetadataException.XMLConstructNotFound	if an XML construct is not found.
	  * @throws MetadataException.UnexpectedError	if an unexpected error occurs.	  		  
	  */	
	public boolean mergeNew( MDSchema mdSchema, int option, MetadataMessage messages ) throws MetadataException 
	{
        // An equal schema is left untouched and reported as unchanged, and its connection is not
        // copied.
        if ( this.equals(mdSchema) )
        {
            return false;
        }

		// The connection is copied before anything else, and setConnection resets the verify
		// status of every child.
		this.setConnection(mdSchema.getConnection());
      	boolean bChanged = false;
        if ( option == 41 )
        {
            logMessage("Copy incoming MDSchema's property values.", 0, messages);
            this.setSchema(mdSchema.getSchema());
            this.setName(mdSchema.getName());
            this.setBusinessName(mdSchema.getBusinessName());
            this.setComment(mdSchema.getComment());
            this.setModifier(mdSchema.getModifier());
            this.setModifyTime(mdSchema.getModifyTime());
            bChanged = true;
        }

		int sizeCM = this.getCubeModelCol().size();
		UniqueVector2 myCubeModelTextCol = new UniqueVector2(sizeCM);

        // With option 41, the existing models are saved as XML text before the Common model
        // changes, so they can be rebuilt against the merged Common model.
        if ( option == 41 )
		{
            if ( sizeCM > 0 )
            {
                logMessage("Backup " + sizeCM + " existing MDSchema's CubeModel object(s).", 0, messages);
            }
			for ( int i = 0; i < sizeCM; i++ ) 
			{
				CubeModel myModel = (CubeModel)this.getCubeModelCol().get(i);
                TextArrayRef ref = new TextArrayRef("");
                myModel.writeXMLString(ref, 2);
				myCubeModelTextCol.addElement(ref);
			}
		}

        logMessage("Merge incoming MDSchema's system-defined CubeModel object.", 0, messages);
		// system-defined CubeModel must always be merged
		boolean bCommonCubeModelChanged = false;
		if ( this.getCommonCubeModel().merge(mdSchema.getCommonCubeModel(), option, messages) )
		{
			bCommonCubeModelChanged = true;
			bChanged = true;
		}

        if ( option == 41 && bCommonCubeModelChanged )
		{
            if ( sizeCM > 0 )
            {
                logMessage("Refresh existing MDSchema's CubeModel object(s).", 0, messages);
            }
			// need to refresh all CubeModels
			for ( int i = sizeCM-1; i >= 0; i-- )
			{
				TextArrayRef ref = (TextArrayRef)myCubeModelTextCol.get(i);
				CubeModel myModel2 = new CubeModel(ref.getText());
				myModel2.setParent(this);
				try
				{
	        		myModel2.load(ref.getText(), messages);
                    // The rebuilt model is loaded fully before the old one at index i is removed,
                    // so a load failure throws MergeOperationFailed and leaves the collection
                    // unchanged.
                    myModel2.loadPostProcessing(messages); // needs to occur after the DimensionInfo, AttributeInfo, facts and measure objects are populated
				} catch ( MetadataException.ObjectNotFound e )
				{
					throw new MetadataException.MergeOperationFailed(e);
				} catch ( MetadataException.XMLConstructNotFound e )
				{
					throw new MetadataException.MergeOperationFailed(e);
				} catch ( MetadataException.UnexpectedError e )
				{
					throw new MetadataException.MergeOperationFailed(e.getCause());
				}
				// remove the old CubeModel
				CubeModel myModel = (CubeModel)this.getCubeModelCol().get(i);
				this.removeCubeModel(myModel);
				// add the new CubeModel
				this.addCubeModel(myModel2);
				bChanged = true;
			}
		}

        
		UniqueVector myCubeModelCol = mdSchema.getCubeModelCol();
		UniqueVector myVirtualCubeModelCol = mdSchema.getVirtualCubeModelCol();
		myVirtualCubeModelCol.size();

		int size = myCubeModelCol.size();
        if ( size > 0 )
        {
            logMessage("Refresh and merge incoming MDSchema's CubeModel object(s).", 0, messages);
        }
		for ( int i = 0; i < size; i++ )
		{
			CubeModel myModel = (CubeModel)myCubeModelCol.get(i);
            String id = myModel.toString();
            logMessage("Refresh the incoming CubeModel (" + id + ") object.", 0, messages);
			TextArrayRef ref = new TextArrayRef("");
			myModel.writeXMLString(ref, 2);
			// Each incoming model is rebuilt from its XML with this schema as parent, so no
			// objects are shared with the incoming schema.
			CubeModel myModel2 = new CubeModel(ref.getText());
			myModel2.setParent(this);
			try
			{
	        	myModel2.load(ref.getText(), messages);
                myModel2.loadPostProcessing(messages); // needs to occur after the DimensionInfo, AttributeInfo, facts and measure objects are populated
			} catch ( MetadataException.ObjectNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.XMLConstructNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.UnexpectedError e )
			{
				throw new MetadataException.MergeOperationFailed(e.getCause());
			}

			// An exact-name match (getCubeModel2) means the model is ignored. A match that ignores
			// case (getCubeModel) means the model is merged, unless one side has facts and the
			// other does not, in which case the incoming model is added.
			if ( this.getCubeModel2(myModel2) == null )
			{
				// can be included if incoming model is not already present in project
				CubeModel oldModel = this.getCubeModel(myModel2);
				if ( oldModel == null )
				{
                    logMessage("Add the incoming CubeModel (" + id + ") object.", 0, messages);
					this.addCubeModel(myModel2);
					bChanged = true;
                } else
				if ( (oldModel.getFacts() == null && myModel2.getFacts() != null) ||
					 (oldModel.getFacts() != null && myModel2.getFacts() == null) )
				{
					// facts object has changed (new name or just cleared) by having null or not null
					// so, cannot merge, just add
                    logMessage("Add the incoming CubeModel (" + id + ") object.", 0, messages);
					this.addCubeModel(myModel2);
					bChanged = true;
                } else
                {
                    logMessage("Merge the incoming CubeModel (" + id + ") object.", 0, messages);
					if ( oldModel.merge(myModel2, option, messages) )
					{
						bChanged = true;
					}
				}
			} else
			{
                logMessage("Ignore the incoming CubeModel (" + id + ") object.", 0, messages);
			}
		}

		bChanged = refreshVirtualCubes(messages, bChanged, myVirtualCubeModelCol);
		return bChanged;
	}

	//Virtual Cube merge
	private boolean refreshVirtualCubes( MetadataMessage messages, boolean bChanged, UniqueVector myVirtualCubeModelCol )
			throws MetadataException, MetadataException.MergeOperationFailed
	{
        int size = myVirtualCubeModelCol.size();
        if ( size > 0 )
        {
            logMessage("Refresh and merge incoming MDSchema's Virtual CubeModel object(s).", 0, messages);
        }
		for ( int i = 0; i < size; i++ )
		{
			VirtualDatasource virtualDS = (VirtualDatasource)myVirtualCubeModelCol.get(i);
            String id = virtualDS.toString();
            logMessage("Refresh the incoming Virtual Cube (" + id + ") object.", 0, messages);
			TextArrayRef ref = new TextArrayRef("");
			virtualDS.writeXMLString(ref, 2);
			VirtualDatasource virtualDS2 = new VirtualDatasource(ref.getText());
			virtualDS2.setParent(this);
			try
			{
	        	virtualDS2.load(ref.getText(), messages);
			} catch ( MetadataException.ObjectNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.XMLConstructNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.UnexpectedError e )
			{
				throw new MetadataException.MergeOperationFailed(e.getCause());
			}

			// An incoming virtual cube is never merged field by field. A match that ignores case
			// replaces the old cube, and an exact match is ignored.
			if ( this.getVirtualCube2(virtualDS2) == null )
			{
				// can be included if incoming model is not already present in project
				VirtualDatasource oldModel = this.getVirtualCube(virtualDS2);
				if ( oldModel == null )
				{
                    logMessage("Add the incoming Virtual CubeModel (" + id + ") object.", 0, messages);
					this.addVirtualCube(virtualDS2);
					bChanged = true;
				} 
				else 
				{
					//old Virtual Cube must be removed.
					this.removeVirtualCube(oldModel);
					this.addVirtualCube(virtualDS2);
					bChanged = true;
				}
			}else
			{
                logMessage("Ignore the incoming Virtual cube (" + id + ") object.", 0, messages);
			}
		}
 
		return bChanged;
	}

	public boolean mergeOld( MDSchema mdSchema, int option, MetadataMessage messages ) throws MetadataException 
	{
        if ( this.equals(mdSchema) )
        {
            return false;
        }

		this.setConnection(mdSchema.getConnection());
      	boolean bChanged = false;
        if ( option == 41 )
        {
            logMessage("Copy incoming MDSchema's property values.", 0, messages);
            this.setSchema(mdSchema.getSchema());
            this.setName(mdSchema.getName());
            this.setBusinessName(mdSchema.getBusinessName());
            this.setComment(mdSchema.getComment());
            this.setModifier(mdSchema.getModifier());
            this.setModifyTime(mdSchema.getModifyTime());
            bChanged = true;
        }

		int sizeCM = this.getCubeModelCol().size();
		UniqueVector2 myCubeModelTextCol = new UniqueVector2(sizeCM);
		int sizeVCM = this.getVirtualCubeModelCol().size();
		UniqueVector2 myVirtualCubeModelTextCol = new UniqueVector2(sizeVCM);

        if ( option == 41 )
		{
			// first, remove the existing CubeModel objects based on the corresponding
			// CubeModel objects in the incoming MDSchema
			for ( int i = sizeCM - 1; i >= 0; i-- ) 
			{
				CubeModel myModel = (CubeModel)this.getCubeModelCol().get(i);

				// The incoming schema is looked up with case-insensitive name matching.
				if ( mdSchema.getCubeModel(myModel) != null )
				{
					this.removeCubeModel(myModel);
				}
			}

			// then copy the content of each remaining existing CubeModel object
			sizeCM = this.getCubeModelCol().size();
			for ( int i = 0; i < sizeCM; i++ ) 
			{
				CubeModel myModel = (CubeModel)this.getCubeModelCol().get(i);
                TextArrayRef ref = new TextArrayRef("");
                myModel.writeXMLString(ref, 2);
				myCubeModelTextCol.addElement(ref);
			}
		}

        // number of public Dimension objects before merge
        int size1 = this.getCommonCubeModel().getDimensionCol().size();
        if ( messages != null )
        {
            messages.addInfoMessage("The size of the public Dimension collection before the merge is " + size1);
        }

		if ( option == 41 )
        {
			CubeModel myModel = mdSchema.getCommonCubeModel();
			CubeModel thisModel = this.getCommonCubeModel();
            if ( myModel.isSystemDefined() )
            {
                logMessage("Copy incoming system-defined CubeModel's property values.", 0, messages);
            } else
            {
                logMessage("Copy incoming user-defined CubeModel's property values.", 0, messages);
            }
			thisModel.setSchema(myModel.getSchema());
			thisModel.setName(myModel.getName());
			thisModel.setBusinessName(myModel.getBusinessName());
			thisModel.setComment(myModel.getComment());
			thisModel.setSystemDefined(myModel.isSystemDefined());
			// clone the DataSource object of the incoming model
			if ( myModel.getDataSource() != null )
			{
				// The incoming DataSource is cloned and given this schema as parent, so it is not
				// shared with the incoming schema.
				DataSource mySource = myModel.getDataSource().clone(messages);
                mySource.setParent(this);
				thisModel.setDataSource(mySource);
			}
			bChanged = true;
		}

		UniqueVector myDimensionCol = mdSchema.getCommonCubeModel().getDimensionCol();
		UniqueVector myVirtualCubeModelCol = mdSchema.getVirtualCubeModelCol();

		int size = myDimensionCol.size();
		for ( int i = 0; i < size; i++ )
		{
			Dimension myDimension = (Dimension)myDimensionCol.get(i);
			// An exact-name match is skipped. A name that matches only when case is ignored is
			// renamed under option 43, replaced under option 41, and left alone under any other
			// option.
			if ( this.getCommonCubeModel().getDimension2(myDimension) == null )
			{
				Dimension oldDimension = this.getCommonCubeModel().getDimension(myDimension);
				if ( oldDimension == null )
				{
					// does not duplicate name, so just add it
					this.getCommonCubeModel().addDimension(myDimension);
					bChanged = true;
                } else if ( option == 43 )
                {
                    String myName = getUniqueName(this.getCommonCubeModel().getDimensionCol(), myDimension, messages);
                    // If getUniqueName returns null, the incoming dimension is dropped without
                    // reporting a change.
                    if ( myName != null )
                    {
						myDimension.setName(myName);
						this.getCommonCubeModel().addDimension(myDimension);
						bChanged = true;
					}
                } else if ( option == 41 )
				{
					// remove the old Dimension and add the new Dimension
					this.getCommonCubeModel().removeDimension(oldDimension);
					this.getCommonCubeModel().addDimension(myDimension);
					bChanged = true;
				}
			}
		}

        int size2 = this.getCommonCubeModel().getDimensionCol().size();
        if ( messages != null )
        {
            messages.addInfoMessage("The size of the public Dimension collection after the merge is " + size2);
        }

		if ( option == 41 )
		{
			// we will need to refresh all the DimensionInfo objects that are affected by the
			// duplicate names removed earlier (to be consistent with the removal of Attribute
			// objects affected because of the removal of the Dimension objects from the
			// Common CubeModel object.
			for ( int i = sizeCM-1; i >= 0; i-- )
			{
				CubeModel myModel = (CubeModel)this.getCubeModelCol().get(i);
				Vector myDimensionInfoCol = myModel.getDimensionInfoCol();
				int sizeDimInfo = myDimensionInfoCol.size();
				for ( int j = 0; j < sizeDimInfo; j++ )
				{
					DimensionInfo myInfo = (DimensionInfo)myDimensionInfoCol.get(j);
					Dimension oldDimension = myInfo.getDimension();
					// A public DimensionInfo whose Dimension no longer matches, by exact name, a
					// dimension in the Common model points at a dimension that was replaced above.
					// The CubeModel is reloaded from its saved XML so that the link resolves
					// against the current Common model.
					if ( oldDimension.getCategory().equals("public") &&
						 this.getCommonCubeModel().getDimension2(oldDimension) == null )
					{
						// refresh the existing CubeModel object to reflect the changes through
						// the TextArrayRef object, removeCubeModel and addCubeModel
						TextArrayRef ref = (TextArrayRef)myCubeModelTextCol.get(i);
						CubeModel myModel2 = new CubeModel(ref.getText());
						myModel2.setParent(this);
						try
						{
	        				myModel2.load(ref.getText(), messages);
                            myModel2.loadPostProcessing(messages); // needs to occur after the DimensionInfo, AttributeInfo, facts and measure objects are populated
						} catch ( MetadataException.ObjectNotFound e )
						{
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.XMLConstructNotFound e )
						{
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.UnexpectedError e )
						{
							throw new MetadataException.MergeOperationFailed(e.getCause());
						}
						// remove the old CubeModel
						this.removeCubeModel(myModel);
						// add the new CubeModel
						this.addCubeModel(myModel2);
						bChanged = true;
						// One stale public dimension is enough to rebuild this CubeModel. The
						// break stops the loop from rebuilding it again from the same snapshot.
						break;
					}
				}
			}
		}

        size1 = this.getCubeModelCol().size();
        if ( messages != null )
        {
            messages.addInfoMessage("The size of the CubeModel collection before the merge is " + size1);
        }

		UniqueVector myCubeModelCol = mdSchema.getCubeModelCol();
		size = myCubeModelCol.size();

		for ( int i = 0; i < size; i++ )
		{
			CubeModel myModel = (CubeModel)myCubeModelCol.get(i);
			// remember to clone the CubeModel since it may belong to a different workspace
			TextArrayRef ref = new TextArrayRef("");
			myModel.writeXMLString(ref, 2);
			CubeModel myModel2 = new CubeModel(ref.getText());
			myModel2.setParent(this);
			try
			{
		    	myModel2.load(ref.getText(), messages);
                myModel2.loadPostProcessing(messages); // needs to occur after the DimensionInfo, AttributeInfo, facts and measure objects are populated
			} catch ( MetadataException.ObjectNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.XMLConstructNotFound e )
			{
				throw new MetadataException.MergeOperationFailed(e);
			} catch ( MetadataException.UnexpectedError e )
			{
				throw new MetadataException.MergeOperationFailed(e.getCause());
			}

			if ( this.getCubeModel2(myModel2) == null )
			{
				// can be included if incoming model is not already present in project
				CubeModel oldModel = this.getCubeModel(myModel2);
				if ( oldModel == null )
				{
					this.addCubeModel(myModel2);
					bChanged = true;
				} else if ( option == 43 )
				{

					String myName = getUniqueName(this.getCubeModelCol(), myModel2, messages);
					if ( myName != null )
					{
						myModel2.setName(myName);
						this.addCubeModel(myModel2);
						bChanged = true;
					}
				} else if ( option == 41 )
				{
					this.removeCubeModel(oldModel);
					this.addCubeModel(myModel2);
					bChanged = true;
				}
			}
		}

        size2 = this.getCubeModelCol().size();
        if ( messages != null )
        {
            messages.addInfoMessage("The size of the CubeModel collection after the merge is " + size2);
        }

		bChanged = refreshVirtualCubes(messages, bChanged, myVirtualCubeModelCol);
		return bChanged;
	}

	/**
	 * The Common model is included through the extra final index, as in refresh. Facts are
	 * optional, but every dimension attribute is always processed.
	 */
	public void resetDataType() throws MetadataException
	{
		for ( int i = 0; i < mCubeModelCol.size()+1; i++ )
		{
			CubeModel cm;
			if ( i == mCubeModelCol.size() )
			{
				cm = getCommonCubeModel();
			} else
			{
				cm = (CubeModel)mCubeModelCol.get(i);
			}
			UniqueVector dimCol = cm.getDimensionCol();
			for ( int j = 0; j < dimCol.size(); j++ )
			{
				Dimension dim = (Dimension)dimCol.get(j);
				UniqueVector attrs = dim.getAttributeCol();
				for ( int k = 0; k < attrs.size(); k++ )
				{
					Attribute attr = (Attribute)attrs.get(k);
					attr.getSetDataType();
				}
			}
			Facts facts = cm.getFacts();
			if ( facts != null )
			{
				UniqueVector attrs = facts.getAttributeCol();
				for ( int j = 0; j < attrs.size(); j++ )
				{
					Attribute attr = (Attribute)attrs.get(j);
					attr.getSetDataType();
				}
				UniqueVector meas = facts.getMeasureCol();
				for ( int j = 0; j < meas.size(); j++ )
				{
					Measure mea = (Measure)meas.get(j);
					mea.getSetDataType();
				}
			}
		}
	}

	/**
	 * Only hierarchies in the Common model are checked. Any name already in objectCol is reported
	 * as a duplicate and is not added again.
	 */
	private boolean isHierarchyUnique( UniqueVector2 duplicatedNames )
	{
		boolean status = true;

		UniqueVector objectCol = new UniqueVector(2, 2);

		// only the system-defined CubeModel object is processed
		UniqueVector dimCol = this.getCommonCubeModel().getDimensionCol();

		int size1 = dimCol.size();

		for ( int i = 0; i < size1; i++ )
		{
			Dimension myDim = (Dimension)dimCol.get(i);
			if ( myDim != null )
			{
				int size3 = myDim.getHierarchyCol().size();
				for ( int m = 0; m < size3; m++ )
				{
					MetaObjectBase myObject = myDim.getHierarchyCol().get(m);
					if ( myObject != null )
					{
						if ( !objectCol.isUniqueInName(myObject) )
						{
							duplicatedNames.add(myObject.toString());
							status = false;
						} else
						{
							objectCol.add(myObject);
						}
					}
				}
			}
		}

		return status;
	}

	private boolean isLevelUnique( UniqueVector2 duplicatedNames )
	{
		boolean status = true;

		UniqueVector objectCol = new UniqueVector(2, 2);

		// only the system-defined CubeModel object is processed
		UniqueVector dimCol = this.getCommonCubeModel().getDimensionCol();

		int size1 = dimCol.size();

		for ( int i = 0; i < size1; i++ )
		{
			Dimension myDim = (Dimension)dimCol.get(i);
			if ( myDim != null )
			{
				int size3 = myDim.getLevelCol().size();
				for ( int m = 0; m < size3; m++ )
				{
					MetaObjectBase myObject = myDim.getLevelCol().get(m);
					if ( myObject != null )
					{
						if ( !objectCol.isUniqueInName(myObject) )
						{
							duplicatedNames.add(myObject.toString());
							status = false;
						} else
						{
							objectCol.add(myObject);
						}
					}
				}
			}
		}

		return status;
	}

	private boolean isFactsUnique( UniqueVector2 duplicatedNames )
	{
		boolean status = true;

		UniqueVector objectCol = new UniqueVector(2, 2);

		UniqueVector cubeModelCol = this.getCubeModelCol();

		int size1 = cubeModelCol.size();

		for ( int i = 0; i < size1; i++ )
		{
			CubeModel myModel = (CubeModel)cubeModelCol.get(i);
			if ( myModel != null )
			{
				MetaObjectBase myObject = (MetaObjectBase) myModel.getFacts();
				if ( myObject != null )
				{
					if ( !objectCol.isUniqueInName(myObject) )
					{
						duplicatedNames.add(myObject.toString());
						status = false;
					} else
					{
						objectCol.add(myObject);
					}
				}
			}
		}

		return status;
	}

	private boolean isMeasureUnique( UniqueVector2 duplicatedNames )
	{
		boolean status = true;

		UniqueVector objectCol = new UniqueVector(2, 2);

		UniqueVector cubeModelCol = this.getCubeModelCol();

		int size1 = cubeModelCol.size();

		for ( int i = 0; i < size1; i++ )
		{
			CubeModel myModel = (CubeModel)cubeModelCol.get(i);
			if ( myModel != null )
			{
				Facts myFacts = myModel.getFacts();
				if ( myFacts != null )
				{
					int size3 = myFacts.getMeasureCol().size();
					for ( int m = 0; m < size3; m++ )
					{
						MetaObjectBase myObject = myFacts.getMeasureCol().get(m);
						if ( myObject != null )
						{
							if ( !objectCol.isUniqueInName(myObject) )
							{
								duplicatedNames.add(myObject.toString());
								status = false;
							} else
							{
								objectCol.add(myObject);
							}
						}
					}
				}
			}
		}

		return status;
	}

	/**
	 * The facts of every cube in every regular CubeModel are collected, and names seen more than
	 * once are reported.
	 */
	private boolean isCubeFactsUnique( UniqueVector2 duplicatedNames )
	{
		boolean status = true;

		UniqueVector objectCol = new UniqueVector(2, 2);

		UniqueVector cubeModelCol = this.getCubeModelCol();

		int size1 = cubeModelCol.size();

		for ( int i = 0; i < size1; i++ )
		{
			CubeModel myModel = (CubeModel)cubeModelCol.get(i);
			if ( myModel != null )
			{
				int size3 = myModel.getCubeCol().size();
				for ( int m = 0; m < size3; m++ )
				{
					Cube myCube = (Cube)myModel.getCubeCol().get(m);
					if ( myCube != null )
					{
						MetaObjectBase myObject = (MetaObjectBase)myCube.getCubeFacts();
						if ( myObject != null )
						{
							if ( !objectCol.isUniqueInName(myObject) )
							{
								duplicatedNames.add(myObject.toString());
								status = false;
							} else
							{
								objectCol.add(myObject);
							}
						}
					}
				}
			}
		}

		return status;
	}

	/**
	 * Gives a default DataSource, named after this schema, to the Common model and to each regular
	 * model that has none. Existing DataSources are kept.
	 */
	private void setDataSources()
	{
        CubeModel myModel = getCommonCubeModel();
        if ( myModel.getDataSource() == null )
        {
			// add the default DataSource object
            DataSource mySource = new DataSource(getDefaultSchema(), getName());
            mySource.setParent(myModel);
            myModel.setDataSource(mySource);
        }

		int size = getCubeModelCol().size();
		for ( int i = 0; i < size; i++ )
		{
			myModel = (CubeModel)getCubeModelCol().get(i);
			if ( myModel.getDataSource() == null )
			{
                DataSource mySource = new DataSource(getDefaultSchema(), getName());
                mySource.setParent(myModel);
				myModel.setDataSource(mySource);
			}
		}
	}
  
	/**
	 * With a non-null source, each model, including the Common one, gets its own clone parented to
	 * it, and any existing DataSource is replaced. With a null source, only the missing
	 * DataSources are filled with defaults.
	 */
	protected void setDataSources( DataSource source, MetadataMessage messages ) throws MetadataException
	{
		if ( source == null )
		{
			setDataSources();
			return;
		}

		CubeModel myModel = getCommonCubeModel();

		DataSource mySource = source.clone(messages);
        mySource.setParent(myModel);
		myModel.setDataSource(mySource);

		int size = getCubeModelCol().size();
		for ( int i = 0; i < size; i++ )
		{
			myModel = (CubeModel)getCubeModelCol().get(i);
			mySource = source.clone(messages);
            mySource.setParent(myModel);
			myModel.setDataSource(mySource);
		}
	}
}
