/*
 * Broadcast receiver that reacts when an intent with action ACTION_PACKAGE_REPLACED arrives: it
 * logs the event and forwards it to an onAppUpgradeListener. The listener comes from the Context
 * passed to the one-argument constructor, so a receiver built that way notifies that context
 * directly. One made with the no-argument constructor only logs.
 */
package com.dornera.ezgeocapture.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppUpgradeReceiver extends BroadcastReceiver 
{

	// ================================================================================================================
	// INTERFACES
	// ================================================================================================================

	public interface onAppUpgradeListener
	{
		/**
		 * On app upgrade.
		 */
		public void onUpgrade();
	}

	// ================================================================================================================
	// PROPERTIES
	// ================================================================================================================

	/** The upgrade listener. */
	private onAppUpgradeListener m_upgradeListener;

	// ================================================================================================================
	// CONSTRUCTOR
	// ================================================================================================================

	/**
	 * Instantiates a new app upgrade receiver.
	 */
	public AppUpgradeReceiver()
	{
		
	}

	/**
	 * Instantiates a new app upgrade receiver.
	 *
	 * @param p_context the p_context
	 */
	public AppUpgradeReceiver(Context p_context)
	{
		// The context must implement onAppUpgradeListener; any other Context makes this cast throw
		// ClassCastException.
		m_upgradeListener = (onAppUpgradeListener) p_context;
	}

	// ================================================================================================================
	// OVERRIDDEN METHODS
	// ================================================================================================================

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context p_context, Intent p_intent) 
	{
		// A null context is rejected before the intent is examined, even though the rest of the
		// method does not use it.
		if (p_context == null)
		{
			throw new NullPointerException("Context must not be null, from " + AppUpgradeReceiver.class.getSimpleName() + "!");
		}

		if (p_intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
		{
			Log.i(getClass().getName(), "Package updated...");
			// The listener is null when the no-argument constructor was used, and the update is
			// then only logged.
			if (m_upgradeListener != null)
			{
				m_upgradeListener.onUpgrade();
			}
		}
	}


}
