/*
 * Lists text-to-speech voices by service code; toVocoder maps a code back to its constant and
 * falls back to chineseWoman for null or unknown codes.
 */
package com.mirevik.language;

public enum Vocoder {
    chineseWoman("tts.cloud.wangjing")  //汉语 - 女声
    ,uyghurWoman ("tts.cloud.uyghur") // 维语-女声
    ,koreanWomanNarae("tts.cloud.narae")  //韩语 - 女声
    ;

    private String code;

    Vocoder(String code) {
        this.code = code;
    }

    public static Vocoder toVocoder(String code){
        if (code==null){
            return chineseWoman;
        }
        Vocoder vocoders[] = Vocoder.values();
        for (Vocoder vocoder : vocoders) {
            if (vocoder.code.equals(code)){
                return vocoder;
            }
        }
        return chineseWoman;
    }

    /**
     * Joins all codes in declaration order with ";", giving
     * "tts.cloud.wangjing;tts.cloud.uyghur;tts.cloud.narae".
     */
    public static String allVocoderConfig(){
        StringBuilder builder = new StringBuilder(256);
        Vocoder vocoders[] = Vocoder.values();
        for (Vocoder vocoder : vocoders) {
            if (builder.length()>0){
                builder.append(";");
            }
            builder.append(vocoder.code);
        }
        return builder.toString();
    }

    public String getCode() {
        return code;
    }
}
