/*
 * Persists and restores checkpoint objects such as manifests, task details and dump tasks with
 * Kryo, writing class tags with the object graph. A shared pool hands out Kryo instances that
 * accept only registered classes, so every type reachable from a saved object must be in the
 * allowed list. ORC stripe descriptors get a hand-written serializer. Path-based writes go through
 * a temporary file that replaces the target only after a full write. Stream-based calls log
 * failures and yield nothing or null instead of throwing, and an instance returns to the pool only
 * after a successful call.
 */
package com.veldevel.tools.loaddump.utils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.util.Pool;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.Manifest;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.DatabaseSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleSchemaDumpTask;
import com.veldevel.tools.loaddump.loader.remap.RemapObjectId;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.orc.OrcProto.StripeInformation;
import org.apache.orc.impl.ReaderImpl.StripeInformationImpl;
import org.objenesis.strategy.StdInstantiatorStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public final class SerializeUtils {

    private final static Logger log = LoggerFactory.getLogger(SerializeUtils.class);
    /**
     * Kryo gives each class the next sequential ID in this order. Reordering or inserting entries
     * shifts those IDs, including the stripe serializer's after the list, and makes files written
     * earlier unreadable.
     */
    private static final Class<?>[] KRYO_ALLOWED_CLASSES = new Class<?>[] {
            ArrayList.class,
            Manifest.class,
            DataFormat.class,
            SubFile.class,
            ResourceV2.class,
            RemapObjectId.class,
            RemapObjectId.Identifier.class,
            AtomicLong.class,
            AtomicInteger.class,
            TaskDetail.class,
            ObjectStatus.class,
            ObjectStatus.Status.class,
            TaskState.class,
            TaskType.class,
            // the dump checkpoint: the dump tasks and what their non-transient fields hold
            DatabaseSchemaDumpTask.class,
            ObMysqlSchemaDumpTask.class,
            ObMysqlCompactSchemaDumpTask.class,
            ObOracleSchemaDumpTask.class,
            ObOracleCompactSchemaDumpTask.class,
            RecordDumpTask.class,
            ObjectType.class,
            HashMap.class,
            HashSet.class,
            CopyOnWriteArrayList.class
    };
    /**
     * Bounds checked while reading stripe keys, so a corrupt count or size fails before a large
     * array is allocated.
     */
    private static final int MAX_ORC_ENCRYPTION_KEYS = 1024;
    private static final int MAX_ORC_ENCRYPTION_KEY_SIZE = 1024 * 1024;
    // Create KryoPool, thread-safe.
    private static final Pool<Kryo> KRYO_POOL = new Pool<Kryo>(true, false, 2 * Constants.AVAILABLE_CPUS) {
        @Override
        protected Kryo create() {
            // Runs only when the pool has no free instance. The pool is thread-safe, keeps no soft
            // references and retains at most twice the CPU count of freed instances.
            Kryo kryo = new Kryo();
            // Repeated or cyclic objects are written once and come back with shared identity.
            kryo.setReferences(true);
            // Classes outside the registrations fail on write and read instead of being named in
            // the stream.
            kryo.setRegistrationRequired(true);
            // Uses a no-arg constructor where one exists and Objenesis otherwise, so classes
            // without one can still be read.
            kryo.setInstantiatorStrategy(
                    new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

            // The atomics take Kryo's own serializers: a field serializer cannot reach their value
            // field on Java 9+.
            kryo.addDefaultSerializer(AtomicLong.class, DefaultSerializers.AtomicLongSerializer.class);
            kryo.addDefaultSerializer(AtomicInteger.class, DefaultSerializers.AtomicIntegerSerializer.class);
            for (Class<?> allowedClass : KRYO_ALLOWED_CLASSES) {
                kryo.register(allowedClass);
            }
            kryo.register(StripeInformationImpl.class, new StripeInformationSerializer());
            return kryo;
        }
    };

    /**
     * Writes six longs, the encryption flag and ID, the key count, and each key as length plus
     * bytes. read must consume the same fields in the same order, or existing files stop parsing.
     */
    private static final class StripeInformationSerializer extends Serializer<StripeInformationImpl> {

        @Override
        public void write(Kryo kryo, Output output, StripeInformationImpl stripeInformation) {
            output.writeLong(stripeInformation.getOffset());
            output.writeLong(stripeInformation.getIndexLength());
            output.writeLong(stripeInformation.getDataLength());
            output.writeLong(stripeInformation.getFooterLength());
            output.writeLong(stripeInformation.getNumberOfRows());
            output.writeLong(stripeInformation.getStripeId());
            output.writeBoolean(stripeInformation.hasEncryptionStripeId());
            output.writeLong(stripeInformation.getEncryptionStripeId());

            byte[][] encryptedKeys = stripeInformation.getEncryptedLocalKeys();
            // -1 keeps a null key array distinct from an empty one.
            output.writeInt(encryptedKeys == null ? -1 : encryptedKeys.length);
            if (encryptedKeys != null) {
                for (byte[] encryptedKey : encryptedKeys) {
                    output.writeInt(encryptedKey.length);
                    output.writeBytes(encryptedKey);
                }
            }
        }

        @Override
        public StripeInformationImpl read(Kryo kryo, Input input,
                Class<? extends StripeInformationImpl> type) {
            StripeInformation.Builder stripeBuilder = StripeInformation.newBuilder()
                    .setOffset(input.readLong())
                    .setIndexLength(input.readLong())
                    .setDataLength(input.readLong())
                    .setFooterLength(input.readLong())
                    .setNumberOfRows(input.readLong());
            long stripeId = input.readLong();
            boolean hasEncryptionStripeId = input.readBoolean();
            long encryptionStripeId = input.readLong();
            // The encryption ID is always stored but goes onto the protobuf only when the flag was
            // true.
            if (hasEncryptionStripeId) {
                stripeBuilder.setEncryptStripeId(encryptionStripeId);
            }

            int keyCount = input.readInt();
            // -1 is the null marker; any other count outside 0 to 1024 is rejected.
            if (keyCount < -1 || keyCount > MAX_ORC_ENCRYPTION_KEYS) {
                throw new KryoException("Invalid ORC encryption key count: " + keyCount);
            }
            byte[][] encryptedKeys = keyCount < 0 ? null : new byte[keyCount][];
            for (int i = 0; i < keyCount; i++) {
                int keySize = input.readInt();
                if (keySize < 0 || keySize > MAX_ORC_ENCRYPTION_KEY_SIZE) {
                    throw new KryoException("Invalid ORC encryption key size: " + keySize);
                }
                encryptedKeys[i] = input.readBytes(keySize);
                stripeBuilder.addEncryptedLocalKeys(ByteString.copyFrom(encryptedKeys[i]));
            }

            return new StripeInformationImpl(stripeBuilder.build(), stripeId, encryptionStripeId - 1, encryptedKeys);
        }
    }


    public static <T> void serializeObjectByKryo(T obj, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            // Creates the target through FileUtils.touch when absent; the temporary-file write
            // then replaces it.
            FileUtils.touch(file);
        }
        writeFileByKryo(obj, path);
    }

    public static <T> void serializeListByKryo(List<T> list, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            FileUtils.touch(file);
        }
        // Copied into an ArrayList because registration is required and other list
        // implementations, such as unmodifiable or sub-list views, are not registered.
        writeFileByKryo(new ArrayList<>(list), path);
    }

    /**
     * Writes to a sibling temporary file and moves it over the target only when the write
     * completed, so the existing file is kept and the failure is thrown.
     */
    private static void writeFileByKryo(Object obj, String path) throws Exception {
        Path target = Paths.get(path).toAbsolutePath();
        // Placed beside the target so the final move stays within one directory; the target name
        // is the temp-name prefix.
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        Kryo kryo = KRYO_POOL.obtain();
        // Set only after a full write and flush. On failure the Kryo instance is not pooled again,
        // the partial temp file is deleted and the exception still propagates.
        boolean reusable = false;
        try (Output output = new Output(Files.newOutputStream(tmp))) {
            kryo.writeClassAndObject(output, obj);
            output.flush();
            reusable = true;
        } finally {
            if (reusable) {
                KRYO_POOL.free(kryo);
            } else {
                Files.deleteIfExists(tmp);
            }
        }
        // Runs only after a successful write, since a failure leaves the finally block by
        // throwing.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Closing the Output also closes the caller's stream. Failures are logged and swallowed, so
     * the caller gets no signal of a failed or partial write.
     */
    public static <T> void serializeObjectByKryo(Object obj, OutputStream os) {
        // Get Kryo from Pool, thread-safe
        Kryo kryo = KRYO_POOL.obtain();
        boolean reusable = false;

        try (Output output = new Output(os)) {
            kryo.writeClassAndObject(output, obj);
            output.flush();
            reusable = true;
        } catch (Exception e) {
            log.warn("Serialize object failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
        } finally {
            if (reusable) {
                KRYO_POOL.free(kryo);
            }
        }
    }

    public static <T> List<T> deserializeListByKryo(String path) throws Exception {
        Preconditions.checkArgument(new File(path).exists(),
                "File: \"{%s}\" is not exists", path);
        // A missing file throws IllegalArgumentException; a file that fails to parse yields an
        // empty list, because the stream variant returns null.
        List<T> returnVal = deserializeObjectByKryo(Files.newInputStream(Paths.get(path)));
        return returnVal == null ? new ArrayList<>() : returnVal;
    }

    public static <T> T deserializeObjectByKryo(String path) throws Exception {
        Preconditions.checkArgument(new File(path).exists(),
                "File: \"%s\" is not exists", path);
        // Unlike the list variant, a parse failure returns null here.
        return deserializeObjectByKryo(Files.newInputStream(Paths.get(path)));
    }

    /**
     * The Input closes the stream. Any read error, including an unregistered class or a violated
     * stripe bound, is logged and becomes null, and the Kryo instance is dropped.
     */
    public static <T> T deserializeObjectByKryo(InputStream is) {
        // Get Kryo from Pool, thread-safe
        Kryo kryo = KRYO_POOL.obtain();
        boolean reusable = false;

        try (Input input = new Input(is)) {
            T result = (T) kryo.readClassAndObject(input);
            reusable = true;
            return result;
        } catch (Exception e) {
            log.warn("Deserialize object failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
        } finally {
            if (reusable) {
                KRYO_POOL.free(kryo);
            }
        }
        return null;
    }

}
