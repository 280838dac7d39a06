/*
 * Pops items from one Redis list for a Spring Batch step, blocking up to 30 seconds per pop. It
 * pops from the left, from the right, or from the right into a per-reader work queue. In
 * work-queue mode, open must supply the execution context before read, because the queue name is
 * stored there and reused. read ends input with null after 30 seconds since its last null, after
 * more than ten empty pops, or after repeated Redis errors, with a back-off wait on a lock
 * condition between errors.
 */
package com.ralsatra.batch.item.redis;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisPopReader<T> implements ItemStreamReader<T> {


    private Logger logger = LoggerFactory.getLogger(RedisPopReader.class);

    /**
     * Required: read throws NoSuchElementException while this is null.
     */
    private String key = null;
    /**
     * Any value other than POP_TYPE_LEFT or POP_TYPE_RPOPLPUSH pops from the right.
     */
    private int popType = POP_TYPE_LEFT;
    public static final int POP_TYPE_RIGHT = 0;
    public static final int POP_TYPE_LEFT = 1;
    public static final int POP_TYPE_RPOPLPUSH = 2;

    private RedisTemplate redisTemplate;

    /**
     * Here it is used only to time the back-off wait after an error, which ends early if notEmpty
     * is signalled.
     */
    public ReentrantLock lock = new ReentrantLock();

    public Condition notEmpty = lock.newCondition();

    /**
     * Serves both as each pop's blocking timeout and as the length of the window measured from
     * lastCommitTime.
     */
    public static final long DEFAULT_AWAIT_IN_MILLIS = 30000;

    /**
     * Doubles on each error: the first waits 60000 ms, the second 120000 ms, and the third finds
     * it at or above 100000 and returns null.
     */
    private long awaitInMillis = 0;

    private int tryCount = 0;

    /**
     * Not updated on successful pops, so the 30-second window counts from the last null return. A
     * read after that returns null even when items are waiting.
     */
    private  long lastCommitTime = System.currentTimeMillis();

    /**
     * Set by open and replaced by update; read uses it only in work-queue mode.
     */
    private ExecutionContext executionContext  = null;

    /**
     * 执行上下文中保存工作队列名称所用的键
     */
    public static final String WORK_QUEUE_NAME = "work_queue_name";

    /**
     * Becomes part of the work-queue name.
     */
    private String instanceId = "defaultInstanceId";

    @Override
    public T read() throws Exception {


        if(key == null) {
            throw new NoSuchElementException("key");
        }

        // Reset on each read, so the back-off and the empty-pop count never carry over between
        // reads.
        awaitInMillis = DEFAULT_AWAIT_IN_MILLIS;
        tryCount = 0;

        String workQueueName = null;

        if (POP_TYPE_RPOPLPUSH == popType) {
            workQueueName = (String)executionContext.get(WORK_QUEUE_NAME);

            // For example, key "orders" with the default instance id gives
            // "orders:workQueue:defaultInstanceId:" followed by a random UUID. Saving the name
            // keeps the same queue for later reads with the same context.
            if (workQueueName == null) {
                workQueueName = key + ":workQueue:" + this.instanceId + ":" + UUID.randomUUID().toString() ;
                executionContext.put(WORK_QUEUE_NAME, workQueueName);
            }
        }

        // Logs the reader identity and work-queue name, for the key "faceData" only.
        if (key.equals("faceData")) {
            logger.info(">>>>>>>>>> Reader内存地址:"+System.identityHashCode(this) + "\tWorkQueue: "+workQueueName);
        }


        while (true) {

            // Checked before each pop, including the first one of a read.
            if ((System.currentTimeMillis() - lastCommitTime) > DEFAULT_AWAIT_IN_MILLIS) {
                lastCommitTime = System.currentTimeMillis();
                return null;
            }

            //redis 中的leftpush对应rightpop
            try {
                T value = null;
                ListOperations listOperations = redisTemplate.opsForList();

                // Moves the item atomically from the tail of the key to the head of the work
                // queue, so a copy stays in Redis after read returns it.
                if(POP_TYPE_RPOPLPUSH == popType){
                   value =  (T)listOperations.rightPopAndLeftPush(key,workQueueName,DEFAULT_AWAIT_IN_MILLIS,TimeUnit.MILLISECONDS);
                }else if(POP_TYPE_LEFT == popType){
                   value = (T)listOperations.leftPop(key,DEFAULT_AWAIT_IN_MILLIS,TimeUnit.MILLISECONDS);
                }else{
                   value = (T)listOperations.rightPop(key,DEFAULT_AWAIT_IN_MILLIS,TimeUnit.MILLISECONDS);
                }

                if (value != null) {
                    tryCount = 0;
                    awaitInMillis = DEFAULT_AWAIT_IN_MILLIS;
                    return value;
                }

                //如果读取不到 就10give up.
                tryCount += 1;
                if (tryCount > 10) {
                    lastCommitTime = System.currentTimeMillis();
                    return null;
                }

                // An empty pop resets the back-off, so only errors with no empty pop between them
                // make it grow.
                awaitInMillis = DEFAULT_AWAIT_IN_MILLIS;

            } catch (Exception e) {
                logger.error("读取"+key+"失败",e);
                e.printStackTrace();

                // The lock is held only because Condition.await requires it.
                lock.lock();
                try {
                    if (awaitInMillis < 100000) {
                        awaitInMillis += awaitInMillis;
                        notEmpty.await(awaitInMillis, TimeUnit.MILLISECONDS);
                    } else {
                        lastCommitTime = System.currentTimeMillis();
                        return null;
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Thread.currentThread().interrupt();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Return the key
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * The key to read data from.
     *
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }


    public void open(ExecutionContext executionContext) throws ItemStreamException {

        this.executionContext = executionContext;
    }

    /**
     * Replacing the context means the work-queue name comes from the latest one.
     */
    public void update(ExecutionContext executionContext) throws ItemStreamException {
        this.executionContext = executionContext;
    }

    /**
     * Releases nothing, and items moved to the work queue stay in that list.
     */
    public void close() throws ItemStreamException {

    }

    public int getPopType() {
        return popType;
    }

    public void setPopType(int popType) {
        this.popType = popType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Affects only work-queue names created later; a name already stored in the context is kept.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
