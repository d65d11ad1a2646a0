/*
 * Caches all dictionary types, each carrying its dictionary entries, under "dictTypeCache" and
 * resolves an entry by type code and entry code. Writes to entries go through saveDict, updateDict
 * and removeDict. Each of these clears the whole cache after the DAO call returns, so the next
 * lookup reloads the types with their current entries. Lookups reach the cached list through the
 * Spring proxy.
 */
package com.jalderia.upm.cache;

import com.jalderia.upm.dao.DictDao;
import com.jalderia.upm.dao.DictTypeDao;
import com.jalderia.upm.entity.DictEntity;
import com.jalderia.upm.entity.DictTypeEntity;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.aop.framework.AopContext;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DictTypeCache {
	
	@Resource
	private DictTypeDao dictTypeDao;
	
	@Resource
	private DictDao dictDao;
	
	@Cacheable("dictTypeCache")
	public List<DictTypeEntity> listDictTypeFromCache() {
		return dictTypeDao.list(null);
	}
	
	/**
	 * allEntries is used because the cache holds a single list. Eviction runs after the call, so a
	 * save that throws leaves the old list in place.
	 */
	@CacheEvict(value="dictTypeCache", allEntries=true)
	public void saveDict(DictEntity dict) {
		dictDao.save(dict);
	}
	
	@CacheEvict(value="dictTypeCache", allEntries=true)
	public void updateDict(DictEntity dict) {
		dictDao.update(dict);
	}
	
	@CacheEvict(value="dictTypeCache", allEntries=true)
	public void removeDict(DictEntity dict) {
		dictDao.removeDict(dict);;
	}
	

	
	/**
	 * Null arguments return null before the cache is touched. The search stops at the first type
	 * whose code matches: if that type has no entry with the given code, the result is null even
	 * if a later type has the same code.
	 */
	public DictEntity getDictFromCache(String codeType, String code) {
		if(codeType == null || code == null) {
			return null;
		}
		DictTypeCache dictTypeCache = (DictTypeCache) AopContext.currentProxy();
		List<DictTypeEntity> dictTypes = dictTypeCache.listDictTypeFromCache();	
		for(DictTypeEntity dictType:dictTypes) {
			if(dictType.getCode().equals(codeType)) {
				List<DictEntity> dicts = dictType.getDicts();
				for(DictEntity dict:dicts) {
					if(dict.getCode().equals(code)) {
						return dict;
					}
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns the entry's name as display text, or null when no entry is found.
	 */
	public String getTextFromCache(String codeType, String code) {
		DictEntity dict = getDictFromCache(codeType, code);
		if(dict != null) {
			return dict.getName();
		}
		return null;
	}
}
