package com.drabenix.tlapi.boa.dataobjects;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Introspector;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.XMLClassDescriptor;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor for a data object that Castor's introspection binds almost, but not
 * quite: it starts from the introspected descriptor of the class and then
 * <ul>
 * <li>binds the property named by <code>textField</code> (if any) to the element's text,</li>
 * <li>binds properties of an enumerated type (a class with a static <code>valueOf(String)</code>,
 * which introspection skips) through their string form,</li>
 * <li>lets a name with capitals also match in lower case (<code>is-sQL</code> also matches
 * <code>is-sql</code>), and lets the given aliases match too.</li>
 * </ul>
 * Castor finds a class's descriptor by appending "Descriptor" to the class name, so each such data
 * object has a one-line subclass of this class next to it.
 */
public class DataObjectDescriptor extends XMLClassDescriptorImpl {

    /** Copies of fields for elements in a namespace, by namespace, field name and node type. */
    private final Map m_namespaced = new HashMap();

    /**
     * @param javaClass the data object's class
     * @param textField the property bound to the element's text, or null
     * @param aliases pairs of property name and another XML name it matches, or null
     */
    public DataObjectDescriptor(Class javaClass, String textField, String[] aliases) {
        final XMLClassDescriptor introspected;
        try {
            introspected = new Introspector().generateClassDescriptor(javaClass);
        } catch (MarshalException e) {
            throw new IllegalStateException(e.toString());
        }
        setJavaClass(javaClass);
        setXMLName(introspected.getXMLName());
        setIntrospected(true);
        final FieldDescriptor[] fields = introspected.getFields();
        for (int i = 0; i < fields.length; i++) {
            add((XMLFieldDescriptorImpl) fields[i], textField, aliases);
        }
        final Method[] methods = javaClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            final Method getter = methods[i];
            final Class type = getter.getReturnType();
            if (getter.getName().startsWith("get") && getter.getParameterTypes().length == 0 && isEnumerated(type)) {
                final String property = getter.getName().substring(3);
                final Method setter;
                final Method valueOf;
                try {
                    setter = javaClass.getMethod("set" + property, new Class[] {type});
                    valueOf = type.getMethod("valueOf", new Class[] {String.class});
                } catch (NoSuchMethodException e) {
                    continue;
                }
                final String name = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                final XMLFieldDescriptorImpl field =
                    new XMLFieldDescriptorImpl(String.class, name, toXMLName(name), NodeType.Element);
                field.setImmutable(true);
                field.setHandler(new XMLFieldHandler() {
                    public Object getValue(Object object) {
                        try {
                            final Object value = getter.invoke(object, (Object[]) null);
                            return value == null ? null : value.toString();
                        } catch (Exception e) {
                            throw new IllegalStateException(e.toString());
                        }
                    }

                    public void setValue(Object object, Object value) {
                        try {
                            setter.invoke(object, new Object[] {
                                value == null ? null : valueOf.invoke(null, new Object[] {value.toString().trim()})});
                        } catch (Exception e) {
                            throw new IllegalStateException(e.toString());
                        }
                    }

                    public Object newInstance(Object parent) {
                        return null;
                    }
                });
                add(field, textField, aliases);
            }
        }
    }

    /**
     * Elements match by local name in any namespace (the server writes its data objects in its
     * own namespace; the templates use none). Castor refuses a field of no namespace for an
     * element in one, so such a match is handed out as a copy of the field in that namespace.
     */
    public XMLFieldDescriptor getFieldDescriptor(String name, String namespace, NodeType nodeType) {
        XMLFieldDescriptor field = super.getFieldDescriptor(name, namespace, nodeType);
        if (field == null && namespace != null) {
            field = super.getFieldDescriptor(name, null, nodeType);
        }
        if (field == null || namespace == null || namespace.length() == 0 || namespace.equals(field.getNameSpaceURI())) {
            return field;
        }
        final String key = namespace + ' ' + field.getFieldName() + ' ' + nodeType;
        synchronized (m_namespaced) {
            XMLFieldDescriptorImpl copy = (XMLFieldDescriptorImpl) m_namespaced.get(key);
            if (copy == null) {
                try {
                    copy = new XMLFieldDescriptorImpl(field);
                } catch (MappingException e) {
                    throw new IllegalStateException(e.toString());
                }
                copy.setNameSpaceURI(namespace);
                copy.setContainingClassDescriptor(this);
                m_namespaced.put(key, copy);
            }
            return copy;
        }
    }

    private void add(XMLFieldDescriptorImpl field, String textField, String[] aliases) {
        if (field.getFieldName().equals(textField)) {
            field.setNodeType(NodeType.Text);
        }
        final String xmlName = field.getXMLName();
        String matches = xmlName;
        if (!xmlName.equals(xmlName.toLowerCase())) {
            matches = matches + " " + xmlName.toLowerCase();
        }
        for (int i = 0; aliases != null && i + 1 < aliases.length; i += 2) {
            if (aliases[i].equals(field.getFieldName())) {
                matches = matches + " " + aliases[i + 1];
            }
        }
        if (!matches.equals(xmlName)) {
            field.setMatches(matches);
        }
        field.setContainingClassDescriptor(this);
        addFieldDescriptor(field);
    }

    /** A class outside java.* with a static valueOf(String) returning it. */
    private static boolean isEnumerated(Class type) {
        if (type.isPrimitive() || type.getName().startsWith("java.")) {
            return false;
        }
        try {
            final Method valueOf = type.getMethod("valueOf", new Class[] {String.class});
            return Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
