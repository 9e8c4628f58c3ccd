/*
 * Empty entry point; main does nothing with its arguments.
 */
package com.veldevel.springframework.data.jpa.plugin;

/**
 * 适配 Spring-data-jpa
 */
public class Demo {

    public static void main(String[] args) {}
}
