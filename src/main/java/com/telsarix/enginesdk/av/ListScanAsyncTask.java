package com.telsarix.enginesdk.av;

import android.os.AsyncTask;

import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKCommandLog;

import java.util.concurrent.CountDownLatch;

/**
 * List 검사를 실행하는 Task 클래스 이다.
 */
public final class ListScanAsyncTask extends AsyncTask<Void, Integer, Void> implements PrePendingTask {
    /**
     * Volatile so the unlocked null check in initialize sees an instance published by another
     * thread. It is reset to null in onPostExecute so the next scan can be created.
     */
    private static volatile ListScanAsyncTask INSTANCE = null;

    /**
     * Created with count 1 together with INSTANCE. It is counted down and cleared in
     * onPostExecute, so getLock returns null once the task has finished.
     */
    private static CountDownLatch lock;
    private EngineManagerWrapper wrapper;
    private final ListScanCallback callback;             // 이벤트 콜백; SDK 내부에서는 Main Thread에서 호출
    private final ListScanElement element;               // SDK 명령어 Element
    private ListScanResult scanResult;

    private final ListScanTaskObserver taskObserver;
    private int resultCode;

    // 스캔 진행률을 표시 하기 위한 자식 쓰레드
    private ScanProgressThread scanUIThread;

    // progress update 주기 조정을 위한 상수
    private final int SLEEP_MILLISECONDS = 300;

    // native scan 함수 실행 중 유무
    private volatile boolean isNativeScanning;

    /**
     * Scan thread 진행률을 콜백 하기 위해 publishProgress() 메소드를 사용하는 Thread 클래스.
     * 네이티브에서 제공하는 getScanStatus() 메소드 수행을 주기적으로 호출하여 Progress를 체크한다.
     */
    private class ScanProgressThread extends Thread {
        int lastProgress = 0;

        /**
         * progress callback 기능 수행
         * @param progress 검사 진행률
         * @param cnt      검사 완료 파일 개수
         * @param totalCnt 총 파일 개수
         */
        private void publishProgress2(int progress, int cnt, int totalCnt) {
            // Publishes every step from the last reported value up to progress, so the callback
            // never skips a percentage or goes backwards. For example, last 3 and progress 7
            // publishes 3, 4, 5, 6, 7 and leaves lastProgress at 8.
            while (lastProgress <= progress) {
                publishProgress(lastProgress++, cnt, totalCnt);
            }
        }

        private void pauseBriefly() {
            try {
                Thread.sleep(SLEEP_MILLISECONDS);

            } catch (InterruptedException e) {
                // nothing to do here...
            }
        }

        @Override
        public void run() {
            ListScanResult tmpResult = new ListScanResult();
            // The loop runs until doInBackground clears isNativeScanning after scanList returns.
            // It polls every SLEEP_MILLISECONDS, which is 300 ms.
            while (!isScanStopped()) {
                wrapper.getScanStatus(tmpResult);

                int totalCnt = tmpResult.getTotalCount();
                // A total of 0 is skipped to avoid dividing by zero before the engine knows the
                // file count.
                if (0 != totalCnt) {
                    int cnt = tmpResult.getCompletedCount();
                    // Only counts below the total are reported here, so progress stays under 100
                    // until the scan ends. For example, 37 of 120 gives 30. 100 * cnt fits in an
                    // int only while cnt is at most 21,474,836.
                    if (totalCnt > cnt) {
                        int progress = 100 * cnt / totalCnt;
                        publishProgress2(progress, cnt, totalCnt);
                    }
                }

                pauseBriefly();
            }

            // 만약 검사가 정상 종료 되었다면 Progress가 100에 도달 했을 수 있어도, progress update를 해준다.
            if (resultCode == 0) {
                // 100 is sent only after a result code of 0. Cancelled or failed scans end at the
                // last polled value.
                publishProgress2(100, scanResult.getCompletedCount(), scanResult.getTotalCount());
            }
        }
    }

    private ListScanAsyncTask(ListScanElement element, ListScanCallback callback, ListScanTaskObserver taskObserver) {
        this.element = element;
        this.callback = callback;
        this.wrapper = new EngineManagerWrapper(this);
        // The progress thread is created here but started only in doInBackground.
        this.scanUIThread = new ScanProgressThread();
        this.taskObserver = taskObserver;
    }

    /**
     * 실행 중이던 검사 태스크를 반환
     *
     * @return 진행 중인 검사가 없을경우 Null, 진행 중일 경우 객체 레퍼런스 반환
     */
    public static ListScanAsyncTask getInstance() {
        return INSTANCE;
    }

    /**
     * 검사 Task 생성
     *
     * @param element          검사 수행을 위한 명령어 객체
     * @param callback         검사 결과를 콜백 받을 객체
     * @param taskObserver     태스크 생성 장소 1곳만 사용될 수 있도록 제어
     * @return 생성 여부
     */
    public static boolean initialize(ListScanElement element, ListScanCallback callback, ListScanTaskObserver taskObserver) {
        // Double-checked creation allows only one task at a time. When one already exists this
        // returns false without checking the arguments.
        if (null == ListScanAsyncTask.INSTANCE) {
            synchronized (ListScanAsyncTask.class) {
                if (null == ListScanAsyncTask.INSTANCE) {
                    if (null == element) {
                        throw new IllegalArgumentException("ListScanElement cannot be null.");
                    }

                    if (null == callback) {
                        throw new IllegalArgumentException("ListScanCallback cannot be null.");
                    }

                    if (null == taskObserver) {
                        throw new IllegalArgumentException("TaskObserver cannot be null.");
                    }

                    INSTANCE = new ListScanAsyncTask(element, callback, taskObserver);
                    lock = new CountDownLatch(1);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 검사 종료 확인
     *
     * @return 검사 종료 여부
     */
    private boolean isScanStopped() {
        return !isNativeScanning;
    }

    @Override
    protected Void doInBackground(Void... params) {
        taskObserver.prepare();

        scanResult = new ListScanResult();

        // The flag must be set before the thread starts, or its loop would see the scan as stopped
        // and exit at once.
        isNativeScanning = true;
        scanUIThread.start();

        publishProgress(0, 0, 0);
        if (element.fileCollector != null) {
            // The collector needs the wrapper before scanList runs.
            element.fileCollector.setEngineManagerWrapper(wrapper);
        }

        resultCode = wrapper.scanList(element, scanResult);

        // write scan result to scan log
        ScanResultLogger.getInstance().writeListScanResult(resultCode, scanResult);

        if ( element.isMdtiScanOn() ) {
            // write MDTI scan result to log
            ScanResultLogger.getInstance().writeMdtiScanResult(resultCode, scanResult);
        }

        // The flag is cleared only after logging. The join then makes sure every progress update
        // is queued before onPostExecute reports the result.
        isNativeScanning = false;

        try {
            scanUIThread.join();
        } catch (InterruptedException e) {
        }

        return null;
    }

    @Override
    public CountDownLatch getLock() {
        return lock;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        SDKCommandLog sdkCommandLog = new SDKCommandLog(1, true, 9);
        sdkCommandLog.printStart();

        taskObserver.done(resultCode);

        int doneCode;

        if (null == callback) {
            doneCode = -101; // SDK Error
        } else {
            doneCode = resultCode;

            // -100 means cancelled and still delivers the partial result. Other negative codes
            // deliver only the code, and zero or above means completed.
            if (resultCode == -100) {
                callback.onCancel(resultCode, element, scanResult);
            } else if (resultCode < 0) {
                callback.onScanError(resultCode, element);

                // onScanError does not have output value.
                scanResult = null;

            } else {
                callback.onComplete(resultCode, element, scanResult);
            }

            // Releases anyone waiting on getLock. Clearing INSTANCE lets initialize create the
            // next task.
            lock.countDown();
            lock = null;

            // Task 객체 파기
            INSTANCE = null;
        }

        sdkCommandLog.printDone(doneCode);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (null == callback) {
            return;
        }

        // The values arrive as progress percent, completed file count and total file count.
        callback.onUpdateProgress(values[0], values[1], values[2]);
    }
}
