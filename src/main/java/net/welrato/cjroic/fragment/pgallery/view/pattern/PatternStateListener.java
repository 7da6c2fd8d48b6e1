/*
 * Callback contract with three hooks: input started, a finished pattern string, and a reset.
 */
package net.welrato.cjroic.fragment.pgallery.view.pattern;

public interface PatternStateListener {

    void onStart();

    void onResult(String pattern);

    void onReset();
}
