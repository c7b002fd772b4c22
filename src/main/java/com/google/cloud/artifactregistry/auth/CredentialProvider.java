package com.google.cloud.artifactregistry.auth;

import com.google.auth.Credentials;

import java.io.IOException;

/**
 * An interface for retrieving Google application credentials.
 */
@FunctionalInterface
public interface CredentialProvider {
  /** Fetches application credentials. */
  Credentials getCredential() throws IOException;
}
