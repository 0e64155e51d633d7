/*
 * Sends server requests in order over one HTTP client, using a single background worker thread.
 * Callers add requests with enqueueRequest. The worker takes them one at a time, builds each one
 * with generateRequest, runs it, reads the whole body into memory, and then passes the body to
 * processResponse or reports a failure through fireFailed. The queue is the only state the callers
 * share with the worker, and it is guarded by its own monitor.
 */
package com.ralmelia.android.client.server;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.DefaultHttpClient;

import com.ralmelia.android.client.utils.FileSupport;

/**
 * Sends the queued server requests one at a time, off the UI thread. The requests report back to
 * their delegates on the UI thread.
 */
public class ServerConnection {
    /**
     * Created when the class loads, so the worker thread starts the first time getInstance is
     * called.
     */
    private static ServerConnection gInstance = new ServerConnection();

    private final LinkedList<ServerRequest> fQueue = new LinkedList<ServerRequest>();
    private final DefaultHttpClient fClient = new DefaultHttpClient();

    public static ServerConnection getInstance() {
        return gInstance;
    }

    private ServerConnection() {
        // The worker waits on the queue's monitor until enqueueRequest adds a request and calls
        // notifyAll. An interrupt does not end the loop; the worker simply waits again.
        Thread worker = new Thread("ServerConnection") {
            public void run() {
                while (true) {
                    ServerRequest request;
                    synchronized (fQueue) {
                        while (fQueue.isEmpty()) {
                            try {
                                fQueue.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        // The request is taken off the queue inside the lock, and it is sent
                        // outside the lock. This way enqueueRequest and dequeueRequest are not
                        // held up while a request is on the network.
                        request = fQueue.removeFirst();
                    }
                    // Requests are sent one after another, so a request that blocks in
                    // generateRequest or in execute holds up every request queued behind it.
                    send(request);
                }
            }
        };
        // As a daemon thread, the worker does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void enqueueRequest(ServerRequest request) {
        synchronized (fQueue) {
            fQueue.addLast(request);
            fQueue.notifyAll();
        }
    }

    /**
     * Drops a request that has not been sent yet.
     */
    public void dequeueRequest(ServerRequest request) {
        synchronized (fQueue) {
            // This has an effect only while the request is still queued. Once the worker has
            // removed it, it will be sent anyway.
            fQueue.remove(request);
        }
    }

    private void send(ServerRequest request) {
        HttpUriRequest http;
        try {
            // generateRequest runs on the worker thread. A runtime exception thrown there is
            // reported as a failure, and the request is never sent.
            http = request.generateRequest();
        } catch (RuntimeException e) {
            request.fireFailed(e);
            return;
        }
        if (http == null) {
            request.fireFailed(new IOException("No location for the request"));
            return;
        }
        // The time is taken just before the request is sent and is formatted as an HTTP date. It
        // is handed to processResponse along with the body.
        String requestTimestamp = DateUtils.formatDate(new Date());
        byte[] body;
        int status;
        try {
            HttpResponse response = fClient.execute(http);
            status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If the response has no entity, the body is an empty array, which is then treated
            // like any other body.
            if (entity != null) {
                InputStream content = entity.getContent();
                FileSupport.copyFileStream(content, baos);
                content.close();
            }
            body = baos.toByteArray();
        } catch (IOException e) {
            Log.w("ServerConnection", http.getURI() + ": " + e);
            request.fireFailed(e);
            return;
        }
        // Any status outside 200 to 299 counts as a failure, with the body text attached. For
        // example, a 404 becomes RalmeliaProtocolException("Server returned 404", body), and
        // processResponse is never called.
        if (status < 200 || status >= 300) {
            String content = new String(body);
            request.fireFailed(new RalmeliaProtocolException("Server returned " + status, content));
            return;
        }
        try {
            request.processResponse(new ByteArrayInputStream(body), requestTimestamp);
        } catch (IOException e) {
            // The requests that read their own stream have told their delegate already.
            Log.w("ServerConnection", http.getURI() + ": " + e);
        } catch (RuntimeException e) {
            // A runtime exception while parsing is both logged and reported to the delegate,
            // unlike an IOException.
            Log.w("ServerConnection", http.getURI() + ": " + e);
            request.fireFailed(e);
        }
    }
}
