/*
 * Singleton handler whose class initializer registers one FieldTag binding, slot 2 wrapped around
 * a WebSocketDispatchState. accept ends by throwing what toException builds from its first
 * argument.
 */
package app.core;

public final class SimpleRegistrar implements handlers.ValueHandler {
  public static final SimpleRegistrar INSTANCE;

  static {
    INSTANCE = new SimpleRegistrar();
    var inner = keys.ConvKeys.bind(app.core.FieldTag.class, new WebSocketDispatchState(1));
    keys.ConvKeys.register(keys.ConvKeys.bind(app.core.FieldTag.class, keys.ConvKeys.withSlot(inner, 2)));
  }

  @Override
  public final void accept(Object o, Object o2) {
    throw app.callbacks.AudioAttributesHelper.toException(o);
  }
}
