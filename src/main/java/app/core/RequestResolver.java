package app.core;

import requests.RequestContext;
import requests.RequestKey;

public abstract class RequestResolver {
  /**
   * Returns the registry value, or null when the key has no entry.
   */
  public static final Object handleError(RequestContext context, RequestKey key) {
    Object value = context.registry.lookup(key);
    if (value != null) {
      return value;
    }
    return null;
  }
}
