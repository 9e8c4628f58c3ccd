/*
 * Lets a commons-pool2 keyed pool create OSS clients per storage config through
 * ObjectStorageClientFactory and wrap them in default pooled objects. Each client is shut down
 * when the pool destroys it.
 */
package com.veldevel.tools.loaddump.factory;

import com.aliyun.oss.OSS;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class OssClientPoolFactory extends BaseKeyedPooledObjectFactory<OssStorageConfig, OSS> {

    @Override
    public OSS create(OssStorageConfig config) throws Exception {
        return ObjectStorageClientFactory.createOssClient(config);
    }

    @Override
    public PooledObject<OSS> wrap(OSS client) {
        return new DefaultPooledObject<>(client);
    }

    @Override
    public void destroyObject(OssStorageConfig key, PooledObject<OSS> p) throws Exception {
        // Runs when the pool evicts or invalidates a client.
        p.getObject().shutdown();
    }
}
