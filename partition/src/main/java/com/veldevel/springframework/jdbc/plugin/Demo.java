/*
 * Empty entry point; main does nothing with its arguments.
 */
package com.veldevel.springframework.jdbc.plugin;

/**
 * 适配 Spring-Jdbc
 */
public class Demo {

  public static void main(String[] args) {}
}
