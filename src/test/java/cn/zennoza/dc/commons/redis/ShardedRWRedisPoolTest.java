package cn.zennoza.dc.commons.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zennoza.dc.commons.redis.ShardedRWRedisPool.ShardedRWRedisPoolFactory;
import cn.zennoza.dc.commons.redis.util.ReadWritePool.RWKEY;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

public class ShardedRWRedisPoolTest {

	private final List<JedisShardInfo> master = Arrays.asList(new JedisShardInfo("127.0.0.1", 6379));

	private final List<JedisShardInfo> replica = Arrays.asList(new JedisShardInfo("127.0.0.1", 6380));

	@Test
	public void testWriteGoesToMasterAndReadComesFromReplica() throws InterruptedException {
		ShardedRWRedisPool pool = new ShardedRWRedisPool(new ShardedRWRedisPoolConfig(), master, replica);
		ShardedJedis write = pool.borrowWriteResource();
		String value = String.valueOf(System.nanoTime());
		write.set("sharded-rw-test", value);
		pool.returnWriteResource(write);

		ShardedJedis read = pool.borrowReadResource();
		// The read list holds only the replica, so every key maps to port 6380 whatever its hash.
		assertEquals(6380, read.getShardInfo("sharded-rw-test").getPort());
		// The value was written to the master and the replica may lag, so this polls up to 50
		// times at 100 ms; the assert below fails if 5 s was not enough.
		for (int i = 0; i < 50 && !value.equals(read.get("sharded-rw-test")); i++) {
			Thread.sleep(100);
		}
		assertEquals(value, read.get("sharded-rw-test"));
		pool.returnReadResource(read);
		pool.destroy();
	}

	@Test
	public void testKeysSharingATagStayOnOneShard() {
		List<JedisShardInfo> shards = Arrays.asList(new JedisShardInfo("127.0.0.1", 6379), new JedisShardInfo("127.0.0.1", 6380),
				new JedisShardInfo("127.0.0.1", 6381));
		// With the default key tag pattern only the text inside the braces is hashed, so
		// "{user3}.name" and "{user3}.age" both hash "user3" and land on the same one of the three
		// shards.
		ShardedRWRedisPool pool = new ShardedRWRedisPool(new ShardedRWRedisPoolConfig(), shards, shards, Hashing.MD5,
				Sharded.DEFAULT_KEY_TAG_PATTERN);
		ShardedJedis write = pool.borrowWriteResource();
		for (int i = 0; i < 10; i++) {
			assertEquals(write.getShardInfo("{user" + i + "}.name"), write.getShardInfo("{user" + i + "}.age"));
		}
		pool.destroy();
	}

	@Test
	public void testValidAsLongAsEveryShardAnswersAndDestroyDisconnectsAll() throws Exception {
		// The write list pairs the live master with port 6390, where nothing listens, while both
		// shards in the read list are live.
		ShardedRWRedisPoolFactory factory = new ShardedRWRedisPoolFactory(Arrays.asList(master.get(0),
				new JedisShardInfo("127.0.0.1", 6390)), Arrays.asList(master.get(0), replica.get(0)));
		// A single unreachable shard is enough to make the write client invalid.
		assertFalse(factory.validateObject(RWKEY.WRITE, factory.makeObject(RWKEY.WRITE)));

		ShardedJedis jedis = factory.makeObject(RWKEY.READ);
		assertTrue(factory.validateObject(RWKEY.READ, jedis));
		factory.destroyObject(RWKEY.READ, jedis);
		for (Jedis shard : jedis.getAllShards()) {
			assertFalse(shard.isConnected());
		}
	}
}
