/*
 * Builds a worker command from a column-keyed map, turning the type string into an enum and the
 * parameter JSON into a WorkerCommandParam.
 */
package com.veldevel.tools.migrator.common.dto;

import com.alibaba.fastjson.JSON;
import com.veldevel.tools.migrator.common.enums.WorkerCommandType;

import java.util.Map;

import lombok.Data;

@Data
public class WorkerCommand {
    String id;
    WorkerCommandType commandType;
    WorkerCommandParam commandParam;

    public WorkerCommand(Map<String, Object> commandEntry) {
        id = (String)commandEntry.get("id");
        commandType = WorkerCommandType.valueOf((String)commandEntry.get("command_type"));
        // fastjson maps the JSON fields onto WorkerCommandParam by name.
        commandParam = JSON.parseObject((String)commandEntry.get("command_param"), WorkerCommandParam.class);
    }


}
