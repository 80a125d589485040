/*
 * Device-change action that makes its SpeakerRouter re-check the route and notify listeners. Kind
 * 0 behaves exactly like every other kind.
 */
package app.audiorouting;

public final class SpeakerRouteAction implements RouteAction {
    public final int kind;
    public final SpeakerRouter target;

    public SpeakerRouteAction(SpeakerRouter target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void apply() {
        switch (kind) {
            case 0:
                target.notifyRouteChanged();
                break;
            default:
                target.notifyRouteChanged();
                break;
        }
    }
}
