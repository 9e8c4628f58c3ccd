/*
 * Checks how DBUtils turns user-given object names into the form each server mode compares with,
 * and how "*" patterns match names.
 */
package com.veldevel.tools.loaddump.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class DBUtilsTest {

    @Test
    void namesBecomeWhatTheServerStores() {
        // Worked example: " emp " is trimmed and becomes EMP in Oracle mode but emp in MySQL mode;
        // the quoted names keep their case without the quotes.
        List<String> names = Arrays.asList(" emp ", "\"Dept\"", "`Mixed`");
        assertEquals(new TreeSet<>(Arrays.asList("EMP", "Dept", "Mixed")),
                DBUtils.toCaseInsensitiveCollections(ServerMode.ORACLE, names, TreeSet::new));
        assertEquals(Arrays.asList("emp", "Dept", "Mixed"),
                DBUtils.toCaseInsensitiveNamesList(ServerMode.MYSQL, new LinkedHashSet<>(names)));

        // column names keep the given order; in MySQL mode they are lower case even when quoted
        Set<String> columns = DBUtils.toCaseInsensitiveColumnNameCollections(ServerMode.MYSQL,
                Arrays.asList("B", "`A`"), LinkedHashSet::new);
        // Comparing as a list checks the insertion order as well as the contents.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(columns.toArray()));
        assertEquals("Col", DBUtils.extractColumnName("\"Col\"", ServerMode.ORACLE));
    }

    @Test
    void wildcardNamesMatchAnyRun() {
        Set<String> names = new LinkedHashSet<>(Arrays.asList("t_*", "emp"));
        assertTrue(DBUtils.matches(names, "t_1"));
        assertTrue(DBUtils.matches(names, "emp"));
        // Only the asterisk is a wildcard: "t_*" needs the literal "t_" prefix, which t1 lacks.
        assertFalse(DBUtils.matches(names, "t1"));
        // only "*" is special
        assertTrue(DBUtils.matches(Collections.singleton("a.*"), "a.b"));
        assertFalse(DBUtils.matches(Collections.singleton("a.*"), "axb"));
        // the one-argument split keeps the case of names that are already converted
        List<Set<String>> groups = DBUtils.splitObjectNames(Arrays.asList("T_*", "Emp"));
        // A wildcard name becomes an anchored regular expression in the first group, while plain
        // names stay as given in the second group.
        assertEquals(Collections.singleton("^T_.*$"), groups.get(0));
        assertEquals(Collections.singleton("Emp"), groups.get(1));
    }
}
