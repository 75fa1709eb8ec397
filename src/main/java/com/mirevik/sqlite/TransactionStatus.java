/*
 * Holds a one-way rollback flag: setRollback() sets it and nothing clears it.
 */
package com.mirevik.sqlite;

/**
 * 事务状态，默认提交
 */
public class TransactionStatus {

    private boolean rollback = false;

    public void setRollback() {
        rollback = true;
    }

    public boolean isRoolBack() {
        return rollback;
    }
}
