/*
 * Parse-tree node for a unique member name in a cube. It holds model, logical and physical strings
 * plus a binding status in the base node's property store. The status is stored as its display
 * string and turned back into the enum on read. Both constructors start it at MODEL_UNBOUND.
 * bindNames passes the node to a supplied INameBinding.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
* A unique name to a member in a cube. 
 */
public class ASTMemberUniqueName extends SimpleNode {

	/*
	 * the state of the name binding
	 */
	public static enum MUNStatusEnum {
		/**
		 * Each constant carries the string actually stored in the property map. getStatusUsingName
		 * matches these strings, not the enum constant names.
		 */
		MODEL_UNBOUND("ModelUnbound"),
		MODEL_BOUND("ModelBound"),
		MODEL_BIND_FAILED("ModelBindFailed");
			
		private String statusName;
		
		MUNStatusEnum(String name) {
			this.statusName = name;
		}
		
		public String getStatusName() {
			return statusName;
		}
		
		/**
		 * Compares by exact, case-sensitive equals called on the argument, so a null name throws
		 * NullPointerException. For example, "ModelBound" returns MODEL_BOUND.
		 */
		public static MUNStatusEnum getStatusUsingName(String name) {
			if(name.equals(MODEL_UNBOUND.statusName)) {
				return MODEL_UNBOUND;
			}
			else if(name.equals(MODEL_BOUND.statusName)) {
				return MODEL_BOUND;
			}
			else if(name.equals(MODEL_BIND_FAILED.statusName)) {
				return MODEL_BIND_FAILED;
			}
			// An unmatched string, such as "modelbound", yields null rather than an exception.
			return null;
		}
	}
	
	public static final String PROP_STRING_MODEL = "model";
	public static final String PROP_STRING_LOGICAL = "logical";
	public static final String PROP_STRING_PHYSICAL = "physical";
	public static final String PROP_STRING_STATUS = "status";
	

  public ASTMemberUniqueName(int id) {
    super(id);
    // Seeding the status here means getStatus on a new node returns MODEL_UNBOUND instead of
    // passing a null name to getStatusUsingName.
    setStatus(MUNStatusEnum.MODEL_UNBOUND);
  }

  public ASTMemberUniqueName(V5ExpressionParser p, int i) {
    super(p, i);
    setStatus(MUNStatusEnum.MODEL_UNBOUND);    
  }

  public static Node jjtCreate(int id) {
    return new ASTMemberUniqueName(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMemberUniqueName(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  // property model
  public void setModel(String model)
  {
  	setPropertyValue(PROP_STRING_MODEL, model);
  }
  
  public String getModel()
  {
  	return (String)getPropertyValue(PROP_STRING_MODEL);
  }

  // property logical
  public void setLogical(String logical)
  {
  	setPropertyValue(PROP_STRING_LOGICAL, logical);
  }
  
  public String getLogical()
  {
  	return (String)getPropertyValue(PROP_STRING_LOGICAL);
  }

  // property physical
  public void setPhysical(String physical)
  {
  	setPropertyValue(PROP_STRING_PHYSICAL, physical);
  }
  
  public String getPhysical()
  {
  	return (String)getPropertyValue(PROP_STRING_PHYSICAL);
  }

  // property status
  public void setStatus(MUNStatusEnum value)
  {
  	// A null value throws NullPointerException when its status name is read.
  	setPropertyValue(PROP_STRING_STATUS, value.getStatusName());
  }
  
  public MUNStatusEnum getStatus()
  {
  	// The stored string goes through getStatusUsingName. A value under this key that is not one of
  	// the three names comes back as null.
  	String statusName = (String)getPropertyValue(PROP_STRING_STATUS);
  	return MUNStatusEnum.getStatusUsingName(statusName);
  }

	/**
	 * Double dispatch: the binding implementation decides what to do with this member unique name
	 * node.
	 */
	public void bindNames(INameBinding bindingImpl) {
		bindingImpl.bindMemberUniqueName(this);
	}

	protected SimpleNode createNode() {
		return new ASTMemberUniqueName(this.id);
	}

	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.MEMBER;
	}
	
	
}
