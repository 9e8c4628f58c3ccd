/*
 * Collects SQL session settings as an ordered list of statements and renders them as one
 * semicolon-separated script. Each static factory wraps exactly one statement built from a fixed
 * prefix and the given value. `join` merges several options into one, keeping their order. Callers
 * run the result of `getStatements` on a connection.
 */
package com.veldevel.tools.loaddump.manager.session;

import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SessionOption {

    private static final String SET_ENCODING = "set names ";
    private static final String OPEN_AUTOCOMMIT = "set autocommit=1";
    private static final String CLOSE_AUTOCOMMIT = "set autocommit=0";
    private static final String SET_ALLOWED_PACKET = "set global max_allowed_packet=";
    private static final String OPEN_FOREIGN_CHECKS = "SET FOREIGN_KEY_CHECKS=1";
    private static final String CLOSE_FOREIGN_CHECKS = "SET FOREIGN_KEY_CHECKS=0";
    private static final String TRX_TIMEOUT = "set @@session.ob_trx_timeout=";
    private static final String QUERY_TIMEOUT = "set @@session.ob_query_timeout=";
    private static final String NET_READ_TIMEOUT = "set session net_read_timeout=";
    private static final String NET_WRITE_TIMEOUT = "set session net_write_timeout=";
    private static final String PROXY_ROUTE_POLICY = "set @proxy_route_policy= ";
    private static final String SET_OPEN_CURSORS = "alter system set open_cursors=";
    private static final String SET_NLS_DATE_FORMAT = "alter session set nls_date_format=";
    private static final String SET_NLS_TIMESTAMP_FORMAT = "alter session set nls_timestamp_format=";
    private static final String SET_NLS_TZ_TIMESTAMP_FORMAT = "alter session set nls_timestamp_tz_format=";
    private static final String SET_SQL_LIMIT = "set @@session.sql_select_limit=";

    /**
     * Order matters: statements run in the order they were added or joined.
     */
    private List<String> statements;

    public SessionOption() {
        statements = new ArrayList<>();
    }

    /**
     * Only the factories use this, so every option built outside `join` holds exactly one
     * statement.
     */
    private SessionOption(String statement) {
        statements = new ArrayList<>();
        statements.add(statement);
    }

    public static SessionOption withQueryTimeout(long timeout) {
        return new SessionOption(QUERY_TIMEOUT + timeout);
    }

    public static SessionOption withEncoding(String encoding) {
        return new SessionOption(SET_ENCODING + encoding);
    }

    public static SessionOption withOpenAutoCommit() {
        return new SessionOption(OPEN_AUTOCOMMIT);
    }

    public static SessionOption withCloseAutoCommit() {
        return new SessionOption(CLOSE_AUTOCOMMIT);
    }

    public static SessionOption withMaxAllowedPacket(long maxAllowedPacket) {
        return new SessionOption(SET_ALLOWED_PACKET + maxAllowedPacket);
    }

    public static SessionOption withOpenForeignCheck() {
        return new SessionOption(OPEN_FOREIGN_CHECKS);
    }

    public static SessionOption withCloseForeignCheck() {
        return new SessionOption(CLOSE_FOREIGN_CHECKS);
    }

    public static SessionOption withTrxTimeout(long timeout) {
        return new SessionOption(TRX_TIMEOUT + timeout);
    }

    public static SessionOption withNetReadTimeout(long timeout) {
        return new SessionOption(NET_READ_TIMEOUT + timeout);
    }

    public static SessionOption withNetWriteTimeout(long timeout) {
        return new SessionOption(NET_WRITE_TIMEOUT + timeout);
    }

    public static SessionOption withProxyRoutePolicy(String policy) {
        // The value is placed inside single quotes as is, with no escaping of quotes in the
        // argument.
        return new SessionOption(PROXY_ROUTE_POLICY + "'" + policy + "'");
    }

    public static SessionOption withMaxOpenCursor(int maxOpenCursor) {
        return new SessionOption((SET_OPEN_CURSORS + maxOpenCursor));
    }

    public static SessionOption withNlsDateFormat(String dateFormat) {
        // The three NLS factories also quote the format as is, for example `alter session set
        // nls_date_format='YYYY-MM-DD'`.
        return new SessionOption((SET_NLS_DATE_FORMAT + "'" + dateFormat + "'"));
    }

    public static SessionOption withNlsTimestampFormat(String timestampFormat) {
        return new SessionOption((SET_NLS_TIMESTAMP_FORMAT + "'" + timestampFormat + "'"));
    }

    public static SessionOption withNlsTimestampTzFormat(String timestampTzFormat) {
        return new SessionOption((SET_NLS_TZ_TIMESTAMP_FORMAT + "'" + timestampTzFormat + "'"));
    }

    public static SessionOption withSelectLimit(long selectLimit) {
        return new SessionOption((SET_SQL_LIMIT + selectLimit));
    }

    /**
     * Null arguments are skipped and each option's statements are appended in argument order, so
     * `join(a, null, b)` holds a's statements followed by b's. A null or empty argument array
     * gives an option with no statements.
     */
    public static SessionOption join(SessionOption... opts) {
        SessionOption option = new SessionOption();
        if (opts != null && opts.length > 0) {
            option.statements = Arrays.stream(opts)
                    .filter(Objects::nonNull)
                    .flatMap(o -> o.statements.stream())
                    .collect(Collectors.toList());
        }
        return option;
    }

    public String getStatements() {
        return CollectionUtils.isEmpty(statements)
                ? ""
                : String.join(";", this.statements) + ";";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SessionOption option = (SessionOption) o;
        // Two options are equal only if they hold the same statements in the same order.
        return statements.equals(option.statements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statements);
    }
}
