/*
 * Checks that SCERWRedisPoolFactory builds its pool from the server list the SCE API returns,
 * which here comes from a MockRestServiceServer bound to the builder's RestTemplate. It also
 * checks that a failed borrow makes the factory fetch the list again and rebuild the pool.
 */
package cn.zennoza.dc.commons.redis.sce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import cn.zennoza.dc.commons.redis.ShardedRWRedisPool;
import cn.zennoza.dc.commons.redis.ShardedRWRedisPoolConfig;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.ShardedJedis;

public class SCERWRedisPoolFactoryTest {

	@Test
	public void testPoolFromServerListIsRebuiltAfterFailedBorrow() throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		MockRestServiceServer sceApi = MockRestServiceServer.bindTo(restTemplate).build();
		// The first list names a master on a port where no server listens; the second the live one.
		sceApi.expect(requestTo("http://sceapi.example/api/redis/release?uid=1024")).andRespond(withSuccess(
				"[{\"ip\":\"127.0.0.1\",\"port\":6390,\"master\":1},{\"ip\":\"127.0.0.1\",\"port\":6380,\"master\":0}]", MediaType.APPLICATION_JSON));
		sceApi.expect(requestTo("http://sceapi.example/api/redis/release?uid=1024")).andRespond(withSuccess(
				"[{\"ip\":\"127.0.0.1\",\"port\":6379,\"master\":1},{\"ip\":\"127.0.0.1\",\"port\":6380,\"master\":0}]", MediaType.APPLICATION_JSON));
		SCERedisServerListBuilder builder = new SCERedisServerListBuilder();
		builder.setRestTemplate(restTemplate);
		ShardedRWRedisPoolConfig config = new ShardedRWRedisPoolConfig();
		// With testOnBorrow the pool validates each client as it lends it, so a write client aimed
		// at the dead master fails and the pool is refreshed from the second list.
		config.testOnBorrow = true;
		SCERWRedisPoolFactory factory = new SCERWRedisPoolFactory();
		factory.setSceRedisServerListBuilder(builder);
		factory.setConfig(config);

		ShardedRWRedisPool pool = factory.getObject();
		// Reads work from the first list because its replica on 6380 is live; only its master is
		// unreachable.
		ShardedJedis read = pool.borrowReadResource();
		assertEquals(6380, read.getShardInfo("k").getPort());
		pool.returnReadResource(read);

		// This borrow fails validation against 6390, requests the list a second time and gets a
		// client on 6379 from the rebuilt pool.
		ShardedJedis write = pool.borrowWriteResource();
		assertEquals(6379, write.getShardInfo("k").getPort());
		assertEquals("OK", write.set("sce-pool-test", "v"));
		// The rebuilt pool closed the one it replaced, and with it the idle read client.
		assertFalse(read.getShard("k").isConnected());
		pool.returnWriteResource(write);
		// verify fails unless both expected requests, one per list, were made.
		sceApi.verify();
		pool.destroy();
	}
}
