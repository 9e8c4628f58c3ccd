/*
 * Base for database objects that belong to a schema: it holds an AbstractSchema and gets
 * configuration, database type and schema names from it. Name builders join that schema name with
 * the object's own name, adding the schema prefix when Global's withSchema is on and quotes
 * through wrap when withQuota is on. getQuotaCharacter is the only source of the quote character
 * for wrap, wrapAndEscape and getRegPattern, so overriding it changes all three. The schema is
 * held by reference, so reverseMetadata changes it for every object sharing it.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.configure.Global;

import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public abstract class AbstractOwnership {
    public static final String EMPTY_STRING = "";
    public static final String BLANK_STRING = " ";

    public static final String BACK_QUOTE_ESCAPE = "`";
    public static final String DOUBLE_QUOTE_ESCAPE = "\"";

    /**
     * Every delegating getter dereferences this field, so it must be set before any of them is
     * called.
     */
    private AbstractSchema schema;

    /**
     * 对象名称，可能为空。
     */
    private String objectName;

    public AbstractOwnership(AbstractSchema schema) {
        this.schema = schema;
    }

    public Global getGlobal() {
        return this.schema.getGlobal();
    }

    public DbType getDbType() {
        return this.schema.getDbType();
    }

    public String getCatalogName() {
        return this.schema.getCatalogName();
    }

    public String getSchemaName() {
        return this.schema.getSchemaName();
    }

    public DbType getOriginDbType() {
        return this.schema.getOriginDbType();
    }

    public String getOriginSchemaName() {
        return this.schema.getOriginSchemaName();
    }

    /**
     * 获取带 schema 的对象名；支持是否带 Schema；例如 "database"."object_name"
     */
    public String getSchemaObjectName() {
        // With withSchema on and no object name, the result is only the prefix, e.g. "db". with
        // its trailing dot. With withSchema off and no name, the result is the empty string.
        StringBuilder sb = new StringBuilder(32);
        if (getGlobal().withSchema()) {
            sb.append(wrap(getSchemaName())).append(".");
        }

        if (null != getObjectName()) {
            return sb.append(wrap(getObjectName())).toString();
        }

        return sb.toString();
    }

    /**
     * 获取带原始 schema 的对象名；支持是否带 Schema；例如 "database"."object_name"
     */
    public String getOriginSchemaObjectName() {
        // The prefix is the schema name fixed at construction, which setSchemaName and
        // reverseMetadata leave unchanged.
        StringBuilder sb = new StringBuilder(32);
        if (getGlobal().withSchema()) {
            sb.append(wrap(getOriginSchemaName())).append(".");
        }

        if (null != getObjectName()) {
            return sb.append(wrap(getObjectName())).toString();
        }

        return sb.toString();
    }

    /**
     * 获取对象全名；支持是否带 schema；不带引号 例如  a.b
     */
    public String getSimpleObjectName() {
        // No quoting is applied, and a null object name is appended as the text null, e.g.
        // db.null.
        StringBuilder sb = new StringBuilder(32);
        if (getGlobal().withSchema()) {
            sb.append(getSchemaName()).append(".");
        }
        return sb.append(getObjectName()).toString();
    }

    /**
     * 获取带原始 schema 的对象全名；不带引号 例如 db2.object_name
     */
    public String getOriginSimpleObjectName() {
        StringBuilder sb = new StringBuilder(32);
        if (getGlobal().withSchema()) {
            sb.append(getOriginSchemaName()).append(".");
        }
        return sb.append(getObjectName()).toString();
    }

    /**
     * 去掉首尾空白后加上引号；名称为空时抛出异常；未开启引号或已带引号时原样返回。
     *
     * @param name
     * @return
     */
    public String wrap(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The name is null");
        }

        name = name.trim();
        // A trimmed name that already starts and ends with the quote character matches
        // getRegPattern and is returned unchanged, so abc becomes "abc" and "abc" stays "abc".
        // Quotes inside the name are not escaped here.
        if (getGlobal().withQuota() && !Pattern.matches(getRegPattern(), name)) {
            return getQuotaCharacter() + name + getQuotaCharacter();
        } else {
            return name;
        }
    }

    /**
     * With withQuota on, this always quotes and first doubles every quote character inside the
     * name, so a"b becomes "a""b" and an already quoted name is quoted again. With withQuota off,
     * the trimmed name is returned without escaping.
     */
    public String wrapAndEscape(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The name is null");
        }

        name = name.trim();
        if (getGlobal().withQuota()) {
            name = name.replace(getQuotaCharacter(), getQuotaCharacter() + getQuotaCharacter());
            return getQuotaCharacter() + name + getQuotaCharacter();
        } else {
            return name;
        }
    }

    /**
     * 用目标对象的 dbType 和 schemaName 覆盖当前对象所属 schema 的信息；
     * 任一对象或其 schema 为空时不做处理。
     */
    public void reverseMetadata(AbstractOwnership targetOwnership) {
        if (targetOwnership == null) {
            return;
        }

        // Only the current values change; originDbType, originSchemaName and catalogName stay the
        // same. Because AbstractSchema hashes its schema name, the schema's hash changes as well.
        AbstractSchema sourceSchema = getSchema();
        if (sourceSchema == null) {
            return;
        }

        AbstractSchema targetSchema = targetOwnership.getSchema();
        if (targetSchema == null) {
            return;
        }

        /* dbType 信息 */
        sourceSchema.setDbType(targetSchema.getDbType());

        /* schema 信息 */
        sourceSchema.setSchemaName(targetSchema.getSchemaName());
    }

    /**
     * 找到第一个满足条件的单词之后的名称，将其首次出现处替换为带 schema 的对象名。
     *
     * @param code
     * @param fun
     * @return
     */
    @Deprecated
    public String rewritePlSql(CharSequence code, Predicate<String> fun) {

        String tableName = null;
        String functionContent = String.valueOf(code);
        // The tokenizer splits on whitespace only, so punctuation stays attached to tokens. For
        // "select * from t1 where x=1" and a predicate matching from, t1 is replaced by this
        // object's own getSchemaObjectName(), not by a qualified form of t1. If the matching token
        // is the last one, the trimmed text is returned unchanged.
        StringTokenizer st = new StringTokenizer(functionContent);
        while (st.hasMoreTokens()) {
            String str = st.nextToken();
            if (fun.test(str) && st.hasMoreTokens()) {
                tableName = st.nextToken();
                break;
            }
        }
        st = null;

        if (tableName == null) {
            return functionContent;
        }

        int i = functionContent.indexOf(tableName);

        StringBuilder sb = new StringBuilder(64);
        sb.append(functionContent.substring(0, i));
        sb.append(getSchemaObjectName());
        sb.append(functionContent.substring(i + tableName.length()));
        return sb.toString().trim();
    }

    /**
     * 方言使用的引号，默认为双引号。
     *
     * @return
     */
    public String getQuotaCharacter() {
        return DOUBLE_QUOTE_ESCAPE;
    }

    /**
     * get value with '(...)'
     *
     * @param part
     * @return
     */
    public StringBuilder enclose(Object part) {
        // String.valueOf turns null into the text null, so enclose(null) gives " (null)", and "a,
        // b " gives " (a, b)".
        return new StringBuilder(" (").append(String.valueOf(part).trim()).append(")");
    }

    /**
     * 安全的处理 map 的取值，以防异常发生
     *
     * @param map
     * @param key
     * @return
     */
    public String safetyMapping(Map<String, String> map, String key) {
        if (map == null || key == null) {
            return EMPTY_STRING;
        }
        String val = map.get(key);
        return val == null ? EMPTY_STRING : val;
    }

    public String getRegPattern() {
        // With the default quote the pattern is ^"[\w+\W+]+"$. The character class covers every
        // character, so it matches any string wrapped in the quote with at least one character
        // inside; a bare pair of quotes does not match.
        StringBuilder sb = new StringBuilder("^");
        sb.append(getQuotaCharacter()).append("[\\w+\\W+]+").append(getQuotaCharacter());
        return sb.append("$").toString();
    }

	@Override
	public int hashCode() {
		// objectName is ignored, so two objects with different names in equal schemas are equal at
		// this level.
		return Objects.hash(this.schema);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AbstractOwnership)) {
			return false;
		}
		AbstractOwnership other = (AbstractOwnership) obj;
		return Objects.equals(this.schema, other.schema);
	}

	public AbstractOwnership() {
		super();
	}

	public AbstractSchema getSchema() {
		return this.schema;
	}

	public void setSchema(AbstractSchema schema) {
		this.schema = schema;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

}
