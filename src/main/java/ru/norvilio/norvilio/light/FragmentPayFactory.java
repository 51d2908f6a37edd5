/*
 * Returns payment fragments through one lazily created shared factory.
 */
package ru.norvilio.norvilio.light;

import androidx.fragment.app.Fragment;

/**
 * Makes the fragments of the payment container ("pay") by code. Code 99 is the payment screen,
 * opened again for an order whose SBP payment was revoked.
 */
class FragmentPayFactory {
    private static FragmentPayFactory instance;

    /**
     * synchronized so that two threads asking at once still get the same instance.
     */
    static synchronized FragmentPayFactory getInstance() {
        if (instance == null) {
            instance = new FragmentPayFactory();
        }
        return instance;
    }

    /**
     * order is the number of the order to pay; PaymentFragment reads the order (already renamed by
     * the caller) from MainActivity, so it is not passed on.
     */
    Fragment getFragment(int code, String order) {
        if (code == 99) {
            return new PaymentFragment();
        }
        // Any code other than 99 is refused with an exception rather than a null fragment.
        throw new IllegalArgumentException("no payment fragment for code " + code);
    }
}
