/*
 * Tracks SDK commands as empty marker files in a command-history directory, encoding each
 * command's request time, type, ID, process ID and thread ID in a fixed-width 32-digit file name.
 * Creating a command raises static counters and creates its file; deleting it lowers the counters
 * and removes the file. As a result, hasActiveCommands reflects the non-silent commands that this
 * process has created and not yet deleted. Virtual commands are counted but get no file.
 * CommandInfo either builds a name from the current time, process and thread, or parses one back
 * from a file or a bare name.
 */
package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

class SDKCommandManager {
	private static final String	STRING_FORMAT_COMMAND_TYPE = "%01d";
	private static final String STRING_FORMAT_COMMAND = "%04d";
	private static final String STRING_FORMAT_PROCESS_ID = "%06d";
	private static final String STRING_FORMAT_THREAD_ID = "%06d";

	private static final String COMMAND_REQUEST_TIME_FORMAT = "yyMMddHHmmssSSS";
	/**
	 * 15 time digits, then 1 type digit, 4 command digits, 6 process-ID digits and 6 thread-ID
	 * digits, 32 in all; the grouping adds nothing beyond requiring exactly 32 digits.
	 */
	private static final Pattern COMMAND_NAME_PATTERN = Pattern.compile("[0-9]{15}[0-9]{1}[0-9]{4}[0-9]{6}[0-9]{6}");

	/**
	 * Offsets into the name: the type is at 15, the command ID at 16, the process ID at 20, and
	 * the thread ID runs from 26 to the end.
	 */
	private static final int INDEX_OF_COMMAND_TYPE = COMMAND_REQUEST_TIME_FORMAT.length();
	private static final int INDEX_OF_COMMAND_ID = INDEX_OF_COMMAND_TYPE + 1;
	private static final int INDEX_OF_PROCESS_ID = INDEX_OF_COMMAND_ID + 4;
	private static final int INDEX_OF_THREAD_ID = INDEX_OF_PROCESS_ID + 6;

	/**
	 * Shared by all threads and read or changed only in the synchronized count methods; a silent
	 * command is counted in both fields.
	 */
	private static int commandsCount = 0;
	private static int silentCommandCount = 0;

	static final FilenameFilter commandNameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Rebuilt from the directory path so that the directory test applies to the listed
			// entry and not to a path relative to the working directory.
			File file = new File(dir.getAbsolutePath() + File.separator + filename);

			if (file.isDirectory()) {
				return false;
			}

			return COMMAND_NAME_PATTERN.matcher(filename).matches();
		}
	};

	private String commandPath;

	/**
	 * Fails at construction so that every instance method has a non-empty directory in which to
	 * build file names.
	 */
	protected SDKCommandManager(SDKContext context) {
		commandPath = context.getCommandHistoryPath();

		if (SDKUtils.isEmptyString(commandPath)) {
			throw new IllegalArgumentException("Commnad history path cannot be null or emtpy.");
		}
	}

	/**
	 * Empties the lock directory of its current entries, then creates one file named after the
	 * current process ID, for example a file named 1234 for pid 1234; returns false if the
	 * directory cannot be made, the file is not created, or anything throws.
	 */
	static boolean initPidLockDirectory(String lockFilePath) {
		try {
			File lockDirectory = new File(lockFilePath);

			if (false == lockDirectory.exists()) {
				if (false == lockDirectory.mkdirs()) {
					return false;
				}
			}

			File[] lockFiles = lockDirectory.listFiles();
			if (null != lockFiles)
				for (File lockFile : lockFiles) {
					lockFile.delete();
				}

			int pid = android.os.Process.myPid();
			String procFilename = lockFilePath + File.separator + pid;
			File procFile = new File(procFilename);

			return procFile.createNewFile();

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	public static class COMMAND_TYPE
	{
		public static final int DEFAULT = 0;
		public static final int SILENT = 1;
		public static final int VIRTUAL = 2;
	}

	public static CommandInfo createCommand(int command, String commandPath) {
		return createCommandWithType(command, commandPath, COMMAND_TYPE.DEFAULT);
	}

	@SymIndex.STIndex(index = 125)
	public static CommandInfo createCommandWithType(int command, String commandPath, int type) {

		// Counted before the file exists so that hasActiveCommands sees the command at once; the
		// failure path below undoes the count.
		acquireCommandCount(type);

		CommandInfo newCommand = new CommandInfo(command, commandPath, type);

		// Virtual commands stay counted but never touch the file system.
		if (COMMAND_TYPE.VIRTUAL == type)
			return newCommand;

		try {
			File	logFile = new File(newCommand.logFile);

			File	parent = logFile.getParentFile();

			// A plain file sitting where the history directory belongs is deleted so the directory
			// can be created in its place.
			if (parent.isFile())	// is file
			{
				if (false == parent.delete()) {
					throw new IOException(parent + " is not a directory and cannot delete.");
				}
			}

			if (false == parent.exists()) {
				parent.mkdirs();
			}

			if (false == parent.isDirectory()){
				throw new IOException(parent + " cannot be created.");
			}
			logFile.createNewFile();
		} catch (Throwable t) {
			releaseCommandCount(type);
			newCommand = null;

			t.printStackTrace();
		}

		return newCommand;
	}

	private static synchronized void releaseCommandCount(int type) {
		commandsCount--;

		if (type == COMMAND_TYPE.SILENT) {
			silentCommandCount--;
		}
	}

	@SymIndex.STIndex(index = 126)
	public static boolean deleteCommand(CommandInfo command) {
		if (null == command) {
			return false;
		}

		// Released before the file is checked, so the count drops even when this method returns
		// false because the file is already gone.
		releaseCommandCount(command.commandType);

		if (COMMAND_TYPE.VIRTUAL == command.commandType)
			return true;

		File file = new File(command.logFile);

		if (false == file.exists()) {
			return false;
		}

		return file.delete();
	}

	/**
	 * Returns null instead of throwing when the file is missing, is a directory, or has a name
	 * that does not match the pattern.
	 */
	protected static CommandInfo parseCommandInfoFromFile(File file) {
		CommandInfo info = null;
		try {
			info = new CommandInfo(file);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return info;
	}

	protected static CommandInfo parseCommandInfoFromName(String filename) {
		CommandInfo info = null;

		try {
			info = new CommandInfo(filename);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return info;
	}

	/**
	 * Returns the first entry reported by listFiles, which gives no guaranteed order and is not
	 * filtered by commandNameFilter; a missing or empty directory gives null.
	 */
	static String findFirstCommandName(String commandPath) {
		try {
			File commandDir = new File(commandPath);

			if (commandDir.exists() == false) {
				return null;
			}

			File[] commandFiles = commandDir.listFiles();

			if (null == commandFiles) {
				return null;
			}

			if (commandFiles.length > 0) {
				return commandFiles[0].getName();
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	public static synchronized boolean hasActiveCommands() {
		// Silent commands are subtracted, so any command of another type keeps this true.
		return (commandsCount - silentCommandCount) > 0;
	}

	private static synchronized void acquireCommandCount(int type) {
		commandsCount++;

		if (type == COMMAND_TYPE.SILENT) {
			silentCommandCount++;
		}
	}

	public CommandInfo newCommand(int command) {
		return createCommand(command, commandPath);
	}

	public CommandInfo newCommandWithType(int command, int type) {
		return createCommandWithType(command, commandPath, type);
	}

	public boolean removeCommand(CommandInfo command) {
		return deleteCommand(command);
	}

	public static class CommandInfo {
		final String requestDate;
		final int commandID;
		final int processID;
		final int threadID;
		final long requestTime;
		final int commandType;

		private final String logFile;

		/**
		 * Stamps the command with the current time to the millisecond and with the calling process
		 * and thread.
		 */
		CommandInfo(int command, String commandPath, int type) {
			SimpleDateFormat commandFileDateFormat = new SimpleDateFormat(COMMAND_REQUEST_TIME_FORMAT, Locale.US);

			this.commandType = type;
			this.commandID = command;
			this.requestDate = commandFileDateFormat.format(new Date());
			this.threadID = android.os.Process.myTid();
			this.processID = android.os.Process.myPid();

			try {
				// Parses the formatted text back so that requestTime holds exactly the millisecond
				// instant encoded in the name.
				this.requestTime = commandFileDateFormat.parse(this.requestDate).getTime();
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid Command file name format.");
			}

			// For a default command 30 from pid 1234 and tid 1240, the name is the 15-digit time
			// followed by 0, 0030, 001234 and 001240; a value wider than its field makes the name
			// longer, and the pattern then no longer matches it.
			logFile = commandPath + File.separator + this.requestDate
					+ String.format(Locale.US, STRING_FORMAT_COMMAND_TYPE, this.commandType)
					+ String.format(Locale.US, STRING_FORMAT_COMMAND, this.commandID)
					+ String.format(Locale.US, STRING_FORMAT_PROCESS_ID, this.processID)
					+ String.format(Locale.US, STRING_FORMAT_THREAD_ID, this.threadID);
		}

		CommandInfo(File file) throws FileNotFoundException {
			SimpleDateFormat commandFileDateFormat = new SimpleDateFormat(COMMAND_REQUEST_TIME_FORMAT, Locale.getDefault());

			if (false == file.exists()) {
				throw new FileNotFoundException(file.getAbsolutePath() + " does not exist.");
			}

			if (true == file.isDirectory()) {
				throw new IllegalArgumentException("Command file cannot be directory.");
			}

			String filename = file.getName();

			if (false == COMMAND_NAME_PATTERN.matcher(filename).matches()) {
				throw new IllegalArgumentException("Invalid Command file name format.");
			}

			// These fixed offsets are valid only because the pattern check above guarantees
			// exactly 32 digits.
			this.requestDate = filename.substring(0, INDEX_OF_COMMAND_TYPE);
			this.commandType = Integer.parseInt(filename.substring(INDEX_OF_COMMAND_TYPE, INDEX_OF_COMMAND_ID));
			this.commandID = Integer.parseInt(filename.substring(INDEX_OF_COMMAND_ID, INDEX_OF_PROCESS_ID));
			this.processID = Integer.parseInt(filename.substring(INDEX_OF_PROCESS_ID, INDEX_OF_THREAD_ID));
			this.threadID = Integer.parseInt(filename.substring(INDEX_OF_THREAD_ID));
			try {
				this.requestTime = commandFileDateFormat.parse(this.requestDate).getTime();
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid Command file time format.");
			}

			// Keeps the full path, so deleteCommand can remove this file.
			logFile = file.getAbsolutePath();
		}

		CommandInfo(String filename) {
			SimpleDateFormat commandFileDateFormat = new SimpleDateFormat(COMMAND_REQUEST_TIME_FORMAT, Locale.getDefault());

			if (false == COMMAND_NAME_PATTERN.matcher(filename).matches()) {
				throw new IllegalArgumentException("Invalid Command file name format.");
			}

			this.requestDate = filename.substring(0, INDEX_OF_COMMAND_TYPE);
			this.commandType = Integer.parseInt(filename.substring(INDEX_OF_COMMAND_TYPE, INDEX_OF_COMMAND_ID));
			this.commandID = Integer.parseInt(filename.substring(INDEX_OF_COMMAND_ID, INDEX_OF_PROCESS_ID));
			this.processID = Integer.parseInt(filename.substring(INDEX_OF_PROCESS_ID, INDEX_OF_THREAD_ID));
			this.threadID = Integer.parseInt(filename.substring(INDEX_OF_THREAD_ID));
			try {
				this.requestTime = commandFileDateFormat.parse(this.requestDate).getTime();
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid Command file time format.");
			}

			// Built from a bare name, so there is no file path to remove.
			logFile = null;
		}
	}
}
