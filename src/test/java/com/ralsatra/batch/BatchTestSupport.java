/*
 * Gives each test class a repository from a fresh VionMapJobRepositoryFactoryBean, an explorer
 * built on the same factory, a step builder factory and a launcher, all wired in the constructor.
 * JUnit makes a new instance for each test method by default, so every test starts with empty
 * stores. launch wraps a single step in a job and runs it with one string parameter.
 */
package com.ralsatra.batch;

import com.ralsatra.batch.repository.support.VionMapJobRepositoryFactoryBean;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.MapJobExplorerFactoryBean;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;

/**
 * Launches one-step jobs on a new VionMapJobRepositoryFactoryBean repository, as a caller wires
 * them.
 */
public abstract class BatchTestSupport {

    protected final VionMapJobRepositoryFactoryBean factory = new VionMapJobRepositoryFactoryBean();
    protected final JobRepository jobRepository;
    protected final JobExplorer jobExplorer;
    protected final StepBuilderFactory steps;
    private final SimpleJobLauncher launcher = new SimpleJobLauncher();

    protected BatchTestSupport() {
        try {
            jobRepository = factory.getObject();
            jobExplorer = new MapJobExplorerFactoryBean(factory).getObject();
            launcher.setJobRepository(jobRepository);
            // afterPropertiesSet checks that the repository is set. With no task executor the
            // launcher runs jobs on the calling thread, so launch returns only after the job has
            // ended.
            launcher.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        steps = new StepBuilderFactory(jobRepository, factory.getTransactionManager());
    }

    protected JobExecution launch(String jobName, Step step, String run) throws Exception {
        Job job = new JobBuilderFactory(jobRepository).get(jobName).start(step).build();
        return launcher.run(job, new JobParametersBuilder().addString("run", run).toJobParameters());
    }
}
