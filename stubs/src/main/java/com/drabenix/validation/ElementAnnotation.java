// Stand-in for the product's element type annotation (outside library): only a parameter type here.
package com.drabenix.validation;

public interface ElementAnnotation {
}
