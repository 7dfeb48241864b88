// Stand-in for Connect SDK's ServiceSubscription: a listener registered for a device's state changes.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
