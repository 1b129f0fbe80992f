package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;

/**
 * Static portal into a cached objects provider.
 */

public final class CacheProvider {

    // factory used for cache creation
    private static CacheFactory factory;

    static {
        factory = new DefaultCacheFactory();
    }

    /**
     * Each call asks the factory for an instance; DefaultCacheFactory returns a new one every
     * time.
     */
    public static SearchResult getCache() {
        return factory.create();
    }

    /**
     * Describes a cache instances creation provider.
     */

    public interface CacheFactory {

        // returns a new cache object instance
        SearchResult create();

    }

}
