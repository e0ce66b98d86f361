package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 *	Service for PTT calls
 *	provides methods to indicate whether a call is currently attempted
 **/
public class PTTService extends Service {
   /**
    * Built from the runtime class, so a subclass logs under its own name.
    */
   private final String TAG = this.getClass().getSimpleName( );

   private static AndroidAudioManager audioManager;
   
   /**
    * Volatile so a change made on one thread is seen at once by the others that read these flags.
    */
   public volatile static boolean callStarted = false;
   public volatile static boolean lockOrientation = false;
   //time at which the PTT button went down, 0 while it is up
   public static long BUTTON_DOWN = 0;
   /**
    * toggleCall asks for RECORD_AUDIO only when this is false on API 23+ and the list below
    * contains it.
    */
   public static boolean permissionsGranted = false;

   public static List< String > missingPermissions = new ArrayList< String >( );
   
   public volatile ClientDescriptor lastSpeaker;
   public volatile ClientDescriptor currentSpeaker;
   private volatile TelephonyManager telephonyManager;
   private volatile LocationManager locationManager;
   private volatile NotificationManagerCompat mNotificationManager;
   private volatile SparseArray< Chat > openChats;
   private volatile PositionDescriptor lastPosition;
   /**
    * Location method the sources were last registered for. A change forces unregistering and
    * rebuilt timers.
    */
   private int registeredLocationMethod;
   private AndroidPTTClient pttClient;
   private Handler serviceHandler;
   private LocationListener locationListener;
   private PhoneStateListener phoneStateListener;
   /**
    * Kept in milliseconds and meters, and never below 1000 ms or 1 m once set by
    * registerLocationUpdates.
    */
   private long location_min_time;
   private int  location_min_dist;
   private volatile Handler locationUpdateTimer;
   private long sendInterval;
   private Runnable locationUpdateBuilder, locationUpdateSender;
   
   /**
    * While true, each startCall restarts the inactivity timer.
    */
   private boolean inactivityTimerActive;

   /**
    * Posts or clears the chat notification for msg. The notification id is the sender id, but 0
    * for every group message, so all group chats share one notification and one set of
    * PendingIntent request codes.
    */
   public void updateMessageNotification( GenericMessage msg )
   {
      int id = msg.getSenderId( );
      String name = msg.getSenderAlias( );
      
      if ( PTTMessageConstants.GROUP_CHAT_TYPE.equals( msg.getType( ) ) )
         id = 0;

      if ( mNotificationManager == null )
         mNotificationManager = NotificationManagerCompat.from( this );

      if ( msg.isRead( ) )
      {
         mNotificationManager.cancel( id );
         chatIds.remove( id );
      }
      else
      {
         chatIds.put( id, 0 );
         int icon = R.drawable.chat_selected_unread;
         
         long when = msg.getReceiveDate( ).getTime( );
         
         String body = "";
         
         // Any failure reading the text leaves the body empty; the notification is still shown.
         try
         {
            body = msg.getTextBody( ).getText( );
         }
         catch ( Exception e )
         {}
         // Caps the text at 80 characters: a 100 character body becomes its first 77 characters
         // plus "...".
         if ( body.length( ) > 80 )
            body = body.substring( 0, 77 ) + "...";
         
         //add group name to group messages notification
         if ( PTTMessageConstants.GROUP_CHAT_TYPE.equals( msg.getType( ) ) )
         {
            try
            {
               // The group name comes from the open chat at key 0, matching id 0 above, and is
               // appended to the alias with no separator. A null chat map ends up in the catch
               // below.
               Chat groupChat = getOpenChats( ).get( 0 );
               name += groupChat != null ? groupChat.getGroupName( ) : "";
            }
            catch ( Exception e )
            {
               Log.e( TAG, "error", e );
            }
         }

         //if clicked, will open the app with the chat view of the sender
         Intent intent = new Intent( this, ElvirixTabActivity.class );
         // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP with
         // SINGLE_TOP reuses a running ElvirixTabActivity instead of stacking a new one.
         intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
         intent.putExtra( "OpenChat", id );
         
         ChatChannelID = "TalkIP_channel_chat";
         // From API 31 a PendingIntent must state its mutability, otherwise creating it throws.
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
         {
            // The request code id keeps one PendingIntent per chat, and FLAG_UPDATE_CURRENT puts
            // the new extras into an existing one with the same id.
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), R.drawable.icon ) )
                  .setBadgeIconType( NotificationCompat.BADGE_ICON_LARGE )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE ) );
         }
         else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
         {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), R.drawable.icon ) )
                  .setBadgeIconType( NotificationCompat.BADGE_ICON_LARGE )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
         }
         else
         {
            // Before API 23, setOnlyAlertOnce keeps later updates under the same id from alerting
            // again.
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), ChannelID )
                  .setLargeIcon( BitmapFactory.decodeResource( getResources( ), icon ) )
                  .setSmallIcon( icon )
                  .setContentTitle( name )
                  .setContentText( body )
                  .setAutoCancel( true )
                  .setOnlyAlertOnce( true )
                  .setLights( Color.BLUE, 500, 2000 )
                  .setWhen( when )
                  .setContentIntent(
                        PendingIntent.getActivity( this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
         }
         
         // Inline reply via RemoteInput is only added from API 20.
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
         {
            String replyLabel = getResources( ).getString( R.string.chat_message_reply ) + " " + name;
            // The receiver must read the reply text under this same key.
            RemoteInput remoteInput = new RemoteInput.Builder( "key_text_reply" ).setLabel( replyLabel ).build( );
            
            // Build a PendingIntent for the reply action to trigger.
            Intent replyIntent = new Intent( this, IntentReceiver.class );
            replyIntent.setAction("com.ptt.send.message");
            // UserId is 0 for group chats, like the notification id.
            replyIntent.putExtra("UserId", id );
            replyIntent.putExtra("Alias", name );

            // Flag indicating that if the described PendingIntent already exists, the current one should be updated
            PendingIntent replyPendingIntent = null;
            
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 167772160 );
            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 134217728 );
            else
               replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext( ), id,
                                                               replyIntent, 134217728 );
            
            Log.d( TAG, "no exception trigger reply" );
            
            // Create the reply action and add the remote input.
            NotificationCompat.Action action = 
                  new NotificationCompat.Action.Builder( R.drawable.ic_chat_send,
                                                         replyLabel, replyPendingIntent )
                  .addRemoteInput( remoteInput ).setAllowGeneratedReplies( true ).build( );
            
            // Build the notification and add the action.
            notificationBuilder.addAction( action );
         }

         notificationBuilder.build( );
         // Notifying with the same id replaces the earlier notification for this chat.
         mNotificationManager.notify( id, notificationBuilder.build( ) );
      }
   }

   Hashtable< Integer, Integer > chatIds;
   String ChannelID;

   String ChatChannelID;
   NotificationCompat.Builder notificationBuilder;
   @SuppressWarnings("deprecation")
   private void registerLocationUpdates( )
   {
      if ( locationManager == null )
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );

      if ( telephonyManager == null )
         telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

      int oldLocationMethod = getDesiredLocationMethod( );
      boolean useNewInterval = registeredLocationMethod != oldLocationMethod;

      // A method change unregisters all sources but keeps the timers; they are rebuilt further
      // down.
      if ( useNewInterval )
      {
         registeredLocationMethod = oldLocationMethod;
         removeLocationUpdates(false);
      }

      // Properties are in seconds, defaulting to 15 s and 30 s, and 50 m for the distance. The
      // clamps keep zero or negative values away from postDelayed and requestLocationUpdates.
      long lt1 = pttClient.getLongProperty( "user.lbs.locateInterval", 15l ) * 1000l;

      int dt1 = pttClient.getIntProperty( "user.lbs.gpsDelta", 50 );

      long st1 = pttClient.getLongProperty( "user.lbs.sendInterval", 30l ) * 1000l;
      
      lt1 = Math.max( lt1, 1000l );
      dt1 = Math.max( dt1, 1 );
      st1 = Math.max( st1, 1000l );

      long tdelta = 0;

      // With nothing changed this returns early, so no source is registered again.
      if ( lt1 != location_min_time || dt1 != location_min_dist || st1 != sendInterval || useNewInterval )
      {
         location_min_time = lt1;
         location_min_dist = dt1;
         sendInterval = st1;
         
         removeLocationTimer( );
         oldLocationMethod = getDesiredLocationMethod( );
         
         // Method 0 leaves the timers removed and skips the registration below.
         if ( oldLocationMethod == 0 )
            return;

         // Pads the locate period to exactly one hour (min time + (3600000 - min time)). The send
         // period becomes sendInterval + tdelta, e.g. 30000 + 3585000 = 3615000 ms with the 15 s
         // and 30 s defaults.
         if ( oldLocationMethod == 2 )
            tdelta = 3600000l - location_min_time;// 60 minute trigger interval

      }
      else
         return;

      // removeLocationTimer above nulled the handler, so both runnables are built again with the
      // new tdelta.
      if ( locationUpdateTimer == null )
      {
         locationUpdateTimer = new Handler( Looper.getMainLooper( ) );
         
         final long tdelta1 = tdelta;
         
         //for streaming mode: round-robin trigger for updates based on trigger intervals
         locationUpdateBuilder = new Runnable( )
         {
            // Reschedules itself until removeLocationTimer removes it and nulls the handler.
            // location_min_time is read anew on every run.
            public void run( )
            {
               if ( pttClient != null )
                  buildLocationUpdate( );

               if ( locationUpdateTimer != null )
                  locationUpdateTimer.postDelayed( this, location_min_time + tdelta1 );
            }
         };
         
         locationUpdateTimer.postDelayed( locationUpdateBuilder, location_min_time + tdelta );
         
         //for streaming mode: round-robin trigger for updates based on send intervals
         locationUpdateSender = new Runnable( )
         {
            // While disconnected nothing is sent, but the loop keeps rescheduling.
            public void run( )
            {
               if ( pttClient != null && pttClient.isConnected( ) )
                  sendLocationUpdate( );

               locationUpdateTimer.postDelayed( this, sendInterval + tdelta1 );
            }
         };
         
         locationUpdateTimer.postDelayed( locationUpdateSender, sendInterval + tdelta );
         Log.i( TAG, "new locateInterval initiated with: " + ( location_min_time + tdelta ) + "s interval and " + location_min_dist +
               "m min distance, cell based" + ( getDesiredLocationMethod( ) == 1 ? " and GPS" : "" ) + ", sendInterval: " + ( sendInterval + tdelta1 ) + "ms" );
      }

      //register the location sources for the current location method
      serviceHandler.post( new Runnable( )
      {
         public void run( )
         {
            switch ( registeredLocationMethod )
            {
               case 0:
                  buildLocationUpdate( );
                  return;

               // Cases fall through. Methods 1, 2 and 3 all reach the cell-location block, and
               // only the break after it goes on to clear lastPosition.
               case 1:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {
                        Log.e( TAG, "requestLocationException " + e );
                     }
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );
                  // fall through

               case 2:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {}
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );
                  // fall through

               case 3:
                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                  {
                     // Missing background location on API 29+ is only logged; registration is
                     // still tried.
                     if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission( Manifest.permission.ACCESS_BACKGROUND_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                        Log.e( TAG, "ACCESS_BACKGROUND_LOCATION permission not yet granted!" );

                     try
                     {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener );
                     }
                     catch ( IllegalArgumentException e )
                     {}
                  }
                  else
                     Log.e( TAG, "ACCESS_FINE_LOCATION permission not yet granted!" );

                  if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                     try
                     {
                        // On API 31+ without fine location no cell listener is registered. Instead
                        // the first live activity (tab, then login, then dialogs) is asked for the
                        // permission.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                        {
                           Activity activity = ElvirixTabActivity.getInstance( ) == null ? LoginActivity.getInstance( ) == null ? NotifyDialogsActivity.getInstance( ) : LoginActivity.getInstance( ) : ElvirixTabActivity.getInstance( );
                           if ( activity != null )
                           {
                              try
                              {
                                 Log.e( TAG, "READ_PHONE_STATE permission not yet granted!" );
                                 activity.requestPermissions( new String [ ]
                                 { Manifest.permission.ACCESS_FINE_LOCATION }, 74565 );
                              }
                              catch ( Exception e )
                              {
                                 Log.e( TAG, "requestPermission failed " + e );
                              }
                           }
                        }
                        else
                           telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION );
                     }
                     catch ( Exception e )
                     {
                        Log.e( TAG, "could not listen to cell location permission denied " + e );
                     }
                  else
                     Log.e( TAG, "ACCESS_COARSE_LOCATION permission not yet granted!" );

                  break;

               default:
                  return;// do nothing
            }

            // Reached only after the switch breaks, so the next fix is not compared against an old
            // position.
            lastPosition = null;
         }
      } );
   }

   /**
    * Cancels both runnables and drops the handler so the next registration builds fresh ones. Does
    * nothing when no timer exists.
    */
   private void removeLocationTimer( )
   {
      if ( locationUpdateTimer != null )
      {
         locationUpdateTimer.removeCallbacks( locationUpdateBuilder );
         locationUpdateTimer.removeCallbacks( locationUpdateSender );
         locationUpdateTimer = null;
      }
   }
   
   @SuppressWarnings("deprecation")
   private void removeLocationUpdates( boolean removeTimer )
   {
      if ( telephonyManager == null )
         telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
   
      if ( telephonyManager != null )
         try { telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY ); }
         catch ( Exception e )
         { Log.e( TAG, "listen failed " + e ); }
   
      if ( locationManager == null )
         locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
   
      if ( locationManager != null )
         locationManager.removeUpdates( locationListener );
   
      //also stop the periodic build and send timers
      if ( removeTimer )
         removeLocationTimer( );
   }
   
   public PTTClient getClient( )
   {
      return pttClient;
   }

   public ClientListController getClientListController( )
   {
      return pttClient == null ? null : pttClient.getClientListController( );
   }

   public GroupListController getGroupListController( )
   {
      return pttClient == null ? null : pttClient.getGroupListController( );
   }

   public CallController getCallController( )
   {
      return pttClient == null ? null : pttClient.getCallController( );
   }

   /**
    * Unlike the accessors around it, this needs pttClient set.
    */
   public StatusDescriptor getStatusDescriptor( int userId )
   {
      return pttClient.getStatusDescriptor( userId );
   }

   public SparseArray< Chat > getOpenChats( )
   {
      return this.openChats;
   }

   public GenericMessageTypeHandler getMessageTypeHandler( MessageType messageType )
   {
      // Null when either the client or its message controller is absent.
      return pttClient == null ? null : pttClient.getMessageController( ) != null ? pttClient.getMessageController( ).getHandler( messageType ) : null;
   }

   public GenericMessageController getMessageController( )
   {
      return pttClient == null ? null : pttClient.getMessageController( );
   }

   /**
    * Returns false and does nothing when nobody is speaking. When this client is the speaker
    * (reference comparison), the halt targets lastSpeaker, which must then be set.
    */
   public boolean haltCall( )
   {
      boolean rc = currentSpeaker != null;

      if ( rc )
      {
         int targetUserId = currentSpeaker == getClient( ).getClientDescriptor( ) ? lastSpeaker.userId : currentSpeaker.userId;

         getCallController( ).haltCall( targetUserId );
      }

      return rc;
   }

   /**
    * On API 23+ with RECORD_AUDIO missing, this only asks the existing activities for it and
    * neither starts nor stops a call. A call starts only while BUTTON_DOWN is 0, so repeated
    * presses don't restart it. Stopping resets it to 0.
    */
   public void toggleCall( boolean forceStop )
   {
      if ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted ) && missingPermissions != null && missingPermissions.contains( Manifest.permission.RECORD_AUDIO ) )
      { // request permission
         Log.e( TAG, "RECORD_AUDIO permission not yet granted!" );

         try
         {
            if ( ElvirixTabActivity.getInstance( ) != null )
               ElvirixTabActivity.getInstance( ).requestPermissions( new String [ ]
               { Manifest.permission.RECORD_AUDIO }, 144471 );

            if ( LoginActivity.getInstance( ) != null )
               LoginActivity.getInstance( ).requestPermissions( new String [ ]
               { Manifest.permission.RECORD_AUDIO }, 144471 );
         }
         catch ( Exception e )
         {
            Log.e( TAG, "requestPermission RECORD_AUDIO failed " + e );
         }

         return;
      }

      if ( callStarted || forceStop )
      {
         stopCall( false );
         BUTTON_DOWN = 0;
      }
      else if ( BUTTON_DOWN == 0 )
      {
         BUTTON_DOWN = System.currentTimeMillis( );
         startCall( false );
      }
   }
   
   /**
    * The inactivity timer is restarted before the busy check, so a busy attempt still counts as
    * activity. startCallFlag is 1 with no session or an unjoined SOS session, and 2 for a ready
    * session. An active SOS call returns without change.
    */
   public void startCall( boolean lockOrientation )
   {
      //restart the inactivity timer while it is active
      if ( inactivityTimerActive )
      {
         scheduleInactivityTimer( true );
      }
      
      if ( pttClient.getBusy() == 1 )
         return;

      PTTService.lockOrientation = lockOrientation;

      SessionController scc = getCurrentSession( );
      
      if ( scc == null )
      {
         callStarted = true;         
         audioManager.startCallFlag = 1;
      }
      else if ( scc.isSosSession( ) )
      {
         if ( !scc.isReady( ) ) // join SOS call
         {
            callStarted = true;
            audioManager.startCallFlag = 1;
         }
         else if ( scc.isSosCallActive( ) ) // SOS call already active
         {
            return;
         }
         else
         {
            callStarted = true;
            audioManager.startCallFlag = 2;
         }        
      }
      else // GC, ready
      {  
         callStarted = true;
         audioManager.startCallFlag = 2;
      }
   }

   /**
    * Always restarts the inactivity timer. The flag is 3 except in a ready SOS session, which gets
    * 2 unless the last notification is 3, in which case nothing starts.
    */
   public void startDispatcherCall( )
   {
      scheduleInactivityTimer( true );

      SessionController scc = getCurrentSession( );
      
      if ( scc == null )
      {
         callStarted = true;
         audioManager.startCallFlag = 3;
      }
      else if ( scc.isSosSession( ) )
      {
         if ( !scc.hasReadyClient( )) // dispatcher join SOS call
         {  
            callStarted = true;
            audioManager.startCallFlag = 3;
         }
         else if ( scc.getLastNotification( ) == 3 )
         {
            return;     
         }
         else // talk allowed
         {            
            callStarted = true;
            audioManager.startCallFlag = 2;
         }        
      }
      else // lets go
      {
         callStarted = true;
         audioManager.startCallFlag = 3;
      }
   }
}
