package com.veldevel.tools.loaddump.common.model.datatype.factory;

import com.veldevel.tools.loaddump.common.model.datatype.DataType;

/**
 * Data type generator
 *
 */
public interface DataTypeFactory {

    /**
     * generated datatype
     *
     * @return the object of the transform datatype {@link DataType}
     */
    DataType generate() throws Exception;

}
