/*
 * Defines a final player type that inherits all its behavior, unchanged, from MovingSprite.
 */
package app.core;

import actor.MovingSprite;

public final class Player extends MovingSprite {
}
