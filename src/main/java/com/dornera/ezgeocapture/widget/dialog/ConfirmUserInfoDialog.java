/*
 * Shows a confirmation alert that lists the survey answers held in a Bundle and offers Edit or
 * Continue, each forwarded to one listener. The AlertDialog is built in show, not in the
 * constructor. So each call creates a new dialog from the current bundle contents and replaces the
 * field that dismiss uses. getDisplayMessage assembles the message from a fixed list of survey
 * keys, each shown as the key followed by its value.
 */
package com.dornera.ezgeocapture.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.home.SurveyActivityNetaFim;

public class ConfirmUserInfoDialog
{
    /**
     * Null until show runs, so calling dismiss first throws NullPointerException.
     */
    private AlertDialog         m_alertDialog;

    private Context             m_context;

    private OnConfirmationListener m_listener;

    /**
     * Read on each show, so changes made to the bundle after construction appear in the next
     * display. The two-argument constructor leaves it null.
     */
    private Bundle m_surveyValues;

    /**
     * Without survey values the dialog shows an empty message.
     */
    public ConfirmUserInfoDialog( Context context, OnConfirmationListener listener )
    {
        m_context = context;
        m_listener = listener;
    }

    public ConfirmUserInfoDialog( Context context, Bundle surveyValues, OnConfirmationListener listener )
    {
        m_context = context;
        m_listener = listener;
        m_surveyValues = surveyValues;
    }

    public interface OnConfirmationListener
    {
        void onEdit( ConfirmUserInfoDialog dialog );
        void onContinue( ConfirmUserInfoDialog dialog );
    }

    public void show( )
    {
        String message = getDisplayMessage( );
        m_alertDialog = new AlertDialog
                .Builder( m_context )
                .setTitle( R.string.confirmationDialogTitle )
                .setMessage( message )
                .setPositiveButton( R.string.confirmationDialogButtonEdit, new DialogInterface.OnClickListener( )
                {

                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        if(m_listener != null)
                        {
                            m_listener.onEdit( ConfirmUserInfoDialog.this );
                        }
                    }
                } )
                .setNegativeButton( R.string.confirmationDialogButtonContinue, new DialogInterface.OnClickListener( )
                {

                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        if(m_listener != null)
                        {
                            m_listener.onContinue( ConfirmUserInfoDialog.this );
                        }
                    }
                } )
                .create( );

        // Each show creates a fresh dialog, and an earlier one that is still open is not dismissed
        // here.
        m_alertDialog.show( );
    }

    public void dismiss( )
    {
        m_alertDialog.dismiss( );
    }

    private String getDisplayMessage( )
    {
        // Produces blocks separated by blank lines. For example, a bundle holding a name under the
        // beneficiary key yields that key, a newline, the name, then two newlines before the next
        // field.
        StringBuilder displayBuilder = new StringBuilder( );

        if( m_surveyValues != null )
        {
            // The survey key doubles as the visible label. A key missing from the bundle appends
            // the text "null", because getString returns null and string concatenation prints it.
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.BENIFICIARY_NAME.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.BENIFICIARY_NAME.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.FAT_HUB_NAME.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.FAT_HUB_NAME.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.CONTACT_NUM.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.CONTACT_NUM.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.DISTRICT.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.DISTRICT.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.MANDAL.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.MANDAL.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.VILLEGE.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.VILLEGE.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.HEAD_UNIT.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.HEAD_UNIT.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.SURVEY_NUM.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.SURVEY_NUM.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
            displayBuilder.append( SurveyActivityNetaFim.SurveyFields.AREA.getSurveyKey( ) + "\n" +m_surveyValues.getString( SurveyActivityNetaFim.SurveyFields.AREA.getSurveyKey( ) ) );
            displayBuilder.append( "\n\n" );
        }

        // The message ends with a blank line after the last field, and is an empty string when no
        // bundle was given.
        return displayBuilder.toString( );
    }
}
