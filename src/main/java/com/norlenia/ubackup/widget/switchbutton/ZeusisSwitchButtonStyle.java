/*
 * Two-value enum selecting a light or dark switch button style.
 */
package com.norlenia.ubackup.widget.switchbutton;

public enum ZeusisSwitchButtonStyle {
    E_SWITCH_STYLE_LIGHT,
    E_SWITCH_STYLE_DARK;
}
