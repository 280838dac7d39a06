/*
 * Acknowledges a chunk by synchronously committing the offsets of the Kafka consumer stored in the
 * chunk context.
 */
package com.ralsatra.batch.listener;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.batch.core.scope.context.ChunkContext;

/**
 * 结合kafka的手动ack的ack实现
 */
public class KafkaAckChunkListener extends AckChunkListener {
    public static final String ATTRIBUTE_CONSUMER="consumer";
    @Override
    protected boolean ack(ChunkContext context) {
        try {
            // Any failure, including a missing consumer attribute, is printed and reported as
            // false, which makes the parent listener throw.
            Consumer consumer=(Consumer)context.getAttribute(ATTRIBUTE_CONSUMER);
            consumer.commitSync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
