package com.veldevel.tools.loaddump.control.enums;

/**
 * Language of a control file, set by {@code lang = sql | java}.
 */
public enum Languages {
    SQL, JAVA
}
