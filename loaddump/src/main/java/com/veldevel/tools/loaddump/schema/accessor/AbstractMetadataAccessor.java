/*
 * Base for database-specific metadata accessors, which read schema objects from a live connection.
 * The constructor copies settings from Configure. Every query method throws
 * UnsupportedOperationException unless a subclass overrides it. init must run before sqlMapper is
 * used: it picks the metadata SQL resource files that match the database type and version, then
 * parses them into one SqlMapper. Subclasses pass SQL through bindings to fill in the
 * per-object-type filter, use isChecked to test whether a type is in scope, and call
 * checkReference to validate cross-object dependencies and cycles after collection.
 */
package com.veldevel.tools.loaddump.schema.accessor;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.CyclicReferenceException;
import com.veldevel.tools.loaddump.common.exception.IncompleteMetadataException;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.schema.AbstractColumn;
import com.veldevel.tools.loaddump.schema.AbstractConstraint;
import com.veldevel.tools.loaddump.schema.AbstractDatabase;
import com.veldevel.tools.loaddump.schema.AbstractDatabaseLink;
import com.veldevel.tools.loaddump.schema.AbstractDependency;
import com.veldevel.tools.loaddump.schema.AbstractEvent;
import com.veldevel.tools.loaddump.schema.AbstractFunction;
import com.veldevel.tools.loaddump.schema.AbstractIndex;
import com.veldevel.tools.loaddump.schema.AbstractObjUser;
import com.veldevel.tools.loaddump.schema.AbstractPackage;
import com.veldevel.tools.loaddump.schema.AbstractPackageBody;
import com.veldevel.tools.loaddump.schema.AbstractProcedure;
import com.veldevel.tools.loaddump.schema.AbstractRole;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.AbstractSequence;
import com.veldevel.tools.loaddump.schema.AbstractSynonym;
import com.veldevel.tools.loaddump.schema.AbstractTable;
import com.veldevel.tools.loaddump.schema.AbstractTableGroup;
import com.veldevel.tools.loaddump.schema.AbstractTablePartition;
import com.veldevel.tools.loaddump.schema.AbstractTablespace;
import com.veldevel.tools.loaddump.schema.AbstractTrigger;
import com.veldevel.tools.loaddump.schema.AbstractType;
import com.veldevel.tools.loaddump.schema.AbstractTypeBody;
import com.veldevel.tools.loaddump.schema.AbstractView;
import com.veldevel.tools.loaddump.schema.ObjectRelationGraph;
import com.veldevel.tools.loaddump.schema.xml.SqlMapper;
import com.veldevel.tools.loaddump.schema.xml.XmlParser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public abstract class AbstractMetadataAccessor implements MetadataAccessor {
    private static final Logger log = LoggerFactory.getLogger(AbstractMetadataAccessor.class);

    /**
     * Placeholder token inside SQL text that bindings replaces with the configured filter for an
     * object type.
     */
    private static final String FILTER_STRING = "#filter#";

    protected final Global global;
    protected final DbType dbType;
    protected final String schemaName;
    protected final Configure configure;
    protected final SessionManager sessionManager;
    protected final JdbcTemplate jdbcTemplate;
    /**
     * Names of the object types in scope; isChecked compares them with ObjectType.getName().
     */
    private final Set<String> includeObjectTypes;
    /**
     * When true, checkReference logs a dependency cycle instead of throwing
     * CyclicReferenceException.
     */
    private final boolean ignoreCycleReference;
    /**
     * When true, checkReference logs a reference to an excluded object type instead of throwing
     * IncompleteMetadataException.
     */
    private final boolean ignoreCheckReference;
    /**
     * Stays null until init succeeds.
     */
    protected SqlMapper sqlMapper;

    public AbstractMetadataAccessor(Configure configure) {
        this.configure = configure;
        this.global = configure.getGlobal();
        this.dbType = configure.getDbType();
        this.schemaName = configure.getSchemaName();
        includeObjectTypes = configure.getIncludeObjectTypes();
        this.ignoreCycleReference = configure.isIgnoreCycleReference();
        this.ignoreCheckReference = configure.isIgnoreCheckReference();
        this.sessionManager = configure.getSessionManager();
        // The template is built from the same SessionManager that is stored in sessionManager, so
        // both use one session source.
        jdbcTemplate = new JdbcTemplate(configure.getSessionManager());
    }

    /**
     * This and each query method below is a default that throws; a subclass overrides only the
     * queries its database supports, and calling one it does not override fails at runtime.
     */
    public AbstractSchema querySchema() throws Exception {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractTablespace> queryTablespaceMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractTableGroup> queryTableGroupMapping(AbstractSchema schema)
            throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Collection<? extends AbstractDependency> queryDependencies(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractTable> queryTableMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractColumn> queryColumnMapping(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public AbstractTablePartition queryTablePartition(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public AbstractConstraint queryPrimaryKey(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractConstraint> queryForeignMapping(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractConstraint> queryUniqueMapping(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractIndex> queryIndexMapping(AbstractTable table) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractFunction> queryFunctionMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractProcedure> queryProcedureMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractTrigger> queryTriggerMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractView> queryViewMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractSequence> querySequenceMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractSynonym> querySynonymMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractDatabaseLink> queryDbLinkMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractEvent> queryEventMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractType> queryTypeMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractTypeBody> queryTypeBodyMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractPackage> queryPackageMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractObjUser> queryObjUserMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractRole> queryRoleMapping(AbstractSchema schema) throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    public Map<String, ? extends AbstractPackageBody> queryPackageBodyMapping(AbstractSchema schema)
            throws SQLException {
        throw new UnsupportedOperationException("Not Implement");
    }

    /**
     * The file list is joined only to build the debug and error messages. Any parse failure is
     * wrapped in IllegalStateException naming all files, and returning this lets callers chain
     * init() after the constructor.
     */
    public MetadataAccessor init() {
        String[] xmlFiles = listXmlFiles();
        String message = String.join(", ", xmlFiles);
        try {
            sqlMapper = new XmlParser(xmlFiles).parse();
            log.debug("Load {} successed", message);
        } catch (Exception e) {
            throw new IllegalStateException("Load " + message + " failed", e);
        }
        return this;
    }

    /**
     * 根据版本获取不同的sql写法
     */
    private String[] listXmlFiles() {
        // Returned as an empty array for any type that is neither of the two families tested
        // below.
        String[] res = new String[] {};
        DbType dbType = getDbType();
        // A null type is rejected early, because every branch below dereferences it.
        if (dbType == null) {
            throw new IllegalArgumentException("Invoke listXmlFiles failed. DbType is null");
        }
        // Thresholds are tested from newest to oldest, and the first one for which isPrior is
        // false wins. Each newer tier returns the files of the older tiers plus its own, in
        // ascending order. For example, a version that is prior to OBMYSQL_40 but not to
        // OBMYSQL_323 gets the four files up to obmysql3230.xml.
        if (DbType.OBMYSQL_14.getType().equals(dbType.getType())) {
            if (!dbType.isPrior(DbType.OBMYSQL_4100)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 4.1.0.0 ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql22x.xml",
                        "meta/obmysql/obmysql2271.xml", "meta/obmysql/obmysql3230.xml", "meta/obmysql/obmysql40x.xml",
                        "meta/obmysql/obmysql41x.xml"};
            }
            if (!dbType.isPrior(DbType.OBMYSQL_40)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 4.0.0.0 ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql22x.xml",
                        "meta/obmysql/obmysql2271.xml", "meta/obmysql/obmysql3230.xml", "meta/obmysql/obmysql40x.xml"};
            }
            if (!dbType.isPrior(DbType.OBMYSQL_323)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 3.2.3 ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql22x.xml",
                        "meta/obmysql/obmysql2271.xml", "meta/obmysql/obmysql3230.xml"};
            }
            if (!dbType.isPrior(DbType.OBMYSQL_2271)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 2.2.71 ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql22x.xml",
                        "meta/obmysql/obmysql2271.xml"};
            }
            if (!dbType.isPrior(DbType.OBMYSQL_22)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 2.2.x ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql22x.xml"};
            }
            // This tier differs from the 2.2 chain: it pairs the base file with obmysql21x.xml
            // instead of obmysql22x.xml.
            if (!dbType.isPrior(DbType.OBMYSQL_21)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObMySql({}) is older than 2.1.x ? false", dbType.getRealVersion());
                }
                return new String[]{"meta/obmysql/obmysql14x.xml", "meta/obmysql/obmysql21x.xml"};
            }
            if (log.isDebugEnabled()) {
                log.debug("ObMySql({}) is older than 2.1.x ? true", dbType.getRealVersion());
            }
            // Versions below every threshold load only the base file.
            return new String[]{"meta/obmysql/obmysql14x.xml"};
        } else if (DbType.OBORACLE_22.getType().equals(dbType.getType())) {
            if (DbType.OBORACLE_22.isSubsequent(dbType)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObOracle({}) is older than 2.2.0 ? true", dbType.getRealVersion());
                }
                return new String[]{"meta/oboracle/oboracle21x.xml"};
            } else if (DbType.OBORACLE_2230.isSubsequent(dbType)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObOracle({}) is older than 2.2.30 ? true", dbType.getRealVersion());
                }
                return new String[]{"meta/oboracle/oboracle22x.xml", "meta/oboracle/oboracle2220.xml"};
            } else if (DbType.OBORACLE_2250.isSubsequentFrom(dbType)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObOracle({}) is older than 2.2.50 ? true", dbType.getRealVersion());
                }
                return new String[]{"meta/oboracle/oboracle22x.xml", "meta/oboracle/oboracle2220.xml",
                        "meta/oboracle/oboracle2230.xml"};
            } else if (DbType.OBORACLE_40.isSubsequent(dbType)) {
                if (log.isDebugEnabled()) {
                    log.debug("ObOracle({}) is older than 4.0 ? true", dbType.getRealVersion());
                }
                return new String[]{"meta/oboracle/oboracle22x.xml"};
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("ObOracle({}) is older than 4.0.0.0 ? false", dbType.getRealVersion());
                }
                // Versions that match none of the earlier checks get the base 2.2 file plus the
                // 4.0 file.
                return new String[]{"meta/oboracle/oboracle22x.xml", "meta/oboracle/oboracle40x.xml"};
            }
        }
        return res;
    }

    protected String bindings(ObjectType objectType, String sql) {
        // String.replace swaps every occurrence of the token. SQL without the token comes back
        // unchanged, and getFilterString is not called for it.
        if (sql.contains(FILTER_STRING)) {
            return sql.replace(FILTER_STRING, getConfigure().getFilterString(objectType));
        }
        return sql;
    }

    protected boolean isChecked(ObjectType objectType) {
        // A null type, including a name that valueOfName could not resolve to a type, counts as
        // out of scope.
        return objectType != null && getIncludeObjectTypes().contains(objectType.getName());
    }

    /**
     * Check references and cycle reference.
     *
     * @see Configure#isIgnoreCheckReference()
     * @see Configure#isIgnoreCycleReference()
     */
    protected void checkReference(AbstractDatabase database) {
        // Check the include object types reference are included.
        List<? extends AbstractDependency> dependencies = database.acquireDependencies();
        // Check the cycle reference
        ObjectRelationGraph graph = new ObjectRelationGraph(dependencies.size());
        // The graph is sized from the dependency count before any edge is added.
        try {
            for (AbstractDependency dep : dependencies) {
                // Every dependency becomes an edge before the scope checks run, so cycle detection
                // also covers dependencies whose own type is out of scope.
                graph.add(dep.buildPredecessor(), dep.buildSuccessor());
                // Check referenced object is not in the scope of collecting.
                String objType = dep.getObjType();
                // Only dependencies whose referencing object type is in scope are checked for an
                // excluded target type.
                if (!isChecked(ObjectType.valueOfName(objType))) {
                    // The object is not included. Ignore.
                    continue;
                }
                String refObjType = dep.getRefObjType();
                // The first out-of-scope reference throws unless ignoreCheckReference is set, and
                // a throw ends the loop before the cycle check runs.
                if (!isChecked(ObjectType.valueOfName(refObjType))) {
                    // The referencing object is reported under the configured schema name, while
                    // the referenced object uses its own owner.
                    String message = "The [" + refObjType + "] " + dep.getRefObjOwner() + "." + dep.getRefObjName()
                            + " is referenced by the [" + objType + "] " + getSchemaName() + "." + dep.getObjName()
                            + ", but the reference object type: " + refObjType + " is not included.";
                    if (isIgnoreCheckReference()) {
                        log.warn(message);
                    } else {
                        throw new IncompleteMetadataException(message);
                    }
                }
            }
            // Runs only after all edges are in the graph, so findCyclePath sees every dependency.
            if (graph.hasCycle()) {
                String message = "Found cycle reference: " + graph.findCyclePath();
                if (!isIgnoreCycleReference()) {
                    throw new CyclicReferenceException(message);
                } else {
                    log.warn(message);
                }
            }
        } finally {
            graph = null;
        }
    }

}
