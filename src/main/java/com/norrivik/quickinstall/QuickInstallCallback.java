/*
 * Receives either the server's param string or an error code with a message.
 */
package com.norrivik.quickinstall;

public interface QuickInstallCallback {
    void onSuccess(String param);
    void onFail(int code,String msg);

}
