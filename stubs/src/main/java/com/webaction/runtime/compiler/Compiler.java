package com.webaction.runtime.compiler;

import com.webaction.runtime.compiler.stmts.Stmt;
import com.webaction.uuid.UUID;

/**
 * Stand-in for the streaming server's statement compiler: compiling gives the statement a new
 * UUID, and nothing else is done with it.
 */
public class Compiler {

    /**
     * Called by the server with each statement and the compiler that is to compile it.
     */
    public interface ExecutionCallback {
        void execute(Stmt stmt, Compiler compiler) throws Exception;
    }

    public Object compileStmt(Stmt stmt) throws Exception {
        return new UUID();
    }
}
