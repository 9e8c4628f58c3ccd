/*
 * Holds every schema object of one Oracle-mode database in per-type maps plus a dependency list,
 * and names the concrete Oracle-mode class for each object kind. The resolve methods report which
 * class stands for each kind, and the acquire methods return the live collections, so whatever a
 * caller adds to a returned map is stored in this database. Each map starts as a LinkedHashMap
 * keyed by String, so it iterates in insertion order. Lombok generates getters for all fields, a
 * setter only for the table map, and equality that covers every field plus the superclass state.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.schema.AbstractDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Oracle-mode database holding the schema objects by type
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ObOracleDatabase extends AbstractDatabase {
    /**
     * Dependency records between objects. acquireDependencies returns this list unchanged, so
     * entries that callers add end up here.
     */
    private final List<ObOracleDependency> dependencies = new ArrayList<>();
    private final Map<String, ObOracleTablespace> tablespaceMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleTableGroup> tableGroupMapping = new LinkedHashMap<>();
    /**
     * The only non-final collection. The setter lets a caller swap in a whole new table map, and
     * acquireTableMapping then returns that replacement, whose ordering depends on the Map type
     * supplied.
     */
    @Setter
    private Map<String, ObOracleTable> tableMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleView> viewMapping = new LinkedHashMap<>();
    /**
     * Holds the same object class as synonymMapping but is a separate map, so an entry put into
     * one does not appear in the other.
     */
    private final Map<String, ObOracleSynonym> aliasMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleSequence> sequenceMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleObjUser> objUserMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleRole> roleMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleTrigger> triggerMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleFunction> functionMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleProcedure> procedureMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleSynonym> synonymMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleDatabaseLink> dbLinkMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleType> typeMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleTypeBody> typeBodyMapping = new LinkedHashMap<>();
    private final Map<String, ObOraclePackage> packageMapping = new LinkedHashMap<>();
    private final Map<String, ObOraclePackageBody> packageBodyMapping = new LinkedHashMap<>();

    public ObOracleDatabase() {
        super();
    }

    /**
     * Narrows the return type by casting the superclass value. A schema of another type stored
     * through the base class would make this throw ClassCastException.
     */
    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    /**
     * @see #getSchema()
     */
    public void setSchema(ObOracleSchema schema) {
        // Accepting only ObOracleSchema keeps values set through this class compatible with the
        // cast in getSchema.
        super.setSchema(schema);
    }

    public ObOracleDatabase(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * Each resolve method names the Oracle-mode class for one object kind. Changing a return value
     * changes which class is reported for that kind.
     */
    @Override
    public Class<ObOracleTablespace> resolveTablespaceClass() {
        return ObOracleTablespace.class;
    }

    @Override
    public Class<ObOracleTableGroup> resolveTableGroupClass() {
        return ObOracleTableGroup.class;
    }

    @Override
    public Class<ObOracleTable> resolveTableClass() {
        return ObOracleTable.class;
    }

    @Override
    public Class<ObOracleView> resolveViewClass() {
        return ObOracleView.class;
    }

    @Override
    public Class<ObOracleSequence> resolveSequenceClass() {
        return ObOracleSequence.class;
    }

    @Override
    public Class<ObOracleTrigger> resolveTriggerClass() {
        return ObOracleTrigger.class;
    }

    @Override
    public Class<ObOracleType> resolveTypeClass() {
        return ObOracleType.class;
    }

    @Override
    public Class<ObOraclePackage> resolvePackageClass() {
        return ObOraclePackage.class;
    }

    /**
     * Aliases and synonyms resolve to the same class, ObOracleSynonym; only the map they are kept
     * in differs.
     */
    @Override
    public Class<ObOracleSynonym> resolveAliasClass() {
        return ObOracleSynonym.class;
    }

    @Override
    public Class<ObOracleSynonym> resolveSynonymClass() {
        return ObOracleSynonym.class;
    }

    @Override
    public Class<ObOracleFunction> resolveFunctionClass() {
        return ObOracleFunction.class;
    }

    @Override
    public Class<ObOracleProcedure> resolveProcedureClass() {
        return ObOracleProcedure.class;
    }

    @Override
    public Class<ObOracleDatabaseLink> resolveDbLinkClass() {
        return ObOracleDatabaseLink.class;
    }

    @Override
    public Class<ObOracleTypeBody> resolveTypeBodyClass() {
        return ObOracleTypeBody.class;
    }

    @Override
    public Class<ObOraclePackageBody> resolvePackageBodyClass() {
        return ObOraclePackageBody.class;
    }

    /**
     * Each acquire method returns its field directly, not a copy, so additions and removals made
     * by callers change this database's contents.
     */
    @Override
    public List<ObOracleDependency> acquireDependencies() {
        return dependencies;
    }

    @Override
    public Map<String, ObOracleTablespace> acquireTablespaceMapping() {
        return tablespaceMapping;
    }

    @Override
    public Map<String, ObOracleTableGroup> acquireTableGroupMapping() {
        return tableGroupMapping;
    }

    /**
     * Unlike the other maps, this returns whatever map was last installed through setTableMapping.
     */
    @Override
    public Map<String, ObOracleTable> acquireTableMapping() {
        return tableMapping;
    }

    @Override
    public Map<String, ObOracleView> acquireViewMapping() {
        return viewMapping;
    }

    @Override
    public Map<String, ObOracleDatabaseLink> acquireDbLinkMapping() {
        return dbLinkMapping;
    }

    @Override
    public Map<String, ObOracleSequence> acquireSequenceMapping() {
        return sequenceMapping;
    }

    @Override
    public Map<String, ObOracleTrigger> acquireTriggerMapping() {
        return triggerMapping;
    }

    @Override
    public Map<String, ObOracleSynonym> acquireAliasMapping() {
        return aliasMapping;
    }

    @Override
    public Map<String, ObOracleSynonym> acquireSynonymMapping() {
        return synonymMapping;
    }

    @Override
    public Map<String, ObOracleType> acquireTypeMapping() {
        return typeMapping;
    }

    @Override
    public Map<String, ObOracleTypeBody> acquireTypeBodyMapping() {
        return typeBodyMapping;
    }

    @Override
    public Map<String, ObOracleFunction> acquireFunctionMapping() {
        return functionMapping;
    }

    @Override
    public Map<String, ObOracleProcedure> acquireProcedureMapping() {
        return procedureMapping;
    }

    @Override
    public Map<String, ObOraclePackage> acquirePackageMapping() {
        return packageMapping;
    }

    @Override
    public Map<String, ObOraclePackageBody> acquirePackageBodyMapping() {
        return packageBodyMapping;
    }

    @Override
    public Map<String, ObOracleObjUser> acquireObjUserMapping() {
        return objUserMapping;
    }

    @Override
    public Map<String, ObOracleRole> acquireRoleMapping() {
        return roleMapping;
    }
}
