/*
 * Contract for building a list of dump tasks typed to a chosen AbstractDumpTask subtype.
 */
package com.veldevel.tools.loaddump.generator;

import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;

import java.util.List;

public interface IDumpTaskGenerator<T extends AbstractDumpTask> {

    List<T> generateDumpTask();
}
