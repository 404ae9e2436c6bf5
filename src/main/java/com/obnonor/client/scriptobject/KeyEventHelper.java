/*
 * Turns textual key descriptions such as "Ctrl+Shift+F5" into AWT modifier bits and virtual key
 * codes, and tells whether a key code is an action key. getKeyCodeFromDescription takes the text
 * after the last separator, looks it up as a KeyEvent VK_ constant through reflection, and falls
 * back to a one-character punctuation table when no such constant exists. getModsFromDescription
 * reads the whole description on its own, so the two parsers share no state and can be called in
 * any order.
 */
package com.obnonor.client.scriptobject;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

class KeyEventHelper {
    /**
     * Each modifier word is found by a case-sensitive substring search anywhere in the text, and
     * each adds its bit once at most; the values 1, 2 and 8 match the legacy InputEvent
     * SHIFT_MASK, CTRL_MASK and ALT_MASK, so "Ctrl+Shift+F5" gives 2 + 1 = 3.
     */
    static protected int getModsFromDescription(String description) {
        int mods = 0;
        if (description.indexOf("Ctrl") != -1) {
            mods += 2;
        }
        if (description.indexOf("Shift") != -1) {
            mods += 1;
        }
        if (description.indexOf("Alt") != -1) {
            mods += 8;
        }
        return mods;
    }
    static protected int getKeyCodeFromDescription(String description) {
        // The last '+' wins, so "Ctrl+Shift+F5" yields "F5"; '-' is only tried when there is no
        // '+'. With neither, the index is -1 and the whole string is used. A trailing separator,
        // as in "Ctrl++", leaves an empty key name, which ends up as code 0.
        int plusIndex = description.lastIndexOf('+');
        if (plusIndex < 0)
            plusIndex = description.lastIndexOf('-');
        return descToKeyCode(description.substring(plusIndex + 1));
    }
    static protected int descToKeyCode(String description) {
        int keyCode = 0;
        // Upper-casing lets "f5" and "a" resolve to VK_F5 and VK_A.
        String keyCodeName = "VK_" + description.toUpperCase();
        try {
            // An unknown name makes getField throw, and a public field that is not an int makes
            // getInt throw; both land in the catch below.
            Field field = KeyEvent.class.getField(keyCodeName);
            keyCode = field.getInt(null);
            return keyCode;
        } catch (Exception e) {
            // Only non-empty names reach the punctuation table, because it reads the first
            // character; an empty name returns 0.
            if (description.length() > 0) {
                keyCode = mapToKeyCode(description);
            }
            return keyCode;
        }
    }
    private static int mapToKeyCode(String description) {
        int keyCode = 0;
        // Only the first character is examined, so ";" maps to VK_SEMICOLON even though "VK_;" is
        // no field name. Case labels are character codes with the glyph beside each; any character
        // not listed leaves the result at 0.
        switch (description.charAt(0)) {
            case 59/*;*/: {
                keyCode = KeyEvent.VK_SEMICOLON;
                break;
            }
            case 96/*`*/: {
                keyCode = KeyEvent.VK_BACK_QUOTE;
                break;
            }
            case 39/*'*/: {
                keyCode = KeyEvent.VK_QUOTE;
                break;
            }
            case 64/*@*/: {
                keyCode = KeyEvent.VK_AT;
                break;
            }
            case 35/*#*/: {
                keyCode = KeyEvent.VK_NUMBER_SIGN;
                break;
            }
            case 36/*$*/: {
                keyCode = KeyEvent.VK_DOLLAR;
                break;
            }
            case 60/*<*/: {
                keyCode = KeyEvent.VK_LESS;
                break;
            }
            case 62/*>*/: {
                keyCode = KeyEvent.VK_GREATER;
                break;
            }
            case 38/*&*/: {
                keyCode = KeyEvent.VK_AMPERSAND;
                break;
            }
            case 42/***/: {
                keyCode = KeyEvent.VK_ASTERISK;
                break;
            }
            case 44/*,*/: {
                keyCode = KeyEvent.VK_COMMA;
                break;
            }
            case 46/*.*/: {
                keyCode = KeyEvent.VK_PERIOD;
                break;
            }
            case 47/*/*/: {
                keyCode = KeyEvent.VK_SLASH;
                break;
            }
            case 34/*"*/: {
                keyCode = KeyEvent.VK_QUOTEDBL;
                break;
            }
            case 123/*{*/: {
                keyCode = KeyEvent.VK_BRACELEFT;
                break;
            }
            case 125/*}*/: {
                keyCode = KeyEvent.VK_BRACERIGHT;
                break;
            }
            case 91/*[*/: {
                keyCode = KeyEvent.VK_OPEN_BRACKET;
                break;
            }
            case 40/*(*/: {
                keyCode = KeyEvent.VK_LEFT_PARENTHESIS;
                break;
            }
            case 58/*:*/: {
                keyCode = KeyEvent.VK_COLON;
                break;
            }
            case 94/*^*/: {
                keyCode = KeyEvent.VK_CIRCUMFLEX;
                break;
            }
            case 41/*)*/: {
                keyCode = KeyEvent.VK_RIGHT_PARENTHESIS;
                break;
            }
            case 95/*_*/: {
                keyCode = KeyEvent.VK_UNDERSCORE;
                break;
            }
            case 43/*+*/: {
                keyCode = KeyEvent.VK_PLUS;
                break;
            }
            case 92/*\*/: {
                keyCode = KeyEvent.VK_BACK_SLASH;
                break;
            }
            case 93/*]*/: {
                keyCode = KeyEvent.VK_CLOSE_BRACKET;
                break;
            }
            case 9/*\t*/: {
                keyCode = KeyEvent.VK_TAB;
                break;
            }
            case 32/* */: {
                keyCode = KeyEvent.VK_SPACE;
                break;
            }
            case 10/*\n*/: {
                keyCode = KeyEvent.VK_ENTER;
                break;
            }
            case 33/*!*/: {
                keyCode = KeyEvent.VK_EXCLAMATION_MARK;
                break;
            }
        }
        return keyCode;
    }
    /**
     * Returns true only for the listed navigation, lock, Pause, Print Screen, Insert and F1 to F12
     * codes; every other code, including letters, digits and F13 upward, returns false.
     */
    static protected boolean isActionKey(int keyCode) {
        boolean actionKey = false;
        switch (keyCode) {
            case KeyEvent.VK_PAUSE:
            case KeyEvent.VK_CAPS_LOCK:
            case KeyEvent.VK_HOME:
            case KeyEvent.VK_END:
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_F1:
            case KeyEvent.VK_F2:
            case KeyEvent.VK_F3:
            case KeyEvent.VK_F4:
            case KeyEvent.VK_F5:
            case KeyEvent.VK_F6:
            case KeyEvent.VK_F7:
            case KeyEvent.VK_F8:
            case KeyEvent.VK_F9:
            case KeyEvent.VK_F10:
            case KeyEvent.VK_F11:
            case KeyEvent.VK_F12:
            case KeyEvent.VK_PRINTSCREEN:
            case KeyEvent.VK_INSERT:
            case KeyEvent.VK_NUM_LOCK:
            case KeyEvent.VK_SCROLL_LOCK: {
                actionKey = true;
                break;
            }
        }
        return actionKey;
    }
}
