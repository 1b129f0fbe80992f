package com.hp.apdk;

/**
 * Runs a raster through the pipeline stage and keeps the stage's status in err.
 */
public class Pipeline {
    public DRIVER_ERROR err = DRIVER_ERROR.NO_ERROR;
    private final Processor processor;

    public Pipeline(Processor processor) {
        this.processor = processor;
        processor.pipeline = this;
    }

    /** A null raster ends the page: the stage sends what it still holds. */
    public DRIVER_ERROR Execute(RASTERDATA in) {
        processor.Process(in);
        return err;
    }
}
