/*
 * Callback base for Translate.translate: fail receives one of the codes below with a message,
 * finish receives the result language, text and whether it equals the input.
 */
package com.mirevik.language;

public abstract class TranslateListener {
    public static final int TRANSLATE_EXCEPTERROR = 1;
    public static final int TRANSLATE_TIMEOUT = 2;
    public static final int TRANSLATE_NETIOERROR = 3;
    public static final int TRANSLATE_ERROR = 6;

    private String tag;

    public TranslateListener(String tag){
        this.tag = tag;
    }

    public abstract void fail(int errorCode, String errorMessage);

    public abstract void finish(Language language, String text, boolean isSame);
}
