/*
 * Shows modal alerts of four kinds (normal, success, error and warning), each built the same way:
 * a SweetAlertDialog of the matching type gets the title and message, the theme colors, and is
 * shown at once. The error and warning helpers also come in a form that takes a confirm-click
 * listener, so the caller can react when the user presses the confirm button. Nothing is kept
 * between calls, and the context must be one that can host a dialog.
 */
package com.belledex.yape.utils;

import android.content.Context;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

public class MsgHelper {
    public static void showMessage(Context context, String header, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors().show();
    }

    public static void showSuccessMessage(Context context, String header, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors().show();
    }

    public static void showErrorMessage(Context context, String header, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors().show();
    }

    /**
     * Same as the three-argument form, but the listener is attached before show so it runs when
     * the confirm button is pressed.
     */
    public static void showErrorMessage(Context context, String header, String message, SweetAlertDialog.OnSweetClickListener onClick) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors()
                .setConfirmClickListener(onClick).show();
    }

    public static void showWarningMessage(Context context, String header, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors().show();
    }

    /**
     * Warning counterpart of the listener-taking error form above.
     */
    public static void showWarningMessage(Context context, String header, String message, SweetAlertDialog.OnSweetClickListener onClick) {
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(header)
                .setContentText(message)
                .setThemeColors()
                .setConfirmClickListener(onClick).show();
    }
}
