// Stand-in for AndroidX Core (WindowInsetsControllerCompat.Impl): light status / navigation bar appearance.
package bars;

public abstract class BarAppearanceController {
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);
}
