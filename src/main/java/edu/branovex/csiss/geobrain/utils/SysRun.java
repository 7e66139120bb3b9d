package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Runs external commands and logs each command and its exit value.
 */
public class SysRun {
	
	private static Logger theLogger = Logger.getLogger(SysRun.class.getName());
	
	/**
	 * The single-string exec splits the command on whitespace without a shell, so quotes, pipes
	 * and redirects are not interpreted. The output streams are never read. Returns the exit
	 * value, with 0 on success.
	 */
	public static int runShellCmd(String command, String[] envp, File dir) throws
			SecurityException,
			NullPointerException,
			IndexOutOfBoundsException,
			IOException,
			InterruptedException {
		
		theLogger.info ( "SHELL COMMAND: " + command );
		Process proc = Runtime.getRuntime().exec(command, envp, dir);
		
		int exitVal = proc.waitFor();
		theLogger.info ( "Exit Value: " + exitVal );
		
		if (exitVal != 0) {
			String msg = "ERROR: Command [" + command + "] failed. Return Value is: " + exitVal;
			theLogger.severe ( msg );
			return exitVal;
		}
		
		return 0;
	}
	
	/**
	 * envp is not passed on, so the child inherits this process's environment. When bOut is false,
	 * null is returned without waiting for the process.
	 */
	public static String runShellCmd(String command, String[] envp, File dir, boolean bOut) throws Exception {
		
		theLogger.info ( "SHELL COMMAND : " + command );
		Process proc = Runtime.getRuntime().exec(command, null, dir);
		
		if (bOut) {
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String procOutput = "";
			String strLine;

			// Stdout is read to its end before waitFor, so the exit value is only checked after
			// all output has arrived.
			while ((strLine = bufReader.readLine()) != null) {
				procOutput += strLine + "\n";
			}

			int exitVal = proc.waitFor();
			
			theLogger.info ( "Exit Value: " + exitVal );
			if (exitVal != 0) {
				String msg = "ERROR: Command [" + command
						+ "] failed.";
				theLogger.severe(msg);
				throw new Exception(msg);
			}
			
			return procOutput;
			
		} else 
			return null;
	}

	/**
	 * Runs "mkdir -p" through the shell, so missing parents are created and an existing directory
	 * is not an error. Returns the exit value.
	 */
	public static int mkdir (String dir, File workDir) throws Exception {
		if(dir==null)
			throw new Exception ("Please specify a directory to be created");
		
		String command="mkdir -p "+dir;
		
		ProcessInfo pi=runSysProcess(command, null, workDir, true);
		return pi.exitVal;
	}
	
	public static ProcessInfo runSysProcess (String command, String[] envp, File dir, boolean bBrief) throws
			SecurityException,
			NullPointerException,
			IndexOutOfBoundsException,
			IOException,
			InterruptedException{
			
	 	theLogger.info ( "Process Command: " + command );
	 	
		String osName = System.getProperty("os.name" );
		boolean bWindows = false;
	 	System.out.println("osName="+osName );
		// The interpreter is chosen from os.name, so the whole string is parsed by that shell.
		String[] commands = { "/bin/sh", "-c", command };  //default to Unix style
		if( osName.equals( "Windows 95" ) )
		{
			commands = new String[]{ "command.com", "/C", command };
			bWindows = true;
		}
		else if( osName.startsWith( "Windows" ) )
		{
			commands = new String[]{ "cmd.exe", "/C", command };
			bWindows = true;
		}
	
		BufferedReader bufReader = null;
		String strLine=null;

		ProcessInfo pi = new ProcessInfo();
		
		Process proc = Runtime.getRuntime().exec ( commands, envp, dir);
	
		//Collect the process output unless brief mode is requested;
		//on Windows the output is always drained.
		if (!bBrief || bWindows) {
			// Closing stdin hands the child end-of-input right away.
			pi.stdin = proc.getOutputStream();
			pi.stdin.close();
			
			bufReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((strLine = bufReader.readLine()) != null) {
				pi.stdout += strLine + "\n";
			}
			bufReader.close();
			
			// Stderr is read only after stdout has reached its end.
			bufReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			while ((strLine = bufReader.readLine()) != null) {
				pi.stderr += strLine + "\n";
			}
			bufReader.close();
		}

		// In brief mode on non-Windows systems, nothing is read before this wait.
		pi.exitVal = proc.waitFor();
	
		theLogger.info ( "Process exitVal:" + pi.exitVal );
		return pi;
	}
}
