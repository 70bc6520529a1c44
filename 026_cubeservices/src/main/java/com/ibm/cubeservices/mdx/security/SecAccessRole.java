/*
 * Pairs a SecRole with a flag that says whether that role is allowed access. Both values can be
 * replaced later through the protected setters.
 */
package com.ibm.cubeservices.mdx.security;

// Internal access role class
public class SecAccessRole{
 private boolean allow;
 private SecRole accessRole;



 protected boolean accessAllowed(){
     return allow;
 }
 protected void setAllowed(boolean trueOrFalse){
     allow = trueOrFalse;
 }
 protected SecRole getRole(){
     return accessRole;
 }
 protected void setRole(SecRole role){
     accessRole = role;
 }

 /**
  * Being private, this constructor means callers must supply both the role and the flag.
  */
 private SecAccessRole(){
 }

 protected SecAccessRole(SecRole role,boolean trueOrFalse){
     accessRole = role;
     allow = trueOrFalse;
 }



}
