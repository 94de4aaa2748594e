/*
 * Builds an OK/Cancel alert once in the constructor and routes each button to one listener. The
 * listener receives this wrapper, so the caller can tell which dialog answered. The dialog stays
 * cancelable, so back or an outside touch closes it without calling either callback. The title and
 * message can be changed after construction through setters that forward to the built dialog, and
 * show and dismiss forward to it as well.
 */
package com.dornera.ezgeocapture.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dornera.ezgeocapture.home.R;

public class AlertMessageDialog
{
    private OnUserInputListener m_listener;

    private AlertDialog         m_alertDialog;

    private int                 m_alertIcon;

    private int                 m_alertTitle;

    private String              m_alertMessage;

    public AlertMessageDialog( Context context, int icon, int title, String message, OnUserInputListener listener )
    {
        m_alertIcon = icon;
        m_alertTitle = title;
        m_alertMessage = message;
        m_listener = listener;

        // Uses the caller's context directly, so the default alert theme applies.
        m_alertDialog = new AlertDialog.Builder( context )
                .setTitle( m_alertTitle )
                .setMessage( m_alertMessage )
                .setPositiveButton( R.string.dialogOk, new DialogInterface.OnClickListener( )
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // With no listener, either button only closes the dialog.
                        if ( m_listener == null )
                            return;

                        m_listener.onOk( AlertMessageDialog.this );
                    }
                } )
                .setNegativeButton( R.string.dialogCancel, new DialogInterface.OnClickListener( )
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        if ( m_listener == null )
                            return;

                        m_listener.onCancel( AlertMessageDialog.this );
                    }
                } )
                .create( );

    }

    public interface OnUserInputListener
    {
        void onOk( AlertMessageDialog dialog );

        void onCancel( AlertMessageDialog dialog );
    }

    public void show( )
    {
        m_alertDialog.show( );
    }

    public void dismiss( )
    {
        m_alertDialog.dismiss( );
    }

    public void setTitle( String title )
    {
        // Replaces the title resource set at build time; it works before or after show.
        m_alertDialog.setTitle( title );
    }

    public void setMessage( String message )
    {
        m_alertDialog.setMessage( message );
    }

}
