/*
 * Output sequence handler that announces each node to an AnnotatedOutputSequence before delegating
 * the store to OutputSequenceHandler. Each store override calls nextNodeId with the node's
 * instance id first and only then the superclass method, so the annotated sequence sees the id
 * before that node's content is written. The handler keeps its own typed reference to the
 * annotated sequence next to the one held by the superclass, and setOutputSequence replaces both
 * so they stay the same object.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;

public class AnnotatedOutputSequenceHandler extends OutputSequenceHandler {
    /**
     * Typed alias of the sequence the superclass holds, so nextNodeId can be called on every store
     * without a cast.
     */
    private AnnotatedOutputSequence m_annotatedOutputSequence;
    public AnnotatedOutputSequenceHandler(AnnotatedOutputSequence annotatedOutputSequence) {
        super(annotatedOutputSequence);
        m_annotatedOutputSequence = annotatedOutputSequence;
    }
    
    public final void storeDocument(long instanceId, ByteArrayReference documentURI) throws Exception {
            // If nextNodeId throws, the superclass store is never reached, so no content is
            // written for a node whose id was not accepted.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeDocument(instanceId, documentURI);
    }
    
    public final void storeNamespace(long instanceId, ByteArrayReference prefix, ByteArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {
            // Namespace declarations take a node id of their own, the same as elements.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeNamespace(instanceId, prefix, namespaceURI, depth, attributeMarkup, isComplete);
    }

    public final void storeAttribute(long instanceId, ByteArrayReference prefix, int name, ByteArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean isComplete) throws Exception {
            // Each attribute also counts as a node here; the annotation and markup pass through
            // unchanged.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeAttribute(instanceId, prefix, name, value, depth, annotation, attributeMarkup, isComplete);
    }
    
    public final void storeBinary(long instanceId, ByteArrayReference contentType, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeBinary(instanceId, contentType, data, depth, isComplete);
    }

    public final void storeCData(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeCData(instanceId, data, depth, isComplete);
    }
    
    public final void storeComment(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeComment(instanceId, data, depth, isComplete);
    }

    public final void storeElement(long instanceId, ByteArrayReference prefix, int name, int depth, ElementAnnotation annotation, boolean isNil) throws Exception {
            // Elements get their id before the superclass stores the name, annotation and nil
            // flag.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeElement(instanceId, prefix, name, depth, annotation, isNil);
    }

    public final void storePI(long instanceId, ByteArrayReference target, ByteArrayReference data, int depth, ByteArrayReference whiteSpace, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storePI(instanceId, target, data, depth, whiteSpace, isComplete);
    }
    
    public final void storeText(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeText(instanceId, data, depth, isComplete);
    }

    public final void storeWhiteSpace(long instanceId, ByteArrayReference data, int depth, boolean isComplete) throws Exception {
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeWhiteSpace(instanceId, data, depth, isComplete);
    }
    
    public final void storeXMLDeclaration(long instanceId, ByteArrayReference version, ByteArrayReference encoding, ByteArrayReference standalone, ByteArrayReference original) throws Exception {
            // The XML declaration also advances the node ids, so it is part of the same id
            // sequence as the document's content.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeXMLDeclaration(instanceId, version, encoding, standalone, original);
    }
    
    public final void storeDocTypeDeclaration(long instanceId, ByteArrayReference name, ByteArrayReference externalId, ByteArrayReference declarations, DocTypeMarkup docTypeMarkup, boolean isComplete) throws Exception {
            // The doctype's whitespace markup is passed on unchanged to the superclass.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeDocTypeDeclaration(instanceId, name, externalId, declarations, docTypeMarkup, isComplete);
    }
    
    public final void storeTypedValue(long instanceId, int type, ByteArrayReference value, boolean isComplete) throws Exception {
            // Typed values are announced like any other node, by their own instance id.
            m_annotatedOutputSequence.nextNodeId(instanceId);
            super.storeTypedValue(instanceId, type, value, isComplete);
    }
    
    public void setOutputSequence(OutputSequence outputSequence) {
        assert outputSequence != null : "AnnotatedOutputSequenceHandler::setOutputSequence(): outputSequence is null.";
        // The cast below relies on this assertion; with assertions disabled a sequence that is not
        // annotated fails with ClassCastException.
        assert outputSequence instanceof AnnotatedOutputSequence : "AnnotatedOutputSequenceHandler::setOutputSequence(): outputSequence is not annotated.";
        // The cast happens before the superclass is updated, so a failed cast leaves both
        // references on the old sequence.
        m_annotatedOutputSequence = (AnnotatedOutputSequence)outputSequence;
        super.setOutputSequence(outputSequence);
    }
}
