/*
 * Holds the lookup settings shared by resource finders and the two ways to bind a data file to a
 * table name. The constructor reads the path, suffix, table list and source-to-target map from the
 * parameter. For a load parameter, an input file replaces the path, and a non-blank file-name
 * expression is compiled. Subclasses then call binding0 when no expression is set, which matches a
 * table name derived from the file name. When an expression is set they call binding1, which binds
 * every matching file to the single configured table.
 */
package com.veldevel.tools.loaddump.resource;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractResourceFinder<T> implements ResourceFinder<T> {
    protected BaseParameter parameter;
    protected String filePath;
    protected String fileSuffix;
    protected String fileExtension;
    /**
     * Stays null unless a load parameter supplies a non-blank expression; subclasses test for null
     * to choose between extension matching and pattern matching.
     */
    protected Pattern fileNameRegularExprPattern;
    protected final List<String> tableNames;
    protected final Map<String, String> sourceTargetTableMap;

    public AbstractResourceFinder(BaseParameter parameter) {
        this.parameter = parameter;
        this.filePath = parameter.getFilePath();
        if (parameter instanceof LoadParameter) {
            LoadParameter loadParameter = (LoadParameter) parameter;
            if (loadParameter.getInputFile() != null) {
                // An explicit input file overrides the configured path and is stored as an
                // absolute path.
                this.filePath = loadParameter.getInputFile().getAbsolutePath();
            }
            String fileNameRegularExpr = loadParameter.getFileNameRegExp();
            if (StringUtils.isNotBlank(fileNameRegularExpr)) {
                this.fileNameRegularExprPattern = Pattern.compile(fileNameRegularExpr);
            }
        }

        this.tableNames = parameter.getDatabase().getTableNames();
        this.sourceTargetTableMap = parameter.getSourceTargetTableMap();
        this.fileSuffix = parameter.getFileSuffix();
        // Strips one leading dot so listing code can use a bare extension: ".csv" gives "csv", and
        // "csv" stays "csv"; fileSuffix must be non-null here.
        this.fileExtension = fileSuffix.startsWith(".") ? fileSuffix.substring(1) : fileSuffix;
    }

    protected String binding0(Collection<String> tableNames, File file) {
        // The candidate name is derived from the file name by the two helpers, and it only binds
        // if it is found in the given collection.
        String tableName = DBUtils.extractObjectName(FileUtils.getTableName(file.getName()), null);
        if (JavaOpts.isBackupRestoreMode) {
            // In backup-restore mode the derived name is a source table that is translated through
            // the map; no mapping, or a target missing from the collection, yields null.
            final String targetTable = sourceTargetTableMap.get(tableName);
            return targetTable != null && tableNames.contains(targetTable) ? targetTable : null;
        } else {
            return tableNames.contains(tableName) ? tableName : null;
        }
    }

    protected String binding1(Collection<String> tableNames, File file) {
        // pre-check: cant not bind relation if multiply table
        Preconditions.checkArgument(tableNames.size() == 1, "Specified table count=(%s) is unexpected. "
                + "As --file-regular-expression is specified.", tableNames.size());
        // Uses matches(), so the whole extracted name must fit the pattern; a pattern that covers
        // only a prefix rejects the file.
        return fileNameRegularExprPattern.matcher(DBUtils.extractObjectName(file.getName(), null)).matches()
                ? tableNames.iterator().next()
                : null;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public Map<String, String> getSourceTargetTableMap() {
        return sourceTargetTableMap;
    }
}
