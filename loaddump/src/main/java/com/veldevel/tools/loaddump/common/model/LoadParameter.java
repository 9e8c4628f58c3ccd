/*
 * Holds the options for one load run, with Lombok generating the plain getters and setters, and
 * adds a few derived values on top of what BaseParameter provides. The remap flags and the
 * rewritten-DDL choice all read remapOptions, remapPlan and databaseRestorePlan, so they depend on
 * what callers have set there. getDataPath and getCheckpointPath build their paths from the
 * inherited file and tmp paths. The checkpoint path is worked out on first use and then cached.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.CompatMode;
import com.veldevel.tools.loaddump.common.enums.DirectLoadType;
import com.veldevel.tools.loaddump.common.enums.RemapMode;
import com.veldevel.tools.loaddump.loader.remap.RemapPlan;
import com.veldevel.tools.loaddump.loader.remap.RewrittenDdlProvider;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.util.Objects;

import org.apache.hadoop.fs.FileStatus;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class LoadParameter extends BaseParameter {

    private boolean failFast = true;

    // data用
    private FileStatus inputFile;
    private boolean ignoreUnhex;
    private boolean skipFooter = false;

    // object用
    private int batchSize;
    private boolean external = false;

    // importTable用
    private int maxErrors = Constants.DEFAULT_MAX_ERRORS;
    private int maxDiscards = Constants.DEFAULT_MAX_DISCARDS;
    private boolean strict = true;

    private boolean deleteable;
    private boolean truncatable;

    private boolean yesConfirm;
    private boolean replaceObjectIfExists;
    private boolean skipExistingObjectIfExists;

    private boolean replaceData;

    protected String fileNameRegExp;

    /**
     * Tps Limit
     */
    private int tpsLimit = Integer.MAX_VALUE;

    /**
     * Buffer Size
     */
    private Integer bufferSize;

    /**
     * Read Write Ratio
     */
    private double readWriteRatio = Constants.DEFAULT_READ_WRITE_RATIO;

    /**
     * Slow Insert Threshold
     */
    private double slowInsertThreshold = Constants.DEFAULT_SLOW_THRESHOLD;

    /**
     * Pause Insert Threshold
     */
    private double pauseInsertThreshold = Constants.DEFAULT_PAUSE_THRESHOLD;

    /**
     * Max Wait Time
     */
    private long maxWaitTimeMillis = 3 * 60 * 60 * 1000;

    /**
     * direct-load
     */
    private boolean directMode = false;

    /**
     * direct or rpc-direct
     */
    private DirectLoadType directLoadType;

    /**
     * rpc-direct时需要
     */
    private int rpcPort;

    /**
     * 源端租户兼容性
     */
    private CompatMode compatMode;

    private String ckptPath;

    private boolean canWrite = true;

    /**
     * dumper 替换空字符串的 NULL
     */
    private String emptyString = "\\E";

    /**
     * empty date field 的默认值(日期格式默认yyyy-MM-dd HH:mm:ss)
     */
    @Deprecated
    private String defaultDateValue;
    @Deprecated
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * The inner code to show that if import other databases will fail
     */
    private boolean isMultiDatabaseImport;

    // HBase
    private String hbaseCf;
    private String hbaseRowKey;
    private boolean HbaseFormat = false;
    private boolean hbaseRowKeyReverse;

    // 表与数据库级对象重命名
    private RemapOptions remapOptions = RemapOptions.empty();

    // object用，是否重命名可改写的对象类型
    private transient RemapPlan remapPlan;

    // 数据库恢复
    private boolean createDatabase;

    private transient DatabaseRestorePlan databaseRestorePlan;

    public boolean isRemapEnabled() {
        return this.remapOptions.isEnabled();
    }

    public boolean isTableRemapEnabled() {
        return this.getRemapMode() == RemapMode.TABLE;
    }

    public boolean isDatabaseRemapEnabled() {
        return this.getRemapMode() == RemapMode.DATABASE;
    }

    /**
     * True when createDatabase is set or the remap mode is DATABASE, so a database remap always
     * implies a restore.
     */
    public boolean isDatabaseRestoreEnabled() {
        return this.createDatabase || this.isDatabaseRemapEnabled();
    }

    /**
     * Gets the active DDL provider for object metadata.
     *
     * @return provider, null if DDL should not be rewritten
     */
    public RewrittenDdlProvider getRewrittenDdlProvider() {
        // A remapPlan takes precedence. The restore plan is used only when it reports isRemap, and
        // otherwise null signals that DDL is kept unchanged.
        if (this.remapPlan != null) {
            return this.remapPlan;
        }
        return this.databaseRestorePlan != null && this.databaseRestorePlan.isRemap() ? this.databaseRestorePlan : null;
    }

    public RemapMode getRemapMode() {
        return this.remapOptions.getMode();
    }

    /**
     * This replaces the Lombok setter so that null fails at once instead of later inside
     * isRemapEnabled or getRemapMode.
     */
    public void setRemapOptions(RemapOptions remapOptions) {
        this.remapOptions = Objects.requireNonNull(remapOptions, "remapOptions");
    }

    /**
     * In external mode there is no data subdirectory, so the inherited file path is returned
     * instead.
     */
    @Override
    public String getDataPath() {
        /**
         * external下 没有 /data 路径，直接返回 /数据库名 路径
         */
        return isExternal() ? super.getFilePath() : super.getDataPath();
    }

    public String getCheckpointPath() {
        // An explicitly set ckptPath is returned unchanged.
        if (this.ckptPath != null) {
            return this.ckptPath;
        }
        // Computed once from the tmp path and stored, so a tmp path changed after the first call
        // is not reflected.
        this.ckptPath = FileUtils.toPath(this.getTmpPath(), ".load.ckpt");
        return this.ckptPath;
    }

    public boolean enablePartitionCalculation() {
        // An unset JavaOpts flag counts as enabled, so only an explicit false turns partition
        // calculation off.
        return (null != JavaOpts.enablePartitionCalculation) ? JavaOpts.enablePartitionCalculation : true;
    }

}
