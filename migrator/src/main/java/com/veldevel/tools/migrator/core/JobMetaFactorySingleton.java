/*
 * Holds one JobMetaFactory, built once in the static initializer and wired with a DefaultJobStore
 * and the framework's cached thread pool.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.framework.MainFramework;

public class JobMetaFactorySingleton {

  private static final JobMetaFactory instance;

  static {
    instance = newInstance();
  }

  private JobMetaFactorySingleton(){}

  public static JobMetaFactory getInstance(){
    return instance;
  }

  private static JobMetaFactory newInstance(){
    JobMetaFactory jobMetaFactory = new JobMetaFactory();
    jobMetaFactory.setJobStore(new DefaultJobStore());
    // The thread pool is read once, when this class initializes.
    jobMetaFactory.setExecutorService(MainFramework.getCachedThreadPool());
    return jobMetaFactory;
  }

}
