// Stand-in for a bundled library builder: the fields ParsedContent copies.
package app.core;

public class ParsedContentBuilder {
    public String type;
    public String title;
    public String author;
    public String source;
    public Object call;
    public String label;
    public Boolean secure;
    public Boolean verified;
    public Boolean cached;
    public Integer count;
    public Integer limit;
}
