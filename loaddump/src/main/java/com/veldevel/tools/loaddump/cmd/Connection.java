package com.veldevel.tools.loaddump.cmd;

import lombok.Getter;
import lombok.Setter;

import picocli.CommandLine.Option;

/**
 * picocli argument group of the connection options shared by obloader and obdumper. The port is
 * kept as text; the user may carry the tenant and cluster as user@tenant#cluster.
 */
@Getter
public class Connection {

    @Option(names = {"-h", "--host"}, description = "Interpret the host name or IP of the database server")
    private String host;

    /**
     * Kept as a String, so picocli does no numeric check on it.
     */
    @Option(names = {"-P", "--port"}, description = "Interpret the port of the database server")
    private String port;

    @Option(names = {"-u", "--user"}, description = "Interpret the user name, as user, user@tenant or user@tenant#cluster")
    private String user;

    @Option(names = {"-p", "--password"}, description = "Interpret the password of the user")
    private String password;

    @Option(names = {"-t", "--tenant"}, description = "Interpret the tenant name")
    private String tenant;

    @Option(names = {"-c", "--cluster"}, description = "Interpret the cluster name")
    private String cluster;

    /**
     * Only the database has a setter, because obdumper switches it for each database it dumps in
     * turn.
     */
    @Setter
    @Option(names = {"-D", "--database"}, description = "Interpret the database (schema) name")
    private String database;

    /**
     * Holds "root" when the option is not given.
     */
    @Option(names = {"--sys-user"}, description = "Interpret the user of the sys tenant. Default: root")
    private String sysUser = "root";

    @Option(names = {"--sys-password"}, description = "Interpret the password of the sys tenant user")
    private String sysPassword;
}
