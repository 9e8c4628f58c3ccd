/*
 * Builds AWS SDK S3 clients for Hadoop's S3A connector the way DefaultS3ClientFactory does, except
 * that chunked encoding is turned off. createS3Client first runs the parent's builder setup
 * through reflection. It then sets a service configuration that takes path-style access and
 * checksum validation from the creation parameters and disables chunked encoding. Because this
 * service configuration is set after configureBuilder has run, it is the last value the builder
 * receives before build. The bucket name passed to the parent's setup comes from the URI host.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.s3a.DefaultS3ClientFactory;
import org.apache.hadoop.fs.s3a.S3ClientFactory;

import software.amazon.awssdk.services.s3.S3BaseClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;

/**
 * Creates S3 clients with chunked encoding disabled.
 */
public class NonChunkedS3ClientFactory extends DefaultS3ClientFactory {

    @Override
    public S3Client createS3Client(URI uri, S3ClientFactory.S3ClientCreationParameters parameters) throws IOException {
        Configuration conf = getConf();
        String bucket = uri.getHost();
        S3ClientBuilder builder = S3Client.builder();

        configureBuilder(builder, parameters, conf, bucket);
        builder.serviceConfiguration(S3Configuration.builder()
                .pathStyleAccessEnabled(parameters.isPathStyleAccess())
                .checksumValidationEnabled(parameters.isChecksumValidationEnabled())
                .chunkedEncodingEnabled(false)
                .build());

        return builder.build();
    }

    // Reuses the superclass's private client builder setup via reflection
    private void configureBuilder(S3ClientBuilder builder,
                                  S3ClientFactory.S3ClientCreationParameters parameters,
                                  Configuration conf,
                                  String bucket) throws IOException {
        try {
            // The method is looked up by its exact name and parameter types, so a different parent
            // signature raises NoSuchMethodException, which is wrapped as IOException below.
            Method method = DefaultS3ClientFactory.class.getDeclaredMethod(
                    "configureClientBuilder",
                    S3BaseClientBuilder.class,
                    S3ClientFactory.S3ClientCreationParameters.class,
                    Configuration.class,
                    String.class);
            // Needed to call a non-public method. Exceptions thrown inside the invoked method come
            // back as InvocationTargetException and are wrapped as IOException as well.
            method.setAccessible(true);
            method.invoke(this, builder, parameters, conf, bucket);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Failed to invoke DefaultS3ClientFactory.configureClientBuilder", e);
        }
    }
}
