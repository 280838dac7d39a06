/*
 * After each step finishes, removes every key from that step's execution context so none of its
 * entries outlive the step.
 */
package com.ralsatra.batch.listener;

import java.util.Map;
import java.util.Set;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;

/**
 * 步骤结束后清空该步骤的执行上下文
 */
public class ExecutionContextClearListener implements StepExecutionListener {
    @Override
    public void beforeStep(StepExecution stepExecution) {

    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        Set<Map.Entry<String, Object>> entries = stepExecution.getExecutionContext().entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            stepExecution.getExecutionContext().remove(entry.getKey());
        }
        // Returning null leaves the step's exit status as Spring Batch already set it.
        return null;
    }
}
