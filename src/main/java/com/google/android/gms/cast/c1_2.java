/*
 * Connection result that carries only a Status. Metadata, application status and session id return
 * null, and getWasLaunched returns false.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class c1_2
    implements Cast.ApplicationConnectionResult {

  /**
   * The request argument is not kept; only the status is stored.
   */
  c1_2(d1_2 request, Status status) {
    this.a = status;
  }

  @Override
  public final ApplicationMetadata getApplicationMetadata() {
    return null;
  }

  @Override
  public final String getApplicationStatus() {
    return null;
  }

  @Override
  public final String getSessionId() {
    return null;
  }

  @Override
  public final Status getStatus() {
    return a;
  }

  @Override
  public final boolean getWasLaunched() {
    return false;
  }

  final Status a;

}
