package edu.branovex.csiss.geobrain.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Runs external commands and logs each command and its exit value.
 */
public class SysRun {
	
	private static Logger theLogger = Logger.getLogger(SysRun.class.getName());
	
	/**
	 * The single-string exec splits the command on whitespace without a shell, so quotes, pipes
	 * and redirects are not interpreted. The output streams are read and dropped, so that a child
	 * that writes much does not block. Returns the exit value, with 0 on success.
	 */
	public static int runShellCmd(String command, String[] envp, File dir) throws
			SecurityException,
			NullPointerException,
			IndexOutOfBoundsException,
			IOException,
			InterruptedException {
		
		theLogger.info ( "SHELL COMMAND: " + command );
		Process proc = Runtime.getRuntime().exec(command, envp, dir);
		drain(proc.getErrorStream(), null);
		drain(proc.getInputStream(), null).join();
		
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
			drain(proc.getErrorStream(), null);
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String procOutput = "";
			String strLine;

			// Stdout is read to its end before waitFor, so the exit value is only checked after
			// all output has arrived; stderr is read and dropped meanwhile.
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
	 * Runs "mkdir -p" on the directory as one argument, so missing parents are created and an
	 * existing directory is not an error. Returns the exit value.
	 */
	public static int mkdir (String dir, File workDir) throws Exception {
		if(dir==null)
			throw new Exception ("Please specify a directory to be created");
		
		String[] command={ "mkdir", "-p", dir };
		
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
		//on Windows the output is always drained.
		return runSysProcess(commands, envp, dir, bBrief && !bWindows);
	}

	/**
	 * Runs the command as an argument list, with no shell between, so that no part of it is
	 * parsed again.
	 */
	public static ProcessInfo runSysProcess (String[] commands, String[] envp, File dir, boolean bBrief) throws
			IOException,
			InterruptedException{

		theLogger.info ( "Process Command: " + String.join(" ", commands) );
		BufferedReader bufReader = null;
		String strLine=null;

		ProcessInfo pi = new ProcessInfo();
		
		Process proc = Runtime.getRuntime().exec ( commands, envp, dir);
	
		//Collect the process output unless brief mode is requested.
		if (!bBrief) {
			// Closing stdin hands the child end-of-input right away.
			pi.stdin = proc.getOutputStream();
			pi.stdin.close();
			
			// Stderr is read on a thread of its own meanwhile, so that neither pipe fills.
			StringBuilder stderr = new StringBuilder();
			Thread errReader = drain(proc.getErrorStream(), stderr);
			bufReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((strLine = bufReader.readLine()) != null) {
				pi.stdout += strLine + "\n";
			}
			bufReader.close();
			errReader.join();
			pi.stderr += stderr;
		} else {
			// In brief mode the output is read and dropped, so that a child that writes much does not block.
			drain(proc.getInputStream(), null);
			drain(proc.getErrorStream(), null);
		}

		pi.exitVal = proc.waitFor();
	
		theLogger.info ( "Process exitVal:" + pi.exitVal );
		return pi;
	}

	/** Reads a stream to its end on a thread of its own, its lines into the builder where one is given. */
	private static Thread drain(final InputStream in, final StringBuilder into) {
		Thread reader = new Thread(() -> {
			try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(in))) {
				String strLine;
				while ((strLine = bufReader.readLine()) != null)
					if (into != null) into.append(strLine).append("\n");
			} catch (IOException e) {
				theLogger.warning(e.getMessage());
			}
		});
		reader.start();
		return reader;
	}
}
