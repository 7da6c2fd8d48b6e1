/*
 * Callback for MoveTask; progress is optional, completion must be implemented.
 */
package net.welrato.cjroic.photomove.task;

public abstract  class MoveListener {


    public void onProgress(int done, int size){}

    /**
     * 완료된 후 액션
     */
    public abstract void onComplete(int size);
}
