/*
 * Builds a themed AlertDialog for an upload outcome, with a title picked from the status code, the
 * caller's message, and an OK button that calls the given listener; show displays it.
 */
package com.dornera.ezgeocapture.backgroundtask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.utils.UploadStatusCode;

public class UploadTaskAckDialog {

	private AlertDialog m_alertDialog;
	
	public UploadTaskAckDialog(Context context, UploadStatusCode code, String message, DialogInterface.OnClickListener listener) {
		
		m_alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom)).create();
		m_alertDialog.setTitle(getStatusTitleForStatus(code));
		m_alertDialog.setMessage(message);
		m_alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", listener);
	}

	public void show() {
		m_alertDialog.show();
	}
	
	/**
	 * UPLOAD_SUCCESS gets the success title, and the four listed failure codes share the error
	 * title; any other code returns -1, and a null code throws NullPointerException at the switch.
	 */
	private int getStatusTitleForStatus(UploadStatusCode code) {
		int ressourceId = -1;
		switch(code) {
		case UPLOAD_SUCCESS:
			ressourceId = R.string.ackSuccessDialogTitle;
			break;
		case UPLOAD_CANCELLED:
		case UPLOAD_FAILED:
		case BAD_REQUEST:
		case SERVER_ERROR:
			ressourceId = R.string.ackErrorDialogTitle;
			break;
		}
		return ressourceId;
	}
}
