package com.veldevel.tools.migrator.core.handler.genarator;

/**
 * How a job's tasks are generated; stored by name in history_task_generator.generator_type.
 */
public enum GeneratorType {
    /**
     * The only value; stored rows are read by this exact name.
     */
    AUTO
}
