// Stand-in for the product's attribute type annotation (outside library): only a parameter type here.
package com.drabenix.validation;

public interface TypeAnnotation {
}
