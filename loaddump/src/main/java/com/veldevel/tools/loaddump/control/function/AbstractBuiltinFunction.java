package com.veldevel.tools.loaddump.control.function;

/**
 * 内置 sql function 超类
 */
public abstract class AbstractBuiltinFunction extends AbstractSqlFunction { }
