// Stand-in for the product's typed value factory (outside library): makes a TypedValue from its lexical chars.
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

public final class TypedValueFactory {
    private TypedValueFactory() {
    }

    /** typeCode is a result-stream type code (48 xs:string, 33 xs:integer, ...); the value keeps a copy of the chars, which are only valid during the call. */
    public static TypedValue typedValueFor(int typeCode, CharArrayReference lexical) {
        return new TypedValue(lexical == null ? null : lexical.toString());
    }
}
