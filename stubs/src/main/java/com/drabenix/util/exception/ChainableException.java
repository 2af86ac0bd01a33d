// Stand-in for the product's chained checked error (outside library).
package com.drabenix.util.exception;

import com.drabenix.error.TLException;

public class ChainableException extends TLException {
}
