/*
 * Process-wide singleton that fans out account change events: callers register listeners, then
 * invoke either callback on the manager, which forwards the same account model to every subscriber
 * in subscription order.
 */
package org.galnedor.galnedor.app.service;

import java.util.ArrayList;
import java.util.List;

import org.galnedor.galnedor.app.model.AccountModel;

public class CustomerListenerManager implements CustomerListener {
    List<CustomerListener> listeners = new ArrayList<>();
    private static CustomerListenerManager mInstance;

    /**
     * Lazily creates the single instance on the first call, and is synchronized so that concurrent
     * first calls cannot build two managers.
     */
    public static synchronized CustomerListenerManager getInstance() {
        if (mInstance == null) {
            mInstance = new CustomerListenerManager();
        }
        return mInstance;
    }

    /**
     * Duplicate subscriptions are ignored, so a listener gets each event once.
     */
    public void subscribeCustomerChanged(CustomerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unSubscribeCustomerChanged(CustomerListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }


    @Override
    public void onCustomerInfoChanged(AccountModel accountModel) {
        // Iterates the live list, so subscribing or unsubscribing from inside a callback can make
        // iteration throw ConcurrentModificationException.
        for (CustomerListener listener: listeners) {
            listener.onCustomerInfoChanged(accountModel);
        }
    }

    @Override
    public void onPremiumChanged(AccountModel accountModel) {
        for (CustomerListener listener: listeners) {
            listener.onPremiumChanged(accountModel);
        }
    }
}
