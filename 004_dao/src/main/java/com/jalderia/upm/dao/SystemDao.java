/*
 * Returns the current date and time as a java.util.Date, without extending CrudDao.
 */
package com.jalderia.upm.dao;

import java.util.Date;

public interface SystemDao {
    // 获取系统时间
    Date getCurrentDateTime();
}
