/*
 * Spring factory bean that asks SCERedisServerListBuilder for the current master and slave shard
 * lists and builds a ShardedRWRedisPool that writes to masters and reads from slaves. The returned
 * pool overrides refreshPool to fetch the lists again and swap in a new pool with the same config;
 * ReadWritePool calls this after a failed borrow. Both the builder and the config must be set
 * before getObject runs.
 */
package cn.zennoza.dc.commons.redis.sce;

import cn.zennoza.dc.commons.redis.ShardedRWRedisPool;
import cn.zennoza.dc.commons.redis.ShardedRWRedisPoolConfig;
import cn.zennoza.dc.commons.redis.util.ReadWritePool;

import java.util.List;
import java.util.Map;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;

public class SCERWRedisPoolFactory implements FactoryBean<ShardedRWRedisPool>{
	
	private static Logger logger = LoggerFactory.getLogger(SCERWRedisPoolFactory.class);

	private SCERedisServerListBuilder sceRedisServerListBuilder;
	
	private ShardedRWRedisPoolConfig config;

	@Override
	public ShardedRWRedisPool getObject() throws Exception {
		
		Map<String, List<JedisShardInfo>> shardInfoMap = this.sceRedisServerListBuilder.getJedisShardInfoMap();
		
		// The builder's map always holds "master" and "slave" keys, so these lists may be empty
		// but are not null.
		ShardedRWRedisPool shardedRWRedisPool = new ShardedRWRedisPool(this.config, shardInfoMap.get("master"), 
				shardInfoMap.get("slave")){
			
			@Override
			public void refreshPool(){
				try {
					// The refreshed factory uses default hashing and no key tag pattern. An
					// exception thrown before the swap, such as a failed server list call, is
					// logged and leaves the current pool in place.
					Map<String, List<JedisShardInfo>> shardInfoMap = SCERWRedisPoolFactory.this.sceRedisServerListBuilder.
							getJedisShardInfoMap();
					KeyedPoolableObjectFactory<ReadWritePool.RWKEY, ShardedJedis> poolfactory = 
							new ShardedRWRedisPool.ShardedRWRedisPoolFactory(shardInfoMap.get("master"), shardInfoMap.get("slave"));
					this.refreshPool(poolfactory, SCERWRedisPoolFactory.this.config);
				} catch (Exception e) {
					SCERWRedisPoolFactory.logger.error("Refresh Redis info fail:", e);
				}
			}
		};
		
		return shardedRWRedisPool;
	}

	@Override
	public Class<ShardedRWRedisPool> getObjectType() {
		return ShardedRWRedisPool.class;
	}

	@Override
	public boolean isSingleton() {
		// Not a singleton, so each lookup through Spring calls getObject again, which fetches the
		// server list and creates a separate pool.
		return false;
	}

	public SCERedisServerListBuilder getSceRedisServerListBuilder() {
		return sceRedisServerListBuilder;
	}

	public void setSceRedisServerListBuilder(SCERedisServerListBuilder sceRedisServerListBuilder) {
		this.sceRedisServerListBuilder = sceRedisServerListBuilder;
	}

	public ShardedRWRedisPoolConfig getConfig() {
		return config;
	}

	public void setConfig(ShardedRWRedisPoolConfig config) {
		this.config = config;
	}

	
}
