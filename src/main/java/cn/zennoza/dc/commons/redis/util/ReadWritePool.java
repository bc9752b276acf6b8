/*
 * Wraps a GenericKeyedObjectPool whose READ and WRITE keys hold separate sets of resources made by
 * one factory. Callers borrow with borrowReadResource or borrowWriteResource and must hand each
 * resource back through the matching return or invalidate method, because the key picks the
 * sub-pool. When a borrow fails, the pool may call refreshPool and then retry once. refreshPool
 * does nothing here; subclasses override it to rebuild through refreshPool(factory, config).
 * Refreshes triggered by failures are spaced at least minIntervalRefreshTime milliseconds apart.
 */
package cn.zennoza.dc.commons.redis.util;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

public class ReadWritePool<V> {

	public static enum RWKEY {
		WRITE, READ;
	}

	private static Logger logger = LoggerFactory.getLogger(ReadWritePool.class);

	/**
	 * Time of the last refresh triggered by a failed borrow. Zero lets the first failure refresh
	 * at once.
	 */
	private long lastRefreshTime = 0;
	
	/**
	 * Milliseconds that must pass after lastRefreshTime before another failed borrow may trigger a
	 * refresh.
	 */
	private int minIntervalRefreshTime = 30000;

	/**
	 * Marked volatile so a pool swapped in by refreshPool is seen by threads that borrow
	 * afterwards.
	 */
	private volatile GenericKeyedObjectPool<RWKEY, V> keyedObjectPool;

	public ReadWritePool(final KeyedPoolableObjectFactory<RWKEY, V> factory, final GenericKeyedObjectPool.Config config) {
		this.keyedObjectPool = new GenericKeyedObjectPool<RWKEY, V>(factory, config);
	}

	public void refreshPool(final KeyedPoolableObjectFactory<RWKEY, V> factory, final GenericKeyedObjectPool.Config config) {
		// The new pool is published before the old one is closed, so borrows after the swap reach
		// the new pool. A failure to close the old pool is only logged.
		GenericKeyedObjectPool<RWKEY, V> oldPool = this.keyedObjectPool;
		this.keyedObjectPool = new GenericKeyedObjectPool<RWKEY, V>(factory, config);
		try {
			oldPool.close();
		} catch (Exception e) {
			logger.error("Could not close the replaced pool", e);
		}
	}
	
	/**
	 * Hook called after a failed borrow. Without an override, the single retry borrows from the
	 * same pool.
	 */
	public void refreshPool(){}

	public V borrowReadResource() throws JedisConnectionException {
		try {
			return this.keyedObjectPool.borrowObject(RWKEY.READ);
		} catch (Exception e1) {
			logger.error("Could not get a read resource from the pool", e1);
			// If the last refresh happened at time T, a failure at T+20000 just throws, while a
			// failure at T+40000 refreshes and retries once.
			if(System.currentTimeMillis() - this.minIntervalRefreshTime > this.lastRefreshTime){
			     // The timestamp is set before refreshing, so a refresh that throws still holds
			     // off further refreshes for the full interval.
			     this.lastRefreshTime = System.currentTimeMillis();
			     try{
			  	   this.refreshPool();
			  	   return this.keyedObjectPool.borrowObject(RWKEY.READ);
			     }catch(Exception e2){
			  	   logger.error("Could not get a read resource from the pool, after refresh!", e2);
			     }
			}
			// Thrown with the first borrow's exception as the cause, both when no refresh was
			// allowed and when the retry failed.
			throw new JedisConnectionException("Could not get a read resource from the pool", e1);
		}
	}

	public void returnReadResource(final V resource) throws JedisException {
		try {
			// Goes back under the READ key to whichever pool is current when the resource is
			// returned.
			this.keyedObjectPool.returnObject(RWKEY.READ, resource);
		} catch (Exception e) {
			logger.error("Could not return the read resource to the pool", e);
			throw new JedisException("Could not return the read resource to the pool", e);
		}
	}

	public void invalidateReadResource(final V resource) throws JedisException {
		try {
			this.keyedObjectPool.invalidateObject(RWKEY.READ, resource);
		} catch (Exception e) {
			logger.error("Could not invalidate the read resource to the pool", e);
			throw new JedisException("Could not invalidate the read resource to the pool", e);
		}
	}

	/**
	 * Follows the same refresh-and-retry rule as borrowReadResource and shares lastRefreshTime
	 * with it, so a refresh triggered by a read failure also holds back refreshes triggered by
	 * write failures.
	 */
	public V borrowWriteResource() throws JedisConnectionException {
		try {
			return this.keyedObjectPool.borrowObject(RWKEY.WRITE);
		} catch (Exception e1) {
			logger.error("Could not get a write resource from the pool", e1);
			if(System.currentTimeMillis() - this.minIntervalRefreshTime > this.lastRefreshTime){
			     this.lastRefreshTime = System.currentTimeMillis();
			     try{
			  	   this.refreshPool();
			  	   return this.keyedObjectPool.borrowObject(RWKEY.WRITE);
			     }catch(Exception e2){
			  	   logger.error("Could not get a write resource from the pool, after refresh!", e2);
			     }
			}
			throw new JedisConnectionException("Could not get a write resource from the pool", e1);
		}
	}

	public void returnWriteResource(final V resource) throws JedisException {
		try {
			this.keyedObjectPool.returnObject(RWKEY.WRITE, resource);
		} catch (Exception e) {
			logger.error("Could not return the write resource to the pool", e);
			throw new JedisException("Could not return the write resource to the pool", e);
		}
	}

	public void invalidateWriteResource(final V resource) throws JedisException {
		try {
			this.keyedObjectPool.invalidateObject(RWKEY.WRITE, resource);
		} catch (Exception e) {
			logger.error("Could not invalidate the write resource to the pool", e);
			throw new JedisException("Could not invalidate the write resource to the pool", e);
		}
	}

	/**
	 * Closes only the current pool; each pool replaced by refreshPool was already closed at the
	 * swap.
	 */
	public void destroy() throws JedisException {
		try {
			this.keyedObjectPool.close();
		} catch (Exception e) {
			logger.error("Could not destroy the pool", e);
			throw new JedisException("Could not destroy the pool", e);
		}
	}

	/**
	 * Replaces the pool without closing the previous one.
	 */
	public void setKeyedObjectPool(GenericKeyedObjectPool<RWKEY, V> keyedObjectPool) {
		this.keyedObjectPool = keyedObjectPool;
	}
	
	
}
