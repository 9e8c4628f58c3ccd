/*
 * HDFS storage settings that load optional core-site and hdfs-site files into a Hadoop
 * configuration and open a file system from it, logging in through Kerberos when a keytab is set.
 * getHadoopConfiguration builds the configuration once and caches it, and createHdfsSystem relies
 * on it. For that reason the site, keytab and krb5 fields must be set before the first call.
 * Fields are filled either by the Builder or by setters.
 */
package com.veldevel.tools.loaddump.common.model.storage.remote.hdfs;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

public class HdfsStorageConfig extends BaseStorageConfig {

    private String hdfsUri;
    private String authority;
    private String user;
    private String keytabFile;
    private String hdfsSiteFile;
    private String coreSiteFile;
    private String krb5ConfFile;
    /**
     * This is cached by getHadoopConfiguration; once it is set, later changes to the site, keytab
     * or krb5 fields are not reflected. It is transient, so Java serialization leaves it out.
     */
    private transient Configuration hadoopConfiguration;

    @Override
    public Configuration getHadoopConfiguration() {
        if (null != this.hadoopConfiguration) {
            return this.hadoopConfiguration;
        }
        Configuration hadoopConf = new Configuration();
        if (StringUtils.isNotBlank(coreSiteFile)) {
            // A named file that does not exist fails with IllegalArgumentException before anything
            // is cached.
            Preconditions.checkArgument(new File(coreSiteFile).exists(),
                "File: \"%s\" is not exists", coreSiteFile);
            hadoopConf.addResource(new Path(coreSiteFile));
        }
        // hdfs-site is added after core-site, so for a key set in both files the non-final value
        // from hdfs-site wins.
        if (StringUtils.isNotBlank(hdfsSiteFile)) {
            Preconditions.checkArgument(new File(hdfsSiteFile).exists(),
                "File: \"%s\" is not exists", hdfsSiteFile);
            hadoopConf.addResource(new Path(hdfsSiteFile));
        }
        // 避免fs缓存
        hadoopConf.set("fs.hdfs.impl.disable.cache", "true");
        // Maps the hdfs scheme directly to DistributedFileSystem.
        hadoopConf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        // Any non-blank keytab switches authentication to Kerberos. Without one, whatever
        // authentication the site files set applies.
        if (StringUtils.isNotBlank(keytabFile)) {
            hadoopConf.set("hadoop.security.authentication", "kerberos");
        }
        if (StringUtils.isNotBlank(krb5ConfFile)) {
            // The krb5 file is checked and then set as a process-wide system property, so it
            // affects all Kerberos use in the JVM, not only this config.
            Preconditions.checkArgument(new File(krb5ConfFile).exists(),
                "File: \"%s\" is not exists", krb5ConfFile);
            // 设定java krb5config配置文件
            System.setProperty("java.security.krb5.conf", krb5ConfFile);
        }
        this.hadoopConfiguration = hadoopConf;
        return hadoopConf;
    }

    // 建立HDFS文件系统
    public FileSystem createHdfsSystem() {
        // This check sits outside the try, so a blank URI surfaces as an IllegalArgumentException
        // rather than being wrapped.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.hdfsUri), "Hdfs URI is null");
        try {
            Configuration conf = getHadoopConfiguration();
            // The configuration is passed to UserGroupInformation before the keytab login so the
            // login uses the authentication mode set in it.
            UserGroupInformation.setConfiguration(conf);
            // 判定是否是使用kerberos
            if (StringUtils.isNotBlank(this.keytabFile)) {
                // A missing keytab ends up wrapped in the RuntimeException below. The same applies
                // to any other failure in this try block, including the file checks in
                // getHadoopConfiguration.
                Preconditions.checkArgument(new File(keytabFile).exists(),
                    "File: \"%s\" is not exists", this.keytabFile);
                // 使用kerberos登陆，初始化用户配置
                UserGroupInformation.loginUserFromKeytab(getUser(),
                    this.keytabFile);
            }
            // The file system comes from the configured hdfs URI. With the cache
            // disabled, each call returns a new instance for the caller to close.
            return FileSystem.get(URI.create(this.hdfsUri), conf);
        } catch (Exception e) {
            throw new RuntimeException("Create hdfs system failed", e);
        }
    }

    /**
     * Lists the file locations and URI, but not the cached configuration.
     */
    @Override
    public String toString() {
        return "HdfsStorageConfig{" +
            "hdfsUri='" + hdfsUri + '\'' +
            ", authority='" + authority + '\'' +
            ", user='" + user + '\'' +
            ", keytabFile='" + keytabFile + '\'' +
            ", hdfsSiteFile='" + hdfsSiteFile + '\'' +
            ", coreSiteFile='" + coreSiteFile + '\'' +
            ", krb5ConfFile='" + krb5ConfFile + '\'' +
            ", path='" + path + '\'' +
            '}';
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.HADOOP_HDFS;
    }

    @Override
    public String getUri() {
        // Returns hdfsUri as set; it is null until the builder or a setter fills it.
        return hdfsUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHdfsUri() {
        return hdfsUri;
    }

    public void setHdfsUri(String hdfsUri) {
        this.hdfsUri = hdfsUri;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getKeytabFile() {
        return keytabFile;
    }

    public void setKeytabFile(String keytabFile) {
        this.keytabFile = keytabFile;
    }

    public void setHdfsSiteFile(String hdfsSiteFile) {
        this.hdfsSiteFile = hdfsSiteFile;
    }

    public void setCoreSiteFile(String coreSiteFile) {
        this.coreSiteFile = coreSiteFile;
    }

    public void setKrb5ConfFile(String krb5ConfFile) {
        this.krb5ConfFile = krb5ConfFile;
    }

    /**
     * Writes straight into one target instance. build does no validation, so a blank hdfsUri is
     * only caught when createHdfsSystem runs.
     */
    public static class Builder {

        HdfsStorageConfig target;

        public Builder() {
            this.target = new HdfsStorageConfig();
        }

        public Builder hdfsSiteFile(String hdfsSiteFile) {
            target.hdfsSiteFile = hdfsSiteFile;
            return this;
        }

        public Builder coreSiteFile(String coreSiteFile) {
            target.coreSiteFile = coreSiteFile;
            return this;
        }

        public Builder krb5ConfFile(String krb5ConfFile) {
            target.krb5ConfFile = krb5ConfFile;
            return this;
        }

        public Builder user(String user) {
            target.user = user;
            return this;
        }

        public Builder keytabFile(String keytabFile) {
            target.keytabFile = keytabFile;
            return this;
        }

        public Builder hdfsUri(String hdfsUri) {
            target.hdfsUri = hdfsUri;
            return this;
        }

        public Builder authority(String authority) {
            target.authority = authority;
            return this;
        }

        public Builder path(String path) {
            target.path = path;
            return this;
        }

        public HdfsStorageConfig build() {
            return target;
        }
    }
}
