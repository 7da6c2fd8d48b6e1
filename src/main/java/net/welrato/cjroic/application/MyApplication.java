/*
 * Holds process-wide state: the current MainActivity, a NetworkUtils instance and a lazily built
 * SDK manager. On creation it compares the SIM-derived identity stored in preferences with the
 * device's current one. If they differ while a certification number is stored, it runs the logout
 * flow, which posts to the logout endpoint, clears the stored credentials and ends the process.
 * getSdkManager builds the SDK manager once under the application lock and falls back to
 * restoreSdk when initialization throws unexpectedly. The AppCheckHandler it installs turns SDK
 * check results into log lines.
 */
package net.welrato.cjroic.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;

import com.telsarix.enginesdk.OptionElement;
import com.telsarix.enginesdk.SDKManager;
import com.telsarix.enginesdk.SDKVerify;
import com.telsarix.enginesdk.rc.AppCheck;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.io.File;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.fragment.vaccine.activity.VaccineEngine;
import net.welrato.cjroic.service.AppServiceConnector;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.cjroic.util.NetworkUtils;

public class MyApplication extends Application {

  /**
   * Set through setMainActivity. Logout uses it to move the task to the back and finish its
   * affinity, and checkUsimChange returns early on API 23+ while it is null.
   */
  private static MainActivity mainActivity;

  /**
   * Guarded by the application monitor in getSdkManager and restoreSdk. It stays null until
   * initialization succeeds, and a failed restore resets it to null.
   */
  private SDKManager mSDKManager = null;
  /**
   * While true, getSdkManager throws IllegalStateException instead of returning or building the
   * manager.
   */
  public static boolean isOnUnloadEngineSDK = false;

  public static NetworkUtils networkCheck;

  public static final int MSG_ENGINE_UNLOADED_START = 0;
  public static final int MSG_ENGINE_UNLOADED_END = 1;
  public static final int MSG_ENGINE_NOT_LOADED = 2;

  /**
   * Passes an empty message, so on success the process ends at once, with no toast and no delay.
   */
  public static void logout(Context context) {
    logoutWithMessage(context, "");
  }

  /**
   * Does nothing when no certification number is stored. Otherwise it shows the message as a
   * centered toast and posts the stored number with the encoded serial and Android ID. On success
   * it clears the credential and notification keys, clears the service flag and ends the process.
   */
  public static void logoutWithMessage(Context context, String message) {
    if (TextMeasureUtils.isEmpty(PrefsUtils.getString2(context, "CERTIFICATION_PCNO")))
      return;
    if (TextMeasureUtils.isNotEmpty(message)) {
      CustomToast.showLayoutToast(context, Gravity.CENTER, message);
    }

    Logger.logError("url: " + "https://service.example/api/Apps/logout");

    ParamBuilder params = new ParamBuilder();
    params.add("pcno", PrefsUtils.getString2(context, "CERTIFICATION_PCNO"));
    params.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
    params.add("android_id", Decryptor.ParamEncoder.encode(getAndroidId(context)));

    params.logParams();

    new RequestTask("POST", "https://service.example/api/Apps/logout", params.getQuery(), new RequestTask.ResultListener() {
      @Override
      public void onComplete(boolean success, int code, String response) {
        // Every response goes to the parser, successful or not. The cleanup below runs only on
        // success.
        ResponseParser.parseStringResponse(success, context, response, true, "");

        if (success) {
          LoadingDialogUtils.showLoading(context, false);

          PrefsUtils.removeKey(context, "CERTIFICATION_NM");
          PrefsUtils.removeKey(context, "CERTIFICATION_PCNO");
          PrefsUtils.removeKey(context, "CERTIFICATION_ACNO");
          PrefsUtils.removeKey(context, "AUTH_YN");

          // A RemoteException from the service flag is only printed, so the key removal and exit
          // still go on.
          try {
            AppServiceConnector.applyFlag(false);

          } catch (RemoteException e) {
            e.printStackTrace();
          }

          PrefsUtils.removeKey(context, "NOTIFICATION_MENU");
          PrefsUtils.removeKey(context, "SCREEN_ON_CLEAR");
          PrefsUtils.removeKey(context, "SCREEN_ON_CLEAR_MSG");

          // With a message, exit waits 1.5 seconds on a background thread, leaving the toast time
          // to show. Without one, exit happens at once on the callback's thread.
          if (TextMeasureUtils.isNotEmpty(message)) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(1500);
                  mainActivity.moveTaskToBack(true);
                  ActivityCompat.finishAffinity(mainActivity);
                  // Killing the process ends it even if services or other components are still
                  // alive after the activities finish.
                  android.os.Process.killProcess(android.os.Process.myPid());
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }).start();

          } else {
            mainActivity.moveTaskToBack(true);
            ActivityCompat.finishAffinity(mainActivity);
            android.os.Process.killProcess(android.os.Process.myPid());
          }
        }
      }
    }).execute();
  }

  /**
   * Returns true at the first entry that is a non-null, existing regular file. Null entries and
   * directories are skipped, and an empty argument list gives false.
   */
  public static boolean anyFileExists(File... files) {
    boolean exists = false;
    for (File file : files) {
      if (file != null && file.exists() && file.isFile()) {
        exists = true;
        break;
      }
    }
    return exists;
  }

  /**
   * On API 23+ it returns without doing anything unless mainActivity is set and holds
   * READ_PHONE_STATE. With no stored USIM info it only records the current value. With stored info
   * and a certification number, it logs out with a message when the current value differs.
   */
  public static void checkUsimChange(final Context context) {
    if (mainActivity == null) {
      Logger.logError("mActivbity null");
    }
    Logger.logError("AAAA 03");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (null == mainActivity || PackageManager.PERMISSION_GRANTED != mainActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
        //  권한을 확인 할 수 없는 경우 종료
        return;
      }

      Logger.logError("mActivbity \ud558\ud558 \uc131\uacf5");
    }

    String usimInfo = PrefsUtils.getString2(context, "USIM_INFO");

    if (TextMeasureUtils.isNotEmpty(usimInfo)) {
      if (TextMeasureUtils.isNotEmpty(PrefsUtils.getString2(context, "CERTIFICATION_PCNO"))) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.getLine1Number();

        // 저장된 usim정보와 현재의 usim정보가 다를경우(유심이 변경되었을경우) 로그아웃
        if (!usimInfo.equals(getUsimInfo(context))) {
          Logger.logError("USIM CHANGED LOGOUT");
          logoutWithMessage(context, "USIM 변경이 감지되어 " + context.getResources().getString(R.string.app_name) + "이 로그아웃 되며 앱이 종료됩니다.");
        }
      }
    } else {
      saveUsimInfo(context);
    }
  }

  /**
   * Maps each path to a File in the same order, so the result has the same length as paths.
   */
  public static File[] toFiles(String[] paths) {
    File[] files = new File[paths.length];
    for (int i = 0; i < paths.length; i++) {
      files[i] = new File(paths[i]);
    }
    return files;
  }

  /**
   * SDK Manager 초기화
   *
   * @return SDKManager
   * @throws InstantiationException
   */
  private SDKManager initSdkManager() throws InstantiationException {
    // Builds options with this handler, error reporting and a 60-minute memory check interval,
    // then initializes the SDK. Any Throwable from initialize makes this return null instead of an
    // instance.
    AppCheckHandler handler = new AppCheckHandler(this);

    OptionElement.Builder builder = new OptionElement.Builder();
    builder.setHandler(handler);

    builder.setUseErrorReport(true);// 엔진 에러 로깅 사용 여부

    builder.setUseMemCheck(true) // 메모리검사 기능 사용 여부
      .setMemCheckIntervals(60); // 메모리검사 주기(분)

    builder.build();

    try {
      SDKManager.initialize(this, "YOUR_APP_INFO");
    } catch (Throwable e) {
      return null;
    }

    return SDKManager.getInstance();
  }

  /**
   * AppCheck Handler
   *
   */
  private static class AppCheckHandler extends Handler {

    /**
     * Constructor
     *
     * @param context
     *            Context
     */
    AppCheckHandler(Context context) {
      // The context is not kept. The no-argument Handler constructor binds to the calling thread's
      // Looper.
      super();
    }

    @Override
    public void handleMessage(Message msg) {
      // Each message becomes one log line. msg.what picks the check type (hooking, app state or
      // memory), and the AppCheck result picks the wording.
      super.handleMessage(msg);

      String message = null;

      AppCheck appCheck;
      try {
        // If obj is not an AppCheck, the cast fails and the message is logged and dropped.
        appCheck = (AppCheck) msg.obj;
      } catch (ClassCastException e) {
        message = VaccineEngine.class.getSimpleName() + " ::: AppCheck obj is invalid";
        Logger.logError(message);
        return;
      }

      switch (msg.what) {
        case 2001:
          int result = appCheck.getResult();
          // For the hooking and memory checks, 0 means normal, positive values are logged with the
          // number and negatives are logged as errors. For example, result 3 logs "HOOKED : 3".
          if (result == 0) {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "API Hooking check result: NORMAL";

          } else if (result > 0) {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "API Hooking check result: HOOKED : " + result;

          } else {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: API Hooking check result error : " + result;
          }
          break;

        case 2003:
          result = appCheck.getResult();
          if (result == 0) {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "Memory check result: NORMAL";

          } else if (result > 0) {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "Memory check result: ALTERED: " + result;

          } else {
            message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: Memory check result error : " + result;
          }
          break;

        case 2002:
          result = appCheck.getResult();
          // App state uses the fixed codes 0, 1, -1, -2 and -3. Any other value is logged as an
          // error with the raw number.
          switch (result) {
            case 0:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "AppState Check result: NORMAL";
              break;
            case 1:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "AppState Check result: TAMPERD";
              break;
            case -1:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "AppState Check result: NOT AVAILABLE";
              break;
            case -2:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "AppState Check result: GET DATA FAIL";
              break;
            case -3:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: " + "AppState Check result: INVALID DATA";
              break;
            default:
              message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: AppState Check result error : " + result;
              break;
          }
          break;

        default:
          // An unknown message type still produces a log line but does not read the result.
          message = VaccineEngine.class.getSimpleName() + " ::: " + ":AppCheck" + " ::: AppCheck type error";
          break;
      }

      Logger.logError(message);
    }
  }

  public static String getAndroidId(Context context) {
    // The Android ID is read from secure settings and written to the log before it is returned.
    Log.e("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getHashedPhoneNumber(Context context) {
    String phoneNumber = getPhoneNumber(context);
    // Returns the encoded phone number, or an empty string when none is available.
    return TextMeasureUtils.isNotEmpty(phoneNumber) ? Decryptor.ParamEncoder.encode(phoneNumber) : "";
  }

  public static MainActivity getMainActivity() {
    return mainActivity;
  }

  public static String getPhoneNumber(Context context) {
    String phoneNumber = (DeviceUtils.getPhoneNumber(context) == null) ? "" : DeviceUtils.getPhoneNumber(context);
    // Numbers starting with "+" have "+82" replaced by "0", so +821012345678 becomes 01012345678.
    // Other numbers pass through unchanged, and null or empty gives an empty string.
    return (TextMeasureUtils.isNotEmpty(phoneNumber)) ? phoneNumber.startsWith("+") ? phoneNumber.replace("+82", "0") : phoneNumber : "";
  }

  public static String getUsimInfo(Context context) {
    String usim = "";
    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE))
      return usim;
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    usim = telephonyManager.getNetworkOperatorName();
    // A null operator name becomes "NN". Names containing a listed carrier marker are shortened to
    // two letters, and any other name is kept as is.
    if (usim == null) {
      usim = "NN";
    } else {
      if (usim.contains("SKTelecom")) {
        usim = "SK";
      } else if (usim.contains("KT") || usim.contains("olleh")) {
        usim = "KT";
      } else if (usim.contains("LG")) {
        usim = "LG";
      }
    }
    String phoneNumber = telephonyManager.getLine1Number();
    if (TextMeasureUtils.isNotEmpty(phoneNumber)) {
      usim += phoneNumber;
    }

    return usim;
  }

  public static void setMainActivity(MainActivity mainActivity) {
    MyApplication.mainActivity = mainActivity;
  }

  public static void saveUsimInfo(Context context) {
    // checkUsimChange later compares the current value against what is stored here.
    PrefsUtils.putValue(context, "USIM_INFO", getUsimInfo(context));
  }

  /**
   * 엔진 초기화 및 반환
   * <p>
   * notice: 처음 호출시 엔진이 초기화 되며, 이미 초기화가 끝났다면 초기화를 진행하지 않습니다.
   */
  public SDKManager getSdkManager() {

    // Holding the application monitor makes concurrent callers share a single initialization and
    // keeps them from overlapping restoreSdk. restoreSdk can re-enter this monitor because Java
    // monitors are reentrant.
    synchronized (MyApplication.this) {
      if (isOnUnloadEngineSDK) {
        throw new IllegalStateException("TelsarixSDKManager is on unloading");
      }

      // The manager is built only once, and later calls return the cached instance. If
      // initialization produced null, the next call tries again.
      if (mSDKManager == null) {
        Logger.logError("mSDKManager null 이다 ");
        try {
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":getTelsarixSDKManager" + " ::: SDK Initialized.000");

          mSDKManager = initSdkManager();
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":getTelsarixSDKManager" + " ::: SDK Initialized.");

        } catch (SDKVerify.InvalidDataException e) {
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":getTelsarixSDKManager" + " ::: Application must be reinstalled");
        } catch (UnsatisfiedLinkError e) {
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":getTelsarixSDKManager" + " ::: Need to restart or reinstall");
        } catch (Throwable e) {
          // Throwables other than the two handled above trigger a full restore followed by a
          // second initialization attempt.
          e.printStackTrace();

          restoreSdk();
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":getTelsarixSDKManager" + " ::: SDK Restored.");
        }
      }

      return mSDKManager;
    }
  }

  /**
   * 엔진 리세트
   * <p>
   * notice: throw Error 의 경우 사용
   */
  public void restoreSdk() {
    synchronized (MyApplication.this) {
      // A non-negative restore result leads to reinitialization. A negative one only logs and
      // leaves mSDKManager unchanged.
      int result = SDKManager.restoreAll(this);
      if (result >= 0) {
        Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":restoreMSDK" + " ::: SDK Restore succeeded. result: " + result);

        try {
          mSDKManager = initSdkManager();

        } catch (SDKVerify.InvalidDataException e) {
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":restoreMSDK" + " ::: Application must be reinstalled");

        } catch (UnsatisfiedLinkError e) {
          Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":restoreMSDK" + " ::: Need to restart or reinstall");

        } catch (Throwable e) {
          e.printStackTrace();
          // Clearing the cached manager makes the next getSdkManager call try to initialize again.
          mSDKManager = null;
        }

      } else {
        Logger.logError(VaccineEngine.class.getSimpleName() + " ::: " + ":restoreMSDK" + " ::: SDK Restore failed. result: " + result);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    networkCheck = new NetworkUtils(this);
    // On API 23+ this check returns early while no main activity has been set.
    checkUsimChange(this);
  }
}
