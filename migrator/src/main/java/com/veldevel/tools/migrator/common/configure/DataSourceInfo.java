/*
 * Holds the connection settings for one migration data source, with fastjson output ordered by the
 * @JSONField ordinal values. Most members are plain accessors, but several values are derived on
 * demand. getDataBaseType maps the dbType string onto the DataBaseType enum and stores the result
 * in dataBaseType. getClusterName, getTenantName and getSysFullUserName parse fullUserName,
 * accepting either the colon form or the @/# form. getEncryptSysPassword decodes sysPassword
 * through EncryptUtils, and toString masks the password.
 */
package com.veldevel.tools.migrator.common.configure;

import com.alibaba.fastjson.annotation.JSONField;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.util.EncryptUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DataSourceInfo {

  /* 数据库类型 oceanbase/mysql/oracle */
  @JSONField(ordinal = 0)
  private String dbType = null;

  // rs ip:rs port
  @JSONField(ordinal = 3)
  private String rsUrl = null;

  /* jdbcUrl, 同rsUrl一般只选其一 */
  @JSONField(ordinal = 3)
  private String jdbcUrl = null;

  /* 要迁移的库名 */
  @JSONField(ordinal = 4)
  private String databaseName = null;

  /**
   * ocean用户格式：集群名:租户:用户名 或 用户名@租户#集群名
   */
  @JSONField(ordinal = 5)
  private String fullUserName = null;

  /* 密码 */
  @JSONField(ordinal = 6)
  private String password = null;

  /* 连接上jdbc，自定义属性 */
  @JSONField(ordinal = 7)
  /* 默认开启rewriteBatchedStatements=true */
  private String connectionProperties =
      "rewriteBatchedStatements=true;connectTimeout=2000;socketTimeout=7000;"
          + "GetConnectionTimeout=2000;allowMultiQueries=true;useLocalSessionState=true;"
          + "yearIsDateType=false;";

  /* 连接数 */
  @JSONField(ordinal = 8)
  private int connectionCount = 1;


  // 读入速度限制，默认为负数
  @JSONField(ordinal = 10)
  private int rateLimit = -1;

  /* 对账号密码加密，可选 */
  @JSONField(ordinal = 11)
  private boolean encrypt = false;

  @JSONField(ordinal = 15)
  private String ip = "";
  // 端口号
  @JSONField(ordinal = 16)
  private int port = 3306;

  // 等待返回的SLEEP时间 默认50
  @JSONField(ordinal = 17)
  private int sleepTime = 50;
  /* clusterid */
  private long clusterId = -1;
  /* datasource name */
  private String dataSourceName = null;
  /* 数据库类型 */
  private DataBaseType dataBaseType = DataBaseType.UNKNOWN;

  /* local proxy address */
  private String obProxy = null;

  /* tenant system root user name */
  private String sysUser = "";

  /* tenant system root password */
  private String sysPassword = null;

  /* tenant system root user database name */
  private String sysDatabaseName = "";

  /* should use local proxy? */
  private Boolean useLocalProxy = true;

  /* tenant id */
  private Long tenantId = null;

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public long getClusterId() {
    return clusterId;
  }

  public void setClusterId(long clusterId) {
    this.clusterId = clusterId;
  }

  /**
   * Unboxes the Long field, so it throws NullPointerException until setTenantId has been called,
   * because tenantId starts as null.
   */
  public long getTenantId() {
    return tenantId;
  }

  public void setTenantId(long tenantId) {
    this.tenantId = tenantId;
  }

  public boolean isEncrypt() {
    return encrypt;
  }

  public void setEncrypt(boolean encrypt) {
    this.encrypt = encrypt;
  }

  public int getRateLimit() {
    return rateLimit;
  }

  public void setRateLimit(int rateLimit) {
    this.rateLimit = rateLimit;
  }

  public String getDbType() {
    return dbType;
  }

  public void setDbType(String dbType) {
    this.dbType = dbType;
  }

  public String getRsUrl() {
    return rsUrl;
  }

  public void setRsUrl(String rsUrl) {
    this.rsUrl = rsUrl;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public void setJdbcUrl(String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getFullUserName() {
    return fullUserName;
  }

  /**
   * Runs the stored sysPassword through EncryptUtils.decode and returns the result, while
   * getSysPassword returns the stored text unchanged. Returns null when no sys password is set,
   * and any javax.crypto failure from decoding reaches the caller as one of the declared
   * exceptions.
   */
  public String getEncryptSysPassword() throws NoSuchPaddingException, IllegalBlockSizeException,
      UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException,
      InvalidKeyException {
    if (sysPassword != null) {
      return EncryptUtils.decode(sysPassword);
    }
    return null;
  }

  public void setFullUserName(String fullUserName) {
    this.fullUserName = fullUserName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getConnectionProperties() {
    return connectionProperties;
  }

  /**
   * Replaces the whole default property string, including rewriteBatchedStatements and the
   * timeouts, so any default that is still wanted must be repeated in the new value.
   */
  public void setConnectionProperties(String connectProperties) {
    this.connectionProperties = connectProperties;
  }

  public int getConnectionCount() {
    return connectionCount;
  }

  public void setConnectionCount(int connectionCount) {
    this.connectionCount = connectionCount;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getObProxy() {
    return obProxy;
  }

  public void setObProxy(String obProxy) {
    this.obProxy = obProxy;
  }

  public String getSysUser() {
    return sysUser;
  }

  public void setSysUser(String sysUser) {
    this.sysUser = sysUser;
  }

  public String getSysPassword() {
    return sysPassword;
  }

  public void setSysPassword(String sysPassword) {
    this.sysPassword = sysPassword;
  }

  public String getSysDatabaseName() {
    return sysDatabaseName;
  }

  public void setSysDatabaseName(String sysDatabaseName) {
    this.sysDatabaseName = sysDatabaseName;
  }

  /**
   * Defaults to true; the setter takes a primitive, so the field can only become null if it is
   * never assigned that way.
   */
  public Boolean getUseLocalProxy() {
    return useLocalProxy;
  }

  public void setUseLocalProxy(boolean useLocalProxy) {
    this.useLocalProxy = useLocalProxy;
  }

  public int getSleepTime() {
    return sleepTime;
  }

  public void setSleepTime(int sleepTime) {
    this.sleepTime = sleepTime;
  }


  /**
   * dbType must be set, since equalsIgnoreCase is called on it. Only four spellings are
   * recognised, compared without regard to case; for example "MySQL" gives MYSQL. Any other value
   * leaves dataBaseType as it was: UNKNOWN at first, or the last recognised result.
   */
  public DataBaseType getDataBaseType() {
    if (dbType.equalsIgnoreCase("oceanbaseV10")) {
      dataBaseType = DataBaseType.OCEANBASEV10;
    } else if (dbType.equalsIgnoreCase("mysql")) {
      dataBaseType = DataBaseType.MYSQL;
    } else if (dbType.equalsIgnoreCase("oracle")) {
      dataBaseType = DataBaseType.ORACLE;
    } else if (dbType.equalsIgnoreCase("oceanbase_oracle_mode")) {
      dataBaseType = DataBaseType.OCEANBASE_ORACLE_MODE;
    }
    return dataBaseType;
  }

  /**
   * Takes the @/# branch only when both characters are present. "u@t#c" gives "c", and "c:t:u"
   * gives "c". A name with neither form, such as "u@t", comes back whole, because substringBefore
   * returns the input when ':' is absent. Null or empty input gives "".
   */
  public String getClusterName() {
    if (StringUtils.isEmpty(fullUserName)) {
      return "";
    }

    if (fullUserName.contains("@") && fullUserName.contains("#")) {
      return StringUtils.substringAfter(fullUserName, "#");
    } else {
      return StringUtils.substringBefore(fullUserName, ":");
    }
  }

  /**
   * For "u@t#c", the text before '#' is "u@t", and the text after '@' is "t". For "c:t:u", the
   * text after the first ':' is "t:u", then cut at the next ':' to give "t". Input with no ':'
   * yields "", because substringAfter finds nothing.
   */
  public String getTenantName() {
    if (StringUtils.isEmpty(fullUserName)) {
      return "";
    }

    if (fullUserName.contains("@") && fullUserName.contains("#")) {
      return StringUtils.substringAfter(StringUtils.substringBefore(fullUserName, "#"), "@");
    } else {
      return StringUtils
          .substringBefore(StringUtils.substringAfter(fullUserName, ":"), ":");
    }
  }

  /**
   * Derives the cluster name the same way as getClusterName, but always returns the colon form.
   * "u@t#c" with sysUser "root" gives "c:sys:root". With the default empty sysUser, the result
   * ends in "c:sys:".
   */
  public String getSysFullUserName() {
    if (StringUtils.isEmpty(fullUserName)) {
      return "";
    }
    String clusterName;
    if (fullUserName.contains("@") && fullUserName.contains("#")) {
      clusterName = StringUtils.substringAfter(fullUserName, "#");
    } else {
      clusterName = StringUtils.substringBefore(fullUserName, ":");
    }

    return String.format("%s:%s:%s", clusterName,
        "sys", sysUser);
  }

  @Override
  public String toString() {
    // The password appears only as "******" when set, or null otherwise. jdbcUrl, the sys
    // credentials and the proxy settings are left out of the output entirely.
    return new ToStringBuilder(this)
        .append("dbType", dbType)
        .append("rsUrl", rsUrl)
        .append("databaseName", databaseName)
        .append("fullUserName", fullUserName)
        .append("password", password == null ? null : "******")
        .append("connectionProperties", connectionProperties)
        .append("ip", ip)
        .append("port", port)
        .toString();
  }
}
