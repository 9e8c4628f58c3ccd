package com.veldevel.tools.loaddump.resource;

/**
 * @description: abstract resource definition.
 */
public abstract class AbstractResource implements Resource {

    /**
     * The no-argument constructor leaves all fields at their defaults: null type and name, zero
     * size.
     */
    private static final long serialVersionUID = -5187170496286780628L;
    protected String objectType;
    protected long totalSize;
    protected String objectName;

    /**
     * Constructor
     *
     * @param objectType Types of data objects
     * @param objectName Name of the data object
     * @param totalSize bytes of data
     */
    public AbstractResource(String objectType, String objectName, long totalSize) {
        this.objectType = objectType;
        this.totalSize = totalSize;
        this.objectName = objectName;
    }

    /**
     * Closing is a no-op here; each opened stream is owned and closed by its caller.
     */
    @Override
    public void close() throws Exception {}

    /**
     * Empty constructor.
     */
    public AbstractResource() {}

    @Override
    public String getObjectType() {
        return objectType;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }
}
