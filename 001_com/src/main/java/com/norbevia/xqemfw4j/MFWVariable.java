/*
 * Represents a query variable of a data source's model: each property is read on first request by
 * running a relative path query, such as /property[name='type']/__Value, against the variable's
 * handle. The result is converted to a value, enum or data type and cached in a field. When the
 * handle is null the field stays unset, and a query that returns null is repeated on the next
 * call. The dimension and hierarchy are found through the cube of the owning data source, which
 * the constructor looks up once. A variable's unique name can be qualified against other cubes'
 * variables so that it stays distinct.
 */
package com.norbevia.xqemfw4j;

import java.util.Objects;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

/**
 *
 * MFWVariable encapsulates Variable metadata object implementation.
 * Contains the xpath queries and attribute mappings.
 *
 */
class MFWVariable extends MFWMetadata implements IVariable {
    private static final String QUOTE_CLOSEBRACKET = "']";

    private static final String EQUAL_QUOTE = "='";

    private static final String OPENBRACKET = "[";

    private static final String CLOSEBRACKET_PERIOD = "].";

    /**
     * One property-support object shared by all variables and handed out by
     * getBeanPropertySupport.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWVariable.class);

    /**
     * Key/value separator and line end used by toString, giving lines such as name:V followed by a
     * newline.
     */
    static final String SEPARATOR = ":";
    static final String EOL = "\n";

    private static final String QUERY_DEFAULTHIGH = "/property[name='defaultHigh']/__Value";
    private static final String QUERY_DEFAULTLOW = "/property[name='defaultLow']/__Value";
    private static final String QUERY_ENTRYTYPE = "/property[name='entryType']/__Value";
    private static final String QUERY_HIERARCHY = "/property[name='hierarchy']/__Value";
    private static final String QUERY_LOWCAPTION = "/property[name='lowCaption']/__Value";
    private static final String QUERY_HIGHCAPTION = "/property[name='highCaption']/__Value";
    private static final String QUERY_ISKEYDATE = "/property[name='isKeyDate']/__Value";
    private static final String QUERY_FIXEDVALUE = "/property[name='fixedValue']/__Value";
    private static final String QUERY_SELECTIONTYPE = "/property[name='selectionType']/__Value";
    private static final String QUERY_PROMPTTYPE = "/property[name='promptType']/__Value";
    private static final String QUERY_SHOWKEYANDCAPTION = "/property[name='showKeyAndCaption']/__Value";
    private static final String QUERY_DIMENSION = "/property[name='dimension']/__Value";
    private static final String QUERY_DATATYPE = "/property[name='dataType']/__Value";
    private static final String QUERY_TYPE = "/property[name='type']/__Value";
    /**
     * getUniqueName reads the property called name through this path, while getName reads the
     * model's RID_name resource.
     */
    private static final String QUERY_UNIQUENAME = "/property[name='name']/__Value";
    
    protected String name = null;
    protected String caption = null;
    protected String uniqueName = null;
    /**
     * Cached by getDisambiguatedUniqueName on its first call; later calls return it whatever cubes
     * are passed.
     */
    protected String disambiguatedUniqueName = null;
    /**
     * Set true only when getDisambiguatedUniqueName finds the unique name in more than one
     * variable.
     */
    protected boolean fullyQualifiedVariableUniqueNameExists = false;
    /**
     * Owning data source, resolved once in the constructor and used for the cube lookup and the
     * SAP BW check.
     */
    final MFWDataSource mfwDatasource;

    protected VariableTypeEnum type = null;
    protected IDataType datatype = null;
    protected VariableSelectionTypeEnum selectionType = null;
    protected VariablePromptTypeEnum promptType = null;
    protected Boolean showKeyAndCaption = null;
    protected VariableEntryTypeEnum entryType = null;

    protected IDimension dimension = null;
    protected String dimensionUniqueName = null;

    protected IHierarchy hierarchy = null;
    protected String hierarchyUniqueName = null;

    protected IValue defaultLow = null;
    protected String lowCaption = null;

    protected IValue defaultHigh = null;
    protected String highCaption = null;
    protected Boolean isFixedValue = null;
    protected Boolean isKeyDate = null;
    private String id = null;

    MFWVariable(MFWMetadataConnection mfwConnection,
               MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        // The data source is the metadata object for the grandparent of this variable's handle;
        // the cast fails if that object is not an MFWDataSource.
        mfwDatasource = (MFWDataSource)getConnection().mfwObjectToMetadataObject(getHandle().getParent().getParent());

    }

    private MFWDataSource getDatasource() {
        return mfwDatasource;
    }
    
    public String getDisambiguatedUniqueName(ICube[] cubes, ICube variableCube) {
		if (this.disambiguatedUniqueName == null) {
			int variableNameCount = 0;
			int cubeNameCount = 0;
			String varDisambiguatedUniqueName = getUniqueName();
			
			// Counts every variable whose unique name matches, including this one if it is listed.
			// Matches that sit in a cube whose name equals variableCube's are counted separately,
			// and Objects.equals treats two null cube names as equal.
			for (ICube cube : cubes) {
				for (IVariable variable : cube.getVariables()) {
					if (variable.getUniqueName().equals(varDisambiguatedUniqueName)) {
						variableNameCount++;
						if (Objects.equals(cube.getName(), variableCube.getName())) {
							cubeNameCount++;
						}
					}
				}
			}
			
			// Example: cubes Sales and Stock both hold a variable V and variableCube is Sales, so
			// variableNameCount is 2 and cubeNameCount is 1, giving Sales.V. If two cubes were
			// both named Sales, cubeNameCount would be 2 and the model data source name DS is
			// added in brackets, giving [DS].Sales.V.
			if (variableNameCount > 1) {
				fullyQualifiedVariableUniqueNameExists = true;
				varDisambiguatedUniqueName = variableCube.getName()
				+ "."
				+ varDisambiguatedUniqueName;
				
				if (cubeNameCount > 1) {
					varDisambiguatedUniqueName = "["+ variableCube.getModelDataSource().getName() + "]." + varDisambiguatedUniqueName; 
				}
			}
			
			this.disambiguatedUniqueName = varDisambiguatedUniqueName;
		}
		return this.disambiguatedUniqueName;
	}


    public IValue getDefaultHigh() {
        if (defaultHigh == null) {
            // Without a handle the field stays null, and a null query result also leaves it null,
            // so both cases are retried on later calls. The text is wrapped as a StringValue
            // whatever the variable's data type is.
            if (getHandle() != null) {
                final String defaultHighString = queryValue(QUERY_DEFAULTHIGH);
                if (defaultHighString != null) {
                    StringValue value = DataValueFactory.createStringValue();
                    value.set(defaultHighString);
                    defaultHigh = value;
                }
            }
        }
        return defaultHigh;
    }

    public IValue getDefaultLow() {
        if (defaultLow == null) {
           if (getHandle() != null) {
                final String defaultLowString = queryValue(QUERY_DEFAULTLOW);
                if (defaultLowString != null) {
                    StringValue value = DataValueFactory.createStringValue();
                    value.set(defaultLowString);
                    defaultLow = value;
                }
           }
        }
        return defaultLow;
    }

    public VariableEntryTypeEnum getEntryType() {
        if (entryType == null) {
            if (getHandle() != null) {
                entryType = VariableEntryTypeEnum.get(queryValue(QUERY_ENTRYTYPE));
            }
        }
        return entryType;
    }

    public IHierarchy getHierarchy() {
        if (hierarchy == null) {
            // The hierarchy is looked up by name only when the variable names one; getDimension
            // runs first, and its result is cached in dimension as well.
            if (getHierarchyUniqueName() != null) {
                if (getHandle() != null) {
                    dimension = getDimension();
                    if (dimension != null) {
                        hierarchy = dimension.getHierarchy(getHierarchyUniqueName());
                    }
                }
            }
        }
        return hierarchy;
    }

    public String getHierarchyUniqueName() {
        if (hierarchyUniqueName == null) {
            if (getHandle() != null) {
                hierarchyUniqueName = queryValue(QUERY_HIERARCHY);
            }
        }
        return hierarchyUniqueName;
    }

    public String getHighCaption() {
        if (highCaption == null) {
            if (getHandle() != null) {
                highCaption = queryValue(QUERY_HIGHCAPTION);
            }
        }
        return highCaption;
    }

    public String getLowCaption() {
        if (lowCaption == null) {
            if (getHandle() != null) {
                lowCaption = queryValue(QUERY_LOWCAPTION);
            }
        }
        return lowCaption;
    }

    public boolean isFixedValue() {
        if (isFixedValue == null) {
            if (getHandle() != null) {
                // Boolean.valueOf yields true only for the text true in any letter case, so a
                // missing property caches false and is not queried again.
                isFixedValue = Boolean.valueOf(queryValue(QUERY_FIXEDVALUE));
            }
        }
        return isFixedValue;
    }

    public boolean isKeyDate() {
        if (isKeyDate == null) {
            if (getHandle() != null) {
                isKeyDate = Boolean.valueOf(queryValue(QUERY_ISKEYDATE));
            }
        }
        return isKeyDate;
    }

    public VariableSelectionTypeEnum getSelectionType() {
        if (selectionType == null) {
            if (getHandle() != null) {
                selectionType = VariableSelectionTypeEnum.get(queryValue(QUERY_SELECTIONTYPE));
            }
        }
        return selectionType;
    }

    public VariablePromptTypeEnum getPromptType() {
        if (promptType == null) {
            if (getHandle() != null) {
                promptType = VariablePromptTypeEnum.get(queryValue(QUERY_PROMPTTYPE));
            }
        }
        return promptType;
    }

    public boolean showKeyAndCaption() {
        if (showKeyAndCaption == null) {
            if (getHandle() != null) {
                showKeyAndCaption = Boolean.valueOf(queryValue(QUERY_SHOWKEYANDCAPTION));
            }
        }
        return showKeyAndCaption;
    }
    
    public VariableTypeEnum getType() {
        if (type == null) {
            if (getHandle() != null) {
                type = VariableTypeEnum.get(queryValue(QUERY_TYPE));
            }
        }
        return type;
    }
    
    public IDimension getDimension() {
        if (dimension == null) {
            if (getHandle() != null) {
                // Looks the dimension up in the data source's cube by the value of the dimension
                // property.
                dimension = getCube().getDimension(getDimensionUniqueName());
            }
        }
        return dimension;
    }
    
    public String getDimensionUniqueName() {
        if (dimensionUniqueName == null) {
            if (getHandle() != null) {
                dimensionUniqueName = queryValue(QUERY_DIMENSION);
            }
        }
        return dimensionUniqueName;
    }
    
    public ICube getCube() {
        return getDatasource().getCube();
    }
 
    public String getName() {
        if (name == null) {
            if (getHandle() != null) {
                name = queryValue(MFWModelRes.getInstance().RID_name);
            }
        }
        return name;
    }
    
    public String getCaption() {
        if (caption == null) {
            if (getHandle() != null) {
                // The caption is cached for the content locale set at the first call; for example,
                // locale en gives the path /property[name='caption']/property[name='en']/__Value.
                String locale = getConnection().getContentLocaleString();
                String strQuery = "/property[name='caption']/property[name='" + locale + "']/__Value" ;
                caption = queryValue(strQuery);
            }
        }
        return caption ;
    }
    
    public String toString() {
        // Builds one key:value line per property. Calling the getters here triggers and caches any
        // queries not yet made, and null defaults and captions are left out.
        StringBuilder toString = new StringBuilder();
        
        toString.append("VARIABLE:").append(getName()).append(EOL);
        toString.append("name").append(SEPARATOR).append(getUniqueName()).append(EOL);
        toString.append("type").append(SEPARATOR).append(getType()).append(EOL);
        toString.append("datatype").append(SEPARATOR).append(getDataType()).append(EOL);
        if(getDefaultHigh() != null) {
            toString.append("defaultHigh").append(SEPARATOR).append(getDefaultHigh()).append(EOL);  			
        }  		
        if(getDefaultLow() != null) {
            toString.append("defaultLow").append(SEPARATOR).append(getDefaultLow()).append(EOL);
        }
        // A dimension or hierarchy that is null is left out of the description.
        if(getDimension() != null) {
            toString.append("dimension").append(SEPARATOR).append(getDimension().getV5UniqueName()).append(EOL);
        }
        if(getHierarchy() != null) {
            toString.append("hierarchy").append(SEPARATOR).append(getHierarchy().getV5UniqueName()).append(EOL);
        }
        toString.append("entryType").append(SEPARATOR).append(getEntryType()).append(EOL);
        if(getHighCaption() != null) {
            toString.append("highCaption").append(SEPARATOR).append(getHighCaption()).append(EOL);
        }
        if(getLowCaption() != null) {
            toString.append("lowCaption").append(SEPARATOR).append(getLowCaption()).append(EOL);
        }
        toString.append("fixedValue").append(SEPARATOR).append(isFixedValue()).append(EOL);
        toString.append("isKeyDate").append(SEPARATOR).append(isKeyDate()).append(EOL);

        return toString.toString();
    }

    public String getUniqueName() {
        if (uniqueName == null) {
            if (getHandle() != null) {
                uniqueName = queryValue(QUERY_UNIQUENAME);
            }
        }
        return uniqueName;
    }

    /**
     * @return MetadataType.VARIABLE
     */    
    public MetadataType getObjectType() {
        return MetadataType.VARIABLE;
    }

    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    public IDataType getDataType() {
        if (datatype == null) {
            if (getHandle() != null) {
                IDataType varDataType = null;
                // Maps the stored type name to a data type. A missing or unrecognized name becomes
                // the string type, xsdDatetime becomes a timestamp, xsdInt, xsdFloat and xsdLong
                // become the integer, float and long types, and hierarchyUniqueName becomes the
                // dimension unique name type.
                final String nodeValue = queryValue(QUERY_DATATYPE);
                
                if (nodeValue == null) {
                    varDataType = DataTypeFactory.getStringType();
                } else if (nodeValue.equals("xsdDate")) {
                    // An xsdDate variable of type MEMBER with a type-in prompt is typed as a
                    // member unique name; every other xsdDate variable is a date.
                    if (getType() == VariableTypeEnum.MEMBER
                     && getPromptType() == VariablePromptTypeEnum.TYPEIN) {
                        varDataType = DataTypeFactory.getMemberUniqueNameType();
                    } else {
                        varDataType = DataTypeFactory.getDateType();
                    }
                } else if (nodeValue.equals("xsdDatetime")) { 
                    varDataType = DataTypeFactory.getTimestampType();
                } else if (nodeValue.equals("xsdInt")) {
                    varDataType = DataTypeFactory.getIntegerType();
                } else if (nodeValue.equals("xsdFloat")) {
                    varDataType = DataTypeFactory.getFloatType();
                } else if (nodeValue.equals("xsdLong")) { 
                    varDataType = DataTypeFactory.getLongType();
                } else if (nodeValue.equals("memberUniqueName")) {
                    IDimension dim = getDimension();
                    if (DataSourceTypeEnum.isSAPBW(mfwDatasource.getInterface()) && (dim == null || dim instanceof MFWVirtualDimension) && getType().equals(VariableTypeEnum.LEAF_MEMBER)) {
                        // SAP BW leaf-member variable without a real dimension is typed as a string
                        varDataType = DataTypeFactory.getStringType();
                    } else {
                        varDataType = DataTypeFactory.getMemberUniqueNameType();
                    }
                } else if (nodeValue.equals("hierarchyUniqueName")) {
                    varDataType = DataTypeFactory.getDimensionUniqueNameType(); 
                } else {
                    varDataType = DataTypeFactory.getStringType();
                }
                datatype = varDataType;
            }
        }
        return datatype;
    }

    public String getID() {
        if (id == null) {
        	id = queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }

	/**
	 * Meaningful only after getDisambiguatedUniqueName has run; before that it reports false.
	 */
	public boolean getFullyQualifiedVariableUniqueNameExists() {
		return this.fullyQualifiedVariableUniqueNameExists;
	}
    
}
