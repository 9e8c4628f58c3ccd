/*
 * Renders a table's partition definition as DDL text: PARTITION BY method(expression), an optional
 * SUBPARTITION BY part, then the parenthesised list of partitions. Callers fill the partition
 * items and the sub-partition map through the live getters, set the method names, level and
 * template flag, and then call buildGrammar. buildGrammar maps each method through the inherited
 * type mapping and checks it against a fixed set. It then uses the target DbType, the origin
 * DbType and the template flag to choose one sub-partition form: a SUBPARTITIONS count, a
 * SUBPARTITION TEMPLATE, or a sub-partition list under each partition. The nested item class holds
 * one partition or sub-partition row.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTablePartition;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

/**
 * Partition definition of an OceanBase MySQL mode table, rendered as a
 * {@code PARTITION BY ... [SUBPARTITION BY ...] (...)} clause.
 */
public class ObMySqlTablePartition extends AbstractTablePartition {

    /**
     * isCompositePartitioned compares getPartLevel() with this value, and any level above it marks
     * the table as composite.
     */
    public static final int PART_LEVEL_1 = new Integer(1);
    public static final int PART_LEVEL_2 = new Integer(2);
    /**
     * Holds the method names that checkPartitionMethod accepts. Matching is exact and
     * case-sensitive, and any other string, including null, makes buildGrammar throw
     * UnsupportedGrammarException.
     */
    private static final Set<String> SUPPORTED_PARTITION_METHODS = Sets.newHashSet();

    static {
        // The LINEAR names are listed because the top-level method is checked before buildGrammar
        // rewrites it to plain KEY or HASH.
        SUPPORTED_PARTITION_METHODS.add("KEY");
        SUPPORTED_PARTITION_METHODS.add("LINEAR KEY");
        SUPPORTED_PARTITION_METHODS.add("HASH");
        SUPPORTED_PARTITION_METHODS.add("LINEAR HASH");
        SUPPORTED_PARTITION_METHODS.add("LIST");
        SUPPORTED_PARTITION_METHODS.add("LIST COLUMNS");
        SUPPORTED_PARTITION_METHODS.add("RANGE");
        SUPPORTED_PARTITION_METHODS.add("RANGE COLUMNS");
    }

    /**
     * Top-level partitions in insertion order, and buildGrammar emits them in that order. Being a
     * set, it drops an item that is equal to one already added under MySqlPartitionItem.equals.
     */
    private final Collection<MySqlPartitionItem> tablePartitions = new LinkedHashSet<>();
    // partition ordinal position -> sub-partitions of that partition (the template is kept under a reserved id)
    private final Map<String, List<MySqlPartitionItem>> tableSubPartitionMapping = new LinkedHashMap<>();
    /**
     * Raw method name, which buildGrammar looks up in getPartTypeMapping() before it checks or
     * emits it.
     */
    private String partitionMethod;
    private String partitionExpression;
    // sub-partition possible not exist
    private String subPartitionMethod;
    /**
     * Only counts toward isCompositePartitioned when it is non-blank together with
     * subPartitionMethod.
     */
    private String subPartitionExpression;
    /**
     * Read only by equals, hashCode and toString; buildGrammar does not use it.
     */
    private Set<String> columnSet;
    /**
     * Not read by buildGrammar; it affects only equality, hashing and toString.
     */
    private int partNum;
    // sub-partition possible not exist
    private int subPartNum;
    /**
     * Defaults to 0, which isCompositePartitioned treats like level 1.
     */
    private int partLevel;
    // sub-partition possible not exist
    private boolean subPartTemplate;

    public ObMySqlTablePartition(ObMySqlSchema schema) {
        super(schema);
    }

    /**
     * Narrows the inherited schema to ObMySqlSchema with a cast, so a schema of any other type
     * stored in the superclass would raise ClassCastException here.
     */
    @Override
    public ObMySqlSchema getSchema() {
        return (ObMySqlSchema) super.getSchema();
    }

    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    /**
     * A backtick is the identifier quote character of MySQL-mode DDL.
     */
    @Override
    public String getQuotaCharacter() {
        return "`";
    }

    /**
     * Builds the clause in order: the partition method and expression, then any sub-partition
     * method and expression, then either SUBPARTITIONS N or a template, then each partition with
     * its optional sub-partition list. Each block starts with a newline, and list items are
     * tab-indented and separated by commas. This call may clear the template flag on the object.
     */
    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        // A method that is missing from the mapping yields null, and checkPartitionMethod rejects
        // null.
        String partMethod = getPartTypeMapping().get(getPartitionMethod());
        checkPartitionMethod(partMethod);
        String originPartMethod = partMethod;
        // LINEAR KEY and LINEAR HASH are emitted as plain KEY and HASH. Every later KEY/HASH test
        // and format lookup uses this rewritten name.
        if ("LINEAR KEY".equals(partMethod)) {
            partMethod = "KEY";
        } else if ("LINEAR HASH".equals(partMethod)) {
            partMethod = "HASH";
        }
        // build table partitions
        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("PARTITION BY ").append(partMethod);
        // build table partition expression
        sb.append(enclose(getPartitionExpression()));
        // build child table partitions
        Collection<MySqlPartitionItem> partitionItems = getTablePartitions();
        boolean isCompositePartitioned = isCompositePartitioned();
        // The result of isPrior against OBMYSQL_2271 decides whether KEY/HASH sub-partitions are
        // written as a bare count.
        boolean isPrior2271 = super.getDbType().isPrior(DbType.OBMYSQL_2271);
        boolean isKeyHashPart = partMethod.contains("KEY") || partMethod.contains("HASH");
        DbType originDbType = getOriginDbType();
        // Holds only when the origin DbType has the same type as OBMYSQL_14 and
        // OBMYSQL_2271.isSubsequent(origin) is true.
        boolean isOriginPrior2271 = DbType.OBMYSQL_14.getType().equals(originDbType.getType())
                && DbType.OBMYSQL_2271.isSubsequent(originDbType);
        // Holds only when the origin has the OBMYSQL_14 type and OBMYSQL_40.isPriorFrom(origin) is
        // true; it selects the map key under which the template is read.
        boolean isOriginSubsequent40 = DbType.OBMYSQL_14.getType().equals(originDbType.getType())
                && DbType.OBMYSQL_40.isPriorFrom(originDbType);
        /*
         * - data format mapping
         */
        // get parent partition format
        Map<String, String> partFormatMap = super.getTablePartTemplateMapping();
        // hack for list columns partition
        partFormatMap.put("LIST", partFormatMap.get("LIST COLUMNS"));
        // Format for each partition entry. KEY/HASH entries pass it one argument, the wrapped
        // name; other methods pass two, the name and the description.
        String partFormat = partFormatMap.get(partMethod);
        StringBuilder prev = new StringBuilder();
        StringBuilder post = new StringBuilder();
        // prev and post get text only when the LINEAR rewrite changed the method.
        if (StringUtils.notEqualsIgnoreCase(originPartMethod, partMethod)) {
            prev.append("partition by ").append(originPartMethod);
            post.append("partition by ").append(partMethod);
        }
        // get child partition method
        String subPartMethod = super.getPartTypeMapping().get(getSubPartitionMethod());
        // Sub-partitions are rewritten from LINEAR to plain only for composite tables; otherwise
        // subPartMethod stays as mapped and goes unused.
        if (isCompositePartitioned) {
            String originSubPartMethod = subPartMethod;
            // hack for linear partition
            if ("LINEAR KEY".equals(subPartMethod)) {
                subPartMethod = "KEY";
            } else if ("LINEAR HASH".equals(subPartMethod)) {
                subPartMethod = "HASH";
            }
            if (StringUtils.notEquals(originSubPartMethod, subPartMethod)) {
                prev.append(" ... subpartition by ").append(originSubPartMethod);
                post.append(" ... subpartition by ").append(subPartMethod);
            }
        }
        // get child partition format
        Map<String, String> subPartFormatMap = super.getTableSubPartTemplateMapping();
        // hack for list columns subpartition
        subPartFormatMap.put("LIST", subPartFormatMap.get("LIST COLUMNS"));
        // A null subPartMethod looks up a null key and yields no format, which is harmless only
        // when nothing is composite.
        String subPartFormat = subPartFormatMap.get(subPartMethod);
        /*
         * - build composite partitions
         */
        Map<String, List<MySqlPartitionItem>> subPartMap = getTableSubPartitionMapping();
        boolean isKeyHashSubPart = false;
        boolean isSubPartitionsN = false;
        // Everything sub-partition related is emitted only inside this branch; a table that is not
        // composite gets just the partition list.
        if (isCompositePartitioned) {
            isKeyHashSubPart = subPartMethod.contains("KEY") || subPartMethod.contains("HASH");
            // SUBPARTITION BY is emitted only for a non-blank mapped method, and that method is
            // checked after the LINEAR rewrite.
            if (StringUtils.isNotBlank(subPartMethod)) {
                checkPartitionMethod(subPartMethod);
                sb.append("\n").append("SUBPARTITION BY ").append(subPartMethod);
                sb.append(enclose(getSubPartitionExpression()));
            }
            // For such origins, KEY/HASH sub-partitions are never treated as a template. The flag
            // stays cleared after the call returns.
            if (isOriginPrior2271 && isKeyHashSubPart) {
                setSubPartTemplate(false);
            }
            // Writes a bare count for KEY/HASH sub-partitions when the target is prior to 2271, or
            // when no template is used and every partition has the same number of sub-partitions.
            // For example, the map {"1":[a,b,c], "2":[d,e,f]} gives SUBPARTITIONS 3.
            if (isKeyHashSubPart
                    && (isPrior2271
                    || !isSubPartTemplate() && withEqualSubPartCount())) {
                sb.append("\n").append("SUBPARTITIONS ");
                // subPartNum is used only when the map is empty. Otherwise the size of the first
                // list is used, and an empty map together with subPartNum of 0 makes
                // iterator().next() throw NoSuchElementException.
                if (MapUtils.isEmpty(subPartMap) && getSubPartNum() > 0) {
                    sb.append(getSubPartNum());
                } else {
                    sb.append(subPartMap.values().iterator().next().size());
                }
                // Once the count is written, both the template block and the per-partition
                // sub-lists are skipped.
                isSubPartitionsN = true;
            }
            // A template is written when the target is not prior to 2271 and the flag is set, when
            // the target is prior to 2271 and the method is not KEY/HASH, or when the origin is
            // prior to 2271 and the flag is still set.
            if (!isSubPartitionsN && ((!isPrior2271 && isSubPartTemplate())
                    || (isPrior2271 && !isKeyHashSubPart)
                    || (isOriginPrior2271 && isSubPartTemplate()))) {
                // the sub-partition template is stored under a reserved partition id
                String partId = "-1";
                // For origins that meet isOriginSubsequent40, the template rows are keyed by "1"
                // instead of "-1".
                if (isOriginSubsequent40) {
                    partId = "1";
                }
                // Requires a list under partId; with no entry, get returns null and the loop below
                // throws NullPointerException.
                List<MySqlPartitionItem> subPartItems = subPartMap.get(partId);
                sb.append("\n").append("SUBPARTITION TEMPLATE (");
                for (Iterator<MySqlPartitionItem> subPartIter = subPartItems.iterator(); subPartIter.hasNext(); ) {
                    MySqlPartitionItem subPartItem = subPartIter.next();
                    String subPartName = subPartItem.getSubPartitionName();
                    // Drops everything up to and including the first lowercase 's'. For example,
                    // "p0sp1" has 's' at index 2 and becomes "p1"; a name with no 's' is kept
                    // whole.
                    int index = subPartName.indexOf('s');
                    if (index != -1) {
                        subPartName = subPartName.substring(index + 1);
                    }
                    String subPartDesc = subPartItem.getPartitionDescription();
                    sb.append("\n\t");
                    // KEY/HASH template rows carry only a name, while RANGE and LIST rows also
                    // carry their bound or value list.
                    if (isKeyHashSubPart) {
                        sb.append(String.format(subPartFormat, wrap(subPartName)));
                    } else {
                        sb.append(String.format(subPartFormat, wrap(subPartName), subPartDesc));
                    }
                    if (subPartIter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append("\n").append(")");
            }
        }
        /*
         * - table partition
         */
        boolean isNoneSubPartTemplate = !isPrior2271 || !isKeyHashSubPart;
        sb.append("\n").append("(");
        // True when the map has entries and none is the "-1" template key, which means each
        // partition has its own sub-partition list.
        boolean isSubPartDefined = MapUtils.isNotEmpty(subPartMap) & !subPartMap.containsKey("-1");
        for (Iterator<MySqlPartitionItem> partIter = partitionItems.iterator(); partIter.hasNext(); ) {
            MySqlPartitionItem partItem = partIter.next();
            String partName = partItem.getPartitionName();
            // The ordinal position, turned into a string, is the key into the sub-partition map; a
            // null position gives the key "null".
            String partId = String.valueOf(partItem.getPartitionOrdinalPosition());
            sb.append("\n\t");
            // Uses the rewritten method, so a LINEAR HASH table still formats its entries with the
            // one-argument KEY/HASH form.
            if (isKeyHashPart) {
                sb.append(String.format(partFormat, wrap(partName)));
            } else {
                String partDesc = partItem.getPartitionDescription();
                sb.append(String.format(partFormat, wrap(partName), partDesc));
            }
            // create composite partition
            if (isCompositePartitioned && !isSubPartTemplate() && isNoneSubPartTemplate
                    && isSubPartDefined && !isSubPartitionsN) {
                // Every partition's ordinal must have a list in the map; a missing key gives null
                // and a NullPointerException on iteration.
                List<MySqlPartitionItem> subPartItems = subPartMap.get(partId);
                sb.append("\n\t").append("(");
                for (Iterator<MySqlPartitionItem> subPartIter = subPartItems.iterator(); subPartIter.hasNext(); ) {
                    MySqlPartitionItem subPartItem = subPartIter.next();
                    String subPartName = wrap(subPartItem.getSubPartitionName());
                    sb.append("\n\t\t");
                    if (isKeyHashSubPart) {
                        sb.append(String.format(subPartFormat, wrap(subPartName)));
                    } else {
                        String subPartDesc = subPartItem.getPartitionDescription();
                        sb.append(String.format(subPartFormat, wrap(subPartName), subPartDesc));
                    }
                    if (subPartIter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append("\n\t").append(")");
            }
            // Commas go between entries only, so the last partition has none before the closing
            // parenthesis.
            if (partIter.hasNext()) {
                sb.append(",");
            }
        }
        return sb.append("\n").append(")");
    }

    /**
     * A table is composite when its level is above 1, or when both the sub method and the sub
     * expression are non-blank. For example, level 0 with sub method HASH and a blank expression
     * is not composite.
     */
    public boolean isCompositePartitioned() {
        return getPartLevel() > PART_LEVEL_1
                || StringUtils.isNotBlank(getSubPartitionMethod()) && StringUtils.isNotBlank(getSubPartitionExpression());
    }

    /**
     * Returns false for an empty map; otherwise it compares each list's size with the first one.
     * Sizes 3, 3, 2 give false.
     */
    private boolean withEqualSubPartCount() {
        Map<String, List<MySqlPartitionItem>> subPartMap = getTableSubPartitionMapping();
        if (MapUtils.isEmpty(subPartMap)) {
            return false;
        }
        int count = subPartMap.values().iterator().next().size();
        for (List<MySqlPartitionItem> items : subPartMap.values()) {
            if (items.size() != count) {
                return false;
            }
        }
        return true;
    }

    /**
     * Receives the mapped, upper-case method name; the exception message reports that name rather
     * than the raw one.
     */
    private void checkPartitionMethod(String partitionMethod) throws UnsupportedGrammarException {
        if (!SUPPORTED_PARTITION_METHODS.contains(partitionMethod)) {
            throw new UnsupportedGrammarException(getOriginSchemaObjectName(),
                    "The table partition type: " + partitionMethod + " is unsupported");
        }
    }

    @Override
    public String toString() {
        return "ObMySqlTablePartition(tablePartitions=" + this.getTablePartitions()
                + ", tableSubPartitionMapping=" + this.getTableSubPartitionMapping()
                + ", partitionMethod=" + this.getPartitionMethod()
                + ", partitionExpression=" + this.getPartitionExpression()
                + ", subPartitionMethod=" + this.getSubPartitionMethod()
                + ", subPartitionExpression=" + this.getSubPartitionExpression()
                + ", columnSet=" + this.getColumnSet()
                + ", partNum=" + this.getPartNum()
                + ", subPartNum=" + this.getSubPartNum()
                + ", partLevel=" + this.getPartLevel()
                + ", subPartTemplate=" + this.isSubPartTemplate()
                + ")";
    }

    /**
     * Leaves the schema unset, so getSchema returns whatever the superclass holds.
     */
    public ObMySqlTablePartition() {
    }

    /**
     * Compares the superclass state first, then the counts, the level and the template flag, then
     * each collection and string with null-safe equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ObMySqlTablePartition)) return false;
        final ObMySqlTablePartition other = (ObMySqlTablePartition) o;
        // canEqual is called on the other object, so a subclass that narrows canEqual is not equal
        // to this class in either direction.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        if (this.getPartNum() != other.getPartNum()) return false;
        if (this.getSubPartNum() != other.getSubPartNum()) return false;
        if (this.getPartLevel() != other.getPartLevel()) return false;
        if (this.isSubPartTemplate() != other.isSubPartTemplate()) return false;
        final Object this$tablePartitions = this.getTablePartitions();
        final Object other$tablePartitions = other.getTablePartitions();
        if (this$tablePartitions == null ? other$tablePartitions != null : !this$tablePartitions.equals(other$tablePartitions))
            return false;
        final Object this$tableSubPartitionMapping = this.getTableSubPartitionMapping();
        final Object other$tableSubPartitionMapping = other.getTableSubPartitionMapping();
        if (this$tableSubPartitionMapping == null ? other$tableSubPartitionMapping != null : !this$tableSubPartitionMapping.equals(other$tableSubPartitionMapping))
            return false;
        final Object this$partitionMethod = this.getPartitionMethod();
        final Object other$partitionMethod = other.getPartitionMethod();
        if (this$partitionMethod == null ? other$partitionMethod != null : !this$partitionMethod.equals(other$partitionMethod))
            return false;
        final Object this$partitionExpression = this.getPartitionExpression();
        final Object other$partitionExpression = other.getPartitionExpression();
        if (this$partitionExpression == null ? other$partitionExpression != null : !this$partitionExpression.equals(other$partitionExpression))
            return false;
        final Object this$subPartitionMethod = this.getSubPartitionMethod();
        final Object other$subPartitionMethod = other.getSubPartitionMethod();
        if (this$subPartitionMethod == null ? other$subPartitionMethod != null : !this$subPartitionMethod.equals(other$subPartitionMethod))
            return false;
        final Object this$subPartitionExpression = this.getSubPartitionExpression();
        final Object other$subPartitionExpression = other.getSubPartitionExpression();
        if (this$subPartitionExpression == null ? other$subPartitionExpression != null : !this$subPartitionExpression.equals(other$subPartitionExpression))
            return false;
        final Object this$columnSet = this.getColumnSet();
        final Object other$columnSet = other.getColumnSet();
        if (this$columnSet == null ? other$columnSet != null : !this$columnSet.equals(other$columnSet)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ObMySqlTablePartition;
    }

    /**
     * Hashes the same fields that equals compares, with prime 59, 43 for null and 79 or 97 for the
     * boolean, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        result = result * PRIME + this.getPartNum();
        result = result * PRIME + this.getSubPartNum();
        result = result * PRIME + this.getPartLevel();
        result = result * PRIME + (this.isSubPartTemplate() ? 79 : 97);
        final Object $tablePartitions = this.getTablePartitions();
        result = result * PRIME + ($tablePartitions == null ? 43 : $tablePartitions.hashCode());
        final Object $tableSubPartitionMapping = this.getTableSubPartitionMapping();
        result = result * PRIME + ($tableSubPartitionMapping == null ? 43 : $tableSubPartitionMapping.hashCode());
        final Object $partitionMethod = this.getPartitionMethod();
        result = result * PRIME + ($partitionMethod == null ? 43 : $partitionMethod.hashCode());
        final Object $partitionExpression = this.getPartitionExpression();
        result = result * PRIME + ($partitionExpression == null ? 43 : $partitionExpression.hashCode());
        final Object $subPartitionMethod = this.getSubPartitionMethod();
        result = result * PRIME + ($subPartitionMethod == null ? 43 : $subPartitionMethod.hashCode());
        final Object $subPartitionExpression = this.getSubPartitionExpression();
        result = result * PRIME + ($subPartitionExpression == null ? 43 : $subPartitionExpression.hashCode());
        final Object $columnSet = this.getColumnSet();
        result = result * PRIME + ($columnSet == null ? 43 : $columnSet.hashCode());
        return result;
    }

    /**
     * Returns the live collection rather than a copy. There is no setter, so callers add
     * partitions through it.
     */
    public Collection<MySqlPartitionItem> getTablePartitions() {
        return this.tablePartitions;
    }

    /**
     * Live map with no setter. Keys are partition ordinal positions as strings; "-1", or "1" for
     * the origins handled above, holds the template rows.
     */
    public Map<String, List<MySqlPartitionItem>> getTableSubPartitionMapping() {
        return this.tableSubPartitionMapping;
    }

    public String getPartitionMethod() {
        return this.partitionMethod;
    }

    public void setPartitionMethod(String partitionMethod) {
        this.partitionMethod = partitionMethod;
    }

    public String getPartitionExpression() {
        return this.partitionExpression;
    }

    public void setPartitionExpression(String partitionExpression) {
        this.partitionExpression = partitionExpression;
    }

    public String getSubPartitionMethod() {
        return this.subPartitionMethod;
    }

    public void setSubPartitionMethod(String subPartitionMethod) {
        this.subPartitionMethod = subPartitionMethod;
    }

    public String getSubPartitionExpression() {
        return this.subPartitionExpression;
    }

    public void setSubPartitionExpression(String subPartitionExpression) {
        this.subPartitionExpression = subPartitionExpression;
    }

    public Set<String> getColumnSet() {
        return this.columnSet;
    }

    public void setColumnSet(Set<String> columnSet) {
        this.columnSet = columnSet;
    }

    public int getPartNum() {
        return this.partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public int getSubPartNum() {
        return this.subPartNum;
    }

    public void setSubPartNum(int subPartNum) {
        this.subPartNum = subPartNum;
    }

    public int getPartLevel() {
        return this.partLevel;
    }

    public void setPartLevel(int partLevel) {
        this.partLevel = partLevel;
    }

    public boolean isSubPartTemplate() {
        return this.subPartTemplate;
    }

    /**
     * buildGrammar may set this to false during rendering, depending on the origin DbType.
     */
    public void setSubPartTemplate(boolean subPartTemplate) {
        this.subPartTemplate = subPartTemplate;
    }

    /**
     * A single partition or sub-partition of a table.
     */
    public static class MySqlPartitionItem {

        /**
         * Rendered through wrap as the partition name in each partition entry.
         */
        private String partitionName;
        /**
         * Template rows have this name cut after its first 's' before rendering; per-partition
         * rows are rendered as stored.
         */
        private String subPartitionName;
        /* Keeps the partitions of one table in order. */
        private Integer partitionOrdinalPosition;
        /**
         * Included in equality, so sub-partitions that differ only by position are distinct.
         */
        private Integer subPartitionOrdinalPosition;
        /* The partition_description depends on the partition type:
         * - For RANGE, it is the bound used in the VALUES LESS THAN clause.
         * - For LIST, it is the list of values used in the VALUES IN clause.
         * - For HASH and KEY partitions (including linear variants), it is not used. */
        private String partitionDescription;
        /**
         * Part of equality and hashing, but buildGrammar does not render it.
         */
        private String partitionComment;
        /**
         * Left out of equals and hashCode, so two items that differ only by tablespace are equal
         * and collapse into one in the partition set.
         */
        private String tablespaceName;

        @Override
        public int hashCode() {
            // Hashes exactly the six fields that equals compares, which keeps set membership
            // consistent.
            return Objects.hash(
                    this.getPartitionName(), this.getPartitionOrdinalPosition(),
                    this.getSubPartitionName(), this.getSubPartitionOrdinalPosition(),
                    this.getPartitionDescription(), this.getPartitionComment());
        }

        @Override
        public boolean equals(Object obj) {
            // Also returns false for null, because instanceof is false for null.
            if (!(obj instanceof MySqlPartitionItem)) {
                return false;
            }
            MySqlPartitionItem other = (MySqlPartitionItem) obj;
            return Objects.equals(this.getPartitionName(), other.getPartitionName())
                    && Objects.equals(this.getPartitionOrdinalPosition(), other.getPartitionOrdinalPosition())
                    && Objects.equals(this.getSubPartitionName(), other.getSubPartitionName())
                    && Objects.equals(this.getSubPartitionOrdinalPosition(), other.getSubPartitionOrdinalPosition())
                    && Objects.equals(this.getPartitionDescription(), other.getPartitionDescription())
                    && Objects.equals(this.getPartitionComment(), other.getPartitionComment());
        }

        public String getPartitionName() {
            return this.partitionName;
        }

        public void setPartitionName(String partitionName) {
            this.partitionName = partitionName;
        }

        public String getSubPartitionName() {
            return this.subPartitionName;
        }

        public void setSubPartitionName(String subPartitionName) {
            this.subPartitionName = subPartitionName;
        }

        /**
         * Boxed, so it may be null; String.valueOf then gives "null" as the map key.
         */
        public Integer getPartitionOrdinalPosition() {
            return this.partitionOrdinalPosition;
        }

        public void setPartitionOrdinalPosition(Integer partitionOrdinalPosition) {
            this.partitionOrdinalPosition = partitionOrdinalPosition;
        }

        public Integer getSubPartitionOrdinalPosition() {
            return this.subPartitionOrdinalPosition;
        }

        public void setSubPartitionOrdinalPosition(Integer subPartitionOrdinalPosition) {
            this.subPartitionOrdinalPosition = subPartitionOrdinalPosition;
        }

        public String getPartitionDescription() {
            return this.partitionDescription;
        }

        public void setPartitionDescription(String partitionDescription) {
            this.partitionDescription = partitionDescription;
        }

        public String getPartitionComment() {
            return this.partitionComment;
        }

        public void setPartitionComment(String partitionComment) {
            this.partitionComment = partitionComment;
        }

        public String getTablespaceName() {
            return this.tablespaceName;
        }

        public void setTablespaceName(String tablespaceName) {
            this.tablespaceName = tablespaceName;
        }

    }

}
