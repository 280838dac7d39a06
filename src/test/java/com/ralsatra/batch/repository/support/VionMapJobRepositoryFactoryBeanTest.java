/*
 * Tests the map-backed job repository factory through the launch helper and the beans of
 * BatchTestSupport. Jobs run chunked steps that collect output in the written list, and the tests
 * then check what the explorer and the DAOs report. clear() must drop finished history but keep a
 * running execution and its instance. Restart must resume a failed instance from the step context
 * saved in the repository.
 */
package com.ralsatra.batch.repository.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsatra.batch.BatchTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.batch.item.support.ListItemReader;

class VionMapJobRepositoryFactoryBeanTest extends BatchTestSupport {

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an empty
     * list.
     */
    private final List<String> written = new ArrayList<>();

    private Step listStep() {
        // Chunk size 2 over three items gives two chunks, [a, b] and [c], so one run appends a, b,
        // c.
        return steps.get("list").<String, String>chunk(2)
                .reader(new ListItemReader<>(Arrays.asList("a", "b", "c"))).writer(written::addAll).build();
    }

    @Test
    void launchesJobsAndClearDropsFinishedHistory() throws Exception {
        JobExecution first = launch("job", listStep(), "1");
        JobExecution second = launch("job", listStep(), "2");
        assertEquals(BatchStatus.COMPLETED, first.getStatus());
        assertEquals(Arrays.asList("a", "b", "c", "a", "b", "c"), written);
        assertEquals(2, jobExplorer.getJobInstanceCount("job"));
        // Parameter "1" names the instance that already completed, so a third launch is refused
        // rather than run again.
        assertThrows(JobInstanceAlreadyCompleteException.class, () -> launch("job", listStep(), "1"));

        StepExecution step = jobExplorer.getJobExecutions(first.getJobInstance()).get(0).getStepExecutions()
                .iterator().next();
        // The list reader saved its read count in the step context, so the context is non-empty
        // before clear.
        assertFalse(factory.getExecutionContextDao().getExecutionContext(step).isEmpty());

        factory.clear();

        // After clear, no job names, instances, job or step executions, or step contexts remain
        // for the finished runs.
        assertEquals(Collections.emptyList(), jobExplorer.getJobNames());
        assertThrows(NoSuchJobException.class, () -> jobExplorer.getJobInstanceCount("job"));
        assertNull(jobExplorer.getJobExecution(second.getId()));
        assertNull(factory.getStepExecutionDao().getStepExecution(first, step.getId()));
        assertTrue(factory.getExecutionContextDao().getExecutionContext(step).isEmpty());
    }

    /**
     * The reader keeps a value that is not Serializable in the step's context, as KafkaReader
     * keeps its consumer; the writer fails on "c" in the first run.
     */
    @Test
    void failedInstanceRestartsFromSavedContext() throws Exception {
        AbstractItemCountingItemStreamItemReader<String> reader = new AbstractItemCountingItemStreamItemReader<String>() {
            private final List<String> items = Arrays.asList("a", "b", "c", "d");

            @Override
            protected String doRead() {
                // read() raises the item count before calling doRead, so count 1 yields items[0]
                // "a", and count 5 exceeds size 4 and returns null, which ends input.
                return getCurrentItemCount() > items.size() ? null : items.get(getCurrentItemCount() - 1);
            }

            @Override
            protected void doOpen() {
            }

            @Override
            protected void doClose() {
            }

            @Override
            public void open(ExecutionContext executionContext) {
                super.open(executionContext);
                // The restart succeeding shows the repository kept a context holding this
                // non-Serializable object.
                executionContext.put("consumer", new Object());
            }
        };
        reader.setName("letters");
        Step step = steps.get("restart").<String, String>chunk(1).reader(reader).writer((items) -> {
            // The "failed" marker makes the writer throw only once: on "c" in the first run.
            if (items.contains("c") && !written.contains("failed")) {
                written.add("failed");
                throw new IllegalStateException("c");
            }
            written.addAll(items);
        }).build();

        // With chunk size 1, "a" and "b" commit before "c" fails, and the saved read count is 2.
        assertEquals(BatchStatus.FAILED, launch("restart", step, "1").getStatus());
        // Same parameter, so this is a new execution of the failed instance, not a new instance.
        JobExecution restarted = launch("restart", step, "1");

        assertEquals(BatchStatus.COMPLETED, restarted.getStatus());
        // The restart resumes at "c" from the saved count, so "a" and "b" are not written again.
        assertEquals(Arrays.asList("a", "b", "failed", "c", "d"), written);
        assertEquals(2, jobExplorer.getJobExecutions(restarted.getJobInstance()).size());
        assertEquals(1, jobExplorer.getJobInstanceCount("restart"));
    }

    @Test
    void clearKeepsRunningExecutionAndItsInstance() throws Exception {
        launch("job", listStep(), "1");
        JobParameters parameters = new JobParametersBuilder().addString("run", "2").toJobParameters();
        // The execution gets a start time but no end time, so clear must treat it as running.
        JobExecution running = jobRepository.createJobExecution("job", parameters);
        running.setStartTime(new Date());
        jobRepository.update(running);

        factory.clear();

        assertEquals(Collections.singletonList("job"), jobExplorer.getJobNames());
        // Only the instance for "2" survives, since the instance for "1" has only a finished
        // execution.
        assertEquals(1, jobExplorer.getJobInstanceCount("job"));
        assertNotNull(jobExplorer.getJobExecution(running.getId()));
        assertNotNull(jobRepository.getLastJobExecution("job", parameters));
    }
}
