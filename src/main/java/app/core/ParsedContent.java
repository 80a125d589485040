/*
 * Immutable copy of a ParsedContentBuilder. Each field is taken from the builder as it is, and the
 * builder's call is cast to PluginCall, so a call of any other type throws ClassCastException. The
 * boxed Boolean and Integer fields stay null wherever the builder holds null.
 */
package app.core;

public final class ParsedContent {
  public final String type;
  public final String title;
  public final String author;
  public final String source;
  public final com.getcapacitor.PluginCall call;
  public final String label;
  public final Boolean secure;
  public final Boolean verified;
  public final Boolean cached;
  public final Integer count;
  public final Integer limit;

  public ParsedContent(ParsedContentBuilder builder) {
    this.type = builder.type;
    this.title = builder.title;
    this.author = builder.author;
    this.source = builder.source;
    this.call = (com.getcapacitor.PluginCall) builder.call;
    this.label = builder.label;
    this.secure = builder.secure;
    this.verified = builder.verified;
    this.cached = builder.cached;
    this.count = builder.count;
    this.limit = builder.limit;
  }
}
