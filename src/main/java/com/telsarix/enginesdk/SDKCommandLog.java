/*
 * Writes one comma-separated line per command stage to the Android log under the tag MSDK, built
 * from a module ID, a callback flag, a command code, a status, a result and a line number. A
 * caller creates one instance per command, calls printStart, and then calls either printDone with
 * the return value or printThrowable with the caught error. Each print sets the fields it owns and
 * logs toString.
 */
package com.telsarix.enginesdk;

import android.util.Log;

public class SDKCommandLog {

	private final static String 	TAG = "MSDK";
	private final static String 	SEPARATOR = ",";

	private final static int		NOT_AVAILABLE = 0;

	public final static int			MODULE_ID_MGR = 0;
	public final static int			MODULE_ID_AV = 1;
	public final static int			MODULE_ID_RC = 2;
	public final static int			MODULE_ID_UP = 3;
	public final static int			MODULE_ID_MAX = 4;

	final static int				CALLBACK = 1;
	final static int				NON_CALLBACK = 0;

	final static int				STATUS_START = 0;
	final static int				STATUS_DONE = 1;
	final static int				STATUS_THROW = 2;

	private int module;				// 로그를 남기는 모듈의 ID : MODULE_ID_MGR, MODULE_ID_AV, MODULE_ID_RC, MODULE_ID_UP
	private int command;			// 수행된 SDK의 명령값
	private int status = STATUS_START;		// 명령의 진행 상태 및 완료 상태 : STATUS_START, STATUS_DONE, STATUS_THROW
	private int callback;			// Callback 사용 유무 : CALLBACK, NON_CALLBACK
	private int result = NOT_AVAILABLE;			// 명령의 리턴값 or Throwable Code (int형으로 매핑하여 사용)
	private int lineNumber = NOT_AVAILABLE;		// Throwable이 발생한 위치의 라인번호

	/**
	 * Accepts module IDs 0 to 3 only; MODULE_ID_MAX is an upper bound, not a module.
	 */
	public SDKCommandLog(int module, boolean isCallback, int command) {
		if((MODULE_ID_MAX <= module) || (module < MODULE_ID_MGR)){
			// 모듈 ID는 MGR, AV, RC, UP 중 하나여야 함.
			throw new IllegalArgumentException("Invalid Module ID for SDKCommandLogger.");
		}

		this.module = module;
		this.command = command;
		this.callback = isCallback ? CALLBACK : NON_CALLBACK;
	}

	private void setLineNumber(Throwable t) {
		// Reset first so that a null throwable or a null stack trace logs 0.
		lineNumber = NOT_AVAILABLE;
		if(t != null){
			StackTraceElement[] StackTrace = t.getStackTrace();
			if(StackTrace != null){
				// Takes the innermost frame, where the throwable was created, not the place where
				// printThrowable is called.
				lineNumber = StackTrace[0].getLineNumber();
			}
		}
	}

	private void setThrowableCode(Throwable t) {
		// Matches the exact class name, so a subclass does not get its parent's code; any type not
		// in the list logs result 0, and only the status field tells that apart from printDone(0).
		String name = t.getClass().getName();
		if( name.equals("java.lang.IllegalStateException") ) result = 1;
		else if ( name.equals("java.lang.IllegalArgumentException") ) result = 2;
		else if ( name.equals("java.security.InvalidParameterException") ) result = 3;
		else if ( name.equals("java.util.InvalidPropertiesFormatException") ) result = 4;
		else if ( name.equals("java.lang.UnsupportedOperationException") ) result = 5;
		else if ( name.equals("java.lang.NullPointerException") ) result = 6;
		else if ( name.equals("java.lang.Exception") ) result = 7;
		else if ( name.equals("java.io.IOException") ) result = 8;
		else if ( name.equals("java.io.FileNotFoundException") ) result = 9;
		else if ( name.equals("org.json.JSONException") ) result = 10;
		else if ( name.equals("java.util.NoSuchElementException") ) result = 11;
		else if ( name.equals("java.security.SignatureException") ) result = 12;
		else if ( name.equals("java.security.NoSuchAlgorithmException") ) result = 13;
		else if ( name.equals("java.io.UnsupportedEncodingException") ) result = 14;
		else if ( name.equals("java.lang.InstantiationException") ) result = 15;
		else if ( name.equals("java.lang.ExceptionInInitializerError") ) result = 16;
		else if ( name.equals("android.os.RemoteException") ) result = 17;
		else if ( name.equals("java.lang.RuntimeException") ) result = 18;
		else if ( name.equals("java.lang.SecurityException") ) result = 19;
		else if ( name.equals(ExceptionCodes.ExceptionNames.INTEGRITY_EXCEPTION_NAME) ) result = 100;
		else if ( name.equals(ExceptionCodes.ExceptionNames.INVALID_DATA_EXCEPTION_NAME) ) result = 101;
		else if ( name.equals(ExceptionCodes.ExceptionNames.PATCH_REQUIRED_EXCEPTION_NAME) ) result = 102;
		else{
			result = NOT_AVAILABLE;
		}
	}

	public void printDone(int result) {
    	this.status = STATUS_DONE;
    	this.result = result;
    	this.lineNumber = NOT_AVAILABLE;

    	Log.i(TAG, toString());
    }

    public void printStart() {
    	this.status = STATUS_START;
    	this.result = NOT_AVAILABLE;
    	this.lineNumber = NOT_AVAILABLE;

    	Log.i(TAG, toString());
    }

    public void printThrowable(Throwable t) {
    	if(t == null){
    		return;
    	}
    	this.status = STATUS_THROW;
    	// Overwrites result with the exception code, so a value set by an earlier printDone is
    	// lost.
    	setThrowableCode(t);
    	setLineNumber(t);

    	Log.i(TAG, toString());
    }

    @Override
    public String toString(){
    	return (String.valueOf(this.module) + SEPARATOR
				+ this.callback + SEPARATOR
				+ this.command + SEPARATOR
				+ this.status + SEPARATOR
				+ this.result + SEPARATOR
				+ this.lineNumber);
    }
}
