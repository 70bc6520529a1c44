/*
 * Holds an ordered list of SecAccessRole entries and hands each call to an ArrayList, so indexes,
 * nulls and duplicates follow ArrayList rules. Callers build the list through one of the
 * constructors, then edit it with add, remove, set and addAll. They read it back by index, through
 * toArray, or through the getter, which returns the backing list itself. Every member is
 * protected, so only this package and subclasses can change the list.
 */
package com.ibm.cubeservices.mdx.security;

import java.util.ArrayList;
import java.util.Collection;

// Internal access role list class
public class SecAccessRoleList {
 private ArrayList<SecAccessRole> secAccRoleList;


 protected ArrayList<SecAccessRole> getSecAccessRoleList(){
   return this.secAccRoleList;
 }


 /**
  * Keeps the given list itself, not a copy, so later changes made through either reference show up
  * in both.
  */
 protected void setSecAccessRoleList(ArrayList<SecAccessRole> roleList){
   this.secAccRoleList = roleList;
 }


 protected SecAccessRoleList() {
   this.secAccRoleList = new ArrayList<>();
 }

  protected SecAccessRoleList(int capacity) {
   this.secAccRoleList = new ArrayList<>(capacity);
 }


 /**
  * Copies the elements into a new list, so later changes to the source collection do not affect
  * this one.
  */
 protected SecAccessRoleList(Collection<SecAccessRole> secAccRoles) {
   this.secAccRoleList = new ArrayList<>(secAccRoles);
 }


 protected boolean add(SecAccessRole accessRole) {
  return secAccRoleList.add(accessRole);
 }


 /**
  * Valid indexes run from 0 to size(); inserting at size() appends to the end.
  */
 protected void add(int idx, SecAccessRole accessRole) throws IndexOutOfBoundsException{
  secAccRoleList.add(idx, accessRole);
 }


 protected SecAccessRole remove(int idx) throws IndexOutOfBoundsException{
  return secAccRoleList.remove(idx);
 }


 /**
  * Removes only the first matching entry. SecAccessRole does not override equals, so an entry
  * matches only if it is the same object.
  */
 protected boolean remove(SecAccessRole accessRole) {
  return secAccRoleList.remove(accessRole);
 }


 protected void clear() {
  secAccRoleList.clear();
 }


 protected boolean addAll(Collection<SecAccessRole> secAccRoles) throws NullPointerException{
  return secAccRoleList.addAll(secAccRoles);
 }


 protected boolean addAll(int idx, Collection<SecAccessRole> secAccRoles) throws IndexOutOfBoundsException,NullPointerException{
  return secAccRoleList.addAll(idx, secAccRoles);
 }


 protected void trimToSize() {
  secAccRoleList.trimToSize();
 }


 protected void ensureCapacity(int minCapacity) {
  secAccRoleList.ensureCapacity(minCapacity);
 }


 protected int size() {
  return secAccRoleList.size();
 }


 protected boolean isEmpty() {
  return secAccRoleList.isEmpty();
 }


 /**
  * Matches by object identity, for the same reason as remove; indexOf and lastIndexOf do the same.
  */
 protected boolean contains(SecAccessRole accessRole) {
  return secAccRoleList.contains(accessRole);

 }


 protected int indexOf(SecAccessRole accessRole) {
  return secAccRoleList.indexOf(accessRole);
 }


 protected int lastIndexOf(SecAccessRole accessRole) {
  return secAccRoleList.lastIndexOf(accessRole);
 }


 @Override
 protected SecAccessRoleList clone() {
  // The new list is separate from this one, but both refer to the same SecAccessRole objects.
  return new SecAccessRoleList(this.secAccRoleList);
 }


 protected SecAccessRole[] toArray() {
  // The array is sized to the current count and filled in list order; an empty list gives a
  // zero-length array.
  SecAccessRole[] accessRoles = new SecAccessRole[this.secAccRoleList.size()];
  for(int i=0; i < this.secAccRoleList.size(); i++)
   accessRoles[i] = this.secAccRoleList.get(i);
  return accessRoles;
 }


 protected SecAccessRole get(int idx) throws IndexOutOfBoundsException {
  return this.secAccRoleList.get(idx);
 }


 protected SecAccessRole set(int idx, SecAccessRole accessRole) throws IndexOutOfBoundsException {
  return this.secAccRoleList.set(idx, accessRole);
 }


}
