/*
 * Adapts the generic Callback to account events: onEvent routes event 1 to onAccountLogin and
 * event 2 to onAccountLogout and ignores other codes, matching the two codes AccountMonitor sends.
 */
package com.cmcm.multiaccount.monitor;

abstract public class AccountCallback implements Callback {

    @Override
    public void onEvent(int event, Object data) {
        // The cast runs before the switch, so data must be an AccountInfo or null for every event
        // code, including ignored ones.
        AccountInfo aInfo = (AccountInfo) data;
        switch (event) {
            case 1: // login
                onAccountLogin(aInfo);
                break;
            case 2: // logout
                onAccountLogout(aInfo);
                break;
            default:
                break;
        }
    }

    public abstract void onAccountLogin(AccountInfo info);

    public abstract void onAccountLogout(AccountInfo info);
}
