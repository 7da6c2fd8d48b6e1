/*
 * Turns an encrypted server reply into a two-element result, where index 0 is "1" or "0" and index
 * 1 is either the reply's Response payload or a message. Both methods decrypt with Decryptor and
 * then branch on the bSuccess flag passed in. On the success branch they read returnCode,
 * returnDesc and Response with JsonUtils. On the failure branch they read only Message. When
 * msgDialog is set, each picks dialog text from the server text, the network state and the
 * airplane-mode setting, then shows it through MessageDialogs.
 */
package net.welrato.cjroic.network;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;

import app.ui.dialog.MessageDialogs;
import app.json.JsonUtils;
import app.log.Logger;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.util.Decryptor;

public class ResponseParser {

	public static final String M_NETWORK_ERROR_AIRPLANE = "\ube44\ud589\uae30 \ubaa8\ub4dc\uc5d0\uc11c\ub294 \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n(\ube44\ud589\uae30 \ubaa8\ub4dc\uc2dc \ud574\uc81c \ud6c4 \uc774\uc6a9\uac00\ub2a5ek\ud569\ub2c8\ub2e4.)\n\n\uc9c0\uc18d\uc801\uc778 \ubb38\uc81c \ubc1c\uc0dd\uc2dc\n\uae30\uc220\ubb38\uc758(1600-0000) (\ud3c9\uc77c: 09~22\uc2dc, \ud1a0\uc694\uc77c: 09~17\uc2dc, \uc77c\uc694\uc77c/\uacf5\ud734\uc77c \ud734\ubb34)\ub97c \ud1b5\ud574 \ubb38\uc758\ud574\uc8fc\uc138\uc694.";
	private static final String M_ERROR_STR = "\uc608\uc0c1\ud558\uc9c0 \ubabb\ud55c \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.\n\n\uc77c\uc2dc\uc801\uc778 \ud604\uc0c1\uc774\uac70\ub098 \ub124\ud2b8\uc6cc\ud06c \ubb38\uc81c\uc77c \uc218 \uc788\uc73c\ub2c8, \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.\n(\ubb34\uc120 \uc778\ud130\ub137 \ucc28\ub2e8\uc2dc \ud574\uc81c \ud6c4 \uc774\uc6a9 \uac00\ub2a5\ud569\ub2c8\ub2e4.)\n\n\uc9c0\uc18d\uc801\uc778 \ubb38\uc81c \ubc1c\uc0dd\uc2dc\n\uae30\uc220\ubb38\uc758(1600-0000) (\ud3c9\uc77c: 09~22\uc2dc, \ud1a0\uc694\uc77c: 09~17\uc2dc, \uc77c\uc694\uc77c/\uacf5\ud734\uc77c \ud734\ubb34)\ub97c \ud1b5\ud574 \ubb38\uc758\ud574\uc8fc\uc138\uc694.";
	public static final String M_NETWORK_ERROR = "\uc778\ud130\ub137 \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.\n\n\uc9c0\uc18d\uc801\uc778 \ubb38\uc81c \ubc1c\uc0dd\uc2dc\n\uae30\uc220\ubb38\uc758(1600-0000) (\ud3c9\uc77c: 09~22\uc2dc, \ud1a0\uc694\uc77c: 09~17\uc2dc, \uc77c\uc694\uc77c/\uacf5\ud734\uc77c \ud734\ubb34)\ub97c \ud1b5\ud574 \ubb38\uc758\ud574\uc8fc\uc138\uc694.";
	/**
	 * Compared by equals against the chosen dialog text, so the suffix is appended on the success
	 * branch only when the server text matches this constant exactly.
	 */
	private static final String M_CONFIRM_VERIFY = "\uc778\uc99d\ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";

	/**
	 * Http 요청에 의해 응답 받은 정보 파싱
	 * @param bSuccess 성공 True, 실패 False
	 * @param context 메시지 팝업에 사용할 context
	 * @param strEncData 응답받은 문자열
	 * @param msgDialog 메시지를 팝업할지 여부
	 * @param msgSuffixArg 추가할 메시지
	 * @return [0] 결과 코드("1" 성공, "0" 실패), [1] 응답 데이터 또는 메시지
	 */
	public static String[] parseStringResponse(boolean bSuccess, Context context, String strEncData, boolean msgDialog, String msgSuffixArg) {
		Logger.logError("bSuccess: "+bSuccess);
		String[] response = new String[2];
		String strData = "";
		String msgSuffix = msgSuffixArg;
		String res = "";
		String msg = "";
		String errorMsg = M_ERROR_STR;
		// Starts as the airplane constant and is replaced only when the airplane-mode setting is
		// not 1, so airplane mode outranks every other message.
		String dialogMsg = M_NETWORK_ERROR_AIRPLANE;
		// A null reply skips decryption and leaves strData empty.
		if (strEncData == null) {
			strData = "";
		} else {
			Log.e("TOTOTOTO", "strEncData "+strEncData);
			Logger.logError("strEncData "+strEncData);
			Logger.logError("strEncData.length() "+strEncData.length());
			strData = Decryptor.decrypt(strEncData);
			Logger.logError("strData "+strData);
		}

		if (bSuccess) {
			res = JsonUtils.getJsonString(strData, "returnCode");
			msg = JsonUtils.getJsonString(strData, "returnDesc");

			if (strEncData != null) {
				// Codes "1" and "2" both become "1". For example, returnCode "2" yields {"1",
				// Response value}, and the early return skips any dialog.
				response[0] = res;
				if (response[0].equals("1")
					|| response[0].equals("2")) {
					response[0] = "1";
					// 데이터 정상 응답
					response[1] = JsonUtils.getJsonString(strData, "Response");
					return response;
				}
			}
			// Any other code, or a null reply despite bSuccess, ends here with "0".
			response[0] = "0";

			String desc = JsonUtils.getJsonString(strData, "returnDesc");
			// An empty returnDesc falls back to M_ERROR_STR, so response[1] is not empty on this
			// branch.
			if (msg.length() <= 0) {
				if (desc.length() > 0) {
					msg = desc;
				} else {
					msg = M_ERROR_STR;
				}
			}

			if (msgDialog) {
				if (TextMeasureUtils.isNotEmpty(msg)) {
					errorMsg = msg;
				}
				// The default of 0 treats a missing setting as airplane mode off.
				int airplaneModeStatus = Settings.System.getInt(context.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				// 비행기 모드에서는 비행기 모드 안내 메시지를 보여준다.
				if (airplaneModeStatus != 1) {
					dialogMsg = errorMsg;
				}
				// 인증번호 오류기일때만 추가한다.
				if (dialogMsg.equals(M_CONFIRM_VERIFY)) {
					msg = dialogMsg + msgSuffix;
				} else {
					msg = dialogMsg;
				}
				MessageDialogs.showMessage(context, msg);
			}
			// When msgDialog is set this holds the shown dialog text; otherwise it holds
			// returnDesc or its fallback.
			response[1] = msg;

		} else {
			// A failed transfer is always "0", whatever the decrypted body says.
			response[0] = "0";

			if (msgDialog) {
				// Message is read only when a dialog is wanted; without one, response[1] stays "".
				msg = JsonUtils.getJsonString(strData, "Message");
				if (TextMeasureUtils.isNotEmpty(msg)) {
					errorMsg = msg;
				}
				// Priority runs from server Message, to M_NETWORK_ERROR when either connectivity
				// check fails, to the airplane constant, each later step overriding the earlier
				// one.
				if (!MyApplication.networkCheck.isNetworkConnected() ||
						!MyApplication.networkCheck.isConnectedToWifiOrMobile()) {
					errorMsg = M_NETWORK_ERROR;
				}

				int airplaneModeStatus = Settings.System.getInt(context.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				if (airplaneModeStatus != 1) {
					dialogMsg = errorMsg;
				}
				msg = dialogMsg;
				// Unlike the success branch, the suffix is always appended here, and a null suffix
				// is appended as the text "null".
				try {
					// msg is assigned before the dialog call, so response[1] keeps the suffixed
					// text even if showing the dialog throws and the exception is discarded.
					msg = msg + msgSuffix;
					MessageDialogs.showMessage(context, msg);
				} catch (Exception e) {

				}
			}
			response[1] = msg;
		}

		return response;
	}
	

	/**
	 * Same flow as parseStringResponse, but it takes raw bytes and shows a dialog with left,
	 * vertically centred text.
	 */
	public static String[] parseBytesResponse(boolean bSuccess, Context context, byte[] bEncData, boolean msgDialog, String msgSuffixArg) {
		String[] response = new String[2];
		String strData = "";
		String msg = "";
		String msgSuffix = msgSuffixArg;
		String res = "";
		String errorMsg = M_ERROR_STR;
		String dialogMsg = M_NETWORK_ERROR_AIRPLANE;

		if (bEncData == null) {
			strData = "";
		} else {
			// Converts with the platform default charset before decrypting.
			String strEncData = new String(bEncData);		
			Logger.logError("strEncData "+strEncData);
			strData = Decryptor.decrypt(strEncData);			
		}
		
		Logger.logError("strData "+strData);

		if (bSuccess) {
			res = JsonUtils.getJsonString(strData, "returnCode");
			msg = JsonUtils.getJsonString(strData, "returnDesc");

			// Checking the byte array for null mirrors the string version, so a null body never
			// reaches the code comparison.
			if (bEncData != null) {
				response[0] = res;
				if (response[0].equals("1")
					|| response[0].equals("2")) {
					response[0] = "1";
					// 데이터 정상 응답
					response[1] = JsonUtils.getJsonString(strData, "Response");
					return response;
				}
			}
			response[0] = "0";

			String desc = JsonUtils.getJsonString(strData, "returnDesc");
			if (msg.length() <= 0) {
				if (desc.length() > 0) {
					msg = desc;
				} else {
					msg = M_ERROR_STR;
				}
			}

			if (msgDialog) {
				if (TextMeasureUtils.isNotEmpty(msg)) {
					errorMsg = msg;
				}
				int airplaneModeStatus = Settings.System.getInt(context.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);

				// 비행기 모드에서는 비행기 모드 안내 메시지를 보여준다.
				if (airplaneModeStatus != 1) {
					dialogMsg = errorMsg;
				}
				// 인증번호 오류기일때만 추가한다.
				if (dialogMsg.equals(M_CONFIRM_VERIFY)) {
					msg = dialogMsg + msgSuffix;
				} else {
					msg = dialogMsg;
				}
				// Left and vertical-centre gravity is the only dialog difference from the string
				// variant.
				MessageDialogs.showGravityMessage(context, msg, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
			response[1] = msg;

		} else {
			response[0] = "0";
			if (msgDialog) {
				msg = JsonUtils.getJsonString(strData, "Message");
				if (TextMeasureUtils.isNotEmpty(msg)) {
					errorMsg = msg;
				}

				// The connectivity override applies here too, before airplane mode gets the final
				// say.
				if (!MyApplication.networkCheck.isNetworkConnected() ||
						!MyApplication.networkCheck.isConnectedToWifiOrMobile()) {
					errorMsg = M_NETWORK_ERROR;
				}

				int airplaneModeStatus = Settings.System.getInt(context.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				if (airplaneModeStatus != 1) {
					dialogMsg = errorMsg;
				}
				msg = dialogMsg;
				try {
					msg = msg + msgSuffix;
					MessageDialogs.showGravityMessage(context, msg, Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} catch (Exception e) {

				}
			}
			// Holds "" when no dialog was requested, otherwise the suffixed dialog text.
			response[1] = msg;
		}

		return response;
	}

}
