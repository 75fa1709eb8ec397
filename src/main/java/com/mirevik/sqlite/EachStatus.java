/*
 * Per-row flags that a RowMapper sets through its status argument; both start permissive, keeping
 * every row and continuing.
 */
package com.mirevik.sqlite;

/**
 * 逐行处理状态：valid为false时丢弃本行，stop为true时处理完本行后结束遍历
 */
public class EachStatus {

    private boolean valid = true;

    private boolean stop = false;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
