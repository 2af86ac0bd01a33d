// Stand-in for the product's parser attribute markup (outside library): only a parameter type here.
package com.drabenix.parser.markup;

public interface AttributeMarkup {
}
