/*
 * Collects registration data for a Java function as nested hash tables, turns it into a
 * function-descriptor DOM tree and sends that tree as XML text to the data manager. setDataObject
 * fills the data; register then runs createJFDescriptor, which builds header attributes,
 * documentation, policy, classpath and function elements, and writeXMLToStream serializes the tree
 * through processNode. The DOM document made in the constructor is both the factory for every
 * element and the document that receives the descriptor root. refresh, update and delete do
 * nothing, and unregister passes ids straight to the data manager.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GeneralRuntimeException;
import com.drabenix.tlapi.boa.JavaFunction;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.XMLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class JavaFunctionProxy extends AbstractProxy implements JavaFunction {
    /**
     * Created empty in the constructor; every element the helpers build belongs to it, so they can
     * be appended into it without importing.
     */
    private final Document m_descriptor;
    private String         m_desc;
    /**
     * Null until first use; getData creates it, but createJFDescriptor and its helpers read m_data
     * directly, so setDataObject must run before register.
     */
    private Hashtable      m_data;

    public JavaFunctionProxy (String jfID, Server server) throws ParserConfigurationException {
        super(jfID);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        m_descriptor            = builder.newDocument();
        // The server supplies this proxy's data manager at construction, which register and
        // unregister then use.
        server.provideDataManager(this);
    }

    private Hashtable getData() {
        if (m_data == null)
            m_data = new Hashtable();
        return m_data;
    }

    // Replaces the java function registration data with the given map.
    // The data is a hash table of hash tables that is translated into
    // a function descriptor on registration.
    public void setDataObject(Map m) {
        // Clears before copying, so keys from an earlier call do not survive.
        this.getData().clear();
        this.getData().putAll(m);
    }

    protected void loadImpl() throws BusinessObjectException {
    }

    public String getDescription() throws BusinessObjectException {
        return this.m_desc;
    }

    public void setDescription(String newDescription) throws BusinessObjectException {
        this.m_desc = newDescription;
    }

    public void refresh() throws BusinessObjectException {
    }

    public void update() throws BusinessObjectException {
    }

    public void delete() throws BusinessObjectException {
    }

    public Document getDescriptor () {
        return this.m_descriptor;
    }

    public void register() throws BusinessObjectException {
        // The descriptor is written into a buffer that starts at 4096 bytes and grows as needed,
        // then decoded with the platform default charset, the same one the getBytes calls in
        // processNode encode with.
        Document descriptor = this.createJFDescriptor();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
        this.writeXMLToStream(descriptor, stream);
        String descriptorText = stream.toString();
        // m_id here is the id createJFDescriptor just read from the data, which replaces the id
        // given to the constructor.
        getDataManager().registerJavaFunction(this.m_id, descriptorText);
    }

    private Document createJFDescriptor () {
        String idValue = (String)m_data.get("jfReg.1_id");
        // The id key is required; with assertions disabled a missing id leaves m_id null.
        assert (idValue != null && idValue.length() != 0);
        this.m_id      = idValue;

        String descValue = (String)m_data.get("jfReg.1_desc");
        // A missing description becomes an empty string, and that becomes the proxy's description
        // too.
        String desc      = (descValue == null) ? "" : descValue;
        this.m_desc      = desc;

        Element function_descriptor = this.m_descriptor.createElement("function-descriptor");
        // set up the header attributes
        this.setFDAttributes(function_descriptor, m_data);
        // set up documentation tag
        function_descriptor.appendChild(this.getDocumentation(m_data));

        // generate policy elements for all policy id's and their
        // permission groups, and append them to the fd tag
        Node[] policies = this.getPolicies(m_data);
        if (policies != null && policies.length != 0) {
            int policy_cnt = policies.length;
            for (int i = 0 ; i < policy_cnt ; ++i) {
                function_descriptor.appendChild(policies[i]);
            }
        }
        // get all classpath references registered for the java function
        Node[] classpaths = this.getClassPaths(m_data);
        if (classpaths != null && classpaths.length != 0) {
            int classpath_cnt = classpaths.length;
            for (int i = 0 ; i < classpath_cnt ; ++i) {
                function_descriptor.appendChild(classpaths[i]);
            }
        }
        // get all functions registered with the javaFunctions key,
        // with their names, policies, arguments and return types
        Node[] functions = this.getJavaFunctions(m_data);
        if (functions != null && functions.length != 0) {
            int function_cnt = functions.length;
            for (int i = 0 ; i < function_cnt ; ++i) {
                function_descriptor.appendChild(functions[i]);
            }
        }
        // should return complete description of the jf
        this.m_descriptor.appendChild(function_descriptor);
        return this.m_descriptor;
    }

    /**
     * Walks four nested table levels under the "javaFunctions" key: outer keys, which do not
     * appear in the output, then package names, class names, and finally function keys whose
     * values are binding tables. Each binding yields one function element with package,
     * unqualified class, name, optional bound-name, documentation, policy references and a java
     * element holding return type, mode and arguments. Hashtable enumeration order is unspecified,
     * so function order in the descriptor is too. The "javaFunctions" key and each binding's
     * policy and argument lists must be present.
     */
    private Element[] getJavaFunctions (Hashtable jf) {
        ArrayList functionList = new java.util.ArrayList();

        Hashtable classpathKeys     = (Hashtable)jf.get("javaFunctions");
        Enumeration classpathEnum   = classpathKeys.keys();
        while (classpathEnum.hasMoreElements()) {
            String classpath        = (String)classpathEnum.nextElement();
            Hashtable packages      = (Hashtable)classpathKeys.get(classpath);
            Enumeration pkgEnum     = packages.keys();
            while (pkgEnum.hasMoreElements()) {
                String packageName   = (String)pkgEnum.nextElement();
                Hashtable classes    = (Hashtable)packages.get(packageName);
                Enumeration classEnum= classes.keys();
                while (classEnum.hasMoreElements()) {
                    String class_name= (String)classEnum.nextElement();
                    Hashtable functions = (Hashtable)classes.get(class_name);
                    Enumeration functEnum = functions.keys();
                    while (functEnum.hasMoreElements()) {
                        Element functElem = this.m_descriptor.createElement("function");
                        Object function   = functEnum.nextElement();
                        Hashtable bindings= (Hashtable)functions.get(function);
                        String function_name = (String)bindings.get("jfReg.2_name");
                        String bound_name = (String)bindings.get("jfReg.2_binding");
                        functElem.setAttribute("package", packageName);
                        functElem.setAttribute("class", this.stripPackaging(class_name));
                        functElem.setAttribute("name", function_name);
                        if (bound_name != null && bound_name.length() != 0) {
                            functElem.setAttribute("bound-name", bound_name);
                        }
                        // should be appended after the attributes
                        // of function element
                        functElem.appendChild(this.getDocumentation(m_data));
                        // get associated policies for that function
                        List policyRefs = (List)bindings.get("jfReg.2_policies");
                        // Each string in the binding's policy list becomes a policy element with
                        // that string as its href.
                        int ref_cnt = policyRefs.size();
                        for (int i = 0 ; i < ref_cnt ; ++i) {
                            Element policyRef = this.m_descriptor.createElement("policy");
                            policyRef.setAttribute("href", (String)policyRefs.get(i));
                            functElem.appendChild(policyRef);
                        }
                        Element javaElem = m_descriptor.createElement("java");
                        String returnType = (String)bindings.get("jfReg.2_return");
                        javaElem.setAttribute("return", returnType);
                        String returnMode = (String)bindings.get("jfReg.2_returnMode");
                        javaElem.setAttribute("mode", returnMode);
                        List arguments = (List)bindings.get("jfReg.2_args");
                        int arg_cnt = arguments.size();
                        for (int i = 0 ; i < arg_cnt ; ++i) {
                            Element argElem = m_descriptor.createElement("arg");
                            Hashtable argument = (Hashtable)arguments.get(i);
                            // Each argument table gives its type under the same key as the
                            // binding's argument list and its mode under the argMode key.
                            String arg_type = (String)argument.get("jfReg.2_args");
                            argElem.setAttribute("type", arg_type);
                            String arg_mode = (String)argument.get("jfReg.2_argMode");
                            argElem.setAttribute("mode", arg_mode);
                            javaElem.appendChild(argElem);
                        }
                        functElem.appendChild(javaElem);
                        functionList.add(functElem);
                    }
                }
            }
        }
        return (Element[])functionList.toArray(new Element[0]);
    }
    // uses the '.' char delimiter to strip packaging hierarchy and name
    // derive and set class attribute
    private String stripPackaging(String className) {
        // Keeps the text after the last dot, e.g. "a.b.Util" gives "Util"; a name without a dot
        // comes back unchanged.
        int dot = className.lastIndexOf('.');
        if (dot != -1)
            className = className.substring(dot + 1,
                                            className.length());
            return className;
    }

    /**
     * The id attribute is always set, empty when absent; author and targetNamespace are added only
     * when non-empty.
     */
    private Element setFDAttributes(Element header, Hashtable jf) {
        String idValue = (String)jf.get("jfReg.1_id");
        String id      = (idValue != null) ? idValue : "";
        header.setAttribute("id", id);
        String authorValue = (String)jf.get("jfReg.1_author");
        if (authorValue != null && authorValue.length() != 0) {
            String auth    = (authorValue != null) ? authorValue : "";
            header.setAttribute("author", auth);
        }

        String nsValue = (String)jf.get("jfReg.1_ns");
        if (nsValue != null && nsValue.length() != 0) {
            String ns      = (nsValue != null) ? nsValue : "";
            header.setAttribute("targetNamespace", ns);
        }

        return header;
    }

    /**
     * Builds a new documentation element on each call, since a DOM node can have only one parent;
     * getJavaFunctions therefore gives every function the same top-level description text.
     */
    private Element getDocumentation (Hashtable jf) {
        Element docNode = this.m_descriptor.createElement("documentation");
        String descValue = (String)jf.get("jfReg.1_desc");
        String desc      = (descValue != null) ? descValue : "";
        Text documentation = this.m_descriptor.createTextNode(desc);
        docNode.appendChild(documentation);
        return docNode;
    }

    /**
     * Each key of the policies table becomes a policy element with that id, and each non-null
     * group id in its list becomes a permiss child; null entries are skipped, and an empty list
     * gives a policy without children. The policies table must be present.
     */
    private Element[] getPolicies(Hashtable jf) {
        ArrayList policies = new java.util.ArrayList();
        Hashtable policyMap = (Hashtable)jf.get("jfReg.1_policies");
        Enumeration policyList = policyMap.keys();
        while (policyList.hasMoreElements()) {
            String policyElement = (String)policyList.nextElement();
            Element policy = this.m_descriptor.createElement("policy");
            policy.setAttribute("id", policyElement);
            List groupList = (List)policyMap.get(policyElement);
            for (int j = 0 ; j < groupList.size() ; ++j) {
                String groupID = (String)groupList.get(j);
                if (groupID != null) {
                    Element permiss = this.m_descriptor.createElement("permiss");
                    permiss.setAttribute("group", groupID);
                    policy.appendChild(permiss);
                }
            }
            policies.add(policy);
        }
        return (Element[])policies.toArray(new Element[0]);
    }

    private Element[] getClassPaths(Hashtable jf) {
        // Starts as an empty array so callers get no elements, never null, when there are no
        // classpath entries.
        Element[] classpaths = new Element[0];
        List classpathList = (List)jf.get("jfReg.2_classpath");
        // only if the classpath directive has values, populate appropriate parts of fd block
        // create classpath tag and add the url attributes for the jars
        if (classpathList != null && classpathList.size() != 0) {
            ArrayList cpList = new java.util.ArrayList();
            int cnt = classpathList.size();
            for (int i = 0 ; i < cnt ; ++i) {
                Element classpathElem = this.m_descriptor.createElement("classpath");
                classpathElem.setAttribute("url", (String)classpathList.get(i));
                cpList.add(classpathElem);
            }
            classpaths = (Element[])cpList.toArray(new Element[0]);
        }
        return classpaths;
    }

    public boolean writeXMLToStream(Document descriptor, OutputStream stream) {
        boolean isComplete = false;
        // The descriptor must already have a root element.
        Node root = descriptor.getDocumentElement();
        // write the tag names, their attributes and contents
        // recursively, starting at the root element
        root.normalize();
        try {
            // normalize has merged adjacent text nodes first, so each run of text is escaped and
            // written as one piece. The stream is flushed and closed here, so callers cannot write
            // more to it; an IOException is rethrown unchecked as GeneralRuntimeException with its
            // message.
            isComplete = this.processNode(root, stream);
            stream.flush();
            stream.close();
        } catch (IOException ioe) {
            throw new GeneralRuntimeException(ioe.getMessage());
        }
        return isComplete;
    }

    // Writes the given node and all of its descendants to the stream.
    public boolean processNode(Node node, OutputStream os) {
        boolean done = false;

        // Text nodes have no attribute map, so the null check gives them a count of zero.
        NamedNodeMap attribs  = (NamedNodeMap)node.getAttributes();
        int attribCount       = (attribs != null) ? attribs.getLength() : 0;
        boolean hasAttribs    = (attribCount > 0) ? true : false;

        NodeList children     = node.getChildNodes();
        int childCount        = (children != null) ? children.getLength() : 0;
        boolean hasChild      = (childCount > 0) ? true : false;

        try {
            // Text is escaped through XMLEncoder; no XML declaration, indentation or line breaks
            // are written, so the output is one line of markup starting at the root tag.
            if (node.getNodeType() == Node.TEXT_NODE)
                os.write(escapeXml(node.getNodeValue()).getBytes());
            else {
                // writes appropriate tag name, from this node
                os.write(("<" + node.getNodeName()).getBytes());
                if (hasAttribs) {
                    for (int j = 0 ; j < attribCount ; ++j) {
                        Node attrib = (Node)attribs.item(j);
                        // Attribute values are escaped too; String.valueOf turns a null value into
                        // the text "null" rather than failing.
                        os.write((" " + attrib.getNodeName() + "=\""
                                  + escapeXml(String.valueOf(attrib.getNodeValue())) + "\"").getBytes());
                    }
                }

                // An element without children closes itself, e.g. a classpath element is written
                // as <classpath url="..."/>.
                if (!hasChild)
                    os.write(("/>").getBytes());
                else {
                    os.write((">").getBytes());
                    if (hasChild) {
                        for (int j = 0 ; j < childCount ; ++j) {
                            processNode((Node)children.item(j), os);
                        }
                    }
                    // Children have been written recursively in document order before this closing
                    // tag.
                    os.write(("</" + node.getNodeName() + ">").getBytes());
                }
            }
            done = false;
        } catch (IOException ioe) {
            throw new GeneralRuntimeException(ioe.getMessage());
        }
        return done;
    }

    private static String escapeXml(String s) {
        // Escapes into a string buffer so the result can be encoded with the same getBytes
        // conversion as the surrounding markup.
        StringWriter escaped = new StringWriter();
        PrintWriter writer = new PrintWriter(escaped);
        XMLEncoder.encodeXMLValue(writer, new CharString(s));
        writer.flush();
        return escaped.toString();
    }

    public void unregister(String[] id) throws BusinessObjectException {
        // Ids are passed on as given, without building a descriptor, so unregister does not need
        // setDataObject first.
        getDataManager().unregisterJavaFunction(id);
    }
}
