/*
 * Reads Redis hashes whose keys match a pattern and returns one hash per read as a map. The first
 * read after open takes a snapshot of the matching keys. Each read then walks that set under the
 * instance lock, skips non-hash keys, returns the first hash it can read and removes that key from
 * the set. With setDel(true), each hash is renamed, read and then deleted, so it is gone from
 * Redis once returned.
 */
package com.ralsatra.batch.item.redis;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisHashDataReader implements ItemStreamReader<Map<String, Object>> {

    private String keyPattern = "";
    private RedisTemplate redisTemplate;
    private Logger logger= LoggerFactory.getLogger(RedisHashDataReader.class);

    public RedisHashDataReader(RedisTemplate redisTemplate, String keyPattern) {
        this.keyPattern = keyPattern;
        this.redisTemplate = redisTemplate;
    }

    /**
     * Snapshot of matching keys, taken on the first read after open and drained as hashes are
     * returned, shared by all threads of the step.
     */
    private Set<String> keys;

    /**
     * Synchronized so that threads sharing the key set never iterate over it and remove from it at
     * the same time.
     */
    @Override
    public synchronized Map read() throws Exception {

        Set<String> keys = this.keys;
        // An empty scan leaves the field null, so the next read scans again.
        if (keys == null) {
            keys = redisTemplate.keys(keyPattern);

            if (keys == null || keys.isEmpty()) {
                return null;
            }

            this.keys = keys;
        }

        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String keyStr = iterator.next();

            Map map = null;
            try {

                DataType type = redisTemplate.type(keyStr);
                // Non-hash keys, including keys deleted since the scan, stay in the set and are
                // checked again on every later read.
                if(type != DataType.HASH){
                    //如果不是Hash  一律不处理
                    continue ;
                }

                // For example, "user:7" is renamed to "user:7:process", while a key already
                // containing "process" keeps its name. The hash is then read and deleted under
                // that name.
                if (needDel) {
                    // 必须要的handlerKey
                    String handlerKey = keyStr;
                    if (!keyStr.contains("process")) {
                        handlerKey = keyStr + ":process";
                    }
                    // 先改名在读取
                    redisTemplate.rename(keyStr, handlerKey);
                    map = redisTemplate.boundHashOps(handlerKey).entries();
                    redisTemplate.delete(handlerKey);
                } else {
                    map = redisTemplate.boundHashOps(keyStr).entries();
                }

                // Adds the original key under "redisKey", replacing any hash field with that name.
                map.put("redisKey",keyStr);
                // The key leaves the set only after a successful read.
                iterator.remove();
                return map;
            } catch (Exception e) {
                logger.error("读取"+keyStr+"失败",e);
                e.printStackTrace();
            }
        }
        // Every remaining key was skipped or failed. They are tried again on the next read; open
        // makes the next read scan again.
        return null;
    }

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }


    /**
     * Clearing the snapshot makes the next read scan the pattern again.
     */
    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        keys = null;
    }

    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {

    }

    @Override
    public void close() throws ItemStreamException {

    }

    public String getKeyPattern() {
        return keyPattern;
    }

    public void setKeyPattern(String keyPattern) {
        this.keyPattern = keyPattern;
    }

    private boolean needDel = false;

    /**
     * true makes each read destructive: rename, read, then delete.
     */
    public void setDel(boolean needDel) {
        this.needDel = needDel;
    }
}
