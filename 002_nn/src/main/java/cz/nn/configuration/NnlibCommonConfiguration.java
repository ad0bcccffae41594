/*
 * Builds one Hikari pool and puts everything that touches the database on that same DataSource
 * bean: the mapper's DSConf, the named-parameter template and the JDBC transaction manager. As a
 * result, a transactional method's connection is the one that both the template and the mapper's
 * handles use. The class also enables class-based retry proxies, so @Retryable works on classes
 * without interfaces, and supplies a listener that logs failed attempts.
 */
package cz.nn.configuration;

import com.zaxxer.hikari.HikariDataSource;

import cz.nn.common.spring.web.error.AxisErrorHandler;
import cz.nn.common.spring.web.security.SecurityServiceConfig;
import cz.nn.nnmapper.DSConf;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.JdbcTransactionManager;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The library's common layer, enabled by {@link NnlibCommonEnable}:
 * <ul>
 * <li>the DataSource, a Hikari pool bound to the spring.datasource.* settings (jdbc-url,
 * username, password, ...), with DSConf for the mapper, a NamedParameterJdbcTemplate and the
 * transaction manager on it;</li>
 * <li>retries of @Retryable methods, logged by the bean "retryLogger";</li>
 * <li>the error answers of {@link AxisErrorHandler} and the security layer of
 * {@link SecurityServiceConfig};</li>
 * <li>the library's controllers, services and DAOs (package cz.nn.admin).</li>
 * </ul>
 */
@Slf4j
@Configuration
@EnableRetry(proxyTargetClass = true)
@Import({AxisErrorHandler.class, SecurityServiceConfig.class})
@ComponentScan("cz.nn.admin")
public class NnlibCommonConfiguration {

    // Spring binds the spring.datasource.* settings onto the returned pool by setter name after
    // construction. The pool is therefore configured by jdbc-url, which maps to Hikari's
    // setJdbcUrl.
    @Bean
    @ConfigurationProperties("spring.datasource")
    public HikariDataSource dataSource() {
        return new HikariDataSource();
    }

    // Like the two beans below, DSConf takes the pool above as its DataSource, so every database
    // path shares one pool.
    @Bean
    public DSConf dsConf(DataSource dataSource) {
        return new DSConf(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    // JdbcTransactionManager binds one pool connection per transaction. DSConf and the template
    // reach that connection through DataSourceUtils, which is why all three beans take the same
    // DataSource. The manager also turns commit and rollback failures into Spring's
    // DataAccessException.
    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new JdbcTransactionManager(dataSource);
    }

    /**
     * Logs each failed attempt of a @Retryable(listeners = "retryLogger") method.
     */
    @Bean
    public RetryListener retryLogger() {
        // Only onError is overridden. The interface's other callbacks keep their empty defaults,
        // so a success or the end of all retries is not logged here.
        return new RetryListener() {
            @Override
            public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback,
                                                         Throwable throwable) {
                // getRetryCount already includes the failure being reported, so the first failure
                // logs "Attempt 1 failed". throwable.toString() gives the class and message
                // without a stack trace.
                log.warn("Attempt {} failed: {}", context.getRetryCount(), throwable.toString());
            }
        };
    }
}
