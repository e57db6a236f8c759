/*
 * At most one of the two runs per show, on the main thread; if the dialog is dismissed from
 * outside, neither runs.
 */
package com.garretra.middletier.ui;

/**
 * Told by LoadingDialog how the loading ended.
 */
public interface LoadingListener {
    public void onLoadingFinished();

    public void onLoadingFailed();
}
