/*
 * Holds every definition row in the "definitionCache" cache and translates between a dictionary
 * code and a definition code within a dictionary type by scanning that list. Both lookups fetch
 * the list through the Spring proxy, so the cached copy is used, and return the first match or
 * null.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DefinitionDao;
import com.jalderia.upm.entity.DefinitionEntity;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DefinitionCache {
	
	@Resource
	protected DefinitionDao definitionDao;
	
	
	/**
	 * Loads all rows through the DAO with a null filter; later calls made through the proxy return
	 * the cached list.
	 */
	@Cacheable("definitionCache")
	public List<DefinitionEntity> listFromCache(){
		return definitionDao.list(null);
	}
	
	public String getDefinitionCodeFromCache(String dictTypeCode, String dictCode) {
		DefinitionCache definitionCache = (DefinitionCache) AopContext.currentProxy();
		List<DefinitionEntity> definitions = definitionCache.listFromCache();
		for(DefinitionEntity definition:definitions) {
			if(definition.getDictTypeCode().equals(dictTypeCode) && definition.getDictCode().equals(dictCode)) {
				return definition.getCode();
			}
		}
		return null;
	}
	
	/**
	 * Reverse of getDefinitionCodeFromCache: given a type and a definition code, returns the
	 * matching dictionary code.
	 */
	public String getDictCodeFromCache(String dictTypeCode, String definitionCode) {
		DefinitionCache definitionCache = (DefinitionCache) AopContext.currentProxy();
		List<DefinitionEntity> definitions = definitionCache.listFromCache();
		for(DefinitionEntity definition:definitions) {
			if(definition.getDictTypeCode().equals(dictTypeCode) && definition.getCode().equals(definitionCode)) {
				return definition.getDictCode();
			}
		}
		return null;
	}
}
