/*
 * Static helper that looks a RequestKey up in the context's registry and returns whatever the
 * registry gives back.
 */
package app.core;

import requests.RequestContext;
import requests.RequestKey;

public abstract class RequestResolver {
  public static final Object lookup(RequestContext context, RequestKey key) {
    return context.registry.lookup(key);
  }
}
