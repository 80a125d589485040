package imaging;

import android.graphics.ImageDecoder;

/** Decoder settings for a bitmap that is compressed right after decoding. */
public final class DecodeTuner {
    private DecodeTuner() {}

    // Bitmap.compress needs pixels in memory, so the decode asks for a software bitmap.
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
