/*
 * Default factory installed by CacheProvider's static initializer, so every getCache call returns
 * a fresh PrinterCapabilities instance.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;

final class DefaultCacheFactory implements CacheProvider.CacheFactory {

    @Override
    public SearchResult create() {
        // Each call builds a separate instance, so no capability data or settings are shared
        // between callers.
        return new PrinterCapabilities();
    }

}
