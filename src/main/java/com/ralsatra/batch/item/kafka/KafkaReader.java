/*
 * Reads Kafka records one at a time for a Spring Batch step, and ends input within bounded time so
 * the step can finish and commit. The constructor builds its own consumer from a copy of the
 * factory settings and subscribes it to one topic. read polls that consumer, hands out records
 * from the last batch through a shared iterator, and records the next offset for each partition.
 * open must run before close on the same thread, because close finds the consumer through a
 * thread-local context and commits the recorded offsets synchronously.
 */
package com.ralsatra.batch.item.kafka;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.kafka.core.ConsumerFactory;

public class KafkaReader<K, V> implements ItemStreamReader<ConsumerRecord<K, V>> {


    /**
     * Holds the records from the latest non-empty poll that have not been handed out yet; null
     * means read must poll again. It is kept across a null return, so a later read resumes from
     * it.
     */
    private volatile Iterator<ConsumerRecord<K, V>> iterator;

    /**
     * open places this consumer in the execution context, and close takes it back from there to
     * commit.
     */
    private Consumer consumer;
    /**
     * The base back-off step. Each empty poll after the third raises the park time by this amount,
     * up to three times this value.
     */
    public static final long DEFAULT_AWAIT_IN_MILLIS = 3000; //3秒


    /**
     * Reset only when the 10-second check returns null, not on each record. So once the window has
     * passed, read ends input even while records are still waiting.
     */
    private long lastCommitTime = System.currentTimeMillis();
    /**
     * Counts empty polls since the last non-empty one. A non-empty poll resets it, and so does the
     * return once it passes 5.
     */
    private int tryCount = 0;
    // The next offset of each partition after the records read has handed out; close commits these.
    private final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();


    /**
     * The current park time, which grows 3000 → 6000 → 9000. Only a non-empty poll resets it, so
     * it stays at 9000 into later rounds of empty polls.
     */
    private long awaitInMillis = DEFAULT_AWAIT_IN_MILLIS;
    private final Logger logger = LoggerFactory.getLogger(KafkaReader.class);

    /**
     * Copies the factory configuration so the overrides leave the factory unchanged. A null
     * groupId leaves any group id from the factory in place. Auto commit is turned off, so offsets
     * move only when close commits them.
     */
    public KafkaReader(ConsumerFactory consumerFactory, String groupId, String topic) {


        Map<String, Object> modifiedConfigs = new HashMap<>(consumerFactory.getConfigurationProperties());

        if (groupId != null) {
            modifiedConfigs.put("group.id", groupId);
        }

        modifiedConfigs.put("auto.offset.reset", "earliest");
        modifiedConfigs.put("enable.auto.commit", false);

        // Both the key and the value use StringDeserializer, whatever K and V are.
        consumer = new KafkaConsumer(modifiedConfigs, new StringDeserializer(), new StringDeserializer());

        consumer.subscribe(Arrays.asList(topic));
    }


    /**
     * Loops until it can return a record or ends input with null. Each pass checks, in order: the
     * time window, the empty-poll limit, the back-off park, the buffered iterator, and then a
     * poll.
     */
    @Override
    public ConsumerRecord<K, V> read(){

        while (true) {

            // This check comes before the iterator, so buffered records wait for the next read
            // once the window has run out.
            if (System.currentTimeMillis() - lastCommitTime > TimeUnit.SECONDS.toMillis(10)) {
                logger.debug("已经 10 秒没有提交数据了，赶紧提交一波，不要丢失了");
                lastCommitTime = System.currentTimeMillis();
                //这里如果返回null 就提交了。
                return null;
            }

            // After six empty polls in a row, read ends input. The counter restarts at 0, but
            // awaitInMillis stays raised.
            if (tryCount > 5) {
                tryCount = 0;
                return null;
            }

            // After three empty polls, read parks before each further poll: 6000 ms after the
            // third, then 9000 ms after the fourth and the fifth.
            if (tryCount > 2) {
                if (awaitInMillis < DEFAULT_AWAIT_IN_MILLIS * 3) {
                    awaitInMillis += DEFAULT_AWAIT_IN_MILLIS;
                }

                logger.debug("尝试 {} 次都无法在kafka中读取到数据,程序等待 {} 秒，让出CPU", tryCount, awaitInMillis);

                // The park can end early, for example on an interrupt, and the loop simply
                // continues.
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(awaitInMillis));
            }

            if (iterator != null) {

                if (iterator.hasNext()) {
                    ConsumerRecord<K, V> next = iterator.next();
                    logger.debug("返回kafka数据 {} - {}:{}", next.offset(), next.key(), next.value());
                    // Stores offset + 1, the position Kafka resumes from. For example, a record at
                    // offset 41 on partition 0 stores 42. A later record from the same partition
                    // replaces the entry.
                    offsets.put(new TopicPartition(next.topic(), next.partition()), new OffsetAndMetadata(next.offset() + 1));
                    return next;
                } else {
                    logger.debug("从kafka读取的数据已经全部返回了");
                    // Dropping the spent iterator sends the next pass to poll.
                    iterator = null;
                    //没有数据了。此处应该重新去kafka上获取一波
                    continue;
                }

            } else {

                Duration timeoutDuration = Duration.ofSeconds(1);

                // Waits up to one second for records.
                ConsumerRecords<K, V> records = consumer.poll(timeoutDuration);
                logger.debug("从kafka获取数据成功，获取到 {} 条数据", records.count());

                if (!records.isEmpty()) {
                    //重置状态
                    tryCount = 0;
                    awaitInMillis = DEFAULT_AWAIT_IN_MILLIS;
                }


                // An empty poll only bumps the counter and loops back to the time and limit
                // checks.
                if (records.isEmpty()) {
                    tryCount += 1;
                    continue;
                }
                iterator = records.iterator();
            }
        }

    }

    /**
     * Keeps the context given to open, per thread, so close can reach the consumer.
     */
    private ThreadLocal<ExecutionContext> executionContextThreadLocal = new ThreadLocal<>();

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        executionContextThreadLocal.set(executionContext);

        // Stored under "consumer", the key close reads it back from.
        executionContext.put("consumer", consumer);
    }

    /**
     * Saves nothing, so the offsets live only in memory until close commits them.
     */
    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {

    }

    /**
     * Must run on the thread that called open, because the context comes from the thread-local.
     */
    @Override
    public void close() throws ItemStreamException {

        ExecutionContext executionContext = executionContextThreadLocal.get();
        Consumer kafkaConsumer = (Consumer) executionContext.get("consumer");
        // Commits the records handed out so far; records still in the iterator stay uncommitted.
        try {
            //运行到这里，说明数据已经入库了。所以此处可以提交了
            kafkaConsumer.commitSync(offsets);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed commit is rethrown as a RuntimeException, and the original exception is
            // only printed.
            throw new RuntimeException("ack fail");
        } finally {
            // Runs whether or not the commit succeeds, so the context entry and the thread-local
            // are always cleared.
            executionContext.remove("consumer");
            executionContextThreadLocal.remove();
        }

    }
}
