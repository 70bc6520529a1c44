/*
 * Works out, for one measure, which levels of which hierarchies the measure is scoped to, and
 * returns each such level as a list holding its name and reference IDs. prepareHierarchies scans
 * every scopeRelationship in the model and keeps the ones whose right side holds the measure. It
 * maps each hierarchy of the left side to a rule that holds a scope level ID and an excluded flag,
 * stored in a plain half and a shortcut half. processScopeRelationship then walks each mapped
 * hierarchy's levels twice. The first walk is cut off by the plain half and records each level's
 * own ref path; the second is cut off by the shortcut half and rewrites that path through the
 * shortcuts that point at the dimension or its namespace. The left and right IDs of the
 * relationship being read pass between methods through two instance fields.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MAScopeRelationships extends MAObjectBrowser
{
    /**
     * Holds two rules side by side: the plain pair (mScopeLevelID, mExcluded), used when a
     * relationship's left side is the object itself, and the shortcut pair, used when the left
     * side is a shortcut to it. setAll fills exactly one pair, so one entry can carry a rule from
     * each kind of relationship.
     */
    protected class MAHierarchyInfo
    {
        /**
         * Leaves both level IDs null and both flags false; processScopeRelationship treats a null
         * level ID as no cut-off, so every level would be listed.
         */
        public MAHierarchyInfo()
        {
            
        }
        
        public MAHierarchyInfo(String scopeLevelID, boolean excluded, boolean dimensionShortcut)
        {
            setAll(scopeLevelID, excluded, dimensionShortcut);
        }
        
        public MAHierarchyInfo(MAHierarchyInfo hierarchyInfo)
        {
            setExcluded(hierarchyInfo.getExculded());
            setExcludedShortcut(hierarchyInfo.getExculdedShortcut());
            setScopeLevelID(hierarchyInfo.getScopeLevelID());
            setScopeLevelIDShortcut(hierarchyInfo.getScopeLevelIDShortcut());
        }
        
        public String getScopeLevelID()
        {
            return mScopeLevelID;
        }
        
        public boolean getExculded()
        {
            return mExcluded;
        }
        
        public String getScopeLevelIDShortcut()
        {
            return mScopeLevelIDShortcut;
        }
        
        public boolean getExculdedShortcut()
        {
            return mExcludedShortcut;
        }
        
        public void setScopeLevelID(String id)
        {
            mScopeLevelID = id;
        }
        
        public void setScopeLevelIDShortcut(String id)
        {
            mScopeLevelIDShortcut = id;
        }
        
        public void setExcluded(boolean excluded)
        {
            mExcluded = excluded;
        }
        
        public void setExcludedShortcut(boolean excluded)
        {
            mExcludedShortcut = excluded;
        }
     
        /**
         * True once any shortcut rule was stored, including one with the empty level ID "" that
         * prepareHierarchies stores for "no scope level".
         */
        public boolean hasShortcutRule()
        {
            return (mScopeLevelIDShortcut != null);
        }
        
        /**
         * Example: setAll("L", true, true) sets only the shortcut pair to "L" and excluded,
         * leaving the plain pair as it was, so an earlier direct rule survives.
         */
        public void setAll(String scopeLevelID, boolean excluded,boolean dimensionShortcut)
        {
            if ( dimensionShortcut )
            {
                mScopeLevelIDShortcut = scopeLevelID;
                mExcludedShortcut = excluded;
            }
            else
            {
                mScopeLevelID = scopeLevelID;
                mExcluded = excluded;
            }
        }
        
        private String mScopeLevelID = null;
        private String mScopeLevelIDShortcut = null;
        private boolean mExcluded = false;
        private boolean mExcludedShortcut = false;
    }
    
    /**
     * A rule plus the hierarchy handles it came from. As an inner class it reads the outer
     * mMAShortcutProcessor, so it can only be built after the MAScopeRelationships constructor has
     * created that processor.
     */
    protected class MAHierarchy extends MAHierarchyInfo
    {
        /**
         * For a shortcut, the shortcut handle goes to mHierarchyHandle and its resolved object
         * (null if the handle is not in fact a shortcut) goes to mHierarchyHandleTarget. For a
         * direct object only the target is set and mHierarchyHandle stays null.
         */
        public MAHierarchy( MFWNodeHandle hierarchyHandle, String scopeLevelID, boolean excluded, boolean dimensionShortcut )
        {
            super(scopeLevelID, excluded, dimensionShortcut);
            if ( dimensionShortcut )
            {
                mHierarchyHandleTarget = mMAShortcutProcessor.processShortcuts(hierarchyHandle);
                mHierarchyHandle = hierarchyHandle;
            }
            else
            {
                mHierarchyHandleTarget = hierarchyHandle;
            }
        }
        
        /**
         * Runs the no-argument MAHierarchyInfo constructor first, then copies both rule halves and
         * both handles; the handles are shared references to the same nodes.
         */
        public MAHierarchy(MAHierarchy hierarchy)
        {
            setExcluded(hierarchy.getExculded());
            setExcludedShortcut(hierarchy.getExculdedShortcut());
            setScopeLevelID(hierarchy.getScopeLevelID());
            setScopeLevelIDShortcut(hierarchy.getScopeLevelIDShortcut());
            setHierarchyHandle(hierarchy.getHierarchyHandle());
            setHierarchyHandleTarget(hierarchy.getHierarchyHandleTarget());
        }
        
        public MFWNodeHandle getHierarchyHandle()
        {
            return mHierarchyHandle;
        }
        
        public MFWNodeHandle getHierarchyHandleTarget()
        {
            return mHierarchyHandleTarget;
        }
        
        public void setHierarchyHandle(MFWNodeHandle handle)
        {
            mHierarchyHandle = handle;
        }
        
        public void setHierarchyHandleTarget(MFWNodeHandle handle)
        {
            mHierarchyHandleTarget = handle;
        }
		
        /**
         * Same split as the four-argument constructor, except that on the direct branch
         * mHierarchyHandle keeps what it held, so a shortcut handle stored by an earlier call is
         * not cleared.
         */
        public void setAll(MFWNodeHandle hierarchyHandle, String scopeLevelID, boolean excluded, boolean dimensionShortcut)
        {
            super.setAll(scopeLevelID, excluded, dimensionShortcut);
            if ( dimensionShortcut )
            {
                mHierarchyHandleTarget = mMAShortcutProcessor.processShortcuts(hierarchyHandle);
                mHierarchyHandle = hierarchyHandle;
            }
            else
            {
                mHierarchyHandleTarget = hierarchyHandle;
            }
        }
		
        private MFWNodeHandle mHierarchyHandle = null;
        private MFWNodeHandle mHierarchyHandleTarget = null;
    }
    
    /**
     * The ID manager and the shortcut processor both work over the same gateway that the base
     * browser receives.
     */
    public MAScopeRelationships( MFWGateway pGW, MAWorkingLocales locales )
    {
        super( pGW, locales );
        mPGW = pGW;
        mIDManager = new MAIDManager( mPGW, locales );
        mMAShortcutProcessor = new MAShortcutProcessor( mPGW );
    }
        
    /**
     * Adds one inner list per level: first for all hierarchies from the plain pass, then for all
     * hierarchies from the shortcut pass. A plain-pass list is [name in run locale, ref path]; a
     * shortcut-pass list is [name, then one rewritten ref path per matching shortcut], so it may
     * hold only the name.
     */
    public ArrayList<ArrayList<String>> processScopeRelationship( String measureTargetID,
                                                                    String measureRefID,
                                                                    MFWNodeHandle measureHandle)
    {
        // Built once per call from all shortcuts in the model, keyed by the ID each shortcut's
        // refobj holds; the lookups below use ref paths as keys, so a hit needs the two strings to
        // be equal.
        Map<String, ArrayList<MFWNodeHandle>> shortcutsMap = mMAShortcutProcessor.getShortcuts();
        
        ArrayList<ArrayList<String>> levelsResult = new ArrayList<ArrayList<String>>();
        
        // measureTargetID is the value that right-side measures and measureScope refobj values are
        // compared with.
        Map<MFWNodeHandle, MAHierarchy> hierarchies = prepareHierarchies(measureTargetID, measureHandle );
        
        if ( hierarchies != null )
        {
        	//adding the main members...
            Set<MFWNodeHandle> hierKeys = hierarchies.keySet();
            // Both passes iterate the same unchanged key set, so they visit hierarchies in the
            // same HashMap order, which is otherwise unspecified.
            Iterator<MFWNodeHandle> iter = hierKeys.iterator();
            while ( iter.hasNext() )
            {
                MFWNodeHandle hierarchyHandle = iter.next();
                // The loop below depends on the order the gateway returns levels in, since it
                // stops at the scope level.
                MFWNodeHandle[] levels = getChildren( hierarchyHandle, mSlashLevel, -1 );
                MAHierarchy hi = hierarchies.get( hierarchyHandle );
                String scopeLevelID = hi.getScopeLevelID();
                // A null or empty scope level ID means no cut-off, so every level of the hierarchy
                // is listed. The empty case comes from prepareHierarchies storing "" when a
                // relationship has no matching measureScope.
                boolean scopeLevelProvided = false;
                if ( scopeLevelID != null )
                {
                    scopeLevelProvided = (scopeLevelID.length() > 0);
                }
                if ( levels != null )
                {
                    for ( int l = 0 ; l < levels.length; l++ )
                    {
                        MFWNodeHandle level = levels[l];
                        ArrayList<String> levelsIDs = new ArrayList<String>();
                        // The list joins the result before it is filled and the cut-off test comes
                        // last, so the scope level itself is included. Example: levels Year,
                        // Quarter, Month with scope level Quarter give lists for Year and Quarter
                        // only.
                        levelsResult.add(levelsIDs);
                        String levelRefID = mIDManager.buildRefPath(level);
                        String levelName = getName( level, MAWorkingLocales.getRunLocale() );
                        levelsIDs.add(levelName);
                        levelsIDs.add(levelRefID);
                        
                        if ( scopeLevelProvided )
                        {
                        	// The stop test uses the level's full path from buildFullPath, not the
                        	// ref path written into the result.
                        	String levelID = mIDManager.buildFullPath( level );
                        	if ( hi.getScopeLevelID().equals(levelID) ) 
                        	{
                        		break;
                        	}
                        }
                    }
                }
            }
            
            // Second pass over the same levels, cut off by the shortcut half of the rule, with
            // each level's ref path rewritten through shortcuts to the hierarchy's dimension or to
            // that dimension's namespace.
            iter = hierKeys.iterator();
            while ( iter.hasNext() )
            {
            	MFWNodeHandle hierarchyHandle = iter.next();
            	MFWNodeHandle[] levels = getChildren( hierarchyHandle, mSlashLevel, -1 );
            	MAHierarchy hi = hierarchies.get( hierarchyHandle );
            	// Shortcuts are looked up for the hierarchy's dimension and for the namespace
            	// holding it, never for the hierarchy itself.
            	MFWNodeHandle dimensionHandle = getParentDimension( hierarchyHandle );
				
                String scopeLevelIDShortcut = hi.getScopeLevelIDShortcut();
                boolean scopeLevelShortcutProvided = false;
                if ( scopeLevelIDShortcut != null )
                {
                    scopeLevelShortcutProvided = ( scopeLevelIDShortcut.length() > 0 );
                }
                
                ArrayList<MFWNodeHandle> hierarchyHandleShortcuts = new ArrayList<MFWNodeHandle>();
                String hierarcyRefID = mIDManager.buildRefPath( dimensionHandle );
                // Replaces the empty list made just above; null when no shortcut points at the
                // dimension, in which case both dimension-shortcut blocks below are skipped.
                hierarchyHandleShortcuts = shortcutsMap.get(hierarcyRefID);
                
                MFWNodeHandle parentNamespace = getParentNamespace(dimensionHandle);
                String parentNamespaceRefID = mIDManager.buildRefPath( parentNamespace );
                // Shortcuts whose refobj is the dimension's namespace; null when there are none.
                ArrayList<MFWNodeHandle> parentNamespaceShortcuts = shortcutsMap.get( parentNamespaceRefID );
                ArrayList<MFWNodeHandle> parentNamespaceOfHierarchyShortcuts = new ArrayList<MFWNodeHandle>(); 
                
                if ( hierarchyHandleShortcuts != null )
                {
                	int size = hierarchyHandleShortcuts.size();
                	for ( int s = 0; s < size; s++ )
                	{
                		MFWNodeHandle hierarchyShortcut = hierarchyHandleShortcuts.get(s);
                		MFWNodeHandle parentNamespaceOfShortcut = getParentNamespace(hierarchyShortcut);
                		String parentNamespaceOfShortcutRefID = mIDManager.buildRefPath(parentNamespaceOfShortcut);
                		if ( shortcutsMap.containsKey(parentNamespaceOfShortcutRefID) )
                		{
                			parentNamespaceOfHierarchyShortcuts.add(parentNamespaceOfShortcut);
                		}
                	}
                }
                
                if ( levels != null )
                {
                    for ( int l = 0 ; l < levels.length; l++ )
                    {
                        MFWNodeHandle level = levels[l];
                        ArrayList<String> levelsIDs = new ArrayList<String>();
                        // Unlike the first pass, no plain ref path is added: each list holds the
                        // level name followed only by rewritten paths.
                        levelsResult.add( levelsIDs );
                        String levelRefID = mIDManager.buildRefPath( level );
                        String levelName = getName( level, MAWorkingLocales.getRunLocale() );
                        levelsIDs.add(levelName);
                        // processed hierarchy shortcuts in expression locale
                        if ( hierarchyHandleShortcuts != null )
                        {
                        	// One rewritten path per dimension shortcut: the first two tokens of
                        	// the level's ref path become [shortcut's namespace].[shortcut], both
                        	// names in the expression locale. Example: if splitID gives "[a]",
                        	// "[b]", "[c]", "[d]" and shortcut S sits in namespace N, the result
                        	// is "[N].[S].[c].[d]".
                        	for ( int k = 0; k < hierarchyHandleShortcuts.size(); k++ )
                        	{
                        		MFWNodeHandle hierarchyHandleShortcut = hierarchyHandleShortcuts.get(k);
                        		String hierShortcutName = getName( hierarchyHandleShortcut,
                        		                                   MAWorkingLocales.getExpressionLocale() );
                       			
                       			MFWNodeHandle parentNamespaceOfShortcut = getParentNamespace(hierarchyHandleShortcut);
                       			String parentNamespaceOfShortcutName = getName( parentNamespaceOfShortcut, 
                        			                                            MAWorkingLocales.getExpressionLocale() );

                       			StringBuffer firstTwo = new StringBuffer();
                       			firstTwo.append( mOpenBracket );
                       			firstTwo.append( parentNamespaceOfShortcutName );
                       			firstTwo.append( mCloseBracket );
                       			firstTwo.append( mDotOpenBracket );
                       			firstTwo.append( hierShortcutName );
                       			firstTwo.append( mCloseBracket );

                        		String newLeveRefIdHierShortcut = updateIDfirstTwoTokens( levelRefID, firstTwo.toString() );
                       			levelsIDs.add( newLeveRefIdHierShortcut);
                        	}
                        }
                       
                        if ( hierarchyHandleShortcuts != null )
                        {
                        	int size = hierarchyHandleShortcuts.size();
	                    	for ( int s = 0; s < size; s++ )
	                    	{
	                    		MFWNodeHandle hierarchyShortcut = hierarchyHandleShortcuts.get(s);
	                    		String hierShortcutName = getName( hierarchyShortcut,
	                    		                                   MAWorkingLocales.getExpressionLocale() );
	                    		MFWNodeHandle parentNamespaceOfShortcut = getParentNamespace(hierarchyShortcut);
	                    		String parentNamespaceOfShortcutRefID = mIDManager.buildRefPath(parentNamespaceOfShortcut);
	                    		// Adds further paths when the namespace holding a dimension
	                    		// shortcut is itself the target of shortcuts: for each such
	                    		// namespace shortcut M the prefix becomes [M].[S] instead of
	                    		// [N].[S].
	                    		if ( shortcutsMap.containsKey(parentNamespaceOfShortcutRefID) )
	                    		{
	                    			ArrayList<MFWNodeHandle> shortcutsParentNamespaceShortcuts = shortcutsMap.get(parentNamespaceOfShortcutRefID);
	                    			if ( shortcutsParentNamespaceShortcuts!= null )
	                    			{
		                    			for ( int k = 0; k < shortcutsParentNamespaceShortcuts.size(); k++ )
		                    			{
		                    				MFWNodeHandle shortcutsParentNamespaceShortcut = shortcutsParentNamespaceShortcuts.get(k);
		                    				String shortcutsParentNamespaceShortcutName = getName( shortcutsParentNamespaceShortcut, 
		                    				                                                       MAWorkingLocales.getExpressionLocale() );
		                    				
		                    				StringBuffer firstTwo = new StringBuffer();
		                        			firstTwo.append( mOpenBracket );
		                        			firstTwo.append( shortcutsParentNamespaceShortcutName );
		                        			firstTwo.append( mCloseBracket );
		                        			firstTwo.append( mDotOpenBracket );
		                        			firstTwo.append( hierShortcutName );
		                        			firstTwo.append( mCloseBracket );
		                        			
		                        			String newLeveRefIdHierShortcut = updateIDfirstTwoTokens( levelRefID, firstTwo.toString() );
		                        			levelsIDs.add( newLeveRefIdHierShortcut );
		                     			}
	                    			}
	                    		}
	                    	}
                        }
                        // process namespace shortcuts in expression locale
                        if ( parentNamespaceShortcuts != null )
                        {
                        	// Namespace shortcuts replace only the first token. Example: tokens
                        	// "[a]", "[b]", "[c]" and shortcut name X give "[X].[b].[c]".
                        	for ( int k = 0; k < parentNamespaceShortcuts.size(); k++ )
                        	{
                        		MFWNodeHandle parentHierarchyHandleShortcut = parentNamespaceShortcuts.get(k);							
                        		String parentNamespaceOfShortcutName = getName( parentHierarchyHandleShortcut, 
                        		                                                MAWorkingLocales.getExpressionLocale() );
                        		
                        		String newLeveRefIdHierShortcut = updateID( levelRefID, parentNamespaceOfShortcutName, 0 );                         		
                       			levelsIDs.add( newLeveRefIdHierShortcut );
                        	}							
                        }
                        
                        // The stop test runs after all paths for the level are added, so the
                        // shortcut scope level keeps its rewritten paths, as in the first pass.
                        if ( scopeLevelShortcutProvided )
                        {
                            String levelID = mIDManager.buildFullPath(level);
                            if ( hi.getScopeLevelIDShortcut().equals(levelID) ) break;
                        }
                    }
                }
            }
        }
        
        return levelsResult;
    }
	
    /**
     * Rejoins the tokens of id with dots, writing newToken in brackets at tokenIndex and copying
     * the other tokens as they are. An index outside the token range only rejoins the path, and an
     * id with no tokens gives "". A dot is written only once something precedes it, so a leading
     * empty token adds no separator.
     */
    private String updateID( String id, String newToken, int tokenIndex )
    {
    	ArrayList<String> tokens = mIDManager.splitID( id );
    	StringBuffer newId = new StringBuffer();
    	for ( int k = 0; k < tokens.size(); k++ )
    	{
    		String token = tokens.get(k);
    		if ( newId.length() > 0 ) newId.append( mDot );
    		if ( k == tokenIndex )
    		{
    			newId.append( mOpenBracket );
    			newId.append( newToken );
    			newId.append( mCloseBracket );
    		}
    		else
    		{
    			newId.append( token );
    		}
    	}
    	return newId.toString();
    }
		
	/**
	 * Puts firstTwoTokens, used as is with no added brackets, in place of the first two tokens of
	 * id. With two tokens or fewer the result is just firstTwoTokens.
	 */
	private String updateIDfirstTwoTokens( String id, String firstTwoTokens )
	{
		ArrayList<String> tokens = mIDManager.splitID( id );
		StringBuffer newId = new StringBuffer();
		newId.append( firstTwoTokens );		
		for ( int k = 2; k < tokens.size(); k++ )
		{			
			newId.append( mDot );
			String token = tokens.get(k);
			newId.append( token );
		}
		return newId.toString();
	}
    
    /**
     * A relationship counts only when both its left and right IDs resolve to objects and some
     * measure under the right side has a ref path equal to measureID. Each direct hierarchy of the
     * resolved left side then gets an entry unless hierarchyIsExcluded rejects it. A later
     * relationship for an already mapped hierarchy merges into its entry by rule half.
     */
    public Map<MFWNodeHandle, MAHierarchy> prepareHierarchies( String measureID, MFWNodeHandle measureHandle )
    {
        Map<MFWNodeHandle, MAHierarchy> hierarchies = new HashMap<MFWNodeHandle, MAHierarchy>();
        MFWQuerySpec aQuerySpec = MFWQuerySpec.create("//scopeRelationship");
        aQuerySpec.setRetrievalDepth(-1);
        MFWNodeHandle[] handles = null;
        handles = mPGW.query(aQuerySpec);	
        
        for(int k = 0; k < handles.length; k++)
        {
            MFWNodeHandle handle = handles[k];				
            if( handle != null )			
            {
                // Must run before the two lookups below: it stores this relationship's IDs in
                // mLeftID and mRightID, overwriting the previous relationship's.
                getLeftAndRightRefIDs( handle );
                MFWNodeHandle leftTarget = null, rightTarget = null;
                
                MFWNodeHandle left = getHandleByID( null, mLeftID );
                MFWNodeHandle right = getHandleByID( null, mRightID );

                if ( ( left != null ) && ( right != null ) )
                {
                    // processShortcuts gives null for anything that is not a shortcut, so
                    // leftTarget != null is the test used below for "left side is a shortcut", and
                    // each resolved handle falls back to the object itself.
                    leftTarget = mMAShortcutProcessor.processShortcuts( left );
                    rightTarget = mMAShortcutProcessor.processShortcuts( right );						
                    MFWNodeHandle leftResolved = (leftTarget==null)?left:leftTarget;
                    MFWNodeHandle rightResolved = (rightTarget==null)?right:rightTarget;
                    
                    // Only direct hierarchy children (depth 1) of the resolved left side are
                    // taken, while measures are gathered at any depth under the right side.
                    MFWNodeHandle[] leftHierarchies = getChildren( leftResolved, "hierarchy", 1 );
                    MFWNodeHandle[] rightMeasures = getChildren( rightResolved, "//measure", -1 );
                    if ( rightMeasures != null )
                    {
                        boolean foundMeasure = false;
                        for ( int m = 0; m < rightMeasures.length; m++ )
                        {
                            MFWNodeHandle rightMeasure = rightMeasures[m];
                            String rightMeasureID = mIDManager.buildRefPath(rightMeasure);
                            if ( measureID.equals( rightMeasureID ) )
                            {
                                foundMeasure = true;
                                break;
                            }
                        }
                    
                        if ( foundMeasure )
                        {
                            String scopeLevelID = null;
                            boolean measureExcluded = false;
                            // Keyed only by leftResolved, which is fixed for this relationship, so
                            // the map holds at most one rule and each further matching
                            // measureScope updates it through setAll.
                            Map<MFWNodeHandle, MAHierarchy> scopeRules = new HashMap<MFWNodeHandle, MAHierarchy>();
                            MFWNodeHandle[] scopes = getChildren( handle, "scope", 1 );
                            if ( scopes != null )
                            {
                                for ( int s = 0; s < scopes.length; s++ )
                                {
                                    MFWNodeHandle scope = scopes[s];
                                    MFWNodeHandle[] measureScopes = getChildren( scope, "measureScope", 1 );
                                    if ( measureScopes  != null )
                                    {
                                        for ( int ms = 0 ; ms < measureScopes.length; ms++ )
                                        {
                                            MFWNodeHandle measureScope = measureScopes[ms];
                                            String excluded = getProperty( measureScope, "excluded", false, MAWorkingLocales.getRunLocale() );
                                            MFWNodeHandle refobj = getChild( measureScope, "refobj" );
                                            if ( refobj != null )
                                            {
                                                String scopeMeasureID = getValue( refobj, false );
                                                if ( measureID.equals( scopeMeasureID) )
                                                {
                                                    // The level ID comes from the scope, not from the
                                                    // measureScope, so all measureScopes of one scope
                                                    // share it.
                                                    MFWNodeHandle scopeLevel = getChild( scope, "levelRef" );
                                                    if ( scopeLevel != null )
                                                    {
                                                        scopeLevelID = getValue( scopeLevel, false );
                                                    }
                                                    // Any value other than exactly "false", including a
                                                    // null property, counts as excluded.
                                                    if ( "false".equals(excluded) )	measureExcluded = false; else measureExcluded = true;
                                                    MAHierarchy scopeRule = scopeRules.get(leftResolved);
                                                    if ( scopeRule == null )
                                                    {
                                                        // The rule records the unresolved left handle; when
                                                        // the left side is a shortcut it fills the shortcut
                                                        // half and MAHierarchy resolves the target again.
                                                        scopeRule = new MAHierarchy( left, scopeLevelID, measureExcluded, leftTarget != null);
                                                        scopeRules.put( leftResolved, scopeRule );
                                                    }
                                                    else
                                                    {
                                                        scopeRule.setAll( left, scopeLevelID, measureExcluded, leftTarget != null);															
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if ( leftHierarchies != null )
                            {
                                for ( int h = 0; h < leftHierarchies.length; h++ )
                                {
                                    MFWNodeHandle hierarchy = leftHierarchies[h];										
									
                                    // Exclusion is tested against both rule halves and
                                    // needs the hierarchy's ref path to equal the scope level ID.
                                    if ( !hierarchyIsExcluded( hierarchy, scopeRules )  )
                                    {
                                        Set<MFWNodeHandle> keys = scopeRules.keySet();
                                        Iterator<MFWNodeHandle> it = keys.iterator();
                                        // When a rule exists, the same MAHierarchy instance is
                                        // stored for every newly mapped hierarchy of this left
                                        // side, so a later merge into any one of them changes all
                                        // of them.
                                        if ( it.hasNext() )
                                        {
                                            MFWNodeHandle dim = it.next();
                                            MAHierarchy hierarchyInfo = scopeRules.get( dim );
                                            MAHierarchy oldRule = hierarchies.get(hierarchy);
											
                                            if ( oldRule == null )
                                            {
                                                hierarchies.put( hierarchy, hierarchyInfo );
                                            }
                                            else
                                            {
                                                // Only the half matching this relationship's kind is
                                                // overwritten, so a direct and a shortcut
                                                // relationship for the same hierarchy combine in one
                                                // entry.
                                                if ( leftTarget != null )
                                                {
                                                    oldRule.setAll( left, hierarchyInfo.getScopeLevelIDShortcut(), hierarchyInfo.getExculdedShortcut(), leftTarget != null );
                                                }
                                                else
                                                {
                                                    oldRule.setAll( left, hierarchyInfo.getScopeLevelID(), hierarchyInfo.getExculded(), leftTarget != null );
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // With no matching measureScope the hierarchy is still
                                            // mapped, with an empty level ID and not excluded, so
                                            // processScopeRelationship lists all its levels; this
                                            // put replaces any entry left by an earlier
                                            // relationship.
                                            MAHierarchy maHierarchy = new MAHierarchy( left, "", false, leftTarget != null );
									 	    hierarchies.put( hierarchy, maHierarchy );
										}
                                    }
                                }
                            }
                        }
                    }
                }				
            }
        }        
        
        return hierarchies;
    }
    
    /**
     * Reads the values of the first leftrefobj and rightrefobj children into the shared fields;
     * getHandleByID later looks these IDs up across the whole model.
     */
    private void getLeftAndRightRefIDs( MFWNodeHandle scopeRelationshipHandle )
    {
        MFWNodeHandle leftRefObj = getChild( scopeRelationshipHandle, "leftrefobj" );
        MFWNodeHandle rightRefObj = getChild( scopeRelationshipHandle, "rightrefobj" );
        mLeftID = getValue( leftRefObj, false );
        mRightID = getValue( rightRefObj, false );
    }
    
    /**
     * Returns the first result of a depth-1 query under parent, or null when nothing matches.
     */
    private MFWNodeHandle getChild( MFWNodeHandle parent, String queryPath )
    {
        MFWNodeHandle child = null;
        MFWNodeHandle[] handles = getChildren( parent, queryPath, 1 );
        if ( handles != null && handles.length > 0 )
        {
            child = handles[0];
        }
        return child;		
    }
    
    /**
     * A null parent runs the query over the whole model; otherwise it runs relative to parent.
     * Callers treat a null result as no children.
     */
    private MFWNodeHandle[] getChildren( MFWNodeHandle parent, String queryPath, int depth )
    {
        MFWNodeHandle[] handles = null;
        MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
        aQuerySpec.setRetrievalDepth(depth);	
        if ( parent == null )
        { 
            handles = mPGW.query(aQuerySpec);
        }
        else
        {
            handles = mPGW.queryObject( parent, aQuerySpec );
        }
        
        return handles;
    }

    private MFWNodeHandle getHandleByID( MFWNodeHandle parent, String id )
    {
        MFWNodeHandle[] handles = null;
        String queryPath = new String( "//*[ID='" + id + "']" );
        MFWQuerySpec aQuerySpec = MFWQuerySpec.create( queryPath );
        if ( parent != null ) 
        {
            handles = mPGW.queryObject( parent, aQuerySpec );
        }
        else
        {
            handles = mPGW.query( aQuerySpec );			
        }
        
        if ( handles != null && handles.length > 0 )
        {
            return handles[0];
        }
        
        return null;
    }
    
    /**
     * Example: a rule flagged excluded whose level ID equals this hierarchy's ref path drops it,
     * while an excluded rule naming one of its levels keeps it; an empty rule map returns false.
     */
    private boolean hierarchyIsExcluded( MFWNodeHandle hierarchyHandle, Map<MFWNodeHandle, MAHierarchy> scopeRules )
    {
        String hierarchyID = mIDManager.buildRefPath(hierarchyHandle);
		
        Set<MFWNodeHandle> keys = scopeRules.keySet();
        Iterator<MFWNodeHandle> it = keys.iterator();
		
        while ( it.hasNext() )
        {
            MFWNodeHandle hier = it.next();
            MAHierarchy hierarchyInfo = scopeRules.get( hier );
            String scopeLevelID = hierarchyInfo.getScopeLevelID();
            boolean excluded = hierarchyInfo.getExculded();
            if ( excluded )
            {
                if (hierarchyID.equals(scopeLevelID))
                {
                    return true;
                }
            }
            if ( hierarchyInfo.getExculdedShortcut() && hierarchyID.equals(hierarchyInfo.getScopeLevelIDShortcut()) )
            {
                return true;
            }
        }
		
        return false;
    }
	
    private MFWGateway mPGW = null;
    private MAIDManager mIDManager = null;
    /**
     * Also read by every MAHierarchy built by this instance.
     */
    private MAShortcutProcessor mMAShortcutProcessor = null;
	
    // data to get the left and right reference IDs
    private String mLeftID = null;
    private String mRightID = null;
	
    /**
     * Query path for all levels of a hierarchy, used with retrieval depth -1 in both passes.
     */
    private String mSlashLevel = "//level";
    /**
     * Pieces for building bracketed, dot-separated ref paths; mDotOpenBracket joins one bracketed
     * token to the next.
     */
    private String mOpenBracket = "[";
    private String mCloseBracket = "]";
    private String mDotOpenBracket = ".[";
    private String mDot = ".";
}
