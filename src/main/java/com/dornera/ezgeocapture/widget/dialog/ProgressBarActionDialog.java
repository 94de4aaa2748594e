/*
 * Displays a custom progress layout with a bar, a count line, a percent line and a cancel button,
 * and reports cancellation to one listener. Views are looked up only in onCreate, which Dialog
 * runs on the first show or create. setProgress called before that meets null views. Both the
 * cancel button and back call onCancel without dismissing, so the listener decides whether to
 * close the dialog.
 */
package com.dornera.ezgeocapture.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornera.ezgeocapture.home.R;

import java.text.NumberFormat;

public class ProgressBarActionDialog extends Dialog
{
    /**
     * Filled with progress then max; for example, 3 of 10 gives "3/10".
     */
    private static final String DEFAULT_PROGRESS_FORMAT = "%d/%d";

    private ProgressBar         m_progressBar;

    private TextView            m_progressNumber;

    private TextView            m_progressPercent;

    private Button              m_buttonPositive;

    private Button              m_buttonNegative;

    private OnUserInputListener m_listener;

    private Context             m_context;

    /**
     * The upper bound given at construction and applied to the bar in initUi. setProgress reads
     * the bar's max rather than this field.
     */
    private int                 m_max;

    public ProgressBarActionDialog( Context context, int max, OnUserInputListener l )
    {
        super( context );
        m_listener = l;
        m_context = context;
        m_max = max;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log.d( getClass( ).getName( ), "onCreate" );

        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent, so the layout params are supplied to setContentView below.
        ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.progress_dialog, null );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        setContentView( rootView, params );

        initUi( );
    }

    private void initUi( )
    {
        m_progressBar = (ProgressBar) findViewById( R.id.progress_bar );
        m_progressNumber = (TextView) findViewById( R.id.format );
        m_progressPercent = (TextView) findViewById( R.id.percent );

        m_buttonNegative = (Button) findViewById( R.id.cancel );

        m_progressBar.setMax( m_max );

        // Starts at 0/max and 0%, so the text matches the empty bar.
        setProgressInNumber( 0, m_max );
        setProgressInPercent( 0 );

        m_buttonNegative.setOnClickListener( new View.OnClickListener( )
        {

            @Override
            public void onClick( View v )
            {
                if ( m_listener == null )
                    return;

                m_listener.onCancel( ProgressBarActionDialog.this );
            }
        } );
    }

    public interface OnUserInputListener
    {
        void onCancel( ProgressBarActionDialog dialog );
    }

    @Override
    public void onBackPressed( )
    {
        // Does not call super, so back never dismisses the dialog by itself; with no listener it
        // does nothing.
        if ( m_listener == null )
            return;

        m_listener.onCancel( ProgressBarActionDialog.this );
    }

    public void setProgress( int progress )
    {
        m_progressBar.setProgress( progress );
        int max = m_progressBar.getMax( );
        // Cast to double before dividing, because integer division would give 0 for any value
        // below max. Example: progress 3 with max 4 gives 0.75, shown as 75%. A max of 0 gives NaN
        // or infinity rather than an exception.
        double dprogress = (double) progress / max;

        setProgressInPercent( dprogress );

        setProgressInNumber( progress, max );
    }

    private void setProgressInPercent( double dprogress )
    {
        // Uses the default locale's percent format, which multiplies by 100 and shows whole
        // percents.
        m_progressPercent.setText( NumberFormat.getPercentInstance( ).format( dprogress ) );
    }

    private void setProgressInNumber( int progress, int max )
    {
        // Example: 3 of 10 becomes "3/10", followed by two spaces and the progress message
        // resource.
        m_progressNumber.setText( String.format( DEFAULT_PROGRESS_FORMAT, progress, max ) + "  " + m_context.getString( R.string.progressMsg ) );
    }
}
