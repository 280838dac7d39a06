/*
 * Template listener that ties manual Kafka-style acknowledgement to Spring Batch chunks:
 * subclasses supply ack, and a failed ack after a chunk becomes an exception.
 */
package com.ralsatra.batch.listener;

import org.springframework.batch.core.ChunkListener;
import org.springframework.batch.core.scope.context.ChunkContext;

/**
 * batch 与 kafka手动ack的结合
 * 模板类，通过继承重写ack方法
 */
public abstract class AckChunkListener implements ChunkListener {
    /**
     * 子类实现此方法
     * context 包含 batch chunk执行的上下文环境，通过context.setAttribute可以设置与ack相关的各类参数
     * @param context batch chunk的上下文环境
     * @return 是否ack成功
     */
    protected abstract boolean ack(ChunkContext context);

    @Override
    public void beforeChunk(ChunkContext context) {

    }

    @Override
    public void afterChunk(ChunkContext context) {
        // Only the completed-chunk path acknowledges, since beforeChunk and afterChunkError do
        // nothing; a false result throws so the step fails.
        boolean ackResult = ack(context);
        if(!ackResult){
            throw new RuntimeException("ack fail");
        }
    }

    @Override
    public void afterChunkError(ChunkContext context) {

    }
}
