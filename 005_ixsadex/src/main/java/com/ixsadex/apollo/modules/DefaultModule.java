package com.ixsadex.apollo.modules;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.FusionClientProvider;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.message.DefaultMessageBus;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class DefaultModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ClientFactory.class).to(ClientComponent.class);
        bind(FusionClient.class).toProvider(FusionClientProvider.class);
        bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
        bind(MessageBus.class).toInstance(new DefaultMessageBus(new EventBus()));

        bind(ExecutorComponent.class).to(DefaultExecutorComponent.class).asEagerSingleton();
        bind(SchemaProcessorFactory.class).to(DefaultSchemaProcessorFactory.class).in(Scopes.SINGLETON);
        bind(new TypeLiteral<ItemReadWriteStore<ObjectGroup>>() {
        }).toProvider(new ItemReadWriteStoreProvider(ObjectGroup.class, "/core/groups"));

        bind(new TypeLiteral<ItemReadWriteStore<FusionApp>>() {
        }).toProvider(new ItemReadWriteStoreProvider(FusionApp.class, "/core/apps"));
        bind(InterProcessLockFactory.class).to(DefaultInterProcessLockFactory.class);

    }
}
