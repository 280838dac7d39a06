/*
 * Runs one job that pops a Redis list through RedisPopReader in chunks of ten, prints each chunk
 * and the collected items, then clears the in-memory repository. main builds the Redis connection,
 * the repository and the launcher first, then the reader, step and job. It then launches the job,
 * waits for it to end, and closes the connection at the end.
 */
package com.ralsatra.batch.example;

import com.ralsatra.batch.item.redis.RedisPopReader;
import com.ralsatra.batch.listener.ExecutionContextClearListener;
import com.ralsatra.batch.repository.support.VionMapJobRepositoryFactoryBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The README's example: a caller's job that pops a Redis list with RedisPopReader, on
 * VionMapJobRepositoryFactoryBean's repository. The list key is the first argument; the Redis
 * server is -Dredis.host and -Dredis.port (localhost:6379 by default).
 */
public class RedisListExample {

    public static void main(String[] args) throws Exception {
        String key = args.length > 0 ? args[0] : "example:list";
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379)));
        // The connection factory must be initialised before a template can use it.
        connectionFactory.afterPropertiesSet();

        VionMapJobRepositoryFactoryBean factory = new VionMapJobRepositoryFactoryBean();
        JobRepository jobRepository = factory.getObject();
        SimpleJobLauncher launcher = new SimpleJobLauncher();
        launcher.setJobRepository(jobRepository);
        launcher.afterPropertiesSet();

        RedisPopReader<String> reader = new RedisPopReader<>();
        reader.setRedisTemplate(new StringRedisTemplate(connectionFactory));
        reader.setKey(key);
        List<String> read = new ArrayList<>();
        Step step = new StepBuilderFactory(jobRepository, factory.getTransactionManager()).get("popList")
                .<String, String>chunk(10).reader(reader).writer((items) -> {
                    System.out.println("chunk: " + items);
                    read.addAll(items);
                }).listener(new ExecutionContextClearListener()).build();
        Job job = new JobBuilderFactory(jobRepository).get("redisListExample").start(step).build();

        System.out.println("reading " + key + "; the step ends "
                + RedisPopReader.DEFAULT_AWAIT_IN_MILLIS / 1000 + " s after the list runs dry");
        // The time parameter makes each run a new job instance, so the same key can be read again
        // without the launcher rejecting an instance that has already completed.
        JobExecution execution = launcher.run(job, new JobParametersBuilder().addString("key", key)
                .addLong("time", System.currentTimeMillis()).toJobParameters());
        System.out.println("exit status: " + execution.getExitStatus().getExitCode());
        System.out.println("items read: " + read);

        factory.clear();
        // Prints the job names the instance DAO still holds, to show what clear() has left.
        System.out.println("job names after clear(): " + factory.getJobInstanceDao().getJobNames());
        connectionFactory.destroy();
    }
}
