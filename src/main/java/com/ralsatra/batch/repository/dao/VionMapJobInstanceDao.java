/*
 * Stores job instances under job name plus the key DefaultJobKeyGenerator derives from the
 * identifying job parameters, so one name and parameter set yield at most one instance. Ids come
 * from a counter starting at 1 and order every listing newest first. Lookups by id, by exact name
 * and by wildcard name all scan the map, and the last two page through select. clear removes one
 * instance by id and leaves its executions in the other DAOs.
 */
package com.ralsatra.batch.repository.dao;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.batch.core.DefaultJobKeyGenerator;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobKeyGenerator;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.repository.dao.JobInstanceDao;
import org.springframework.util.Assert;

/**
 * 内存中的任务实例, 可以逐个清除
 */
public class VionMapJobInstanceDao implements JobInstanceDao {

    /**
     * Keyed by job name and the key of the identifying job parameters.
     */
    private final Map<String, JobInstance> jobInstances = new ConcurrentHashMap<>();

    private final JobKeyGenerator<JobParameters> jobKeyGenerator = new DefaultJobKeyGenerator();

    private final AtomicLong currentId = new AtomicLong();

    @Override
    public JobInstance createJobInstance(String jobName, JobParameters jobParameters) {
        // The id is drawn before the duplicate check, so a rejected create still uses one up: with
        // instance 1 stored, a second create for the same key takes 2 and fails with
        // IllegalStateException, and the next new instance gets 3.
        JobInstance jobInstance = new JobInstance(currentId.incrementAndGet(), jobName);
        jobInstance.incrementVersion();
        Assert.state(jobInstances.putIfAbsent(key(jobName, jobParameters), jobInstance) == null,
                "JobInstance must not already exist");
        return jobInstance;
    }

    @Override
    public JobInstance getJobInstance(String jobName, JobParameters jobParameters) {
        return jobInstances.get(key(jobName, jobParameters));
    }

    @Override
    public JobInstance getJobInstance(Long instanceId) {
        // The map is not keyed by id, so this is a linear scan; a null id matches nothing and
        // gives null.
        return jobInstances.values().stream().filter((jobInstance) -> jobInstance.getId().equals(instanceId))
                .findFirst().orElse(null);
    }

    @Override
    public JobInstance getJobInstance(JobExecution jobExecution) {
        return getJobInstance(jobExecution.getJobId());
    }

    @Override
    public List<JobInstance> getJobInstances(String jobName, int start, int count) {
        return select(jobName::equals, start, count);
    }

    /**
     * A '*' in the name matches any characters.
     */
    @Override
    public List<JobInstance> findJobInstancesByName(String jobName, int start, int count) {
        // Pattern.quote wraps the name in \Q...\E, and each '*' closes the quote, inserts .* and
        // reopens it: "imp*" becomes \Qimp\E.*\Q\E, which matches "import" but not "reimport",
        // because matches tests the whole name.
        String regex = Pattern.quote(jobName).replace("*", "\\E.*\\Q");
        return select((name) -> name.matches(regex), start, count);
    }

    @Override
    public List<String> getJobNames() {
        return jobInstances.values().stream().map(JobInstance::getJobName).distinct().sorted()
                .collect(Collectors.toList());
    }

    @Override
    public int getJobInstanceCount(String jobName) throws NoSuchJobException {
        // Counts the exact-name instances by selecting all of them, and treats zero as an unknown
        // job.
        int count = getJobInstances(jobName, 0, Integer.MAX_VALUE).size();
        if (count == 0) {
            throw new NoSuchJobException("No job instances for job name " + jobName + " were found");
        }
        return count;
    }

    /**
     * 清除该任务实例
     */
    public void clear(JobInstance jobInstance) {
        jobInstances.values().removeIf((saved) -> saved.getId().equals(jobInstance.getId()));
    }

    private String key(String jobName, JobParameters jobParameters) {
        return jobName + "|" + jobKeyGenerator.generateKey(jobParameters);
    }

    /**
     * The instances whose job name matches, newest first, from start on, at most count of them.
     */
    private List<JobInstance> select(Predicate<String> jobName, int start, int count) {
        // Sorted by id, descending, before paging: with ids 1 to 5, start 1 and count 2 give 4 and
        // 3.
        return jobInstances.values().stream().filter((jobInstance) -> jobName.test(jobInstance.getJobName()))
                .sorted(Comparator.comparing(JobInstance::getId).reversed()).skip(start).limit(count)
                .collect(Collectors.toList());
    }
}
