package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * 
 * This interface is depricated.
 * 
 * This interface represents an attribute value in the query spec, which 
 * is implemented by IAttributeValue.
 */

@Deprecated
public interface IQuerySpecAttributeValue extends IExpression  {

	/**
	 * This method is depricated. Instead you
	* 	may use the corresponding method on QuerySpecificationBuilder.
	 * @return 	attribute of this attributeValue
	 */
	public INode getAttribute();
	
	/**
	 * This method is depricated. Instead you
	* 	may use the corresponding method on QuerySpecificationBuilder.
	 * @return attributevalue
	 */
	public IValue getValue();

		/**
	 	* This method is depricated. Instead you
		* 	may use the corresponding method on QuerySpecificationBuilder.
		* 
	 	**	@return A Unique Name aka xml value -dont store this!
	 	**/
	public String getIdentifier();

}
