// Stand-in for the product's task interface (outside library): a unit of work a Processor runs.
package com.drabenix.util.ntask;

public interface Worker {
    void execute();
}
