package cn.zennoza.dc.commons.redis.example;

import cn.zennoza.dc.commons.redis.ShardedRWRedisPool;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

import redis.clients.jedis.ShardedJedis;

/**
 * Loads example/sce-redis-example.xml into Spring's bean container, sets the key/value pairs given
 * on the command line through a write resource (the master) and reads them back through a read
 * resource (the replica).
 */
public class SCERedisExample {

	public static void main(String[] args) throws Exception {
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions(new FileSystemResource("example/sce-redis-example.xml"));
		ShardedRWRedisPool pool = beanFactory.getBean("redisPool", ShardedRWRedisPool.class);

		ShardedJedis write = pool.borrowWriteResource();
		for (int i = 0; i + 1 < args.length; i += 2) {
			write.set(args[i], args[i + 1]);
		}
		pool.returnWriteResource(write);

		ShardedJedis read = pool.borrowReadResource();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = read.get(args[i]);
			// Replication is asynchronous: give the replica up to 5 s to catch up.
			for (int tries = 0; !args[i + 1].equals(value) && tries < 50; tries++) {
				Thread.sleep(100);
				value = read.get(args[i]);
			}
			System.out.println(args[i] + "=" + value + " (read from " + read.getShardInfo(args[i]) + ")");
		}
		pool.returnReadResource(read);
		pool.destroy();
	}
}
