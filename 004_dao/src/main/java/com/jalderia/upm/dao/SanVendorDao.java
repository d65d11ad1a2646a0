/*
 * Gives SAN vendor records CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SanVendorEntity;

public interface SanVendorDao extends CrudDao<SanVendorEntity> {
}
