/*
 * Generic CRUD contract that most DAOs here extend; T fixes the entity type, and list takes a
 * free-form map of query parameters.
 */
package com.jalderia.upm.dao;

import java.util.List;
import java.util.Map;

public interface CrudDao<T> {
    // 获取数据列表
    List<T> list(Map<String, Object> map);

    // 获取单条数据
    T get(String id);

    // 保存数据
    int save(T t);

    // 修改数据
    int update(T t);

    // 根据ID删除数据
    int remove(String id);
}
