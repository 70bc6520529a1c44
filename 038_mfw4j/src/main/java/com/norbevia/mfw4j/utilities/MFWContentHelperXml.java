/*
 * Serves every content request from one local XML document parsed in the constructor, so it makes
 * no remote calls; create picks this helper when the imposter file exists. Users sit under
 * namespace elements, and packages, reports and data sources are looked up by their name
 * attribute. Package and report elements carry a location attribute naming a file on disk, which
 * is opened, read or checked for its modification time. authenticateUser sets the passport to
 * "namespace:uid", which getUserIdentity later splits to find the user's roles, and keeps the
 * user's display name for getUserName. updateMetadata returns stored responses read from files
 * named after the request ID.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.Account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

public class MFWContentHelperXml extends MFWContentHelper
{
  /**
   * Parses the whole file once; the passport given here stands until authenticateUser replaces it,
   * and a parse error becomes an unchecked RuntimeException.
   */
  MFWContentHelperXml (String userPassport, File cmFile)
  {
    mPassport = userPassport;
    SAXReader  reader = new SAXReader ();
    try
    {
      Document resultsDoc = reader.read (cmFile);
      mRoot = resultsDoc.getRootElement ();
    }
    catch (DocumentException de)
    {
      throw new RuntimeException (de.getMessage(), de);
    }
  }
  
  @Override
  public String authenticateUser (String namespace, String uid, String pwd)
  {
    // No credentials given: fall back to the anonymous NTLM user.
    //
    if ((namespace == null || namespace.length () == 0)
        && (uid == null || uid.length() == 0) 
        && (pwd == null || pwd.length() == 0))
    {
      namespace = "NTLM";
      uid = "Anonymous";
      pwd = "";
    }
    // Bind the credentials as XPath variables so they cannot alter the query
    XPath userQuery = mRoot.createXPath ("//namespace[@name=$namespace]/user[@uid=$uid and @pwd=$pwd]");
    // String.valueOf turns a null argument into the text "null", so when only some arguments are
    // null the query looks for an attribute that literally reads "null".
    SimpleVariableContext queryVars = new SimpleVariableContext ();
    queryVars.setVariableValue ("namespace", String.valueOf (namespace));
    queryVars.setVariableValue ("uid", String.valueOf (uid));
    queryVars.setVariableValue ("pwd", String.valueOf (pwd));
    userQuery.setVariableContext (queryVars);
    Element elmUser = (Element) userQuery.selectSingleNode (mRoot);
    MFWException.ASSERT (elmUser != null, "Uanble to autnenticate user:", uid);
    // When no user matches, the stored passport and user name stay unchanged.
    if (elmUser == null)
    {
      return null;
    }
    mUserName = elmUser.attributeValue ("name");
    // Passport format is namespace:uid, e.g. "NTLM:Anonymous" for the fallback user;
    // getUserIdentity relies on there being exactly one colon.
    StringBuilder outPassport = new StringBuilder (namespace);
    outPassport.append (":");
    outPassport.append (uid);
    mPassport = outPassport.toString ();
    return mPassport;
  }

  @SuppressWarnings("unchecked")
  @Override
  public  SignonRecord[] getConnectionSignons (String cmConnectionPath)
  {
    // cmConnectionPath is used directly as an XPath expression; null, not an empty array, is
    // returned when there are no signon children.
    List <Node> listSignons = mRoot.selectNodes (cmConnectionPath + "/signon");
    if (listSignons.isEmpty ())
    {
      return null;
    }
    SignonRecord[] outList = new SignonRecord[listSignons.size ()];

    for (int idx = 0; idx < listSignons.size (); idx++)
    {
      Element  elmSignon = (Element) listSignons.get (idx);
      StringBuilder cmPath = new StringBuilder (cmConnectionPath);
      cmPath.append ("/signon[@name='");
      cmPath.append (elmSignon.attributeValue ("name"));
      cmPath.append ("']");

      // Credentials are the element's trimmed text; the record's path comes from dom4j getPath,
      // which carries no name predicates, so signons under one connection share the same path.
      String credentials = elmSignon.getTextTrim ();
      outList [idx] = new SignonRecord (elmSignon.attributeValue ("name"), elmSignon.getPath (), credentials);
    }
    
    return outList;
  }

  @SuppressWarnings("unchecked")
  @Override
  public ConnectionRecord[] getDatasourceConnections (String cmDatasourceName)
  {
    // Query built by concatenation with the name in single quotes, e.g.
    // "//dataSource[@name='ds1']/connection".
    StringBuilder path = new StringBuilder ("//dataSource[@name='");
    path.append (cmDatasourceName);
    path.append ("']/connection");

    List <Node> listConns = mRoot.selectNodes (path.toString());
    if (listConns.isEmpty ())
    {
      return null;
    }
    
    ConnectionRecord[] outList = new ConnectionRecord[listConns.size ()];

    for (int idx = 0; idx < listConns.size (); idx++)
    {
      Element  elmConn = (Element) listConns.get (idx);
      // Each record's search path adds the connection's name to the query, e.g.
      // "//dataSource[@name='ds1']/connection[@name='c1']".
      StringBuilder cmPath = new StringBuilder (path.toString());
      cmPath.append ("[@name='");
      cmPath.append (elmConn.attributeValue ("name"));
      cmPath.append ("']");
      
      outList [idx] = new ConnectionRecord (elmConn.attributeValue ("name"),
                                            cmPath.toString (),
                                            elmConn.attributeValue ("connectionString"),
                                            null);  // assume no reguirement for any signon info
    }
    return outList;
  }

  @Override
  public List<Object> getObjectProperties (String cmSearchPath,
                                           String[] queryProps)
  {
    // Both shorter overloads end in the four-argument form; the trust and metadata flags do not
    // change the lookup.
    return getObjectProperties(cmSearchPath, queryProps, false);
  }

  @Override
  public List<Object> getObjectProperties (String cmSearchPath,
                                           String[] queryProps,
                                           boolean  forceCMTrusted)
  {
    boolean metadataRequest = false;
    return getObjectProperties(cmSearchPath, queryProps, forceCMTrusted, metadataRequest);
  }

  @Override
  public List<Object> getObjectProperties (String cmSearchPath,
                                           String[] queryProps,
                                           boolean  forceCMTrusted,
                                           boolean  metadataRequest)
  {
    // A package with that exact name is preferred and a report with that name is tried next; when
    // neither exists, MFWModelNotFoundException is thrown.
    Element elmSrc = findPackage (cmSearchPath);
    if (elmSrc == null)
    {
      elmSrc = (Element) mRoot.selectSingleNode  ("//report[@name=\"" + cmSearchPath + "\"]");
    }
    if (elmSrc == null)
    {
      throw new MFWModelNotFoundException (cmSearchPath);
    }

    String filePath = elmSrc.attributeValue ("location");
    // One entry per requested name in request order, except parent, which adds two; with
    // gDefaultPackagePropNames this gives nine entries and puts options at index 8.
    ArrayList<Object> outList = new ArrayList<Object>  (queryProps.length);
    for (int idx = 0; idx < queryProps.length; idx++)
    {
      if (OBJ_PROP_defaultName.equals (queryProps[idx]))
      {
        outList.add (cmSearchPath);  // This is a modified logic, instead of reading the object name
      }
      else if (OBJ_PROP_modificationTime.equals (queryProps[idx]))
      {
        outList.add (getModificationTime (filePath));
      }
      else if (OBJ_PROP_creationTime.equals (queryProps[idx]))
      {
        // Creation time is also taken from the file's last-modified time, so here both properties
        // hold equal values.
        outList.add (getModificationTime (filePath));
      }
      else if (OBJ_PROP_storeID.equals (queryProps[idx]))
      {
        String storeID = elmSrc.attributeValue ("storeID");
        outList.add (storeID);
      }
      else if (OBJ_PROP_defaultScreenTip.equals (queryProps[idx]))
      {
        String storeID = elmSrc.attributeValue ("defaultScreenTip");
        outList.add (storeID);
      }
      else if (OBJ_PROP_defaultDescription.equals (queryProps[idx]))
      {
        String storeID = elmSrc.attributeValue ("defaultDescription");
        outList.add (storeID);
      }
      else if (OBJ_PROP_parent.equals (queryProps[idx]))
      {
        // Assume tht the package path contains the base package denoted by  "model"
        // i.e. "SOME_PACKAGE:/model:" or "SOME_PACAKGE:/model/someView:"
        int  jj = cmSearchPath.indexOf ("model");
        // Keeps everything before the character that precedes "model", e.g. "pkg:/model:" gives
        // index 5 and "pkg:"; when "model" is absent or at position 0, "SOME_PACKAGE" is used.
        String sPkg = (jj > 0) ? cmSearchPath.substring (0, jj - 1) : "SOME_PACKAGE";
        outList.add (sPkg);
        // Assume that the package has a strore id but put some temp dummy there if missing
        String SID = elmSrc.attributeValue ("storeID");
        outList.add (SID != null ? SID : "SOME_STORE_ID");
      }
      else if (OBJ_PROP_options.equals (queryProps[idx]))
      {
        // An empty options list makes getQueryStack answer "queryFramework".
        outList.add (new ArrayList<Option>());  // always return an empty list
      }
      else
      {
        MFWException.ASSERT (false,  "Uusupported CM property");
      }
    }
    return outList;
  }
  
  private Calendar getModificationTime (String filePath)
  {
    File aFile = null;
    try
    {
      // A failed check leaves aFile null and is reported through the assertion below.
      aFile = CCLFileUtils.check (filePath, 49);
    }
    catch (CCLFileUtils.FileCheckException e)
    {
      // ignore
    }
    MFWException.ASSERT (aFile != null, "Unable to get the last modification time for:", filePath);
    // The Calendar uses the default time zone and locale and is set to the file's last-modified
    // milliseconds.
    Calendar lastModified = Calendar.getInstance ();
    lastModified.setTimeInMillis (aFile.lastModified ());
    return lastModified;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getUserIdentity (List<String> userMemberships)
  {
    MFWException.ASSERT (mPassport != null,  "getUserIdentity() Expects a valid user passport");
    String[] pieces = mPassport.split (":");
    // A uid that contains a colon splits into more than two pieces and fails this check.
    MFWException.ASSERT (pieces.length == 2,  "The given passport seems incorrect:", mPassport);
    List <Node> listRoles = mRoot.selectNodes ("//namespace[@name='"+ pieces[0] + "']/user[@uid='" + pieces[1] + "']/roles/role");

    // Appends to the caller's list without clearing it and skips role elements that lack a
    // non-empty name.
    for (int idx = 0; idx < listRoles.size (); idx++)
    {
      Element  elmRole = (Element) listRoles.get (idx);
      String aRole = elmRole.attributeValue ("name");
      if (aRole != null && aRole.length () > 0)
      {
        userMemberships.add (aRole);
      }
    }
  }

  @Override
  public String getUserName ()
  {
    // Null until authenticateUser matches a user, and still null if that user has no name
    // attribute.
    return mUserName;
  }

  @Override
  public Account getUserAccount ()
  {
    throw new RuntimeException("Not Implemented");
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getViews (String packagePath, List<String> outViews)
  {
    // Expects the package to exist; only direct packageView children are read, and nameless views
    // are skipped.
    Element packageElm = findPackage (packagePath);
    List listViews = packageElm.selectNodes ("packageView");

    for (int idx = 0; idx < listViews.size (); idx++)
    {
      Element  elmRole = (Element) listViews.get (idx);
      String aView = elmRole.attributeValue ("name");
      if (aView != null && aView.length () > 0)
      {
        outViews.add (aView);
      }
    }
  }

  @Override
  public InputStream queryPackage (String packagePath, boolean tryWithUntrustedConnection)
  {
    // Returns null for an unknown package, otherwise an open stream on the location file that the
    // caller must close; the untrusted-connection flag has no effect here.
    Element elmPkg = findPackage (packagePath);
    if (elmPkg == null)
    {
      return null;
    }
    String pkgLocation = elmPkg.attributeValue ("location");
    MFWException.ASSERT (pkgLocation != null && pkgLocation.length () > 0, "Expecting a non-empty 'location' value for package: ",  packagePath);
    FileInputStream  aFileStream = null;

    try
    {
      aFileStream = new FileInputStream (pkgLocation);
    }
    catch (FileNotFoundException e)
    {
      throw new RuntimeException (e.getMessage (), e);
    }
    return aFileStream;
  }

  @Override
  public void queryReport (String reportCmPath,
                           Element connDOM,
                           Element promptDOM,
                           StringBuffer reportQuery,
                           StringBuffer promptResult)
  {
    // A missing report returns at once with both buffers untouched; promptResult is never written
    // by this method.
    Element elmRpt = (Element) mRoot.selectSingleNode  ("//report[@name=\"" + reportCmPath + "\"]");
    if (elmRpt == null)
    {
      return;
    }
    String rptLocation = elmRpt.attributeValue ("location");
    MFWException.ASSERT (rptLocation != null && rptLocation.length () > 0, "Expecting a non-empty 'location' value for report: ",  reportCmPath);

    File rptFile = new File (rptLocation);

    try
    {
      BufferedReader input =  new BufferedReader (new FileReader (rptFile));
      String line = null;
      // Lines are appended without separators, so the query text arrives as a single line.
      while ( (line = input.readLine ()) != null)
      {
        reportQuery.append (line);
      }
      input.close ();
    }
    catch (IOException e)
    {
      throw new RuntimeException (e.getMessage(), e);
    }
  }

  @Override
  public String updateMetadata(String requestID, String request) throws
      RemoteException {
    // Relative path resolved through the configuration, e.g. requestID "42" reads
    // ../temp/mfw4j/v5Resp42.xml; lines are joined without separators.
    StringBuilder sBuffer = new StringBuilder("../temp/mfw4j/");
    String fileName = "v5Resp" + requestID + ".xml";
    sBuffer.append(fileName);

    ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
    String path = cclConfig.resolveEffectivePath(sBuffer.toString());
    try {
      BufferedReader responseFile = new BufferedReader(new FileReader(path));
      StringBuilder responseText = new StringBuilder();
      String line = null;
      while ( (line = responseFile.readLine()) != null) {
        responseText.append(line);
      }
      responseFile.close();
      return responseText.toString();
    }
    catch (FileNotFoundException e) {
      throw new RuntimeException("Response file missing: " + fileName, e);
    }
    catch (Exception e) {
      throw new RuntimeException("Failed reading file " + fileName, e);
    }
  }

  @SuppressWarnings("unchecked")
  private Element findPackage (String name)
  {
    // Linear scan over every package element that returns the first exact name match in document
    // order; the name must not be null.
    List <Node> elList = mRoot.selectNodes ("//package");
    Iterator <Node> iter = elList.iterator ();
    while (iter.hasNext ())
    {
      Element e = (Element) iter.next ();
      if (name.equals (e.attributeValue ("name")))
      {
        return  e;
      }
    }

    return null;
  }

  /**
   * Root of the parsed imposter document, set once in the constructor.
   */
  private Element   mRoot = null;
  /**
   * The namespace:uid passport, replaced by authenticateUser.
   */
  private String    mPassport = null;
  private String    mUserName = null;
}
