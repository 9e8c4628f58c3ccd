/*
 * Mutable holder pairing a Record with a map of String keys to Integer values. The constructor and
 * setters store the given references as they are, without copying or null checks.
 */
package com.veldevel.tools.loaddump.parser.record;

import com.veldevel.tools.loaddump.common.model.Record;

import java.util.Map;

public class RecordWithFieldInfo {
    private Record record;
    private Map<String, Integer> fieldIndexMapping;

    public RecordWithFieldInfo(Record record, Map<String, Integer> fieldIndexMapping) {
        this.record = record;
        this.fieldIndexMapping = fieldIndexMapping;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public Map<String, Integer> getFieldIndexMapping() {
        return fieldIndexMapping;
    }

    public void setFieldIndexMapping(Map<String, Integer> fieldIndexMapping) {
        this.fieldIndexMapping = fieldIndexMapping;
    }

}
