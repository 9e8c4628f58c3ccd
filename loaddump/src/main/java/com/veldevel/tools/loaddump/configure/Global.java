/*
 * Holds flags shared across a run: identifier quoting and schema retention default on, valid-only
 * and extra-object handling default off. It also holds an optional table option that stays null
 * until set.
 */
package com.veldevel.tools.loaddump.configure;

import com.veldevel.tools.loaddump.schema.AbstractTableOption;

/**
 * 共享参数配置
 */
public final class Global implements Cloneable {

    /**
     * 是否使用加引号的标识符
     */
    private boolean useQuota = true;
    /**
     * 是否保留schema
     */
    private boolean retainSchema = true;
    /**
     * 是否只处理有效的对象
     */
    private boolean validOnly = false;

    /**
     * 是否包含附加对象
     */
    private boolean withExtra = false;

    private AbstractTableOption tableOption;

    /**
     * Instances come only from newInstance, since the constructor is private.
     */
    private Global() {}

    public static Global newInstance() {
        return new Global();
    }

    /**
     * Returns the same flag as isUseQuota.
     */
    public boolean withQuota() {
        return useQuota;
    }

    public boolean withSchema() {
        return retainSchema;
    }

    /**
     * Returns this so setRetainSchema and setWithExtra can be chained on a new instance.
     */
    public Global setRetainSchema(boolean retainSchema) {
        this.retainSchema = retainSchema;
        return this;
    }


    public boolean isValidOnly() {
        return validOnly;
    }

    public Global setWithExtra(boolean withExtra) {
        this.withExtra = withExtra;
        return this;
    }

    public boolean isUseQuota() {
        return useQuota;
    }

    public boolean isRetainSchema() {
        return retainSchema;
    }

    public boolean isWithExtra() {
        return withExtra;
    }

    public AbstractTableOption getTableOption() {
        return tableOption;
    }

    public void setTableOption(AbstractTableOption tableOption) {
        this.tableOption = tableOption;
    }
}
