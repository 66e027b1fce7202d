/*
 * Callback pair through which RPC requests report their outcome.
 */
package org.galnedor.galnedor.app.service;

public interface RPCListener {
    void onSuccess(Object result);
    void onError(int errorCode, String errorMessage);
}
