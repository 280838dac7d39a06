/*
 * Keeps job and step execution contexts in two maps keyed by execution id, storing a copy on every
 * save or update and returning a fresh copy on every read, so adding or removing entries in a
 * returned or saved context leaves the stored one as it was. A save or read needs the execution to
 * have an id already, because a ConcurrentHashMap throws on a null key; the in-memory job and step
 * execution DAOs assign that id when they save the execution. The clear methods drop one
 * execution's context and keep the rest.
 */
package com.ralsatra.batch.repository.dao;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.repository.dao.ExecutionContextDao;
import org.springframework.batch.item.ExecutionContext;

/**
 * 内存中的执行上下文, 可以逐个清除。
 * Contexts are saved and read as copies of their entries, with no serialization, so a context may
 * hold values that are not Serializable (KafkaReader puts its consumer there).
 */
public class VionMapExecutionContextDao implements ExecutionContextDao {

    /**
     * Job and step contexts are kept apart because job and step executions draw ids from separate
     * counters that each start at 1, so the same id can name one of each.
     */
    private final Map<Long, ExecutionContext> jobExecutionContexts = new ConcurrentHashMap<>();

    private final Map<Long, ExecutionContext> stepExecutionContexts = new ConcurrentHashMap<>();

    @Override
    public ExecutionContext getExecutionContext(JobExecution jobExecution) {
        return new ExecutionContext(jobExecutionContexts.get(jobExecution.getId()));
    }

    @Override
    public ExecutionContext getExecutionContext(StepExecution stepExecution) {
        return new ExecutionContext(stepExecutionContexts.get(stepExecution.getId()));
    }

    @Override
    public void saveExecutionContext(JobExecution jobExecution) {
        jobExecutionContexts.put(jobExecution.getId(), new ExecutionContext(jobExecution.getExecutionContext()));
    }

    @Override
    public void saveExecutionContext(StepExecution stepExecution) {
        stepExecutionContexts.put(stepExecution.getId(), new ExecutionContext(stepExecution.getExecutionContext()));
    }

    @Override
    public void saveExecutionContexts(Collection<StepExecution> stepExecutions) {
        stepExecutions.forEach(this::saveExecutionContext);
    }

    /**
     * An update replaces the stored copy whole, just as a save does.
     */
    @Override
    public void updateExecutionContext(JobExecution jobExecution) {
        saveExecutionContext(jobExecution);
    }

    @Override
    public void updateExecutionContext(StepExecution stepExecution) {
        saveExecutionContext(stepExecution);
    }

    /**
     * 清除该步骤的执行上下文
     */
    public void clear(StepExecution stepExecution) {
        stepExecutionContexts.remove(stepExecution.getId());
    }

    /**
     * 清除该任务的执行上下文
     */
    public void clear(JobExecution jobExecution) {
        jobExecutionContexts.remove(jobExecution.getId());
    }
}
