/*
 * Combines several node factories behind a single factory interface. Each factory covers a range
 * of node type IDs. Factories are kept in a list sorted by low ID for range and name lookups, and
 * also in an array slot keyed by low ID divided by 100000 for direct creation by type. Every added
 * factory shares this object's ID generator.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class XQEUberNodeFactory extends XQENodeFactory
{
 /**
  * Kept in ascending order of low node ID, so the first entry gives the overall low bound and the
  * last entry gives the high bound.
  */
 private List<IXQENodeFactory> mFactoryList = new ArrayList<IXQENodeFactory>();
 private V5NodeFactory v5NodeFactory;
 private V5ExpNodeFactory v5ExpNodeFactory;
 /**
  * Slot index is the low ID divided by 100000, so with 20 slots the low IDs must fall between 0
  * and 1,999,999. A factory whose low ID maps to an occupied slot replaces the earlier one there.
  */
 XQENodeFactory[] factories = new XQENodeFactory[20];

 public XQEUberNodeFactory()
 {
  mIdGenerator = new XQEIDGenerator();
 }

 public void addNodeFactory(XQENodeFactory factory) {
  XQENodeFactory iFactory = null;
  int index = 0;
  // Order the factories by their low node ID
  for (int i = 0; i < mFactoryList.size(); i++) {
   iFactory = (XQENodeFactory)mFactoryList.get(i);
   if (factory.getLowNodeID() < iFactory.getLowNodeID())
    break;

   index++;
  }
  // Trace and environment are copied at add time. A later setTrace is not pushed to factories
  // already added, while setNodeIDGenerator is.
  factory.setTrace(mTrace);
  factory.setPlanningEnvironment(environment);
  factory.setNodeIDGenerator(mIdGenerator);
  mFactoryList.add(index, factory);
  factories[factory.getLowNodeID() / 100000] = factory;
 }

 public IXQEQueryNode componentCreateNode(int type)
 {
  // For example, type 300123 selects slot 3. A type whose slot holds no factory leaves factory
  // null, and the call throws NullPointerException.
  XQENodeFactory factory = factories[type / 100000];
  return factory.componentCreateNode(type);
 }

 public int getLowNodeID()
 {
  // -1 signals that no factory has been added.
  if (mFactoryList.isEmpty())
   return -1;

  XQENodeFactory factory = (XQENodeFactory)mFactoryList.get(0);
  return factory.getLowNodeID();
 }

 public int getHighNodeID()
 {
  if (mFactoryList.isEmpty())
   return -1;

  XQENodeFactory factory = (XQENodeFactory)mFactoryList.get(mFactoryList.size() - 1);
  return factory.getHighNodeID();
 }

 public void setNodeIDGenerator(XQEIDGenerator idGenerator)
 {
  super.setNodeIDGenerator(idGenerator);
  for (int i = 0; i < mFactoryList.size(); i++)
   ((XQENodeFactory)mFactoryList.get(i)).setNodeIDGenerator(idGenerator);
 }

 public XQEIDGenerator getNodeIDGenerator()
 {
  return mIdGenerator;
 }

 public void setTrace(XQETrace trace)
 {
  mTrace = trace;
  // Only the trace and this object's generator are linked. Factories added earlier keep the trace
  // they were given.
  trace.setNodeIDGenerator(mIdGenerator);
 }

 public String getNodeTypeName(int type)
 {
  XQENodeFactory factory = null;
  for (int i = 0; i < mFactoryList.size(); i++) {
   factory = (XQENodeFactory)mFactoryList.get(i);
   // Stops at the first factory whose inclusive range contains the type.
   if (type >= factory.getLowNodeID() && type <= factory.getHighNodeID()) {
    break;
   }
  }

  if (factory == null)
   return null;
  return factory.getNodeTypeName(type);
 }

 public V5QueryNode createV5Node(String name) {
  // Returns null until a V5 factory has been set.
  if (v5NodeFactory == null)
   return null;

  return v5NodeFactory.createV5Node(name);
 }

 public V5QueryNode createV5ExpNode(String name) {
  if (v5ExpNodeFactory == null)
   return null;

  return v5ExpNodeFactory.createV5ExpNode(name);
 }

 public void setV5NodeFactory(V5NodeFactory nodeFactory)
 {
  v5NodeFactory = nodeFactory;
 }

 public void setV5ExpNodeFactory(V5ExpNodeFactory nodeFactory)
 {
  v5ExpNodeFactory = nodeFactory;
 }

 public IXQEQueryNode createNodeByName(String name)
 {
  IXQEQueryNode xNode = null;
  XQENodeFactory factory = null;
  // Factories are tried in ascending low-ID order, and the first non-null node wins. null means no
  // factory knows the name.
  for (int i = 0; (xNode == null) && (i < mFactoryList.size()); i++) {
   factory = (XQENodeFactory)mFactoryList.get(i);
   xNode = factory.createNodeByName(name);
  }

  return xNode;
 }
}
