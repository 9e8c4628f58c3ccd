package com.veldevel.tools.loaddump.schema.accessor;

import com.veldevel.tools.loaddump.schema.AbstractDatabase;

/**
 * 元数据查询接口
 *
 */
public interface MetadataAccessor {

    /**
     * 查询元数据
     *
     * @return {@link AbstractDatabase}
     * @throws Exception on exception
     */
    AbstractDatabase queryMetadata() throws Exception;

}
