// Stand-in for the platform's sapi server, on loopback: each data source group is an in-memory H2 database.
package com.zalmevel.loom.admittance.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.db.StatementUtil;
import cn.hutool.db.handler.EntityListHandler;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.json.JSONUtil;
import com.zalmevel.ebuilder.datasource.api.entity.ExecuteSqlEntity;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SapiServer {
    /** Serves the groups (id to source type) on the port, 0 for any, and answers the port. */
    public static int start(int port, Map<String, String> groups) {
        Map<String, Connection> connections = new HashMap<>();
        SimpleServer server = new SimpleServer("127.0.0.1", port);
        server.addAction("/sapi/datasource/ds/group", (req, res) -> res.write(JSONUtil.toJsonStr(Map.of("data",
                groups.keySet().stream().filter(id -> groups.get(id).equals(req.getParam("sourceType"))).toList()))));
        server.addAction("/sapi/secondev/ds/executeSqlAll", (req, res) -> {
            ExecuteSqlEntity entity = JSONUtil.toBean(req.getParam("entity"), ExecuteSqlEntity.class);
            String key = entity.getGroupId() + "/" + entity.getTransactionId();
            try {
                Connection conn = connections.get(key);
                if (conn == null) {
                    conn = DriverManager.getConnection("jdbc:h2:mem:" + entity.getGroupId());
                    connections.put(key, conn);
                }
                if (Boolean.TRUE.equals(entity.getStartTransaction())) {
                    conn.setAutoCommit(false);
                }
                String sql = Base64.decodeStr(entity.getSql());
                try (PreparedStatement ps = StatementUtil.prepareStatement(conn, sql, CollUtil.getFieldValues(entity.getParams(), "value"))) {
                    Object data = ps.execute() ? new EntityListHandler().handle(ps.getResultSet()) : ps.getUpdateCount();
                    if (Boolean.TRUE.equals(entity.getCommitTransaction())) {
                        conn.commit();
                    } else if (Boolean.TRUE.equals(entity.getRollbackTransaction())) {
                        conn.rollback();
                    }
                    res.write(JSONUtil.toJsonStr(Map.of("data", data)));
                }
            } catch (SQLException e) {
                res.sendError(500, e.getMessage());
            }
        });
        server.start();
        return server.getAddress().getPort();
    }
}
