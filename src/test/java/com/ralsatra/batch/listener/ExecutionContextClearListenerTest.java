/*
 * Runs a one-item step with ExecutionContextClearListener and checks that the step's execution
 * context, read back afterwards, holds no entries.
 */
package com.ralsatra.batch.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsatra.batch.BatchTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.item.support.ListItemReader;

class ExecutionContextClearListenerTest extends BatchTestSupport {

    @Test
    void stepContextIsEmptyOnceTheStepHasRun() throws Exception {
        JobExecution execution = launch("clear", steps.get("clear").<String, String>chunk(1)
                .reader(new ListItemReader<>(Collections.singletonList("a"))).writer((items) -> { })
                .listener(new ExecutionContextClearListener()).build(), "1");

        // Read through the explorer, which loads the step's context from the repository's context
        // store, so the check sees what was saved rather than the live object.
        StepExecution step = jobExplorer.getJobExecution(execution.getId()).getStepExecutions().iterator().next();
        assertTrue(step.getExecutionContext().isEmpty(), step.getExecutionContext().toString());
    }
}
