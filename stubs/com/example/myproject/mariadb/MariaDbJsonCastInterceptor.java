/*
 * Adapter for MariaDB, which stands in for MySQL on machines where MySQL can't be had. MariaDB
 * rejects CAST(x AS JSON) (PromotionMapper.findActivePromotionsForTorrent); inside JSON_CONTAINS,
 * CAST(x AS CHAR) gives the same answer. On MariaDB this MyBatis plug-in rewrites that cast before
 * a statement is prepared; on MySQL it changes nothing.
 */
package com.example.myproject.mariadb;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.stereotype.Component;

@Component
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class MariaDbJsonCastInterceptor implements Interceptor {

    private static final Pattern CAST_AS_JSON = Pattern.compile("(?i)CAST\\(\\s*\\?\\s+AS\\s+JSON\\s*\\)");

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Connection connection = (Connection) invocation.getArgs()[0];
        BoundSql boundSql = ((StatementHandler) invocation.getTarget()).getBoundSql();
        Matcher matcher = CAST_AS_JSON.matcher(boundSql.getSql());
        if (matcher.find() && connection.getMetaData().getDatabaseProductVersion().contains("MariaDB")) {
            SystemMetaObject.forObject(boundSql).setValue("sql", matcher.replaceAll("CAST(? AS CHAR)"));
        }
        return invocation.proceed();
    }
}
