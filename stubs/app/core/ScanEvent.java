// Stand-in for ML Kit (scanner event names).
package app.core;

public enum ScanEvent {
    UNKNOWN_EVENT,
    AGGREGATED_ON_DEVICE_BARCODE_DETECTION
}
