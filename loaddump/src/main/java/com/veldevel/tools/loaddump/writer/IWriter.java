package com.veldevel.tools.loaddump.writer;

import com.veldevel.tools.loaddump.base.LifeCycle;

/**
 * 接口 <code>IWriter</code>
 */
public interface IWriter extends LifeCycle {}
