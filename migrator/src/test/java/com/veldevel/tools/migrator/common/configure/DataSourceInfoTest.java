/*
 * Checks two behaviours of DataSourceInfo: the sys password is stored in its encoded form but read
 * back in plain text, and the useLocalProxy key of a config JSON is bound by fastjson.
 */
package com.veldevel.tools.migrator.common.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.veldevel.tools.migrator.common.util.EncryptUtils;

import org.junit.jupiter.api.Test;

class DataSourceInfoTest {

    @Test
    void sysPasswordIsKeptEncodedAndHandedOutPlain() throws Exception {
        String encoded = EncryptUtils.encode("s3cret!");
        DataSourceInfo info = new DataSourceInfo();
        info.setSysPassword(encoded);

        // This proves that the encoding changed the text, so the getter's plain result comes from
        // decoding it.
        assertNotEquals("s3cret!", encoded);
        assertEquals("s3cret!", info.getEncryptSysPassword());
    }

    @Test
    void useLocalProxyKeyOfTheConfigJsonIsBound() {
        // False is parsed, and not left at a default, only if the key is bound to the setter.
        assertFalse(JSON.parseObject("{\"useLocalProxy\":false}", DataSourceInfo.class).getUseLocalProxy());
    }
}
