/*
 * Checks that complete database restore, table remap and database remap are compatible with the
 * other load options. It returns at once when none of the three is enabled. For complete restore,
 * it also turns object selection into every restorable object type with no name filter and sets
 * the all flag. The checks run in order, and the first one that fails throws with its message.
 */
package com.veldevel.tools.loaddump.loader.restore;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DatabaseRestoreParameterNormalizer {

    /**
     * Built from ObjectType.DEPENDENCIES without FILE and OBJ_USER. As an EnumSet, it compares
     * equal to any set holding the same types, in any order.
     */
    private static final Set<ObjectType> COMPLETE_DATABASE_OBJECT_TYPES;

    static {
        EnumSet<ObjectType> objectTypes = EnumSet.noneOf(ObjectType.class);
        for (ObjectType objectType : ObjectType.DEPENDENCIES) {
            if (objectType != ObjectType.FILE && objectType != ObjectType.OBJ_USER) {
                objectTypes.add(objectType);
            }
        }
        COMPLETE_DATABASE_OBJECT_TYPES = Collections.unmodifiableSet(objectTypes);
    }

    private DatabaseRestoreParameterNormalizer() {}

    public static void validateAndNormalize(LoadParameter parameter) {
        Preconditions.checkArgument(parameter != null, "Load parameter must not be null");
        boolean databaseRestore = parameter.isDatabaseRestoreEnabled();
        boolean object = parameter.isTableRemapEnabled();
        boolean database = parameter.isDatabaseRemapEnabled();
        if (!databaseRestore && !object && !database) {
            return;
        }

        // Creating a database and remapping one are mutually exclusive, as are complete restore
        // and table remap.
        Preconditions.checkArgument(!parameter.isCreateDatabase() || !database,
                "--create-database/--create-schema cannot be combined with --remap-database/--remap-schema");
        Preconditions.checkArgument(!databaseRestore || !object,
                "Complete database restore cannot be combined with --remap-table");
        Preconditions.checkArgument(parameter.isIncludeDdl(), "Complete database restore and Remap options require --ddl");
        Preconditions.checkArgument(parameter.getDataFormat() != DataFormat.MIX,
                "Complete database restore and Remap options cannot be used with --mix");
        Preconditions.checkArgument(!parameter.isRetry(),
                "Complete database restore and Remap options cannot be used with --retry");
        Preconditions.checkArgument(!parameter.isUseServer(),
                "Complete database restore and Remap options are not supported with --server");
        Preconditions.checkArgument(!parameter.isReplaceObjectIfExists(),
                "Complete database restore and Remap options cannot be used with --replace-object");
        // A single input file is refused because restore needs the dump's directory layout.
        Preconditions.checkArgument(parameter.getInputFile() == null,
                "Complete restore and Remap require --file-path to point to a native obdumper DDL directory, not a single file");

        if (databaseRestore) {
            normalizeCompleteDatabaseObjects(parameter);
        }
    }

    private static void normalizeCompleteDatabaseObjects(LoadParameter parameter) {
        // A null exclude-type list counts as empty here.
        Preconditions.checkArgument(parameter.getBlackListMap().isEmpty()
                        && (parameter.getExcludeObjectTypes() == null
                        || parameter.getExcludeObjectTypes().isEmpty()),
                "Complete database restore cannot use object exclusion options");
        Map<ObjectType, Set<String>> whiteList = parameter.getWhiteListMap();
        if (!whiteList.isEmpty()) {
            // An existing white list passes only if it already equals what the else branch builds:
            // every complete type, each with an empty name set. Running the normalizer twice is
            // therefore harmless. A list holding only TABLE with an empty set is rejected.
            Preconditions.checkArgument(whiteList.keySet().equals(COMPLETE_DATABASE_OBJECT_TYPES)
                            && whiteList.values().stream().allMatch(Set::isEmpty),
                    "Complete database restore cannot use partial object selection");
        } else {
            for (ObjectType objectType : COMPLETE_DATABASE_OBJECT_TYPES) {
                // Fills the parameter's own map in place, and the empty name set selects every
                // object of that type.
                whiteList.put(objectType, new HashSet<>());
            }
        }
        parameter.setAll(true);
    }
}
