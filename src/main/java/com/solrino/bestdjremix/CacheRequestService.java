package com.solrino.bestdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A service that AudioCacheService drives: it runs its requests one at a time on its worker and
 * answers each with a local broadcast that carries the request's extras. Requests still queued
 * when it stops are answered with its CANCELLED broadcast.
 */
abstract class CacheRequestService extends IntentService {

    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private final String cancelledAction;

    CacheRequestService(String name, String cancelledAction) {
        super(name);
        this.cancelledAction = cancelledAction;
    }

    /**
     * Runs a request on the worker.
     */
    abstract void handleRequest(Intent request);

    /**
     * Whether the intent is a request to answer; any other intent only passes through the worker.
     */
    boolean isRequest(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isRequest(intent)) {
            queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (queued.remove(intent)) {
            handleRequest(intent);
        }
    }

    void reply(String action, Intent request) {
        reply(new Intent(action), request);
    }

    void reply(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker's looper is gone: requests still queued will not run.
        synchronized (queued) {
            for (Intent intent : queued) {
                reply(cancelledAction, intent);
            }
            queued.clear();
        }
    }
}
