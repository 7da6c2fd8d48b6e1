/*
 * Two parallel arrays: each request label pairs with the code at the same index, so the arrays
 * must stay the same length.
 */
package net.welrato.cjroic.consult.request;

public class ConsultRequestType {
    public static String[] REQUEST = new String[]{"PC 원격점검 요청", "바이러스 치료", "에이전트 이용방법", "앱 이용방법", "기타"};
    public static String[] REQUEST_VALUE = new String[]{"C02", "C03", "C00", "C21", "C20"};
}
