package com.ibm.bi.qs.common.services;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Class providing functionalities related to user profile attributes such as user
 * capabilities.
 *
 */
public class UserProfileService {
   
   /** HTTP request */
   private final HttpServletRequest mRequest;
   
   /**
    * Create a new UserProfileService for the current request.
    */
   public UserProfileService(HttpServletRequest request) {
      this.mRequest = request;
   }
   
   /**
    * Get the user capabilities name token.
    * @return JsonArray of user capabilities.
    */
   public JsonArray getUserCapabilities() {
      UriBuilder uriBuilder = new UriBuilder();
      // Produces /bi/v1/users/~/capabilities from the default root.
      uriBuilder.entity("users").entity("~").entity("capabilities");
      JsonObject juserCapabilities = executeGetRequest(uriBuilder.toString());
      // A null response gives an empty array; a response without the key still returns null from
      // the cast.
      if (juserCapabilities == null) {
         return new JsonArray(); 
      }
      return (JsonArray) juserCapabilities.get("userCapabilities");
   }
      
   /**
    * Invokes the REST Get request.
    * @param uri The URI of the resource.
    * @return JSON object returned by the call.
    */
   private JsonObject executeGetRequest(String uri) {
      JsonObject result = null;
      RESTClient client = null;
      try {
         client = RESTClientFactory.getInstance().getClient(this.mRequest);
         result = client.getResource(uri, "application/json");
      } catch (Exception e) {
         // Every failure from getting the client or the resource is rethrown as a
         // QueryServiceException.
         throw QueryServiceException.wrap(e);
      } finally {
         // Close errors are only logged, so a failed close never hides a result or the earlier
         // exception.
         if(client != null){
            try {
               client.close();
               client = null;
            } catch (IOException e) {
               QueryServiceLogger.error(e, "IO Error getting user capabilities in the data set service.");
            } finally {
               client = null;
            }
         }
      }
      return result;
   }
}
