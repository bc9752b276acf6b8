/*
 * Checks the three views SCERedisServerListBuilder gives of one SCE API response, and that an
 * unknown master flag makes it throw. The mocked uid 7 response is expected three times, once for
 * each getter call below, so the test fails if a getter sends no request of its own.
 */
package cn.zennoza.dc.commons.redis.sce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.JedisShardInfo;

public class SCERedisServerListBuilderTest {

	@Test
	public void testThreeFormsOfOneServerList() throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		MockRestServiceServer sceApi = MockRestServiceServer.bindTo(restTemplate).build();
		// Entries with master 1 become masters, while master 0 and an entry with no master field
		// both become slaves, as the asserts below show.
		sceApi.expect(times(3), requestTo("http://sceapi.example/api/redis/release?uid=7")).andRespond(withSuccess(
				"[{\"ip\":\"127.0.0.1\",\"port\":6371,\"master\":1},{\"ip\":\"127.0.0.1\",\"port\":6372,\"master\":1},"
						+ "{\"ip\":\"127.0.0.1\",\"port\":6373,\"master\":0},{\"ip\":\"127.0.0.1\",\"port\":6374}]",
				MediaType.APPLICATION_JSON));
		sceApi.expect(requestTo("http://sceapi.example/api/redis/release?uid=8")).andRespond(withSuccess(
				"[{\"ip\":\"127.0.0.1\",\"port\":6371,\"master\":2}]", MediaType.APPLICATION_JSON));
		SCERedisServerListBuilder builder = new SCERedisServerListBuilder();
		builder.setRestTemplate(restTemplate);
		builder.setSceRedisUId(7);
		// Each shard gets the password for its role, which describe prints after the shard's name.
		builder.setMasterPassport("mpw");
		builder.setSlavePassport("spw");

		Map<String, List<InetSocketAddress>> cluster = builder.getClusterMap();
		assertEquals(Arrays.asList(new InetSocketAddress("127.0.0.1", 6371), new InetSocketAddress("127.0.0.1", 6372)), cluster.get("master"));
		assertEquals(Arrays.asList(new InetSocketAddress("127.0.0.1", 6373), new InetSocketAddress("127.0.0.1", 6374)), cluster.get("slave"));

		List<JedisShardInfo> shards = builder.getShardInfoList();
		// Each shard prints as host:port*weight, then its name (the role), then its password; all
		// four keep the response order and weight 1.
		assertEquals("[127.0.0.1:6371*1 master mpw, 127.0.0.1:6372*1 master mpw, 127.0.0.1:6373*1 slave spw, 127.0.0.1:6374*1 slave spw]",
				describe(shards));

		Map<String, List<JedisShardInfo>> shardMap = builder.getJedisShardInfoMap();
		assertEquals("[127.0.0.1:6371*1 master mpw, 127.0.0.1:6372*1 master mpw]", describe(shardMap.get("master")));
		assertEquals("[127.0.0.1:6373*1 slave spw, 127.0.0.1:6374*1 slave spw]", describe(shardMap.get("slave")));

		// The next getter now requests uid 8, whose only entry has master 2.
		builder.setSceRedisUId(8);
		try {
			builder.getJedisShardInfoMap();
			fail("a master value other than 1 or 0 aborts the call");
		} catch (IllegalStateException e) {
		}
		sceApi.verify();
	}

	/**
	 * Joins each shard's string form, name and password into one bracketed, comma-separated string
	 * so a single assert covers every field; an empty list yields just "]", since no "[" is ever
	 * appended.
	 */
	private static String describe(List<JedisShardInfo> shards) {
		StringBuilder ret = new StringBuilder();
		for (JedisShardInfo shard : shards) {
			ret.append(ret.length() == 0 ? "[" : ", ").append(shard).append(' ').append(shard.getName()).append(' ').append(shard.getPassword());
		}
		return ret.append(']').toString();
	}
}
