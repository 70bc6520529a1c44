package com.norbevia.xqe.runtree.olap.mdx.security;

import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * XQECubeAccess performs cube security for the XQE MDX engine.
 * User(s) to cube is defined by the DigitalAspects/CubeAccess environment variable,
 * in the form cube:user1,user2:cube2:user3...
 */
public final class XQECubeAccess implements ICubeAccess
{
	/**
	 * Created eagerly when the class loads, so the environment variable is read only once; later
	 * changes to it are not seen.
	 */
	private static ICubeAccess instance = new XQECubeAccess();
    private Map <String, Set<String>> cubesToUsers = new HashMap<String, Set<String>>();

	/**
	 * @return the shared instance
	 */
	public static ICubeAccess instance() {
		return instance;
	}
	
	private XQECubeAccess()
    {
        String strCubeAccess = Environment.getEnvironmentVariable("DigitalAspects/CubeAccess");
               
        if(strCubeAccess != null)
        {
            // Example: "sales:ann,bob:hr" maps sales to {ann,bob} and hr to an empty set, which
            // denies every named user on hr.
            StringTokenizer st = new StringTokenizer(strCubeAccess,":");
            
            while(st.hasMoreTokens())
            {
                String cubeName = st.nextToken();
                // Cube and user names are stored lowercase so lookups are case-insensitive.
                cubeName = cubeName.toLowerCase();
                
                Set <String>userNames = new HashSet<String>();
                
                //a cube without a user list is mapped to an empty set of users
                if(st.hasMoreTokens())
                {
                    String strUserNames = st.nextToken();
                    StringTokenizer st2 = new StringTokenizer(strUserNames,",");
                    
                    while(st2.hasMoreTokens())
                    {
                        // For some reason some user stings have trailing or leading spaces.
                        String userName = st2.nextToken().trim();
                        userName = userName.toLowerCase();
                        
                        userNames.add(userName);
                    }
                }
                                
                // A cube repeated in the string keeps only its last user list.
                cubesToUsers.put(cubeName, userNames);
            }
        } //if no entry in config file, user has access to all.
    }
	  
	
	/**
	 * if null user, allow access.
	 * if no mapping for the cube, allow access.
	 * @param sUserName
	 * @param sCubeName
	 * @return true if the user may access the cube
	 */
	public boolean userValid(String sUserName, String sCubeName)
    {
		boolean result = true;
		
		if(sUserName != null)
		{
            // A null cube name with a non-null user throws NullPointerException here.
            sCubeName = sCubeName.toLowerCase();
            sUserName = sUserName.toLowerCase();
            
            // Access is denied only when the cube is listed and the user is absent; unlisted cubes
            // are open to all.
            if( (this.cubesToUsers.containsKey(sCubeName)) && (!cubesToUsers.get(sCubeName).contains(sUserName)) )
            {
                result = false;
            }
		}
          
        return result;
    }

	public boolean userValid(String sCubeName) {
		// A null user always passes, so this overload always returns true.
		return userValid(null,sCubeName);
	}

	public String getCurrentUser() {
		// Always null, so callers relying on it get unrestricted access through userValid.
		return null;
	}
    
}
