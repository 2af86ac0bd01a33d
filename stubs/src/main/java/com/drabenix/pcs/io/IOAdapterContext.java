// Stand-in for the product's persistent-storage library (pcs.io): the settings handed to a new IO adapter.
package com.drabenix.pcs.io;

public interface IOAdapterContext {
}
