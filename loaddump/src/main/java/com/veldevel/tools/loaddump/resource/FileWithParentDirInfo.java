/*
 * Plain holder for a file's path and length plus its parent directory names, with Lombok
 * generating getters, setters and toString.
 */
package com.veldevel.tools.loaddump.resource;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 记录文件信息和父目录名，父目录名可以是表名或者Hive的partition
 */
@Getter
@Setter
@ToString
public class FileWithParentDirInfo {
    /**
     * All three fields are transient, so default Java serialization skips them.
     */
    private transient String path;
    private transient List<String> parentDirNames;
    private transient long fileLength;

    /**
     * The list is stored by reference, not copied.
     */
    public FileWithParentDirInfo(String path, List<String> parentDirNames, long fileLength) {
        this.path = path;
        this.parentDirNames = parentDirNames;
        this.fileLength = fileLength;
    }
}
