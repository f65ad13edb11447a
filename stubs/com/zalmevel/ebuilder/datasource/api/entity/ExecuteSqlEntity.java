// Stand-in for the platform's entity of one SQL run, sent to the sapi server as JSON.
package com.zalmevel.ebuilder.datasource.api.entity;

import com.zalmevel.ebuilder.datasource.api.enums.SourceType;
import java.util.List;
import lombok.Data;

@Data
public class ExecuteSqlEntity {
    private String sql, groupId, transactionId;
    private SourceType sourceType;
    private Boolean interceptMark, startTransaction, commitTransaction, rollbackTransaction;
    private List<SqlParamEntity> params;
}
