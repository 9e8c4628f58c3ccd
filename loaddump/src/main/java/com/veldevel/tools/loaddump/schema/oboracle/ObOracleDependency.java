/*
 * Adds a link name and the type of the dependent object to the base dependency, both held as plain
 * settable strings; the constructor binds it to an ObOracleSchema.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.schema.AbstractDependency;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 表示连接和请求对象的数据依赖关系
 *
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleDependency extends AbstractDependency {

    private String refLinkName;

    /**
     * {@code dependent}对象的类型
     */
    private String depType;

    public ObOracleDependency(ObOracleSchema schema) {
        super(schema);
    }

}
