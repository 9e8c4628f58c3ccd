/*
 * Supplies a commons-pool2 keyed pool with S3 transfer managers, each built from the S3 config
 * key. Each manager is shut down when the pool destroys it.
 */
package com.veldevel.tools.loaddump.factory;

import com.amazonaws.services.s3.transfer.TransferManager;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class S3TransferManagerPoolFactory extends BaseKeyedPooledObjectFactory<S3StorageConfig, TransferManager> {

    @Override
    public TransferManager create(S3StorageConfig config) throws Exception {
        return ObjectStorageClientFactory.createS3TransferManager(config);
    }

    @Override
    public PooledObject<TransferManager> wrap(TransferManager s3c) {
        return new DefaultPooledObject<>(s3c);
    }

    @Override
    public void destroyObject(S3StorageConfig key, PooledObject<TransferManager> p) throws Exception {
        // shutdownNow also shuts down the manager's underlying S3 client and stops any transfers
        // still running.
        p.getObject().shutdownNow();
    }
}
