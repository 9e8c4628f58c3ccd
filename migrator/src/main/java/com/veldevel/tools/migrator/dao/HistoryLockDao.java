/*
 * Keeps named locks as rows of history_lock, where a row holds a lock for its lock_by owner until
 * lock_until; the three calls insert, release or purge such rows.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;

public class HistoryLockDao {

    private static final String ACQUIRE_LOCK_SQL =
        "INSERT INTO history_lock (`lock_name`, `lock_by`, `lock_until`) VALUES (?, ?, ?)";
    private static final String RELEASE_LOCK_SQL = "DELETE FROM history_lock WHERE lock_name = ? and lock_by = ?";
    private static final String REMOVE_EXPIRED_LOCK_SQL =
        "DELETE FROM history_lock WHERE lock_name = ? and lock_until < now()";

    public static void acquireLock(
        Connection connection, String lockName, String lockBy, LocalDateTime lockUntil) throws SQLException {
        // Taking the lock rests on this INSERT alone; if the table rejects a second row for the
        // same name, the call throws SQLException.
        DaoUtils.update(connection, ACQUIRE_LOCK_SQL, lockName, lockBy, lockUntil);
    }

    /**
     * Name and owner must both match, so one holder cannot delete another holder's row.
     */
    public static void releaseLock(Connection connection, String lockName, String lockBy) throws SQLException {
        DaoUtils.update(connection, RELEASE_LOCK_SQL, lockName, lockBy);
    }

    /**
     * Deletes by expiry alone, whoever holds the row.
     */
    public static void removeExpiredLock(Connection connection, String lockName) throws SQLException {
        DaoUtils.update(connection, REMOVE_EXPIRED_LOCK_SQL, lockName);
    }
}
