/*
 * Builds SQL text for an index that belongs to a schema: its quoted or plain name and its
 * parenthesized column list. Quoting and the schema prefix come from AbstractOwnership, which
 * reads the withQuota and withSchema flags of the schema's Global, so an owning schema must be
 * attached before any name method runs. Three lookup tables turn stored codes for column order,
 * uniqueness and index type into SQL keywords, each beginning with a space so it can follow the
 * preceding text directly. Callers fill the column list through getIndexColumns.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AbstractIndex extends AbstractOwnership implements IDefiner {

    /**
     * Lookups are case-sensitive, so "asc" has no entry while "A" and "ASC" both give " ASC".
     */
    private final Map<String, String> collationMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 3188302206792580519L;
        {
            put("A", " ASC");
            put("D", " DESC");
            put("ASC", " ASC");
            put("DESC", " DESC");
            put("R", " RANDOM");
        }
    };

    /**
     * Maps uniqueness codes to keyword fragments, e.g. "V" gives " UNIQUE WHERE NOT NULL".
     */
    private final Map<String, String> uniqueRuleMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 3188302206792580519L;
        {
            put("U", " UNIQUE");
            put("UNIQUE", " UNIQUE");
            put("V", " UNIQUE WHERE NOT NULL");
            put("E", " ENCODED VECTOR");
        }
    };

    /**
     * NORMAL, FUNCTION-BASED NORMAL and BITMAP all yield " USING HASH", so only BTREE produces "
     * USING BTREE".
     */
    private final Map<String, String> indexTypeMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = -1637246424096953846L;
        {
            put("HASH", " USING HASH");
            put("BTREE", " USING BTREE");

            put("NORMAL", " USING HASH");
            put("FUNCTION-BASED NORMAL", " USING HASH");
            put("BITMAP", " USING HASH");
        }
    };

    /**
     * An ArrayList keeps insertion order, which is the order joinIndexColumns emits the columns.
     */
    private final Collection<KeyColumn> indexColumns = new ArrayList<>();

    /**
     * Stored and compared in equals, but the name methods below take their prefix from the owning
     * schema instead.
     */
    private String indexSchema;

    private String indexName;

    private String indexType;

    public AbstractIndex(AbstractSchema schema) {
        super(schema);
    }

    /**
     * Index name wrapped by {@link #wrap(String)}, e.g. "index_name" when quoting is enabled.
     */
    public String getWrappedIndexName() {
        return wrap(getIndexName());
    }

    /**
     * Wrapped index name, prefixed with the wrapped schema name when withSchema is enabled,
     * e.g. "schema"."index_name" or "index_name".
     */
    public String getSchemaIndexName() {
        StringBuilder sb = new StringBuilder();
        // The prefix is the owning schema's current name, which reverseMetadata may have replaced,
        // not indexSchema.
        if (super.getGlobal().withSchema()) {
            sb.append(wrap(getSchemaName())).append(".");
        }
        return sb.append(getWrappedIndexName()).toString();
    }

    /**
     * Unquoted index name: the bare index name when withSchema is enabled,
     * otherwise schema_name.index_name.
     *
     * @return index_name or schema_name.index_name
     */
    public String getSimpleIndexName() {
        // Neither branch calls wrap, so a null index name does not throw here.
        if (super.getGlobal().withSchema()) {
            return getIndexName();
        } else {
            return getSchemaName() + "." + getIndexName();
        }
    }

    /**
     * Renders each key column as its name, an optional length and an optional order suffix, joins
     * them with ", " and hands the result to enclose. With quoting on, column a with order "A" and
     * column b with subPart "10" and order "D" give ` ("a" ASC, "b"(10) DESC)`. With no columns
     * the result is " ()".
     */
    public StringBuilder joinIndexColumns() {
        return enclose(this.getIndexColumns().stream().map(keyColumn -> {
            // index_column or expression
            String column = keyColumn.getColumnName();
            // An expression is emitted verbatim, because quoting it would make the database read
            // it as a single identifier.
            if (!keyColumn.isExpression()) {
                column = wrap(column);
            }

            final String subPart = keyColumn.getSubPart();
            // The length goes directly after the column and before any order suffix, and SPATIAL
            // indexes never get it.
            if (!"SPATIAL".equals(getIndexType()) && StringUtils.isNotBlank(subPart)) {
                column += "(" + subPart + ")";
            }

            // column_order
            String order = getCollationMapping().get(keyColumn.getColumnOrder());
            if (StringUtils.isNotBlank(order)) {
                column += order;
            }
            return column;
        }).collect(Collectors.joining(", ")));
    }

	@Override
	public String toString() {
		return "AbstractIndex(collationMapping=" + this.getCollationMapping() + ", uniqueRuleMapping="
				+ this.getUniqueRuleMapping() + ", indexTypeMapping=" + this.getIndexTypeMapping() + ", indexColumns="
				+ this.getIndexColumns() + ", indexSchema=" + this.getIndexSchema() + ", indexName=" + this.getIndexName() + ", indexType=" + this.getIndexType()
				+ ")";
	}

	/**
	 * Leaves the owning schema null. Until setSchema is called, any method that reaches getGlobal
	 * or getSchemaName, such as the name builders, fails with a NullPointerException.
	 */
	public AbstractIndex() {
		super();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof AbstractIndex)) return false;
		AbstractIndex other = (AbstractIndex) o;
		// Lets a subclass that overrides canEqual refuse equality with a plain AbstractIndex,
		// which keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		// super.equals compares only the owning schemas, and AbstractSchema treats two schemas as
		// equal when their catalog and schema names match.
		if (!super.equals(o)) return false;
		Object this$collationMapping = this.getCollationMapping();
		Object other$collationMapping = other.getCollationMapping();
		if (this$collationMapping == null ? other$collationMapping != null
				: !this$collationMapping.equals(other$collationMapping)) return false;
		Object this$uniqueRuleMapping = this.getUniqueRuleMapping();
		Object other$uniqueRuleMapping = other.getUniqueRuleMapping();
		if (this$uniqueRuleMapping == null ? other$uniqueRuleMapping != null
				: !this$uniqueRuleMapping.equals(other$uniqueRuleMapping)) return false;
		Object this$indexTypeMapping = this.getIndexTypeMapping();
		Object other$indexTypeMapping = other.getIndexTypeMapping();
		if (this$indexTypeMapping == null ? other$indexTypeMapping != null
				: !this$indexTypeMapping.equals(other$indexTypeMapping)) return false;
		Object this$indexColumns = this.getIndexColumns();
		Object other$indexColumns = other.getIndexColumns();
		if (this$indexColumns == null ? other$indexColumns != null
				: !this$indexColumns.equals(other$indexColumns)) return false;
		Object this$indexSchema = this.getIndexSchema();
		Object other$indexSchema = other.getIndexSchema();
		if (this$indexSchema == null ? other$indexSchema != null
				: !this$indexSchema.equals(other$indexSchema)) return false;
		Object this$indexName = this.getIndexName();
		Object other$indexName = other.getIndexName();
		if (this$indexName == null ? other$indexName != null
				: !this$indexName.equals(other$indexName)) return false;
		Object this$indexType = this.getIndexType();
		Object other$indexType = other.getIndexType();
		if (this$indexType == null ? other$indexType != null
				: !this$indexType.equals(other$indexType)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof AbstractIndex;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Each field is folded in with multiplier 59, using 43 for null, over the same fields that
		// equals checks. Name, type, schema and columns are mutable, so changing them changes the
		// hash of an instance already stored in a hash-based collection.
		int result = super.hashCode();
		Object $collationMapping = this.getCollationMapping();
		result = result * PRIME + ($collationMapping == null ? 43 : $collationMapping.hashCode());
		Object $uniqueRuleMapping = this.getUniqueRuleMapping();
		result = result * PRIME + ($uniqueRuleMapping == null ? 43 : $uniqueRuleMapping.hashCode());
		Object $indexTypeMapping = this.getIndexTypeMapping();
		result = result * PRIME + ($indexTypeMapping == null ? 43 : $indexTypeMapping.hashCode());
		Object $indexColumns = this.getIndexColumns();
		result = result * PRIME + ($indexColumns == null ? 43 : $indexColumns.hashCode());
		Object $indexSchema = this.getIndexSchema();
		result = result * PRIME + ($indexSchema == null ? 43 : $indexSchema.hashCode());
		Object $indexName = this.getIndexName();
		result = result * PRIME + ($indexName == null ? 43 : $indexName.hashCode());
		Object $indexType = this.getIndexType();
		result = result * PRIME + ($indexType == null ? 43 : $indexType.hashCode());
		return result;
	}

	/**
	 * Returns the table itself rather than a copy, so a change made through it affects this
	 * instance's rendering and equality.
	 */
	public Map<String, String> getCollationMapping() {
		return this.collationMapping;
	}

	public Map<String, String> getUniqueRuleMapping() {
		return this.uniqueRuleMapping;
	}

	public Map<String, String> getIndexTypeMapping() {
		return this.indexTypeMapping;
	}

	/**
	 * Returns the live list; there is no setter, so callers add KeyColumn objects here.
	 */
	public Collection<KeyColumn> getIndexColumns() {
		return this.indexColumns;
	}

	public String getIndexSchema() {
		return this.indexSchema;
	}

	public void setIndexSchema(String indexSchema) {
		this.indexSchema = indexSchema;
	}

	public String getIndexName() {
		return this.indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexType() {
		return this.indexType;
	}

	/**
	 * joinIndexColumns compares this value with "SPATIAL" exactly, case included.
	 */
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}
}
