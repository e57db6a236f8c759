/*
 * Implementations report true once whatever is being waited for is ready.
 */
package com.garretra.middletier.ui;

/**
 * Polled by LoadingDialog: the loading is done once this holds.
 */
public interface LoadingCondition {
    public boolean isLoaded();
}
