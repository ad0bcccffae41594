package com.dortedex.aam.admin.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
@EnableAsync
public class SchedulingConfig {

    /**
     * Runs the @Scheduled jobs on spring.task.scheduling.pool.size threads (10 when not set).
     * Without it they would share the message broker's scheduler, the only other one, whose few
     * threads the notification producers' one-second sends could keep busy.
     */
    @Bean
    public ThreadPoolTaskScheduler taskScheduler(ThreadPoolTaskSchedulerBuilder builder,
                                                 @Value("${spring.task.scheduling.pool.size:10}") int poolSize) {
        return builder.poolSize(poolSize).build();
    }

    /**
     * Runs the @Async methods (the producers' event processing), sized by
     * spring.task.execution.pool.*; the message broker's channel executors are not used for it.
     */
    @Bean
    public ThreadPoolTaskExecutor taskExecutor(ThreadPoolTaskExecutorBuilder builder) {
        return builder.build();
    }
}
