package com.norbevia.xqe.trace;

import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Iterator;
import java.util.Stack;

public final class XQETrace extends XMLWriter { 
   
   private Stack<XQETraceObject> mTraceStack;
   private boolean mPushOntoStack;
   
   //////////////////////////////////////////////////////////////////////////////
   /// The trace levels                                                        //
   /////////////////////////////////////////////////////////////////////////////
   
   protected int mTraceLevel = 0; 
   
   /**
    * Add a trace level
    */
   public void addTraceLevel (int aLevel) {
      mTraceLevel |= aLevel;
   }
   
   /**
    * Remove a trace level
    */
   public void removeTraceLevel (int aLevel) {
      // Clears only the given bits and leaves other enabled levels intact. Removing a bit that is
      // not set has no effect.
      mTraceLevel &= ~aLevel;
   }
   
   /**
    * Get the trace level
    */
   public int getTraceLevel () {
      return mTraceLevel;
   }
   
   /**
    * Reset all the trace levels
    */
   public void resetTraceLevels () {
      mTraceLevel = 0;
   }
   
   /**
    * Set all the trace levels 
    */
   public void setTraceLevelAll () {
      // -1 has every bit set, so every nonzero level passes isEnable and the level checks.
      mTraceLevel = -1;
   }
   
   /**
    * Is any of the given trace levels enabled?
    */
   public boolean isEnable (int aLevel) {
      // True when at least one of the given bits is enabled. A level of 0 always gives false here,
      // even though the tracing methods treat level 0 as always enabled.
      return ((mTraceLevel & aLevel) != 0);
   }
   
   /////////////////////////////////////////////////////////////////////////////
   /// If these functions are called with a level of 0 then it is ok to trace //
   /////////////////////////////////////////////////////////////////////////////

   /**
    * Begin a XML element 
    */
   public void beginElement (int aLevel, String aName) {
      beginElement(aLevel, aName, -1);
   }
   
   /**
    * Begin a XML element 
    */
   public void beginElement (int aLevel, String aName, int aNodeId) {
      // Level 0 always passes. Otherwise the call passes when any bit of aLevel is enabled, not
      // all of them. For example, with levels 0b0101 enabled, aLevel 0b0110 passes because bit
      // 0b0100 matches.
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         // While deferring, the level check has already been applied. Only statements that pass
         // are queued, and they replay later without a level.
         if (deferringTraceStatements()) {
            push(new XQETraceBeginElement(this, aName, aNodeId));
         } else {         
            super.beginElement(aName, aNodeId); 
         }
      }
   }
   
   /**
    * Begin a XML element 
    */
   public void beginElement (int aLevel, String aName, Integer aNodeId) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceBeginElement(this, aName, aNodeId));
         } else {         
            super.beginElement(aName, aNodeId); 
         }
      }
   }
   
   /** 
    * End an XML element 
    */
   public void endElement (int aLevel) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceEndElement(this));
         } else {         
            super.endElement(); 
         }
      }
   }

   /**
    * Write character data to the trace
    *
    * @param aData The data to write
    */
   public void data (int aLevel, String aData) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceCData(this, aData));
         } else {         
            super.data(aData); 
         }
      }
      
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property (int aLevel, String aName, boolean aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceProperty(this, aName, String.valueOf(aValue)));
         } else {         
            super.property(aName, aValue); 
         }
      }
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property (int aLevel, String aName, String aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceProperty(this, aName, aValue));
         } else {         
            super.property(aName, aValue); 
         }
      }
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property (int aLevel, String aName, int aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceProperty(this, aName, String.valueOf(aValue)));
         } else {         
            super.property(aName, String.valueOf(aValue)); 
         }
      }
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property (int aLevel, String aName, float aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceProperty(this, aName, String.valueOf(aValue)));
         } else {         
            super.property(aName, String.valueOf(aValue)); 
         }
      }
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property (int aLevel, String aName, double aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceProperty(this, aName, String.valueOf(aValue)));
         } else {         
            super.property(aName, String.valueOf(aValue)); 
         }
      }
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, String aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, aValue));
         } else {         
            super.attribute(aName, aValue); 
         }
      }
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, int aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }
   }


   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, long aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }
   }
   
   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, float aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }
   }
   

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, double aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, boolean aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute (int aLevel, String aName, Object aValue) {
      if (aLevel == 0 || (aLevel & mTraceLevel) != 0) {
         if (deferringTraceStatements()) {
            push(new XQETraceAttribute(this, aName, String.valueOf(aValue)));
         } else {         
            super.attribute(aName, String.valueOf(aValue)); 
         }
      }

   }
   
   /////////////////////////////////////////////////////////////////////////////////
   /// Overloads without a level; these always trace (level 0)                    //
   /////////////////////////////////////////////////////////////////////////////////
   
   /**
    * Begin a XML element 
    */
   public void beginElement(String aName, Integer aNodeId) {
      // Unboxes straight away, so a null aNodeId throws NullPointerException. The level-taking
      // Integer overload, by contrast, passes the Integer through.
      beginElement(0, aName, aNodeId.intValue());
   }
   
   /** 
    * Begin a XML element 
    */
   public void beginElement(String aName, int aNodeId) {
      beginElement(0, aName, aNodeId);
   }
   
   /**
    * Begin a XML element 
    */
   public void beginElement (String aName) {
      // -1 is passed as the node id, the same value beginElement(int, String) uses when no id is
      // given.
      beginElement(0, aName, -1);
   }

   /** 
    * End an XML element 
    */
   public void endElement() {
      endElement(0);
   }


   /**
    * Write character data to the trace
    *
    * @param aData The data to write
    */
   public void data(String aData) {
      data(0, aData);
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property(String aName, String aValue) {
      property (0, aName, aValue);
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property(String aName, int aValue) {
      property (0, aName, aValue);
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property(String aName, float aValue) {
      property (0, aName, aValue);
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property(String aName, double aValue) {
       property (0, aName, aValue);
   }

   /**
    * Write a property name/value pair
    *
    *
    * @param aName name of the property
    * @param aValue value of the property
    */
   public void property(String aName, boolean aValue) {
      property (0, aName, aValue);
   }
   
   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, String aValue) {
      attribute(0, aName, aValue);
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, int aValue) {
      attribute(0, aName, aValue);
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, long aValue) {
      attribute(0, aName, aValue);
   }
   

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, float aValue) {
      attribute(0, aName, aValue);
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, double aValue) {
      attribute(0, aName, aValue);
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, boolean aValue) {
      attribute(0, aName, aValue);
   }

   /**
    * Write an attribute name/value pair into the current element.
    */
   public void attribute(String aName, Object aValue) {
      attribute(0, aName, aValue);
   }
   
   /**
    * Starts deferred tracing: all trace statements are pushed onto a stack
    * until either traceDeferredStatements() or deleteDeferredTraceStatements()
    * is called.
    **/
   public void deferTracing() {      
      mPushOntoStack = true;
      if (mTraceStack == null)
         mTraceStack = new Stack<XQETraceObject> ();
      mTraceStack.push(new XQETraceFramePointer ());
   }
   
   /**
    * Deferral is never switched off by a nested frame being kept, only by traceDeferredStatements
    * or by deleting the last frame.
    */
   private boolean deferringTraceStatements () {
      return mPushOntoStack;
   }
   
   /**
    * Must only be reached while deferring, because mTraceStack stays null until deferTracing has
    * run.
    */
   private void push(XQETraceObject obj) {
      mTraceStack.add(obj);  
   }
   
   /**
    * Replays every deferred statement in push order, across all frames, then empties the stack.
    * Tracing is switched back to direct output first, so the replayed calls write through instead
    * of being pushed again. Does nothing when there is no stack or it is empty, which also leaves
    * deferral switched on.
    */
   public void traceDeferredStatements () {      
      if (mTraceStack == null || mTraceStack.size () == 0)
         return;
      mPushOntoStack = false;
      // Stack extends Vector, so the iterator runs from the oldest entry to the newest. That is
      // the order the statements were issued, not LIFO.
      Iterator<XQETraceObject> it = mTraceStack.iterator();      
      while(it.hasNext()) {
         XQETraceObject obj = it.next();         
         obj.writeToTrace();
      }
      mTraceStack.clear();
   }
   
   /**
    * Discards only the innermost frame: it pops entries back to and including the most recent
    * frame marker. Outer frames keep their statements. Deferral stops only once no frames remain.
    */
   public void deleteDeferredTraceStatements () {
      if (mTraceStack == null || mTraceStack.size () == 0)
         return;      
      // The loop relies on a frame marker lying beneath every pushed statement. With no marker
      // left, pop on the empty stack throws EmptyStackException.
      do {
         XQETraceObject obj = mTraceStack.pop();
         if (obj.isStackFramePointer())
            break;
      }
      while(true);
      if (mTraceStack.size() == 0) 
         mPushOntoStack = false;
   }
   
   /**
    * A recorded trace call. Replaying it calls the level-less overloads on the parent, which trace
    * at level 0. By then deferral is off, so those calls write directly.
    */
   private abstract class XQETraceObject {
      protected XQETraceObject (XQETrace parent) {
         mParent = parent;
      }
      
      private XQETrace mParent;
      protected XQETrace getParentTraceObject () {
         return mParent;
      }
      
      private String mName;
      protected void setName (String name) {
         mName = name;
      }
      
      protected String getName () {
         return mName;
      }
      
      private String mValue;
      protected void setValue (String value) {
         mValue = value;
      }
      
      protected String getValue () {
         return mValue;
      }
      
      protected abstract void writeToTrace();      
      protected boolean isStackFramePointer() { return false; }
   }
   
   private class XQETraceBeginElement extends XQETraceObject {      
      private int mNodeId;
      XQETraceBeginElement(XQETrace parent, String name, int id) {
         super(parent);
         setName(name);
         mNodeId = id;
      }
      /**
       * The int-taking overload unboxes the Integer when an entry is built from an Integer node
       * id, so a null id fails at push time.
       */
      protected void writeToTrace() {
         getParentTraceObject().beginElement(getName(), mNodeId);
      } 
   }
      
   private class XQETraceEndElement extends XQETraceObject {      
      XQETraceEndElement(XQETrace parent) {
         super(parent);
      }
      protected void writeToTrace() {
         getParentTraceObject().endElement();
      } 
   }
   
   private class XQETraceProperty extends XQETraceObject {      
      XQETraceProperty(XQETrace parent, String name, String value) {
         super(parent);
         setName(name);
         setValue(value);
      }
      
      protected void writeToTrace() {
         getParentTraceObject().property(getName(), getValue());
      }    
   }
   
   private class XQETraceAttribute extends XQETraceObject {
      XQETraceAttribute(XQETrace parent, String name, String value) {
         super(parent);
         setName(name);
         setValue(value);
      }
      protected void writeToTrace() {
         getParentTraceObject().attribute(getName(), getValue());
      }
   }
      
   private class XQETraceCData extends XQETraceObject {      
      XQETraceCData(XQETrace parent, String data) {
         super(parent);
         setValue(data);
      }     
      protected void writeToTrace() {
         getParentTraceObject().data(getValue());
      } 
   }
   
   /**
    * Marks where a deferTracing call began. It has no parent and writes nothing when replayed.
    */
   private class XQETraceFramePointer extends XQETraceObject{
      protected XQETraceFramePointer() {
         super(null);
      }
      protected void writeToTrace() {
         // Frame markers produce no output
      }
      protected boolean isStackFramePointer() { 
         return true; 
      }
   }
}
