package com.veldevel.tools.loaddump.function.enums;

/**
 * 内置函数枚举类型
 */
public enum SqlFunctions {
    /**
     * `nvl(expr1, expr2)` 如果为null则返回缺省值，否则返回原值
     */
    NVL,
    /**
     * 无操作函数：返回原值
     */
    // A special sql function, represent the function is not needed processing
    NONE,
    /**
     * `lpad(strExpr, n, padStr)` 拼接左端padStr，使字符串总长度达到n
     */
    LPAD,
    /**
     * `rpad(strExpr, n, padStr)` 拼接右端padStr，使字符串总长度达到n
     */
    RPAD,
    /**
     * `trim(strExpr)` 去除头尾的空字符
     */
    TRIM,
    /**
     * `math(expr)` 执行基础数学运算
     */
    MATH,
    /**
     * `ltrim(strExpr)` 去除左端的空字符
     */
    LTRIM,
    /**
     * `rtrim(strExpr)` 去除右端的空字符
     */
    RTRIM,
    /**
     * `lower(strExpr)` 将字符全部转为小写
     */
    LOWER,
    /**
     * `upper(strExpr)` 将字符全部转为大写
     */
    UPPER,
    /**
     * `nanvl(expr1, expr2)` 相当于三目运算符 `expr1 == NAN ? expr2 : expr1`
     */
    NANVL,
    /**
     * 同 `lpad(s, n, padStr)`，但参数为"字节"语义
     */
    LPADB,
    /**
     * 同 `rpad(s, n, padStr)`，但参数为"字节"语义
     */
    RPADB,
    /**
     * `concat(expr1, expr2 [, expr3 ...])` 拼接字符串
     */
    CONCAT,
    /**
     * 时间戳格式化函数，将时间戳转为另一种时间格式，多对应 `REPLACE(CHAR(TIMESTAMP))` 或 `REPLACE(CHAR(DATE))`
     */
    TMSFMT,
    /**
     * 长度函数，对于非字符串可先用 `char` 或 `timestampfmt` 转为字符串
     */
    LENGTH,
    /**
     * `substr(strExpr, start, end)` 截取子字符串
     */
    SUBSTR,
    /**
     * `function(expr)` 直接忽略参数 `expr`，以Groovy脚本的运行结果作为计算结果
     */
    GROOVY,
    /**
     * `convert(expr, srcEncoding, dstEncoding)` 字符编码转换
     */
    CONVERT,
    /**
     * `replace(srcStrExpr, srcStr, dstStr)` 替换所有`srcStr`为`dstStr`
     */
    REPLACE,
    /**
     * `reverse(srcStrExpr)` 反转字符串
     */
    REVERSE,
    /**
     * `constant(expr)` 恒等函数：直接返回参数 `expr` 的值
     */
    CONSTANT,
    /**
     * `sequence()` 返回自增序列号
     */
    SEQUENCE,
    /**
     * `case(caseExpr, case, expr, [case, expr ...], [default, expr])`，Case表达式不支持别名
     */
    SIMPLE_CASE,
    /**
     * `case(...)`, Case表达式不支持别名
     */
    SEARCH_CASE,
    /**
     * `to_timestamp(strExpr [, formatter])` 将字符串转为时间戳
     */
    TO_TIMESTAMP,
    /**
     * `to_date(strExpr [, formatter])` 同 TO_TIMESTAMP，转为DATE
     */
    TO_DATE,
    /**
     * 返回系统的当前时间
     */
    SYSDATE, CURDATE, CURTIME,
    /**
     * 日期或时间戳增减天数
     */
    DATE_ADD, DATE_SUB, DATE_DIFF, SYSTIMESTAMP,
    /**
     * 日期或时间戳增加任意时间
     */
    TIMESTAMP_ADD,
    /**
     * 表达式格式为 `DATE_TRUNC(date_part, date_timestamp_expr) where 'date_part' in (MILLENNIUM, CENTURY, DECADE, YEAR, QUARTER, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND, MICROSECOND)`
     */
    DATE_TRUNC,
    /**
     * 时间戳转DATE
     */
    TIMESTAMP_TRUNC,
    /**
     * `YEAR(DATETIME)` 返回DATETIME表达式中的年份
     */
    YEAR,
    /**
     * `MONTH(DATETIME)` 返回DATETIME表达式中的月份
     */
    MONTH,
    /**
     * 返回当前TIMESTAMP中的小时 `HOUR(TIMESTAMP)`
     */
    HOUR,
    /**
     * 返回当前TIMESTAMP中的分钟 `MINUTE(TIMESTAMP)`
     */
    MINUTE, WEEK, DAY_OF_MONTH, DAY_OF_WEEK, DAY_OF_YEAR,
    /**
     * mask(str)
     * 对字符串中的数字与字母进行脱敏
     */
    MASK,
    /**
     * mask_first_n
     */
    MASK_FIRST_N_FUNCTION,
    /**
     * mask_last_n
     */
    MASK_LAST_N_FUNCTION,
    /**
     * mask_show_first_n
     */
    MASK_SHOW_FIRST_N_FUNCTION,
    /**
     * mask_show_last_n
     */
    MASK_SHOW_LAST_N_FUNCTION,
    /**
     * odc_data_masking
     */
    ODC_DATA_MASKING_FUNCTION,
    /**
     * `ASCII(str)` 将输入参数转为ASCII码值
     */
    ASCII,
    /**
     * `CHR(str)` 将输入的ASCII码值转为字符
     */
    CHR, NCHR,
    /**
     * 转换为16进制的字符串
     */
    RAW_TO_HEX,
    /**
     * 输入为十六进制字符串，转换为RAW类型
     */
    HEX_TO_RAW,
    /**
     * Implementations report the constant's name() as their function name, as HexToRawFunction
     * does with HEX_TO_RAW. Renaming a constant therefore changes the name the function is
     * registered and matched under, not just the Java identifier.
     */
    TRUNC,
    /**
     * SM4 is the Chinese national block cipher standard. Encryption and decryption are separate
     * constants, so each direction has its own function name.
     */
    SM4_ENCRYPT,
    SM4_DECRYPT,
    /**
     * SM3 is the Chinese national hash standard. A digest is one-way, so unlike SM4 there is no
     * matching reverse constant.
     */
    SM3_DIGEST
}
