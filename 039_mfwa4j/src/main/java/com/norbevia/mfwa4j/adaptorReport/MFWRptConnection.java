package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogReportToV5Event;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWSimpleCMRequestExecutor;
import com.norbevia.mfw4j.utilities.QFException;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;
import org.xml.sax.SAXException;

public class MFWRptConnection extends MFWConnection
{
    //True if we need to populate V5 model every time it is accessed
    //In some scenarios we may be able to set model mode to "true" to avoid
    //populating model every time.
    boolean     m_mustAttemptRepopulateOnAccess=true;
    
    //String which holds the V5 spec
    String m_spec="";
    
    public MFWRptConnection( MFWConnectionReuseInfo aReuseInfo, MFWRptAdaptor anAdaptor )
    {
        super( aReuseInfo, anAdaptor );
    }

    public void destroy()
    {
        super.destroy();
    }

    public void expand
    (
        MFWRequestContextUser aContext,
        MFWQuerySpec          aQuerySpec,
        MFWNodeObject         objNode
    )
    {
        // While the model still needs repopulating, children are marked expanded only after
        // population succeeds. Otherwise their status is set to 2, so a later expand tries again.
        boolean canMarkExpanded=true;
        
        if( m_mustAttemptRepopulateOnAccess ){
            canMarkExpanded=false;
            // A connection spec carrying preventReportPlanning="true" leaves the model unpopulated
            // and the children marked with status 2.
            if( !isPreventReportPlanning(aContext)) {
                MFWNodeObject projNode = objNode.getCluster().getRootNode().getObjectNode( MFWModelRes.getInstance().RID_project);
                if( projNode != null ){
                    populateFromStoredSpec(objNode.getCluster().getRootNode(),aContext);
                    canMarkExpanded=true;
                }
            }
        }
        
        Step currStep = aQuerySpec.getCurrentStepPattern( );
        MFWException.ASSERT( currStep instanceof NameStep, "Expecting a NameStep to expand" );
        // The "*" step expands every child type of this node, and any other name expands only the
        // step's own RID.
        if ( "*".equals(((NameStep)currStep).getLocalName() ) )
        {
            //To mark everything as expanded we need children info. Grab it.
            MFWInfoObject pObjInfo     = (MFWInfoObject)(Object)objNode.getInfo( );
            MFWInfo[]     vChildrenInfo= pObjInfo.getChildrenInfo( );

            //If we can't mark the objects expanded then must mark them as not expanded
            //so next call to expand will allow expansion
            for ( int i=0; i<vChildrenInfo.length; ++i ){
                if( canMarkExpanded ){
                    defaultExpand( aContext, vChildrenInfo[i].getRID( ), objNode );
                }else{
                    objNode.setExpandStatus( vChildrenInfo[i].getRID( ), (byte) 2 );
                }
            }
        }
        else
        {
            if( canMarkExpanded )
                super.defaultExpand( aContext, aQuerySpec.getCurrentStepPatternRID(), objNode );
            else
                objNode.setExpandStatus( aQuerySpec.getCurrentStepPatternRID(), (byte) 2 );
        }
    }

    public MFWNodeObject lookup
    (
        MFWRequestContextUser    aContext,
        MFWInfoProperty          indexProp,
        String                   indexValue,
        MFWNodeObject            pRootNode,
        List<MFWNodeObject> ancestorsChain
    )
    {

        // Only resolves while repopulation is still pending. Once the model has been populated, or
        // planning is prevented, this always returns null.
        if( m_mustAttemptRepopulateOnAccess ){
            if( !isPreventReportPlanning(aContext)) {
                MFWNodeObject projNode = pRootNode.getCluster().getRootNode().getObjectNode( MFWModelRes.getInstance().RID_project);
                if( projNode != null ){
                    populateFromStoredSpec(projNode.getCluster().getRootNode(),aContext);
		    return projNode.getCluster().lookup( indexProp, indexValue, aContext, ancestorsChain );
                }
            }
        }
        return null;
    }
    
    
    /**
     * Performs per-connection initialization.
     */
    public void initialSetup
    (
        MFWRequestContextUser aContext,
        MFWNodeObject         pLinkNodeParent
    )
    {
        String cmSearchPath = (String)getSource().getConnectionItem( "cmSearchPath" );
        
        StringBuffer sV5ReportSpec = new StringBuffer( );
        MFWLogReportToV5Event log = new MFWLogReportToV5Event
        (
            "MFWRptConnection::initialSetup", cmSearchPath, sV5ReportSpec
        );
        try{
            //First get the cluster object at lowest level so we can add to it.
            MFWNodeObject rootNode = getCluster( ).getRootNode( );

            //Make sure root node has a project added
            MFWNodeObject projNode = rootNode.addExpandableObjectNode(MFWModelRes.getInstance().RID_project );

            //Also add an ID to the project node
            projNode.addProperty( MFWModelRes.getInstance().RID_ID, "[]" );

            StringBuffer sPrompt = new StringBuffer( );
	    MFWContentHelper hlprRCI=MFWContentHelper.create(
	        aContext.getProductLocale(),
	        aContext.getContentLocale(),
                new MFWSimpleCMRequestExecutor( aContext.getBiBusEnvelope( ), aContext.getUserPassport( ) ) );

	    hlprRCI.queryReport( cmSearchPath, aContext.getConnectionSpec( ),
	        aContext.getPromptResolution( ), sV5ReportSpec, sPrompt );
            // The log is closed before the prompt check, so a prompt exception thrown later is not
            // logged a second time by the catch block.
            log.logEnd( );

            // A non-empty prompt string means the report needs prompt answers;
            // buildAndThrowPromptException always throws.
            if ( !"".equals( sPrompt.toString( )) )
            {
                buildAndThrowPromptException( sPrompt.toString() );
            }
            //Try to see if there is a connection item with model mode
            String modelQueryMode="modelQueryMode";
            String value=(String)getSource().getConnectionItem( modelQueryMode );
            if(value==null){
                //if not found try to get it from the source configuration
                value=getAdaptor().getSourceConfig().getCapability( modelQueryMode );
                // If the capability is empty, the default mode is "true". This assumes
                // getCapability never returns null.
                if (value.isEmpty()){
                    //if not found set default to "true"
                    value="true";
                }
            }
            // "true" loads the full model now and turns off repopulation. Any other value only
            // initializes the database model and keeps the spec, so expand or lookup populate it
            // later.
            if(value.equals("true")){
                m_mustAttemptRepopulateOnAccess=false;
            
                MFWV5ModelLoader   loader = new MFWV5ModelLoader   ( getCluster( ), getSource( ), aContext );
                loader.load(  sV5ReportSpec.toString( ) );
            }
            else{
                MFWV5DBModelLoader   loader = new MFWV5DBModelLoader   ( getCluster( ),getCluster().getRootNode(), getSource( ), aContext );
                loader.initializeModel( sV5ReportSpec.toString( ) );
                m_spec=sV5ReportSpec.toString();
            }
	}
	catch ( RuntimeException t )
	{
	    log.logEnd( t );
	    // A connection whose setup failed is marked not reusable before the exception is rethrown.
	    setReusable(false);
	    throw t;
	}
    }

    protected void reconstructSetup
    (
        MFWRequestContextUser aContext,
        MFWNodeObject         aLinkNodeParent
    )
    {

    }

    /**
     * Always throws. A faultcode element gives a QFException whose code is the number after the
     * first four characters, and an unrecognized fault code if it is four characters or fewer. A
     * parameters element gives code 888. Anything else gives an unrecognized fault code.
     */
    public void buildAndThrowPromptException( String sPrompt ){

        SAXReader reader=new SAXReader();
        try
        {
            // The external entity and DTD features are turned off before the prompt XML is parsed.
            // A parser that rejects these settings keeps its own defaults.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch(SAXException e)
        {
            //the parser does not support these features; keep its defaults
        }
        try
        {
            Document document=reader.read(new StringReader(sPrompt));

            Element rootElem=document.getRootElement();
        
            if( rootElem != null ){    

                //check that the returned document was a SOAP fault
                Element faultCode=(Element)rootElem.selectSingleNode("faultcode | *//faultcode");
                if(faultCode != null){
                    String faultCodeStr=faultCode.getText();
                
                    if(faultCodeStr.length() <= 4){
                        MFWRptAdaptor.ThrowException( "RPT_CON_UNRECOGNIZED_FAULT_CODE" );
                    }
                    //strip the leading chars from the error code and add the error/return code 
                    //to the exception
                    String errorCode=faultCodeStr.substring(4);
                    // Throws NumberFormatException if the part after the first four characters is
                    // not an integer.
                    int errorCodeInt=Integer.parseInt(errorCode);
                
                    QFException qfException=new QFException(errorCodeInt);
                    qfException.setDOM(rootElem);
                    throw qfException;
                }
            
                Element parameters=(Element)rootElem.selectSingleNode( "parameters | *//parameters" );
                if(parameters!=null){
                    //keeping error code for prompt exceptions at 888. 
                    QFException qfException=new QFException(888);
                    qfException.setDOM(parameters);
                    throw qfException;
                }
            
                MFWRptAdaptor.ThrowException( "RPT_CON_UNRECOGNIZED_FAULT_CODE" );
            }
        }
        catch(DocumentException e)
        {
            throw new RuntimeException(e.getMessage(),e);
        }
    }
    //loads the transient cluster from the stored spec
    void populateFromStoredSpec( MFWNodeObject pRootObjNode, MFWRequestContextUser aContext){
        MFWV5DBModelLoader   loader =
            new MFWV5DBModelLoader(getCluster(),pRootObjNode,
                                   getSource(),aContext);
        
        // The flag is cleared before planning so that re-entrant access does not repopulate the
        // model again, and it is restored if planning throws.
        m_mustAttemptRepopulateOnAccess=false; //we don't want this to be set if this call causes and exception
        try{
            loader.planAndBuildQueries(  m_spec );
        }catch(RuntimeException e){
            m_mustAttemptRepopulateOnAccess=true; //if an exception occurred attempt recovery the next time this methods is called
            throw e;
        }
    }
    
    /*
     * Checks if the expand or lookup should execute report planning, loading database model and any QFrame calls. 
     */
    public boolean isPreventReportPlanning(MFWRequestContextUser aContext) {
        boolean preventReportPlanning=false;
        Element connectionDom=aContext.getConnectionSpec();
        if(connectionDom==null){
            return preventReportPlanning;
        }
        // Only direct children of the connection spec are checked, and the first
        // preventReportPlanning element decides; a missing value attribute counts as false.
        Iterator<Element> itr=connectionDom.elementIterator();
        while(itr.hasNext()){
            Element elem=itr.next();
            if(elem.getName().equals("preventReportPlanning")){
                String value=elem.attributeValue("value");
                return ("true").equals(value);
            }
        }
        return preventReportPlanning;
    }
}
