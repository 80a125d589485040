/*
 * A Function1 callback that registers with a source when invoked. It builds a CallbackDispatcher
 * bound to the store and registers under the key with the factory. It then saves the returned call
 * on the shared holder and returns an Outline wrapping that holder.
 */
package pipeline;

import app.callbacks.CallbackDispatcher;

import sources.Source;

import calls.Call;

import factories.Factory;

import kotlin.jvm.functions.Function1;

import state.Store;

import view.outline.Outline;

public final class ChainedInvoke implements Function1 {
    public final Holder holder;

    public final Source source;

    public final String key;

    public final Factory factory;

    public final Store store;

    public ChainedInvoke(Holder holder, Source source, String key, Factory factory, Store store) {
        this.holder  = holder;
        this.source  = source;
        this.key     = key;
        this.factory = factory;
        this.store   = store;
    }

    @Override
    public final Object invoke(Object input) {
        CallbackDispatcher dispatcher = new CallbackDispatcher(9, store);

        // Registers under the key and keeps the resulting call in the holder.
        Call call = source.register(key, factory, dispatcher);

        holder.call = call;

        return new Outline(1, holder);
    }
}
