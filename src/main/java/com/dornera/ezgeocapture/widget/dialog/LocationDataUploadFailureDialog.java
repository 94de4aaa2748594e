/*
 * Presents an upload-failure alert with an icon that cannot be cancelled, offering Try again or
 * Exit. The choice goes to one listener, with this wrapper as the argument. Back and outside
 * touches are disabled, so the user can close the dialog only with a button. A set listener
 * therefore hears one of its two calls each time the user closes it.
 */
package com.dornera.ezgeocapture.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dornera.ezgeocapture.home.R;

public class LocationDataUploadFailureDialog
{
    private OnUserSelectionListener m_listener;

    private AlertDialog             m_alertDialog;

    private int                     m_alertIcon;

    private int                     m_alertTitle;

    private String                  m_alertMessage;

    public LocationDataUploadFailureDialog( Context context, int icon, int title, String message, OnUserSelectionListener listener )
    {
        m_alertIcon = icon;
        m_alertTitle = title;
        m_alertMessage = message;
        m_listener = listener;

        // Built once here; the title and message from these arguments stay until setTitle or
        // setMessage replaces them.
        m_alertDialog = new AlertDialog.Builder( context )
                .setIcon( m_alertIcon )
                .setTitle( m_alertTitle )
                .setMessage( m_alertMessage )
                .setCancelable( false )
                .setPositiveButton( R.string.dialogTryAgain, new DialogInterface.OnClickListener( )
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // With no listener, a button only closes the dialog.
                        if ( m_listener == null )
                            return;

                        m_listener.onTryAgain( LocationDataUploadFailureDialog.this );
                    }
                } )
                .setNegativeButton( R.string.dialogExit, new DialogInterface.OnClickListener( )
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        if ( m_listener == null )
                            return;

                        m_listener.onExit( LocationDataUploadFailureDialog.this );
                    }
                } )
                .create( );

    }

    public interface OnUserSelectionListener
    {
        void onTryAgain( LocationDataUploadFailureDialog dialog );

        void onExit( LocationDataUploadFailureDialog dialog );
    }

    /**
     * Reuses the same dialog instance, so showing it again keeps any title or message set since
     * construction.
     */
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
        // Takes a String, while the constructor took a resource id.
        m_alertDialog.setTitle( title );
    }

    public void setMessage( String message )
    {
        m_alertDialog.setMessage( message );
    }

}
