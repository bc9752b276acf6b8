package cn.zennoza.dc.commons.redis;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Pool settings for ShardedRWRedisPool and SCERWRedisPoolFactory.
 */
public class ShardedRWRedisPoolConfig extends GenericKeyedObjectPool.Config {
}
