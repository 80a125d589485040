// Stand-in for Play Services RemoteCall (accept(client, taskSource)).
package readers;

public interface Reader {
    void accept(Object client, Object taskSource);
}
