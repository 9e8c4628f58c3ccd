/*
 * Base for database-level schema objects whose defaults a dialect subclass overrides piece by
 * piece. The capability flags default to true. The class resolvers throw until overridden. The
 * name-keyed mapping methods log a warning and return an empty map. buildDefinition walks the
 * mappings in a fixed category order, pulling each object's own definitions into one list. It then
 * hands that list to sortByDependencies, which reorders it through an ObjectRelationGraph only
 * when the subclass reports dependencies. The single-name lookups read from the same mapping
 * methods, so overriding a mapping is enough to make both lookup and definition building see its
 * objects.
 */
package com.veldevel.tools.loaddump.schema;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.ClassUtils;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractDatabase extends AbstractOwnership implements IDefiner {

    public AbstractDatabase(AbstractSchema schema) {
        super(schema);
    }

    /**
     * Capability flags all default to true, so a dialect overrides only the kinds it lacks. No
     * method shown here reads these flags, so skipping an unsupported kind is up to the caller.
     */
    public boolean isTablespaceSupported() {
        return true;
    }

    public boolean isTableGroupSupported() {
        return true;
    }

    public boolean isSequenceSupported() {
        return true;
    }

    public boolean isAliasSupported() {
        return true;
    }

    public boolean isTriggerSupported() {
        return true;
    }

    public boolean isDbLinkSupported() {
        return true;
    }

    public boolean isSynonymSupported() {
        return true;
    }

    public boolean isFunctionSupported() {
        return true;
    }

    public boolean isProcedureSupported() {
        return true;
    }

    public boolean isTypeSupported() {
        return true;
    }

    public boolean isTypeBodySupported() {
        return true;
    }

    public boolean isPackageSupported() {
        return true;
    }

    public boolean isPackageBodySupported() {
        return true;
    }

    public boolean isMaterializedViewSupported() {
        return true;
    }

    /**
     * Each class resolver throws UnsupportedOperationException unless a subclass overrides it. A
     * caller asking for a kind the dialect never wired up therefore fails at once rather than
     * receiving null.
     */
    public Class<? extends AbstractTablespace> resolveTablespaceClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractTableGroup> resolveTableGroupClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractTable> resolveTableClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractView> resolveViewClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractSequence> resolveSequenceClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractTrigger> resolveTriggerClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractFunction> resolveFunctionClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractProcedure> resolveProcedureClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    /**
     * Aliases resolve to an AbstractSynonym subclass, the same bound as resolveSynonymClass. A
     * dialect may return one class for both, but the two resolvers are overridden separately.
     */
    public Class<? extends AbstractSynonym> resolveAliasClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractSynonym> resolveSynonymClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractDatabaseLink> resolveDbLinkClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractType> resolveTypeClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractTypeBody> resolveTypeBodyClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractPackage> resolvePackageClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Class<? extends AbstractPackageBody> resolvePackageBodyClass() {
        throw new UnsupportedOperationException("Not Implement");
    }

    /**
     * Every single-name lookup calls its mapping method afresh and returns Map.get on it. An
     * unknown name gives null, and the key must match exactly as the subclass stored it. With the
     * default mapping, each call also logs a warning and returns null, because the map is new and
     * empty.
     */
    public AbstractTablespace acquireTablespace(String tablespaceName) {
        return acquireTablespaceMapping().get(tablespaceName);
    }

    public AbstractTableGroup acquireTableGroup(String tableGroupName) {
        return acquireTableGroupMapping().get(tableGroupName);
    }

    public AbstractTable acquireTable(String tableName) {
        return acquireTableMapping().get(tableName);
    }

    public AbstractView acquireView(String viewName) {
        return acquireViewMapping().get(viewName);
    }

    public AbstractSequence acquireSequence(String sequenceName) {
        return acquireSequenceMapping().get(sequenceName);
    }

    public AbstractTrigger acquireTrigger(String triggerName) {
        return acquireTriggerMapping().get(triggerName);
    }

    public AbstractFunction acquireFunction(String functionName) {
        return acquireFunctionMapping().get(functionName);
    }

    public AbstractProcedure acquireProcedure(String procedureName) {
        return acquireProcedureMapping().get(procedureName);
    }

    /**
     * Alias lookup reads acquireAliasMapping, not the synonym mapping, even though both hold
     * AbstractSynonym values.
     */
    public AbstractSynonym acquireAlias(String aliasName) {
        return acquireAliasMapping().get(aliasName);
    }

    public AbstractSynonym acquireSynonym(String synonymName) {
        return acquireSynonymMapping().get(synonymName);
    }

    public AbstractDatabaseLink acquireDbLink(String dbLinkName) {
        return acquireDbLinkMapping().get(dbLinkName);
    }

    public AbstractType acquireType(String typeName) {
        return acquireTypeMapping().get(typeName);
    }

    public AbstractTypeBody acquireTypeBody(String typeBodyName) {
        return acquireTypeBodyMapping().get(typeBodyName);
    }

    public AbstractPackage acquirePackage(String packageName) {
        return acquirePackageMapping().get(packageName);
    }

    public AbstractPackageBody acquirePackageBody(String packageBodyName) {
        return acquirePackageBodyMapping().get(packageBodyName);
    }

    /**
     * The default logs a warning and returns a new, empty, mutable list. An empty result makes
     * sortByDependencies return the definitions exactly as buildDefinition collected them.
     */
    public List<? extends AbstractDependency> acquireDependencies() {
        log.warn("{} does't implement acquireDependencies()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Lists.newArrayList();
    }

    /**
     * Each mapping default logs a warning with the concrete class's abbreviated name and returns a
     * fresh empty LinkedHashMap on every call. Loops over it do nothing, and anything put into the
     * returned map is not kept. An override's iteration order becomes the emit order within that
     * category in buildDefinition.
     */
    public Map<String, ? extends AbstractTablespace> acquireTablespaceMapping() {
        log.warn("{} does't implement acquireTablespaceMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractView> acquireViewMapping() {
        log.warn("{} does't implement acquireViewMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractTableGroup> acquireTableGroupMapping() {
        log.warn("{} does't implement acquireTableGroupMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractTable> acquireTableMapping() {
        log.warn("{} does't implement acquireTableMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractJob> acquireJobMapping() {
        log.warn("{} does't implement acquireJobMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractEvent> acquireEventMapping() {
        log.warn("{} does't implement acquireEventMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractSynonym> acquireAliasMapping() {
        log.warn("{} does't implement acquireAliasMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractSynonym> acquireSynonymMapping() {
        log.warn("{} does't implement acquireSynonymMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractTrigger> acquireTriggerMapping() {
        log.warn("{} does't implement acquireTriggerMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractSequence> acquireSequenceMapping() {
        log.warn("{} does't implement acquireSequenceMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractFunction> acquireFunctionMapping() {
        log.warn("{} does't implement acquireFunctionMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractProcedure> acquireProcedureMapping() {
        log.warn("{} does't implement acquireProcedureMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractDatabaseLink> acquireDbLinkMapping() {
        log.warn("{} does't implement acquireDatabaseLinkMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractType> acquireTypeMapping() {
        log.warn("{} does't implement acquireTypeMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractTypeBody> acquireTypeBodyMapping() {
        log.warn("{} does't implement acquireTypeBodyMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractPackage> acquirePackageMapping() {
        log.warn("{} does't implement acquirePackageMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    public Map<String, ? extends AbstractPackageBody> acquirePackageBodyMapping() {
        log.warn("{} does't implement acquirePackageBodyMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    /**
     * Users are emitted last in buildDefinition, after roles.
     */
    public Map<String, ? extends AbstractObjUser> acquireObjUserMapping() {
        log.warn("{} does't implement acquireObjUserMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    /**
     * Roles are read in buildDefinition just before the user mapping.
     */
    public Map<String, ? extends AbstractRole> acquireRoleMapping() {
        log.warn("{} does't implement acquireRoleMapping()", ClassUtils.getAbbreviatedName(this.getClass()));
        return Maps.newLinkedHashMap();
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // Collects every category's definitions into one list in the fixed order below. An
        // UnsupportedGrammarException thrown by any object's buildDefinition ends the whole build,
        // and no partial list is returned.
        List<ObjectDefine> objectDefines = new ArrayList<>();
        // tablespace
        for (AbstractTablespace tablespace : acquireTablespaceMapping().values()) {
            // Results are appended through CollectionUtils.addAllIgnoreNull, one object at a time,
            // in the mapping's iteration order.
            CollectionUtils.addAllIgnoreNull(objectDefines, tablespace.buildDefinition());
        }
        // Tables follow tablespaces directly and come before table groups. So with one tablespace,
        // two tables and one group, the list holds the tablespace's definitions, then both
        // tables', then the group's.
        for (AbstractTable table : acquireTableMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, table.buildDefinition());
        }
        // tablegroup
        for (AbstractTableGroup tableGroup : acquireTableGroupMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, tableGroup.buildDefinition());
        }

        // sequence
        for (AbstractSequence sequence : acquireSequenceMapping().values()) {
            // Sequences come after all table-related categories and before views.
            CollectionUtils.addAllIgnoreNull(objectDefines, sequence.buildDefinition());
        }

        // view
        for (AbstractView view : acquireViewMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, view.buildDefinition());
        }

        // synonym
        for (AbstractSynonym synonym : acquireSynonymMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, synonym.buildDefinition());
        }

        // type
        for (AbstractType type : acquireTypeMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, type.buildDefinition());
        }

        // typebody
        for (AbstractTypeBody typeBody : acquireTypeBodyMapping().values()) {
            // Type bodies are appended only after every type, so each body follows its type in the
            // unsorted order.
            CollectionUtils.addAllIgnoreNull(objectDefines, typeBody.buildDefinition());
        }

        // package
        for (AbstractPackage packagie : acquirePackageMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, packagie.buildDefinition());
        }

        // packagebody
        for (AbstractPackageBody packageBody : acquirePackageBodyMapping().values()) {
            // Package bodies likewise follow all packages.
            CollectionUtils.addAllIgnoreNull(objectDefines, packageBody.buildDefinition());
        }

        // trigger
        for (AbstractTrigger trigger : acquireTriggerMapping().values()) {
            // Triggers come after packages and package bodies and before procedures and functions.
            CollectionUtils.addAllIgnoreNull(objectDefines, trigger.buildDefinition());
        }

        // procedure
        for (AbstractProcedure procedure : acquireProcedureMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, procedure.buildDefinition());
        }

        // function
        for (AbstractFunction function : acquireFunctionMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, function.buildDefinition());
        }

        // dblink
        for (AbstractDatabaseLink dblink : acquireDbLinkMapping().values()) {
            // Database links come after functions and before roles.
            CollectionUtils.addAllIgnoreNull(objectDefines, dblink.buildDefinition());
        }

        // role, before the users it may be granted to
        for (AbstractRole role : acquireRoleMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, role.buildDefinition());
        }

        // user
        for (AbstractObjUser objUser : acquireObjUserMapping().values()) {
            CollectionUtils.addAllIgnoreNull(objectDefines, objUser.buildDefinition());
        }

        // The fixed category order is the final order only when sortByDependencies short-circuits.
        // Otherwise the graph's result is returned instead.
        return sortByDependencies(objectDefines);
    }

    /**
     * Default quote character for this definer; a subclass overrides it to supply its own.
     */
    @Override
    public String getQuotaCharacter() {
        return "";
    }

    /**
     * Builds an ObjectRelationGraph sized by the dependency count. It adds one edge per
     * dependency, from buildPredecessor's key to buildSuccessor's key, and returns
     * groupByDepthFirst applied to the definitions. For example, a dependency of VIEW V1 on TABLE
     * T1 without schema prefixes adds the edge "[VIEW]V1" to "[TABLE]T1".
     */
    public List<ObjectDefine> sortByDependencies(List<ObjectDefine> objectDefines) {
        Collection<? extends AbstractDependency> deps = acquireDependencies();
        // If either side is empty, the input list instance is returned unchanged, so callers may
        // get back the very list they passed.
        if (CollectionUtils.isEmpty(deps) || CollectionUtils.isEmpty(objectDefines)) {
            // no dependencies no operate
            return objectDefines;
        }
        ObjectRelationGraph graph = new ObjectRelationGraph(deps.size());
        for (AbstractDependency dep : deps) {
            graph.add(dep.buildPredecessor(), dep.buildSuccessor());
        }
        return graph.groupByDepthFirst(objectDefines);
    }

}
