package com.veldevel.tools.migrator.core.handler.genarator;

/**
 * State of a task generator; stored by name in history_task_generator.generator_status.
 */
public enum GeneratorStatus {
    /**
     * The only value; stored rows are read by this exact name.
     */
    GENERATOR_NEW
}
