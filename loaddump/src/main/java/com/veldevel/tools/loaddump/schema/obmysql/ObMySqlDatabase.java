/*
 * Describes one OceanBase MySQL-mode database within a schema. It keeps ordered, name-keyed maps
 * of table groups, tables, views, functions, procedures, sequences and object users, plus a
 * dependency list. The acquire methods hand out these same mutable instances, so callers fill and
 * read them in place. The is*Supported overrides all return false, and the resolve methods name
 * the concrete table group, table and view classes for this mode. Every map is a LinkedHashMap, so
 * iteration follows insertion order.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractDatabase;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class for Database definition interface of OceanBase MySQL mode
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlDatabase extends AbstractDatabase {
    /**
     * Dependencies
     */
    private final List<ObMySqlDependency> dependencies = new ArrayList<>();
    /**
     * Table group type to <GroupName,Table Group> map
     */
    private final Map<String, ObMySqlTableGroup> tableGroupMapping = new LinkedHashMap<>();
    /**
     * Table type to <ToName, Table> map
     */
    private final Map<String, ObMySqlTable> tableMapping = new LinkedHashMap<>();
    /**
     * View type to <ToName, View> map
     */
    private final Map<String, ObMySqlView> viewMapping = new LinkedHashMap<>();
    /**
     * Function type to <FunctionName,Function> map
     */
    private final Map<String, ObMySqlFunction> functionMapping = new LinkedHashMap<>();
    /**
     * Procedure type to <ProcedureName,Procedure> map
     */
    private final Map<String,ObMySqlProcedure> procedureMapping = new LinkedHashMap<>();
    /**
     * Sequence type to <SequenceName,Sequence> map
     */
    private final Map<String, ObMySqlSequence> sequenceMapping = new LinkedHashMap<>();
    /**
     * User type to <UserName,User> map
     */
    private final Map<String, ObMySqlObjUser> objUserMapping = new LinkedHashMap<>();

    /**
     * Only an ObMySqlSchema is accepted here, so for objects built through this constructor the
     * cast in getSchema succeeds.
     */
    public ObMySqlDatabase(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public ObMySqlSchema getSchema() {
        return (ObMySqlSchema) super.getSchema();
    }

    /**
     * Returning false declares tablespaces unsupported in this mode. The overrides that follow do
     * the same for aliases, triggers, database links, synonyms, functions, procedures, types, type
     * bodies, packages, package bodies and sequences.
     */
    @Override
    public boolean isTablespaceSupported() {
        return false;
    }
    @Override
    public boolean isAliasSupported() {
        return false;
    }

    @Override
    public boolean isTriggerSupported() {
        return false;
    }

    @Override
    public boolean isDbLinkSupported() {
        return false;
    }

    @Override
    public boolean isSynonymSupported() {
        return false;
    }

    @Override
    public boolean isFunctionSupported() {
        return false;
    }

    @Override
    public boolean isProcedureSupported() {
        return false;
    }

    @Override
    public boolean isTypeSupported() {
        return false;
    }

    @Override
    public boolean isTypeBodySupported() {
        return false;
    }

    @Override
    public boolean isPackageSupported() {
        return false;
    }

    @Override
    public boolean isPackageBodySupported() {
        return false;
    }

    @Override
    public boolean isSequenceSupported() {
        return false;
    }

    @Override
    public Class<ObMySqlTableGroup> resolveTableGroupClass() {
        // Names the concrete class used for table groups in this mode; the table and view
        // resolvers below follow the same pattern.
        return ObMySqlTableGroup.class;
    }

    @Override
    public Class<ObMySqlTable> resolveTableClass() {
        return ObMySqlTable.class;
    }

    @Override
    public Class<ObMySqlView> resolveViewClass() {
        return ObMySqlView.class;
    }

    @Override
    public List<ObMySqlDependency> acquireDependencies() {
        // Returns the live list rather than a copy, so anything a caller adds is seen by every
        // later caller; the mapping getters below behave the same way.
        return dependencies;
    }

    @Override
    public Map<String, ObMySqlView> acquireViewMapping() {
        return viewMapping;
    }

    @Override
    public Map<String, ObMySqlTable> acquireTableMapping() {
        return tableMapping;
    }

    @Override
    public Map<String, ObMySqlFunction> acquireFunctionMapping() {
        return functionMapping;
    }

    @Override
    public Map<String,ObMySqlProcedure> acquireProcedureMapping() {
        return procedureMapping;
    }

    @Override
    public Map<String, ObMySqlTableGroup> acquireTableGroupMapping() {
        return tableGroupMapping;
    }

    @Override
    public Map<String, ObMySqlSequence> acquireSequenceMapping() {
        return sequenceMapping;
    }

    @Override
    public Map<String, ObMySqlObjUser> acquireObjUserMapping() {
        return objUserMapping;
    }
}
