package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.control.generation.AbstractGeneratedDefine;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Maps a column to its field in the record (source, the logic offset) and to its place in the
 * table (target, the physical position). A column filled by a generated define (sequence or
 * constant) has no source.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MapObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so a generated column can leave source null; the int constructor always sets both.
     */
    private Integer source;
    private Integer target;
    private AbstractGeneratedDefine generatedDefine;

    public MapObject(int source, int target) {
        this.source = source;
        this.target = target;
    }
}
