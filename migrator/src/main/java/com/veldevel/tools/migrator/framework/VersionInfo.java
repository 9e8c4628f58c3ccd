/*
 * On first call, builds one cached VersionInfo from two sources: the
 * git.migration_client_properties classpath resource and the manifest of obhistory-worker.jar in
 * the directory JarToolUtil.getJarDir returns. The finally block in versionInfo() always passes
 * both sources to the private constructor, so a failed read still caches an object, with null
 * fields. Git fields come from the properties and version comes from the manifest's
 * Project-Version attribute. The getters and toString only read these stored values.
 */
package com.veldevel.tools.migrator.framework;

import com.veldevel.tools.migrator.common.util.JarToolUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从git.migration_client_properties中获取git版本相关信息
 * 如果没有获取到文件，就填充空定义：empty values
 *
 */
public class VersionInfo {
    private static final Logger log = LoggerFactory.getLogger(VersionInfo.class);
    /**
     * Cached instance; once it is set, later calls return it without rereading either source.
     */
    private static VersionInfo versionInfo = null;
    private String branch;
    private String commitId;
    private String commitIdAbbrev;
    private String commitUserName;
    private String commitUserEmail;
    private String commitMessageShort;
    private String commitTime;
    private String buildUserName;
    private String buildTime;
    private String version;

    public static VersionInfo versionInfo() {

        if (versionInfo == null) {

            InputStream input = null;
            /**读git.migration_client_properties文件获取jar包版本的信息*/
            Properties properties = new Properties();
            /**读jar包manifest中的版本信息*/
            Manifest manifest = null;


            try {
                // Logs the class-loader root URL so that a missing resource can be traced to the
                // path that was searched.
                log.info(String.format("current class.getClassLoader().getResource path, %s", VersionInfo.class.getClassLoader().getResource("")));

                input = VersionInfo.class.getClassLoader().getResourceAsStream("git.migration_client_properties");


                String jarPath = JarToolUtil.getJarDir() + "/obhistory-worker.jar";
                log.info(String.format("current obhistory-worker.jar path, %s", jarPath));
                // If the jar is missing or unreadable this throws, the catch logs it, and manifest
                // stays null.
                JarFile jar = new JarFile(jarPath);
                manifest = jar.getManifest();

                // The properties are loaded only when both sources were found. With the resource
                // but no manifest, every field ends up null. With the manifest but no resource,
                // the git fields are null and version is still read.
                if (null == input) {
                    log.warn(String.format("fail to get git.migration_client_properties in path, %s ", VersionInfo.class.getClassLoader().getResource("")));
                } else if (null == manifest) {
                    log.warn(String.format("fail to get Manifest in path, %s", jarPath));
                } else {
                    properties.load(input);
                }
            } catch (Exception ie) {
                log.error(String.format("fail to get version file, errMsg=%s", ie.getMessage()), ie);
            } finally {
                // Building the instance in finally caches a result even after an exception, so a
                // failed read is never retried.
                versionInfo = new VersionInfo(properties, manifest);
                log.info(String.format("versionInfo =  %s", versionInfo.toString()));
                if (null != input) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        log.error(String.format("fail to close InputStream, errMsg=%s", e.getMessage()), e);
                    }
                }
            }

        }
        return versionInfo;
    }


    /**
     * Returns null when the key is absent, so missing entries become null fields rather than empty
     * strings.
     */
    private String getProperty(Properties properties, String key) {
        Object value = properties.get(key);
        if (null != value) {
            return value.toString();
        }
        return null;
    }

    private VersionInfo(Properties properties, Manifest manifest) {
        // versionInfo() always passes a non-null Properties, so from that caller this branch is
        // always taken, even when nothing was loaded.
        if (null != properties) {
            this.branch = this.getProperty(properties, "git.branch");
            this.commitId = this.getProperty(properties, "git.commit.id");
            this.commitIdAbbrev = this.getProperty(properties, "git.commit.id.abbrev");
            this.commitUserName = this.getProperty(properties, "git.commit.user.name");
            this.commitUserEmail = this.getProperty(properties, "git.commit.user.email");
            this.commitMessageShort = this.getProperty(properties, "git.commit.message.short");
            this.commitTime = this.getProperty(properties, "git.commit.time");
            this.buildUserName = this.getProperty(properties, "git.build.user.name");
            this.buildTime = this.getProperty(properties, "git.build.time");
            /**从manifest文件中获取版本信息*/
            if (manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                // Null when the manifest has no Project-Version main attribute.
                this.version = attributes.getValue("Project-Version");
            } else {
                this.version = null;
            }
        }

    }

    public String getCommitIdAbbrev() {
        return commitIdAbbrev;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // The output has two spaces, not a comma, before branch and before version, e.g.
        // VersionInfo [  branch=x, ..., buildTime=y  version=z].
        StringBuilder buffer = new StringBuilder();
        buffer.append("VersionInfo [")
                .append("  branch=")
                .append(branch)
                .append(", commitId=")
                .append(commitId)
                .append(", commitIdAbbrev=")
                .append(commitIdAbbrev)
                .append(", commitUserName=")
                .append(commitUserName)
                .append(", commitUserEmail=")
                .append(commitUserEmail)
                .append(", commitMessageShort=")
                .append(commitMessageShort)
                .append(", commitTime=")
                .append(commitTime)
                .append(", buildUserName=")
                .append(buildUserName)
                .append(", buildTime=")
                .append(buildTime)
                .append("  version=")
                .append(version)
                .append("]");
        return buffer.toString();
    }


}
