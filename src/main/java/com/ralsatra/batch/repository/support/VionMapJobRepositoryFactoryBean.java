/*
 * Builds Spring Batch's in-memory job repository with custom map DAOs, keeping each DAO in a field
 * so clear() can prune history. The base factory calls the create methods, which store and return
 * the new DAOs. The getters hand back those same instances and return null before creation.
 * clear() walks job names, then instances, then executions, deleting finished step and job data
 * and finally any instance left with no executions.
 */
package com.ralsatra.batch.repository.support;

import com.ralsatra.batch.repository.dao.VionMapExecutionContextDao;
import com.ralsatra.batch.repository.dao.VionMapJobExecutionDao;
import com.ralsatra.batch.repository.dao.VionMapJobInstanceDao;
import com.ralsatra.batch.repository.dao.VionMapStepExecutionDao;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.repository.dao.ExecutionContextDao;
import org.springframework.batch.core.repository.dao.JobExecutionDao;
import org.springframework.batch.core.repository.dao.JobInstanceDao;
import org.springframework.batch.core.repository.dao.StepExecutionDao;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 可以清除历史任务记录的内存任务仓库
 */
public class VionMapJobRepositoryFactoryBean extends MapJobRepositoryFactoryBean
{
    private final Logger logger = LoggerFactory.getLogger(VionMapJobRepositoryFactoryBean.class);
    /**
     * Set only by the create methods below; clear and the getters depend on them.
     */
    private VionMapJobExecutionDao jobExecutionDao;
    private VionMapJobInstanceDao jobInstanceDao;
    private VionMapStepExecutionDao stepExecutionDao;
    private VionMapExecutionContextDao executionContextDao;

    public VionMapJobRepositoryFactoryBean() {
        // The default transaction manager does no real transaction work, matching purely in-memory
        // storage.
        this(new ResourcelessTransactionManager());
    }

    public VionMapJobRepositoryFactoryBean(PlatformTransactionManager transactionManager) {
        this.setTransactionManager(transactionManager);
    }

    /**
     * Return the custom DAO instances from the fields rather than any the parent holds.
     */
    public JobExecutionDao getJobExecutionDao() {
        return this.jobExecutionDao;
    }

    public JobInstanceDao getJobInstanceDao() {
        return this.jobInstanceDao;
    }

    public StepExecutionDao getStepExecutionDao() {
        return this.stepExecutionDao;
    }

    public ExecutionContextDao getExecutionContextDao() {
        return this.executionContextDao;
    }

    /**
     * 清理历史的job/step/instance及其执行上下文
     * 方式：非运行中的执行直接清除，任务实例已无执行信息时清除该实例
     */
    public void clear() {
        List<String> jobNameList = this.jobInstanceDao.getJobNames();//得到全部任务名
        // A set drops duplicate names so each job is processed once.
        Set<String> jobNames=new HashSet<>(jobNameList);
        jobNames.forEach((jobName) -> {
            logger.info("开始清除任务:{}", jobName);
            try {
                int jobInstanceCount = this.jobInstanceDao.getJobInstanceCount(jobName);
                // Start 0 with the full count fetches every instance; for example, a count of 5
                // returns all five.
                List<JobInstance> jobInstances = jobInstanceDao.getJobInstances(jobName, 0, jobInstanceCount);
                jobInstances.forEach((jobInstance) -> {
                    List<JobExecution> jobExecutions = this.jobExecutionDao.findJobExecutions(jobInstance);
                    jobExecutions.forEach((jobExecution) -> {
                        // Running executions are skipped and kept, along with their steps and
                        // contexts.
                        if (!jobExecution.isRunning()) {
                            Collection<StepExecution> stepExecutions = jobExecution.getStepExecutions();
                            stepExecutions.forEach((stepExecution) -> {
                                // Each step's context and record are cleared before the job-level
                                // ones, so steps go before their parent execution.
                                executionContextDao.clear(stepExecution);
                                stepExecutionDao.clear(stepExecution);
                            });
                            executionContextDao.clear(jobExecution);
                            jobExecutionDao.clear(jobExecution);
                        }
                    });
                    // Re-queried after deletion: an instance with three executions, one still
                    // running, keeps one execution and is not removed.
                    jobExecutions = this.jobExecutionDao.findJobExecutions(jobInstance);
                    if (jobExecutions == null || jobExecutions.size() <= 0) {
                        logger.info("清除任务实例:{}", jobInstance.getId());
                        jobInstanceDao.clear(jobInstance);
                    }
                });
            } catch (NoSuchJobException e) {
                // A failure on one job name is printed, and the loop continues with the next name.
                e.printStackTrace();
            }
        });
    }

    /**
     * Each create method stores the new DAO before returning it, so the factory and clear share
     * one instance.
     */
    protected JobExecutionDao createJobExecutionDao() throws Exception {
        this.jobExecutionDao = new VionMapJobExecutionDao();
        return this.jobExecutionDao;
    }

    protected JobInstanceDao createJobInstanceDao() throws Exception {
        this.jobInstanceDao = new VionMapJobInstanceDao();
        return this.jobInstanceDao;
    }

    protected StepExecutionDao createStepExecutionDao() throws Exception {
        this.stepExecutionDao = new VionMapStepExecutionDao();
        return this.stepExecutionDao;
    }

    protected ExecutionContextDao createExecutionContextDao() throws Exception {
        this.executionContextDao = new VionMapExecutionContextDao();
        return this.executionContextDao;
    }
}
