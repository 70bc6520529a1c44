package com.ibm.bi.qs.common.services;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class builds URI Strings based on a service root. Most of the string heavy lifting
 * is performed in this class allowing for easier integration in other areas without a 
 * lot of String parsing and conditional logic.  
 */
public class UriBuilder {   
   
   private static final String DEF_SERVICE_ROOT = "/bi/v1/";
   private static final String PARAM_BEGIN = "('";
   private static final String PUSH = "(";
   private static final String POP = ")";
   private static final String PARAM_END = "')";
   private static final String SLASH = "/";
   private static final String COMMA = ",";
   private static final String AMPERSAND = "&";
   private static final String QUESTION_MARK = "?";
   private static final char EQUAL_SIGN = '=';
   private static final String SEMICOLON = ";";
   
   private final String mServiceRoot;
   private final StringBuilder mBuffer;
   /**
    * One deque per option name, created on first use with a single false; the head turns true once
    * "name=" is written, so later calls for that option add only values.
    */
   private final Map<String, Deque<Boolean>> mPipes;
   private Boolean mAddEntitySeparator = false;
   private Boolean mQueryOptions = false;
   /**
    * Never changed in this class, so options are always separated at the top level unless a
    * subclass changes it.
    */
   private int mNestedOptions = 0;
   private Boolean mAddSeparator = false;
   
   protected UriBuilder() {
      this(DEF_SERVICE_ROOT);
   }
   
   /**
    * Create a new builder using the provided service root
    * @param serviceRoot root path the uri starts with
    */
   protected UriBuilder(String serviceRoot) {
      this.mServiceRoot = serviceRoot;
      this.mBuffer = new StringBuilder(this.mServiceRoot);
      this.mPipes = new HashMap<String, Deque<Boolean>>();
      initPipes();
   }
   
   /**
    * Initialize the builder pipe for the builder. The pipe is used to determine 
    * the separators to use in the builder
    */
   private void initPipes() {
      // Iterates an empty map when called from the constructor, so this loop has no effect there.
      this.mPipes.forEach((k, v) -> {
         v.clear();
         v.push(false);
      });
   }
   
   /**
    * Append the entity name and adds a resource separator
    * @param entity - Entity name to append
    * @return The uri builder
    */
   public UriBuilder entity(String entity) {
      appendEntitySeparator();
      this.mBuffer.append(entity);
      return this;
   }
   
   /**
    * Append an entity declaration with a String entity id
    * @param entity Entity to be represented in the id
    * @param id id of the entity to identify.
    * @return The uri builder
    */
   public UriBuilder entityId(String entity, String id) {
      appendEntitySeparator();
      // The id is XML-unescaped but not URL-encoded, so for example "a&amp;b" is written as a&b
      // inside the quotes.
      String decodedId = StringEscapeUtils.unescapeXml(id);
      // Example: entityId("users", "x") appends users('x'), preceded by a slash unless it is the
      // first entity.
      this.mBuffer.append(entity).append(PARAM_BEGIN).append(decodedId).append(PARAM_END);
      return this;
   }
   
   /**
    * Append an entity declaration with a long entity id
    * @param entity Entity to be represented in the id
    * @param id id of the entity to identify.
    * @return The uri builder
    */
   public UriBuilder entityId(String entity, long id) {
      appendEntitySeparator();
      // Numeric ids are written without quotes, e.g. items(42).
      this.mBuffer.append(entity).append(PUSH).append(id).append(POP);
      return this;
   }
   
   /**
    * Append a query option and its values
    * @param option option token
    * @param properties option values to append
    * @return The uri builder
    */
   public UriBuilder option(String option, String... properties) {
      Deque<Boolean> pipe = getPipe(option);
      // The separator is chosen before the head flag is updated, so a repeated option gets a comma
      // and a new option gets an ampersand.
      appendQueryOption(pipe.peekFirst());
      if(!pipe.peekFirst()) {
         this.mBuffer.append(option).append(EQUAL_SIGN);
         pipe.removeFirst();
         pipe.addFirst(true);
      }
      // With no properties this appends nothing, leaving for example "?top=" ending in the equals
      // sign.
      this.mBuffer.append(String.join(COMMA, properties));
      return this;
  }
   
   /**
    * Reset the builder to clear the internal buffer and start a new uri.
    * @return the uri builder
    */
   public UriBuilder reset() {
      this.mQueryOptions = false;
      this.mAddEntitySeparator = false;
      this.mNestedOptions = 0;
      this.mAddSeparator = false;
      // Clearing the map rather than resetting each deque lets getPipe recreate them, so every
      // option starts over as unseen.
      this.mPipes.clear();
      this.mBuffer.setLength(0);
      this.mBuffer.append(this.mServiceRoot);
      return this;
   }
   
   @Override
   public String toString() {
      return this.mBuffer.toString();
   }
   
   /**
    * Append an entity separator to the builder if one is needed.
    * @return Uri Builder
    */
   private UriBuilder appendEntitySeparator() {
      // The first entity goes straight after the service root, which already ends in a slash;
      // later ones need a slash before them.
      if(this.mAddEntitySeparator) {
         this.mBuffer.append(SLASH);
      } else {
         this.mAddEntitySeparator = true;
      }
      return this;
   }
   
   /**
    * Append the separator that precedes a query option: the query start marker for the
    * first option, otherwise a value or option separator.
    * @param pipe true if the option was already started and only values are appended
    * @return Uri Builder
    */
   private UriBuilder appendQueryOption(boolean pipe) {
      // Example: option("a","1"), option("a","2"), option("b","3") builds ?a=1,2&b=3.
      if(this.mQueryOptions) {
         if(this.mNestedOptions > 0) {
            if(this.mAddSeparator) {
               if(pipe) {
                  this.mBuffer.append(COMMA);
               } else {
                  this.mBuffer.append(SEMICOLON);
               }
            } else {
               // Inside a nested block the first option gets no separator; only later ones get a
               // comma or semicolon.
               this.mAddSeparator = true;
            }
         } else {
            if(pipe) {
               this.mBuffer.append(COMMA);
            } else {
               this.mBuffer.append(AMPERSAND);
            }
         }
         return this;
      } else {
         this.mQueryOptions = true;
         this.mBuffer.append(QUESTION_MARK);
         return this;
      }
   }
   
   /**
    * Fetch the pipe deque to push or pull boolean values that describe the particular
    * query option format.
    * @param option - name token for the query option
    * @return the pipe deque of the option
    */
   private Deque<Boolean> getPipe(String option) {
      Deque<Boolean> pipe = this.mPipes.get(option);
      if(null == pipe) {
         pipe = new ArrayDeque<Boolean>();
         pipe.add(false);
         this.mPipes.put(option, pipe);
      }
      return pipe;
   }
}
