/*
 * Holds the object-selection options read from the command line, one field per option, which
 * picocli fills by reflection during parsing. Callers read the choices through getters, and code
 * may replace most lists after parsing through setters. A list option that is never given stays
 * null rather than empty, so readers must check for null. Repeating an option appends to the same
 * list, so "--view a --view b,c" gives ["a","b","c"].
 */
package com.veldevel.tools.loaddump.cmd;

import java.util.List;

import picocli.CommandLine.Option;

/**
 * picocli argument group of object-type options. Each list option splits its value on commas, so
 * "--table a,b" gives ["a","b"].
 */
public class ObjectTypes {

    /**
     * A plain flag that takes no value and stays false unless given. It has a getter but no
     * setter.
     */
    @Option(names = "--all", description = "Resolve all database objects")
    private boolean all;
    /**
     * Splitting happens before values are stored, so "--table a," yields an empty string as the
     * last element only if picocli keeps it; callers should not rely on entries being non-blank.
     */
    @Option(names = "--table", split = ",", paramLabel = "table", description = "Resolve the specified tables")
    private List<String> tables;
    @Option(names = "--table-group", split = ",", paramLabel = "table-group",
            description = "Resolve the specified table groups")
    private List<String> tableGroups;
    @Option(names = "--view", split = ",", paramLabel = "view", description = "Resolve the specified views")
    private List<String> views;
    @Option(names = "--trigger", split = ",", paramLabel = "trigger", description = "Resolve the specified triggers")
    private List<String> triggers;
    @Option(names = "--synonym", split = ",", paramLabel = "synonym", description = "Resolve the specified synonyms")
    private List<String> synonyms;
    @Option(names = "--public-synonym", split = ",", paramLabel = "public-synonym",
            description = "Resolve the specified public synonyms")
    private List<String> publicSynonyms;
    @Option(names = "--sequence", split = ",", paramLabel = "sequence", description = "Resolve the specified sequences")
    private List<String> sequences;
    @Option(names = "--function", split = ",", paramLabel = "function", description = "Resolve the specified functions")
    private List<String> functions;
    @Option(names = "--procedure", split = ",", paramLabel = "procedure",
            description = "Resolve the specified procedures")
    private List<String> procedures;
    @Option(names = "--type", split = ",", paramLabel = "type", description = "Resolve the specified types")
    private List<String> types;
    /**
     * The paramLabel here is camelCase, unlike the hyphenated option name, and only changes how
     * the value is shown in usage help.
     */
    @Option(names = "--type-body", split = ",", paramLabel = "typeBody",
            description = "Resolve the specified type bodies")
    private List<String> typeBodies;
    @Option(names = "--package", split = ",", paramLabel = "package", description = "Resolve the specified packages")
    private List<String> packages;
    @Option(names = "--package-body", split = ",", paramLabel = "packageBody",
            description = "Resolve the specified package bodies")
    private List<String> packageBodies;
    /**
     * The option is named --obj-user and labelled "user", but it fills objUsers.
     */
    @Option(names = "--obj-user", split = ",", paramLabel = "user", description = "Resolve the specified users")
    private List<String> objUsers;
    @Option(names = "--role", split = ",", paramLabel = "role", description = "Resolve the specified roles")
    private List<String> roles;
    /**
     * Shares the "table" label with --table in help output. This is the only list option without a
     * setter, so it can be set only by parsing.
     */
    @Option(names = "--exclude-table", split = ",", paramLabel = "table",
            description = "Interpret to exclude the table objects")
    private List<String> excludeTables;

    public boolean isAll() {
        return all;
    }

    /**
     * Returns the stored list itself, not a copy, so changes by the caller are seen by every later
     * reader.
     */
    public List<String> getTables() {
        return tables;
    }

    public List<String> getTableGroups() {
        return tableGroups;
    }

    public List<String> getViews() {
        return views;
    }

    public List<String> getTriggers() {
        return triggers;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public List<String> getPublicSynonyms() {
        return publicSynonyms;
    }

    public List<String> getSequences() {
        return sequences;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public List<String> getProcedures() {
        return procedures;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getTypeBodies() {
        return typeBodies;
    }

    public List<String> getPackages() {
        return packages;
    }

    public List<String> getPackageBodies() {
        return packageBodies;
    }

    public List<String> getObjUsers() {
        return objUsers;
    }

    public List<String> getRoles() {
        return roles;
    }

    /**
     * Null when --exclude-table was not given.
     */
    public List<String> getExcludeTables() {
        return excludeTables;
    }

    /**
     * Each setter replaces the whole list reference and keeps no copy, so the caller's list
     * becomes the stored one. Passing null clears the selection back to the unset state.
     */
    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public void setTableGroups(List<String> tableGroups) {
        this.tableGroups = tableGroups;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }

    public void setTriggers(List<String> triggers) {
        this.triggers = triggers;
    }

    public void setSynonyms(List<String> synonyms) {
        this.synonyms = synonyms;
    }

    public void setPublicSynonyms(List<String> publicSynonyms) {
        this.publicSynonyms = publicSynonyms;
    }

    public void setSequences(List<String> sequences) {
        this.sequences = sequences;
    }

    public void setFunctions(List<String> functions) {
        this.functions = functions;
    }

    public void setProcedures(List<String> procedures) {
        this.procedures = procedures;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public void setTypeBodies(List<String> typeBodies) {
        this.typeBodies = typeBodies;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setPackageBodies(List<String> packageBodies) {
        this.packageBodies = packageBodies;
    }

    public void setObjUsers(List<String> objUsers) {
        this.objUsers = objUsers;
    }

    /**
     * Last of the list setters; neither the --all flag nor the exclude list can be changed this
     * way.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
