/*
 * Contract shared by the P2P lock and provider-backed services: require reports through a
 * listener, release returns a code.
 */
package resource.service;

import resource.lock.client.ResourceRequest;
import resource.lock.client.ResourceResultListener;

/**
 * Resource service interface
 */
public interface ResourceService {
    void requireResource(ResourceRequest request, ResourceResultListener listener);

    int releaseResource(ResourceRequest request);
}
