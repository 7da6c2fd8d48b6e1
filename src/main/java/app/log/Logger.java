/*
 * Wraps android.util.Log so that all logging can be switched off through setPrintLog, in which
 * case each method returns 0 without logging. A null message is logged as a placeholder string,
 * and getTag builds the tag from a Class or Context hint.
 */
package app.log;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static String _FIXED_TAG = "CLOG";
	private static String _NULL = "@NULL";
	private static boolean PRINT_LOG = true;

	/**
	 * ログ出力
	 * 
	 * @param tagHint
	 *            このオブジェクトのクラス名が出力される
	 * @param msg
	 *            メッセージ
	 */
	public static int debug(Object tagHint, Object msg) {
		// When logging is on, this passes through the value Log.d returns.
		return PRINT_LOG ? Log.d(getTag(tagHint), msg == null ? _NULL : msg
				.toString()) : 0;
	}

	/**
	 * 固定タグでエラーログ出力
	 * 
	 * @param msg
	 *            メッセージ
	 */
	public static int logError(Object msg) {
		return PRINT_LOG ? Log.e(_FIXED_TAG, msg == null ? _NULL : msg
				.toString()) : 0;
	}

	/**
	 * エラーログ出力
	 * 
	 * @param tagHint
	 *            このオブジェクトのクラス名が出力される
	 * @param msg
	 *            メッセージ
	 */
	public static int logErrorWithTag(Object tagHint, Object msg) {
		return PRINT_LOG ? Log.e(getTag(tagHint), msg == null ? _NULL : msg
				.toString()) : 0;
	}

	/**
	 * パッケージ名を除いたクラス名からタグを作成
	 */
	private static String getTag(Object tagHint) {
		// Any hint that is neither a Class nor a Context, null included, falls back to Logger's
		// own class.
		Class<?> _cls = Logger.class;
		if (tagHint instanceof Class<?>) {
			_cls = (Class<?>) tagHint;
		} else if (tagHint instanceof Context) {
			_cls = ((Context) tagHint).getClass();
		}
		// Removing the package prefix keeps the leading dot, so the hint app.log.Logger gives
		// package length 7, substring ".Logger", and the tag "★.Logger".
		final String _package = _cls.getPackage().getName().toString();
		final String _clsName = _cls
				.getName()
				.substring(_package.length(), _cls.getName().length())
				.toString();
		return "★" + _clsName;
	}

	/**
	 * ログ出力設定を行う。
	 */
	public static void setPrintLog(boolean printLog) {
		// The switch is static, so it applies to every caller in the process.
		PRINT_LOG = printLog;
	}

}
