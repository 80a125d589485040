/*
 * Runs one surface event on a consumer: it wraps the stored surface in a k_2 whose code depends on
 * kind, with 0 giving 2, 1 giving 3 and any other value giving 4.
 */
package app.callbacks;

import android.view.Surface;

public final class SurfaceEventTask implements Runnable {
    public final int kind;
    public final t4.a_2 consumer;
    public final Surface surface;

    /**
     * Kind is the last constructor argument, unlike its place among the fields.
     */
    public SurfaceEventTask(t4.a_2 consumer, Surface surface, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.surface = surface;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.consumer.accept(new k_2(2, this.surface));
                return;
            case 1:
                this.consumer.accept(new k_2(3, this.surface));
                return;
            default:
                this.consumer.accept(new k_2(4, this.surface));
                return;
        }
    }
}
