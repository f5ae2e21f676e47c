/*
 * Builds and holds the transport runtime's object graph by hand. A builder takes a Context, the
 * constructor calls d to create one Provider per component, and a() and b() hand out the event
 * store and the runtime from that graph. Providers are chained so that later ones receive earlier
 * ones as dependencies, with the Context as the root. Those wrapped in DoubleCheck cache their
 * first result, so every consumer of the executor, backend registry, package name, event store and
 * runtime shares one instance; the rest are not cached here.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

final class d_2 extends k {
  /**
   * Providers a to m are assigned once in d. After that they are read only by a(), b() and the
   * providers that captured them.
   */
  private Provider a;
  private Provider b;
  private Provider c;
  private Provider d;
  private Provider e;
  private Provider f;
  private Provider g;
  private Provider h;
  private Provider i;
  private Provider j;
  private Provider k;
  private Provider l;
  private Provider m;

  @Override
  EventStore a() {
    // g is DoubleCheck-wrapped, so every call and every component that took g see the same store
    // object.
    return (EventStore) g.get();
  }

  @Override
  TransportRuntime b() {
    // m is also cached, so repeated calls return one runtime built from providers j, k and l.
    return (TransportRuntime) m.get();
  }

  /**
   * Callers set the Context on the returned builder and then call build.
   */
  public static k.a_2 c() {
    return new b();
  }

  // Wires up the providers of the runtime's object graph.
  private void d(Context context) {
    // Each provider is created after those it takes as arguments. A field is null until it is
    // assigned, so reordering these steps would pass null into a factory.
    a = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());

    // Wraps the given Context so it can feed the factories below as the root of the graph.
    b = InstanceFactory.create(context);

    // Clock factories are created anew at each use below rather than shared through a field.
    c =
        CreationContextFactory_Factory.create(
            b,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create());

    d =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                b, c));

    e =
        SchemaManager_Factory.create(
            b,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());

    f =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(b));

    // g is passed to several consumers below, sometimes more than once in one call, because one
    // store fills several roles; DoubleCheck keeps all of them on a single instance.
    g =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                e,
                f));

    h =
        SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());

    i =
        SchedulingModule_WorkSchedulerFactory.create(
            b,
            g,
            h,
            TimeModule_UptimeClockFactory.create());

    // j, k and l are not cached here; they reach the outside only through the runtime that m
    // caches.
    j =
        DefaultScheduler_Factory.create(
            a,
            d,
            i,
            g,
            g);

    k =
        Uploader_Factory.create(
            b,
            d,
            g,
            i,
            a,
            g,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            g);

    l =
        WorkInitializer_Factory.create(
            a, g, i, g);

    m =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                j,
                k,
                l));
  }

  /**
   * Private, so instances come only from the builder, which has already checked the Context.
   */
  private d_2(Context context) {
    d(context);
  }

  /**
   * Builder that collects the single required Context.
   */
  private static final class b implements k.a_2 {
    private Context a;

    @Override
    public b a(Context context) {
      // Rejects null at once with checkNotNull and returns itself for chaining.
      this.a = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public k build() {
      // Fails if a was never set, so build cannot create a graph without a Context.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new d_2(a);
    }
  }
}
