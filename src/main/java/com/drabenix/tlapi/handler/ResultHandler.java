package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

/**
 * The result handler.
 */
public interface ResultHandler {
    
    /**
     * Stores the name table for this event stream.
     * 
     * @param nameTable The name table container.
     */
    public void setNameTable(NameTable nameTable) ;    

    /**
     * Stores a document URI.
     *
     * @param nodeId The node identifier.
     * @param documentURI The document URI.
     *
     * @throws Exception If the handler wants to report an error.
     */

    public void storeDocument(long nodeId, ByteArrayReference documentURI) 
            throws Exception;

    /**
     * Stores a namespace.
     *
     * @param nodeId The node identifier.
     * @param prefix The namespace prefix.
     * @param namespaceURI The namespace URI bytes.
     * @param attrIndex The attribute index.
     * @param docTypeIndex The attribute markup.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */

    public void storeNamespace(long nodeId, ByteArrayReference prefix, 
            ByteArrayReference namespaceURI, int attrIndex, AttributeMarkup docTypeIndex,
            boolean hasNext) throws Exception;

    /**
     * Stores an attribute.
     *
     * @param nodeId The node identifier.
     * @param prefix Optional namespace prefix of the attribute.
     * @param nameId Name identifier of the attribute.
     * @param value The value of the attribute.
     * @param attrIndex The attribute index.
     * @param typeInfo Optional type info.
     * @param annotation Optional attribute markup.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */

    public void storeAttribute(long nodeId, ByteArrayReference prefix, 
            int nameId, ByteArrayReference value, int attrIndex, 
            TypeAnnotation typeInfo, AttributeMarkup annotation, boolean hasNext) throws Exception;

    /**
     * Stores binary data.
     *
     * @param nodeId The node identifier.
     * @param contentType The content type.
     * @param data The binary data.
     * @param length The length of the data.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */

    public void storeBinary(long nodeId, ByteArrayReference contentType, 
            ByteArrayReference data, int length, 
            boolean hasNext) throws Exception;

    /**
     * Stores character data.
     *
     * @param nodeId The node identifier.
     * @param data The data.
     * @param length The length of the data.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeCData(long nodeId, ByteArrayReference data, int length, boolean hasNext)
            throws Exception ;

    /**
     * Stores a comment.
     *
     * @param nodeId The node identifier.
     * @param data The comment data.
     * @param length The length of the comment data.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeComment(long nodeId, ByteArrayReference data, int length, boolean hasNext) 
            throws Exception ;

    /**
     * Stores an element.
     *
     * @param nodeId       The node identifier.
     * @param prefix       The prefix of the element, if any.
     * @param nameId       The name identifier of the element.
     * @param depth        The document depth of this element.
     * @param annotation   The optional type annotation for this element.
     * @param hasNext      The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeElement(long nodeId, ByteArrayReference prefix, int nameId, 
            int depth, ElementAnnotation annotation, boolean hasNext) throws Exception ;

    /**
     * Stores a processing instruction.
     *
     * @param nodeId The node identifier.
     * @param target  The PI target name.
     * @param data    The PI data.
     * @param depth   The document depth of this PI.
     * @param whiteSpace The white space following the PI target name.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storePI(long nodeId, ByteArrayReference target, ByteArrayReference data, 
            int depth, ByteArrayReference whiteSpace, boolean hasNext) throws Exception ;

    /**
     * Stores character data.
     *
     * @param nodeId The node identifier.
     * @param data The text data.
     * @param length The length of the text data.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeText(long nodeId, ByteArrayReference data, int length, boolean hasNext) 
            throws Exception;

    /**
     * Stores ignorable whitespace.
     *
     * @param nodeId The node identifier.
     * @param data The whitespace data.
     * @param depth The depth of the node.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeWhiteSpace(long nodeId, ByteArrayReference data, int depth, boolean hasNext) 
            throws Exception ;

    /**
     * Stores an XMLDeclaration.
     *
     * @param nodeId The node identifier.
     * @param version The version.
     * @param encoding The optional encoding.
     * @param standalone The optional standalone.
     * @param original The original XML declaration.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeXMLDeclaration(
            long nodeId, 
            ByteArrayReference version,
            ByteArrayReference encoding,
            ByteArrayReference standalone,
            ByteArrayReference original) throws Exception ;

    /**
     * Stores an doctype declaration.
     *
     * @param nodeId The node identifier.
     * @param name The name.
     * @param externalId The external identifier.
     * @param declarations The external declarations.
     * @param docTypeIndex The doctype markup.
     * @param hasNext The continuation flag.
     *
     * @throws Exception If the handler wants to report an error.
     */
    public void storeDocTypeDeclaration(
            long nodeId,
            ByteArrayReference name,
            ByteArrayReference externalId,
            ByteArrayReference declarations,
            DocTypeMarkup docTypeIndex,
            boolean hasNext) throws Exception;

    /**
     * Stores a typed value.
     *
     * @param nodeId The node identifier.
     * @param typeId The type identifier.
     * @param value The string value.
     * @param hasNext The continuation flag.
     * 
     * @throws Exception If the handler wants to report an error.
     */
    public void storeTypedValue(long nodeId, int typeId, ByteArrayReference value, boolean hasNext) 
        throws Exception;

    /**
     * Sets the completed flag in the header object signaling event stream 
     * completion.
     * 
     * @throws Exception If the handler wants to report an error.
     */
    public void setComplete() throws Exception;
    
    /**
     * Resets this handler.
     */
    public void reset();

} // interface ResultHandler
