package de.zaldevex.telco.voip.api.calls;

import com.elvirix.obfuscated.LocaleManager;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is just data storage for PTT calls. It's able to store the call on disk, restore it and play it back.
 */
public class IncomingCallData implements SessionControllerListener {
  static final Log    log = LogFactory.getLog(IncomingCallData.class);
  
  
  /**
   * unique call id to identify this call
   */
  int callId;

  /**
   * trace lots of debugging info
   */
  boolean debug = false;

  /**
   * time in ms of the last incoming data block
   */
  private long lastDataTime = System.currentTimeMillis();

  /**
   * for live calls: writer for the compressed audio data that is stored to disk
   */
  private DataOutputStream recordWriter     = null;

  /**
   * pipe that feeds newly added audio data into a running playback
   */
  private DataOutputStream playbackPipe      = null;

  /**
   * for passive calls: the audio player
   */
  private DecodingPlayer   player         = null;


  /**
   * whether this call has been active (played back or responded to)
   */
  private boolean active    = false;

  /**
   * the decoder thread of a running playback
   */

  Thread                playbackThread    = null;

  /**
   * list of listeners that have to be informed when a call is stopped, etc.
   */
  private Vector        listeners         = new Vector();



  /**
   * group of the call and description of its recipients
   */
  private int  groupId=-1;
  private String callTarget = null;

  /**
   * storage object to store the call onto
   */
  private StoredObject storedObject;

  /**
   * the originator of the call (initiating call)
   */
  private ClientDescriptor originator;

  /**
   * the type of the call (0 group, 1 direct, 2 dispatchers, 3 session)
   */
  private int type;

  /**
   * the codec used for this call
   */
  private PTTCodec codec;

  /**
   * in group calls, this is the speaker that has the call right now
   */
  private String speaker;

  /**
   * time when this call came in
   */
  private long   time;

  /**
   * session this call belongs to
   */
  private String sessionId      = null;
  private SessionController  session   = null;
  private ClientDescriptor[] recipientDescriptors = new ClientDescriptor[0];

  PlaybackController controller;

  /**
   * create a call object for playback of a stored call
   * @param storedObject the stored object that can be reconstruct the call
   */
  public IncomingCallData(PlaybackController controller, StoredObject storedObject) {
    if (controller == null)
      throw new IllegalArgumentException("param is null");

    if (storedObject == null)
      throw new IllegalArgumentException("param is null");

    this.controller = controller;
    this.storedObject = storedObject;
    originator = new ClientDescriptor();
    // originator must already exist because loadObject fills its fields in place.
    loadObject();
  }

  /**
   * create a call object for a new call
   * @param storedObject storage object to write this call to
   */
  public IncomingCallData(PlaybackController controller, StoredObject storedObject, ClientDescriptor originator, int type, SessionController session, PTTCodec codec, String speaker) {
    if (originator == null)
      throw new IllegalArgumentException("param is null");

    this.controller = controller;
    this.storedObject = storedObject;
    this.originator = originator;
    this.type = type;
    this.codec = codec;
    this.speaker = speaker;
    this.time = System.currentTimeMillis();
    this.session = session;
    String s = "";
    if (session!=null){
      // A non-null sessionId makes isActive and isPlaying follow the session state instead of the
      // player.
      this.sessionId = session.getSessionId() + session.getTargets("", false);
      // An originator without an alias is replaced by the session target that has the same userId.
      if (originator.alias==null) {
        for (ClientDescriptor d : session.getTargetList()) {
          if (d.userId == originator.userId) {
            this.originator = d;
            break;
          }
        }
      }
    }


    switch (this.type) {
      case 1: // direct call
        try {
          // When this client is itself the originator, no receiver is known. Otherwise the
          // receiver is this client, and its own alias becomes the target.
          if (this.originator.equals(controller.getController().getConnector().getClientDescriptor())) {
            log.warn("Can't get call target for direct call, no receiver stored");
          } else
            callTarget = controller.getController().getConnector().getClientDescriptor().alias;
        } catch (Exception ex) {
          log.warn("Can't get call target for direct call", ex);
        }
        break;

      case 0: // group call
        try {
          // A stored group wins. The originator's current group is used only when none is stored
          // (-1).
          groupId =storedObject.getIntValue("group", -1);
          if (groupId==-1)
            groupId =this.originator.currentGroupId;
          callTarget = LocaleManager.getText("USER_TABLE_PANE_GROUP") + " ";
          callTarget += controller.getController().getConnector().getGroupListController().getMyGroup(groupId).group.getGroupName();
        } catch (Exception ex) {
          // If the lookup fails, callTarget may keep the group label without a name.
          log.warn("Can't get call target for group call, groupId "+groupId);
        }
        break;

      case 2: // dispatcher call
        callTarget = LocaleManager.getText("PTT_CLIENT_GUI_DISPATCHER");
        break;

      case 3: // session call
        if (session!=null){
          try {
            groupId =storedObject.getIntValue("group", -1);
            if (session.getTopic()!=null && !session.getTopic().isEmpty())
              callTarget = session.getTopic() + " ";
            else
              callTarget = s;
            callTarget += session.getTargets(", ", false);

            // A call without a codec counts as a session call (see isSession), so it follows
            // session member changes.
            if(codec==null) {
              session.addListener(this);
            }
          } catch (Exception ex) {
            log.warn("Can't get call target for session call");
          }
        }
    }

    if (storedObject!=null){
      try {
        // Part 0 holds the length-prefixed audio blocks. An open recordWriter is what makes isLive
        // return true. Without a storedObject nothing is recorded and the call is never live.
        recordWriter = new DataOutputStream(storedObject.addPart(0));
      } catch (IOException x) {
        log.error("DirectCallData",x);
      }

      // This runs after recordWriter is opened, so the stored metadata is written even if opening
      // part 0 failed.
      saveObject();  // saves time and call type
    }
  }

  /**
   * create a call object for a new call
   * @param storedObject storage object to write this call to
   */
  public IncomingCallData(PlaybackController controller, StoredObject storedObject, ClientDescriptor originator, int type, PTTCodec codec) {
    this(controller, storedObject, originator,type, null, codec,null);
  }

  /**
   * create a call object for a new call
   * @param storedObject storage object to write this call to
   */
  public IncomingCallData(PlaybackController controller, StoredObject storedObject, ClientDescriptor originator, int type, PTTCodec codec, String speaker) {
    this(controller, storedObject, originator,type,null, codec,speaker);
  }

  public String getCallTarget (){
    return callTarget;
  }

  /**
   * write the call structure to the storage object.
   */
  public void saveObject() {
    // The presence of "version" is what makes loadObject read the saved target, group, session and
    // active flag instead of deriving them from the type.
    storedObject.setTextValue("version", "3.8.0");
    storedObject.setIntValue("type", type);
    storedObject.setLongValue("time", time);
    storedObject.setIntValue("o.userId", originator.userId);
    storedObject.setIntValue("o.customerId", originator.customerId);
    storedObject.setTextValue("o.username", originator.username);
    storedObject.setTextValue("o.alias", originator.alias);
    storedObject.setIntValue("active", active?1:0);
    if (codec != null) {
      storedObject.setIntValue("codecNo", codec.codecNo);
      storedObject.setTextValue("codecParams", codec.codecParams);
    }

    storedObject.setTextValue("speaker", speaker);
    storedObject.setIntValue("group", groupId);
    storedObject.setTextValue("target", callTarget);
    if (sessionId!=null)
      storedObject.setTextValue("session", sessionId);

    try {
      storedObject.saveObject();
    } catch (IOException iox) {
      log.error("call", iox);
    }
  }

  public void loadObject() {
    type     = storedObject.getIntValue("type", -1);
    time     = storedObject.getLongValue("time", System.currentTimeMillis());
    originator.userId     = storedObject.getIntValue("o.userId", -1);
    originator.customerId = storedObject.getIntValue("o.customerId", -1);
    originator.username = storedObject.getTextValue("o.username");
    originator.alias = storedObject.getTextValue("o.alias");
    if (storedObject.hasParam("codecNo"))
      codec = new PTTCodec(storedObject.getIntValue("codecNo", 0), storedObject.getTextValue("codecParams"));

    speaker       = storedObject.getTextValue("speaker");
    if (storedObject.hasParam("version")){
      groupId = storedObject.getIntValue("group", -1);
      callTarget = storedObject.getTextValue("target");

      if (storedObject.hasParam("session"))
        sessionId = storedObject.getTextValue("session");
      // Versioned objects that have no "active" value count as active.
      active   = (storedObject.getIntValue("active", 1)==1);
    } else {
      // stored without version: derive the target from the call type
      active = true;
      // Unknown types, including the -1 default, leave callTarget null, and getRecipients then
      // returns "".
      switch (type) {
        case 1:
          callTarget = getOriginator().alias;
          break;

        case 0:
          callTarget = "All in Group";
          break;

        case 2:
          callTarget = "Dispatchers";
          break;

        case 3:
          callTarget = "All in Session";
      }
    }
  }

  public ClientDescriptor getOriginator() {
    return originator;
  }

  public int getType() {
    return type;
  }

  public PTTCodec getCodec() {
    return codec;
  }

  public String getSpeaker() {
    return speaker;
  }

  public boolean isStandalone() {
    return !isSession() && PTTStartCallRequest.isStandaloneCall(type);
  }

  public String getRecipients() {
    // A stored or computed target takes precedence. The fixed texts apply only when it is null.
    if (callTarget!=null)
      return callTarget;
    switch (type) {
      case 1:
        return getOriginator().alias;

      case 0:
        return "All in Group";

      case 2:
        return "Dispatchers";

      case 3:
        return "All in Session";

    }
     return "";
  }

  public long getTime() {
    return time;
  }

  /**
   * add compressed audio data to this call.
   * @param data the data, format depends on the codec of the call
   */
  public void addData(byte[] data) {
    lastDataTime = System.currentTimeMillis();
    DataOutputStream pipe = playbackPipe;
    if ((recordWriter!=null)&&(data!=null)) {
      try {
        // The length and the payload are written under one lock so blocks from concurrent callers
        // do not interleave. lastDataTime is updated even when data is null.
        synchronized(this) {
          recordWriter.writeInt(data.length);
          recordWriter.write(data);
          pipe = playbackPipe;
        }
      } catch (IOException iox) {
        log.error("addData", iox);
      }
    }

    // The same length-prefixed framing goes into a running playback, which is what runDecoder
    // parses.
    if ((pipe !=null)&&(data!=null)) {
      try {
        synchronized(this) {
          pipe.writeInt(data.length);
          pipe.write(data);
        }
        pipe.flush();
      } catch (IOException iox) {
        // ignored
      }
    }
  }

  /**
   * Tell the call the conversation is finished. This closes the playback pipe and the record writer.
   */
  public void callFinished() {
    if (playbackPipe !=null) {
      if (debug) log.info("callFinished close pipedOutput " + playbackPipe + " this " + this);
      try {
        synchronized(this) {
          playbackPipe.close();
        }
        playbackPipe =null;
      } catch (IOException iox) {
        log.warn("callFinished", iox);
      }
    }

    try {
      if (recordWriter ==null) {
        if (debug) log.warn("callRecord writer is null in callFinished");
      } else {
        synchronized(this) {
          recordWriter.close();
        }
        recordWriter =null;
      }
    } catch (IOException iox) {
      log.warn("callFinished", iox);
    }
  }

  /**
   * start the playback of this call
   * @param player the audio player that is able to decode this call from its codec
   */
  public void startPlayback(DecodingPlayer player) {
   if(debug) log.info("startPlayback "+player);
    beginPlayback(player);
    for (int i=0;i < listeners.size();i++){
      ((IncomingCallDataListener)listeners.elementAt(i)).onPlaybackStarted(this);
    }
  }

  /**
   * start the playback of this call
   * @param player the audio player that is able to decode this call from its codec
   */
  private void beginPlayback(DecodingPlayer player) {
    // The check and the assignment share one lock, so two concurrent starts cannot both install a
    // player.
    synchronized (this) {
      if (player==null)
        throw new IllegalArgumentException("null argument");

      if (this.player!=null) {
        log.info("tried to start playback, but player already running");
        return;
      }
      this.player = player;
    }

    try {
      // if we are passive, just play back the data either from disk or from live recording
      synchronized (this) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Copies everything recorded so far in part 0. Blocks that arrive later reach the decoder
      // through the pipe chained after it.
      IOUtils.copy(storedObject.getPart(0),baos);

      // create a pipe that goes into the audio player
      PipedInputStream  pipedInput  = new PipedInputStream();
      PipedOutputStream pipedOutput = new PipedOutputStream(pipedInput);

      InputStream[]  inputs = {new ByteArrayInputStream(baos.toByteArray()), pipedInput};
      ChainedInputStream chis = new ChainedInputStream(inputs);
      // create a pipe that we write into
      playbackPipe = new DataOutputStream(pipedOutput);

      // now read all (or all currently available) data in the thread called below
      startBufferThread(chis);
      }

      // A call that is not live gets no more data, so closing the pipe at once lets the chained
      // stream end after the stored bytes.
      if(!isLive())
        playbackPipe.close();
    } catch (IOException iox) {
      log.error("startPlayback",iox);
    }
  }

  private void startBufferThread(final ChainedInputStream input){
    if(debug) log.info(" startPlayback " + input);

    if (input==null){
      throw new IllegalArgumentException("input was null");
    }

    new Thread("FillBuffer"){
      @Override
      public void run(){
        try{
          // determine target buffer length in ms, only audio buffers above 200ms are buffered
          int targetBufferTime = Math.max(200, (controller!=null) ? controller.getController().getConnector().getAudioBuffer() : 0);
          if(targetBufferTime == 200)
            targetBufferTime = 0;

          // The prebuffer size is 153 bytes per whole 200 ms of targetBufferTime, using integer
          // division. For example, 1000 ms gives 5 * 153 = 765 bytes, and 300 ms gives 1 * 153 =
          // 153 bytes.
          int targetBufferLength = (targetBufferTime/200) * 153;

          if(debug) log.info("target buffer length in ms: " + targetBufferTime + " - bytes: " + targetBufferLength);

          byte[] audio = new byte[targetBufferLength];
          int lastPos = 0;

          while(lastPos < targetBufferLength){
            try{
              int size = new DataInputStream(input).readInt();
              if(size <=  103){
                // short data parts: reduce the target buffer length accordingly
                targetBufferLength = (targetBufferTime/200) * 103;

                if(debug){
                  if(size < 103)
                    log.warn("stream was shorter than target buffer, new buffer target (ms): " + targetBufferTime + " - bytes: " + targetBufferLength);
                  else
                    log.warn("got low speex quality (or stream was shorter than target buffer), new buffer target (ms): " + targetBufferTime + " - bytes: " + targetBufferLength);
                }
              }

              // Grows the array so the 4-byte length header and the payload both fit. Only the
              // first lastPos bytes are carried over into the new array.
              if((lastPos+size+4) > audio.length){
                if(debug) log.info("increasing temporary buffer length: " + (lastPos+size+4));

                byte[] tmp = audio.clone();
                audio = new byte[lastPos+size+4];

                System.arraycopy(tmp, 0, audio, 0, lastPos);
              }

              // write length of next audio data part
              ByteBuffer buf = ByteBuffer.allocate(4);
              // The length header is big-endian, the same order that DataInputStream.readInt in
              // runDecoder expects.
              buf.order(ByteOrder.BIG_ENDIAN);
              buf.putInt(size);
              ((Buffer) buf).flip();
              System.arraycopy(buf.array(), 0, audio, lastPos, 4);
              lastPos += 4;

              // write audio data
              new DataInputStream(input).readFully(audio, lastPos, size);
              lastPos += size;

              log.info("current buffer length: " + lastPos);
            }catch(Exception ex){
              log.warn(ex.fillInStackTrace());

              // Any read failure ends prebuffering. Whatever was gathered up to lastPos is still
              // played ahead of the remaining input.
              break;
            }
          }

          if(debug) log.info("available audio buffer: " + lastPos);

          final ChainedInputStream playbackStream;

          // With nothing buffered, the decoder reads the input directly. Otherwise the buffered
          // bytes are played first and reading then continues from the same input.
          if(lastPos > 0){
            byte[] initialBuffer = new byte[lastPos];
            System.arraycopy(audio, 0, initialBuffer, 0, lastPos);

            if(debug){
              String s = "";
              for(int i = 0; i < initialBuffer.length; i++)
                s += " " + initialBuffer[i];

              log.warn("initial dynamic buffer: " + lastPos + " bytes: " + " - " + s);
            }

            // play the buffered data first, then the rest of the input
            PipedInputStream buffer = new PipedInputStream(new PipedOutputStream(initialBuffer), lastPos);

            playbackStream = new ChainedInputStream(buffer, input);
          }else{
            playbackStream = input;
          }

          // The decoder thread is started from the buffering thread only after prebuffering has
          // finished.
          playbackThread = new Thread("Decoder") {
            @Override
            public void run () {
              runDecoder(playbackStream);
            }
          };

          playbackThread.start();
        }catch(Exception ex){
          log.warn("startPlayback failed", ex);
        }
      }
    }.start();
  }

  /**
   * stop the playback of this call
   */
  public void stopPlayback() throws InterruptedException {
    if (playbackPipe !=null) {
      if (debug) log.info("pipedOutput stopPlayback close " + playbackPipe + " this " + this);
      synchronized(this) {
        try {
          playbackPipe.close();
        } catch (IOException iox) {
          log.warn("stopPlayback",iox);
        }
      }
    }
    // Call this only after a playback was started, because player is used here without a check.
    player.cancelPlayer();
  }

  /**
   * Checks if this call is still alive.
   * A session call is alive while its session is active, any other call while it is played back
   * and got data within PTTProtocol.PTT_MAX_DELAY.
   */
  public boolean isActive() {
    // A session call is alive while its session is active. Any other call is alive while a player
    // exists and the last data came in within PTT_MAX_DELAY.
    if (sessionId!=null)
      return (session!=null)?session.isActive():false;
    else
      return ((player!=null)&&((System.currentTimeMillis() - lastDataTime) < PTTProtocol.PTT_MAX_DELAY));
  }

  /**
   * Checks if this call is being played back!
   */
  public boolean isPlaying() {
    if (sessionId!=null)
      return (session!=null)?session.isActive():false;
    else
      return (player!=null);
  }

  public boolean hasBeenActive() {
    return active;
  }

  public void addListener(IncomingCallDataListener listener){
    // A listener that is already registered is ignored. The contains check runs outside the lock.
    if(!listeners.contains(listener))
      synchronized(this){
        listeners.addElement(listener);
      }
  }

  public synchronized void removeListener(IncomingCallDataListener listener){
    listeners.remove(listener);
  }

  public void dispose() {
    try {
      storedObject.deleteObject();
    } catch (IOException iox) {
      log.error("delete call", iox);
    }
  }

  /**
   * decodes the call data from the input and plays it back
   */
  private void runDecoder(InputStream input){
    DataInputStream decodingStream =  new DataInputStream(input);
    try {
      int len;
      // Each block is a 4-byte length followed by that many bytes. A length above 8192 ends
      // decoding. Zero or negative lengths are skipped without reading any payload.
      while ((len = decodingStream.readInt()) <= 8192) {
        if (len > 0) {
          byte [] data = new byte[len];
          decodingStream.readFully(data, 0, len);

          if (debug) {
            String s="";
            for (int i=0;i<len;i++) s+=" "+data[i];
            log.debug("got "+len+" bytes encoded audio: "+s);
          }

          player.processData(data, len);
        }
      }
    } catch (EOFException x) {
      if (debug) log.info("End of call data");
    } catch (IOException iox) {
      log.warn("reached end of call data in decoderThread: "+iox.getMessage());
    } catch (Exception x) {
      log.warn("Crash avoided.", x);
        if (controller!=null)
          controller.getController().getConnector().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);  
    } finally {
      try {
        decodingStream.close();
      } catch (Exception x) {
        log.error("decoderThread",x);
      }

      try {
        player.stopDecoder();
      } catch (Exception x) {
        log.error("decoderThread",x);
      }

      // Closing and clearing the pipe here makes later addData calls skip feeding a playback that
      // has ended.
      if (playbackPipe !=null) {
        if (debug) log.info("pipedOutput runDecoderThread close " + playbackPipe +" this " + this);
        try {
          playbackPipe.close();
        } catch (IOException iox) {
          log.error("decoderThread",iox);
        } catch (NullPointerException npx) {
          // ignore;
        }
        playbackPipe =null;
      }

      try {
        // Waits until the player has finished emitting audio before the call is marked done and
        // saved.
        player.waitPlayerCompleted();
      } catch (InterruptedException x) {
        // ignored
      }

      // player is cleared before listeners are told, so isPlaying reports false and beginPlayback
      // accepts a new player from inside a listener callback.
      DecodingPlayer p = player;
      player=null;
      onDecoderFinished(p);
    }
  }

  /**
   * Finishes a call that was only recorded. No player is passed to the listeners.
   */
  public void recordingCompleted(){
    onDecoderFinished(null);
  }

  /**
   * @param player can be null
   */
  private void onDecoderFinished(DecodingPlayer player) {
    synchronized(this){
      // Persisting active as 1 here means a finished call is never reported as missed after it is
      // reloaded.
      active=true; // not interesting anymore whether player had data
      playbackThread =null;
    }
    saveObject();
    notifyPlaybackCompleted(player);
  }

  private void notifyPlaybackCompleted(DecodingPlayer player){
    for (int i=0;i < listeners.size();i++){
      ((IncomingCallDataListener)listeners.elementAt(i)).onPlaybackCompleted(this, player);
    }
  }

  public void replayCall() {
    if (controller!=null)
      controller.playCall(this);
  }
  
  /**
   * debug string representation for this call
   */
  @Override
  public String toString() {
    return "Call("+originator.alias+" -> "+getRecipients()+")";
  }

  public boolean isLive() {
    return (recordWriter !=null);
  }

  @Override
  public void onMembersChanged() {
    if (session==null)
      return;

    // The call counts as answered once the session is active without auto-accept, or once it was
    // responded to.
    if (session.isActive() && !session.isAutoAccept())
      active=true;
    if (session.wasResponded())
      active=true;

    Collection c = session.getTargetList();
    if (c!=null){
      // A new array sized to the current member list is created each time.
      recipientDescriptors = (ClientDescriptor[])c.toArray(new ClientDescriptor[0]);
    }
    if (session.getTopic()!=null && !session.getTopic().isEmpty())
      callTarget = session.getTopic() + " ";
    else
      callTarget = "";
    callTarget += session.getTargets(", ", false);
    // Listeners are notified with a null player so they can refresh the changed target text.
    notifyPlaybackCompleted(null);
  }

  @Override
  public void onSessionCompleted() {
    if (session.getTopic()!=null && !session.getTopic().isEmpty())
      callTarget = session.getTopic() + " ";
    else
      callTarget = "";
    callTarget += session.getTargets(", ", false);
    notifyPlaybackCompleted(null);
  }

  public boolean isSession() {
    return (getCodec()==null);
  }

  public int[] getRecipientsIDs() {
    int[] recipients= new int[0];
    for (ClientDescriptor descriptor : recipientDescriptors)
      if (descriptor!=null) {
        recipients = Arrays.copyOf(recipients, recipients.length+1);
        recipients[recipients.length-1] = descriptor.userId;
      }
    return recipients;
  }
  
  public boolean isMissed () {
    // A ringing session is never missed. Otherwise a call is missed when it is neither alive now
    // nor was ever active.
    return ((session!=null) && (session.isRinging())) ? false:((!isActive() && !hasBeenActive()))  ;
  }

  public int getId() {
    return callId;
  }

  public int getGroupId () {
    return groupId;
  }
}
