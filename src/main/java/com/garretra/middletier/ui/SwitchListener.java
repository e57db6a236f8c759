/*
 * Implementations receive the switch's new state: true for on, false for off.
 */
package com.garretra.middletier.ui;

/**
 * Told by OnOffSwitch when the user flips it, with the new state.
 */
public interface SwitchListener {
    public void onSwitchChanged(boolean on);
}
