/*
 * Tests KafkaReader and KafkaAckChunkListener against a one-broker in-process Kafka, started once
 * for the class. Each test first produces its records and waits for every send. It then runs a job
 * or drives the reader by hand, and checks what was written and what offset the topic's consumer
 * group has committed. Two tests set private KafkaReader fields by reflection to skip the waits
 * that end an idle or slow read, so they depend on those field names.
 */
package com.ralsatra.batch.item.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsatra.batch.BatchTestSupport;
import com.ralsatra.batch.listener.KafkaAckChunkListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ChunkListener;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.listener.ChunkListenerSupport;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.builder.SimpleStepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * KafkaReader and KafkaAckChunkListener on an in-process broker; each test has a topic of its own,
 * read by a consumer group of the same name.
 */
class KafkaReaderTest extends BatchTestSupport {

    private static EmbeddedKafkaBroker broker;
    private static DefaultKafkaConsumerFactory<String, String> consumerFactory;
    private final List<String> written = new ArrayList<>();

    @BeforeAll
    static void startBroker() {
        // One broker, controlled shutdown on, one partition per topic, and one topic created up
        // front for each test.
        broker = new EmbeddedKafkaBroker(1, true, 1, "read", "idle", "pending", "ack", "no-ack");
        broker.afterPropertiesSet();
        // Auto-commit is off, so offsets move only when the reader or the ack listener commits
        // them.
        consumerFactory = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps("test", "false", broker));
    }

    @AfterAll
    static void stopBroker() {
        broker.destroy();
    }

    private static void produce(String topic, String... values) throws Exception {
        Map<String, Object> props = KafkaTestUtils.producerProps(broker);
        try (Producer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            for (String value : values) {
                // get() waits for the broker to acknowledge each record, so all of them are
                // stored, in order, before anything reads.
                producer.send(new ProducerRecord<>(topic, value)).get();
            }
        }
    }

    private static Long committed(String topic) {
        Map<String, Object> props = KafkaTestUtils.consumerProps(topic, "false", broker);
        TopicPartition partition = new TopicPartition(topic, 0);
        try (Consumer<String, String> probe = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            // Asks as the group named after the topic, on partition 0; null means the group has
            // committed nothing. A committed offset is the next one to read, so 3 means offsets 0
            // to 2 are done.
            OffsetAndMetadata offset = probe.committed(Collections.singleton(partition)).get(partition);
            return offset == null ? null : offset.offset();
        }
    }

    private Step step(String topic, int chunkSize, ChunkListener... listeners) {
        // The step is named after the topic, and its reader uses the topic as both topic and
        // group, which is the group committed asks about.
        SimpleStepBuilder<ConsumerRecord<String, String>, ConsumerRecord<String, String>> builder = steps.get(topic)
                .<ConsumerRecord<String, String>, ConsumerRecord<String, String>>chunk(chunkSize)
                .reader(new KafkaReader<>(consumerFactory, topic, topic))
                .writer((records) -> records.forEach((record) -> written.add(record.value())));
        // Listeners are registered in the order given, and that order decides the order of their
        // callbacks.
        for (ChunkListener listener : listeners) {
            builder.listener(listener);
        }
        return builder.build();
    }

    @Test
    void readerJobReadsTopicAndCommitsOnClose() throws Exception {
        produce("read", "a", "b", "c");

        JobExecution execution = launch("read", step("read", 10), "1");

        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        assertEquals(Arrays.asList("a", "b", "c"), written);
        // All three records fit in one chunk of ten; an offset of 3 shows that close committed
        // past the last one.
        assertEquals(3L, committed("read"));
    }

    /**
     * Sets tryCount as more than five empty polls in a row leave it, without waiting them out.
     */
    @Test
    void readerReadsAgainAfterAnIdleSpell() throws Exception {
        KafkaReader<String, String> reader = new KafkaReader<>(consumerFactory, "idle", "idle");
        reader.open(new ExecutionContext());
        Field tryCount = KafkaReader.class.getDeclaredField("tryCount");
        tryCount.setAccessible(true);
        tryCount.setInt(reader, 6);
        produce("idle", "late");

        // The first read after the idle spell returns null, and the next read still delivers the
        // record produced in the meantime.
        assertNull(reader.read());
        assertEquals("late", reader.read().value());
        reader.close();
    }

    /**
     * Sets lastCommitTime as ten seconds with no null leave it, while b and c are still buffered.
     */
    @Test
    void readerCommitsOnlyTheRecordsItHandedOut() throws Exception {
        produce("pending", "a", "b", "c");
        KafkaReader<String, String> reader = new KafkaReader<>(consumerFactory, "pending", "pending");
        reader.open(new ExecutionContext());
        assertEquals("a", reader.read().value());
        Field lastCommitTime = KafkaReader.class.getDeclaredField("lastCommitTime");
        lastCommitTime.setAccessible(true);
        lastCommitTime.setLong(reader, 0);

        assertNull(reader.read());
        reader.close();
        // Offset 1 means only a was committed; b and c were fetched but not handed out, so the
        // group will read them again.
        assertEquals(1L, committed("pending"));
    }

    /**
     * The caller puts KafkaReader's consumer into each chunk's context. Registered first, its
     * afterChunk runs after the ack listener's.
     */
    @Test
    void ackListenerJobCommitsAfterEachChunk() throws Exception {
        produce("ack", "a", "b");
        List<Long> committedAfterChunk = new ArrayList<>();
        // Copies the consumer that KafkaReader keeps in the step's execution context into the
        // chunk attribute the ack listener looks up.
        ChunkListener caller = new ChunkListenerSupport() {
            @Override
            public void beforeChunk(ChunkContext context) {
                context.setAttribute(KafkaAckChunkListener.ATTRIBUTE_CONSUMER,
                        context.getStepContext().getStepExecution().getExecutionContext().get("consumer"));
            }

            @Override
            public void afterChunk(ChunkContext context) {
                // Runs after the ack listener's commit, so this records the group's offset right
                // after each chunk.
                committedAfterChunk.add(committed("ack"));
            }
        };

        JobExecution execution = launch("ack", step("ack", 1, caller, new KafkaAckChunkListener()), "1");

        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        assertEquals(Arrays.asList("a", "b"), written);
        // With chunk size 1 the first chunk holds only a, so its commit must reach at least offset
        // 1; the list is printed on failure.
        assertTrue(committedAfterChunk.get(0) >= 1, committedAfterChunk.toString());
    }

    @Test
    void ackWithNoConsumerFailsTheStep() throws Exception {
        produce("no-ack", "a");

        // Without the caller's listener, no consumer is put in the chunk context.
        JobExecution execution = launch("no-ack", step("no-ack", 1, new KafkaAckChunkListener()), "1");

        assertEquals(BatchStatus.FAILED, execution.getStatus());
        // The step's first failure carries the ack listener's message.
        assertEquals("ack fail", execution.getAllFailureExceptions().get(0).getMessage());
    }
}
