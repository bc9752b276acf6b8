/*
 * Builds a keyed pool of ShardedJedis clients. The WRITE key yields clients spread over the write
 * shard list, and the READ key yields clients spread over the read shard list. The outer class
 * only chains its constructors down to one that wraps a ShardedRWRedisPoolFactory in the
 * ReadWritePool base. The nested factory creates, closes and checks each pooled client when the
 * base pool asks. Murmur hashing and no key tag pattern are used when a constructor leaves them
 * out.
 */
package cn.zennoza.dc.commons.redis;

import cn.zennoza.dc.commons.redis.util.ReadWritePool;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.util.Hashing;

public class ShardedRWRedisPool extends ReadWritePool<ShardedJedis> {

	public ShardedRWRedisPool(final GenericKeyedObjectPool.Config poolConfig, final List<JedisShardInfo> writeShards, final List<JedisShardInfo> readShards) {
		this(poolConfig, writeShards, readShards, Hashing.MURMUR_HASH);
	}

	public ShardedRWRedisPool(final GenericKeyedObjectPool.Config poolConfig, final List<JedisShardInfo> writeShards, final List<JedisShardInfo> readShards, Hashing algo) {
		this(poolConfig, writeShards, readShards, algo, null);
	}

	public ShardedRWRedisPool(final GenericKeyedObjectPool.Config poolConfig, final List<JedisShardInfo> writeShards, final List<JedisShardInfo> readShards, Pattern keyTagPattern) {
		this(poolConfig, writeShards, readShards, Hashing.MURMUR_HASH, keyTagPattern);
	}

	public ShardedRWRedisPool(final GenericKeyedObjectPool.Config poolConfig, final List<JedisShardInfo> writeShards, final List<JedisShardInfo> readShards, Hashing algo,
			Pattern keyTagPattern) {
		// The factory keeps the lists it is given, so every client it later creates for a key uses
		// the same shards, hash and key tag pattern.
		super(new ShardedRWRedisPoolFactory(writeShards, readShards, algo, keyTagPattern), poolConfig);
	}

	public static class ShardedRWRedisPoolFactory extends BaseKeyedPoolableObjectFactory<ReadWritePool.RWKEY, ShardedJedis> {

		private List<JedisShardInfo> readShards;

		private List<JedisShardInfo> writeShards;

		private Hashing algo;

		private Pattern keyTagPattern;

		public ShardedRWRedisPoolFactory(List<JedisShardInfo> writeShards, List<JedisShardInfo> readShards) {
			this(writeShards, readShards, Hashing.MURMUR_HASH);
		}

		public ShardedRWRedisPoolFactory(List<JedisShardInfo> writeShards, List<JedisShardInfo> readShards, Hashing algo) {
			this(writeShards, readShards, algo, null);
		}

		public ShardedRWRedisPoolFactory(List<JedisShardInfo> writeShards, List<JedisShardInfo> readShards, Hashing algo, Pattern keyTagPattern) {
			this.writeShards = writeShards;
			this.readShards = readShards;
			this.algo = algo;
			this.keyTagPattern = keyTagPattern;
		}

		/**
		 * Any key other than WRITE, including READ, gets a client over readShards; for example,
		 * borrowing with WRITE builds a ShardedJedis over writeShards.
		 */
		public ShardedJedis makeObject(RWKEY key) throws Exception {
			switch (key) {
			case WRITE:
				return new ShardedJedis(this.writeShards, this.algo, this.keyTagPattern);
			case READ:
			default:
				return new ShardedJedis(this.readShards, this.algo, this.keyTagPattern);
			}
		}

		/**
		 * Each shard is sent QUIT and then disconnected. Failures from either step are swallowed,
		 * so one broken shard does not stop the others from being closed. A null client is
		 * skipped.
		 */
		public void destroyObject(RWKEY key, ShardedJedis obj) throws Exception {
			if (obj != null) {
				for (Jedis jedis : obj.getAllShards()) {
					try {
						try {
							jedis.quit();
						} catch (Exception e) {
						}
						jedis.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * The client counts as valid only when every shard answers PING with PONG. The first other
		 * reply, or any exception, returns false, which lets the pool drop the client.
		 */
		public boolean validateObject(RWKEY key, ShardedJedis obj) {
			try {
				for (Iterator<Jedis> ie = obj.getAllShards().iterator(); ie.hasNext();) {
					Jedis shard = ie.next();
					if (!shard.ping().equals("PONG")) {
						return false;
					}
				}
				return true;
			} catch (Exception ex) {
			}
			return false;
		}
	}
}
