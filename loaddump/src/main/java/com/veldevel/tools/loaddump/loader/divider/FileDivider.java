package com.veldevel.tools.loaddump.loader.divider;

import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.util.List;

import lombok.NonNull;

/**
 * Implementations turn one resource into sub-files whose byte ranges together cover it.
 */
public interface FileDivider {

    /**
     * Split a resource to multiple sub-resources.
     *
     * @param resource resource to be split
     * @return file resources
     * @throws Exception any exception.
     */
    List<SubFile> divideFile(@NonNull ResourceV2 resource) throws Exception;
}
