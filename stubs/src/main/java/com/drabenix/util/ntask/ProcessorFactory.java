// Stand-in for the product's processor factory (outside library).
package com.drabenix.util.ntask;

public final class ProcessorFactory {
    private static final ProcessorFactory INSTANCE = new ProcessorFactory();

    private ProcessorFactory() {
    }

    public static ProcessorFactory getProcessorFactory() {
        return INSTANCE;
    }

    public Processor createProcessor(String name, ProcessorContext context) {
        return new Processor(name, context);
    }
}
