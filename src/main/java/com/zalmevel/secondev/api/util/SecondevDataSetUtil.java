/*
 * Builds data-source requests and sends them through SecondSapiUtil. getDataGroups form-posts a
 * source type to fetch its group list. executeSql and executeSqlWithTrans wrap a SQL statement in
 * an ExecuteSqlEntity and post it. executeSql passes null for every transaction argument, and
 * getSqlEntity Base64-encodes the SQL before the other fields are set. Both remote calls log any
 * exception and rethrow it.
 */
package com.zalmevel.secondev.api.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONUtil;

import com.zalmevel.ebuilder.datasource.api.entity.ExecuteSqlEntity;
import com.zalmevel.ebuilder.datasource.api.entity.SqlParamEntity;
import com.zalmevel.ebuilder.datasource.api.enums.SourceType;
import com.zalmevel.loom.admittance.util.SecondSapiUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class SecondevDataSetUtil {
    private static final Logger log = LoggerFactory.getLogger(SecondevDataSetUtil.class);
    private static final String group_url = "/sapi/datasource/ds/group";
    private static final String execute_url = "/sapi/secondev/ds/executeSqlAll";

    @Autowired
    private SecondSapiUtil secondSapiUtil;

    /**
     * Static so it works without the bean; getSqlEntity runs every SQL string through it, so the
     * remote side receives encoded text.
     */
    public static String base64(String sql) {
        return Base64.encode(sql);
    }

    /**
     * 获取分组列表
     * @param sourceType 数据源类型
     */
    public Map<String, Object> getDataGroups(String sourceType) {
        try {
            MultiValueMap<String, Object> valueMap = new LinkedMultiValueMap<>();
            valueMap.add("sourceType", sourceType);
            log.info("SecondevDataSetUtil getDataGroups sourceType:{},url:{}", sourceType, group_url);

            // The sourceType goes out as a single form field; the response body is mapped to a raw
            // Map.
            return secondSapiUtil.postSapiForObj(group_url, valueMap, MediaType.APPLICATION_FORM_URLENCODED, Map.class);
        } catch (Exception e) {
            // The catch only logs; the same exception still reaches the caller.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 执行sql
     * @param sourceType 数据源类型
     * @param groupId 分组id
     * @param sql sql语句
     * @param sqlParams sql参数
     */
    public Map<String, Object> executeSql(SourceType sourceType, String groupId, String sql, List<SqlParamEntity> sqlParams) {
        // With all four transaction arguments null, none of the transaction fields are set on the
        // entity.
        return executeSqlWithTrans(sourceType, groupId, sql, sqlParams, null, null, null,  null);
    }

    /**
     * 执行sql
     * @param sourceType 数据源类型
     * @param groupId 分组id
     * @param sql sql语句
     * @param sqlParams sql参数
     * @param transId 事务id
     * @param startTrans 开启事务
     * @param commit 提交事务
     * @param rollback 回滚事务
     */
    public Map<String, Object> executeSqlWithTrans(SourceType sourceType, String groupId, String sql, List<SqlParamEntity> sqlParams, String transId, Boolean startTrans, Boolean commit, Boolean rollback) {
        ExecuteSqlEntity executeSqlEntity = getSqlEntity(sql, groupId, sourceType);
        // 设置拦截标记
        executeSqlEntity.setInterceptMark(true);

        // A null or empty list leaves params untouched rather than setting an empty list.
        if (sqlParams != null && !sqlParams.isEmpty()) {
            executeSqlEntity.setParams(sqlParams);
        }
        if (transId != null && !transId.isEmpty()) {
            executeSqlEntity.setTransactionId(transId);
        }
        // A null Boolean counts as false, and each flag is only ever set to true; for example,
        // startTrans=true with commit=null sets only startTransaction.
        if (startTrans != null && startTrans) {
            executeSqlEntity.setStartTransaction(true);
        }
        if (commit != null && commit) {
            executeSqlEntity.setCommitTransaction(true);
        }
        if (rollback != null && rollback) {
            executeSqlEntity.setRollbackTransaction(true);
        }

        Map<String, Object> valueMap = new HashMap<>();
        // The whole entity travels as one JSON string under the form key "entity".
        valueMap.put("entity", JSONUtil.toJsonStr(executeSqlEntity));
        try {
            return secondSapiUtil.postSapiForForm(execute_url, valueMap, Map.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * groupId and sourceType are copied as given, null included.
     */
    private ExecuteSqlEntity getSqlEntity(String sql, String groupId, SourceType sourceType) {
        ExecuteSqlEntity executeSqlEntity = new ExecuteSqlEntity();

        executeSqlEntity.setSql(base64(sql));
        executeSqlEntity.setGroupId(groupId);
        executeSqlEntity.setSourceType(sourceType);

        return executeSqlEntity;
    }

}
