/*
 * Turns --remap-table requests into a routing plan for a load. create parses and checks the
 * options, and prepare matches each rule against the tables found in the native dump. After that,
 * routeTable and routeOwnedObject send every object into the single default target schema,
 * renaming only tables with a resolved rule. The resolved mappings are filled once by prepare, so
 * routing, getSourceTableNames and isSelectedSourceTable reflect rules only after that call. The
 * plan also passes cacheRewrittenSql and getRewrittenSql through to its RewrittenDdlStore, and it
 * rejects foreign-key dependency graphs that hold cycles longer than a self-reference.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.RemapOptions;
import com.veldevel.tools.loaddump.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves table Remap requests into routing and DDL-edit metadata.
 */
public final class RemapPlan implements RewrittenDdlProvider {

    private final ServerMode serverMode;
    private final RemapObjectId.Identifier defaultTargetSchema;
    private final List<TableRule> tableRules;
    /**
     * Maps each resolved source table to its new table name, in rule order; written only by
     * prepare and read by routing and the selection queries.
     */
    private final Map<RemapObjectId, RemapObjectId.Identifier> resolvedTableMappings = new LinkedHashMap<>();
    /**
     * Table names grouped by schema name, filled from the inventory in prepare and kept in
     * insertion order.
     */
    private final Map<String, Set<String>> sourceTablesBySchema = new LinkedHashMap<>();
    /**
     * Every table from the prepare inventory; resolve searches only this set, so a rule can match
     * only a table present in the dump.
     */
    private final Set<RemapObjectId> sourceTables = new LinkedHashSet<>();
    private final RewrittenDdlStore rewrittenDdl = new RewrittenDdlStore();
    /**
     * Becomes true once prepare has resolved all rules; any later prepare call returns at once and
     * ignores its inventory.
     */
    private boolean prepared;

    private RemapPlan(ServerMode serverMode, RemapObjectId.Identifier defaultTargetSchema,
            List<TableRule> tableRules) {
        this.serverMode = serverMode;
        this.defaultTargetSchema = defaultTargetSchema;
        // Copied and wrapped so that later changes to the caller's list cannot alter the rules.
        this.tableRules = Collections.unmodifiableList(new ArrayList<>(tableRules));
    }

    /**
     * Parses target schema and explicit table-name requests without consulting database
     * metadata or source DDL text.
     */
    public static RemapPlan create(RemapOptions options, ServerMode serverMode,
            String defaultTargetSchema) {
        Preconditions.checkArgument(options != null, "Remap options must not be null");
        Preconditions.checkArgument(serverMode != null, "Server mode is required to parse remap options");
        Preconditions.checkArgument(!options.hasDatabaseOptions(),
                "Table Remap cannot use --remap-database/--remap-schema");
        RemapOptionParser optionParser = new RemapOptionParser(serverMode);
        // Normalized for the server mode by the same parser as the rule identifiers, and used as
        // the schema of every routed object.
        RemapObjectId.Identifier defaultSchema = optionParser.normalizedIdentifier(defaultTargetSchema);

        List<TableRule> rules = new ArrayList<>();
        Set<String> rawSources = new HashSet<>();
        // Each mapping pairs a source with a target; the source may carry a schema but the target
        // may not, because routed tables always land in the default schema.
        for (RemapOptionParser.Mapping pair : optionParser.parseMappings(options.getTableOptions(),
                "--remap-table")) {
            List<String> sourceParts = optionParser.splitIdentifier(pair.getSource());
            Preconditions.checkArgument(sourceParts.size() == 1 || sourceParts.size() == 2,
                    "Invalid --remap-table source '%s': expected [source_schema.]source_table",
                    pair.getSource());
            List<String> targetParts = optionParser.splitIdentifier(pair.getTarget());
            Preconditions.checkArgument(targetParts.size() == 1,
                    "Invalid --remap-table target '%s': target must be an unqualified table name",
                    pair.getTarget());
            RemapObjectId.Identifier sourceSchema = sourceParts.size() == 2
                    ? optionParser.parseIdentifier(sourceParts.get(0)) : null;
            RemapObjectId.Identifier sourceTable =
                    optionParser.parseIdentifier(sourceParts.get(sourceParts.size() - 1));
            RemapObjectId.Identifier targetTable = optionParser.parseIdentifier(targetParts.get(0));
            // The key is the parsed text with an optional 'schema.' prefix, so 'orders' and
            // 's1.orders' are different keys here even when they name the same table; that
            // collision is caught in prepare instead.
            String sourceKey = (sourceSchema == null ? "" : sourceSchema.getValue() + ".")
                    + sourceTable.getValue();
            Preconditions.checkArgument(rawSources.add(sourceKey),
                    "Duplicate remap source table: %s", sourceKey);
            rules.add(new TableRule(sourceSchema, sourceTable, targetTable));
        }
        return new RemapPlan(serverMode, defaultSchema, rules);
    }

    /**
     * Resolves parsed requests against the physical table inventory discovered from native DDL.
     */
    public synchronized void prepare(Collection<RemapObjectId> sourceTableInventory) {
        if (prepared) {
            return;
        }
        // Every rule is resolved against this inventory, so a null or empty one fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(sourceTableInventory != null && !sourceTableInventory.isEmpty(),
                "Remap requires a non-empty native obdumper DDL directory");
        for (RemapObjectId source : sourceTableInventory) {
            sourceTables.add(source);
            sourceTablesBySchema.computeIfAbsent(source.getSchemaName(), ignored -> new LinkedHashSet<>())
                    .add(source.getName());
        }
        for (TableRule rule : tableRules) {
            RemapObjectId resolvedSource = resolve(rule);
            // A rule whose table is absent from the dump stops preparation instead of being
            // ignored.
            Preconditions.checkArgument(resolvedSource != null,
                    "Cannot resolve --remap-table source '%s': no matching TABLE DDL was found in "
                            + "the native obdumper directory", rule.sourceName());
            // Catches rules that differ in text but name the same table, e.g. 'orders' resolving
            // to s1.orders next to an explicit 's1.orders'.
            Preconditions.checkArgument(!resolvedTableMappings.containsKey(resolvedSource),
                    "Duplicate remap source table after schema resolution: %s", resolvedSource);
            resolvedTableMappings.put(resolvedSource, rule.targetTable);
        }
        // Reached only when every rule has resolved; the loop below logs each mapped source with
        // its routed target.
        prepared = true;
        for (Map.Entry<RemapObjectId, RemapObjectId.Identifier> entry
                : resolvedTableMappings.entrySet()) {
            RemapObjectId target = routeTable(entry.getKey());
            LogUtils.info("Remap table: {} -> {}", entry.getKey(), target);
        }
    }

    /**
     * A qualified rule matches only that exact schema and table in the inventory; an unqualified
     * rule is compared by table name against every schema.
     */
    private RemapObjectId resolve(TableRule rule) {
        if (rule.sourceSchema != null) {
            RemapObjectId source = new RemapObjectId(rule.sourceSchema, rule.sourceTable);
            return sourceTables.contains(source) ? source : null;
        }
        List<RemapObjectId> matches = new ArrayList<>();
        for (RemapObjectId source : sourceTables) {
            if (source.getName().equals(rule.sourceTable.getValue())) {
                matches.add(source);
            }
        }
        // A name held by two or more schemas makes the rule ambiguous; the message lists those
        // schemas, e.g. 's1, s2'.
        Preconditions.checkArgument(matches.size() <= 1,
                "Ambiguous --remap-table source '%s': found in schemas %s; qualify the source schema",
                rule.sourceTable.getValue(), joinSchemas(matches));
        // No match returns null, which prepare turns into an error.
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static String joinSchemas(List<RemapObjectId> matches) {
        List<String> schemas = new ArrayList<>();
        for (RemapObjectId match : matches) {
            schemas.add(match.getSchemaName());
        }
        return String.join(", ", schemas);
    }

    /**
     * Builds an id from dump path components, normalizing both with pathIdentifier for this server
     * mode.
     */
    public RemapObjectId sourceObjectId(String schema, String objectName) {
        RemapOptionParser optionParser = new RemapOptionParser(serverMode);
        return new RemapObjectId(optionParser.pathIdentifier(schema),
                optionParser.pathIdentifier(objectName));
    }

    /**
     * Every table goes to the default target schema, and only tables with a resolved rule change
     * name. With default schema T and the rule orders -> orders_v2, s1.orders routes to
     * T.orders_v2 and s1.items routes to T.items.
     */
    public RemapObjectId routeTable(RemapObjectId source) {
        RemapObjectId.Identifier targetName = resolvedTableMappings.get(source);
        if (targetName == null) {
            targetName = source.getObjectName();
        }
        return new RemapObjectId(defaultTargetSchema, targetName);
    }

    /**
     * Owned objects intentionally ignore explicit TABLE selectors.
     */
    RemapObjectId routeOwnedObject(RemapObjectId source) {
        return new RemapObjectId(defaultTargetSchema, source.getObjectName());
    }

    /**
     * Returns the resolved source tables of the given schema that have a remap rule.
     */
    public Set<String> getSourceTableNames(String sourceSchema) {
        // The schema is normalized like a path component before it is compared with the resolved
        // sources' schema names; before prepare there are no resolved sources, so the result is
        // empty.
        RemapObjectId.Identifier normalized =
                new RemapOptionParser(serverMode).pathIdentifier(sourceSchema);
        Set<String> names = new LinkedHashSet<>();
        for (RemapObjectId source : resolvedTableMappings.keySet()) {
            if (source.getSchemaName().equals(normalized.getValue())) {
                names.add(source.getName());
            }
        }
        return Collections.unmodifiableSet(names);
    }

    /**
     * Returns the target table names of all remap rules.
     */
    public Set<String> getTargetTableNames() {
        Set<String> names = new LinkedHashSet<>();
        // Read from the parsed rules rather than the resolved mappings, so this works before
        // prepare.
        for (TableRule rule : tableRules) {
            names.add(rule.targetTable.getValue());
        }
        return Collections.unmodifiableSet(names);
    }

    public boolean isSelectedSourceTable(RemapObjectId source) {
        return resolvedTableMappings.containsKey(source);
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    public void cacheRewrittenSql(Map<String, List<String>> statementsByFile) {
        rewrittenDdl.publish(statementsByFile);
    }

    @Override
    public String getRewrittenSql(String filePath, int statementIndex) {
        return rewrittenDdl.getRewrittenSql(filePath, statementIndex);
    }

    /**
     * Only keys of the map are walked as nodes, and a dependency that is not a key counts as a
     * leaf. Any cycle longer than one node throws, naming the key where the search started.
     */
    public void validateNoCircularForeignKeys(Map<RemapObjectId, Set<RemapObjectId>> dependencies) {
        Set<RemapObjectId> visiting = new HashSet<>();
        Set<RemapObjectId> visited = new HashSet<>();
        for (RemapObjectId source : dependencies.keySet()) {
            if (hasCycle(source, dependencies, visiting, visited)) {
                throw new IllegalArgumentException(
                        "Circular foreign-key dependency is unsupported with Remap: " + source);
            }
        }
    }

    /**
     * Depth-first search: a node in visited is fully explored and cycle-free, and a node in
     * visiting lies on the current path, so reaching it again closes a cycle. With A -> B and B ->
     * A, the walk adds A, then B, then finds A still in visiting and returns true.
     */
    private boolean hasCycle(RemapObjectId current, Map<RemapObjectId, Set<RemapObjectId>> dependencies,
            Set<RemapObjectId> visiting, Set<RemapObjectId> visited) {
        if (visited.contains(current)) {
            return false;
        }
        if (!visiting.add(current)) {
            return true;
        }
        for (RemapObjectId dependency : dependencies.getOrDefault(current, Collections.emptySet())) {
            if (dependency.equals(current)) {
                // A self-reference is supported, while a longer cycle is not.
                continue;
            }
            if (dependencies.containsKey(dependency) && hasCycle(dependency, dependencies, visiting, visited)) {
                return true;
            }
        }
        // Moving the node from visiting to visited lets later searches reuse the result without
        // walking it again.
        visiting.remove(current);
        visited.add(current);
        return false;
    }

    private static final class TableRule {

        private final RemapObjectId.Identifier sourceSchema;
        private final RemapObjectId.Identifier sourceTable;
        private final RemapObjectId.Identifier targetTable;

        private TableRule(RemapObjectId.Identifier sourceSchema, RemapObjectId.Identifier sourceTable,
                RemapObjectId.Identifier targetTable) {
            this.sourceSchema = sourceSchema;
            this.sourceTable = sourceTable;
            this.targetTable = targetTable;
        }

        /**
         * Rule source as written, used only in error messages.
         */
        private String sourceName() {
            return sourceSchema == null ? sourceTable.getValue()
                    : sourceSchema.getValue() + "." + sourceTable.getValue();
        }
    }
}
