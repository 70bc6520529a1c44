/*
 * Runs the cube provider by hand. main runs three MDX queries; each one builds a new provider,
 * parses the query text from a UTF-8 byte stream, attaches a query context, runs the query and
 * traces the result set. Two further checks can also be run: one walks a provider's catalogs,
 * cubes, dimensions, levels and members, and one loads an XML cube property file into a metadata
 * tree and builds SQL per level. All output goes through the shared static Common log and is
 * written only when tracing is enabled.
 */
package com.norbevia.cubics.providers.cubingservices.test;

import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.cubics.providers.cubingservices.CSQuery;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCubeModel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.cubics.providers.cubingservices.util.SimpleSaxParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.dom4j.Element;

public class Main
{
	/**
	 * One Common instance shared by every static method for trace checks and logging;
	 * testLoadingEntireCubeMetadata installs its provider on it with setCubics.
	 */
	private static final Common common = Common.getInstance();
	
	/**
	 * Instance accessor that returns the same static instance the static methods use.
	 */
	public Common getCommon()
	{
		return common;
	}

	/**
	 * Each call obtains a new provider by class name, so no state carries over between the queries
	 * that main runs.
	 */
	private static void runMDX(String mdx) throws Exception
	{
		Provider MSASTestProvider = Provider.getNewProvider(CSProvider.class.getName());
		
		InputStream ioStream = null; 
		// The query text is encoded as UTF-8 bytes, and an encoding failure is rethrown as a
		// ProviderException so callers handle a single exception type.
		try { 
			ioStream = new ByteArrayInputStream(mdx.getBytes("UTF-8")); 
		} catch (UnsupportedEncodingException e) { 
			throw new ProviderException("Error converting MDX statement to stream.", e);
		}
		
		// The parser is given the same charset name used by getBytes above, so non-ASCII member
		// names decode back to the original text.
		MDXParser parser = new MDXParser(ioStream, "UTF-8"); 
		QueryContext infoData = QueryContextFactory.newInstance();
		// The catalog name set here is also copied into the "Profile" property below, so the
		// context and the provider name the same catalog.
		infoData.setCatalogName("Cubing Services");
		
		//assign the provider specific data object
		MSASTestProvider.setInfoData(infoData);
		
		MSASTestProvider.setProperty("Profile", infoData.getCatalogName()); 
		
		// The null session is passed straight through. The returned object is cast to
		// ResultSet, which printResultSet relies on.
		ResultSet result = (ResultSet) MSASTestProvider.runQuery(parser, mdx, null, infoData);
		
		// The result is only traced, so with tracing off a successful query produces no output.
		printResultSet(result);
	}

	/**
	 * Traces the slicer, then each axis by index, then every cell in iterator order as ordinal and
	 * string value; with tracing off the loops still run but log nothing.
	 */
	public static void printResultSet(ResultSet rs)
	{
		if ( common.getCubics().traceEnabled() )
		{
			common.getLog().print(99003, "Slicer "+rs.getSlicer().toString());
		}
		
		ISet[] axes = rs.getAxes();
		for(int i=0; i<axes.length; i++) {
			ISet axis = axes[i];
			if ( common.getCubics().traceEnabled() )
			{
				common.getLog().print(99003, "Axis " + i + " "+axis.toString());
			}
		}
		if ( common.getCubics().traceEnabled() )
		{
			common.getLog().print(99003, "Cellset ");
		}
		for (Iterator it=rs.iterator(); it.hasNext(); ) {
			// The iterator is raw, so each element is cast to Cell.
			Cell cell = (Cell)it.next();
			if ( common.getCubics().traceEnabled() )
			{
				common.getLog().print(99003, "\t" + cell.getOrdinal() + " : " + cell.getStringValue());
			}
		}
	}	
	
	public static void testMDXQuery() throws Exception {
		// Columns get the children of the Time default member and rows the children of the Product
		// default member, both from the Sales cube.
		runMDX("select { [Time].DefaultMember.Children} on Columns, {[Product].DefaultMember.Children} on Rows from [Sales]");
	}
	
	public static void testMDXQuery2() throws Exception {
		// Defines calculated Gender members with explicit solve orders and unions them with the
		// first Gender children on axis 0, with Sales Count alone on axis 1.
		runMDX("WITH MEMBER [Gender].[uuid:000014b4434fb6d700000020] AS 'IIF(COUNT(HEAD(HEAD([Gender].[All Gender].CHILDREN, IIF(COUNT(HEAD([Gender].[All Gender].CHILDREN, ((5 + 2) + 1)), INCLUDEEMPTY) > (5 + 2), 5, (5 + 2))), 1), INCLUDEEMPTY) = 0, IIF(COUNT(HEAD([Gender].[All Gender].CHILDREN, 1), INCLUDEEMPTY) = 0, [Gender].[All Gender], [Gender].[calc_uuid:000014b4434fb6f800000040]), (([Gender].[All Gender]) - AGGREGATE(HEAD([Gender].[All Gender].CHILDREN, IIF(COUNT(HEAD([Gender].[All Gender].CHILDREN, ((5 + 2) + 1)), INCLUDEEMPTY) > (5 + 2), 5, (5 + 2))))))', SOLVE_ORDER = 4 MEMBER [Gender].[calc_uuid:000014b4434fb6f800000040] AS 'AGGREGATE([Gender].[All Gender].CHILDREN)', SOLVE_ORDER = 4 MEMBER [Gender].[COG_OQP_INT_t1] AS '1', SOLVE_ORDER = 65535 MEMBER [Gender].[COG_OQP_INT_t0] AS '1', SOLVE_ORDER = 65535 SELECT UNION(UNION(UNION(UNION(HEAD([Gender].[All Gender].CHILDREN, IIF(COUNT(CROSSJOIN(HEAD([Gender].[All Gender].CHILDREN, ((5 + 2) + 1)), {([Measures].[Sales Count])}), INCLUDEEMPTY) > (5 + 2), 5, (5 + 2))), {([Gender].[COG_OQP_INT_t0])}, ALL), HEAD({[Gender].[uuid:000014b4434fb6d700000020]}, IIF(COUNT(CROSSJOIN(HEAD([Gender].[All Gender].CHILDREN, (7 + 1)), {([Measures].[Sales Count])}), INCLUDEEMPTY) > 7, 1, 0)), ALL), {([Gender].[COG_OQP_INT_t1])}, ALL), {[Gender].[All Gender]}, ALL) DIMENSION PROPERTIES PARENT_LEVEL, PARENT_UNIQUE_NAME ON AXIS(0), {[Measures].[Sales Count]} DIMENSION PROPERTIES PARENT_LEVEL, PARENT_UNIQUE_NAME ON AXIS(1) FROM [Sales]  CELL PROPERTIES VALUE, FORMAT_STRING");
	}
	
	public static void testMDXQuery3() throws Exception {
		// Returns the top 5 product names ranked by the current Product member, with the query
		// limited to the 1997 year.
		String mdx = "SELECT  {[Measures].[Unit Sales]} ON COLUMNS, " + 
		" TOPCOUNT( [Product].[Product Name].Members, 5, [Product].CurrentMember )  ON ROWS " +
		" FROM  [Sales]  WHERE  ([Time].[Year].[1997])";
		
		runMDX(mdx);
	}
	
	/**
	 * Times a full metadata walk and logs the total number of members loaded across every level of
	 * every dimension of the Sales cube.
	 */
	public static void testLoadingEntireCubeMetadata()
	{
		long ticks = System.currentTimeMillis();
		long totalMemberCount = 0;
		
		CSProvider test = new CSProvider(common);

		// Installing the provider on common makes the later traceEnabled checks in this method ask
		// this provider.
		common.setCubics(test);
		
		
		try
		{
			// connect runs before any catalog or cube lookup.
			test.connect();
			
			String[] cats = test.getCatalogs();
			for(int i=0;i<cats.length;i++)
			{
				String cat = cats[i];
				if(common.getCubics().traceEnabled())
				{
					common.getLog().print(99003,"Catalog ="+cat);
				}
				// Cube names are only traced; only the Sales cube is walked further.
				String[] cubes = test.getCubeNames(cat);
				for(int j=0;j<cubes.length;j++)
				{
					String cube = cubes[j];
					if(common.getCubics().traceEnabled())
					{
						common.getLog().print(99003,"    Cube ="+cube);
					}
				}
			}

			CSBaseCube cube = (CSBaseCube)test.getCube("Sales","Sales");
			
			if(common.getCubics().traceEnabled())
			{
				common.getLog().print(99003,"CSBaseCube ="+cube.getName());
			}
			
			Dimension[] dims = cube.getDimensions().toArray(new Dimension[0]);
			for(int i=0;i<dims.length;i++)
			{
				Dimension dim = dims[i];
				if(common.getCubics().traceEnabled())
				{
					common.getLog().print(99003,"    Dimension["+i+"]="+dim.getName());
				}

				// getLevels is cast to an array of Level before indexing.
				Level[] levels = (Level[])dim.getLevels();
				for(int j=0;j<levels.length;j++)
				{
					Level level = levels[j];
					if(common.getCubics().traceEnabled())
					{
						common.getLog().print(99003,"    Level["+j+"]="+level.getName());
					}

					// A MetadataException on one level prints its stack trace and the walk moves
					// on, so that level adds nothing to the total.
					try
					{
						Member[] members = level.getMembers().toArray(new Member[0]);
						// For example, levels with 1, 4 and 20 members give a total of 25.
						totalMemberCount+=members.length;
					}
					catch(MetadataException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(ProviderException e)
		{
			if(common.getCubics().traceEnabled())
			{
				common.getLog().print(99003,e.getMessage());
			}
			e.printStackTrace();
		}
		// The elapsed time covers connecting, listing catalogs and cubes, and loading members.
		ticks = System.currentTimeMillis()-ticks;
		if(common.getCubics().traceEnabled())
		{
			common.getLog().print(99003,"Loaded "+totalMemberCount+" members in "+ticks +" ms");
		}
	}
	
	/**
	 * Runs only the three MDX queries, in order; the first query that throws stops the rest.
	 */
	public static void main(String[] args) throws Exception
	{
		testMDXQuery();
		testMDXQuery2();
		testMDXQuery3();
	}

	/**
	 * Returns the root element of the parsed stream, or null if any exception occurs, so callers
	 * get null rather than an exception on bad input.
	 */
	protected static org.dom4j.Element saxParseInput(InputStream instream)
	{
		org.dom4j.Element root = null;
		try
		{
			long before = System.currentTimeMillis();
			SimpleSaxParser saxParser = new SimpleSaxParser();

			saxParser.parseStream(instream);
			// The root is read from the document field that parseStream fills in.
			root = saxParser.document.getRootElement();

			long after = System.currentTimeMillis();

			if ( common.getCubics().traceEnabled() )
			{
				// Logs the parse time in milliseconds.
				common.getLog().print(99003,"XML parsed OK time="+ (after-before));
			}
			
		}
		catch (Exception ex)
		{
			if ( common.getCubics().traceEnabled() )
			{
				common.getLog().print(99003,"+------ Error ------+");
				common.getLog().print(99003,ex.toString());
				common.getLog().print(99003,"+------------------+");
			}
		}
		return root;

	}
	
	/**
	 * Builds the metadata tree from a fixed local file; if the file is missing, the only result is
	 * a trace message.
	 */
	public static void testParsingCubePropertyFile()
	{
		File input = new File("C:\\Documents and Settings\\user\\Desktop\\IBM CS\\Sales_xmlc.properties.xml");
		if(input.exists())
		{
			try
			{
				Element root;

				root = saxParseInput(new FileInputStream(input));
				
				CSMetaObject obj = new CSMetaObject();
				// initialise and captureContents run before any child lookup, so the tree is
				// filled in before it is searched.
				obj.initialise(root);
				obj.captureContents();
				
				// Replaces obj with its first CSMetaMdSchema child, or null if there is none,
				// which sends control to the else branch.
				obj = obj.getFirstChildByType(CSMetaMdSchema.class);
				
				if(obj!=null)
				{
					CSMetaMdSchema schema = (CSMetaMdSchema)obj;
					int ct = schema.getChildCount();
					for(int i=0;i<ct;i++)
					{
						CSMetaObject child = schema.getChild(i);
						// Children that are not cube models are skipped.
						if(child instanceof CSMetaCubeModel)
						{
							CSMetaCubeModel model = (CSMetaCubeModel)child;
							CSMetaCube[] cubes = model.getCubes();
							for(int k=0;k<cubes.length;k++)
							{
								CSMetaCube cube = cubes[k];
								CSMetaHierarchy[] hiers = cube.getHierarchies();
								cube.getMeasures();
								for(int m=0;m<hiers.length;m++)
								{
									CSMetaHierarchy hier = hiers[m];
									if ( common.getCubics().traceEnabled() )
									{
										common.getLog().print(99003,"Hierarchy "+hier.getName());
									}
									if(hier.hasAllLevel())
									{
										hier.getAllMemberName();
									}
									CSMetaLevel[] levels = hier.getLevels();
									// Carries the previous level's default attribute forward, so
									// each level's query has its parent's attribute followed by
									// its own, e.g. Year then Quarter; the first level's query has
									// one attribute.
									CSMetaAttribute previousLevelName = null;
									CSQuery query;
									for(int z=0;z<levels.length;z++)
									{
										CSMetaLevel level = levels[z];
										// A new query is built for each level, so attributes do
										// not pile up across levels.
										query = new CSQuery(schema, cube);
										CSMetaAttribute nameField = level.getDefaultAttribute();
				
										if(previousLevelName!=null)
										{
											query.addAttribute(previousLevelName);
										}
										query.addAttribute(nameField);
										String sql = query.getSQLStatement(true);
										if ( common.getCubics().traceEnabled() )
										{
											common.getLog().print(99003," Level "+level.getName()+" sql = "+sql);
										}
										previousLevelName = nameField;
									}
								}
								// Looks up the Time Quarter and Customers State Province levels by
								// name for a fact query that pairs both attributes with the Unit
								// Sales measure.
								CSMetaLevel qs = cube.getHierarchy("Time").getLevel("Quarter");
								CSMetaLevel state = cube.getHierarchy("Customers").getLevel("State Province");
								
								CSMetaMeasure unitSales = cube.getMeasures("Unit Sales");
								CSQuery query = new CSQuery(schema, cube);
								CSMetaAttribute nameField = qs.getDefaultAttribute();
								CSMetaAttribute stateField = state.getDefaultAttribute();
								query.addAttribute(nameField);
								query.addAttribute(stateField);
								query.addMeasure(unitSales);
								if ( common.getCubics().traceEnabled() )
								{
									// The fact query is built with getSQLStatement(false), while
									// the level queries above use true.
									common.getLog().print(99003," Fact query "+query.getSQLStatement(false));
								}
							}
						}
					}
				}
				else
				{
					if ( common.getCubics().traceEnabled() )
					{
						common.getLog().print(99003,"mdSchema not found. ");
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A file that exists but cannot be opened only prints the stack trace.
				e.printStackTrace();
			}
		}
		else
		{
			if ( common.getCubics().traceEnabled() )
			{
				common.getLog().print(99003,"Input file does not exist. ");
			}
		}
	}
}
