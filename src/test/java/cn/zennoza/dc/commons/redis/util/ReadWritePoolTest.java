/*
 * Tests the read/write pooling in ShardedRWRedisPool. Read and write clients are pooled under
 * separate keys, invalidating a client discards and disconnects it, and a destroyed pool lends
 * nothing. A failed borrow triggers at most one pool refresh within 30 seconds and then one retry.
 */
package cn.zennoza.dc.commons.redis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.zennoza.dc.commons.redis.ShardedRWRedisPool;
import cn.zennoza.dc.commons.redis.ShardedRWRedisPoolConfig;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class ReadWritePoolTest {

	private final List<JedisShardInfo> master = Arrays.asList(new JedisShardInfo("127.0.0.1", 6379));

	private final List<JedisShardInfo> replica = Arrays.asList(new JedisShardInfo("127.0.0.1", 6380));

	/** No server listens on this port. */
	private final List<JedisShardInfo> dead = Arrays.asList(new JedisShardInfo("127.0.0.1", 6390));

	@Test
	public void testResourcesGoBackUnderTheirOwnKey() {
		ShardedRWRedisPool pool = new ShardedRWRedisPool(new ShardedRWRedisPoolConfig(), master, replica);
		ShardedJedis read = pool.borrowReadResource();
		ShardedJedis write = pool.borrowWriteResource();
		assertNotSame(read, write);
		pool.returnReadResource(read);
		pool.returnWriteResource(write);
		// Each key keeps its own idle clients, so a returned client comes back on the next borrow
		// under the same key.
		assertSame(read, pool.borrowReadResource());
		assertSame(write, pool.borrowWriteResource());

		// The get opens the shard's connection, so the disconnect done by invalidation can be seen
		// below.
		write.get("rw-pool-test");
		pool.invalidateWriteResource(write);
		assertFalse(write.getShard("rw-pool-test").isConnected());
		assertNotSame(write, pool.borrowWriteResource());
		pool.invalidateReadResource(read);
		assertNotSame(read, pool.borrowReadResource());

		pool.destroy();
		try {
			pool.borrowReadResource();
			fail("a destroyed pool lends nothing");
		} catch (JedisConnectionException e) {
		}
	}

	@Test
	public void testFailedBorrowRefreshesAtMostOnceIn30Seconds() {
		final ShardedRWRedisPoolConfig config = new ShardedRWRedisPoolConfig();
		config.testOnBorrow = true;
		final AtomicInteger refreshes = new AtomicInteger();
		// The subclass counts refreshes and swaps in a factory for the live servers, so a borrow
		// from the dead lists can succeed only by way of a refresh.
		ShardedRWRedisPool pool = new ShardedRWRedisPool(config, dead, dead) {
			@Override
			public void refreshPool() {
				refreshes.incrementAndGet();
				refreshPool(new ShardedRWRedisPool.ShardedRWRedisPoolFactory(master, replica), config);
			}
		};
		// Validation fails against port 6390, so the pool refreshes once and retries, and the
		// retried borrow gets a client on 6379.
		ShardedJedis write = pool.borrowWriteResource();
		assertEquals(1, refreshes.get());
		assertEquals(6379, write.getShardInfo("k").getPort());
		pool.returnWriteResource(write);

		// The two-argument refreshPool is not overridden, so this swap back to the dead servers is
		// not counted; it sets up a second failure within 30 s of the first.
		pool.refreshPool(new ShardedRWRedisPool.ShardedRWRedisPoolFactory(dead, dead), config);
		try {
			pool.borrowReadResource();
			fail("a second failure within 30 s throws");
		} catch (JedisConnectionException e) {
			// This time no refresh is attempted, and the exception wraps the pool's
			// NoSuchElementException.
			assertEquals(1, refreshes.get());
			assertTrue(e.getCause() instanceof NoSuchElementException);
		}

		// Without a refresh that mends it, the one retry fails too.
		try {
			// Here refreshPool is not overridden and the servers stay unreachable, so the single
			// retry fails as well, again with a NoSuchElementException as the cause.
			new ShardedRWRedisPool(config, dead, dead).borrowWriteResource();
			fail("a borrow that fails after the refresh throws");
		} catch (JedisConnectionException e) {
			assertTrue(e.getCause() instanceof NoSuchElementException);
		}
	}
}
