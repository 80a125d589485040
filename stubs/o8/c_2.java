// Stand-in for Firebase datatransport (LogEventDropped.Reason): called members only.
package o8;

public enum c_2 {
    MESSAGE_TOO_OLD
}
