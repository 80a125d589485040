// Stand-in for Compose UI (ViewLayer): only the members the code calls.
package platform;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;

public class ViewLayer extends View {
    public OutlineResolver g;

    public ViewLayer(Context context) {
        super(context);
    }

    public static class OutlineResolver {
        public Outline b() { return null; }
    }
}
