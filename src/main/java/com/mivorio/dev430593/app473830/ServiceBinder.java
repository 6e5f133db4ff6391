package com.mivorio.dev430593.app473830;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a bound service hands to its clients in the same process. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
