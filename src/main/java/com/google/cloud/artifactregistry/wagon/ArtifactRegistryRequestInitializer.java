/*
 * Attaches authentication and a fixed read timeout to each outgoing Google HTTP client request:
 * the constructor wraps the given Credentials in an HttpCredentialsAdapter, and initialize applies
 * that adapter and then the timeout.
 */
package com.google.cloud.artifactregistry.wagon;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;

import java.io.IOException;

/**
 * A RequestInitializer for Artifact Registry.
 *
 * <p>This class is responsible for configuring Auth credentials and the read timeout.
 */
public class ArtifactRegistryRequestInitializer implements HttpRequestInitializer {
  private final HttpCredentialsAdapter credentialsAdapter;
  private final int readTimeout;

  ArtifactRegistryRequestInitializer(Credentials credentials, int readTimeout) {
    this.credentialsAdapter = new HttpCredentialsAdapter(credentials);
    this.readTimeout = readTimeout;
  }

  @Override
  public void initialize(HttpRequest request) throws IOException {
    // The adapter adds the authorization headers from the wrapped credentials; the timeout is set
    // afterwards, so it is the value left on the request.
    credentialsAdapter.initialize(request);
    request.setReadTimeout(readTimeout);
  }
}
