/*
 * Stores job executions in a map under ids drawn from a counter starting at 1, and bumps the
 * version on every save and update. Lookups scan the map: by job instance id for an instance's
 * executions, by running state and job name for running ones, and directly by id.
 * synchronizeStatus lets a caller holding a separate copy catch up with the stored execution.
 * clear removes one execution and leaves its step executions and contexts in the other DAOs.
 */
package com.ralsatra.batch.repository.dao;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.repository.dao.JobExecutionDao;

/**
 * 内存中的任务执行, 可以逐个清除。
 * Executions are kept as they are handed in, so an execution found here still carries its step
 * executions.
 */
public class VionMapJobExecutionDao implements JobExecutionDao {

    private final Map<Long, JobExecution> jobExecutions = new ConcurrentHashMap<>();

    private final AtomicLong currentId = new AtomicLong();

    @Override
    public void saveJobExecution(JobExecution jobExecution) {
        // Each save draws the next id, so the first execution saved gets 1 and the next gets 2;
        // later changes go through updateJobExecution, which keeps the id.
        jobExecution.setId(currentId.incrementAndGet());
        jobExecution.incrementVersion();
        jobExecutions.put(jobExecution.getId(), jobExecution);
    }

    @Override
    public void updateJobExecution(JobExecution jobExecution) {
        jobExecution.incrementVersion();
        jobExecutions.put(jobExecution.getId(), jobExecution);
    }

    /**
     * The executions of the instance, newest first.
     */
    @Override
    public List<JobExecution> findJobExecutions(JobInstance jobInstance) {
        // Newest first by id: executions 3, 5 and 4 of one instance come back as 5, 4, 3, and
        // getLastJobExecution relies on this order.
        return jobExecutions.values().stream()
                .filter((jobExecution) -> jobInstance.getId().equals(jobExecution.getJobId()))
                .sorted(Comparator.comparing(JobExecution::getId).reversed()).collect(Collectors.toList());
    }

    @Override
    public JobExecution getLastJobExecution(JobInstance jobInstance) {
        List<JobExecution> executions = findJobExecutions(jobInstance);
        return executions.isEmpty() ? null : executions.get(0);
    }

    @Override
    public Set<JobExecution> findRunningJobExecutions(String jobName) {
        return jobExecutions.values().stream()
                .filter((jobExecution) -> jobExecution.isRunning()
                        && jobExecution.getJobInstance().getJobName().equals(jobName))
                .collect(Collectors.toSet());
    }

    @Override
    public JobExecution getJobExecution(Long executionId) {
        // The null check is needed because ConcurrentHashMap throws on a null key.
        return executionId == null ? null : jobExecutions.get(executionId);
    }

    /**
     * Takes the saved status and version into an execution that has fallen behind the saved one.
     */
    @Override
    public void synchronizeStatus(JobExecution jobExecution) {
        JobExecution saved = jobExecutions.get(jobExecution.getId());
        // The stored execution is the object that was handed in, so only a different object with
        // the same id can differ in version; for example, a copy at version 2 against a saved
        // version 3 takes the saved status and version 3.
        if (saved != null && !saved.getVersion().equals(jobExecution.getVersion())) {
            jobExecution.upgradeStatus(saved.getStatus());
            jobExecution.setVersion(saved.getVersion());
        }
    }

    /**
     * 清除该任务执行
     */
    public void clear(JobExecution jobExecution) {
        jobExecutions.remove(jobExecution.getId());
    }
}
