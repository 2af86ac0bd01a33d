package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.sql.SQLNodeStorageAnnotation;
import com.drabenix.tlapi.boa.SQLNodeData;

/**
 * NativeImplementation of SQLNodeData.
 * 
 */
public final class SQLNodeDataImpl extends NodeDataImpl implements SQLNodeData {
        /**
         * Construct a new immutable SQLNodeDataImpl from the node definition.
         * @param nodeDef The node's definition data
         */
	public SQLNodeDataImpl(NodeDefinitionData nodeDef) {
		super(nodeDef);
		// The cast requires an SQLNodeStorageAnnotation, otherwise ClassCastException. A null
		// annotation throws NullPointerException.
		SQLNodeStorageAnnotation nsa = (SQLNodeStorageAnnotation)nodeDef.getStorageAnnotation();
		// A missing type or column becomes an empty string, so neither getter ever returns null.
		if (nsa.getSqlType() != null) {
			m_sqlType   = nsa.getSqlType().toString();
		} else {
			m_sqlType = "";
		}
		if (nsa.getColumnName() != null) {
			m_sqlColumn = nsa.getColumnName().toString();
		} else {
			m_sqlColumn = "";
		}
	}
	
	public final String getSQLType() {
		return m_sqlType;
	}
        // implementation of SQLNodeData
        /**
         * {@inheritDoc}
         */
    
	public String getColumnName() {
        return m_sqlColumn;
    }
    
	private final String m_sqlType;
	private final String m_sqlColumn;
}
