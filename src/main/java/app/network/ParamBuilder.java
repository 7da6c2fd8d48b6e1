/*
 * Builds a query string by plain concatenation, without URL-encoding keys or values.
 */
package app.network;

import app.log.Logger;

public class ParamBuilder {
    public static final int TYPE_POST = 1;
    public static final int TYPE_GET = 2;
    private String results = "";

    public ParamBuilder() {
        results = "";
    }

    public void add(String key, String value) {
        // Each pair ends with "&": add("a","1") then add("b","2") gives "a=1&b=2&".
        results += key + "=" + value + "&";
    }

    public String getQuery() {
        return results;
    }

    public void logParams() {
        Logger.logError("Post Value: " + results);
    }
}
