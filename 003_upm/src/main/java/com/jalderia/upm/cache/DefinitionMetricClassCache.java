/*
 * Caches all metric class definitions under "definitionMetricClassCache" and exposes them as a map
 * keyed by metric class. getMetricClassMap reads the list through the Spring proxy, so the cached
 * copy is used rather than calling the DAO each time.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionMetricClassDao;
import com.jalderia.upm.entity.DefinitionMetricClassEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionMetricClassCache {
	@Resource
	private DefinitionMetricClassDao definitionMetricClassDao;
	
	@Cacheable("definitionMetricClassCache")
	public List<DefinitionMetricClassEntity> listDfMetricClassFromCache(){
		return definitionMetricClassDao.list(null);
	}
	
	/**
	 * A fresh map is built on each call, so adding or removing keys does not alter the cached
	 * list. When two rows share a metric class, the later one wins.
	 */
	public Map<String, DefinitionMetricClassEntity> getMetricClassMap() {
		DefinitionMetricClassCache definitionMetricClassCache = (DefinitionMetricClassCache) AopContext.currentProxy();
		List<DefinitionMetricClassEntity> definitions = definitionMetricClassCache.listDfMetricClassFromCache();
		Map<String, DefinitionMetricClassEntity> maps = new HashMap<>();
		for(DefinitionMetricClassEntity definition : definitions) {
			String metricClass = definition.getMetricClass();
			maps.put(metricClass, definition);
		}
		return maps;
	}
	
	
	
}
