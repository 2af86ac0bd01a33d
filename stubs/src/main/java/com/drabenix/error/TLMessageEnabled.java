// Stand-in for the product's error-message interface (outside library): an error that can name its innermost TL error.
package com.drabenix.error;

public interface TLMessageEnabled {
    TLMessageEnabled getTLException();
}
