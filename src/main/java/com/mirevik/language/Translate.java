/*
 * Translates text between Chinese and one other language through an HTTP service on a new
 * background thread, and also offers standalone helpers that convert strings to and from decimal
 * character codes and hexadecimal text. translate first resolves the real source language and
 * skips the request when no translation is needed. Otherwise it builds a GET URL whose credentials
 * depend on the language codes involved, then parses a JSON reply. Results and errors reach the
 * caller's TranslateListener through ErrorRunnable or FinishRunnable posted to
 * MyApplication.handler(), so callbacks run on that handler's thread, not the worker.
 */
package com.mirevik.language;

import android.os.Handler;

import com.mirevik.chat.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 文本翻译
 */
public class Translate {




    /**
     * 文本翻译异步调用
     * @param source 源语言
     * @param desc 目标语言
     * @param text 待翻译文本
     * @param listener 回调监听器
     */
    static public void translate(final Language source, final Language desc, final String text, final TranslateListener listener) {
        // The detection and the network call both run on this thread so that translate returns at
        // once; the listener is never called directly from here, only through handler posts.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Language.getLanguageFromText decides the language actually used, given source as
                // a hint; when it equals desc the text is handed back unchanged with isSame true.
                Language actualSouceLanguage = Language.getLanguageFromText(text, source);
                if (actualSouceLanguage==desc){
                    MyApplication.handler().post(new FinishRunnable(listener, actualSouceLanguage, text, true));
                    return;
                }

                // 只支持汉语与其他语言之间的互译
                if (actualSouceLanguage!=Language.chinese && desc!=Language.chinese){
                    MyApplication.handler().post(new FinishRunnable(listener, actualSouceLanguage, text, true));
                    return;
                }

                // Picks the non-Chinese side of the pair: for Chinese to X it is desc, for X to
                // Chinese it is the detected source; that language's supportTranslate and URLs
                // drive the rest.
                Language toOtherLanguage = actualSouceLanguage==Language.chinese ? desc : actualSouceLanguage;
                if (!toOtherLanguage.supportTranslate()){
                    // Unsupported languages also get the untranslated text back; these early exits
                    // report the detected source language, whereas a successful call reports desc.
                    MyApplication.handler().post(new FinishRunnable(listener, actualSouceLanguage, text, true));
                    return;
                }

                HttpClient httpClient = new DefaultHttpClient();
                HttpParams params = httpClient.getParams();
                // Connection setup may take 6 s and each socket read 8 s; exceeding either throws
                // an IOException, which is reported below as a network error.
                HttpConnectionParams.setConnectionTimeout(params, 6 * 1000);
                HttpConnectionParams.setSoTimeout(params, 8 * 1000);

                StringBuilder strFromText = new StringBuilder();
                String encodeData = null;
                try {
                    // The text is percent-encoded as UTF-8 for the content parameter; if that
                    // charset were rejected, the raw text is used instead.
                    encodeData = URLEncoder.encode(text, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    encodeData = text;
                }
                StringBuilder urlBuilder = new StringBuilder(512);
                // toOtherLanguage equals the detected source only when translating into Chinese,
                // so that direction uses getUrlToChinese and the other uses getUrlFormChinese.
                if (toOtherLanguage == actualSouceLanguage) {
                    urlBuilder.append(toOtherLanguage.getUrlToChinese());
                } else {
                    urlBuilder.append(toOtherLanguage.getUrlFormChinese());
                }
                // 不同语言使用不同的 appkey / appsecret
                if(actualSouceLanguage.getCode().equals("www") || desc.getCode().equals("www")){
                    // Every branch appends the same from, to and content parameters and differs
                    // only in key and secret; branches are tried in order, so the first listed
                    // code found on either the source or the target side decides.
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_1")
                            .append("&appsecret=").append("YOUR_APP_SECRET_1");
                }else if(actualSouceLanguage.getCode().equals("mgw") || desc.getCode().equals("mgw")){
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_2")
                            .append("&appsecret=").append("YOUR_APP_SECRET_2");
                }else if(actualSouceLanguage.getCode().equals("hsw") || desc.getCode().equals("hsw")){
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_3")
                            .append("&appsecret=").append("YOUR_APP_SECRET_3");
                }
                else if(actualSouceLanguage.getCode().equals("cxw") || desc.getCode().equals("cxw")){
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_4")
                            .append("&appsecret=").append("YOUR_APP_SECRET_4");
                }
                else if(actualSouceLanguage.getCode().equals("lw") || desc.getCode().equals("lw")){
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_5")
                            .append("&appsecret=").append("YOUR_APP_SECRET_5");
                }
                else if (actualSouceLanguage.getCode().equals("zhw") || desc.getCode().equals("zhw")) {
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_6")
                            .append("&appsecret=").append("YOUR_APP_SECRET_6");
                }

                else{
                    // Credentials for any pair whose codes match none of the branches above.
                    urlBuilder.append("?from=").append(actualSouceLanguage.getTranslateCode()).append("&to=").append(desc.getTranslateCode()).append("&content=").append(encodeData)
                            .append("&appkey=").append("YOUR_APP_KEY_7")
                            .append("&appsecret=").append("YOUR_APP_SECRET_7");
                }


                HttpGet get = new HttpGet(urlBuilder.toString());
                try {
                    HttpResponse resp = httpClient.execute(get);
                    InputStream inputStream = resp.getEntity().getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String str;
                    // Each line is appended without its line break, so a multi-line body becomes
                    // one string before JSON parsing.
                    while ((str = reader.readLine()) != null) {
                        strFromText.append(str);
                    }
                    System.out.println(strFromText.toString());

                    String res1 = strFromText.toString();

                    JSONObject jsonObject = new JSONObject(res1);

                    // A nonzero integer under "abc" marks a service error, reported with
                    // "error_msg" as TRANSLATE_ERROR; a missing key throws JSONException and ends
                    // up as TRANSLATE_EXCEPTERROR.
                    int statusCode = jsonObject.getInt("abc");

                    if (statusCode != 0) {
                        String msg = "出错：" + jsonObject.getString("error_msg");
                        MyApplication.handler().post(new ErrorRunnable(listener, TranslateListener.TRANSLATE_ERROR, msg));
                        return;
                    }
                    // The builder is cleared and reused to hold the string from
                    // "translation_result_app".
                    strFromText.delete(0,strFromText.length());
                    String translation_result_app = strFromText.append(jsonObject.getString("translation_result_app")).toString();

                    String realResult;
                    // Only one trailing newline is removed: "hello\n\n" becomes "hello\n".
                    if (translation_result_app.endsWith("\n")){
                        realResult = translation_result_app.substring(0, translation_result_app.length()-1);
                    }else {
                        realResult = translation_result_app;
                    }

                    // isSame is true when the service returned exactly the input text.
                    MyApplication.handler().post(new FinishRunnable(listener, desc, realResult, realResult.equals(text)));
                } catch (Exception e) {
                    // IOExceptions, including both timeouts set above, become
                    // TRANSLATE_NETIOERROR; anything else, such as malformed JSON, becomes
                    // TRANSLATE_EXCEPTERROR.
                    if (e instanceof IOException){
                        MyApplication.handler().post(new ErrorRunnable(listener, TranslateListener.TRANSLATE_NETIOERROR, "网络错误！"));
                    }else {
                        MyApplication.handler().post(new ErrorRunnable(listener, TranslateListener.TRANSLATE_EXCEPTERROR, "翻译异常！"));
                    }
                    e.printStackTrace();
                } finally {
                    // The client is created per call, so its connection manager is shut down here
                    // on every exit from the try, success or failure.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });

        th.start();
    }



    /**
     * Carries a failure to listener.fail; values are captured at construction because run executes
     * later on the handler's thread.
     */
    private static class ErrorRunnable  implements Runnable{
        int errorCode;
        TranslateListener listener;
        String errorMessage;

        private ErrorRunnable(TranslateListener listener, int errorCode, String errorMessage) {
            this.listener = listener;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            listener.fail(errorCode, errorMessage);
        }

    }

    /**
     * Carries a result (language, text, isSame) to listener.finish when the handler runs it.
     */
    private static class FinishRunnable  implements Runnable{
        String text;
        TranslateListener listener;
        Language language;
        boolean isSame;

        private FinishRunnable(TranslateListener listener, Language language, String text, boolean isSame) {
            this.listener = listener;
            this.language = language;
            this.text = text;
            this.isSame = isSame;
        }

        @Override
        public void run() {
            listener.finish(language, text, isSame);
        }

    }

    // 字符串转 ASCII 码，再转成十六进制字符串（低位在前）
    public static String stringToAscii(String value)
    {
        // Character codes are joined as decimal text separated by commas, then the whole string is
        // parsed as one int; parseInt accepts no commas, so the input must be a single character,
        // e.g. "A" gives "65".
        StringBuffer sbu = new StringBuffer();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (i != chars.length - 1)
            {
                sbu.append((int) chars[i]).append(",");
            }
            else
            {
                sbu.append((int) chars[i]);
            }

        }
        String v = sbu.toString();
        int ascii = Integer.parseInt(v);
        StringBuilder hexStr = new StringBuilder(8);
        char[] hexs = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        // Digits are appended least significant first: 65 % 16 = 1, then 4 % 16 = 4, so "A" yields
        // "14"; a character code of zero yields an empty string.
        while(ascii != 0){
            // 求出餘數作為位權上的數
            hexStr.append(hexs[ascii % 16]) ;
            // 去掉已求出餘數的位權上的數
            ascii /= 16;
        }
        return hexStr.toString();
    }

    // 字符串转换成十六进制字符串
    public static String str2HexStr(String str)
    {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        // Bytes come from the platform default charset; each byte becomes two uppercase digits,
        // e.g. "A" (0x41) gives "41".
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++)
        {
            // Masking with 0xf0 before shifting keeps negative bytes in range: byte 0xE4 gives
            // high nibble 14, i.e. 'E'.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * ascii码转字符串
     */
    public static String asciiToString(String value)
    {
        StringBuffer sbu = new StringBuffer();
        // Input is decimal codes separated by commas, the format stringToAscii builds before
        // parsing; "72,105" gives "Hi", and a non-numeric piece throws NumberFormatException.
        String[] chars = value.split(","); // 以 , 分割
        for (int i = 0; i < chars.length; i++)
        {
            sbu.append((char) Integer.parseInt(chars[i]));
        }
        return sbu.toString();
    }

    public static String hexStr2Str(String hexStr)
    {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        // Each pair of digits becomes one byte, so with an odd length the last digit is ignored;
        // indexOf finds only uppercase digits, so a lowercase digit counts as -1.
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;

        for (int i = 0; i < bytes.length; i++)
        {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        // Decoding uses the platform default charset, reversing str2HexStr when both run under the
        // same charset: "41" gives "A".
        return new String(bytes);
    }
    public static String strTo16(String s) {
        String str = "";
        // Each char becomes its hex code with lowercase digits and no zero padding, so "A\n" gives
        // "41a" and the output cannot in general be split back into characters.
        for (int i = 0; i < s.length(); i++) {
            int ch = (int) s.charAt(i);
            String s4 = Integer.toHexString(ch);
            str = str + s4;
        }
        return str;
    }


    public static String hexStringToString(String s) {
        // Null or empty input returns null; spaces are removed before digits are paired.
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.replace(" ", "");
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                // Each two-digit pair is read as base 16; a pair that fails to parse is logged and
                // its byte stays 0.
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(
                        i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The bytes are decoded with the "Unicode" charset; if decoding fails, the
            // space-stripped hex string itself is returned.
            s = new String(baKeyword, "Unicode");
            new String();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;
    }



}
