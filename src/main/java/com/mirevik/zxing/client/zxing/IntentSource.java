/*
 * Package-private enum of four intent-source constants, one of them NONE.
 */
package com.mirevik.zxing.client.zxing;

enum IntentSource {

    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE

}
