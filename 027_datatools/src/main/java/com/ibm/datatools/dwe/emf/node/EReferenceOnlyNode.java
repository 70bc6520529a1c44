/*
 * Virtual node type with no state beyond EVirtualNode.
 */
package com.ibm.datatools.dwe.emf.node;

public class EReferenceOnlyNode extends EVirtualNode {

	

}
