/*
 * Tests RedisPopReader and RedisHashDataReader against a live Redis server, with one connection
 * shared by the class. Every key starts with PREFIX, so the cleanup after each test deletes them
 * with one pattern and touches no other data. The pop tests check each pop type's order and the
 * work queue the move type uses. The hash tests check that a four-thread step reads each hash
 * once, that non-hash keys are skipped, and that delete mode leaves no keys.
 */
package com.ralsatra.batch.item.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsatra.batch.BatchTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs against the Redis server at redis.host:redis.port (localhost:6379 by default).
 */
class RedisReadersTest extends BatchTestSupport {

    private static final String PREFIX = "ralsatra-test:";
    private static LettuceConnectionFactory connectionFactory;
    private static StringRedisTemplate template;
    /**
     * Synchronized because the hash job writes from up to four threads at once.
     */
    private final List<Object> written = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void connect() {
        connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379)));
        connectionFactory.afterPropertiesSet();
        template = new StringRedisTemplate(connectionFactory);
    }

    @AfterEach
    void removeKeys() {
        template.delete(template.keys(PREFIX + "*"));
    }

    @AfterAll
    static void disconnect() {
        connectionFactory.destroy();
    }

    /**
     * Opens the reader before returning it, so callers can read at once; two tests pass a null
     * context.
     */
    private RedisPopReader<String> popReader(String key, int popType, ExecutionContext executionContext) {
        RedisPopReader<String> reader = new RedisPopReader<>();
        reader.setRedisTemplate(template);
        reader.setKey(key);
        reader.setPopType(popType);
        reader.open(executionContext);
        return reader;
    }

    /**
     * The step ends once the list has been dry for DEFAULT_AWAIT_IN_MILLIS.
     */
    @Test
    void popReaderJobReadsListFromTheLeft() throws Exception {
        // rightPushAll builds the list a, b, c from left to right, so left pops return it in that
        // order, as the chunks a, b and then c.
        template.opsForList().rightPushAll(PREFIX + "list", "a", "b", "c");
        RedisPopReader<String> reader = popReader(PREFIX + "list", RedisPopReader.POP_TYPE_LEFT, null);

        JobExecution execution = launch("pop", steps.get("pop").<String, String>chunk(2).reader(reader)
                .writer(written::addAll).build(), "1");

        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        assertEquals(Arrays.asList("a", "b", "c"), written);
        // Popping removes the items, so the list ends empty.
        assertEquals(0L, template.opsForList().size(PREFIX + "list"));
    }

    @Test
    void rightAndRpoplpushPopTypesAndMissingKey() throws Exception {
        template.opsForList().rightPushAll(PREFIX + "right", "a", "b", "c");
        RedisPopReader<String> right = popReader(PREFIX + "right", RedisPopReader.POP_TYPE_RIGHT, null);
        // Right pops take the tail first, which reverses the order.
        assertEquals(Arrays.asList("c", "b", "a"), Arrays.asList(right.read(), right.read(), right.read()));

        template.opsForList().rightPushAll(PREFIX + "move", "a", "b");
        ExecutionContext executionContext = new ExecutionContext();
        RedisPopReader<String> move = popReader(PREFIX + "move", RedisPopReader.POP_TYPE_RPOPLPUSH, executionContext);
        // Each move pops the source's right end and pushes it onto the work queue's left, so
        // moving b and then a leaves the queue as a, b.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(move.read(), move.read()));
        // The reader records the work queue's key in the context it was opened with.
        String workQueue = executionContext.getString(RedisPopReader.WORK_QUEUE_NAME);
        assertTrue(workQueue.startsWith(PREFIX + "move:workQueue:defaultInstanceId:"), workQueue);
        assertEquals(Arrays.asList("a", "b"), template.opsForList().range(workQueue, 0, -1));

        // A null key opens without error and fails on the first read.
        assertThrows(NoSuchElementException.class, () -> popReader(null, RedisPopReader.POP_TYPE_LEFT, null).read());
    }

    /**
     * Fails by timeout should the step's threads read the hashes without end.
     */
    @Test
    @Timeout(20)
    void hashReaderJobReadsEachHashOnceOnFourThreadsAndSkipsOtherKeys() throws Exception {
        template.opsForHash().put(PREFIX + "hash:1", "name", "one");
        template.opsForHash().put(PREFIX + "hash:2", "name", "two");
        // A string key that the pattern also matches, which the reader must skip.
        template.opsForValue().set(PREFIX + "hash:text", "not a hash");

        JobExecution execution = launch("hash", steps.get("hash").<Map<String, Object>, Map<String, Object>>chunk(1)
                .reader(new RedisHashDataReader(template, PREFIX + "hash:*")).writer(written::addAll)
                .taskExecutor(new SimpleAsyncTaskExecutor()).throttleLimit(4).build(), "1");

        assertEquals(BatchStatus.COMPLETED, execution.getStatus());
        assertEquals(2, written.size());
        // Compared as sets because thread timing decides the write order; each item carries its
        // hash's fields plus its key under redisKey.
        assertEquals(new HashSet<>(Arrays.asList(hash("one", PREFIX + "hash:1"), hash("two", PREFIX + "hash:2"))),
                new HashSet<>(written));
    }

    private static Map<String, Object> hash(String name, String redisKey) {
        Map<String, Object> hash = new HashMap<>();
        hash.put("name", name);
        hash.put("redisKey", redisKey);
        return hash;
    }

    @Test
    void hashReaderWithDelLeavesNoKeys() throws Exception {
        template.opsForHash().put(PREFIX + "del:1", "name", "one");
        template.opsForHash().put(PREFIX + "del:2", "name", "two");
        RedisHashDataReader reader = new RedisHashDataReader(template, PREFIX + "del:*");
        reader.setDel(true);

        // The order of the two reads is not fixed, hence containsAll.
        List<Object> names = Arrays.asList(reader.read().get("name"), reader.read().get("name"));
        assertTrue(names.containsAll(Arrays.asList("one", "two")), names.toString());
        assertNull(reader.read());
        // The pattern without the colon also catches any other key that starts with the prefix and
        // del.
        assertEquals(Collections.emptySet(), template.keys(PREFIX + "del*"));
    }
}
