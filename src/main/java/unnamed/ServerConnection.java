/*
 * Maintains the client's single link to the messaging server, either as HTTPS form posts (mode 1)
 * or as a persistent SSL socket (mode 2). Public methods build Hashtable requests keyed by
 * e_action and hand them to queueRequest; the thread started by the constructor runs run, which
 * sends a check request to learn the dispatch host and port, then finishConnect and pollLoop,
 * which drain the request queue one entry at a time. Each sent request moves onto a second queue
 * of awaiting replies, and handleResponse pops that queue in order to match every reply to its
 * request before notifying the SessionEventHandler. Failed sends and overdue socket replies go
 * through recoverSession, which queues a recover request built from the static credentials and
 * reopens the socket. handleServerLine parses server-pushed lines, and the static helpers do URL
 * encoding, UTF-8 aware decoding and XML entity unescaping.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ContactStatus;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.DeviceSettings;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.SessionEventHandler;
import com.ralnerex.messenger.ThemeLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Implements Runnable so the constructor can run the whole connection lifecycle on its own thread,
 * from the check request to the end of the poll loop.
 */
public final class ServerConnection implements Runnable {
  private final String device;
  private final String operator;
  /**
   * Outgoing requests in send order. Its monitor also guards serverHost and serverPort, and it is
   * the object that run and pollLoop wait on; queueRequest, stop and clearQueue notify it.
   */
  private final RingDeque requestQueue;
  /**
   * Requests already written out that still await a reply, oldest first. handleResponse removes
   * the head for each reply, so entries must be added in the same order the server answers.
   */
  private final RingDeque pendingQueue;
  /**
   * 1 means HTTPS posting and 2 means a persistent SSL socket, as compared throughout this class.
   */
  private int transportMode;
  /**
   * Once set, queueRequest rejects new requests and pollLoop exits as soon as the request queue is
   * empty.
   */
  private volatile boolean stopped;
  /**
   * Set only at the end of finishConnect, after the connection has been closed.
   */
  private volatile boolean ready;
  private volatile boolean socketOpen;
  /**
   * Set by a successful login or create reply; in HTTP mode it turns idle waits in pollLoop into
   * timed polling.
   */
  private volatile boolean loggedIn;
  private SessionEventHandler listener;
  private String cookie;
  /**
   * Server time token echoed back as e_time. It starts as the empty string, which the code treats
   * as unset, and each pushed line replaces it.
   */
  private String serverTime;
  /**
   * Milliseconds the HTTP poll loop waits before forcing a poll; reset to 2000 on traffic and
   * raised by 5000 after each idle wait.
   */
  private int pollTimeout;
  private String serverHost;
  private String serverPort;
  private String updateVersion;
  /**
   * Count of consecutive recoveries. While nonzero, queued requests raise the reconnecting notice;
   * a successful send resets it to 0.
   */
  private int failureCount;
  /**
   * Credentials of the last login or account creation, kept static so recoverSession can rebuild a
   * recover request; they are written under this instance's lock.
   */
  private static String userName;
  private static String password;
  private static String networkName;
  /**
   * Hash from the last successful login or create reply; while it is null, recoverSession only
   * waits and queues nothing.
   */
  private static String userHash;
  /**
   * True after showReconnecting was called, so the next successful send after failures calls
   * hideReconnecting exactly once.
   */
  private boolean pendingNotify;
  private boolean suspended;
  /**
   * Time at which the socket loop started waiting for a reply, or -1 when no reply is being timed;
   * pollLoop recovers once it is more than 20 seconds old.
   */
  private long lastActivity;
  private Connection genericConnection;
  private HttpConnection httpConnection;
  /**
   * Reader on the socket's input stream, replaced each time openSocket runs.
   */
  private StreamReaderTask responseReader;
  private OutputStream outputStream;
  /**
   * Reader for the current HTTP response body, valid only while postRequest runs; handleResponse
   * uses it for retrieve_file in HTTP mode.
   */
  private StreamReaderTask pollReader;
  private Random random;
  private PollingThread typingTimer;
  private MessengerSession session;
  /**
   * Progress target for the next send_file upload; set by sendFile and cleared by writeChunked
   * when the upload ends.
   */
  private ProgressBar pendingUpload;
  /**
   * Set by cancelUpload in socket mode, read between slices by writeChunked, which resets it.
   */
  private volatile boolean cancelUpload;
  private static final ServerUrls endpoints;
  private static final String httpUrl;
  private static final String socketUrl;
  private static String cachedKey;

  /**
   * Sends one request as a URL-encoded form POST and takes the reply from the response headers.
   * Returns true only when an e_result header arrived, after the request has been moved to
   * pendingQueue and handled; an I/O or security failure, or a reply without e_result, returns
   * false so pollLoop starts recovery.
   */
  private boolean postRequest(Hashtable params, String url) throws ProtocolException {
    boolean success = false;
    // Any request other than poll counts as activity, so the next idle wait in pollLoop starts
    // again from 2 seconds.
    if (params != null && !((String)params.get("e_action")).equals("poll")) {
      this.pollTimeout = 2000;
    }

    Hashtable headers = new Hashtable();
    this.listener.onNetworkActivity();
    // The empty string means no server time has been seen yet, so no e_time is added.
    if (this.serverTime != null && !this.serverTime.equals("")) {
      params.put("e_time", this.serverTime);
    }

    boolean sendFile = false;
    StringBuffer text = new StringBuffer();
    boolean first = true;

    String key;
    String value;
    // Builds key=value pairs joined by '&'; the loop's update step appends each pair after the
    // body has encoded its value, and the first flag keeps a separator off the front. Hashtable
    // order is unspecified, which form encoding allows.
    for(Enumeration keys = params.keys(); keys.hasMoreElements(); text.append(key + '=' + value)) {
      if (!first) {
        text.append('&');
      } else {
        first = false;
      }

      key = (String)keys.nextElement();
      value = encodeUrl((String)params.get(key));
      // An encoded value of send_file marks the upload request; letters and underscore pass
      // through encodeUrl unchanged, so the comparison still matches.
      if (value.equals("send_file")) {
        sendFile = true;
      }
    }

    byte[] body = text.toString().getBytes();
    ConnectionGuard g = ConnectionGuard.getInstance();
    Thread thr = Thread.currentThread();
    OutputStream out = null;

    try {
      // The thread is registered with the guard before the blocking open and again with the
      // connection once it exists; verify is called between later blocking steps, and release
      // always runs in finally.
      g.register(thr, null);
      // A random counter in the query string makes every request URL distinct, alongside the
      // no-cache header.
      long counter = this.random.nextLong();
      // Mode 3 is Connector.READ_WRITE, and the final true asks for timeout exceptions.
      this.httpConnection = (HttpConnection)Connector.open(ConnectionSetup.deviceUrl(url + "?cnt=" + counter), 3, true);
      g.register(thr, this.httpConnection);
      this.httpConnection.setRequestMethod("POST");
      ConnectionSetup.setUserAgent(this.httpConnection);
      this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      this.httpConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
      this.httpConnection.setRequestProperty("Cache-Control", "no-cache");
      if (this.cookie != null) {
        this.httpConnection.setRequestProperty("Cookie", this.cookie);
      }

      g.verify(thr);
      out = this.httpConnection.openOutputStream();
      g.verify(thr);
      ProgressBar upload = null;
      synchronized(this) {
        upload = this.pendingUpload;
      }

      // Only an upload that has a progress target is written in slices; any other body goes out in
      // one write.
      if (sendFile && upload != null) {
        this.writeChunked(body, out, false);
      } else {
        out.write(body);
      }

      g.verify(thr);
      // The reader is built before the headers are read because handleResponse needs it for
      // retrieve_file; for that action it is started only after handleResponse has set the binary
      // length.
      this.pollReader = new StreamReaderTask(this.httpConnection.openInputStream(), this, this.httpConnection);
      if (!((String)params.get("e_action")).equals("retrieve_file")) {
        this.pollReader.start(false);
      }

      g.verify(thr);

      String val;
      // Header names are stored in lower case, which is why handleResponse looks up content-length
      // and set-cookie in lower case; the loop ends at the first null key.
      for(int i = 0; (key = this.httpConnection.getHeaderFieldKey(i)) != null; headers.put(key.toLowerCase(), val)) {
        val = this.httpConnection.getHeaderField(i++);
      }

      // In HTTP mode each reply arrives with its own response, so the request goes onto
      // pendingQueue just before handleResponse takes it off again.
      if (headers.get("e_result") != null) {
        this.pendingQueue.addLast(params);
        this.handleResponse(headers);
        return true;
      }
    } catch (IOException e) {
      success = false;
    } catch (SecurityException e) {
      success = false;
    } finally {
      // The reader reference and the connection are dropped on every path, so nothing may keep
      // using pollReader after this call returns.
      g.release(thr);
      this.pollReader = null;
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }

      if (this.httpConnection != null) {
        try {
          this.httpConnection.close();
        } catch (IOException e) {
        }

        this.httpConnection = null;
      }

    }

    return success;
  }

  /**
   * Writes one request to the open socket as key=value; pairs ended by a newline and records it on
   * pendingQueue so the later reply can be matched. Returns false without writing when the socket
   * is closed; on an I/O error the request is taken back off pendingQueue.
   */
  private boolean sendOverSocket(Hashtable params) {
    this.listener.onNetworkActivity();
    // The reader counts as idle if it is missing or has seen nothing for 10 seconds.
    boolean timedOut = this.responseReader == null || System.currentTimeMillis() - this.responseReader.getLastActivity() > 10000L;
    // Starts the reply timer only if none is running, the reader is idle and the action is not
    // login, profile, logout, check, availability, send_file or create, which this path never
    // times. pollLoop recovers once the timer is more than 20 seconds old.
    if (this.getLastActivity() == -1L && timedOut && !params.get("e_action").equals("ea_login") && !params.get("e_action").equals("ea_get_profile") && !params.get("e_action").equals("logout") && !params.get("e_action").equals("check") && !params.get("e_action").equals("ea_availability") && !params.get("e_action").equals("send_file") && !params.get("e_action").equals("ea_create")) {
      this.setLastActivity(System.currentTimeMillis());
    }

    if (!this.socketOpen) {
      return false;
    } else {
      // Added before writing so the reply finds its request even if it arrives before this method
      // returns.
      this.pendingQueue.addLast(params);

      try {
        if (this.serverTime != null && !this.serverTime.equals("")) {
          params.put("e_time", this.serverTime);
        }

        if (this.cookie != null) {
          // Over the socket the session cookie travels as an ordinary parameter rather than a
          // header.
          params.put("Cookie", this.cookie);
        }

        Enumeration keys = params.keys();
        ProgressBar upload = null;
        synchronized(this) {
          upload = this.pendingUpload;
        }

        while(keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          String val = (String)params.get(key);
          // The e_data field of send_file is written in slices when a progress target is set;
          // writeChunked appends its own ';' after the slices.
          if (upload != null && key.equals("e_data") && "send_file".equals(params.get("e_action"))) {
            byte[] bytes = (key + "=" + encodeUrl(val)).getBytes();
            this.writeChunked(bytes, this.outputStream, true);
          } else {
            this.outputStream.write((key + "=" + encodeUrl(val) + ";").getBytes());
          }
        }

        // The newline ends the request, and flush pushes it out before the method reports success.
        this.outputStream.write("\n".getBytes());
        this.outputStream.flush();
        return true;
      } catch (IOException e) {
        this.pendingQueue.removeLast();
        return false;
      }
    }
  }

  // Writes the payload in ten slices so that upload progress can be reported and a socket upload cancelled.
  private void writeChunked(byte[] data, OutputStream out, boolean socketMode) throws IOException {
    // Nine slices of length/10 and a last slice with the remainder: for 105 bytes chunkSize is 10,
    // slices 0 to 8 carry 10 bytes each and the last carries 105 - 90 = 15. Below 10 bytes
    // chunkSize is 0 and the whole payload goes in the last slice.
    int chunkSize = data.length / 10;

    for(int i = 0; i < 10; ++i) {
      int len = i == 9 ? data.length - chunkSize * 9 : chunkSize;
      // A cancel is honoured only over the socket and only after the first slice has been written.
      if (this.cancelUpload && socketMode && i > 0) {
        this.pendingUpload.notifyCancelled();
        break;
      }

      out.write(data, i * chunkSize, len);
      // Progress advances 10 percent per slice and reaches 100 after the tenth.
      this.pendingUpload.setProgress(10 * (i + 1));
      // In HTTP mode the connection is registered with the guard again after every slice.
      if (this.transportMode == 1) {
        ConnectionGuard g = ConnectionGuard.getInstance();
        g.register(Thread.currentThread(), this.httpConnection);
      }
    }

    if (socketMode) {
      out.write(";".getBytes());
    }

    // notifyFinished is skipped only for a cancelled socket upload, which already got
    // notifyCancelled; both upload fields are then reset so the next upload starts fresh.
    if (!this.cancelUpload || !socketMode) {
      this.pendingUpload.notifyFinished();
    }

    this.cancelUpload = false;
    this.pendingUpload = null;
  }

  public synchronized void markDisconnected() {
    this.socketOpen = false;
  }

  /**
   * Replaces any current connection with a new socket to the given URL and starts a reader on its
   * input; socketOpen ends true only if the open, the reader and the output stream all succeeded.
   */
  private void openSocket(final String url) {
    try {
      final String resolvedUrl = ConnectionSetup.deviceUrl(url);
      this.closeConnection();
      // Clears the reply timer so the new connection is not recovered at once for a wait that
      // began on the old one.
      this.setLastActivity(-1L);

      try {
        this.genericConnection = Connector.open(resolvedUrl);
        this.responseReader = new StreamReaderTask(((StreamConnection)this.genericConnection).openInputStream(), this, null);
        this.responseReader.start(true);
        this.outputStream = ((StreamConnection)this.genericConnection).openOutputStream();
      } catch (IOException e) {
        this.socketOpen = false;
        return;
      } catch (SecurityException e) {
        this.socketOpen = false;
        return;
      }

      this.socketOpen = true;
    } catch (Exception e) {
      this.socketOpen = false;
      System.out.println(e);
    }

  }

  /**
   * Matches each reply to the oldest request on pendingQueue, so replies must come in the order
   * requests were sent, then branches on that request's e_action.
   */
  public void handleResponse(Hashtable response) {
    Hashtable request = (Hashtable)this.pendingQueue.removeFirst();
    // An OK reply, or any reply to recover, stops the reply timer; several failing replies below
    // stop it as well.
    if (((String)response.get("e_result")).equals("OK") || ((String)request.get("e_action")).equals("recover")) {
      this.setLastActivity(-1L);
    }

    if (!((String)request.get("e_action")).equals("ea_login") && !((String)request.get("e_action")).equals("ea_create")) {
      // The check reply supplies the dispatch host and port; they are set under the request
      // queue's lock, and the notify wakes run, which waits there for serverHost.
      if (((String)request.get("e_action")).equals("check")) {
        synchronized(this.requestQueue) {
          this.serverHost = (String)response.get("e_server");
          this.serverPort = (String)response.get("e_port");
          this.requestQueue.notifyAll();
        }

        if (((String)response.get("e_result")).equals("OK")) {
          String statusCode = (String)response.get("e_status");
          String error = (String)response.get("e_error");
          synchronized(this) {
            this.updateVersion = (String)response.get("e_update");
          }

          // e_status 1 shows e_error with the false flag, and only if present; 2 always shows it
          // with the true flag.
          if (statusCode.equals("1")) {
            if (error != null) {
              this.listener.showAlert(error, false);
            }
          } else if (statusCode.equals("2")) {
            this.listener.showAlert(error, true);
          }
        }
      } else if (((String)request.get("e_action")).equals("recover")) {
        if (!((String)response.get("e_result")).equals("OK")) {
          // A failed recover makes the listener sign every account in again.
          this.listener.reloginAll();
        }
      } else if (((String)request.get("e_action")).equals("poll")) {
        if (!((String)response.get("e_result")).equals("OK")) {
          String error = (String)response.get("e_error");
          this.listener.showAlert(error, true);
        }
      } else if (((String)request.get("e_action")).equals("ea_availability")) {
        // The name counts as available only for an OK reply with e_available yes; otherwise
        // e_error, or '-' when absent, goes to showUsernameCheck.
        if (((String)response.get("e_result")).equals("OK") && ((String)response.get("e_available")).equals("yes")) {
          this.listener.showUsernameCheck(null);
        } else {
          String error = (String)response.get("e_error");
          if (error == null) {
            error = "-";
          }

          this.listener.showUsernameCheck(error);
          this.setLastActivity(-1L);
        }
      } else if (((String)request.get("e_action")).equals("proxy")) {
        if (((String)response.get("e_result")).equals("OK")) {
          // Over the socket the next e_length bytes are read as binary, tagged with the requested
          // url and the command name.
          int length = Integer.parseInt((String)response.get("e_length"));
          String url = (String)request.get("e_url");
          Hashtable info = new Hashtable();
          info.put("url", url);
          info.put("command", "proxy");
          this.responseReader.startBinary(length, info);
        } else {
          this.setLastActivity(-1L);
        }
      } else if (((String)request.get("e_action")).equals("retrieve_file")) {
        if (((String)response.get("e_result")).equals("OK")) {
          String url = (String)request.get("e_url");
          Hashtable info = new Hashtable();
          info.put("url", url);
          info.put("command", "retrieve_file");
          // In HTTP mode the length comes from the content-length header and the response's own
          // reader is primed and then started; over the socket e_length gives the byte count on
          // the shared reader.
          if (this.transportMode == 1) {
            int length = Integer.parseInt((String)response.get("content-length"));
            this.pollReader.startBinary(length, info);
            this.pollReader.start(false);
          } else {
            int length = Integer.parseInt((String)response.get("e_length"));
            this.responseReader.startBinary(length, info);
          }
        } else {
          this.setLastActivity(-1L);
          ThemeLoader loader = ThemeLoader.getInstance();
          String message = new StringBuffer().append(loader.getTranslationOrKey("%TXT_REC_FAILED%")).append(": ").append((String)response.get("e_error")).toString();
          this.listener.showAlert(message, false);
          // On failure the file listeners are still notified, with a table holding only the url.
          Hashtable info = new Hashtable();
          info.put("url", request.get("e_url"));
          this.listener.notifyFileListeners(info);
        }
      } else if (((String)request.get("e_action")).equals("get_banner")) {
        if (((String)response.get("e_result")).equals("OK")) {
          String timeout = (String)response.get("e_timeout");
          // e_timeout is parsed as a whole number and becomes the banner refresh interval.
          this.session.getBannerRefresher().setRefreshInterval(Integer.parseInt(timeout));
        } else {
          this.setLastActivity(-1L);
        }
      } else if (((String)request.get("e_action")).equals("send_file")) {
        if (!((String)response.get("e_result")).equals("OK")) {
          this.setLastActivity(-1L);
          ThemeLoader loader = ThemeLoader.getInstance();
          String error = (String)response.get("e_error");
          // A size mismatch just cancels the sending state; any other error is shown behind the
          // translated send-failed prefix.
          if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
            String message = new StringBuffer().append(loader.getTranslationOrKey("%TXT_SEND_FAILED%")).append(": ").append(error).toString();
            this.listener.showSendError(message);
          } else {
            this.listener.cancelSending();
          }
        } else {
          this.listener.dismissSendingStatus();
        }
      } else if (((String)request.get("e_action")).equals("add_contact")) {
        if (!((String)response.get("e_result")).equals("OK")) {
          this.setLastActivity(-1L);
          String error = (String)response.get("e_error");
          this.listener.showInvalidBuddy(error);
        }
      } else if (((String)request.get("e_action")).equals("request_survey")) {
        if (((String)response.get("e_result")).equals("OK")) {
          // A survey is stored only when e_enabled is exactly true.
          boolean enabled = "true".equals(response.get("e_enabled"));
          if (enabled) {
            String surveyUrl = (String)response.get("e_url");
            String surveyName = (String)response.get("e_name");
            this.session.setSurvey(surveyUrl, surveyName);
          }
        } else {
          this.setLastActivity(-1L);
        }
      } else if (((String)request.get("e_action")).equals("request_dyk")) {
        if (((String)response.get("e_result")).equals("OK")) {
          String tip = (String)response.get("e_dyk");
          this.listener.showTip(tip);
        } else {
          this.setLastActivity(-1L);
        }
      } else if (((String)request.get("e_action")).equals("network_support")) {
        if (((String)response.get("e_result")).equals("OK")) {
          String networks = (String)response.get("e_networks");
          this.listener.setEnabledNetworks(networks);
        } else {
          // A failed reply sets the enabled networks to null.
          this.listener.setEnabledNetworks(null);
          this.setLastActivity(-1L);
        }
      }
    } else {
      // Login and create replies: the first phone id the server returns is saved once to the
      // device settings.
      DeviceSettings set = this.session.getProfile();
      String uuid;
      if (set.getPhoneUuid() == null && (uuid = (String)response.get("e_phone_uuid")) != null) {
        set.setPhoneUuid(uuid);
        set.save();
      }

      this.session.setPaused(false);
      // A successful reply marks the session logged in, which enables HTTP polling, and stores
      // e_hash in the static userHash under this lock for recoverSession.
      if (((String)response.get("e_result")).equals("OK")) {
        this.loggedIn = true;
        synchronized(this) {
          userHash = (String)response.get("e_hash");
        }
      }

      if (((String)request.get("e_network")).equals("MASTER")) {
        if (((String)response.get("e_result")).equals("OK")) {
          if (response.containsKey("e_hash")) {
            this.listener.onSignedIn((String)response.get("e_hash"));
          }

          // Ads stay visible unless e_paid is exactly true.
          boolean showAds = !"true".equals(response.get("e_paid"));
          this.session.getBannerRefresher().setVisible(showAds);
        } else {
          this.setLastActivity(-1L);
          String error = (String)response.get("e_error");
          boolean retried = false;
          if (((String)request.get("e_action")).equals("ea_login")) {
            // Retry the login once with the password's first letter in lower case.
            Account account = this.session.getLoginInfo();
            // Example: a stored password Secret becomes secret, a new login is queued and the
            // profile saved; secret is not changed again because its first letter is already lower
            // case, so at most one retry follows.
            StringBuffer passwordText = new StringBuffer(account.getPassword());
            char firstChar;
            if (passwordText.length() > 0 && Character.isUpperCase(firstChar = passwordText.charAt(0))) {
              passwordText.setCharAt(0, Character.toLowerCase(firstChar));
              account.setPassword(passwordText.toString());
              this.loginRequest(account);
              this.session.getProfile().save();
              retried = true;
            }

            // The account's pending-update flag records whether the retry happened.
            account.setPendingUpdate(retried);
          } else if (((String)request.get("e_action")).equals("ea_create")) {
            this.listener.showSignupErrors("KO_" + error);
          }

          // While a retry is under way the error stays hidden until the retry's own reply.
          if (!retried) {
            this.listener.clearPending();
            this.listener.showAlert(error, true);
          }
        }
      } else {
        // Replies for other networks find the account by the request's user and network, and a
        // failure disconnects it.
        Contact contact = this.session.findAccount((String)request.get("e_user"), ChatNetwork.matchNetwork((String)request.get("e_network")));
        if (!((String)response.get("e_result")).equals("OK")) {
          this.listener.disconnectAccount(contact, false);
        }
      }
    }

    String newCookie;
    // Only the name=value part before the first ';' is kept: sid=abc; Path=/ becomes sid=abc.
    if ((newCookie = (String)response.get("set-cookie")) != null) {
      int semicolon;
      if ((semicolon = newCookie.indexOf(';')) >= 0) {
        newCookie = newCookie.substring(0, semicolon);
      }

      synchronized(this) {
        this.cookie = newCookie;
      }
    }

    synchronized(this) {
      String time;
      // e_time from a reply is taken only while no server time is known; after that, pushed lines
      // keep it current.
      if ((time = (String)response.get("e_time")) != null && this.serverTime.equals("")) {
        this.serverTime = time;
      }
    }
  }

  /**
   * Relays binary payloads unchanged to the listener.
   */
  public void onBinaryData(byte[] data, Hashtable info) {
    this.listener.onBinaryData(data, info);
  }

  /**
   * Runs on the constructor's thread: sends a check request naming build, device and operator to
   * the bootstrap server, learns the dispatch host, then hands over to finishConnect.
   */
  public void run() {
    Hashtable req = new Hashtable();
    req.put("e_action", "check");
    req.put("e_version", "J2ME2");
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    req.put("e_device", this.device);
    req.put("e_operator", this.operator);
    // The user name is included only when a login exists and the session is not paused.
    if (this.session.getLoginInfo() != null && !this.session.isPaused()) {
      req.put("e_user", this.session.getLoginInfo().getUserName());
    }

    req.put("e_network", "MSN");
    boolean ok = true;
    if (this.transportMode == 1) {
      try {
        // In HTTP mode the check reply is handled inside postRequest before it returns.
        ok = this.postRequest(req, httpUrl);
      } catch (ProtocolException e) {
        ok = false;
      }
    } else {
      this.openSocket(socketUrl);
      // Over the socket the reply comes later, so the thread waits on the request queue for
      // handleResponse to set serverHost: each wait covers what is left of 20000 ms, and the loop
      // ends after 19500 ms or when stop is called.
      if ((ok = this.sendOverSocket(req)) && ok) {
        long start = System.currentTimeMillis();
        long waited = 0L;
        synchronized(this.requestQueue) {
          while(!this.stopped && this.serverHost == null && waited < 19500L) {
            try {
              this.requestQueue.wait(20000L - waited);
            } catch (InterruptedException e) {
            }

            waited = System.currentTimeMillis() - start;
          }

          // No host means the check failed, and finishConnect takes the failure path.
          if (this.serverHost == null) {
            ok = false;
          }
        }
      }

      // The bootstrap socket is always closed; finishConnect opens a new one to the dispatch
      // server.
      this.closeConnection();
    }

    this.finishConnect(ok);
  }

  /**
   * Counts a failure, resets the HTTP poll interval and reruns finishConnect on the caller's
   * thread, using the host and port from the last check.
   */
  public void reconnect() {
    this.setFailureCount(this.getFailureCount() + 1);
    this.pollTimeout = 2000;
    this.finishConnect(true);
  }

  /**
   * When ok, runs the poll loop against the dispatch server; on its return or on failure it closes
   * the connection, marks ready, reports a failure unless stopped and leaves the instance stopped.
   * A ProtocolException from the loop returns at once and skips that cleanup.
   */
  private void finishConnect(boolean ok) {
    boolean socketFailed = false;
    boolean httpFailed = false;
    if (ok) {
      String socketAddress;
      String dispatchUrl;
      synchronized(this.requestQueue) {
        // Both addresses are read under the request queue lock that guards serverHost and
        // serverPort; the port is used only in the socket address.
        socketAddress = "ssl://" + this.serverHost + ":" + this.serverPort;
        dispatchUrl = "https://" + this.serverHost + "/dispatch";
      }

      if (this.transportMode == 2 && !this.stopped) {
        this.openSocket(socketAddress);
      }

      try {
        this.pollLoop(dispatchUrl, socketAddress);
      } catch (ProtocolException e) {
        return;
      }
    } else if (this.transportMode == 2) {
      socketFailed = true;
    } else if (this.transportMode == 1) {
      httpFailed = true;
    }

    this.closeConnection();
    this.ready = true;
    if (socketFailed && !this.stopped) {
      // A failed socket check makes the listener move to HTTP; a failed HTTP check is reported as
      // a failed connection.
      this.listener.switchToHttp();
    } else if (httpFailed && !this.stopped) {
      this.listener.showConnectionFailed();
    }

    this.stopped = true;
  }

  /**
   * Sends queued requests one at a time until stopped with an empty queue. The head is only peeked
   * and is removed after a successful send, so a failed request stays first and is retried after
   * recovery.
   */
  private void pollLoop(String url, String socketAddress) throws ProtocolException {
    boolean forcePoll = false;

    long lastActivity = System.currentTimeMillis();

    while(true) {
      while(true) {
        if (this.stopped && this.requestQueue.isEmpty()) {
          return;
        }

        Hashtable req = null;
        // After an idle HTTP wait a poll request is queued, carrying the server time or 0 when
        // none is known.
        if (forcePoll) {
          Hashtable pollReq = new Hashtable();
          pollReq.put("e_action", "poll");
          pollReq.put("e_format", "EMF");
          pollReq.put("e_timeout", "5000");
          String t = this.serverTime;
          if (t == null || t.equals("")) {
            t = "0";
          }

          pollReq.put("e_time", t);
          forcePoll = false;
          this.queueRequest(pollReq);
        }

        long now;
        // After 60 seconds with nothing queued a ping is requested; sendPing queues one only in
        // socket mode, but the clock restarts either way.
        if ((now = System.currentTimeMillis()) - lastActivity >= 60000L && this.requestQueue.isEmpty()) {
          this.sendPing();
          lastActivity = now;
        }

        long lastActive;
        // In socket mode a reply awaited for more than 20 seconds triggers recovery, and every
        // request still awaiting a reply is queued again at the tail.
        if (this.transportMode == 2 && (lastActive = this.getLastActivity()) != -1L && now - lastActive > 20000L) {
          this.recoverSession(socketAddress);

          while(!this.pendingQueue.isEmpty()) {
            this.queueRequest((Hashtable)this.pendingQueue.removeFirst());
          }
        }

        synchronized(this.requestQueue) {
          if (this.stopped && this.requestQueue.isEmpty()) {
            return;
          }

          if (this.requestQueue.size() > 0) {
            req = (Hashtable)this.requestQueue.peekFirst();
          } else if (this.transportMode == 1 && this.loggedIn) {
            try {
              this.requestQueue.wait(this.pollTimeout);
            } catch (InterruptedException e) {
            }

            if (this.pollTimeout < 40000) {
              this.pollTimeout += 5000;
            }

            forcePoll = true;
          } else {
            try {
              this.requestQueue.wait(20000L);
            } catch (InterruptedException e) {
            }
          }
        }

        // While suspended nothing is sent; the loop checks again every 3 seconds and the head
        // request stays queued.
        if (this.isSuspended()) {
          try {
            Thread.sleep(3000L);
          } catch (InterruptedException e) {
          }
        } else if (req != null) {
          boolean sent;
          if (this.transportMode == 1) {
            sent = this.postRequest(req, url);
          } else {
            sent = this.sendOverSocket(req);
          }

          if (sent) {
            synchronized(this.requestQueue) {
              // The emptiness check covers clearQueue or stop running during the send.
              if (!this.requestQueue.isEmpty()) {
                this.requestQueue.removeFirst();
              }
            }

            // The first successful send after failures hides the reconnecting notice, if one was
            // shown, and resets the count.
            if (this.getFailureCount() > 0) {
              if (this.pendingNotify) {
                this.listener.hideReconnecting();
                this.pendingNotify = false;
              }

              this.setFailureCount(0);
            }
          } else {
            // Replies to requests on pendingQueue are given up, the head request stays queued for
            // another try, and a stopped connection drops everything queued.
            this.recoverSession(socketAddress);
            this.pendingQueue.clear();
            if (this.stopped) {
              this.clearQueue();
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing once stopped. Otherwise, when a login hash is known, it counts the failure, puts
   * a recover request at the front of the queue on the first failure only, and reopens the socket
   * or resets the HTTP poll interval; it then always sleeps 7 seconds, so retries are at least
   * that far apart.
   */
  private void recoverSession(String socketAddress) {
    if (!this.stopped) {
      if (userHash != null) {
        this.setFailureCount(this.getFailureCount() + 1);
        if (this.getFailureCount() == 1) {
          Hashtable recover = new Hashtable();
          synchronized(this) {
            recover.put("e_action", "recover");
            recover.put("e_hash", userHash);
            recover.put("e_network", networkName);
            recover.put("e_time", this.serverTime);
            recover.put("e_user", userName);
            recover.put("e_password", password);
          }

          this.requestQueue.addFirst(recover);
        }

        if (this.transportMode == 2) {
          this.openSocket(socketAddress);
        } else {
          this.pollTimeout = 2000;
        }
      }

      try {
        Thread.sleep(7000L);
      } catch (InterruptedException e) {
      }

    }
  }

  /**
   * Non-MSN accounts get a single typing request with e_mode on or off. MSN accounts instead get a
   * PollingThread given the request; any earlier one is stopped first, and a stop call only stops
   * it.
   */
  public void sendTyping(ChatItem cp, boolean isStart) {
    Hashtable req = new Hashtable();
    req.put("e_action", "typing");
    req.put("e_hash", cp.getAccount().getHash());
    req.put("e_user", cp.getKey());
    req.put("e_network", cp.getAccount().getProvider().toString().toUpperCase());
    if (cp.getAccount().getProvider().isNotMsn()) {
      req.put("e_mode", isStart ? "on" : "off");
      this.queueRequest(req);
    } else {
      if (this.typingTimer != null) {
        this.typingTimer.requestStop();
        this.typingTimer = null;
      }

      if (isStart) {
        this.typingTimer = new PollingThread(this, req);
        this.typingTimer.start();
      }

    }
  }

  /**
   * Only a socket upload in progress can be cancelled; writeChunked reads the flag between slices.
   * Returns whether a cancel was requested.
   */
  public boolean cancelUpload() {
    if (this.pendingUpload != null && this.transportMode == 2) {
      this.cancelUpload = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only MSN rooms send typing, and they share the single typing thread with sendTyping, so
   * starting one stops the other.
   */
  public void sendTypingRoom(Conversation e, boolean isStart) {
    if (e.getAccount().getProvider().isMsn()) {
      Hashtable req = new Hashtable();
      req.put("e_action", "typing_room");
      req.put("e_hash", e.getAccount().getHash());
      req.put("e_room", e.getRoom());
      req.put("e_network", e.getAccount().getProvider().toString().toUpperCase());
      if (this.typingTimer != null) {
        this.typingTimer.requestStop();
        this.typingTimer = null;
      }

      if (isStart) {
        this.typingTimer = new PollingThread(this, req);
        this.typingTimer.start();
      }

    }
  }

  public void sendPing() {
    if (this.transportMode == 2) {
      Hashtable req = new Hashtable();
      req.put("e_action", "ping");
      this.queueRequest(req);
    }
  }

  /**
   * Clears the cookie so no earlier session cookie goes with the login, queues ea_login for the
   * MASTER network and stores the credentials for later recover requests. e_status is HDN for a
   * busy account and NLN otherwise; the queued table is returned.
   */
  public Hashtable loginRequest(Account account) {
    this.cookie = null;
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_login");
    req.put("e_user", account.getUserName());
    req.put("e_password", account.getPassword());
    req.put("e_version", "J2ME2");
    req.put("e_status", account.isBusy() ? "HDN" : "NLN");
    req.put("e_device", this.device);
    req.put("e_network", "MASTER");
    req.put("e_service", ChatNetwork.describeEnabled());
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    req.put("e_operator", this.operator);
    DeviceSettings profile = this.session.getProfile();
    String uuid = profile.getPhoneUuid();
    if (uuid != null) {
      req.put("e_phone_uuid", uuid);
    }

    synchronized(this) {
      userName = account.getUserName();
      password = account.getPassword();
      networkName = "MASTER";
    }

    this.queueRequest(req);
    return req;
  }

  /**
   * Signs in one linked network account through MASTER, naming its service in upper case.
   */
  public void loginNetwork(Contact contact, ContactStatus status) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_login_network");
    req.put("e_status", status.getCode());
    req.put("e_user", contact.getUserName());
    req.put("e_service", contact.getProvider().toString().toUpperCase());
    req.put("e_version", "J2ME2");
    req.put("e_network", "MASTER");
    this.queueRequest(req);
  }

  /**
   * Locale underscores become hyphens, so en_GB is sent as en-GB.
   */
  public void requestSurvey(Account account) {
    Hashtable req = new Hashtable();
    req.put("e_action", "request_survey");
    req.put("e_version", "J2ME2");
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    req.put("e_device", this.device);
    String locale = this.session.getProfile().getLocale();
    req.put("e_locale", locale.replace('_', '-'));
    req.put("e_hash", account.getHash());
    req.put("e_network", "MASTER");
    this.queueRequest(req);
  }

  /**
   * Returns the queued table; its reply sets the listener's enabled networks.
   */
  public Hashtable requestNetworkSupport() {
    Hashtable req = new Hashtable();
    req.put("e_action", "network_support");
    req.put("e_version", "J2ME2");
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    req.put("e_device", this.device);
    req.put("e_network", "MASTER");
    this.queueRequest(req);
    return req;
  }

  public Hashtable requestDyk() {
    Hashtable req = new Hashtable();
    req.put("e_action", "request_dyk");
    req.put("e_version", "J2ME2");
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    String locale = this.session.getProfile().getLocale();
    req.put("e_locale", locale.replace('_', '-'));
    this.queueRequest(req);
    return req;
  }

  /**
   * Only an online contact with a nonempty hash is logged out; otherwise nothing is queued.
   */
  public void logoutAccount(Contact contact) {
    if (contact.isOnline() && contact.getHash() != null && !contact.getHash().equals("")) {
      Hashtable req = new Hashtable();
      req.put("e_action", "logout");
      req.put("e_hash", contact.getHash());
      req.put("e_network", contact.getProvider().toString().toUpperCase());
      this.queueRequest(req);
    }

  }

  public void logout() {
    Hashtable req = new Hashtable();
    req.put("e_action", "logout");
    req.put("e_network", "MASTER");
    this.queueRequest(req);
  }

  public void sendFeatureLog(Account account, String log) {
    Hashtable req = new Hashtable();
    req.put("e_action", "feature_log");
    req.put("e_log", log);
    req.put("e_version", "J2ME2");
    req.put("e_network", "MASTER");
    req.put("e_hash", account.getHash());
    this.queueRequest(req);
  }

  /**
   * The reply reaches showUsernameCheck through handleResponse; the queued table is returned.
   */
  public Hashtable checkAvailability(String user) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_availability");
    req.put("e_network", "MASTER");
    req.put("e_user", user);
    this.queueRequest(req);
    return req;
  }

  /**
   * Like loginRequest, stores the credentials for recover, and marks the account ready after
   * queueing whether or not the queue accepted it; the reply is handled with the login replies.
   */
  public Hashtable createAccount(Account account) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_create");
    req.put("e_user", account.getUserName());
    req.put("e_password", account.getPassword());
    req.put("e_network", "MASTER");
    req.put("e_email", account.getEmail());
    req.put("e_gender", String.valueOf(account.getGender()));
    req.put("e_dob", account.getBirthDate());
    req.put("e_terms", "true");
    req.put("e_newsletter", account.wantsNewsletter() ? "true" : "false");
    req.put("e_operator", this.operator);
    req.put("e_version", "J2ME2");
    req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    DeviceSettings profile = this.session.getProfile();
    String uuid = profile.getPhoneUuid();
    if (uuid != null) {
      req.put("e_phone_uuid", uuid);
    }

    synchronized(this) {
      userName = account.getUserName();
      password = account.getPassword();
      networkName = "MASTER";
    }

    this.queueRequest(req);
    account.setReady(true);
    return req;
  }

  /**
   * Besides queueing, records the contact as pending under its upper-case provider name and user
   * name.
   */
  public void addLogin(Contact contact, Account account) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_add_login");
    req.put("e_network", "MASTER");
    req.put("e_user", contact.getUserName());
    req.put("e_password", contact.getPassword());
    req.put("e_service", contact.getProvider().toString().toUpperCase());
    req.put("e_initial", contact.getPresence().getCode());
    req.put("e_signin", "true");
    req.put("e_version", "J2ME2");
    req.put("e_hash", account.getHash());
    this.queueRequest(req);
    this.session.putPending(contact.getProvider().toString().toUpperCase(), contact.getUserName(), contact);
  }

  /**
   * The new name and the password are added only when present; e_signin follows the contact's
   * visibility.
   */
  public void updateLogin(Contact c, Account acc, String newNickname) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_update_login");
    req.put("e_network", "MASTER");
    req.put("e_user", c.getUserName());
    if (newNickname != null) {
      req.put("e_newuser", newNickname);
    }

    if (c.getPassword() != null && !c.getPassword().equals("")) {
      req.put("e_password", c.getPassword());
    }

    req.put("e_service", c.getProvider().toString().toUpperCase());
    req.put("e_signin", c.isVisible() ? "true" : "false");
    req.put("e_hash", acc.getHash());
    this.queueRequest(req);
  }

  /**
   * Each flag decides whether its field is included; the email is also skipped when null.
   */
  public void updateProfile(Account account, boolean includeEmail, boolean includePassword, boolean includeNewsletter) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_update_profile");
    req.put("e_network", "MASTER");
    if (includePassword) {
      req.put("e_password", account.getPassword());
    }

    if (includeEmail && account.getEmail() != null) {
      req.put("e_email", account.getEmail());
    }

    if (includeNewsletter) {
      req.put("e_newsletter", account.wantsNewsletter() ? "true" : "false");
    }

    this.queueRequest(req);
  }

  public void removeLogin(Contact contact) {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_remove_login");
    req.put("e_network", "MASTER");
    req.put("e_user", contact.getUserName());
    req.put("e_service", contact.getProvider().toString().toUpperCase());
    this.queueRequest(req);
  }

  public void requestProfile() {
    Hashtable req = new Hashtable();
    req.put("e_action", "ea_get_profile");
    req.put("e_network", "MASTER");
    this.queueRequest(req);
  }

  /**
   * Null or empty screen text queues nothing.
   */
  public void sendScreen(Contact contact, String screen) {
    if (screen != null && screen.length() > 0) {
      Hashtable req = new Hashtable();
      req.put("e_action", "screen");
      req.put("e_screen", screen);
      req.put("e_hash", contact.getHash());
      req.put("e_network", contact.getProvider().toString().toUpperCase());
      this.queueRequest(req);
    }
  }

  public void saveProfile(Account account, String profile) {
    Hashtable req = new Hashtable();
    req.put("e_action", "save_profile");
    req.put("e_profile", profile);
    req.put("e_network", "MASTER");
    req.put("e_hash", account.getHash());
    this.queueRequest(req);
  }

  public void sendStatus(Account account) {
    Hashtable req = new Hashtable();
    req.put("e_action", "status");
    req.put("e_status", account.getStatus().getCode());
    req.put("e_message", account.getPmTextOrDefault(false));
    req.put("e_network", "MASTER");
    req.put("e_hash", account.getHash());
    this.queueRequest(req);
  }

  /**
   * An offline status clears the message, and e_busy is true only for the status_busy key.
   */
  public void sendPresence(Contact contact, ContactStatus status, String message) {
    Hashtable req = new Hashtable();
    req.put("e_action", "status");
    req.put("e_status", status.getCode());
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    req.put("e_hash", contact.getHash());
    req.put("e_message", status == ContactStatus.OFFLINE ? "" : message);
    req.put("e_busy", status.getKey().equals("status_busy") ? "true" : "false");
    this.queueRequest(req);
  }

  public void inviteContact(Contact contact, String room, String user, String message) {
    Hashtable req = new Hashtable();
    req.put("e_action", "invite_contact");
    req.put("e_user", user);
    req.put("e_room", room);
    req.put("e_message", message);
    req.put("e_hash", contact.getHash());
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    this.queueRequest(req);
  }

  public void addContact(Contact contact, String user, String group) {
    Hashtable req = new Hashtable();
    req.put("e_action", "add_contact");
    req.put("e_user", user);
    req.put("e_group", group);
    req.put("e_hash", contact.getHash());
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    this.queueRequest(req);
  }

  public void deleteContact(ChatItem item) {
    Hashtable req = new Hashtable();
    req.put("e_action", "delete_contact");
    req.put("e_user", item.getKey());
    req.put("e_network", item.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", item.getAccount().getHash());
    this.queueRequest(req);
  }

  /**
   * e_block is always the opposite of e_add.
   */
  public void acceptContact(Contact contact, String user, boolean add) {
    Hashtable req = new Hashtable();
    req.put("e_action", "accept_contact");
    req.put("e_user", user);
    req.put("e_add", add ? "true" : "false");
    req.put("e_block", add ? "false" : "true");
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    req.put("e_hash", contact.getHash());
    this.queueRequest(req);
  }

  /**
   * The selection state picks the action: selected blocks, unselected unblocks.
   */
  public void toggleBlock(ChatItem item) {
    Hashtable req = new Hashtable();
    req.put("e_action", item.isSelected() ? "block_contact" : "unblock_contact");
    req.put("e_user", item.getKey());
    req.put("e_network", item.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", item.getAccount().getHash());
    this.queueRequest(req);
  }

  /**
   * Room conversations address the room, others the single user.
   */
  public void buzz(Conversation e) {
    Hashtable req = new Hashtable();
    if (e.getRoom() != null) {
      req.put("e_action", "buzz_room");
      req.put("e_room", e.getRoom());
    } else {
      req.put("e_action", "buzz");
      req.put("e_user", e.getUser());
    }

    req.put("e_network", e.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", e.getAccount().getHash());
    this.queueRequest(req);
  }

  public void requestPicture(ChatItem item) {
    Hashtable req = new Hashtable();
    req.put("e_action", "request_picture");
    req.put("e_user", item.getKey());
    req.put("e_network", item.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", item.getAccount().getHash());
    this.queueRequest(req);
  }

  /**
   * A type of 0 leaves e_type out.
   */
  public void requestBanner(int width, int height, String format, int type) {
    Hashtable req = new Hashtable();
    req.put("e_action", "get_banner");
    req.put("e_width", String.valueOf(width));
    req.put("e_height", String.valueOf(height));
    req.put("e_format", format);
    req.put("e_version", "J2ME2");
    req.put("e_operator", this.operator);
    req.put("e_device", this.device);
    if (type != 0) {
      req.put("e_type", String.valueOf(type));
    }

    this.queueRequest(req);
  }

  /**
   * The picture bytes are turned into text by BinaryEncoder before going into e_data.
   */
  public void setPicture(byte[] data) {
    Hashtable req = new Hashtable();
    req.put("e_action", "set_picture");
    byte[] enc = BinaryEncoder.encode(data);
    req.put("e_network", "MASTER");
    req.put("e_data", new String(enc));
    this.queueRequest(req);
  }

  /**
   * The progress target is set before queueing so the send path finds it; e_length is the encoded
   * length, not the raw byte count.
   */
  public void sendFile(byte[] data, ChatItem cp, ProgressBar pb) {
    synchronized(this) {
      this.pendingUpload = pb;
    }

    byte[] enc = BinaryEncoder.encode(data);
    Hashtable req = new Hashtable();
    req.put("e_action", "send_file");
    req.put("e_file", "image.jpg");
    req.put("e_user", cp.getKey());
    req.put("e_network", cp.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", cp.getAccount().getHash());
    req.put("e_length", String.valueOf(enc.length));
    req.put("e_data", new String(enc));
    this.queueRequest(req);
  }

  /**
   * The reply starts a binary read of the file, tagged with this url.
   */
  public void retrieveFile(String url, String user, int max, String format) {
    Hashtable req = new Hashtable();
    req.put("e_action", "retrieve_file");
    req.put("e_url", url);
    req.put("e_user", user);
    req.put("e_max", String.valueOf(max));
    req.put("e_format", format);
    req.put("e_network", "MASTER");
    this.queueRequest(req);
  }

  public void requestProxy(String url) {
    Hashtable req = new Hashtable();
    req.put("e_action", "proxy");
    req.put("e_url", url);
    req.put("e_data", "");
    this.queueRequest(req);
  }

  public void sendRoomMessage(Conversation e, String message) {
    Hashtable req = new Hashtable();
    if (e.getRoom() != null) {
      req.put("e_action", "send_message_room");
      req.put("e_room", e.getRoom());
    } else {
      req.put("e_action", "send_message");
      req.put("e_user", e.getUser());
    }

    req.put("e_message", message);
    req.put("e_network", e.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", e.getAccount().getHash());
    this.queueRequest(req);
  }

  public void sendMessageTo(ChatItem cp, String message) {
    Hashtable req = new Hashtable();
    req.put("e_action", "send_message");
    req.put("e_user", cp.getKey());
    req.put("e_message", message);
    req.put("e_network", cp.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", cp.getAccount().getHash());
    this.queueRequest(req);
  }

  public void leaveRoom(Conversation e) {
    Hashtable req = new Hashtable();
    if (e.getRoom() != null) {
      req.put("e_action", "leave_room");
      req.put("e_room", e.getRoom());
    } else {
      req.put("e_action", "leave");
      req.put("e_user", e.getUser());
    }

    req.put("e_network", e.getAccount().getProvider().toString().toUpperCase());
    req.put("e_hash", e.getAccount().getHash());
    this.queueRequest(req);
  }

  public void acceptInvitation(Contact contact, String room) {
    Hashtable req = new Hashtable();
    req.put("e_room", room);
    req.put("e_action", "accept_invitation");
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    req.put("e_hash", contact.getHash());
    this.queueRequest(req);
  }

  public void declineInvitation(Contact contact, String room) {
    Hashtable req = new Hashtable();
    req.put("e_room", room);
    req.put("e_action", "decline_invitation");
    req.put("e_network", contact.getProvider().toString().toUpperCase());
    req.put("e_hash", contact.getHash());
    req.put("e_message", "Declined.");
    this.queueRequest(req);
  }

  // Parses a pushed line of the form "command:time:field:field:key=value;key=value".
  public void handleServerLine(String line) {
    // A null line is ignored; any other line signals onServerLine first, even if it is then
    // rejected.
    if (line != null) {
      this.listener.onServerLine();
      int colons = 0;

      int start;
      for(start = 0; start < line.length(); ++start) {
        if (line.charAt(start) == ':') {
          ++colons;
        }
      }

      // Exactly four colons are required, so a colon inside any field drops the whole line.
      if (colons != 4) {
        return;
      }

      String[] fields = new String[5];
      start = 0;

      String value;
      for(int i = 0; i < fields.length; ++i) {
        int end;
        // The last field runs to line.length() - 1, leaving out the line's final character.
        if ((end = line.indexOf(':', start)) < 0) {
          end = line.length() - 1;
        }

        fields[i] = start < end ? line.substring(start, end) : "";
        start = end + 1;
      }

      Hashtable pairs = new Hashtable();

      int end;
      // Example: for 7:123:a:b:k=v;x=y; the last field is k=v;x=y, giving k to v and x to y; the
      // loop stops once fewer than three characters remain.
      for(start = 0; start < fields[4].length() - 2; start = end + 1) {
        if ((end = fields[4].indexOf(';', start)) < 0) {
          end = fields[4].length();
        }

        int eq = fields[4].indexOf('=', start);
        String key = fields[4].substring(start, eq);
        value = eq < end ? fields[4].substring(eq + 1, end) : "";
        // Values are percent-decoded and backquotes become apostrophes; keys are kept as written.
        pairs.put(key, decodeUrl(value).replace('`', '\''));
      }

      synchronized(this) {
        // The pushed time replaces the server time, and the poll interval drops back to 2 seconds.
        this.serverTime = fields[1];
        this.pollTimeout = 2000;
      }

      // The first field must be a decimal number; it is passed with the two middle fields and the
      // pairs.
      this.listener.handleCommand(Integer.parseInt(fields[0]), fields[2], fields[3], pairs);
    }
  }

  /**
   * Appends a request and wakes the sending thread; once stop has been called it returns false and
   * drops the request. While failures are counted, every request except ping, logout and typing
   * raises the reconnecting notice first.
   */
  public boolean queueRequest(Hashtable pairs) {
    if (this.getFailureCount() > 0 && !((String)pairs.get("e_action")).equals("ping") && !((String)pairs.get("e_action")).equals("logout") && !((String)pairs.get("e_action")).equals("typing")) {
      this.listener.showReconnecting();
      synchronized(this) {
        this.pendingNotify = true;
      }
    }

    synchronized(this.requestQueue) {
      if (!this.stopped) {
        this.requestQueue.addLast(pairs);
        this.requestQueue.notifyAll();
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Marks the connection stopped and wakes the loop; with clear false the loop still sends what is
   * queued before it exits.
   */
  public void stop(boolean clear) {
    synchronized(this.requestQueue) {
      if (clear) {
        this.requestQueue.clear();
      }

      this.stopped = true;
      this.requestQueue.notifyAll();
    }
  }

  public void clearQueue() {
    synchronized(this.requestQueue) {
      this.requestQueue.clear();
      this.requestQueue.notifyAll();
    }
  }

  public Hashtable peekRequest() {
    synchronized(this.requestQueue) {
      return (Hashtable)this.requestQueue.peekFirst();
    }
  }

  /**
   * Cancels the socket reader, closes output and connection while ignoring close errors, and marks
   * the socket closed; each step checks for null, so it may run when nothing is open.
   */
  public void closeConnection() {
    if (this.responseReader != null) {
      this.responseReader.cancel(false);
    }

    this.responseReader = null;

    try {
      if (this.outputStream != null) {
        this.outputStream.close();
      }
    } catch (IOException e) {
    }

    this.outputStream = null;

    try {
      if (this.genericConnection != null) {
        this.genericConnection.close();
      }
    } catch (IOException e) {
    }

    this.genericConnection = null;
    this.socketOpen = false;
  }

  // Percent-decodes the text and reassembles UTF-8 byte sequences into characters.
  public static final String decodeUrl(String text) {
    StringBuffer out = new StringBuffer();
    int length = text.length();
    // code collects the bits of a multi-byte UTF-8 sequence and remaining counts its continuation
    // bytes still due; -1 means none has started.
    int code = 0;
    int remaining = -1;

    for(int i = 0; i < length; ++i) {
      char c = text.charAt(i);
      int value;
      switch(c) {
      case '%':
        ++i;
        char high = text.charAt(i);
        // Hex digits of either case are read: %C3 gives 12 << 4 | 3 = 195.
        int highDigit = (Character.isDigit(high) ? high - 48 : 10 + Character.toLowerCase(high) - 97) & 15;
        ++i;
        char low = text.charAt(i);
        value = highDigit << 4 | (Character.isDigit(low) ? low - 48 : 10 + Character.toLowerCase(low) - 97) & 15;
        break;
      case '+':
        value = 32;
        break;
      default:
        value = c;
      }

      // Example: %C3%A9 gives 195, a two-byte lead, so code = 3 and remaining = 1; then 169 is a
      // continuation, code = 3 << 6 | 41 = 233, and é is appended.
      if ((value & 192) == 128) {
        code = code << 6 | value & 63;
        --remaining;
        if (remaining == 0) {
          out.append((char)code);
        }
      } else if ((value & 128) == 0) {
        // Values below 128 pass straight through, so plain text and '+' as space come out
        // unchanged.
        out.append((char)value);
      } else if ((value & 224) == 192) {
        code = value & 31;
        remaining = 1;
      } else if ((value & 240) == 224) {
        code = value & 15;
        remaining = 2;
      } else if ((value & 248) == 240) {
        code = value & 7;
        remaining = 3;
      } else if ((value & 252) == 248) {
        code = value & 3;
        remaining = 4;
      } else {
        code = value & 1;
        remaining = 5;
      }
    }

    return out.toString();
  }

  /**
   * Replaces the five named XML entities with their characters. out is edited in place while
   * positions come from text, so removed counts the characters deleted so far to map one onto the
   * other.
   */
  public static final String unescapeXml(String text) {
    StringBuffer out = new StringBuffer(text);
    int removed = 0;
    int end = 0;

    int start;
    while((start = text.indexOf('&', end)) != -1 && (end = text.indexOf(';', start)) != -1) {
      String entity = text.substring(start, end);
      if (entity.equals("&quot")) {
        out.setCharAt(start - removed, '"');
      } else if (entity.equals("&amp")) {
        out.setCharAt(start - removed, '&');
      } else if (entity.equals("&lt")) {
        out.setCharAt(start - removed, '<');
      } else if (entity.equals("&gt")) {
        out.setCharAt(start - removed, '>');
      } else if (entity.equals("&apos")) {
        out.setCharAt(start - removed, '\'');
      }

      // For a&amp;b, start is 1 and end 5: position 1 becomes '&', characters 2 to 5 (amp;) are
      // deleted and removed grows by 4, giving a&b.
      out.delete(start + 1 - removed, end + 1 - removed);
      removed += end - start;
    }

    return out.toString();
  }

  /**
   * Percent-encodes text as UTF-8: letters, digits and - _ . ! ~ * ' ( ) stay, a space becomes
   * '+', and any other character becomes one to three %XX bytes. Example: é (233) gives 192 | 3
   * and 128 | 41, so %C3%A9.
   */
  private static String encodeUrl(String text) {
    StringBuffer out = new StringBuffer();
    int length = text.length();

    for(int i = 0; i < length; ++i) {
      char c = text.charAt(i);
      if ('A' <= c && c <= 'Z') {
        out.append(c);
      } else if ('a' <= c && c <= 'z') {
        out.append(c);
      } else if ('0' <= c && c <= '9') {
        out.append(c);
      } else if (c == ' ') {
        out.append('+');
      } else if (c != '-' && c != '_' && c != '.' && c != '!' && c != '~' && c != '*' && c != '\'' && c != '(' && c != ')') {
        if (c <= 127) {
          appendHexByte(out, c);
        } else if (c <= 2047) {
          appendHexByte(out, 192 | c >> 6);
          appendHexByte(out, 128 | c & 63);
        } else {
          // Characters above 2047 take the three-byte form: four lead bits, then two six-bit
          // continuation bytes.
          appendHexByte(out, 224 | c >> 12);
          appendHexByte(out, 128 | c >> 6 & 63);
          appendHexByte(out, 128 | c & 63);
        }
      } else {
        out.append(c);
      }
    }

    return out.toString();
  }

  /**
   * Writes % and two upper-case hex digits; adding 55 maps 10 to 'A', so 195 becomes %C3.
   */
  private static void appendHexByte(StringBuffer out, int value) {
    out.append('%');
    int digit = value >> 4 & 15;
    out.append((char)(digit < 10 ? digit + 48 : digit + 55));
    digit = value & 15;
    out.append((char)(digit < 10 ? digit + 48 : digit + 55));
  }

  public synchronized boolean isReady() {
    return this.ready;
  }

  public int getMode() {
    return this.transportMode;
  }

  public synchronized String getUpdateVersion() {
    return this.updateVersion;
  }

  private synchronized boolean isSuspended() {
    return this.suspended;
  }

  public synchronized void setSuspended(boolean suspended) {
    this.suspended = suspended;
  }

  private synchronized void setFailureCount(int count) {
    this.failureCount = count;
  }

  private synchronized int getFailureCount() {
    return this.failureCount;
  }

  private synchronized long getLastActivity() {
    return this.lastActivity;
  }

  private synchronized void setLastActivity(long time) {
    this.lastActivity = time;
  }

  public final String getServerHost() {
    return this.serverHost;
  }

  public final String getServerPort() {
    return this.serverPort;
  }

  /**
   * Takes the transport mode (1 HTTP, 2 socket) and the listener, reads device and operator from
   * ThemeLoader settings and starts the connection thread as its last step, so run may begin
   * before the caller holds the object.
   */
  public ServerConnection(int mode, SessionEventHandler handler) {
    this.stopped = false;
    this.socketOpen = false;
    this.loggedIn = false;
    this.failureCount = 0;
    this.lastActivity = -1L;
    this.transportMode = mode;
    this.listener = handler;
    this.session = MessengerSession.getInstance();
    this.requestQueue = new RingDeque();
    this.pendingQueue = new RingDeque();
    ThemeLoader loader = ThemeLoader.getInstance();
    this.device = loader.getSetting("device");
    this.operator = loader.getSetting("operator");
    this.random = new Random();
    // serverTime must not be null, since handleResponse calls equals on it.
    this.serverTime = "";
    (new Thread(this)).start();
  }

  static {
    // Both bootstrap URLs come from ServerUrls: getServer(false) for HTTPS posts and
    // getServer(true) for the socket.
    endpoints = ServerUrls.getInstance();
    httpUrl = new StringBuffer().append("https://").append(endpoints.getServer(false)).toString();
    socketUrl = new StringBuffer().append("ssl://").append(endpoints.getServer(true)).toString();
    cachedKey = null;
  }
}
