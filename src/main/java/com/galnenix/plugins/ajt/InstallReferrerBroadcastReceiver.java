/*
 * Forwards each received broadcast to every receiver class named in the app's manifest meta-data
 * under keys starting with INSTALL_REFERRER_PREFIX. onReceive gets those class names from
 * getInstallReferrers and skips any class that can't be loaded. callReceiver then builds each
 * remaining class with its public no-argument constructor and hands it the same context and
 * intent. Constructor failures are logged and the loop moves on. Because the names are collected
 * in a HashSet, a class listed under several keys runs once, in no fixed order.
 */
package com.galnenix.plugins.ajt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Lets onReceive catch every reflection failure from callReceiver as one type and carry on
	 * with the next class.
	 */
	private static class ConstructorException
		extends Exception
	{
		public ConstructorException( String detailMessage, Throwable throwable )
		{
			super( detailMessage, throwable );
		}
	}
	
	/**
	 * Meta-data keys that start with this prefix carry a receiver class name as their value; the
	 * rest of the key is ignored.
	 */
	public static final String INSTALL_REFERRER_PREFIX = "com.galnenix.plugins.installreferrer.";
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		log( "onReceive()" );
		
		Set<String> installReferrers = getInstallReferrers( context );
		
		for( String installReferrer: installReferrers )
		{
			Class<?> cls;
			
			try
			{
				cls = Class.forName( installReferrer );
			}
			catch( ClassNotFoundException e )
			{
				// A class name that isn't on the classpath is skipped without logging.
				continue;
			}
			
			try
			{
				callReceiver( cls, context, intent );
			}
			catch( ConstructorException e )
			{
				String m = String.format( "Failed to instantiate %s", installReferrer );
				logError( m, e );
			}
		}
	}
	
	private void logError( String message )
	{
		Log.e( getClass().getName(), message );
	}
	
	private void logError( String message, Throwable throwable )
	{
		logError( message );
	}
	
	private void log( String message )
	{
		Log.d( "Install Referrer", message );
	}
	
	private Set<String> getInstallReferrers( Context context )
	{
		Set<String> ret = new HashSet<String>();
		
		ApplicationInfo applicationInfo;
		
		try
		{
			applicationInfo =
				context
					.getPackageManager()
					.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			String m =
				String.format( "Failed to find package name: %s", context.getPackageName() );
			logError( m, e );
			// Failing to find the app's own package ends onReceive with this exception instead of
			// skipping the referrers.
			throw new IllegalStateException( m, e );
		}
		
		Bundle bundle = applicationInfo.metaData;
		
		for( String k : bundle.keySet() )
		{
			if( !k.startsWith( INSTALL_REFERRER_PREFIX ) )
			{
				continue;
			}
			
			String className = bundle.getString( k );
			
			ret.add( className );
		}
		
		return ret;
	}
	
	private void callReceiver( Class<?> cls, Context context, Intent intent )
		throws ConstructorException
	{
		if( context == null )
		{
			log( "context == null" );
		}
		else
		{
			log( "Package name = " + context.getPackageName() );
		}
		
		BroadcastReceiver receiver;
		
		try
		{
			// getConstructor finds only a public no-argument constructor; a class without one ends
			// up as a ConstructorException.
			Constructor<?> ctor = cls.getConstructor();
			
			receiver = (BroadcastReceiver)ctor.newInstance();
		}
		catch( NoSuchMethodException e )
		{
			String m = String.format( "%s's ctor is not found", cls.getName() );
			
			throw new ConstructorException( m, e );
		}
		catch( InvocationTargetException e )
		{
			String m = String.format( "%s's ctor failed", cls.getName() );
			
			throw new ConstructorException( m, e );
		}
		catch( InstantiationException e )
		{
			String m = String.format( "%s's ctor failed", cls.getName() );
			
			throw new ConstructorException( m, e );
		}
		catch( IllegalAccessException e )
		{
			String m = String.format( "%s's ctor failed", cls.getName() );
			
			throw new ConstructorException( m, e );
		}
		
		// Runs synchronously with the same context and intent; exceptions the receiver throws are
		// caught neither here nor in onReceive.
		receiver.onReceive( context, intent );
	}
}
