/*
 * Supplies lookup tables for partition clauses. partTypeMapping turns a stored partition type code
 * into a keyword, and the two template tables turn that keyword into a format pattern for a
 * PARTITION or SUBPARTITION clause. For example, code "R" gives "RANGE", which gives "PARTITION %s
 * VALUES LESS THAN (%s)". Each instance builds its own tables with the same contents, and the
 * getters expose them without copying.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IGrammar;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTablePartition extends AbstractOwnership implements IGrammar {

    /**
     * Keys match exactly, case included. Underscore forms collapse to plain keywords, so
     * "LIST_COLUMNS" gives "LIST", while the spaced "LIST COLUMNS" keeps its COLUMNS suffix.
     */
    private final Map<String, String> partTypeMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = -871146055784012468L;
        {
            put("KEY", "KEY");
            put("LINEAR KEY", "LINEAR KEY");
            put("LINEAR HASH", "LINEAR HASH");
            put("LIST COLUMNS", "LIST COLUMNS");
            put("RANGE COLUMNS", "RANGE COLUMNS");

            // Short codes: "H" is HASH and "R" is RANGE.
            put("H", "HASH");
            put("R", "RANGE");
            put("HASH", "HASH");
            put("LIST", "LIST");
            put("RANGE", "RANGE");
            put("SYSTEM", "SYSTEM");
            put("REFERENCE", "REFERENCE");
            put("LIST_COLU", "LIST");
            put("RANGE_COL", "RANGE");

            put("LIST_COLUMNS", "LIST");
            put("RANGE_COLUMNS", "RANGE");
        }
    };

    /**
     * HASH, SYSTEM, REFERENCE and KEY templates take one %s. LIST and RANGE forms take a second %s
     * inside the VALUES parentheses, and LIST COLUMNS uses VALUES IN where LIST uses VALUES alone.
     */
    private final Map<String, String> tablePartTemplateMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 1908446648229270921L;
        {
            put("HASH", "PARTITION %s");
            put("SYSTEM", "PARTITION %s");
            put("REFERENCE", "PARTITION %s");
            put("LIST", "PARTITION %s VALUES (%s)");
            put("RANGE", "PARTITION %s VALUES LESS THAN (%s)");

            put("KEY", "PARTITION %s");
            put("LIST COLUMNS", "PARTITION %s VALUES IN (%s)");
            put("RANGE COLUMNS", "PARTITION %s VALUES LESS THAN (%s)");

            put("LIST_COLU", "PARTITION %s VALUES (%s)");
            put("RANGE_COL", "PARTITION %s VALUES LESS THAN (%s)");

            put("RANGE_COLUMNS", "PARTITION %s VALUES LESS THAN (%s)");
        }
    };

    /**
     * LINEAR KEY and LINEAR HASH are keys here but not in tablePartTemplateMapping. LIST_COLU
     * gives VALUES IN here but plain VALUES in the partition table.
     */
    private final Map<String, String> tableSubPartTemplateMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = -1440745701003387351L;
        {
            put("KEY", "SUBPARTITION %s");
            put("HASH", "SUBPARTITION %s");
            put("LINEAR KEY", "SUBPARTITION %s");
            put("LINEAR HASH", "SUBPARTITION %s");

            put("HASH", "SUBPARTITION %s");
            put("LIST", "SUBPARTITION %s VALUES (%s)");
            put("RANGE", "SUBPARTITION %s VALUES LESS THAN (%s)");

            put("LIST_COLU", "SUBPARTITION %s VALUES IN (%s)");
            put("LIST COLUMNS", "SUBPARTITION %s VALUES IN (%s)");
            put("RANGE_COL", "SUBPARTITION %s VALUES LESS THAN (%s)");

            put("RANGE COLUMNS", "SUBPARTITION %s VALUES LESS THAN (%s)");

            put("RANGE_COLUMNS", "SUBPARTITION %s VALUES LESS THAN (%s)");

        }
    };

    public AbstractTablePartition(AbstractSchema schema) {
        super(schema);
    }

	@Override
	public String toString() {
		// Prints only the three tables, not the schema or the object name.
		return "AbstractTablePartition(partTypeMapping=" + this.getPartTypeMapping()
				+ ", tablePartTemplateMapping=" + this.getTablePartTemplateMapping()
				+ ", tableSubPartTemplateMapping=" + this.getTableSubPartTemplateMapping() + ")";
	}

	public AbstractTablePartition() {
		super();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof AbstractTablePartition)) return false;
		AbstractTablePartition other = (AbstractTablePartition) o;
		if (!other.canEqual((Object) this)) return false;
		// The tables match between any two instances unless one was changed through a getter, so
		// equality normally comes down to super.equals, which compares the owning schemas.
		if (!super.equals(o)) return false;
		Object this$partTypeMapping = this.getPartTypeMapping();
		Object other$partTypeMapping = other.getPartTypeMapping();
		if (this$partTypeMapping == null ? other$partTypeMapping != null
				: !this$partTypeMapping.equals(other$partTypeMapping)) return false;
		Object this$tablePartTemplateMapping = this.getTablePartTemplateMapping();
		Object other$tablePartTemplateMapping = other.getTablePartTemplateMapping();
		if (this$tablePartTemplateMapping == null ? other$tablePartTemplateMapping != null
				: !this$tablePartTemplateMapping.equals(other$tablePartTemplateMapping)) return false;
		Object this$tableSubPartTemplateMapping = this.getTableSubPartTemplateMapping();
		Object other$tableSubPartTemplateMapping = other.getTableSubPartTemplateMapping();
		if (this$tableSubPartTemplateMapping == null ? other$tableSubPartTemplateMapping != null
				: !this$tableSubPartTemplateMapping.equals(other$tableSubPartTemplateMapping)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof AbstractTablePartition;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Uses the same 59 and 43 scheme as the other hash methods, starting from the parent's
		// schema-based hash.
		int result = super.hashCode();
		Object $partTypeMapping = this.getPartTypeMapping();
		result = result * PRIME + ($partTypeMapping == null ? 43 : $partTypeMapping.hashCode());
		Object $tablePartTemplateMapping = this.getTablePartTemplateMapping();
		result = result * PRIME
				+ ($tablePartTemplateMapping == null ? 43 : $tablePartTemplateMapping.hashCode());
		Object $tableSubPartTemplateMapping = this.getTableSubPartTemplateMapping();
		result = result * PRIME
				+ ($tableSubPartTemplateMapping == null ? 43 : $tableSubPartTemplateMapping.hashCode());
		return result;
	}

	/**
	 * Returns the live table, so edits change lookups and equality for this instance only.
	 */
	public Map<String, String> getPartTypeMapping() {
		return this.partTypeMapping;
	}

	public Map<String, String> getTablePartTemplateMapping() {
		return this.tablePartTemplateMapping;
	}

	public Map<String, String> getTableSubPartTemplateMapping() {
		return this.tableSubPartTemplateMapping;
	}
}
