/*
 * Pauses or slows loading according to per-server load status reported by the database. The
 * constructor loads the status once, then a single scheduled thread refreshes it every 200 ms into
 * a concurrent map keyed by server. tryAcquire refuses while any server reports PAUSE. When none
 * pauses but one reports SLOW, the acquire calls let the caller through after a short sleep
 * instead of polling. If the status cannot be queried, a placeholder entry that never pauses is
 * stored. close stops the refresh thread.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.LoadStatus;
import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.utils.ExecutorUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBServerLoadThrottle extends AbstractReentrantThrottle {

    private static final Logger log = LoggerFactory.getLogger(OBServerLoadThrottle.class);
    private static final String FORMAT = "Server: %22s \t Merge Status: %5s \t Mem Used Ratio: %4s \t Load Mode: %5s";
    /**
     * Only ever set to true. After that, toLogString shows no per-server lines and the
     * query-failure warning is not logged again.
     */
    private boolean noAuthOnMonitorMemTable;
    private final LoadParameter parameter;
    private final ScheduledExecutorService executorService;
    /**
     * putAll adds or replaces entries and nothing here removes them, so a server absent from a
     * later query keeps its last status.
     */
    private final Map<String, LoadStatus> observer2LoadStatus;

    public OBServerLoadThrottle(@NonNull LoadParameter parameter) {
        this.parameter = parameter;
        this.observer2LoadStatus = new ConcurrentHashMap<>();
        this.executorService = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("observer-load-refresher-"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        // The first refresh runs on the caller's thread, so the map is filled before any acquire;
        // the schedule then repeats it with no initial delay.
        refreshOBServerLoadStatus();
        this.executorService.scheduleAtFixedRate(() -> {
            try {
                refreshOBServerLoadStatus();
            } catch (Exception e) {
                log.warn("Refresh observer load status failed. Error: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        }, 0L, 200L, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getName() {
        return "OBServerLoadThrottle";
    }

    @Override
    public String toLogString() {
        // Once monitoring is disabled, a fixed text replaces the placeholder entry in the log.
        if (noAuthOnMonitorMemTable) {
            return "No Server Status";
        }
        return "\n\t" + observer2LoadStatus.entrySet().stream().map(entry -> {
            LoadStatus status = entry.getValue();
            return String.format(FORMAT,
                    entry.getKey(), status.isMerging(), status.getMemUsedPercent(), status.getLoadMode());
        }).collect(Collectors.joining("\n\t"));
    }

    @Override
    protected long pollingDuration() {
        return 100L;
    }

    @Override
    public void acquire(@NonNull Payload payload) throws InterruptedException {
        // Under SLOW the caller waits one polling interval and proceeds. Under PAUSE it falls
        // through to the base loop, which retries every 100 ms.
        if (isSlowLoadMode(payload)) {
            // slow mode, sleep a moment and then let it pass
            Thread.sleep(pollingDuration());
            return;
        }
        super.acquire(payload);
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        // Passes only when no server reports PAUSE; an empty map also passes.
        return observer2LoadStatus.values().stream()
                .noneMatch(s -> LoadStatus.LoadMode.PAUSE.equals(s.getLoadMode()));
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        if (isSlowLoadMode(payload)) {
            // slow mode, sleep a moment and then return true
            Thread.sleep(Math.min(pollingDuration(), TimeUnit.MILLISECONDS.convert(timeout, unit)));
            return true;
        }
        return super.tryAcquire(payload, timeout, unit);
    }

    @Override
    public void release(@NonNull Payload payload) {}

    @Override
    public void close() throws Exception {
        ExecutorUtils.gracefulShutdown(executorService, 500L);
    }

    private void refreshOBServerLoadStatus() {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        ConnectionKey connectionKey = parameter.getConnectionKey();
        // This check runs on every refresh, so in this mode the scheduled task keeps storing the
        // same placeholder and never queries.
        if (parameter.hasNoSysPrivileges() && serverMode.isPreviousV4()) {
            // without sys privileges before V4 nothing can be queried, use a virtual status [false, 0.01]
            observer2LoadStatus.put("0.0.0.0", new LoadStatus(false, 0.01D));
            noAuthOnMonitorMemTable = true;
            return;
        }
        try {
            // The query's per-server results for the connection's tenant are merged into the map.
            observer2LoadStatus
                    .putAll(connectionKey.getMetadataProvider().queryObserverLoad(serverMode, connectionKey.getTenant()));
        } catch (Exception e) {
            // The warning is logged only for the first failure; later failures store the
            // placeholder silently.
            if (!noAuthOnMonitorMemTable) {
                log.warn("No authorized to query system tables/views, real-time monitor on mem-table will be disabled. errMsg: {}",
                        e.getMessage());
                noAuthOnMonitorMemTable = true;
            }
            // nothing can be monitored on observers, give a virtual status and always allows loading
            observer2LoadStatus.put("0.0.0.0", new LoadStatus(false, 0.01D));
        }
    }

    private boolean isSlowLoadMode(Payload payload) {
        // SLOW counts only when tryAcquire passes, so PAUSE on any server takes precedence over
        // SLOW on another.
        return tryAcquire(payload)
                && observer2LoadStatus.values().stream().anyMatch(s -> LoadStatus.LoadMode.SLOW.equals(s.getLoadMode()));
    }

}
