// Stand-in for ML Kit (scanner listener key, marker).
package app.core;

public class ScanListener {
}
