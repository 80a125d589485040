// Stand-in for ML Kit (barcode scan callback, marker).
package scanning;

public interface ScanCallback {
}
