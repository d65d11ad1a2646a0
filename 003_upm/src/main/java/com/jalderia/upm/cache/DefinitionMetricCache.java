/*
 * Keeps all metric definitions in the "definitionMetricCache" cache and answers lookups by type
 * and name, by metric value, or as a map keyed by metric. Each lookup gets the list through the
 * Spring proxy, so the cached list is reused instead of calling the DAO each time, and then scans
 * it in order. Single-item lookups return the first match, and null when nothing matches (false
 * for isExist).
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionMetricDao;
import com.jalderia.upm.entity.DefinitionMetricEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionMetricCache {
	@Resource
	private DefinitionMetricDao definitionMetricDao;
	
	@Cacheable("definitionMetricCache")
	public List<DefinitionMetricEntity> listDfMetricFromCache(){
		return definitionMetricDao.list(null);
	}
	
	/**
	 * Uses the same match rule as getMetric and getMetricEntity: name and type must both be equal.
	 */
	public Boolean isExist(String type, String name) {
		DefinitionMetricCache definitionMetricCache = (DefinitionMetricCache) AopContext.currentProxy();
		List<DefinitionMetricEntity> definitions = definitionMetricCache.listDfMetricFromCache();
		for(DefinitionMetricEntity definition : definitions) {
			if(definition.getName().equals(name) && definition.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	public String getMetric(String type, String name) {
		DefinitionMetricCache definitionMetricCache = (DefinitionMetricCache)AopContext.currentProxy();
		List<DefinitionMetricEntity> definitions = definitionMetricCache.listDfMetricFromCache();
		for(DefinitionMetricEntity definition : definitions) {
			if(definition.getName().equals(name) && definition.getType().equals(type)) {
				return definition.getMetric();
			}
		}
		return null;
	}
	
	public DefinitionMetricEntity getMetricEntity(String type, String name) {
		DefinitionMetricCache definitionMetricCache = (DefinitionMetricCache)AopContext.currentProxy();
		List<DefinitionMetricEntity> definitions = definitionMetricCache.listDfMetricFromCache();
		for(DefinitionMetricEntity definition : definitions) {
			if(definition.getName().equals(name) && definition.getType().equals(type)) {
				return definition;
			}
		}
		return null;
	}
	
	/**
	 * Matches on the metric value alone and ignores type and name, returning the first row whose
	 * metric equals the argument.
	 */
	public DefinitionMetricEntity getMetricEntityByMetric(String metric) {
		DefinitionMetricCache definitionMetricCache = (DefinitionMetricCache)AopContext.currentProxy();
		List<DefinitionMetricEntity> definitions = definitionMetricCache.listDfMetricFromCache();
		for(DefinitionMetricEntity definition : definitions) {
			if(definition.getMetric().equals(metric)) {
				return definition;
			}
		}
		return null;
	}

	/**
	 * Builds a new HashMap on each call. When two rows share a metric value, the later row in the
	 * list overwrites the earlier: rows A and B that both have metric "m" leave only B under "m".
	 */
	public Map<String, DefinitionMetricEntity> getMetricMap(){
		DefinitionMetricCache definitionMetricCache = (DefinitionMetricCache)AopContext.currentProxy();
		List<DefinitionMetricEntity> definitions = definitionMetricCache.listDfMetricFromCache();
		Map<String, DefinitionMetricEntity> maps = new HashMap<>();
		for(DefinitionMetricEntity definition : definitions) {
			String metric = definition.getMetric();
			maps.put(metric, definition);
		}
		return maps;
	}
}
