/*
 * Callback pair through which an asynchronous REST result or error reaches its caller.
 */
package com.quavatro.ezyprocure.interfaces;

public interface RestCallBack<T> {

    void onSuccess(T obj);

    void onFailure(Throwable t);
}
