package net.welrato.cjroic.fragment.pgallery.view.pattern;

/**
 * 패턴 터치 이벤트 리스너
 */
public interface PatternListener {

    /**
     * 패턴을 그리기 시작
     */
    void onPatternStart();

    /**
     * 그린 패턴이 최소 패턴 길이보다 작음
     */
    void onPatternTooShort(int iSize);

    /**
     * 최소 길이 이상의 패턴 입력 완료
     */
    void onPatternComplete(String pattern);
}
