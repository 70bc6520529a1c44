/*
 * Runs a member-metadata request against an OLAP data source and returns the members as a tabular
 * result set. capture reads the catalog and data source name from a planning XML element and
 * registers the data source. setRestrictions must be called before executeImpl, or execution
 * throws. executeImpl finds the OLAP provider for the data source type and asks its metadata
 * provider for member records matching the restrictions. Each record becomes a Member with its
 * level and the cube's connection, and the list is wrapped in a hybrid tabular result set.
 * Conversion copies record fields and dynamic properties, and sets a business key for Essbase and
 * SAP BW sources.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.IDynamicField;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.StringField;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Element;

public class XMAMemberMetadata extends XMAGenerateMemberResponse
{
    private static final long serialVersionUID = 1L;
    
    protected static final String ATTRIBUTE_CATALOG = "catalog";
    private String catalog;
    /**
     * Stays null until setRestrictions is called. executeImpl refuses to run while it is null, and
     * member conversion reads the key date from it.
     */
    private IRestrictions restrictions = null;
    
    public int getType()
    {
        return 501107;
    }

    public ITabularResultSet executeImpl(XDataContext dataContext)
    {
       	ITabularResultSet result = null;
    
        // No metadata query can be built without restrictions, so the node's planned-query check
        // result goes into the PLN_MAQueryFailed error instead.
        if (restrictions == null)
        {
	        XQEBaseQueryNode validateNode = this;
	        int nodeID = validateNode.isValidPlannedQuery();
	        throw new XQERuntimeException(XQEMessageKeys.PLN_MAQueryFailed, Integer.toString(nodeID));
        }
        
        ExecutionEnvironment exeEnvironment = (ExecutionEnvironment) dataContext.getEnvironment();
        dataContext.setNodeId(getId());
        //
        // Get the metadata provider from the data provider for the Cube
        //
        
        MetadataConnection metadataConnection = (MetadataConnection)dataContext.getProperty("connection");
        // The locale stays null when the context has no "connection" property, and is passed to
        // the query arguments as is.
        Locale locale=null;
        if (metadataConnection != null) {
        	locale = metadataConnection.getContentLocale();
        }
        
        MetadataQueryArguments arguments = new MetadataQueryArguments(getDataSource(),exeEnvironment,locale);
        // The provider is chosen by the data source type string. A null result means no provider
        // is registered for that type, which is reported as EXE_DataProviderNotFound.
        IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(getDataSource().getType());

        if(provider == null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, getDataSource().getType());
        }

        IOLAPMetadataProvider metadataProvider = provider.getMetadataProvider(arguments);
            
        List<IMember> members;
        try
        {
            List<MemberRecord> tempMembers = metadataProvider.getMembers(restrictions);
            members = new ArrayList<IMember>(tempMembers.size());
            
            members = convertMetadatMembers(tempMembers);
        }
        catch(DataSourceException dse)
        {
            // On a data source failure, the connection's resolved signon is discarded before
            // rethrowing. The data source is also attached to the exception when it has none, so
            // the error identifies which source failed.
            IDataSource dataSource = arguments.getDataSource();
            IDataSourceConnection connection = dataSource.getDataSourceConnection();
            connection.invalidateResolvedSignon();
    
            if(dse.getDataSource() == null)
            {
                dse.setDataSource(dataSource);
            }
            throw dse;
        }
        finally
        {
            // The metadata provider is released on both success and failure, after the records
            // have been read or the exception prepared.
            metadataProvider.release();
        }
        
        // The member list is exposed through an XMATabularResultSet, which is then wrapped in a
        // hybrid result set; both carry this node's id.
        result = 
            new TabularHybridResultSet(dataContext, new XMATabularResultSet(dataContext, members, getId()), getId());
            
        if(result == null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_InvalidSAPBWResultSet, getDataSource().getType());
        }
        
        return result;
    }
        
    
    /**
     * An empty record list returns an empty list without touching the cube. Otherwise each record
     * is converted in order, its level is resolved, and the cube's single connection is set on
     * every member.
     */
    protected List<IMember> convertMetadatMembers(List<MemberRecord> memberRecords)
    {
        
        List<IMember> members = new ArrayList<IMember>(memberRecords.size());
        
        if(memberRecords.size() == 0)
        {
            // Return an empty list
            return members;
        }
        
        // Fetched once and shared by all converted members.
        MetadataConnection connection = getCube().getConnection();
        Iterator<MemberRecord> memberRecordIt = memberRecords.iterator();
        while(memberRecordIt.hasNext())
        {
            ILevel level = null;
            Member member = new Member();
            MemberRecord memberRecord = (MemberRecord)memberRecordIt.next();
            
            member = convertMetadatMember(memberRecord);
            
            String levelUName = memberRecord.getLevelUniqueName();
            String dimensionUName = memberRecord.getDimensionUniqueName();
            String hierarchyUName = memberRecord.getHierarchyUniqueName();
            int levelNumber = memberRecord.getLevelNumber();
            
            // look up the ILevel object, if applicable, based on the level unique name
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The default key date is the current date formatted as eight digits, year then month
            // then day. It is used only when the restrictions carry no KEY_DATE value.
            String defDate = sdf.format(new GregorianCalendar().getTime());
            String keyDate = restrictions.getValueOf(RestrictionType.KEY_DATE, defDate);
            // A level lookup by unique name is tried first, but only when the record has a
            // non-empty level unique name.
            if (levelUName != null && levelUName.length() != 0)
            {
                level = determineLevel(levelUName, dimensionUName, hierarchyUName, keyDate);                
            }
            if (level == null)
            {
                // A level number of -1 means the record has none, so the fallback lookup by number
                // is skipped.
                if (levelNumber != -1)
                {
                    level = determineLevel(levelNumber, dimensionUName, hierarchyUName, keyDate);
                    if (level != null)
                    {
                        levelUName = level.getUniqueName();
                    }
                }
            }
            // When neither lookup finds a level, the member is added without one rather than
            // dropped.
            if (level != null)
            {
                member.setLevel(level);
            }
            member.setConnection(connection);            
            members.add(member);
        }
        return members;
    }
            
    /**
     * Copies the record's scalar fields onto a new Member, then copies every dynamic field as a
     * named property. The caption is stored as its string form.
     */
    private Member convertMetadatMember(MemberRecord memberRecord)
    {
        Member member = new Member();
        member.setName(memberRecord.getName());
        member.setUniqueName(memberRecord.getUniqueName());
        member.setCaption(memberRecord.getCaption().toString());
        member.setChildrenCardinality(memberRecord.getChildCardinality());
        member.setDescription(memberRecord.getDescription());
        member.setParentUniqueName(memberRecord.getParentUniqueName());
        member.setParentLevelNumber(memberRecord.getParentLevelNumber());
        member.setUniqueID(memberRecord.getUniqueId());
        member.setRollupType(memberRecord.getRollupType());
        
        
        // Retrieve the Sap Business key and all the properties
        
        Iterator<IDynamicField> fieldIter = memberRecord.getDynamicFieldIterator();
        
        // For Essbase sources the business key is simply the member name.
        if (DataSourceTypeEnum.isEssbase(cube.getModelDataSource().getInterface()))
        {
            StringValue value = DataValueFactory.createStringValue();
            value.set(memberRecord.getName());
            member.setBusinessKey(value);
        }
        
        while(fieldIter.hasNext())
        {
            // Every dynamic field must be a StringField, or this cast fails with a
            // ClassCastException.
            StringField field = (StringField)fieldIter.next();
            // For SAP BW, the SAP_BUSINESS_KEY field also becomes the business key. It is still
            // stored as an ordinary property on the next line, like all other fields.
            if(DataSourceTypeEnum.isSAPBW(cube.getModelDataSource().getInterface()) && field.getName().equals("SAP_BUSINESS_KEY"))
            {
                StringValue value = DataValueFactory.createStringValue();
                value.set(field.stringValue());
                member.setBusinessKey(value);
            }
            member.setProperty(field.getName(), field.stringValue());
        }
        
        return member;
    }
    
    /**
     *  Method captures state information from the input node.
     */
    public void capture(PlanningEnvironment env, Element inputNode, ICube theCube, MetadataRestriction memberRestrictions)
    {
        // The catalog must be stored first, because the next steps read it back through
        // getCatalog.
        setCatalog(inputNode.attributeValue(ATTRIBUTE_CATALOG));
        String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
        // Get the dataSource
        Map<String,Object> metadataProps = new Flat3Map();
        metadataProps.put(ATTRIBUTE_CATALOG, getCatalog());
        IDataSource dataSource = env.getExecutionEnvironment().getOrAddDataSource(dataSourceName, null, null, metadataProps);
        setDataSource(dataSource);
    }
    
    /**
     * Method to write the object information out to the trace.
     * @param trace
     */
    public void dumpExtraInfo(XQETrace trace)
    {
        // Expects a data source to have been set, for example by capture; otherwise these calls
        // fail.
        trace.attribute(ATTRIBUTE_DATASOURCE, getDataSource().toString());
        trace.attribute(ATTRIBUTE_CATALOG,getCatalog());
        trace.attribute(ATTRIBUTE_DATASOURCETYPE,getDataSource().getType());
    }
    
    /**
     * Get the catalog value
     * @return catalog the value of the catalog as a String
     */
    public String getCatalog()
    {
        return catalog;
    }
    
    /**
     * Set the catalog value.
     * @param theCatalog
     */
    public void setCatalog(String theCatalog)
    {
        this.catalog = theCatalog;
    }
    
    /**
     * Get the restrictions object for the node
     * @return object of type IRestrictions containing the restrictions for this node
     */
    public IRestrictions getRestrictions()
    {
        return restrictions;
    }

    /**
     * Set the restrictions object for the node.
     * @param theRestrictions
     */
    public void setRestrictions(IRestrictions theRestrictions)
    {
        this.restrictions = theRestrictions;
    }
}
