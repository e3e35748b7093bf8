/*
 * Stand-in for the maker's crypto provider, which can't be had: an empty provider named KALKAN.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;

public class KalkanProvider extends Provider {

    public KalkanProvider() {
        super("KALKAN", "1.0", "Stand-in for the KALKAN provider");
    }
}
