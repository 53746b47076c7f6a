/*
 * Queues HTTP requests to the app server and runs them on two background AsyncTasks, a "fast"
 * queue and a "slow" queue, each drained head-first with a 500 ms pause after every attempt. The
 * add methods append to a shared Vector and start that queue's task only when its run flag is
 * clear; when a task ends or is cancelled, postExecute restarts whichever queue still holds work.
 * Each reply is parsed for a JSON "code": 1 puts the stored login request at the head of the
 * queue, and any other code is published to the UI thread and handed to the listener. Failed
 * requests are retried through KKRequest.retryRequest, and important ones can be written to
 * per-user files and reloaded.
 */
package com.mirono.kayaklog.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.data.KKPhoto;
import com.mirono.kayaklog.service.ManagersService;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class KKNetworkManager {

  /**
   * Current task for each queue; a new instance is made every time a queue is started, since an
   * AsyncTask can be executed only once.
   */
  FastTask fastTask;
  SlowTask slowTask;

  /**
   * The queues themselves; the same Vector object is passed to the task, so items added while it
   * runs are seen by its loop, and the task removes items from the head as they finish.
   */
  Vector<KKRequest> fastRequests;
  Vector<KKRequest> slowRequests;

  /**
   * Set by addLoginRequest; inserted at the head of a queue whenever the server answers with code
   * 1.
   */
  KKRequest loginRequest;

  /**
   * Connection timeout (10 s) and socket read timeout (30 s), both in milliseconds, applied to the
   * shared client in the constructor.
   */
  int TIMEOUT_MILLISEC = 10000;
  int SO_TIMEOUT_MILLISEC = 30000;

  KKNetworkListener listener;
  HttpClient client;

  /**
   * True from the moment a task is started until its onPostExecute or onCancelled, so at most one
   * task drains each queue.
   */
  boolean isFastRun;
  boolean isSlowRun;

  public KKNetworkManager(KKNetworkListener listener) {
    this.listener = listener;
    // the fast and the slow task share the client, so its connections are pooled
    client = new DefaultHttpClient(new ThreadSafeClientConnManager());
    HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLISEC);
    HttpConnectionParams.setSoTimeout(client.getParams(), SO_TIMEOUT_MILLISEC);

    fastRequests = new Vector<KKRequest>();
    slowRequests = new Vector<KKRequest>();
    isFastRun = false;
    isSlowRun = false;
  }

  public void addLoginRequest(KKRequest request) {
    loginRequest = request;
  }

  @SuppressLint("InlinedApi")
  public void addFastRequest(KKRequest request) {
    fastRequests.add(request);

    // Starting only when idle keeps one consumer per queue; a running task still picks up the new
    // item because it loops over the same Vector until it is empty.
    if (!isFastRun) {
      isFastRun = true;
      fastTask = new FastTask();

      // From Honeycomb on, execute() runs AsyncTasks one at a time on a single thread, so the
      // thread pool executor lets the fast and slow tasks run in parallel.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        fastTask.execute(fastRequests);
      }
      else
      {
        fastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fastRequests);
      }
    }
  }

  @SuppressLint("InlinedApi")
  public void addFastRequests(Vector<KKRequest> requests) {
    // Same start logic as addFastRequest for a batch; loadRequests uses it to re-queue saved
    // requests.
    fastRequests.addAll(requests);

    if (!isFastRun) {
      isFastRun = true;
      fastTask = new FastTask();

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        fastTask.execute(fastRequests);
      }
      else
      {
        fastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fastRequests);
      }
    }
  }

  @SuppressLint("InlinedApi")
  public void addSlowRequest(KKRequest request) {
    slowRequests.add(request);

    if (!isSlowRun) {
      isSlowRun = true;
      slowTask = new SlowTask();

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        slowTask.execute(slowRequests);
      }
      else
      {
        slowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slowRequests);
      }
    }
  }

  @SuppressLint("InlinedApi")
  public void addSlowRequests(Vector<KKRequest> requests) {
    slowRequests.addAll(requests);

    if (!isSlowRun) {
      isSlowRun = true;
      slowTask = new SlowTask();

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        slowTask.execute(slowRequests);
      }
      else
      {
        slowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slowRequests);
      }
    }
  }

  /**
   * Stops both tasks and moves each queue's contents to a file named "slow_" or "fast_" plus the
   * current user's login; does nothing when no user is set.
   */
  public void saveRequests() {
    if (ManagersService.getCurrentUser() == null)
      return;

    String login = ManagersService.getCurrentUser().login;
    String slowFileName = "slow_" + login;
    // Cancelling first makes the task's loop stop at its next isCancelled check instead of
    // continuing on the queue being saved.
    if (isSlowRun)
      slowTask.cancel(true);
    // A copy is passed because save() strips unimportant requests and then empties the Vector it
    // is given; the live queue is cleared on the next line.
    save(new Vector<KKRequest>(slowRequests), slowFileName);
    slowRequests.removeAllElements();

    String fastFileName = "fast_" + login;
    if (isFastRun)
      fastTask.cancel(true);
    save(new Vector<KKRequest>(fastRequests), fastFileName);
    fastRequests.removeAllElements();
  }

  @SuppressWarnings("unchecked")
  private void save(Vector<KKRequest> value, String fileName) {
    Context context = ManagersService.getAppContext();
    if (ManagersService.getCurrentUser() == null)
      return;

    for (KKRequest request : value) {
      request.listener = null;
    }

    // Only important requests are persisted
    for (int i = 0; i < value.size(); i++) {
      KKRequest request = value.get(i);
      if (!request.isImportant()) {
        value.remove(request);
        // Stepping the index back after a removal stops the element that slid into slot i from
        // being skipped, e.g. removing index 2 of 5 moves the old index 3 to index 2.
        i--;
      }
      else
        request.listener = null;
    }
    KKUtils.writeObject(context, fileName, value);
    value.removeAllElements();
  }

  /**
   * Reads the two per-user files written by saveRequests and appends their contents to the
   * matching queue, which starts that queue's task if it is idle; a null result is skipped.
   */
  public void loadRequests() {
    if (ManagersService.getCurrentUser() == null)
      return;

    Context context = ManagersService.getAppContext();
    String login = ManagersService.getCurrentUser().login;
    String fileName = "slow_" + login;

    @SuppressWarnings("unchecked")
    Vector<KKRequest> slowSavedRequests = (Vector<KKRequest>) KKUtils.readObject(context, fileName);

    if (slowSavedRequests != null) {
      addSlowRequests(slowSavedRequests);
    }

    fileName = "fast_" + login;
    @SuppressWarnings("unchecked")
    Vector<KKRequest> fastSavedRequests = (Vector<KKRequest>) KKUtils.readObject(context, fileName);

    if (fastSavedRequests != null) {
      addFastRequests(fastSavedRequests);
    }
  }

  /**
   * Runs on the UI thread, since it is only called from the tasks' onProgressUpdate.
   */
  private void announce(KKResponse data) {
    listener.onResponse(data);
  }

  @SuppressLint("InlinedApi")
  private void postExecute() {
    KKUtils.log("KAYAK KKNetworkManager postExecute", "start");
    if (!isSlowRun && slowRequests.size() > 0) {
      KKUtils.log("KAYAK KKNetworkManager postExecute", "start show task");
      isSlowRun = true;
      slowTask = new SlowTask();

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        slowTask.execute(slowRequests);
      }
      else
      {
        slowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slowRequests);
      }
    }

    if (!isFastRun && fastRequests.size() > 0) {
      KKUtils.log("KAYAK KKNetworkManager postExecute", "start fast task");
      isFastRun = true;
      fastTask = new FastTask();

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        fastTask.execute(fastRequests);
      }
      else
      {
        fastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fastRequests);
      }
    }
  }

  /**
   * Sends one request as a UTF-8 JSON POST to request.url on the shared client, reads the whole
   * reply into a String and wraps it with the request's type, obj and listener; network or I/O
   * failures are thrown to the task's retry handling.
   */
  private KKResponse runRequest(KKRequest request) throws Exception {
    HttpPost post = new HttpPost(request.url);

    KKUtils.log("KAYAK KKNetworkManager runRequest request.type", String.valueOf(request.type));
    KKUtils.log("KAYAK KKNetworkManager runRequest request.data", request.data);

    // Photo requests carry a KKPhoto in obj, and their JSON body is built here just before each
    // send instead of being stored in the request.
    if (request.type == KKRequestType.SEND_PHOTO) {
      KKPhoto kkPhoto = (KKPhoto) request.obj;
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("version", KKServerApi.apiVersion);
      // A coordinate of 0 is sent as an empty string rather than as the number 0.
      if (kkPhoto.lat != 0) {
        jsonObj.put("lat", kkPhoto.lat);
      } else {
        jsonObj.put("lat", "");
      }

      if (kkPhoto.lng != 0) {
        jsonObj.put("lng", kkPhoto.lng);
      } else {
        jsonObj.put("lng", "");
      }

      // route_id is left out of the body entirely when it is 0.
      if (kkPhoto.routeId != 0)
      {
        jsonObj.put("route_id", kkPhoto.routeId);
      }

      jsonObj.put("image", kkPhoto.getBase64());
      jsonObj.put("thumbnail", kkPhoto.getBase64Prev());

      request.data = jsonObj.toString();
    }

    StringEntity entity = new StringEntity(request.data, "UTF-8");
    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));

    post.setEntity(entity);

    HttpResponse response = client.execute(post);
    InputStream is = response.getEntity().getContent();
    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
    StringBuffer sb = new StringBuffer();

    int a;
    try {
      // Reads one char at a time until read() returns -1 at end of stream.
      while ((a = isr.read()) != -1) {
        sb.append((char) a);
      }
    } catch (IOException e) {
      // Aborting the POST drops its connection before the error is rethrown to the caller.
      post.abort();
      throw e;
    }

    String message = sb.toString();

    // Drops the large base64 body once sent; the next attempt rebuilds it from obj.
    if (request.type == KKRequestType.SEND_PHOTO)
      request.data = null;

    KKResponse data = new KKResponse(request.type, message, request.obj, request.listener);

    return data;
  }

  /**
   * Drains fastRequests on a background thread; successful replies go through publishProgress to
   * the UI thread, and the run flag is cleared when the task finishes or is cancelled.
   */
  private class FastTask extends AsyncTask<Vector<KKRequest>, KKResponse, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      KKUtils.log("KAYAK KKNetworkManager FastTask onPreExecute", "onPreExecute");
    }

    protected Void doInBackground(Vector<KKRequest>... requests) {
      KKRequest request;
      // On Android a positive value is a lower-than-default priority, so this network work yields
      // to the UI thread.
      Process.setThreadPriority(9);
      KKUtils.log("KAYAK KKNetworkManager FastTask doInBackground", "start");

      for (Vector<KKRequest> value : requests) {
        while (value.size() > 0) {
          // Always the head element, so requests run in order and each one stays in place until it
          // succeeds or gives up.
          request = value.get(0);
          try {

            if (isCancelled())
              return null;

            KKResponse data = runRequest(request);
            // A body that is not JSON or lacks an integer "code" throws here and is handled like a
            // network failure.
            JSONObject json = new JSONObject(data.data);
            int code = json.getInt("code");

            // Code 1 means the session expired: log in again before retrying
            if (code == 1) {
              // value and fastRequests are the same Vector, so the login runs next and the
              // original request, now at index 1, is sent again after it.
              fastRequests.insertElementAt(loginRequest, 0);
            }
            else {
              publishProgress(data);
              value.remove(request);
            }
          }
          catch (Exception ex) {
            // retryRequest returns false once the request's retries are spent; until then the
            // request stays at the head and is sent again after the pause.
            if (!request.retryRequest()) {
              value.remove(request);

              if (request.type == KKRequestType.SEND_PHOTO)
                request.data = null;

              // Important requests out of retries are moved to the slow queue instead of being
              // dropped; a running slow task picks them up, otherwise postExecute starts one when
              // this task ends.
              if (request.isImportant()) {
                slowRequests.add(request);
              }
              else {
                if (request.listener != null)
                  request.listener.requestError(KKRequestError.NETWORK_ERROR);
              }
            }
            KKUtils.log("KAYAK KKNetworkManager FastTask doInBackground", "error :" + ex.toString());
          }

          try {
            // The 500 ms pause follows every attempt, successful or not, spacing out both requests
            // and retries.
            Thread.sleep(500);
          }
          catch (InterruptedException e) {
            KKUtils.log("KAYAK KKNetworkManager FastTask doInBackground", "sleep error :" + e.toString());
          }
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(KKResponse... data) {
      KKUtils.log("KAYAK KKNetworkManager FastTask onProgressUpdate", "onProgressUpdate");
      super.onProgressUpdate(data);
      // publishProgress is always called here with exactly one response, so only data[0] is read.
      announce(data[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
      KKUtils.log("KAYAK KKNetworkManager FastTask onPostExecute", "onPostExecute");
      super.onPostExecute(result);
      isFastRun = false;
      postExecute();
    }

    @Override
    protected void onCancelled() {
      // Clearing the flag on cancel too lets a later add call or postExecute start a fresh task.
      isFastRun = false;
      postExecute();
    }
  }

  /**
   * Same loop as FastTask over slowRequests, except that important requests out of retries go to
   * the back of this same queue and an OutOfMemoryError is also caught.
   */
  private class SlowTask extends AsyncTask<Vector<KKRequest>, KKResponse, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      KKUtils.log("KAYAK KKNetworkManager SlowTask onPreExecute", "onPreExecute");
    }

    @Override
    protected Void doInBackground(Vector<KKRequest>... requests) {
      KKRequest request = null;
      Process.setThreadPriority(9);

      KKUtils.log("KAYAK KKNetworkManager SlowTask doInBackground", "start");

      for (Vector<KKRequest> value : requests) {
        while (value.size() > 0) {
          request = value.get(0);
          try {

            if (isCancelled())
              return null;

            KKResponse data = runRequest(request);
            JSONObject json = new JSONObject(data.data);
            int code = json.getInt("code");

            // Code 1 means the session expired: log in again before retrying
            if (code == 1) {
              slowRequests.insertElementAt(loginRequest, 0);
            }
            else {
              publishProgress(data);
              value.remove(request);
            }
          }
          catch (Exception ex) {
            if (!request.retryRequest()) {
              value.remove(request);

              if (request.type == KKRequestType.SEND_PHOTO)
                request.data = null;

              if (request.isImportant()) {
                // Appended at the tail, so it waits behind the other slow requests instead of
                // being dropped.
                value.add(request);
              }
              else {
                if (request.listener != null) {
                  request.listener.requestError(KKRequestError.NETWORK_ERROR);
                }
              }
            }

            KKUtils.log("KAYAK KKNetworkManager SlowTask doInBackground", "error : " + ex.toString());
          }
          catch (OutOfMemoryError ex) {
            KKUtils.log("KAYAK KKNetworkManager SlowTask doInBackground", "OutOfMemoryError!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            if (request.type == KKRequestType.SEND_PHOTO)
              request.data = null;

            if (!request.retryRequest()) {
              value.remove(request);
              if (request.listener != null)
                request.listener.requestError(KKRequestError.UNKNOWN);
            }
          }

          try {
            Thread.sleep(500);
          }
          catch (InterruptedException e) {
            KKUtils.log("KAYAK KKNetworkManager SlowTask doInBackground", "sleep error : " + e.toString());
          }
        }
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(KKResponse... data) {
      KKUtils.log("KAYAK KKNetworkManager SlowTask onProgressUpdate", "onProgressUpdate");
      super.onProgressUpdate(data);
      announce(data[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
      KKUtils.log("KAYAK KKNetworkManager SlowTask onPostExecute", "onPostExecute");
      super.onPostExecute(result);
      isSlowRun = false;
      postExecute();
    }

    @Override
    protected void onCancelled() {
      isSlowRun = false;
      postExecute();
    }
  }

  /**
   * Downloads path with a GET on the shared client, buffers the whole body in memory and writes
   * the bytes to fileName; runs on the caller's thread and throws on any failure.
   */
  public void getBitmapFromURL(String path, String fileName) throws Exception {
    HttpGet httpGet = new HttpGet(new URL(path).toURI());
    HttpResponse response = client.execute(httpGet);

    InputStream input = response.getEntity().getContent();

    BufferedInputStream bufferInStream = new BufferedInputStream(input);

    // 50 is only the starting capacity; ByteArrayBuffer grows as bytes are appended.
    ByteArrayBuffer buffer = new ByteArrayBuffer(50);

    int current = 0;
    try {
      while ((current = bufferInStream.read()) != -1) {
        buffer.append((byte) current);
      }
    } catch (IOException e) {
      httpGet.abort();
      throw e;
    }

    FileOutputStream file = new FileOutputStream(fileName);
    // The file is closed even when the write throws.
    try {
      file.write(buffer.toByteArray());
    } finally {
      file.close();
    }
  }

}
