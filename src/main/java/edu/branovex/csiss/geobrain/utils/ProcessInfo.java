/*
 * Carries a process run's outcome: exit value starting at -1, stdout and stderr text starting
 * empty, optional stdin.
 */
package edu.branovex.csiss.geobrain.utils;

import java.io.OutputStream;

public class ProcessInfo {
    public int exitVal = -1; // if failed, the exitVal is -1
    public String stdout;
    public String stderr;

    public OutputStream stdin = null;

    public ProcessInfo(){
        stdout = "";
        stderr = "";
    }
}
