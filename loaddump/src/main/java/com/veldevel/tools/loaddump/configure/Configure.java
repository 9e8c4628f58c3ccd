/*
 * Holds the settings for one schema in a run and turns per-object-type white and black lists into
 * the tail of a SQL name condition. The two list maps can only be filled through their getters.
 * getFilterString then reads both maps for one ObjectType and picks IN, NOT IN, IS NULL or IS NOT
 * NULL; the caller puts the column before the returned text. Global, the session manager and the
 * include set are held for other code to read.
 */
package com.veldevel.tools.loaddump.configure;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

public class Configure {

    private final DbType dbType;
    private final String schemaName;
    /**
     * Keyed by object type; a missing key and an empty set both count as no list. Both maps are
     * created here and never replaced, so callers of the getters change them in place.
     */
    private final Map<ObjectType, Set<String>> blackListMap = new HashMap<>();
    private final Map<ObjectType, Set<String>> whiteListMap = new HashMap<>();
    private final SessionManager sessionManager;
    private final Set<String> includeObjectTypes;
    private Global global;
    private boolean ignoreCycleReference;
    private boolean ignoreCheckReference;
    private String sequencePolicy;

    public Configure(@NonNull Global global, @NonNull DbType dbType, @NonNull String schemaName,
            @NonNull String sequencePolicy) {
        // Leaves the session manager null and the include set empty. Lombok's @NonNull makes both
        // constructors throw NullPointerException when a marked argument is null.
        this(global, dbType, schemaName, null, null, sequencePolicy);
    }

    public Configure(@NonNull Global global, @NonNull DbType dbType, @NonNull String schemaName,
            SessionManager sessionManager, Set<String> includeObjectTypes, String sequencePolicy) {
        this.global = global;
        this.dbType = dbType;
        this.sessionManager = sessionManager;
        this.schemaName = schemaName;
        // A null include set becomes an empty one, so getIncludeObjectTypes never returns null.
        this.includeObjectTypes = includeObjectTypes == null ? new HashSet<>() : includeObjectTypes;
        this.sequencePolicy = sequencePolicy;
    }

    /**
     * 根据object type的黑白名单构造拼接过滤条件
     */
    public String getFilterString(ObjectType objectType) {
        Set<String> whitelist = whiteListMap.get(objectType);
        Set<String> blacklist = blackListMap.get(objectType);
        // With no whitelist the blacklist alone decides; with neither list, the condition matches
        // every non-null name.
        if (CollectionUtils.isEmpty(whitelist)) {
            if (CollectionUtils.isEmpty(blacklist)) {
                return "IS NOT NULL";
            }
            return "NOT IN (" + joinValueString(blacklist) + ")";
        }
        if (CollectionUtils.isNotEmpty(blacklist)) {
            // A copy is reduced, so the set stored in whiteListMap stays as the caller filled it.
            whitelist = new HashSet<>(whitelist);
            whitelist.removeAll(blacklist);
            // Every white-listed name is also black-listed: names are never null, so none matches.
            if (CollectionUtils.isEmpty(whitelist)) {
                return "IS NULL";
            }
        }
        // Example: whitelist {A, B} and blacklist {B} leave {A} and give IN ('A').
        return "IN (" + joinValueString(whitelist) + ")";
    }

    private String joinValueString(Collection<String> collection) {
        // Quotes each name as a SQL string literal and doubles any quote inside it, so O'X becomes
        // 'O''X'. Values come out in the set's iteration order, so their order in the list is not
        // fixed.
        return collection.stream().map(e -> "'" + e.replace("'", "''") + "'").collect(Collectors.joining(","));
    }


    public DbType getDbType() {
        return dbType;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public Map<ObjectType, Set<String>> getBlackListMap() {
        return blackListMap;
    }

    public Map<ObjectType, Set<String>> getWhiteListMap() {
        return whiteListMap;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public Set<String> getIncludeObjectTypes() {
        return includeObjectTypes;
    }

    public Global getGlobal() {
        return global;
    }

    public boolean isIgnoreCycleReference() {
        return ignoreCycleReference;
    }

    public boolean isIgnoreCheckReference() {
        return ignoreCheckReference;
    }

    public String getSequencePolicy() {
        return sequencePolicy;
    }

    public void setGlobal(Global global) {
        this.global = global;
    }

    public void setIgnoreCycleReference(boolean ignoreCycleReference) {
        this.ignoreCycleReference = ignoreCycleReference;
    }

    public void setIgnoreCheckReference(boolean ignoreCheckReference) {
        this.ignoreCheckReference = ignoreCheckReference;
    }

    public void setSequencePolicy(String sequencePolicy) {
        this.sequencePolicy = sequencePolicy;
    }
}
