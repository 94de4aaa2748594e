/*
 * Watches Wi-Fi state broadcasts and connectivity broadcasts and turns them into one boolean
 * callback to a single listener. The caller registers the receiver with a context, and
 * registration also fetches the ConnectivityManager that isConnected and the connectivity branch
 * of onReceive both read. onReceive reports true when Wi-Fi turns on or when a Wi-Fi, mobile or
 * Ethernet network is fully connected. It reports false when Wi-Fi turns off or no network is
 * connected. The listener may be null or replaced at any time.
 */
package com.dornera.ezgeocapture.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiReciever extends BroadcastReceiver
{
    /**
     * The single listener; while it is null, events are only logged.
     */
    private WifiStateListener m_wifiStateListener;

    /**
     * Set on the first registerReciever call and null before that, so isConnected returns false
     * until the receiver is registered.
     */
    private ConnectivityManager m_conManager;

    public interface WifiStateListener
    {
        void onNetworkStateChanged( boolean isEnabled );
    }

    public void setConnectionStateListener( WifiStateListener target )
    {
        m_wifiStateListener = target;
    }

    public boolean isConnected( )
    {
        if ( m_conManager != null )
        {
            NetworkInfo netInfo = m_conManager.getActiveNetworkInfo( );
            return ( netInfo != null && netInfo.isConnected( ) ) ? true : false;
        }

        return false;
    }

    @SuppressLint("NewApi")
    public void registerReciever( Context context )
    {
        IntentFilter filter = new IntentFilter( );
        filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        // Because both actions are registered, one change in the network can reach the listener
        // more than once, once from each broadcast.
        context.registerReceiver( this, filter );
        // The connectivity branch of onReceive dereferences this field without a null check, so
        // the receiver must be registered through this method.
        if ( m_conManager == null )
            m_conManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

    public void unregisterReciever( Context context )
    {
        // Android throws IllegalArgumentException if the receiver is not currently registered with
        // this context.
        context.unregisterReceiver( this );
    }

    @SuppressLint("NewApi") @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction( );
        if ( action != null )
        {
            if ( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) )
            {
                // -1 is returned when the extra is absent; it matches no case, so nothing happens.
                int wifiStateExtra = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, -1 );
                switch ( wifiStateExtra )
                {
                case WifiManager.WIFI_STATE_ENABLED:
                {
                    Log.i( getClass( ).toString( ), "WIFI_STATE_ENABLED" );
                    if ( m_wifiStateListener != null )
                        m_wifiStateListener.onNetworkStateChanged( true );
                    break;
                }
                // Transitional states are only logged; the listener hears just the final enabled
                // or disabled state.
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.i( getClass( ).toString( ), "WIFI_STATE_DISABLING" );
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                {
                    Log.i( getClass( ).toString( ), "WIFI_STATE_DISABLED" );
                    if ( m_wifiStateListener != null )
                        m_wifiStateListener.onNetworkStateChanged( false );
                    break;
                }
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.i( getClass( ).toString( ), "WIFI_STATE_ENABLING" );
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Log.i( getClass( ).toString( ), "WIFI_STATE_UNKNOWN" );
                    break;
                }
            }

            // This is a separate if rather than else-if, but an intent has only one action, so at
            // most one branch runs per broadcast.
            if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
            {
                NetworkInfo netInfo = m_conManager.getActiveNetworkInfo( );
                // All three checks must pass. A network that is still connecting, or a null active
                // network when nothing is up, falls to the else branch and reports false.
                if ( ( netInfo != null ) && netInfo.isConnected( ) && ( netInfo.getDetailedState( ) == DetailedState.CONNECTED ) )
                {
                    int type = netInfo.getType( );
                    // Wi-Fi, mobile and Ethernet report true; any other connected type is only
                    // logged and the listener is not called.
                    if ( type == ConnectivityManager.TYPE_WIFI )
                    {
                        if ( m_wifiStateListener != null )
                            m_wifiStateListener.onNetworkStateChanged( true );
                    }
                    else if ( type == ConnectivityManager.TYPE_MOBILE )
                    {
                        if ( m_wifiStateListener != null )
                            m_wifiStateListener.onNetworkStateChanged( true );
                    }
                    else if ( type == ConnectivityManager.TYPE_ETHERNET )
                    {
                        Log.i( getClass( ).toString( ), "Connected with Ethernet..." );
                        if ( m_wifiStateListener != null )
                            m_wifiStateListener.onNetworkStateChanged( true );
                    }
                    else
                        Log.i( getClass( ).toString( ), "Connected with Unknown..." );
                }
                else
                {
                    Log.i( getClass( ).toString( ), "Not connected..." );
                    if ( m_wifiStateListener != null )
                        m_wifiStateListener.onNetworkStateChanged( false );
                }
            }
        }
    }
}
