/*
 * Hands out transports for one transport context and scheduler, but only for encodings in the set
 * given at construction. The three-argument getTransport uses the "proto" encoding by default and
 * delegates to the four-argument form. That form checks the encoding and then builds an i from the
 * shared context, the name, the encoding, the transformer and the scheduler.
 */
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

import java.util.Set;

final class g implements TransportFactory {
  private final Set a;

  private final TransportContext b;

  private final j_2 c;

  g(
      Set eventEncodings, TransportContext transportContext, j_2 scheduler) {
    this.a = eventEncodings;
    this.b = transportContext;
    this.c = scheduler;
  }

  @Override
  public Transport getTransport(String name, Class type, Transformer transform) {
    return getTransport(name, type, Encoding.of("proto"), transform);
  }

  @Override
  public Transport getTransport(
      String name, Class type, Encoding encoding, Transformer transform) {
    // An encoding outside the set, including "proto" when the set lacks it, fails with an
    // IllegalArgumentException that lists the supported set.
    if (!a.contains(encoding)) {
      throw new IllegalArgumentException(
          String.format(
              "%s is not supported byt this factory. Supported encodings are: %s.",
              encoding, a));
    }
    return new i(b, name, encoding, transform, c);
  }
}
