/*
 * Supplies the concrete schema-loading steps. It lists the schema resources and turns each into a
 * SubFile that spans the whole resource. loadSchemaAsync then submits one SchemaFileReaderV2 to
 * the writer pool, sharing the loader's supervisor flag.
 */
package com.veldevel.tools.loaddump.loader.schema;

import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.reader.schema.SchemaFileReaderV2;
import com.veldevel.tools.loaddump.resource.ResourceFinderV2;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 元数据文件加载器
 */
public class SchemaFileLoader extends AbstractSchemaFileLoader {

    public SchemaFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    @Override
    public TaskContext loadSchemaAsync() throws Exception {
        // 检查器运行状态
        super.checkState();

        SchemaFileReaderV2 reader = new SchemaFileReaderV2(super.parameter);
        reader.setSupervisor(this.supervisor);
        // A single reader is submitted for the whole job; it receives the parameter object, which
        // carries the sub-file list set during prepare.
        writerExecutor.submit(reader);
        this.state = State.RUNNING;
        return this;
    }

    @Override
    protected List<SubFile> generateSubFiles() throws Exception {
        DataFormat dataFormat = parameter.getDataFormat();
        ResourceFinderV2 finder = new ResourceFinderV2(this.parameter);
        List<ResourceV2> resources = finder.listSchemaResources();
        // Each SubFile starts at offset 0L and runs to the resource's total size; a MIX data
        // format is kept, and any other format becomes DDL.
        return resources.stream().map(r -> new SubFile(r, 0, 0L, r.getTotalSize(),
            dataFormat == DataFormat.MIX ? dataFormat : DataFormat.DDL)).collect(Collectors.toList());
    }

}
