/*
 * Kinds of sharing, of which only feedback about the app is defined.
 */
package com.quanoren.empe.helpers;

public enum ShareType {
    FEEDBACK_APP
}
