/*
 * Fetches the Redis server list over HTTP through a RestTemplate and sorts each entry by its
 * "master" field, where 1 means master and 0 means slave. Each of the three public methods calls
 * the API on its own and parses the reply as a JSON array of objects with "ip", "port" and
 * "master". They differ only in what they return: addresses grouped by role, one flat list of
 * shard infos, or shard infos grouped by role. Shard infos carry the role as their name and get
 * masterPassport or slavePassport as their password. restTemplate must be set before any call.
 */
package cn.zennoza.dc.commons.redis.sce;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.JedisShardInfo;

/**
 * SCE构建服务列表
 */
public class SCERedisServerListBuilder {
	
	private static Logger logger = LoggerFactory.getLogger(SCERedisServerListBuilder.class);
	
	/**
	 * Template whose single {appId} placeholder is filled with sceRedisUId on each request.
	 */
	private String sceAPIUrl = "http://sceapi.example/api/redis/release?uid={appId}";
	
	private int sceRedisUId = 1024;
	
	private String masterPassport;
	
	private String slavePassport;
	
	private RestTemplate restTemplate;
	
	/**
	 * The returned map always has both "master" and "slave" keys, with lists that may be empty.
	 * For example, a reply with one entry whose master is 1 and one whose master is 0 yields one
	 * address under each key.
	 */
	public Map<String , List<InetSocketAddress>> getClusterMap() throws Exception{
		Map<String, List<InetSocketAddress>> ret = new HashMap<String, List<InetSocketAddress>>();
		ret.put("master", new ArrayList<InetSocketAddress>());
		ret.put("slave", new ArrayList<InetSocketAddress>());
		
		// 获取redis服务列表
		String jsonStr = this.restTemplate.getForObject(this.sceAPIUrl, String.class, this.sceRedisUId);
		List<JSONObject> serverList = JSONObject.parseArray(jsonStr, JSONObject.class);
		
		String ip = null;
		int port = 0;
		int master = 0;
		InetSocketAddress addr = null;
		for (JSONObject serverObj : serverList) {
			ip = serverObj.getString("ip");
			port = serverObj.getIntValue("port");
			master = serverObj.getIntValue("master");
			// Building the address tries to resolve the host, and a port outside 0 to 65535 throws
			// IllegalArgumentException.
			addr = new InetSocketAddress(ip, port);
			// Any master value other than 1 or 0 aborts the whole call with IllegalStateException,
			// so no partial result is returned.
			if(master == 1){
				ret.get("master").add(addr);
			}else if(master == 0){
				ret.get("slave").add(addr);
			}else{
				logger.error("master not in (1,0)" + serverObj.toJSONString());
				throw new IllegalStateException("Redis get master field value not in (1,0)" + serverObj.toJSONString());
			}
		}
		return ret;
	}
	
	/**
	 * Returns one list in server order with both roles mixed; the shard name "master" or "slave"
	 * tells them apart. The same rule applies for bad master values.
	 */
	public List<JedisShardInfo> getShardInfoList() throws Exception{
		List<JedisShardInfo> ret = new ArrayList<JedisShardInfo>();
		
		// 获取redis服务列表
		String jsonStr = this.restTemplate.getForObject(this.sceAPIUrl, String.class, this.sceRedisUId);
		List<JSONObject> serverList = JSONObject.parseArray(jsonStr, JSONObject.class);
		
		String ip = null;
		int port = 0;
		int master = 0;
		for (JSONObject serverObj : serverList) {
			ip = serverObj.getString("ip");
			port = serverObj.getIntValue("port");
			master = serverObj.getIntValue("master");
			
			if(master == 1){
				// Master shards get masterPassport as their password and slave shards get
				// slavePassport, so each role can use its own credential.
				JedisShardInfo shardInfo = new JedisShardInfo(ip, port, "master");
				shardInfo.setPassword(this.masterPassport);
				ret.add(shardInfo);
			}else if(master == 0){
				JedisShardInfo shardInfo = new JedisShardInfo(ip, port, "slave");
				shardInfo.setPassword(this.slavePassport);
				ret.add(shardInfo);
			}else{
				logger.error("master not in (1,0)" + serverObj.toJSONString());
				throw new IllegalStateException("Redis get master field value not in (1,0)" + serverObj.toJSONString());
			}
		}
		return ret;
	}
	
	/**
	 * Parses the reply the same way as getShardInfoList but splits it into "master" and "slave"
	 * lists, both always present. SCERWRedisPoolFactory feeds this form to the pool, both when the
	 * pool is built and on each refresh.
	 */
	public Map<String, List<JedisShardInfo>> getJedisShardInfoMap() throws Exception{
		Map<String, List<JedisShardInfo>> ret = new HashMap<String, List<JedisShardInfo>>();
		ret.put("master", new ArrayList<JedisShardInfo>());
		ret.put("slave", new ArrayList<JedisShardInfo>());
		
		// 获取redis服务列表
		String jsonStr = this.restTemplate.getForObject(this.sceAPIUrl, String.class, this.sceRedisUId);
		List<JSONObject> serverList = JSONObject.parseArray(jsonStr, JSONObject.class);
		
		String ip = null;
		int port = 0;
		int master = 0;
		for (JSONObject serverObj : serverList) {
			ip = serverObj.getString("ip");
			port = serverObj.getIntValue("port");
			master = serverObj.getIntValue("master");
			
			if(master == 1){
				JedisShardInfo shardInfo = new JedisShardInfo(ip, port, "master");
				shardInfo.setPassword(this.masterPassport);
				ret.get("master").add(shardInfo);
			}else if(master == 0){
				JedisShardInfo shardInfo = new JedisShardInfo(ip, port, "slave");
				shardInfo.setPassword(this.slavePassport);
				ret.get("slave").add(shardInfo);
			}else{
				logger.error("master not in (1,0)" + serverObj.toJSONString());
				throw new IllegalStateException("Redis get master field value not in (1,0)" + serverObj.toJSONString());
			}
		}
		return ret;
	}

	public String getSceAPIUrl() {
		return sceAPIUrl;
	}

	public void setSceAPIUrl(String sceAPIUrl) {
		this.sceAPIUrl = sceAPIUrl;
	}

	public int getSceRedisUId() {
		return sceRedisUId;
	}

	public void setSceRedisUId(int sceRedisUId) {
		this.sceRedisUId = sceRedisUId;
	}

	public String getMasterPassport() {
		return masterPassport;
	}

	public void setMasterPassport(String masterPassport) {
		this.masterPassport = masterPassport;
	}

	public String getSlavePassport() {
		return slavePassport;
	}

	public void setSlavePassport(String slavePassport) {
		this.slavePassport = slavePassport;
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
}
