package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A dot-delimited sequence of identifiers that reference anything from a data item, to an imported query, to a model object. 
 */
public class ASTMultiPartIdentifier extends SimpleNode {

	/*
	 * the names in this identifier (one for, say, a data item name, two for a query item name)
	 */
	public static final String PROP_STRING_NAME_PARTS = "nameParts";

	/*
	 * the state of the name binding
	 */
	public static enum IdentifierStatusEnum {
		UNBOUND("Unbound"),
		BOUND_DATA_ITEM("BoundDataItem"),
		BOUND_QUERY_ITEM("BoundQueryItem"),
		BOUND_SQL_QUERY_ITEM("BoundSQLQueryItem"),
		BOUND_MEMBER_SET("BoundMemberSet"),
		BOUND_MODEL_OBJECT("BoundModelObject"),
		BIND_FAILED("BindFailed");
		
		private String statusName;
		
		IdentifierStatusEnum(String name) {
			this.statusName = name;
		}
		
		public String getStatusName() {
			return statusName;
		}
		
		/**
		 * Converts a stored status string back to the enum; unknown text yields null and a null
		 * argument throws.
		 */
		public static IdentifierStatusEnum getStatusUsingName(String name) {
			if(name.equals(UNBOUND.statusName)) {
				return UNBOUND;
			}
			else if(name.equals(BOUND_DATA_ITEM.statusName)) {
				return BOUND_DATA_ITEM;
			}
			else if(name.equals(BOUND_QUERY_ITEM.statusName)) {
				return BOUND_QUERY_ITEM;
			}
			else if(name.equals(BOUND_SQL_QUERY_ITEM.statusName)) {
				return BOUND_SQL_QUERY_ITEM;
			}
			else if(name.equals(BOUND_MEMBER_SET.statusName)) {
				return BOUND_MEMBER_SET;
			}
			else if(name.equals(BOUND_MODEL_OBJECT.statusName)) {
				return BOUND_MODEL_OBJECT;
			}
			else if(name.equals(BIND_FAILED.statusName)) {
				return BIND_FAILED;
			}
			return null;
		}
	}
	
	public static final String PROP_STRING_STATUS = "status";
	public static final String PROP_FDS_DATATYPE = "fdsDataType";
	public static final String PROP_BOOLEAN_IS_MEASURE = "isMeasure";
	public static final String PROP_BOOLEAN_IS_EXPLICIT_PROPERTY = "isExplicitProperty";
	
	public static final String DOT = ".";
	

  public ASTMultiPartIdentifier(int id) {
    super(id);
   	// new ones are always unbound
    setStatus(IdentifierStatusEnum.UNBOUND);
    // Starts with an empty array so getNameParts and addNamePart never see null on a parser-built
    // node.
    setNameParts(new String[0]);
  }

  public ASTMultiPartIdentifier(V5ExpressionParser p, int i) {
    super(p, i);
   	// new ones are always unbound
    setStatus(IdentifierStatusEnum.UNBOUND);
    setNameParts(new String[0]);
  }
  
  /**
   * 
   * @param nameParts the component name parts, in order
   * @param theNativeName the native name
   */
  public ASTMultiPartIdentifier(String[] nameParts, String theNativeName) {
  	// Fixed node id for identifiers built outside the parser; it must match the id the parser uses
  	// for this node kind.
  	super(14);
   	// new ones are always unbound
    setStatus(IdentifierStatusEnum.UNBOUND);
  	setNameParts(nameParts);
  	setNativeName(theNativeName);
  }

  public static Node jjtCreate(int id) {
    return new ASTMultiPartIdentifier(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMultiPartIdentifier(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

	/**
	 * Joins the raw parts with dots into the native name, then strips brackets in place. Example:
	 * parts "[a]]b]" and "c" give native name "[a]]b].c" and parts "a]b", "c".
	 */
	public void completeNames() {
		StringBuilder theNativeName = new StringBuilder();
		
		boolean firstPart = true;
		String[] nameParts = getNameParts();
		for(int i = 0; i < nameParts.length; ++i) {
			String namePart = nameParts[i];
			// add a dot if needed
			if(firstPart) {
				firstPart = false;
			}
			else {
				theNativeName.append(DOT);
			}

			theNativeName.append(namePart);
			
			// get rid of enforced [] if needed, and add the part to the semantic name
			StringBuilder newNamePart = new StringBuilder();
			boolean skipped = false;
			// An empty part throws StringIndexOutOfBoundsException here; the last character is
			// dropped unchecked, assuming it is the closing bracket.
			if(namePart.charAt(0) == '[')  {
				for(int j = 1; j < namePart.length()-1; ++j) {
					char ch = namePart.charAt(j);
					// for successive pairs of ], there is just one
					if(ch == ']') {
						// The first ']' of a pair is skipped and the second kept, so "]]" becomes
						// one ']'.
						if(skipped == false) {
							skipped = true; // now "skipped" is a misnomer - it means we are skipping the second of two ]
							continue;
						}
						skipped = false;
					}
					newNamePart.append(ch);
				}
				// Writes into the array returned by getNameParts, so the stored parts change
				// without a setNameParts call.
				nameParts[i] = newNamePart.toString();
			}
			else {
				nameParts[i] = namePart;
			}
			
		}
		// Calls the superclass setter directly so only the native name changes.
		super.setNativeName(theNativeName.toString());
	}

	// property status
	public void setStatus(IdentifierStatusEnum value)
	{
		setPropertyValue(PROP_STRING_STATUS, value.getStatusName());
	}

	public IdentifierStatusEnum getStatus()
	{
		String statusName = (String)getPropertyValue(PROP_STRING_STATUS);
		return IdentifierStatusEnum.getStatusUsingName(statusName);
	}
  
	// name parts
	public void addNamePart(String namePart) {
		// Copies into an array one longer; each call is O(n), fine for the few parts an identifier
		// has.
		String[] oldNameParts = getNameParts();
		String[] newNameParts = new String[oldNameParts.length+1];
		int idx = 0;
		for(String oldNamePart: oldNameParts) {
			newNameParts[idx] = oldNamePart;
			++idx;
		}
		newNameParts[idx] = namePart;
		setNameParts(newNameParts);
	}
	
	public String[] getNameParts() {
		return (String[])getPropertyValue(PROP_STRING_NAME_PARTS);
	}
	
	public void setNameParts(String[] nameParts) {
		setPropertyValue(PROP_STRING_NAME_PARTS, nameParts);
	}

	public void bindNames(INameBinding bindingImpl) {
		bindingImpl.bindMultiPartIdentifier(this);
	}

	protected SimpleNode createNode() {
		return new ASTMultiPartIdentifier(this.id);
	}
	
	public FDSDataTypeEnum getFDSDataType() {
		// No default is set, so this returns null until the binder calls setFDSDataType.
		FDSDataTypeEnum dataType = (FDSDataTypeEnum)getPropertyValue(PROP_FDS_DATATYPE);
		return dataType;
	}

	public void setFDSDataType(FDSDataTypeEnum dataType) {
		setPropertyValue(PROP_FDS_DATATYPE, dataType);
	}
	
    public boolean isMeasure() {
		// Compares against the Boolean.TRUE instance; only setIsMeasure sets it, and an unset flag
		// reads false.
		return getPropertyValue(PROP_BOOLEAN_IS_MEASURE) == Boolean.TRUE;
	}
	
    public void setIsMeasure() {
		setPropertyValue(PROP_BOOLEAN_IS_MEASURE, Boolean.TRUE);
	}

    public boolean isExplicitProperty() {
        // Same identity test as isMeasure; an unset flag reads false.
        return (getPropertyValue(PROP_BOOLEAN_IS_EXPLICIT_PROPERTY) == Boolean.TRUE);
    }

    public void setIsExplicitProperty() {
        setPropertyValue(PROP_BOOLEAN_IS_EXPLICIT_PROPERTY, Boolean.TRUE);
    }
	
	
}
