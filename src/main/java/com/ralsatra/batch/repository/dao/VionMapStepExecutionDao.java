/*
 * Stores step executions in a map under ids drawn from a counter starting at 1, and bumps the
 * version on every save and update. Reads pick executions by id within one job execution, by step
 * name across all executions of a job instance through find, or by job execution to attach them to
 * it. clear removes one step execution and leaves its context in the context DAO.
 */
package com.ralsatra.batch.repository.dao;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.repository.dao.StepExecutionDao;

/**
 * 内存中的步骤执行, 可以逐个清除
 */
public class VionMapStepExecutionDao implements StepExecutionDao {

    private final Map<Long, StepExecution> stepExecutions = new ConcurrentHashMap<>();

    private final AtomicLong currentId = new AtomicLong();

    @Override
    public void saveStepExecution(StepExecution stepExecution) {
        stepExecution.setId(currentId.incrementAndGet());
        stepExecution.incrementVersion();
        stepExecutions.put(stepExecution.getId(), stepExecution);
    }

    @Override
    public void saveStepExecutions(Collection<StepExecution> stepExecutions) {
        stepExecutions.forEach(this::saveStepExecution);
    }

    @Override
    public void updateStepExecution(StepExecution stepExecution) {
        stepExecution.incrementVersion();
        stepExecutions.put(stepExecution.getId(), stepExecution);
    }

    @Override
    public StepExecution getStepExecution(JobExecution jobExecution, Long stepExecutionId) {
        StepExecution stepExecution = stepExecutionId == null ? null : stepExecutions.get(stepExecutionId);
        // An id that belongs to another job execution gives null, the same as an unknown id.
        return stepExecution != null && stepExecution.getJobExecutionId().equals(jobExecution.getId())
                ? stepExecution : null;
    }

    @Override
    public StepExecution getLastStepExecution(JobInstance jobInstance, String stepName) {
        // The highest id wins across every job execution of the instance, so a later run's step
        // execution becomes the last one.
        return find(jobInstance, stepName).max(Comparator.comparing(StepExecution::getId)).orElse(null);
    }

    @Override
    public void addStepExecutions(JobExecution jobExecution) {
        // Added in id order, which is the order they were saved in.
        jobExecution.addStepExecutions(stepExecutions.values().stream()
                .filter((stepExecution) -> stepExecution.getJobExecutionId().equals(jobExecution.getId()))
                .sorted(Comparator.comparing(StepExecution::getId)).collect(Collectors.toList()));
    }

    @Override
    public int countStepExecutions(JobInstance jobInstance, String stepName) {
        return (int) find(jobInstance, stepName).count();
    }

    /**
     * 清除该步骤执行
     */
    public void clear(StepExecution stepExecution) {
        stepExecutions.remove(stepExecution.getId());
    }

    private Stream<StepExecution> find(JobInstance jobInstance, String stepName) {
        // Goes through getJobExecution(), so each stored step execution needs its job execution
        // set.
        return stepExecutions.values().stream()
                .filter((stepExecution) -> stepExecution.getStepName().equals(stepName)
                        && jobInstance.getId().equals(stepExecution.getJobExecution().getJobId()));
    }
}
