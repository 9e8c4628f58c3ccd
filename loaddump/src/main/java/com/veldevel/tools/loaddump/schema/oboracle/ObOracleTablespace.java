/*
 * Holds tablespace metadata for the ObOracle schema, including size, extent, logging and
 * encryption attributes plus a list of per-datafile specifications. Lombok generates the
 * accessors, the no-argument constructor and equality that also covers the superclass state.
 * buildDefinition turns the object into one CREATE TABLESPACE statement.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTablespace;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleTablespace extends AbstractTablespace {
    private final List<FileSpecification> fileSpecifications = new ArrayList<>();
    private Long blockSize;
    private Long initialExtent;
    private Long nextExtent;
    private Long minExtents;
    private Long maxExtents;
    private Long maxSize;
    private Long pctIncrease;
    private Long minExtlen;
    private String status;
    private String contents;
    private String logging;
    private String forceLogging;
    private String extentManagement;
    private String allocationType;
    private String pluggedIn;
    private String segmentSpaceManagement;
    private String defTabCompression;
    private String retention;
    private String bigfile;
    private String predicateEvaluation;
    private String encrypted;
    private String compressFor;
    private String groupName;

    public ObOracleTablespace(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // Only the object name goes into the statement; none of the storage fields or file
        // specifications are appended. For a tablespace named TS1, the text handed to terminate is
        // CREATE TABLESPACE TS1.
        StringBuilder sb = new StringBuilder();
        String objectName = this.getObjectName();
        sb.append("CREATE TABLESPACE ").append(objectName);
        // Lists.newArrayList returns a mutable one-element list, so callers may append further
        // definitions.
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLESPACE, objectName, terminate(sb)));
    }

    @Getter
    @Setter
    public static class FileSpecification {
        private Long fileId;
        private String fileName;
        private Long bytes;
        private Long blocks;
        private String status;
        private Long relativeFno;
        private String autoExtensible;
        private Long maxBytes;
        private Long maxBlocks;
        private Long incrementBy;
        private Long userBytes;
        private Long userBlocks;
        private String onlineStatus;
    }
}
