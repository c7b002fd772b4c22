/*
 * Checks that the request initializer, given credentials that hold a fixed access token and the
 * number 4321, adds a bearer Authorization header to each request and passes 4321 as the read
 * timeout. A mock transport captures the low-level request and the timeout values, so nothing goes
 * over the network.
 */
package com.google.cloud.artifactregistry.wagon;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

public class ArtifactRegistryRequestInitializerTest {

    @Test
    public void requestCarriesBearerTokenAndReadTimeout() throws Exception {
        // The token expires an hour ahead, so it is still valid when the request is built.
        GoogleCredentials credentials = GoogleCredentials.create(
                new AccessToken("token-123", new Date(System.currentTimeMillis() + 3_600_000)));
        // Single-element arrays let the anonymous classes below store what the test reads
        // afterwards; -1 means setTimeout was never called.
        int[] readTimeout = {-1};
        MockLowLevelHttpRequest[] sent = new MockLowLevelHttpRequest[1];
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                sent[0] = new MockLowLevelHttpRequest(url) {
                    @Override
                    public void setTimeout(int connect, int read) {
                        readTimeout[0] = read;
                    }
                };
                return sent[0];
            }
        };

        transport.createRequestFactory(new ArtifactRegistryRequestInitializer(credentials, 4321))
                .buildGetRequest(new GenericUrl("https://maven.example/repo/a.pom")).execute();

        assertEquals("Bearer token-123", sent[0].getFirstHeaderValue("Authorization"));
        assertEquals(4321, readTimeout[0]);
    }
}
