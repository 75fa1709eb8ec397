package com.mirevik.language;

/**
 * Each constant wraps a speech recognition capability code (capKey). The code prefix decides the
 * recognizer kind: asr.cloud.freetalk / asr.local.freetalk / asr.cloud.grammar / asr.local.grammar.
 */
public enum Recognizer {
    chineseFreetalk("asr.cloud.freetalk")  //汉语
    ,uyghurFreetalk("asr.cloud.freetalk.uyghur")  //维语
    ,kazakhFreetalk("asr.cloud.freetalk.kazakh")  //哈萨克语
    ,koreanFreetalk("asr.cloud.freetalk.korean")  //朝鲜语
    ,mongolianFreetalk("asr.cloud.freetalk.mongolian")  //蒙古语
    ,yiFreetalk("asr.cloud.freetalk.yi")  //彝语
    ,utsangFreetalk("asr.cloud.freetalk.utsang")  //藏语 - 卫藏
    ,khamFreetalk("asr.cloud.freetalk.kham")  //藏语 - 康巴
    ,amdoFreetalk("asr.cloud.freetalk.amdo")  //藏语 - 安多
    ;

    private String code;

    Recognizer(String code) {
        this.code = code;
    }

    /**
     * Codes are joined by ';' in declaration order, for example
     * "asr.cloud.freetalk;asr.cloud.freetalk.uyghur;...".
     */
    public static String allRecognizerConfig(){
        StringBuilder builder = new StringBuilder(256);
        Recognizer recognizers[] = Recognizer.values();
        for (Recognizer recognizer : recognizers) {
            if (builder.length()>0){
                builder.append(";");
            }
            builder.append(recognizer.code);
        }
        return builder.toString();
    }

    public String getCode() {
        return code;
    }
}
