package app.callbacks;

import android.view.Surface;

/**
 * When run, this posts one k_2 event that carries the surface to the consumer. The kind field
 * picks the event code.
 */
public final class SurfaceEventTask implements Runnable {
    public final int kind;
    public final t4.a_2 consumer;
    public final Surface surface;

    public SurfaceEventTask(t4.a_2 consumer, Surface surface, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.surface = surface;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                k_2 event = new k_2(2, this.surface);
                this.consumer.accept(event);
                return;
            case 1:
                k_2 event2 = new k_2(3, this.surface);
                this.consumer.accept(event2);
                return;
            // Any kind other than 0 or 1 gives code 4.
            default:
                k_2 event3 = new k_2(4, this.surface);
                this.consumer.accept(event3);
                return;
        }
    }
}
