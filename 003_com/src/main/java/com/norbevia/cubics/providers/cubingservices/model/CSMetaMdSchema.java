/*
 * Holds the root of the meta model and two lookup tables filled through put. The first maps a
 * composite key (schema, name, class, parent name, parent class) to each registered object. The
 * second maps a table expression to the joins that reach other table expressions. get and the join
 * queries only see what put has already registered, so earlier lookups return null or nothing.
 * captureContents runs the parent capture, then dimension processing, then the one-shot virtual
 * cube read, and only then drops the DOM node.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * NOT SYNCHRONIZED.  Root of the meta model.
 */
public class CSMetaMdSchema extends CSMetaObject {
	private static final String VIRTUAL_CUBES = "virtualCubes";
	/**
	 * Cache built by the first getCubes call; null means it has not been built yet.
	 */
	ArrayList cubes=null;
	
	/**
	 * Composite key for schemaRefsToObjects; two keys match only when schema, name, type, parent
	 * type and parent name are all equal.
	 */
	class ObjectKey {
		String schema;
		String name;
		String parentName;
		Class type;
		Class parentType;
		
		ObjectKey(String oschema, String oname, String pname, Class otype, Class ptype) {
			schema = oschema;
			name = oname;
			parentName = pname;
			type = otype;
			parentType = ptype;
			// objects under a dimension info are keyed without the parent's name
			if (ptype.equals(CSMetaDimensionInfo.class)) {
				parentName = "";
			}
		}
		
		String getSchema() {
			return schema;
		}
		String getName() {
			return name;
		}
		String getParentName() {
			return parentName;
		}
		Class getType() {
			return type;
		}
		Class getParentType() {
			return parentType;
		}

		@Override
		public int hashCode() {
			// Every key returns the same hash code, so a HashMap lookup falls back to equals
			// against the stored keys; hashCode and equals must stay consistent if either changes.
			return 1;
		}
		
		@Override
		public boolean equals(Object that) {
			if (that instanceof ObjectKey == false) {
				return false;
			}
			if (schema.equals(((ObjectKey)that).getSchema()) &&
				type.equals(((ObjectKey)that).getType()) &&
				parentType.equals(((ObjectKey)that).getParentType()) &&
				name.equals(((ObjectKey)that).getName()) &&
				parentName.equals(((ObjectKey)that).getParentName())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Stays null when the schema has no virtualCubes element; capturedVirtualCubes stops the
	 * element from being read again.
	 */
	CSMetaVirtualCube[] virtualCubes = null;
	boolean capturedVirtualCubes = false;
	HashMap schemaRefsToObjects=null;
	/**
	 * Two-level map built by addJoin: table expression, then each joined table expression, then
	 * the join between them.
	 */
	HashMap schemaRefsToJoins=null;

	public CSMetaMdSchema() {
		super();
	}
	
	/**
	 * Looks up one join by both keys exactly as addJoin stored them, so dimension tables must be
	 * passed in their prefixed form.
	 */
	public CSMetaJoin getJoinBetweenTables(String tableA, String tableB) {
		HashMap tableBMap=(HashMap)schemaRefsToJoins.get(tableA);
		if (tableBMap!=null) {
			CSMetaJoin join=(CSMetaJoin)tableBMap.get(tableB);
			return join;
		}
		return null;
	}

	/**  Given a list of table expressions (schema-qualified table names), return a list
	 *  of all joins that would be performed between the table expressions.
	 *  @param String[] tableExpressions A list of SQL schema-qualified table expressions
	 *  @return CSMetaJoin[] An array of joins between the table expressions
	 */	
	public CSMetaJoin[] getJoinsBetweenTables(String[] tableExpressions) {
		// seenJoins stops a join stored under both of its tables from being returned twice;
		// resolvedJoins holds every table already connected by a returned join.
		HashSet seenJoins = new HashSet();
		ArrayList resultJoins = new ArrayList();
		HashSet resolvedJoins = new HashSet();
		
		if (schemaRefsToJoins == null) {
			return (CSMetaJoin[])resultJoins.toArray(new CSMetaJoin[0]);
		}
		
		// Zero or one table needs no join, so the result is empty.
		if (tableExpressions.length <= 1) {
			return (CSMetaJoin[])resultJoins.toArray(new CSMetaJoin[0]);
		}
		
		// First pass: every ordered pair of listed tables with a direct join. For A, B, C where
		// only A–B is joined, it returns A–B and marks A and B resolved, while C stays unresolved.
		for (int i=0;i<tableExpressions.length;i++) {
			String tableA=tableExpressions[i];
			HashMap tableBMap = (HashMap)schemaRefsToJoins.get(tableA);
			if (tableBMap != null) {
				for (int k=0;k<tableExpressions.length;k++) {
					String tableB = tableExpressions[k];
					if (tableB.equals(tableA)) {
						continue;
					}
					CSMetaJoin join=(CSMetaJoin)tableBMap.get(tableB);
					if (join != null && !seenJoins.contains(join)) {
						resultJoins.add(join);
						seenJoins.add(join);
						resolvedJoins.add(tableA);
						resolvedJoins.add(tableB);
					}
				}
			}
		}
		
		ArrayList unresolvedJoins = new ArrayList();
		
		for (int i=0;i<tableExpressions.length;i++) {
			String tableA=tableExpressions[i];
			if (!resolvedJoins.contains(tableA)) {
				unresolvedJoins.add(tableA);
			}
		}
		
		// Second pass reaches an unresolved table through one intermediate table. For C joined
		// only to D, and D joined to A, it adds D–A and then D–C, and marks D and C resolved.
		if (unresolvedJoins.size() > 0) {
			for (int i=0;i<unresolvedJoins.size();i++) {
				String table=(String)unresolvedJoins.get(i);
				HashMap tableBMap = (HashMap)schemaRefsToJoins.get(table);
				if (tableBMap == null) {
					continue;
				}
				CSMetaJoin join = null;
				Iterator it = tableBMap.keySet().iterator();
				// Tries each table joined to the unresolved one until one (tableX) also joins some
				// resolved table. If the hop from tableX back to the unresolved table is missing,
				// join becomes null again and the next tableX is tried.
				while (join == null && it.hasNext()) {
					String tableX=(String)it.next();
					// Figure out the join with the table in the list of resolvedJoins
					// Store the table too.
					Iterator joinedTables=resolvedJoins.iterator();
						// Uses the first resolved table, in HashSet iteration order, that joins
						// tableX.
						while (join == null && joinedTables.hasNext()) {
							String tableY = (String)joinedTables.next();
							join = getJoinBetweenTables(tableX,tableY);
						}
						if (join != null) {
							if (seenJoins.add(join))
								resultJoins.add(join);
							resolvedJoins.add(tableX);
							join = getJoinBetweenTables(tableX,table);
							if (join!= null && !seenJoins.contains(join)) {
								resultJoins.add(join);
								seenJoins.add(join);
								resolvedJoins.add(table);
							}
						}
			}
		}
	}
	return (CSMetaJoin[])resultJoins.toArray(new CSMetaJoin[0]);
  }
	
	/**
	 * Indexes a join under every table expression of each operand, pointing it at every table
	 * expression of the opposite operand.
	 */
	private void addJoin(CSMetaJoin join) {
		if (schemaRefsToJoins==null) {
			schemaRefsToJoins=new HashMap();
		}
		CSMetaAttributeJoin[] attribJoins = join.getAttributeJoins();
		
		// now add the joins to the schemaRefsToJoins table
		for (int h=0;h<attribJoins.length;h++) {
			CSMetaAttribute[] attribs = attribJoins[h].getJoinOperands();
		
			for (int i=0;i<attribs.length;i++) {
				String[] tableExpressions = attribs[i].getSQLTableExpressions();
			
				for (int k=0;k<tableExpressions.length;k++) {
					//== This is a very hacky way to qualify dimension tables in diff categories
					//== as unique join children
					String tabExpr = tableExpressions[k];
					CSMetaObject attribParent = attribs[i].getParent();
					// Dimension tables are keyed as dimension name + category + table expression,
					// so one table used by two dimensions gives two distinct keys.
					if (attribParent instanceof CSMetaDimension) {
						tabExpr = attribParent.getName() + ((CSMetaDimension)attribParent).getCategory() + tabExpr;
					}
					HashMap joinHashMap = (HashMap)schemaRefsToJoins.get(tabExpr);
					if (joinHashMap==null) {
						joinHashMap=new HashMap();
						schemaRefsToJoins.put(tabExpr,joinHashMap);
					}
									
					// now add all the referenced table expressions on the other side of the join
					String[] toTableExpressions = null;
					CSMetaObject otherParent = null;
					
					// Operand 0 links to operand 1 and every other operand links back to operand
					// 0, so only the first two operands of an attribute join are paired.
					if (i==0) {
						toTableExpressions = attribs[1].getSQLTableExpressions();
						otherParent = attribs[1].getParent();
					} else {
						toTableExpressions = attribs[0].getSQLTableExpressions();
						otherParent = attribs[0].getParent();
					}
					
					for (int m=0;m<toTableExpressions.length;m++) {
						String toTabExpr = toTableExpressions[m];
						if (otherParent instanceof CSMetaDimension) {
							toTabExpr = otherParent.getName() + ((CSMetaDimension)otherParent).getCategory() + toTabExpr;
						}
						
						// A later join between the same two keys replaces the earlier one.
						joinHashMap.put(toTabExpr,join);
					}
				}		
			}
		}	
	}

	/**
	 * Builds the same ObjectKey that put builds; returns null when nothing has been put yet or no
	 * key matches.
	 */
	public CSMetaObject get(Class otype,String schema,String name,String pName,Class pType) {
		CSMetaObject result=null;
		
		if (schemaRefsToObjects!=null) {
			ObjectKey objKey=new ObjectKey(schema,name,pName,otype,pType);
			result = (CSMetaObject)schemaRefsToObjects.get(objKey);
		}	
		return result;
	}

	/**
	 * The object needs a parent, whose name and class complete the key. Putting an object with an
	 * equal key replaces the earlier one, and joins are also indexed for the join queries.
	 */
	public void put(CSMetaObject obj) {
		if (schemaRefsToObjects==null) {
			schemaRefsToObjects=new HashMap();
		}
		
		String schema=obj.getSchema();
		String name = obj.getName();
		Class type = obj.getClass();
		CSMetaObject parent=obj.getParent();
		String pName = parent.getName();
		Class pType = parent.getClass();
		ObjectKey objKey=new ObjectKey(schema,name,pName,type,pType);
		
		schemaRefsToObjects.put(objKey,obj);
		if (obj instanceof CSMetaJoin) {
			addJoin((CSMetaJoin)obj);
		}
	}


	/**
	 * Visits only dimensions that are direct children of cube models directly under this schema,
	 * and passes this schema to each.
	 */
	public void processDimensions() {
		for (int i=0; i<getChildCount(); i++) {
			CSMetaObject mdChild = getChild(i);
			if (mdChild instanceof CSMetaCubeModel) {
				CSMetaCubeModel cubeModel = (CSMetaCubeModel)mdChild;
				for (int j=0; j<cubeModel.getChildCount(); j++) {
					CSMetaObject cmChild = cubeModel.getChild(j);
					if (cmChild instanceof CSMetaDimension) {
						CSMetaDimension dim = (CSMetaDimension)cmChild;
						dim.determineIfDegenerate(this);
					}
				}
			}
		}
	}

	public CSMetaCubeModel getCommonCubeModel() {
		// Looks up the cube model named Common in schema MDX whose parent is this schema; returns
		// null if it was never put.
		return (CSMetaCubeModel)get(CSMetaCubeModel.class,"MDX","Common",getName(),CSMetaMdSchema.class);
	}
	
	/**
	 * The list is built once from the cube models' cubes, so cube models added later are not
	 * reflected; each call returns a new array.
	 */
	public CSMetaCube[] getCubes() {
		if (cubes==null) {
			cubes=new ArrayList();	
			int ct=getChildCount();
			for (int i=0;i<ct;i++) {
				CSMetaObject child=getChild(i);
				if (child instanceof CSMetaCubeModel) {
					CSMetaCubeModel model=(CSMetaCubeModel)child;
					CSMetaCube[] cubeArray=model.getCubes();
					for (int k=0;k<cubeArray.length;k++) {
						CSMetaCube cube=cubeArray[k];
						cubes.add(cube);
					}
				}
			}
		}
		return (CSMetaCube[])cubes.toArray(new CSMetaCube[0]);
	}

	@Override
	public void captureContents(boolean recurse) {
		// Children are captured before dimensions are processed, and virtual cubes are read before
		// clearDOMNode drops the node.
		super.captureContents(recurse);
		processDimensions();
		getVirtualCubes();
		clearDOMNode();
	}

	/**
	 * Lazy one-shot load of virtual cubes.
	 */
	public CSMetaVirtualCube[] getVirtualCubes() {
		// The flag is set even when the element is absent, so a missing element gives null on
		// every call without being read again.
		if (!capturedVirtualCubes) {
			Element virtualCubeModels = captureElement(VIRTUAL_CUBES);
			if (virtualCubeModels != null) {
				CSMetaVirtualCubeModels models = new CSMetaVirtualCubeModels();
				models.initialise(virtualCubeModels);
				virtualCubes = models.getVirtualCubes();
			}
			capturedVirtualCubes = true;
		}
		return virtualCubes;
	}

	
}
