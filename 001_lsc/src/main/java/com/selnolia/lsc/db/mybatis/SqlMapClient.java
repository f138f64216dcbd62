/*
 * Builds one MyBatis SqlSessionFactory at construction from a classpath XML config plus
 * substitution properties, then opens sessions from it. If the resource cannot be read or parsed,
 * the error is only logged and the factory stays null, so both getSqlSession overloads then fail
 * when called.
 */
package com.selnolia.lsc.db.mybatis;

import java.io.Reader;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlMapClient {
    private static final Logger logger = LogManager.getLogger(SqlMapClient.class);

    private SqlSessionFactory sqlFactory = null;

    public SqlMapClient(String resource, Properties properties) {
        init(resource, properties);
    }

    protected void init(String resource, Properties properties) {
        try {
            Reader reader = Resources.getResourceAsReader(resource);
            sqlFactory = new SqlSessionFactoryBuilder().build(reader, properties);
            reader.close();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public SqlSessionFactory getSessionFactory() {
        return sqlFactory;
    }

    public SqlSession getSqlSession() {
        // The no-argument form opens an auto-commit session, so each statement commits on its own
        // and callers need not call commit.
        return sqlFactory.openSession(true);
    }

    public SqlSession getSqlSession(boolean autoCommit) {
        // Passing false gives a session whose changes stay uncommitted until the caller commits
        // them.
        return sqlFactory.openSession(autoCommit);
    }
}
