/*
 * Callback that receives a new balance as a string.
 */
package org.ixrevan.android.listeners;

public interface UpdateBalanceListener {
    void onUpdateBalance(String balance);
}
