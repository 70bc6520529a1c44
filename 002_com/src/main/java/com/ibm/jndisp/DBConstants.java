/*
 * Holds protected string constants, each equal to its own identifier, grouped by comment into
 * lookups, inserts, deletes, version ids and bookmark queries. The class has no methods or state,
 * and because the constants are protected, only this package and subclasses can reach them. Many
 * come in pairs, where one of the two adds a _ROOT suffix.
 */
package com.ibm.jndisp;

public class DBConstants {

  // lookup constants go here
  protected static final String GET_PROPERTY_MAP = "GET_PROPERTY_MAP";
  /**
   * Pairs with GET_PROPERTY_MAP above; the _ROOT form is a separate key, so the two strings never
   * compare equal.
   */
  protected static final String GET_PROPERTY_MAP_ROOT = "GET_PROPERTY_MAP_ROOT";
  protected static final String GET_OBJECT = "GET_OBJECT";
  protected static final String GET_OBJECT_ROOT = "GET_OBJECT_ROOT";
  protected static final String GET_LIST_STRING = "GET_LIST_STRING";
  protected static final String GET_LIST_STRING_ROOT = "GET_LIST_STRING_ROOT";
  protected static final String GET_LOOKUP_ID = "GET_LOOKUP_ID";
  protected static final String GET_LOOKUP_ID_ROOT = "GET_LOOKUP_ID_ROOT";
  protected static final String GET_CONTEXT_ID = "GET_CONTEXT_ID";
  protected static final String GET_CONTEXT_ID_ROOT = "GET_CONTEXT_ID_ROOT";
  /**
   * Unlike the lookup keys above, DELETE_LOOKUP_ID and GET_NEW_LOOKUP_ID have no _ROOT partner.
   */
  protected static final String DELETE_LOOKUP_ID = "DELETE_LOOKUP_ID";
  protected static final String GET_NEW_LOOKUP_ID = "GET_NEW_LOOKUP_ID";
  
  // insert constants go here
  protected static final String INSERT_PROPERTY_MAP = "INSERT_PROPERTY_MAP";
  protected static final String INSERT_OBJECT = "INSERT_OBJECT";
  
  /**
   * INSERT_LOOKUP_ID and UPDATE_LOOKUP_VALUE_ID also have no _ROOT variant.
   */
  protected static final String INSERT_LOOKUP_ID = "INSERT_LOOKUP_ID";
  protected static final String UPDATE_LOOKUP_VALUE_ID = "UPDATE_LOOKUP_VALUE_ID";
  
  // delete constants go here

  protected static final String CHECK_VALID_CONTEXT = "CHECK_VALID_CONTEXT";
  protected static final String CHECK_VALID_CONTEXT_ROOT = "CHECK_VALID_CONTEXT_ROOT";
  protected static final String DELETE_ITEMS = "DELETE_ITEMS";
  protected static final String DELETE_ITEMS_ROOT = "DELETE_ITEMS_ROOT";
  protected static final String DELETE_OBJECTS = "DELETE_OBJECTS";
  protected static final String DELETE_OBJECTS_ROOT = "DELETE_OBJECTS_ROOT";
  protected static final String DELETE_PROPERTY_BY_ID = "DELETE_PROPERTY_BY_ID";
  protected static final String DELETE_OBJECT_BY_ID = "DELETE_OBJECT_BY_ID";
  protected static final String DELETE_LOOKUP = "DELETE_LOOKUP";
  protected static final String DELETE_LOOKUP_ROOT = "DELETE_LOOKUP_ROOT";
  protected static final String DELETE_PROPERTY_LOOKUP_CONTEXT = "DELETE_PROPERTY_LOOKUP_CONTEXT";
  protected static final String DELETE_PROPERTY_LOOKUP_CONTEXT_ROOT = "DELETE_PROPERTY_LOOKUP_CONTEXT_ROOT";
 
  protected static final String CHECK_CONTEXT_CONTENTS = "CHECK_CONTEXT_CONTENTS";
  /**
   * Here the _ROOT variant is declared before its base key; order does not matter for these
   * compile-time constants.
   */
  protected static final String GET_LOOKUP_TYPE_ROOT = "GET_LOOKUP_TYPE_ROOT";
  protected static final String GET_LOOKUP_TYPE = "GET_LOOKUP_TYPE";
  
  protected static final String RENAME_BINDING = "RENAME_BINDING";
  
  // Version id constants
  protected static final String INSERT_VERSION = "INSERT_VERSION";
  protected static final String GET_VERSION = "GET_VERSION";
  protected static final String UPDATE_VERSION = "UPDATE_VERSION";
  
  // Types of bookmarks to retrieve base on relevant visibility
  protected static final String GET_BOOKMARKS_BY_VIS = "GET_BOOKMARKS_BY_VIS";
  protected static final String GET_APPLICATIONS_BY_VIS = "GET_APPLICATIONS_BY_VIS";
}
