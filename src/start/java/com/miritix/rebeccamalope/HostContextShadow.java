/*
 * Overrides the ContextImpl shadow so that each bindService first lets Host create the service and
 * register its binder, then lets Robolectric deliver it; unbinding runs in the reverse order.
 */
package com.miritix.rebeccamalope;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of bindService under Robolectric: the bound service is created and its binder handed
 * to the connection, and ended with its last client when it isn't started, as Android does (see Host). Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Host.bind must run before super, so the binder is registered by the time super delivers
        // it.
        Host.bind(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Robolectric's unbind runs first, and only then may Host end the service.
        super.unbindService(connection);
        Host.unbind(connection);
    }
}
