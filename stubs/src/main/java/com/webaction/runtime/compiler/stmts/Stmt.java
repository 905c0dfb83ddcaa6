package com.webaction.runtime.compiler.stmts;

/**
 * Stand-in for a statement of the streaming server's language, as handed to the compiler.
 */
public class Stmt {
}
