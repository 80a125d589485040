/*
 * Singleton handler whose class initializer registers a FieldTag binding built in three levels:
 * slots 2 and 3 are wrapped around a WebSocketDispatchState. accept never returns normally and
 * throws what AudioAttributesHelper.toException builds from its first argument.
 */
package app.core;

public final class ChainedRegistrar implements handlers.ValueHandler {
  public static final ChainedRegistrar INSTANCE;

  static {
    INSTANCE = new ChainedRegistrar();
    var inner = keys.ConvKeys.bind(app.core.FieldTag.class, new WebSocketDispatchState(1));
    var middle = keys.ConvKeys.bind(app.core.FieldTag.class, keys.ConvKeys.withSlot(inner, 2));
    keys.ConvKeys.register(keys.ConvKeys.bind(app.core.FieldTag.class, keys.ConvKeys.withSlot(middle, 3)));
  }

  @Override
  public final void accept(Object o, Object o2) {
    throw app.callbacks.AudioAttributesHelper.toException(o);
  }
}
