package com.webaction.runtime.compiler.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the streaming server's annotation that names the class holding an aggregate's
 * state (with incAggValue, decAggValue and getAggValue).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AggHandlerDesc {
    Class<?> handler();
}
