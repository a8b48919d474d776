/*
 * Builds "javascript:" URL strings that call functions on page-side objects (UploadMedia,
 * UploadImg, Keyboard, Repayment and others), so native code can push results and events into a
 * WebView. Every caller-supplied string argument is passed through escapeJs and wrapped in single
 * quotes, while numbers are concatenated directly. The two upload classes share one interface and
 * differ only in the object they call, so a caller can hold either behind UploadJavascript.
 */
package com.garbelix.operations.base;

import org.json.JSONArray;

public class JavascriptCreater {

    private static String escapeJs(String value) {
        if (value == null) {
            // Callers wrap the result in quotes, so a null argument reaches the page as the string
            // 'null', e.g. prepare(null) gives UploadMedia.prepare('null').
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '%': sb.append("\\u0025"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                // U+2028 and U+2029 count as line terminators in JS source and would break the
                // string literal if left raw.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Each method returns a complete "javascript:" URL for one upload step.
     */
    public interface UploadJavascript {
        String prepare(String taskIds);

        String checkLimitNum(String itemId, int limitNum);

        String showLoading(String itemId, String serialNum, float progress);

        String showResult(String result, String taskId);
    }

    public static class UploadMedia implements UploadJavascript {

        @Override
        public String prepare(String taskIds) {
            return "javascript:UploadMedia.prepare(\'" + escapeJs(taskIds) + "\')";
        }

        public String checkLimitNum(String itemId, int limitNum) {
            return "javascript:UploadMedia.checkLimitNum(\'" + escapeJs(itemId) + "\', " + limitNum + ")";
        }

        public String showLoading(String itemId, String serialNum, float progress) {
            // The float progress is sent as a quoted string, e.g. 0.5f becomes '0.5', so the page
            // receives text, not a number.
            return "javascript:UploadMedia.showLoading(\'" + escapeJs(itemId) + "\', \'" + escapeJs(serialNum) + "\', " + "\'" + String.valueOf(progress) + "\')";
        }

        public String showResult(String result, String taskId) {
            // result must be JSON text, because the page runs JSON.parse on it. The last argument
            // is always the constant '0'.
            return "javascript:UploadMedia.showResult(JSON.parse(\'" + escapeJs(result) + "\'), " + "\'" + escapeJs(taskId) + "\', " + "\'0\')";
        }
    }

    public static class UploadImg implements UploadJavascript {

        @Override
        public String prepare(String taskIds) {
            return "javascript:UploadImg.prepare(\'" + escapeJs(taskIds) + "\')";
        }

        public String checkLimitNum(String itemId, int limitNum) {
            return "javascript:UploadImg.checkLimitNum(\'" + escapeJs(itemId) + "\', " + limitNum + ")";
        }

        public String showLoading(String itemId, String serialNum, float progress) {
            return "javascript:UploadImg.showLoading(\'" + escapeJs(itemId) + "\', \'" + escapeJs(serialNum) + "\', " + "\'" + String.valueOf(progress) + "\')";
        }

        public String showResult(String result, String taskId) {
            return "javascript:UploadImg.showResult(JSON.parse(\'" + escapeJs(result) + "\'), " + "\'" + escapeJs(taskId) + "\', " + "\'0\')";
        }
    }

    public static String webViewScrollToTop() {return  "javascript:WebView.scrollToTop()"; }

    public static class Keyboard {
        public static String displayHeight(int height) {
            // The height is quoted, so the page gets it as a string, e.g. 320 becomes '320'.
            return "javascript:Keyboard.displayHeight(\'" + height + "\')";
        }
    }

    public static String chatListClear() {
        return "javascript:chatList.clear()";
    }

    public static class Repayment {
        public static String payItemsLoadCallback(int code, JSONArray productItems) {
            // The product array is serialized with toString and escaped, so the page receives JSON
            // text; the code is likewise quoted as a string.
            return "javascript:Repayment.payItemsLoadCallback(\'" + code + "\', \'" + escapeJs(productItems.toString()) + "\')";
        }

        public static String paySuccessCallback() {
            return "javascript:Repayment.paySuccessCallback()";
        }

        public static String payFailedCallback(int code, String error) {
            // Both values arrive as quoted strings. A null error reaches the page as 'null'.
            return "javascript:Repayment.payFailedCallback(\'" + code + "\', \'" + escapeJs(error) + "\')";
        }
    }

    public static String localHistoryGoBack() {
        return "javascript:localHistory.goBack()";
    }

    public static String onClose() {
        return "javascript:onClose()";
    }
}
