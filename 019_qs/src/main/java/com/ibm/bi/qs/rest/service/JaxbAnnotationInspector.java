/*
 * Extends Jackson's JAXB introspector so that the serialized property order also includes the
 * XmlType propOrder of each superclass. findSerializationPropertyOrder takes the class's own order
 * from the parent implementation, walks up the superclass chain to Object, and joins the arrays
 * with the topmost superclass first. JSONCodec installs it on its shared ObjectMapper.
 */
package com.ibm.bi.qs.rest.service;

import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlType;

public class JaxbAnnotationInspector extends JaxbAnnotationIntrospector {

    private static final long serialVersionUID = -3583495176279521316L;
    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * 
     * Constructor
     * 
     * @param typeFactory type factory
     */
    public JaxbAnnotationInspector(TypeFactory typeFactory) {
        super(typeFactory);
    }

    /**
     * override the same method in super type
     * 
     * @param ac Annotated Object
     * @return serialization order of this Annotated Object
     */
    @Override
    public String[] findSerializationPropertyOrder(AnnotatedClass ac) {

        ArrayList<String[]> allPropOrder = new ArrayList<String[]>();
        int sz = 0;

        // The class's own order, from the parent implementation; null or empty adds nothing.
        String propOder[] = super.findSerializationPropertyOrder(ac);
        if (propOder != null && propOder.length > 0) {
            allPropOrder.add(propOder);
            sz += propOder.length;
        }

        Annotated annotated = ac;

        // Check for XmlType class level annotation on each superclass
        AnnotatedElement annType = annotated.getAnnotated();
        if (annType != null) {
            Class<?> memberClass = (Class<?>) annType;
            Class<?> superclass = memberClass.getSuperclass();
            // Superclasses without XmlType or with an empty propOrder are skipped, and the walk
            // continues past them up to Object.
            while (superclass != null && superclass != Object.class) {
                XmlType type = superclass.getAnnotation(XmlType.class);
                if (type != null) {
                    propOder = type.propOrder();
                    if (propOder != null && propOder.length > 0) {
                        allPropOrder.add(propOder);
                        sz += propOder.length;
                    }
                }
                superclass = superclass.getSuperclass();
            }

            // With no order anywhere, an empty array is returned rather than null.
            if (sz == 0)
                return EMPTY_ARRAY;

            // combine together, topmost superclass first
            String rtArray[] = new String[sz];
            int st = 0;
            // Arrays were added subclass first, so reading backwards puts the topmost superclass
            // first; C(c1) extending B(b1,b2) gives [b1,b2,c1].
            for (int i = allPropOrder.size() - 1; i >= 0; i--) {
                String[] src = allPropOrder.get(i);
                System.arraycopy(src, 0, rtArray, st, src.length);
                st += src.length;
            }

            return rtArray;
        } else {
            // Reached only when the AnnotatedClass wraps no element.
            throw new IllegalStateException("Unsupported annotated member: " + annotated.getClass().getName());
        }
    }
}
