/*
 * Wraps a themed alert that cannot be cancelled and has a single OK button, which reports to one
 * listener. The dialog is built once in the constructor, so its title and message are fixed after
 * that; show and dismissDialog forward to it.
 */
package com.dornera.ezgeocapture.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.dornera.ezgeocapture.home.R;

public class AcknowledgementDialog
{
    private OnUserInputListener m_listener;

    private AlertDialog         m_warningDialog;

    private int                 m_warningIcon;

    private int                 m_warningTitle;

    private String              m_warningMessage;

    public AcknowledgementDialog( Context context, int icon, int title, String message, OnUserInputListener listener )
    {
        m_warningIcon = icon;
        m_warningTitle = title;
        m_warningMessage = message;
        m_listener = listener;

        // The ContextThemeWrapper applies the custom alert style without changing the caller's
        // context.
        m_warningDialog = new AlertDialog.Builder( new ContextThemeWrapper( context, R.style.AlertDialogCustom ) )
                .setTitle( m_warningTitle )
                .setMessage( m_warningMessage )
                .setPositiveButton( R.string.dialogOk, new DialogInterface.OnClickListener( )
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // With no listener, OK only closes the dialog, because alert buttons
                        // dismiss the dialog themselves.
                        if ( m_listener == null )
                            return;

                        m_listener.onOk( AcknowledgementDialog.this );
                    }
                } )
                .setCancelable( false )
                .create( );
    }

    public interface OnUserInputListener
    {
        void onOk( AcknowledgementDialog dialog );
    }

    public void show( )
    {
        // Reuses the same AlertDialog instance, so it can be shown again after a dismiss.
        m_warningDialog.show( );
    }

    public void dismissDialog( )
    {
        m_warningDialog.dismiss( );
    }
}
