package nl.elrerex.license;

import h.r;

import java.util.Map;

import kotlinx.coroutines.n0;

/**
 * checkLicense takes every request value in one string map.
 */
public interface LicenseApi {
    @h.y.d_2("check")
    n0<r<String>> checkLicense(@h.y.h_2 Map<String, String> params);
}
