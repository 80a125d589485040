/*
 * Device-change action that asks its CommunicationRouter to re-check the route and notify
 * listeners. Kind 0 and every other kind do the same thing.
 */
package app.audiorouting;

public final class CommunicationRouteAction implements RouteAction {
	public final int kind;
	public final CommunicationRouter target;

	public CommunicationRouteAction(CommunicationRouter target, int kind) {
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
