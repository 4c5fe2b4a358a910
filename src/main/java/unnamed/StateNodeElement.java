/*
 * Carries a StateKey and an enabled flag into a StateNode. create makes a new StateNode(0) holding
 * both values, and update copies both into an existing node. Two elements are equal when they are
 * the same object, or when they hold the identical key and the same flag. hashCode mixes those
 * same two fields.
 */
package unnamed;

final class StateNodeElement extends NodeElement {
	public StateKey key;
	public boolean enabled;

	@Override
	public final NodeBase create() {
		StateKey key = this.key;
		boolean enabled = this.enabled;
		StateNode node = new StateNode(0);
		node.key = key;
		node.enabled = enabled;
		return node;
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			StateNodeElement that;
			if (other instanceof StateNodeElement) {
				that = (StateNodeElement) other;
			} else {
				that = null;
			}
			// Keys are compared by reference, not with equals.
			if (that == null || this.key != that.key || this.enabled != that.enabled) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final int hashCode() {
		return this.key.hashCode() * 31 + Boolean.hashCode(this.enabled);
	}

	@Override
	public final void update(NodeBase node) {
		StateNode stateNode = (StateNode) node;
		stateNode.key = this.key;
		stateNode.enabled = this.enabled;
	}

	public StateNodeElement() {}
}
