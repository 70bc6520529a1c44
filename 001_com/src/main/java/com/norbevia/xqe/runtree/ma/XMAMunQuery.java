package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.ma4j.utilities.MADOMResponseBuilder;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.transformation.ma.util.MASubQueryBuilder;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Resolves a member unique name. When both the logical and physical parts are present it is
 * returned unchanged; otherwise a metadata subquery supplies the missing part.
 */
public class XMAMunQuery extends XMANode
{

	private static final long serialVersionUID = 1L;
	
	public static final String ATTRIBUTE_MUN = "mun";
	public static final String ATTRIBUTE_MODEL = "model";
	public static final String ATTRIBUTE_LOGICAL = "logical";
	public static final String ATTRIBUTE_PHYSICAL = "physical";
	
	public static final String MUN_QUERY = "munQuery";
	public static final String MEMBER = "//member";
	
	public static final String DOT_SEPARATOR = "].[";
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMAMUNQUERY;
	}

	@Override
	public IValue executeImpl(XDataContext context) {
		ExecutionEnvironment exeEnvironment = (ExecutionEnvironment) context.getEnvironment();
		context.setNodeId(getId());
		
	    MADOMResponseBuilder mIdDOMResponseBuilder = new MADOMResponseBuilder();
	    mIdDOMResponseBuilder.buildResponseDOM();
	    mIdDOMResponseBuilder.buildResponseHeader();
	    Element responseRootElem = mIdDOMResponseBuilder.getResponseRoot();
	    this.setResponseElement(responseRootElem);
	    
	    //A subquery is only needed when the logical or the physical part is missing
	    String mun = (String) getPropertyValue(ATTRIBUTE_MUN);
	    String logicalPart = (String) getPropertyValue(ATTRIBUTE_LOGICAL);
	    String physicalPart = (String) getPropertyValue(ATTRIBUTE_PHYSICAL);
	    
	    // An empty string counts as missing, the same as null.
	    if ( (logicalPart != null && logicalPart.length() > 0) && (physicalPart != null && physicalPart.length() > 0) ) {
	    	return constructResponse(mun, mun);
	    }
	    	    
	    PlanningEnvironment planEnvironment = V5SubQueryBuilder.createPlanningEnvironment(exeEnvironment, (PlanningEnvironment) getPlanningEnvironment());

	    IXQEQueryNode maRequest = createMetadataRequest(planEnvironment, mun, logicalPart, physicalPart);
	    	    
	    XmlValue value = MASubQueryBuilder.executeMetadataSubQuery(context, planEnvironment, maRequest);
	    
	    String responseMUN = completeMUN(value);
	    
		return constructResponse(mun, responseMUN);
	}
	
	/**
	 * Only one part is filled in: the physical part when a logical part exists, otherwise the
	 * logical part. When both are missing, both stay as they are.
	 */
	private String completeMUN(XmlValue value) {
		
		//Fill in whichever of the logical / physical parts is missing from the subquery result
		//and join it with the model part
		String modelPart = (String) getPropertyValue(ATTRIBUTE_MODEL);
		String logicalPart = (String) getPropertyValue(ATTRIBUTE_LOGICAL);
		String physicalPart = (String) getPropertyValue(ATTRIBUTE_PHYSICAL);
		
		if (logicalPart != null && logicalPart.length() > 0) {
			physicalPart = getPhysicalPart(value);
		} else if (physicalPart != null && physicalPart.length() > 0) {
			logicalPart = getLogicalPart(value);
		}
		
		return UniqueNameGenerator.joinModelLogicalPhysicalParts(modelPart, logicalPart, physicalPart);
	}

	/**
	 * Returns null when any member has no business key, or when there are no members.
	 */
	private String getLogicalPart(XmlValue value) {
		String logicalPart = null;
		
		Node node = value.getNode();
		
		List<Node> membersList = node.selectNodes(MEMBER);
		//Get the business keys of the members from the response, to create the logical part
		int i = membersList.size();
		String[] businessKeyParts = new String[i];
        //The array is filled from the end, reversing the order of the members
		i--;
		for (Iterator<Node> it = membersList.iterator(); it.hasNext();) 
        {
        	Element member = (Element) it.next();
        	String businessKey = member.attributeValue( "businessKey" );
        	if (businessKey == null){
        		//no business key for one of the members, so no logical part can be built
        		return null;
        	}else if (businessKey.contains(DOT_SEPARATOR)){//this means that the business key is partially a MUN
        		businessKey = UniqueNameGenerator.getSAPBusinessKeyFromMUN(businessKey);
        	}
            businessKeyParts[i] = businessKey;
            i--;
        }
		
		// For an empty member list the array length is 0, so null is returned.
		if (businessKeyParts.length > 0) {
			logicalPart = UniqueNameGenerator.createUniqueName(businessKeyParts);
		}
		
		return logicalPart;
	}

	/**
	 * Returns null when the response has no member element.
	 */
	private String getPhysicalPart(XmlValue value) {
		String physicalPart = null;
	    
		Node node = value.getNode();
		
		//For the physical part, just extract it from the first member
		Element member = (Element) node.selectSingleNode(MEMBER);
		if (member != null) {
			String norbeviaMUN = member.attributeValue( "memberUniqueName" );
	    	physicalPart = UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(norbeviaMUN);
		}
    	
    	return physicalPart;
	}
	
	/**
	 * Only the logical or the physical kind is set. When the physical part is given, a businessKey
	 * property is added, so the response carries the keys that getLogicalPart reads.
	 */
	private IXQEQueryNode createMetadataRequest(PlanningEnvironment environment, String startAtRef, String logicalPart, String physicalPart)
	{
		IXQEQueryNode maRequest = MASubQueryBuilder.createMetadataRequest(environment, startAtRef);
		IXQEQueryNode metaDataQuery = maRequest.getFirstChildByType( MANodeTypeEnum.MA_METADATA_QUERY );
		IXQENodeFactory nf = environment.getNodeFactory();
		
        //The metadata query is already created. Just set the MUN query kind
		//for now, just consider logical/physical, that is all we want
		if (logicalPart != null && logicalPart.length() > 0) {
			metaDataQuery.setPropertyValue( MUN_QUERY, ATTRIBUTE_LOGICAL);
		} else if (physicalPart != null && physicalPart.length() > 0) {
			metaDataQuery.setPropertyValue( MUN_QUERY, ATTRIBUTE_PHYSICAL);
			
			//Now add a businessKey property node
	        IXQEQueryNode businessKeyProperty =  nf.createNode( MANodeTypeEnum.MA_PLAIN_PROPERTY );
	        metaDataQuery.addChild(businessKeyProperty);
	        MASubQueryBuilder.addProperty(businessKeyProperty, "businessKey");
		}
		
		return maRequest;
	}
	
	/**
	 * When responseMUN is null the request MUN is echoed back. The response root must contain a
	 * "ResponseRoot" child element, or addElement fails with a NullPointerException.
	 */
	public IValue constructResponse(String mun, String responseMUN)
	{
		if ( null == responseMUN ) {
			responseMUN = mun;
		}
		
		XmlValue xmlResult = DataValueFactory.createXmlValue();
		xmlResult.setNull();

		Document responseDoc = getResponseElement().getDocument();
		Element responseRoot = responseDoc.getRootElement();
		Element responseElem = responseRoot.element("ResponseRoot");
		
		Element member = responseElem.addElement( "member" );
		member.addText(responseMUN);
		member.addAttribute("memberUniqueName", mun);

		xmlResult.set( responseRoot.asXML() );
		return xmlResult;
	}
	

}
