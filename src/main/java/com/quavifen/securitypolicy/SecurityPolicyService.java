package com.quavifen.securitypolicy;

import java.util.concurrent.Callable;

/**
 * Runs code supplied by API proxies (untrusted code) under the platform's security policy.
 */
public interface SecurityPolicyService {

    <V> V callUntrusted(Callable<V> callable);
}
