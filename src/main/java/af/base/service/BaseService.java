/*
 * Base for services: extends Easy and gets the BaseDao bean qualified "main.baseDao" injected as
 * mainDao for subclasses.
 */
package af.base.service;

import af.base.dao.BaseDao;
import af.base.util.Easy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class BaseService extends Easy {

  @Autowired
  @Qualifier("main.baseDao")
  protected BaseDao mainDao;


}
