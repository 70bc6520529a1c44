/*
 * Keeps a list of metadata objects with lookups by toString text, by schema-and-name pair, or by
 * equality, and add methods that keep repeats out. Every add first scans for an equal element with
 * getObject2; if one is found, an informational message (type 0) is logged and the new value is
 * dropped. Only after that is the schema/name check made: the public addObject throws on a clash,
 * and the package-level overload replaces or renames according to its option. Every lookup is a
 * linear scan over the current size.
 */
package com.ibm.cubeservices.metadata.api;

import java.util.Vector;

public class UniqueVector extends Vector<MetaObjectBase>
{
	static final long serialVersionUID = 0L;
	
      public UniqueVector(int initialCapacity, int capacityIncrement){
		super(initialCapacity, capacityIncrement);
      }
      
      public UniqueVector(int initialCapacity){
		super(initialCapacity); 
      }
      
      public UniqueVector(){}

      /**
       * Returns the first element whose toString text equals ID, or null if there is none.
       */
      public MetaObjectBase getObject(String ID){
        
		MetaObjectBase object;
        int size = super.size();

        for(int i=0; i<size; i++){
            object = super.get(i);
            if(object.toString().equals(ID))
                return object;
        }
        return null; 
      }

      public MetaObjectBase getObject(String schema, String name){
        
		MetaObjectBase object;
        int size = super.size();

        for(int i=0; i<size; i++){
            object = super.get(i);
            // Both schema and name must match; equals is called on the stored element's values, so
            // stored elements need a non-null schema and name.
            if(object.getSchema().equals(schema) && object.getName().equals(name))
                    return object;
        }
        return null; 
      }

      public MetaObjectBase getObject(MetaObjectBase value){

		  // Delegates, so the match uses only schema and name, not the full object content.
		  return getObject(value.getSchema(), value.getName());
      }

      /**
       * Unlike getObject, this needs the whole object to be equal, not just its name; it is the
       * duplicate test that every add method runs first.
       */
      public MetaObjectBase getObject2(MetaObjectBase value){
        
		MetaObjectBase object;
        int size = super.size();

        for(int i=0; i<size; i++){
            object = super.get(i);
            if(object.equals(value))
                return object;
        }
        return null;
      }

	  /**
	   * Returns the position of the first schema/name match, or -1, so the option-based addObject
	   * can overwrite that slot in place.
	   */
	  public int getIndex(MetaObjectBase value){
		MetaObjectBase object;
		int size = super.size();

		for(int i=0; i<size; i++){
            object = super.get(i);
            if(object.getSchema().equals(value.getSchema()) && object.getName().equals(value.getName())) {
                return i;
            }
		}
		return -1;
	  }

      public void addObject(MetaObjectBase value, MetadataMessage messages) throws MetadataException{

		MetaObjectBase myObject;
		String formattedMsg;
		Object[] arguments;

		// Equality is checked before the name clash, so re-adding an identical object is quietly
		// ignored instead of being reported as a collision.
		myObject = getObject2(value);
        if(myObject != null) {
            arguments = new Object[] {value.getObjectLabel(), value};
			formattedMsg = MetadataMessageID.getMessage(
							"MD_INFO_API_OBJECT_IGNORED",
							arguments);
			// message type 0: informational
			value.logMessage(formattedMsg, 0, messages);
			return;
		 }
		 myObject = getObject(value);
		 // Same schema and name but different content is an error; the vector is left unchanged.
		 if(myObject != null)
			throw new MetadataException.ObjectNameCollision(new Object[] 
				  		{value.getObjectLabel(), value});

        super.add(value);
      }

      /**
       * Skips the name check, so objects sharing a schema and name can coexist as long as they are
       * not equal.
       */
      public void addNamelessObject(MetaObjectBase value, MetadataMessage messages){
		  
		  MetaObjectBase myObject;
		  String formattedMsg;
		  Object[] arguments;

		  myObject = getObject2(value);
          if(myObject != null) {
			  arguments = new Object[] {value.getObjectLabel(), value};
			  formattedMsg = MetadataMessageID.getMessage(
							"MD_INFO_API_OBJECT_IGNORED",
							arguments);
			  value.logMessage(formattedMsg, 0, messages);
		  } else {
			  super.add(value);
		  }
      }

      /**
       * Returns true only if no element shares both name and schema; an empty vector gives true.
       */
      public boolean isUniqueInName(MetaObjectBase object) {
		  
		  MetaObjectBase myObject;
		  int size = super.size();

		  for (int i = 0; i < size; i++) {
			  myObject = super.get(i);
			  if(myObject.getName().equals(object.getName()) && 
				 myObject.getSchema().equals(object.getSchema()))
				  return false;
		  }
		  return true;
	  }

      void addObject(MetaObjectBase value, int option, MetadataMessage messages){
		  
		  MetaObjectBase myObject;
		  String myName;
		  int objectIndex;
		  String formattedMsg;
		  Object[] arguments;

		myObject = getObject2(value);
        if(myObject != null) {
			arguments = new Object[] {value.getObjectLabel(), value};
			formattedMsg = MetadataMessageID.getMessage(
							"MD_INFO_API_OBJECT_IGNORED",
							arguments);
			value.logMessage(formattedMsg, 0, messages);
		  return;
        }

		objectIndex = getIndex(value);
		// With any option other than 1 or 3, a name clash leaves the vector unchanged.
		if(objectIndex != -1) {
			// option 1 replaces the existing object, option 3 adds the new one under a unique name
			if(option == 1)
				super.set(objectIndex, value);
			else if(option == 3) {
				myName = value.getUniqueName(this, value, messages);
				// A null result from getUniqueName means the value is not added at all.
				if(myName != null) {
					value.setName(myName);
					super.addElement(value);
				}
			}
		} else 
				super.addElement(value);
	  }


	  public void removeObject(MetaObjectBase value) {

		  // Vector.remove(Object) removes only the first element that matches by equals(Object),
		  // and does nothing if none matches.
		  super.remove(value);

	  }
	

}
