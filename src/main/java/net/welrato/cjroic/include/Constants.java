/*
 * Holds app-wide constants: storage path pieces, server and service names, flag strings, store and
 * push codes, sizes and limits, and resource ids. Most are final. The remote-consultation sizes,
 * retry count, compression quality, file request code and DEV_TEST_NUM are plain static fields, so
 * any code can change them at run time.
 */
package net.welrato.cjroic.include;

import net.welrato.cjroic.R;

public class Constants {

   public static final String PROJECT_NAME = "CJRoic";
   /**
    * Evaluates to "/CJRoic/".
    */
   public static final String PATH_PROJECT = "/"+ PROJECT_NAME+"/";
   public static final String PATH_CACHE = "Cache/";
   public static final String PATH_PROFILE = "Profile/";

   public static final String DEV_TEST_IP="203.0.113.10"; //원격진단 테스트용
   public static String DEV_TEST_NUM="uKpsmyWPvDg4nNplCdQKtw~~";

   public static final String NULL = "null";
   public static final String HASHMAP = "hashmap";
   /**
    * Boolean values are kept as the strings "0" and "1".
    */
   public static final String FALSE = "0";
   public static final String TRUE = "1";

   /**
    * Store codes are strings from "1" to "3".
    */
   public static final String APP_STORE = "1";
   public static final String PLAY_STORE = "2";
   public static final String ONE_STORE = "3";
   public static final String DEVICE_TYPE = "2";

   public static final String REGIST = "regist";
   public static final String PCN = "PCN";
   public static final String SET_MAIN = "set_main";
   public static final String ACN = "ACN";
   public static final String NEW = "new";
   public static final String UPDATE = "update";
   public static final String SMS_CERTI_NUMBER = "00000000";
   public static final String YES = "Y";
   public static final String NO = "N";
   public static final  String PAUSE               = "pause";
   public static final  String REUSE               = "reuse";
   public static final String SORT                  = "sort";
   public static final String START_PAGE_TAG        = "START_PAGE_TAG";
   /**
    * At most 20 list items.
    */
   public static final int    LIST_ITEM_LIMIT       = 20;
   public static final String START_URL             = "https://naver.com";
   /**
    * Ends with query=, so the search text is appended straight after it.
    */
   public static final String SEARCH_ENGINE         = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=";

   public static final String LICENSE_NUMBER = "YOUR_LICENSE_NUMBER";
   public static final String ONESTORE_PRODUCT_ID = "";
   public static final String TEST_ONESTORE_PRODUCT_ID= "YOUR_ONESTORE_PRODUCT_ID";
   public static final String LICENSE_NUMBER_TEST = "";
   public static final String VIROBOT_PACKAGENAME = "";

   public static final int MAX_BUCKET_NAME = 25;
   /**
    * BaseFragment.inflateLayout applies this size along with the content font.
    */
   public static final int DEFAULT_FONT_SIZE = 14;
   public static final int IMG_LOADING = R.drawable.img_loading;
   public static final int IMG_LOAD_FAILED = R.drawable.icon_noimage;
   public static final int MAIN_SERVICE_ID = 300;
   public static final int APP_TRAY_SERVICE_ID = 301;
   public static final int DEFAULT_MEMORY_BLOCK_SPEED = 10;
   public static final int DEFAULT_MEMORY_BLOCK_WIDHT_COUNT = 10;
   /**
    * 255 is the largest 8-bit alpha value.
    */
   public static final int MAX_ALPAH = 255;

   public static final String MAIN_SERVER_ADDRESS =  "https://server.example/";
   public static final String MAIN_SERVICE_NAME = "net.welrato.cjroic.service.AppService";
   public static final String APP_TRAY_SERVICE_NAME = "net.welrato.cjroic.service.AppTrayService";
   public static final String PACKAGE_NAME = "net.welrato.cjroic";
   public static final String SERVICE_NAME = "cjroic";
   public static final String FILE_URI = "file://";
   public static final boolean BLOCK_SCREENSHOT = false;

   public static final float BATTERY_APP_ADD_TIME = 0.006f;                                 //어플 하나 제거 시 타임 증가 값
   public static final short VALIDATION_START = 0xFC;                                         //헤더영역 코드 시작
   public static final short VALIDATION_END = 0xCD;                                              //헤더영역 코드 끝

   public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
   public static final String PUSH_ON = "C";
   public static final String PUSH_OFF = "D";
   public static final String[] PUSH_CAT = new String[]{"N00","N01","N02","V00","S00","S01","S02"};

   public static final String READ = "READ";
   public static final String WRITE = "WRITE";
   /**
    * Package name prefixes, ending with this app's own package name.
    */
   public static final String[] OPTIMIZATION_EXCEPTION = new String[]{"com.android","com.sec","com.skt","com.samsung","com.lge","com.google", PACKAGE_NAME};

   public static final int  INT_SIZE = 4;     // bytes in an int
   /**
    * Two bytes for a short and eight for a long, matching Java's primitive widths.
    */
   public static final int  SHORT_SIZE = 2;
   public static final int  LONG_SIZE = 8;


   /**
    * Start at zero and are not final.
    */
   public static int REMOTE_CONSULTATION_IMAGE_WIDTH = 0;
   public static int REMOTE_CONSULTATION_IMAGE_HEIGHT = 0;

   public static int REMOTE_CONSULTATION_BASE_MAX_WIDTH = 514;
   public static int REMOTE_CONSULTATION_BASE_MAX_HEIGHT = 700;

   /**
    * Evaluates to 10240.
    */
   public static int REMOTE_CONSULTATION_NETWORK_SIZE = 10 * 1024;
   public static int REMOTE_CONSULTATION_RETRY = 15;
   public static int COMPRESS_QUALITY = 60;
   public static int FILE_REQUEST_CODE = 32423;

    //북마크 서비스 코드
   public static final int BOOK_MARK_REQUEST_CODE = 33124;



}
